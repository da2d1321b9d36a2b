/*
 * Exercises HTMLParser and ToolBox: finding links and single elements in a page, removing links,
 * reparsing from a stream and placing the selected fragment into a new base page, then reading a
 * charset from headers, form encoding, reading streams, host checks and loading a BKS keystore
 * from a raw resource. The parser test drives one parser through a sequence in which each call
 * works on what the previous call left. The keystore check registers BouncyCastle only for its own
 * duration.
 */
package es.gob.torlelor.dniedroid.net.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import es.dniedroidfnmt.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import sim.https.HttpsHostStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HTMLParserToolBoxTest {

    /**
     * Used to resolve the texts that filterByTag puts into its exceptions.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * PAGE has no table, two p elements, one form and a pre with a newline, one for each
     * filterByTag case below.
     */
    private static final String PAGE = "<html><body><div><a href=\"/inicio\">Inicio</a> <a href=\"/tramites\" title=\"t\">Mis trámites</a></div>"
            + "<form action=\"/enviar\"><input name=\"dni\"></form><p>uno</p><p>dos</p><pre>uno\ndos</pre></body></html>";

    /**
     * filterByTag reports zero or several matches with NoSuchFieldException carrying the given
     * string resource's text; fail(tag) catches a call that returns normally.
     */
    private void assertOneElementError(HTMLParser parser, String tag, int text) throws Exception {
        try {
            parser.filterByTag(tag);
            fail(tag);
        } catch (NoSuchFieldException e) {
            assertEquals(context.getString(text), e.getMessage());
        }
    }

    @Test
    public void htmlParserFindsOneElementAndLinksRemovesLinksAndSetsAFragmentIntoANewPage() throws Exception {
        HTMLParser parser = new HTMLParser(PAGE, context);
        // Part of the link text is enough to match it, and the href is returned.
        assertEquals("/tramites", parser.getURLbyText("trámites"));
        // With an attribute name, that attribute's value is returned instead of the href.
        assertEquals("t", parser.getURLbyText("Mis trámites", "title"));
        // No table at all gives the no-items text; two p elements give the too-many-items text.
        assertOneElementError(parser, "table", R.string.lib_parse_errorNoItems);
        assertOneElementError(parser, "p", R.string.lib_parse_errorTooItems);
        parser.removeLinks();
        // After removeLinks the content holds no anchor.
        assertFalse(parser.getContent().contains("<a"));

        // setContent replaces the parsed page from a UTF-8 stream, and the pre keeps its newline.
        parser.setContent(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)));
        assertEquals("uno\ndos", ((Document) parser.getDocument()).selectFirst("pre").wholeText());
        // Narrows getDocument to the single form element.
        parser.filterByTag("form");
        assertEquals("/enviar", parser.getDocument().attr("action"));
        // The new page is read as ISO-8859-1, and the form filtered before is added to its body
        // after the existing h1, as child 1.
        parser.setBaseDocument(new ByteArrayInputStream("<html><head><title>Nueva</title></head><body><h1>Envío</h1></body></html>"
                .getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1", "https://localhost/");
        Document page = (Document) parser.getDocument();
        assertEquals("Nueva", page.title());
        assertEquals("Envío", page.body().child(0).text());
        assertEquals("/enviar", page.body().child(1).attr("action"));
    }

    @Test
    public void toolBoxReadsCharsetsEncodesFormsReadsStreamsChecksHostsAndLoadsKeyStores() throws Exception {
        // The charset parameter is found even with more parameters after it; a Content-Type
        // without charset gives null.
        assertEquals(StandardCharsets.ISO_8859_1, ToolBox.getEncondingFromHeaders(
                Collections.singletonMap("Content-Type", List.of("text/html; charset=ISO-8859-1; x=y"))));
        assertNull(ToolBox.getEncondingFromHeaders(Collections.singletonMap("content-type", List.of("text/html"))));

        Map<String, String> form = new LinkedHashMap<>();
        form.put("nombre", "José Ñ");
        form.put("vacío", "");
        // Worked example: é is C3 A9 in UTF-8, so "José Ñ" becomes Jos%C3%A9+%C3%91, the space
        // becomes +, pairs follow the LinkedHashMap's order and the empty value still leaves
        // "vac%C3%ADo=".
        assertEquals("nombre=Jos%C3%A9+%C3%91&vac%C3%ADo=", ToolBox.getURLEncodedStringData(form, StandardCharsets.UTF_8));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // In ISO-8859-1 each accented letter is one byte, so é becomes %E9 and Ñ becomes %D1.
        ToolBox.writePostDataToStream(os, form, StandardCharsets.ISO_8859_1);
        assertEquals("nombre=Jos%E9+%D1&vac%EDo=", os.toString("ISO-8859-1"));

        byte[] text = "línea uno\r\nlínea dos\n".getBytes(StandardCharsets.ISO_8859_1);
        // The bytes come back unchanged, CR LF included.
        assertArrayEquals(text, ToolBox.streamToByteArray(new ByteArrayInputStream(text)));
        assertEquals("línea uno\r\nlínea dos\n", ToolBox.streamToString(new ByteArrayInputStream(text), StandardCharsets.ISO_8859_1));

        // The gateway name must resolve; the .invalid domain is reserved and never resolves, so it
        // must raise UnknownHostException.
        ToolBox.checkHostAvailable(HttpsHostStandIn.GATEWAY, 5);
        try {
            ToolBox.checkHostAvailable("sede.invalid", 5);
            fail();
        } catch (UnknownHostException expected) {
            // no existe
        }

        // Almacén de confianza BKS entre los recursos de la aplicación que usa la biblioteca; el proveedor
        // "BC" que registra la aplicación se quita al terminar para no dejarlo a otros tests
        boolean added = Security.addProvider(new BouncyCastleProvider()) != -1;
        // The finally block removes "BC" only when this test was the one that added it.
        try {
            assertKeyStoreFromResource();
        } finally {
            if (added) Security.removeProvider("BC");
        }
    }

    /** Identificador del recurso raw con el almacén en la aplicación. */
    private static final int TRUST_STORE = 0x7f120001;

    /**
     * Builds a BKS store holding the host's CA certificate as "ac", stores it with an empty
     * password and serves its bytes through a ContextWrapper whose Resources answer
     * openRawResource for TRUST_STORE, passing any other id on.
     */
    private void assertKeyStoreFromResource() throws Exception {
        Certificate ca;
        // Only the CA certificate is needed, so the host is closed as soon as it is read.
        try (HttpsHostStandIn host = new HttpsHostStandIn()) {
            ca = host.trustStore().getCertificate("ca");
        }
        KeyStore bks = KeyStore.getInstance("BKS", "BC");
        bks.load(null, null);
        bks.setCertificateEntry("ac", ca);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        bks.store(raw, new char[0]);
        Resources res = context.getResources();
        Context app = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return id == TRUST_STORE ? new ByteArrayInputStream(raw.toByteArray()) : super.openRawResource(id);
                    }
                };
            }
        };
        // The loaded store must give back the same certificate under "ac".
        assertEquals(ca, ToolBox.getKeyStoreFromResource(TRUST_STORE, app).getCertificate("ac"));
    }
}
