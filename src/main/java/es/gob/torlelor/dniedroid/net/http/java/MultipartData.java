package es.gob.torlelor.dniedroid.net.http.java;

import android.content.Context;
import android.net.Uri;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Support class to have an easy control of the multipart data sent to a server in a HTTP request.
 */
public class MultipartData {

    private final String boundary;
    private final ByteArrayOutputStream buffer;
    private final Charset charset;

    /**
     * Creates vacant MultipartData object (UTF-8 encoding)
     */
    public MultipartData() {
        this(StandardCharsets.UTF_8, null);
    }

    /**
     * Creates vacant MultipartData object
     *
     * @param encoding Charset to be used in this multipart request.
     */
    public MultipartData(final Charset encoding) {
        this(encoding, null);
    }

    /**
     * Creates vacant MultipartData object
     *
     * @param encoding Charset to be used in this multipart request.
     * @param boundary Separator to use between parts of multipart request.
     */
    public MultipartData(final Charset encoding, final String boundary) {
        // Delimiter between param.
        this.boundary = boundary == null ? "---------------------------" + UUID.randomUUID().toString().substring(0, 9) : boundary;
        this.buffer = new ByteArrayOutputStream();
        this.charset = encoding;
    }

    /**
     * Adds file to MultipartData object. Common method to work with any content provider URI.
     *
     * @param paramName Param name
     * @param uri       Param with content to link to the parameter.
     * @param context   An {@link android.content.Context} object, used to open the content of the URI.
     * @throws IOException If any writing operating is failed.
     */
    public void addPart(final String paramName, final Uri uri, final Context context) throws IOException {
        // Each addPart writes its opening boundary, headers, blank line, content and CRLF, so
        // parts end up in the order they were added.
        ToolBox.notNull(paramName, uri, context);
        String fileName = uri.getLastPathSegment();
        // Only the text after the last slash is kept as the filename.
        if (fileName != null && fileName.contains("/")) fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        buffer.write(("--" + boundary + "\r\n").getBytes(this.charset));
        buffer.write(("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"" + "\r\n").getBytes(this.charset));
        // When the type cannot be guessed from the name, application/octet-stream is written as the
        // Content-Type.
        buffer.write(("Content-Type: " + ToolBox.guessContentType(fileName) + "\r\n").getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
        // The whole content is loaded into memory before it is added to the buffer.
        buffer.write(ToolBox.streamToByteArray(context.getContentResolver().openInputStream(uri)));
        buffer.write("\r\n".getBytes(this.charset));
    }

    /**
     * Add file to MultipartData object.
     *
     * @param paramName Param name.
     * @param file      {@link File} to add.
     * @throws IOException If any writing operating is failed.
     */
    public void addPart(final String paramName, final File file) throws IOException {
        ToolBox.notNull(paramName, file);
        buffer.write(("--" + this.boundary + "\r\n").getBytes(this.charset));
        // Unlike the Uri overload, there is no space before filename; form-data parsers accept
        // both forms.
        buffer.write(("Content-Disposition: form-data; name=\"" + paramName + "\";filename=\"" + file.getName() + "\"" + "\r\n").getBytes(this.charset));
        buffer.write(("Content-Type: " + ToolBox.guessContentType(file.getName()) + "\r\n").getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
        // The entire file is read into memory.
        final FileInputStream contentData = new FileInputStream(file);
        buffer.write(ToolBox.streamToByteArray(contentData));
        buffer.write("\r\n".getBytes(this.charset));
    }

    /**
     * Adds text parameter to MultipartData object.
     *
     * @param paramName  Key name.
     * @param paramValue Value of the parameter with the given {@link Charset}.
     * @throws IOException If any writing operating is failed.
     */
    public void addPart(final String paramName, final String paramValue) throws IOException {
        ToolBox.notNull(paramName, paramValue);
        // Point to the beginning of definition
        buffer.write(("--" + this.boundary + "\r\n").getBytes(this.charset));
        buffer.write(("Content-Disposition: form-data; name=\"" + paramName + "\"" + "\r\n").getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
        buffer.write(paramValue.getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
    }

    /**
     * Return the multipart object. After this operation, this object is useless.
     *
     * @return A byte array with the multipart data.
     * @throws IOException If any writing operating is failed.
     */
    public byte[] finishData() throws IOException {
        // The closing delimiter is the boundary with trailing "--"; the server needs it to know
        // the body has ended.
        buffer.write(("--" + this.boundary + "--" + "\r\n").getBytes(this.charset));
        buffer.flush();
        // Closing a ByteArrayOutputStream has no effect, so later writes are still added after the
        // closing delimiter.
        buffer.close();
        return buffer.toByteArray();
    }

    /**
     * Returns boundary get in this object.
     *
     * @return Current boundary of MultipartData.
     */
    public String getBoundary() {
        return this.boundary;
    }

    /**
     * Returns the key/value Content-Type for POST request.
     *
     * @return The key/value Content-Type for POST request.
     */
    public String getContentTypeProperty() {
        // The boundary given here must be the same one used inside the body, or the server cannot
        // split the parts.
        return "multipart/form-data" + "; boundary=" + boundary;
    }
}
