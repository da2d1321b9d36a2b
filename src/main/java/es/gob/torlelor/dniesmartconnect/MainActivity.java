/*
 * Hosts the toolbar and navigation drawer around a NavHostFragment. onCreate tints the toolbar
 * icons, fills the drawer header, and wires three drawer items that open a download screen, the
 * app's store page or an email to support. It then binds the toolbar and drawer to the
 * NavController, and jumps straight to the USB or Wi-Fi handshake screen when the WIDGET extra,
 * which SplashScreen passes on, asks for one. Back must be pressed twice within two seconds to
 * finish, and onDestroy asks the Application to end the app's tasks.
 */
package es.gob.torlelor.dniesmartconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * True for the two seconds after a first Back press; a second press within that window
     * finishes the activity.
     */
    private boolean exitPending = false;

    @Override
    public void onBackPressed() {
        if (this.exitPending) this.finish();
        else {
            this.exitPending = true;
            Toast.makeText(this, this.getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
            // The no-argument Handler posts to the calling thread's looper; after 2000 ms it
            // clears the flag so a late second press only shows the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    MainActivity.this.exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_layout_main);

        // The cast requires the layout to host a NavHostFragment under nav_host_fragment.
        final NavController controller = ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        int resColorSecondColor = ResourcesCompat.getColor(this.getResources(), R.color.secondColor, null);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // SRC_ATOP paints the icon's visible pixels in the secondary color and keeps its
        // transparency.
        menu.findItem(R.id.next).getIcon().setColorFilter(resColorSecondColor, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.close).getIcon().setColorFilter(resColorSecondColor, PorterDuff.Mode.SRC_ATOP);

        final NavigationView navigationView = this.findViewById(R.id.nav_view);
        final View headerView = navigationView.getHeaderView(0);
        ((TextView) headerView.findViewById(R.id.version)).setText("v2.1.60");
        ((TextView) headerView.findViewById(R.id.link_policy)).setMovementMethod(LinkMovementMethod.getInstance());
        final ToggleButton tglMoreInfo = headerView.findViewById(R.id.more_info);
        tglMoreInfo.getBackground().setColorFilter(resColorSecondColor, PorterDuff.Mode.SRC_ATOP);
        tglMoreInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                // The toggle only shows or hides the header's info section.
                if (isChecked) headerView.findViewById(R.id.info).setVisibility(View.VISIBLE);
                else headerView.findViewById(R.id.info).setVisibility(View.GONE);
            }
        });

        final DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);

        final Menu navigationMenu = navigationView.getMenu();
        navigationMenu.findItem(R.id.download_sw_pc_screen).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Passes osType 2 to the download screen. Returning false leaves the click
                // unconsumed.
                Bundle arguments = new Bundle();
                arguments.putInt("osType", 2);
                controller.navigate(R.id.download_sw_screen, arguments);
                drawerLayout.closeDrawers();
                return false;
            }
        });

        navigationMenu.findItem(R.id.review_this_app).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Tries the market: scheme first; if no app handles it, the same listing opens as
                // a web page in a browser.
                final Uri marketUri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    MainActivity.this.startActivity(goToMarket);
                }
                catch (final ActivityNotFoundException ex) {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
                }
                drawerLayout.closeDrawers();
                return false;
            }
        });

        navigationMenu.findItem(R.id.support_service).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps.
                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                // The subject gets a short random tag, "dsc-" plus the first 8 characters of a
                // random UUID, for example "dsc-1a2b3c4d".
                final String idIncidence = "dsc-" + UUID.randomUUID().toString().substring(0, 8);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Incidencia id. " + idIncidence);
                intent.putExtra(Intent.EXTRA_TEXT, "Información: DNIeSmartConnect v.2.1.60\n\nMotivo:");
                // With no email app installed nothing opens, but the drawer still closes.
                if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
                    MainActivity.this.startActivity(intent);
                }
                drawerLayout.closeDrawers();
                return false;
            }
        });

        // The toolbar's navigation button opens the drawer, and the drawer selects destinations
        // through the same controller.
        NavigationUI.setupWithNavController(toolbar, controller, drawerLayout);
        NavigationUI.setupWithNavController(navigationView, controller);

        // Only "USB" and "WIFI" change the screen; any other value or no extra leaves the start
        // destination.
        final String sSource = this.getIntent().getStringExtra("WIDGET");
        if (sSource != null) {
            switch (sSource) {
                case "USB":
                    controller.navigate(R.id.usb_handshake_screen);
                    break;

                case "WIFI":
                    controller.navigate(R.id.wifi_handshake_screen);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the main screen also disconnects the media scanner and finishes all of the app's
        // tasks.
        super.onDestroy();

        ((DNIeSmartConnect) this.getApplication()).disconnectAndFinish();
    }
}
