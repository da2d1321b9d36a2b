package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import es.dniedroidfnmt.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * <p>Class for parsing and manipulating HTML content.</p>
 */
public class HTMLParser {

    /** Constant. Attribute of a link which its value points to another page/resource, relative or absolute. */
    public static final String DEFAULT_ATTR_LINK_TAG = "href";

    /** Base document used for search elements through it. It's an HTML parser backed. */
    private Element document;

    /**
     * Used only to resolve localized error messages; it is required to be non-null.
     */
    private Context context;

    /**
     * Creates a new instance of HTMLParser class without a base document.
     * @param context Application context used for error messages.
     */
    public HTMLParser(Context context) {
        this(null, context);
    }

    /**
     * Creates a new instance of HTMLParser class by using a String as base document to search into.
     * @param docText Base document as String.
     */
    public HTMLParser(String docText, Context context) {
        // Without docText the base document stays null until setContent or setBaseDocument is
        // called.
        this.document = null;
        ToolBox.notNull(context);
        if(docText != null) {
            this.document = Jsoup.parse(docText);
        }
        this.context = context;
    }

    /**
     * <p>Filters the base document and keeps only the element which matches the given tag.</p>
     * @param tag tag to look for.
     * @throws Exception If search does not return no more and no less than only matching element.
     */
    public void filterByTag(String tag) throws Exception {
        ToolBox.notNull(tag);

        // Throws NullPointerException if no base document has been set yet.
        Elements matches = document.getElementsByTag(tag);
        if(matches == null || matches.isEmpty()) {
            throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorNoItems));
        }
        else if (matches.size() > 1) {
            throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorTooItems));
        }
        else {
            // After this the base is an Element, not a Document, which is what setBaseDocument
            // requires.
            document = matches.first();
        }
    }

    /**
     * Method for getting HTML content from parsed base document.
     * @return HTML text document
     */
    public String getContent() {
        return document.html();
    }

    /**
     * Gets the Document used as base object.
     * @return Parsed base document.
     */
    public Element getDocument() {
        return document;
    }

    /**
     * <p>Gets the URL from a &lt;a&gt; -anchor- HTML tag.</p>
     * @param contentText Textual content of the desired &lt;a&gt; HTML tag whose URL is being looking for.
     * @return URL contained in given HTML tag.
     * @throws Exception If no element or more than one element matches.
     */
    public String getURLbyText(String contentText) throws Exception {
        return getURLbyText(contentText, DEFAULT_ATTR_LINK_TAG);
    }

    /**
     * <p>Gets the URL from a &lt;a&gt; -anchor- HTML tag.</p>
     * @param contentText Textual content of the desired &lt;a&gt; HTML tagwhose URL is being looking for.
     * @param uriAttr Attribute name of the given <i>URI</i>.
     * @return URL contained in given HTML tag.
     * @throws Exception If no element or more than one element matches.
     */
    public String getURLbyText(String contentText, String uriAttr) throws Exception {
        ToolBox.notNull(contentText, uriAttr);

        // Matches on the element's own text only, so an anchor whose text is inside a child tag is
        // not found.
        Elements matches = document.getElementsContainingOwnText(contentText);
        if(matches == null || matches.isEmpty()) {
            throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorNoItems));
        }
        else if (matches.size() > 1) {
            throw new NoSuchFieldException(context.getString(R.string.lib_parse_errorTooItems));
        }
        else {
            // attr returns an empty string, not null, when the attribute is missing.
            return matches.first().attr(uriAttr);
        }
    }

    /**
     * Removes all &lt;A&gt; tags in base document.
     */
    public void removeLinks() {

        Elements matches = document.getElementsByTag("a");
        if(!matches.isEmpty()) {
            // Each anchor is removed together with its children and text from the tree.
            for(Iterator<Element> it = matches.listIterator(); it.hasNext(); ) {
                it.next().remove();
            }
        }

    }

    /**
     * Sets the given base URL as the base document, parsing whole document and adding result
     * to base element.
     * @param content Content to parse.
     * @param charset Charset in use.
     * @param baseUrl Base URL. Used as base for parsing.
     * @throws Exception In case of error during loading parts of given URL or incompatible document types.
     */
    public void setBaseDocument(InputStream content, String charset, String baseUrl) throws Exception {
        ToolBox.notNull(content, baseUrl);

        // A base element that is already a whole Document cannot be appended to another one.
        if(document instanceof Document) {
            // Also reached when the base document came from the constructor or setContent, since
            // Jsoup.parse returns a Document.
            throw new Exception(context.getString(R.string.lib_parse_errorNoItems));
        }

        Document newParsedContent = Jsoup.parse(content, charset, baseUrl);
        // The existing element is moved into the new page's body; with no base set, the new page
        // is taken as it is.
        if (document != null) newParsedContent.body().appendChild(document);

        this.document = newParsedContent;
    }

    /**
     * <p>Sets a new base document. Previous content will be replaced with given HTML content.</p>
     * @param content New HTML Content to parse.
     */
    public void setContent(String content) {
        ToolBox.notNull(content);

        this.document = Jsoup.parse(content);
    }

    /**
     * <p>Sets a new base document. Previous content will be replaced with given HTML content.</p>
     * @param content HTML Content as InputStream to parse.
     */
    public void setContent(InputStream content) throws IOException {
        // The stream is read as UTF-8 and closed.
        setContent(ToolBox.streamToString(content));
    }
}
