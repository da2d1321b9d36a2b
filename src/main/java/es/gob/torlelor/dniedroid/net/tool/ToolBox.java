package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * Class to encapsulate the basic functions do operate with other services or protocols.
 */
public class ToolBox {

    /** Constant. Type of trusted KeyStore by default: BKS. */
    public static final String DEFAULT_TRUSTED_KEYSTORE_TYPE = "BKS";

    /** Constant. Provider of trusted KeyStore by default: BC */
    public static final String DEFAUTL_TRUSTED_KEYSTORE_PROVIDER = "BC";

    /**
     * <p>Main constructor. Def constructor private to disallow class instantiation.</p>
     */
    private ToolBox() {}

    /**
     * <p>Checks if given host is available. It checks for a DNS registry.
     * <b>Does not</b> checks for host availability pinging to it.</p>
     * @param host Host to check
     * @param timeOut Timeout in seconds for waiting for host availability check. If 0, 10 seconds
     *                are taken as default timeout.
     * @throws UnknownHostException If no host is not reachable or does not exists.
     */
    public static void checkHostAvailable(final String host, final int timeOut) throws UnknownHostException {
        // Resolution only, via DNS; the host is never contacted.
        ToolBox.notNull(host);

        // Task for host resolution, run in its own thread so it can be bounded by the timeout.
        class HostResolver implements Runnable {
            private final String host;
            private InetAddress address;

            public HostResolver(String host) {
                this.host = host;
            }

            public synchronized InetAddress getAddress() {
                return address;
            }

            @Override
            public void run() {
                try {
                    InetAddress ip = InetAddress.getByName(this.host);

                    synchronized (this) {
                        address = ip;
                    }
                }
                catch (UnknownHostException uhe) {
                    // This write is outside the lock, but null is already the initial value, so
                    // the outcome is the same.
                    address = null;
                }
            }
        }
        HostResolver resolver = new HostResolver(host);
        Thread resolutionTask = new Thread(resolver);
        resolutionTask.start();

        // A timeout of 0 means 10 seconds; e.g. 3 gives 3000 ms. A large timeOut can overflow the
        // int product before widening.
        final long milis = timeOut == 0 ? 10000 : timeOut * 1000;

        try {
            // After the timeout the resolver thread keeps running; a late answer is simply
            // ignored.
            resolutionTask.join(milis);
        } catch (InterruptedException e) {
            throw new UnknownHostException("Host resolution was interrupted." + (e==null ? "" : " " + e.getMessage()));
        }

        // Both a failed lookup and one still running at the timeout end here as not reachable.
        if(resolver.getAddress() == null) {
            throw new UnknownHostException("Host is not reachable.");
        }

    }

    /**
     * Extracts the charset from headers.
     * @param headers Map containing all headers from a message.
     * @return Charset or null if not found.
     */
    public static Charset getEncondingFromHeaders(Map<String, List<String>> headers) {
        // Header names are matched in any letter case (okhttp stores them in lower case).
        List<String> contentTypes = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                contentTypes = header.getValue();
            }
        }
        if( contentTypes != null &&
            !contentTypes.isEmpty()) {
            for(String contentType : contentTypes) {
                if(contentType.toLowerCase().contains("charset=")) {
                    String charset = contentType.substring(contentType.toLowerCase().indexOf("charset="));
                    int charsetEnd = charset.indexOf(";");
                    // Offset 8 skips "charset="; e.g. "text/html; charset=UTF-8; x" gives "UTF-8".
                    // Quotes and spaces around the name are stripped, and an unknown name throws.
                    charset = charset.substring(8, charsetEnd == -1 ? charset.length() : charsetEnd).replace("\"", "").trim();
                    return Charset.forName(charset);
                }
            }
        }

        return null;

    }

    /**
     * Gets the keystore object from the resource bundle defined in the keystore Parameter.
     * @param keyStore Id resource that points to the keystore resource.
     * @param context Application context (android.content.Context)
     * @return Instance of the KeyStore instance already loaded from resource bundle.
     * @throws NoSuchProviderException If provider is not found by security framework as BouncyCastle provider.
     * @throws KeyStoreException If an error was detected with KeyStore instance.
     * @throws CertificateException If an error was detected with any Certificate.
     * @throws NoSuchAlgorithmException If algorithm procedure is missing inside provider.
     * @throws IOException If Input/Output error from Android occurs.
     */
    public static KeyStore getKeyStoreFromResource(int keyStore, Context context)
            throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // An empty password is passed, not null, so the full overload's toCharArray call succeeds.
        return getKeyStoreFromResource(keyStore, "", DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, context);
    }


    /**
     * <p>Gets the URL encoded string data with given parameters.</p>
     * @param data Data as a key-value Map.
     * @param charset charset to apply during enconding operations.
     * @return Encoded String data. Ready to be used with <code>OutputStream</code> objects.
     * @throws IOException If any I/O Error occurs during encoding.
     */
    public static String getURLEncodedStringData(Map<String, String> data, Charset charset) throws IOException {
        ToolBox.notNull(data, charset);

        StringBuilder dataLine = new StringBuilder();
        boolean first = true;
        // Pairs come in the map's iteration order, joined by "&".
        for(Map.Entry<String, String> entry : data.entrySet()) {
            if(first) {
                first = false;
            }
            else {
                dataLine.append("&");
            }

            dataLine.append(URLEncoder.encode(entry.getKey(), charset.name())).append("=");
            // An empty value yields "key=" with nothing after it; a null value throws
            // NullPointerException.
            if(!entry.getValue().isEmpty()) {
                dataLine.append(URLEncoder.encode(entry.getValue(), charset.name()));
            }
        }

        return dataLine.toString();
    }

    /**
     * <p>Simple method, used in order to simplify the get of exceptions in case of null passed in function argument.</p>
     * @param args Object instances
     * @throws IllegalArgumentException if some argument is null
     */
    public static void notNull(Object... args)  {
        for(Object obj : args) {
            if(obj == null) {
                throw new IllegalArgumentException("Argument == null");
            }
        }
    }

    /**
     * <p>Content type of a file from its name, application/octet-stream when it cannot be guessed.</p>
     * @param fileName file name.
     * @return Content type.
     */
    public static String guessContentType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * <p>Converts InputStream into a Byte array. It closes the stream after
     * reading all bytes into byte array instance.</p>
     * @param is stream to read data from.
     * @return Array of reads bytes.
     * @throws IOException If an I/O issue arises.
     * @throws IllegalArgumentException If given stream is a null value.
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        ToolBox.notNull(is);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[4096];

        // Reads in 4096-byte blocks until end of stream; the stream is closed even if a read
        // throws.
        try {
            while (-1 != (nRead = is.read(data))) {
                baos.write(data, 0, nRead);
            }
        } finally {
            is.close();
        }

        baos.flush();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * <p>Converts an InputStream to a String instance encoding the data with UTF-8 charset.
     * It closes always the stream after reading data from it. It closes <code>Reader</code> buffer property.</p>
     * @param is Stream to read
     * @return String representation with UTF-8 Charset.
     * @throws IOException If an I/O issue arises.
     * @throws IllegalArgumentException If given stream is null.
     */
    public static String streamToString(InputStream is) throws IOException {
        return ToolBox.streamToString(is, StandardCharsets.UTF_8);
    }

    /**
     * <p>Writes the encoded data line and writes into OutputStream given for sending it to a service
     * using POST method. It uses UTF-8 as charset. The stream is automatically closed after method
     * finished tasks.</p>
     * @param os OutputSteram to fill with encoded data
     * @param data Data to write into the OutputStream for future uses.
     * @throws IOException If any I/O issue arises during process.
     * @throws IllegalArgumentException If any parameters is <code>null</code>
     */
    public static void writePostDataToStream(OutputStream os, Map<String, String> data) throws IOException {
        writePostDataToStream(os, data, StandardCharsets.UTF_8);
    }

    /**
     * <p>Gets the KeyStore object from the resource bundle defined in the keystore parameter.</p>
     * @param keyStore Id resource that points to the keystore resource
     * @param keyStorePass KeyStore password, may be void
     * @param context Application context (android.content.Context).
     * @return Instance of the KeyStore instance already loaded from resource bundle.
     * @throws NoSuchProviderException If provider is not found by security framework as BouncyCastle provider.
     * @throws KeyStoreException If an error was detected with KeyStore instance.
     * @throws CertificateException If an error was detected with any Certificate.
     * @throws NoSuchAlgorithmException If algorithm procedure is missing inside provider.
     * @throws IOException If Input/Output error from Android occurs.
     */
    public static KeyStore getKeyStoreFromResource(int keyStore, String keyStorePass, Context context)
            throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Uses the BKS type from the BC provider.
        return getKeyStoreFromResource(keyStore, keyStorePass, DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, context);
    }

    /**
     * <p>Converts an InputStream to a String instance using the provided Charset instance.
     * It closes always the stream after reading data from it. It closes <code>Reader</code> buffer property.</p>
     * @param is Stream to read.
     * @param c Charset that indicates which Charset is going to be used to provide the
     *                String instance.
     * @return String representation with chosen Charset.
     * @throws IOException If an I/O issue arises.
     * @throws IllegalArgumentException If given stream or charset is null.
     */
    public static String streamToString(InputStream is, Charset c) throws IOException {
        ToolBox.notNull(is, c);

        StringBuilder sb = new StringBuilder();
        char[] data = new char[4096];
        int nRead;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, c))) {

            // Reads in 4096-char blocks, so the text keeps its line breaks as sent.
            while((nRead = br.read(data)) != -1) {
                sb.append(data, 0, nRead);
            }
            // The try-with-resources also closes the reader and the stream, so this explicit close
            // is redundant but harmless.
            is.close();
        }

        return sb.toString();
    }

    /**
     * <p>Writes the encoded data line and writes into OutputStream given for sending it to a service
     * using POST method. It uses the provided charset. The stream is automatically closed after method
     * finished tasks.</p>
     * @param os OutputSteram to fill with encoded data
     * @param data Data to write into the OutputStream for future uses.
     * @param c Charset used in order to encode data into OutputStream.
     * @throws IOException If any I/O issue arises during process.
     * @throws IllegalArgumentException If any parameters is <code>null</code>
     */
    public static void writePostDataToStream(OutputStream os, Map<String, String> data, Charset c) throws UnsupportedEncodingException, IOException {
        ToolBox.notNull(os, data, c);

        // Encodes key=value pairs with the same charset used for writing.
        String dataLine = getURLEncodedStringData(data, c);

        writePostDataToStream(os, dataLine, c);
    }

    /**
     * <p>Writes the encoded data line and writes into OutputStream given for sending it to a service using
     * POST method. It uses UTF-8 -by default- as charset. The stream is automatically closed after method
     * finishes its tasks.</p>
     * @param os OutputSteram to fill with encoded data
     * @param data Data, as String, to write into the OutputStream for future uses.
     * @throws IOException If any I/O issue arises during process.
     * @throws IllegalArgumentException If any parameters is <code>null</code>
     */
    public static void writePostDataToStream(OutputStream os, String data) throws IOException {
        writePostDataToStream(os, data, StandardCharsets.UTF_8);
    }

    /**
     * <p>Writes the encoded data line and writes into OutputStream given for sending it to a service using
     * POST method. It uses the provided <code>Charset</code> instance. The stream is automatically closed after method
     * finishes its tasks.</p>
     * @param os OutputSteram to fill with encoded data
     * @param data Data, as String, to write into the OutputStream for future uses.
     * @param c Charset to encode data string in order to provide a string suitable for OutputStream objects.
     * @throws IOException If any I/O issue arises during process.
     * @throws IllegalArgumentException If any parameters is <code>null</code>
     */
    public static void writePostDataToStream(OutputStream os, String data, Charset c) throws UnsupportedEncodingException, IOException {
        ToolBox.notNull(os, data, c);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, c));
        writer.write(data);
        writer.flush();
        // Closing the writer also closes os; the later flush and close act on an already closed
        // stream.
        writer.close();

        os.flush();
        os.close();
    }

    /**
     * <p>Gets the KeyStore object from the resource bundle defined in the keystore parameter.</p>
     * @param keyStore Id resource that points to the keystore resource
     * @param keyStorePass KeyStore password, may be void
     * @param keyStoreType KeyStore type
     * @param keyStoreProvider KeyStore provider, by default "BC".
     * @param context Application context (android.content.Context).
     * @return Instance of the KeyStore instance already loaded from resource bundle.
     * @throws NoSuchProviderException If provider is not found by security framework as BouncyCastle provider.
     * @throws KeyStoreException If an error was detected with KeyStore instance.
     * @throws CertificateException If an error was detected with any Certificate.
     * @throws NoSuchAlgorithmException If algorithm procedure is missing inside provider.
     * @throws IOException If Input/Output error from Android occurs.
     */
    public static KeyStore getKeyStoreFromResource(int keyStore, String keyStorePass, String keyStoreType, String keyStoreProvider, Context context)
            throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore ks;
        InputStream ksFile;

        ToolBox.notNull(context);

        try {
            // A null provider uses the default provider lookup for the given type.
            if (keyStoreProvider == null) {
                ks = KeyStore.getInstance(keyStoreType);
            } else {
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            }

            ksFile = context.getResources().openRawResource(keyStore);
            // keyStorePass must not be null, because toCharArray is called on it.
            ks.load(ksFile, keyStorePass.toCharArray());
            ksFile.close();
        } catch (NoSuchProviderException e) {
            // Only provider errors are rewrapped, with a hint; the resource stream is left open if
            // load throws.
            throw new NoSuchProviderException("BC JCE provider must be added. " + e.getMessage());
        }

        return ks;
    }

}
