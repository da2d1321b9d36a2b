/*
 * Shows the splash layout for one second, then opens MainActivity with no transition animation and
 * passes on any WIDGET extra. It finishes itself so Back does not return to the splash.
 */
package es.gob.torlelor.dniesmartconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.splash_screen);
        final String widgetExtra = this.getIntent().getStringExtra("WIDGET");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                final Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                if (widgetExtra != null) mainIntent.putExtra("WIDGET", widgetExtra);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SplashScreen.this.startActivity(mainIntent);
                SplashScreen.this.finish();
            }
        }, 1000);
    }
}
