/*
 * Covers the help and manual screens. The help test counts the questions, opens the search field,
 * waits for the filter that runs on another thread to shrink the list, then taps the remaining row
 * and reads the answer dialog. row makes the ListView create its child rows so their titles can be
 * read. The manual test checks that the WebView loads a bundled asset page with zoom controls
 * enabled.
 */
package es.gob.torlelor.dniesmartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpManualTest {

    private static String row(final ListView list, final int position) {
        // populateItems creates the child views so that getChildAt returns a row. position is a
        // child index, which matches the adapter position only while every row is created from the
        // top.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void helpListsTheQuestionsFiltersThemAndShowsTheAnswer() throws Exception {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.drawer(main, R.id.help_screen);
        final ListView list = main.findViewById(R.id.questionList);
        // The unfiltered list has eight questions.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("¿Qué necesito para usar la aplicación?", row(list, 0));

        Ui.click(main, R.id.show_search);
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchText).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.show_search).getVisibility());
        ((SearchView) main.findViewById(R.id.searchText)).setQuery("WI-FI", false);
        // Polls up to 200 times every 10 ms, about two seconds, and leaves as soon as the count
        // moves off 8. Idling the main looper lets the filter publish its result to the adapter.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 8; i++) {
            Thread.sleep(10);   // el filtro trabaja en su propio hilo
            Ui.idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("¿Cómo conecto el móvil al PC por Wi-Fi?", row(list, 0));

        // After filtering, child 0 is the Wi-Fi question. Tapping it opens a dialog that holds
        // both the title and the answer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Ui.idle();
        final java.util.List<String> texts = Ui.dialogTexts();
        assertTrue(texts.contains("¿Cómo conecto el móvil al PC por Wi-Fi?"));
        assertTrue(texts.contains("Ponga el móvil y el PC en la misma red Wi-Fi, abra el programa del PC con la opción QR y escanee el código con el móvil."));
    }

    @Test
    public void manualShowsIndexHtml() {
        final MainActivity main = Ui.launch(new Intent()).get();
        Ui.drawer(main, R.id.manual_screen);
        final WebView web = main.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Zoom controls must be on for the page as loaded.
        assertTrue(web.getSettings().getBuiltInZoomControls());
    }
}
