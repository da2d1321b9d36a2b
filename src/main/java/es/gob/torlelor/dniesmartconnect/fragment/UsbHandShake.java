package es.gob.torlelor.dniesmartconnect.fragment;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;
import es.gob.torlelor.dniesmartconnect.connection.KeyExchangeConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Fragment which manages the initial handshake with the PC in USB mode.
 */
public class UsbHandShake extends Fragment {

    /**
     * Width of the animated image to be generated
     */
    private int imageWidth;
    /**
     * Height of the animated image
     */
    private int imageHeight;

    /**
     * Instance of the main View.
     */
    private View rootView;

    /**
     * Instance of the main Application.
     */
    private DNIeSmartConnect app;
    /**
     * AnimationDrawable which manages the loading animation.
     */
    private AnimationDrawable animationDrawable;

    /**
     * AnimatorSet which manages the instructions spike.
     */
    private final AnimatorSet animatorSet = null;

    /**
     * The request to send to the PC for the handshake.
     * */
    private byte[] requestBytes = null;

    /**
     * The instance of KeyExchangeConnection.
     * */
    private KeyExchangeConnection usbConnection = null;

    /**
     * Result to be sent to the PC about status of the operation.
     * */
    private int resultCode = -2146435041;

    /**
     * ImageView for the loading animation.
     * */
    private ImageView animationView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_layout_usb_handshake, container, false);

        //Change Logo Color
        int mColor = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        // mutate() keeps the colour filter from tinting other users of the shared logo drawable.
        Drawable mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_usb_icon, null).mutate();
        mDrawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(mDrawable);
        toolbar.setNavigationIcon(null);

        // Hide next button and show close button
        Menu menu = toolbar.getMenu();
        MenuItem next = menu.findItem(R.id.next);
        next.setVisible(false);
        MenuItem close = menu.findItem(R.id.close);
        close.setVisible(true);
        close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item){
                // Returns false so the menu item does not consume the click; the warning dialog
                // handles navigation back to the start screen.
                app.showWarning(getString(R.string.title_cancel_warn), getString(R.string.msg_cancel_warn), true, getActivity(),
                        Navigation.findNavController(rootView), R.id.action_usb_handshake_screen_to_start);
                return false;
            }
        });

        // Get the app object
        app = (DNIeSmartConnect) getActivity().getApplication();

        // Create the key exchange connection.
        usbConnection = new KeyExchangeConnection(app);

        // We set the event to zoom in the images and show an instructions spike for USB.
        ImageButton windowsButton = rootView.findViewById(R.id.thumb_button_windows);
        windowsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DNIeSmartConnect.zoomImage(windowsButton, R.drawable.windows_option_usb, rootView, animatorSet, getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        });

        ImageButton linuxButton = rootView.findViewById(R.id.thumb_button_linux);
        linuxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DNIeSmartConnect.zoomImage(linuxButton, R.drawable.linux_wizard_link_usb, rootView, animatorSet, getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        });

        // Start getting data from the USB connection.
        this.startHandshake();

        //Create animation
        this.animationView = rootView.findViewById(R.id.animation);
        this.animationView.setBackgroundResource(R.drawable.animacion_usb);
        // This cast requires animacion_usb to be an animation-list resource.
        this.animationDrawable = (AnimationDrawable) this.animationView.getBackground();

        //Adjust animation size to actual screen
        if (imageWidth == 0) {
            // This cast requires usb_conn_0 to be a bitmap resource. Its size is the base for the
            // aspect ratio.
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.usb_conn_0, null);
            int width = drawable.getBitmap().getWidth();
            int height = drawable.getBitmap().getHeight();

            int devWidth;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                Rect rect = windowMetrics.getBounds();
                // Subtracts the system bar insets so the width matches the area the layout can
                // actually use, the same as the widthPixels value on older versions.
                devWidth = rect.width() - insets.left - insets.right;
            } else { // Deprecated, but we leave it to support old versions.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                devWidth = displaymetrics.widthPixels;
            }


            imageWidth = devWidth;
            float scale = getResources().getDisplayMetrics().density;
            // Leaves 100 dp of horizontal margin; at density 2.0 and an available width of 1080 px
            // the image becomes 1080 - 200 = 880 px wide.
            imageWidth -= (int) (100 * scale);
            // Keeps the bitmap's aspect ratio: a 400x300 source gives 880 * 300 / 400 = 660 px
            // high. Integer division truncates, and a devWidth below the margin would give
            // negative sizes.
            imageHeight = imageWidth * height / width;
        }

        this.animationView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));

        return this.rootView;
    }

    /**
     * Starts the communication key handshake in order to pair two devices.
     */
    private void startHandshake() {
        try {
            app.writeLog("DNIeSmartConn_UsbHndSk: starting USB handShake");

            // Creates the initial request for the computer.
            this.requestBytes = this.usbConnection.buildKeyExchangeMessage();

            // Start the key exchange.
            this.usbConnection.startServer(new HandshakeTask());
        } catch (GeneralSecurityException | IOException | InterruptedException ex) {
            // Log.e needs a non-null message, and an exception may have none.
            Log.e("DNIeSmartConn_UsbHndSk", "error --> " + ex.getMessage());
            this.app.writeLog("DNIeSmartConn_UsbHndSk: error --> " + ex.getMessage());
            this.app.showWarning(this.getString(R.string.title_init_error),
                    this.getString(R.string.msg_general_error), false, this.getActivity(),
                    Navigation.findNavController(this.rootView), R.id.action_usb_handshake_screen_to_start);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restart the handshake only for this result code
        switch (resultCode) {
            // With no break, case 18 falls through to default, which does nothing.
            case 18:
                // Builds a new request message and starts the server again with a new
                // HandshakeTask.
                startHandshake();
            default:
        }
    }

    /**
     * Runnable which performs the key exchange handshake with the PC.
     */
    class HandshakeTask implements Runnable {
        byte[] responseBytes = null;

        @Override
        public void run() {
            try {
                if (!usbConnection.isSocketClosed()) {
                    // Synchronizes on this task instance, so only one exchange per task runs at a
                    // time.
                    synchronized (this) {
                        // Wait for the client command.
                        Log.i("DNIeSmartConn_UsbHndSk", "Client listening thread waiting command.");
                        app.writeLog("DNIeSmartConn_UsbHndSk: Client listening thread waiting command.");

                        // Send the initial request and read the computer's response.
                        usbConnection.getOutputStream().write(requestBytes);
                        usbConnection.getOutputStream().flush();
                        byte[] buffer = new byte[32];
                        // A single read into 32 bytes. The count it returns is ignored, so a short
                        // read leaves the rest of the buffer as zeros before verification.
                        usbConnection.getInputStream().read(buffer);
                        this.responseBytes = usbConnection.verifySecret(buffer, DNIeSmartConnect.getSha256Digest());
                        if (this.responseBytes != null) {
                            resultCode = 0;
                            app.writeLog("DNIeSmartConn_UsbHndSk: handshake successfully finished.");
                        }
                    }
                }
            } catch (Exception ex) {
                app.writeLog("DNIeSmartConn_UsbHndSk: error --> " + ex.getMessage());
                // An interruption can arrive wrapped in another exception, so the message is also
                // checked for the InterruptedException class name.
                if (ex instanceof InterruptedException || (ex.getMessage() != null && ex.getMessage().contains(InterruptedException.class.getName()))) {
                    Log.w("DNIeSmartConn_UsbHndSk", "Handshake CommandThread interrupted.");
                    resultCode = -2146893770;
                } else {
                    Log.e("DNIeSmartConn_UsbHndSk", "error --> " + ex.getMessage());
                }
                responseBytes = null;
            }

            // resultCode only starts at -2146435041 and is set here to 0 or -2146893770, so this
            // branch runs only if something else sets it to 248; in that case nothing is sent to
            // the PC.
            if (resultCode == Connect_nfc.CommandCode.DO_CLOSE.getCode()) {
                // Return to start screen
                Navigation.findNavController(rootView).navigate(R.id.action_usb_handshake_screen_to_start);
            } else {
                try {
                    // Send the server response.
                    usbConnection.sendCommand(resultCode);
                } catch (IOException ex) {
                    Log.e("DNIeSmartConn_UsbHndSk", "error --> " + ex.getMessage());
                    responseBytes = null;
                    resultCode = -2146435041;
                }

                // responseBytes stays non-null only when verifySecret returned a value and the
                // result code was sent without an IOException. A send failure drops an otherwise
                // good key and is shown as the general error below; onDestroy then stops the server.
                if (responseBytes != null) {
                    // Roadmap: This procedure works if the key exchange has been successfully completed.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set the encryption key.
                            usbConnection.setKey(responseBytes);
                            app.setListener(usbConnection);
                            // Go to the connect screen
                            Navigation.findNavController(rootView).navigate(R.id.action_usb_handshake_screen_to_connect);
                        }
                    });
                } else if (resultCode == -2146435041) {
                    // Roadmap: This procedure works if an error occurred in the communications.
                    // Posted through the view, since the screen may have been closed meanwhile.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            // An unexpected error occurred.
                            if (isAdded()) app.showWarning(getString(R.string.title_init_error), getString(R.string.msg_general_error),
                                    false, getActivity(), Navigation.findNavController(rootView),
                                    R.id.action_usb_handshake_screen_to_start);
                        }
                    });
                }
            }
        }
    }

    // Clean up the resources used.
    @Override
    public void onDestroy() {
        super.onDestroy();

        // This assumes onCreateView ran, which sets animationDrawable and animationView.
        animationDrawable.stop();

        animationView.clearAnimation();

        // The connection is kept open only after a successful handshake (resultCode 0), because it
        // is handed to the app as the listener for the connect screen.
        if (resultCode != 0 && this.usbConnection != null) {
            this.usbConnection.stopServer();
        }
    }

    /**
     * Starts the loading animation.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Start animation
        this.animationDrawable.start();
    }
}
