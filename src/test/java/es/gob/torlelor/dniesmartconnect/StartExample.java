/*
 * A runnable example rather than a check, and it asserts nothing. It starts the splash, lets one
 * second pass so the splash hands off, then launches MainActivity with the intent it handed over.
 * It prints every text on screen that is shown and not empty, and writes a PNG of the window.
 * Native graphics mode and the fixed 360x640dp xhdpi qualifier give real pixels and a known window
 * size to draw into.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Ejemplo "start" (no es una prueba de la suite normal): arranca la aplicaci&oacute;n por su
 * SplashScreen, deja que pase a MainActivity, imprime los textos de la pantalla y guarda una
 * captura en target/start.png. Se ejecuta con: mvn -o test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        // Prints the short class name of the activity the splash started and whether the splash is
        // finishing.
        System.out.println("SplashScreen abre " + next.getComponent().getShortClassName()
                + (splash.isFinishing() ? " y termina" : ""));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling runs the work that setup posted, so the texts and layout read below are settled.
        shadowOf(Looper.getMainLooper()).idle();
        final View root = main.getWindow().getDecorView();
        System.out.println("Textos en pantalla:");
        print(root);

        // At xhdpi's two pixels per dp, the configured screen is 720 by 1280 pixels. The printed
        // size shows what the decor view actually got.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * isShown also checks ancestors, so hidden subtrees are skipped. Texts are printed depth-first
     * in child order, indented by two spaces.
     */
    private static void print(final View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
