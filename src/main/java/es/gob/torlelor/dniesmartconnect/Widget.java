/*
 * Serves a home-screen widget whose three buttons broadcast intents back to this same provider.
 * onUpdate calls updateWidget for each widget id, and updateWidget binds the "USB", "WIFI" and
 * "START" actions to the buttons. onReceive then turns the received action into a launch of
 * SplashScreen in a new task, adding a "WIDGET" extra only for USB or WIFI. Calling
 * super.onReceive first keeps the standard provider callbacks, such as onUpdate, working.
 */
package es.gob.torlelor.dniesmartconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Objects;

public class Widget extends AppWidgetProvider {

    @Override
    public void	onDisabled (Context context) {}

    @Override
    public void	onEnabled (Context context) {}


    @Override
    public  void onReceive  (Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        String connectionType = null;

        // requireNonNull throws NullPointerException for an intent with no action. The cases fall
        // through on purpose: "USB" sets the type and then skips both null checks, so it reaches
        // the launch code still as "USB".
        switch (Objects.requireNonNull(action)) {
            case "USB":
                connectionType = "USB";
            case "WIFI":
                if (connectionType == null)
                    connectionType = "WIFI";
            case "START":   //pulsando en la imagen, sqe asume arranque
                if (connectionType == null)
                    connectionType = "START";

                Intent splashScreen = new Intent(context, SplashScreen.class);
                splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // START, sent by the logo, launches with no extra.
                if (!connectionType.equalsIgnoreCase("START")) {
                    splashScreen.putExtra("WIDGET", connectionType);
                }
                context.startActivity(splashScreen);
                return;

            // Any other action, including the system widget broadcasts that super.onReceive
            // handles, starts nothing here.
            default:
                return;
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        for (int i : appWidgetIds) {
            updateWidget(context, appWidgetManager, i);
        }
    }


    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, Widget.class);
        intent.setAction("USB");
        // All three use request code 0, but they stay distinct PendingIntents because their
        // actions differ.
        PendingIntent pintentBtnUsb = PendingIntent.getBroadcast(context, 0, intent, 0);

        intent = new Intent(context, Widget.class);
        intent.setAction("WIFI");
        PendingIntent pintentBtnWifi = PendingIntent.getBroadcast(context, 0, intent, 0);

        intent = new Intent(context, Widget.class);
        intent.setAction("START");
        PendingIntent pintentBtnLogo = PendingIntent.getBroadcast(context, 0, intent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setOnClickPendingIntent(R.id.btn_usb, pintentBtnUsb);
        views.setOnClickPendingIntent(R.id.btn_wifi, pintentBtnWifi);
        views.setOnClickPendingIntent(R.id.btn_logo, pintentBtnLogo);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
