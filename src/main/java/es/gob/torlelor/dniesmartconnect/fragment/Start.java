/*
 * Shows the start screen. A button leads to the intro, or, when the jump check box is ticked,
 * straight to the select screen with jumpWizard set to 1. The check box starts from the
 * application's jump setting and writes each change back to it. A frame animation is sized to the
 * screen width at the aspect ratio of its first bitmap; it starts in onStart and stops in
 * onDetach.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;

public class Start extends Fragment {

    
    /**
     * Set in onCreateView and started in onStart. It stays null until a view is created, which
     * onDetach checks.
     */
    private AnimationDrawable workerAnimation = null;
    private ImageView animationView = null;
    /**
     * Worked out on the instance's first view; a rotation recreates the fragment, so the size
     * follows the current screen width.
     */
    private int width;
    /**
     * Derived from width and the frame's proportions in onCreateView.
     */
    private int height;
    private CheckBox jumpCheckBox = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
	final View root = inflater.inflate(R.layout.fragment_layout_start, container, false);

        View mButton = root.findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // jumpCheckBox is assigned further down in onCreateView, but a click can only come
                // after that method has returned.
                if (jumpCheckBox.isChecked()) {
                    Bundle bundle = new Bundle();
                    // Only this path passes jumpWizard = 1 to its destination; the intro path
                    // passes no arguments.
                    bundle.putInt("jumpWizard", 1);
                    Navigation.findNavController(root).navigate(R.id.action_start_screen_to_select, bundle);
                }
                else {
                    Navigation.findNavController(root).navigate(R.id.action_start_screen_to_intro);
                }

            }
        });

        final DNIeSmartConnect app  = (DNIeSmartConnect) getActivity().getApplication();

        final int colorSimpleBackground = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_start_icon, null);
        // mutate keeps the color filter off other users of the same drawable resource.
        drawable = drawable.mutate();
        drawable.setColorFilter(colorSimpleBackground, PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(drawable);
        final Menu menu = toolbar.getMenu();
        menu.findItem(R.id.next).setVisible(false);
        menu.findItem(R.id.close).setVisible(false);

        jumpCheckBox = root.findViewById(R.id.jumpToConnTypeChkbx);
        jumpCheckBox.setChecked(app.isJumpEnabled());
        jumpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setJumpEnabled(isChecked);
            }
        });

        animationView = root.findViewById(R.id.animation);
        animationView.setBackgroundResource(R.drawable.animacion_worker);
        // The cast holds only while the background resource is a frame animation.
        workerAnimation = (AnimationDrawable) animationView.getBackground();

        // A width of zero means the size has not yet been computed on this instance.
        if (width == 0) {
            BitmapDrawable databitmap = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.worker_a1, null);
            int bitmapHeight = databitmap.getBitmap().getHeight();
            int bitmapWidth = databitmap.getBitmap().getWidth();

            DisplayMetrics display = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
            // Scale the animation to the screen width, keeping the frame's aspect ratio
            width = display.widthPixels;
            // Multiplying before dividing keeps integer precision: a 400 by 300 frame on a screen
            // 1080 pixels wide gives 1080 * 300 / 400 = 810.
            height = width * bitmapHeight / bitmapWidth;
        }
        // LinearLayout params are used here, so they match only a LinearLayout parent.
        animationView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null when onCreateView never ran.
        if (workerAnimation != null) {
            workerAnimation.stop();
            animationView.clearAnimation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started here rather than in onCreateView, so the view has already been built when the
        // animation begins.
        workerAnimation.start();
    }
}
