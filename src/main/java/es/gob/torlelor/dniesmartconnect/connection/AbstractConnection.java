package es.gob.torlelor.dniesmartconnect.connection;

import android.os.Build;
import android.util.Log;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lleva a cabo el envío de mensajes durante el proceso de conexión con el DNIe.
 */
public abstract class AbstractConnection {
    private final static String TAG = "DNIeSmartConn_" + AbstractConnection.class.getSimpleName();
    /**
     * Compared against the string's character count before upper-casing, not its UTF-8 byte count.
     */
    protected static int MAX_INFO_LENGTH = 23;  //NO debe superar esta cantidad de bytes
    protected static List<String> deviceInfo = new ArrayList<>();

    private SecretKeySpec aesKey = null;
    private Cipher cipher = null;
    private byte[] iv = {0};
    protected DNIeSmartConnect connector;

    protected InputStream  inputStream;
    protected OutputStream outputStream;

    protected Thread thread;
    protected boolean sending = false;

    protected Thread serverThread = null;
    protected Socket socket = null;
    protected int port;

    static {
        // Order sets priority in getDeviceInfo: later entries are dropped first when the limit is
        // hit.
        deviceInfo.add(Build.MANUFACTURER);
        deviceInfo.add(Build.MODEL);
        deviceInfo.add(Build.BRAND);
        deviceInfo.add(Build.PRODUCT);
    }


    public AbstractConnection(DNIeSmartConnect connector, byte[] key) {
        this.connector = connector;
        initCrypto(key);
    }

    public AbstractConnection(DNIeSmartConnect connector) {
        this.connector = connector;
    }


    private void initCrypto(byte[] key) {
        try {
            this.aesKey = new SecretKeySpec(key, "AES");
            // The IV is the first 16 bytes of the key, zero-padded if the key is shorter.
            this.iv = Arrays.copyOf(key, 16);
            this.cipher = DNIeSmartConnect.getAesCipher();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, "Crypto engine fails!: " + e.getMessage());
        }
    }

    public boolean isRunning() {
        return (this.thread != null && this.thread.isAlive());
    }

    /**
     * Re-initialised on every call, so each call is a standalone doFinal; with no key set, data is
     * returned as is.
     */
    public byte[] crypt(byte[] data, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        if (this.cipher != null) {
            this.cipher.init(mode, this.aesKey, new IvParameterSpec(this.iv));
            data = this.cipher.doFinal(data);
        }
        return data;
    }

    /**
     * Genera un String de información del dispositivo
     */
    protected String getDeviceInfo() {
        // Starts with the manufacturer, so the first list entry is always skipped by the contains
        // check below.
        StringBuilder sb = new StringBuilder(Build.MANUFACTURER);
        for (String info : deviceInfo) {
            // Example with limit 23: "ABC" (3) plus model "XY-100" gives 3+1+6=10, which fits. The
            // first entry that does not fit ends the loop, even if later ones are shorter.
            if (MAX_INFO_LENGTH < (sb.length() + 1 + info.length())) break;
            // Substring test: a brand already contained in the manufacturer or model text is not
            // repeated.
            if (sb.toString().contains(info)) continue;
            sb.append(" ").append(info);
        }
        return sb.toString().toUpperCase();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isSocketClosed() {
        return (socket == null || socket.isClosed());
    }

    public void startWorker(Runnable r) {
        this.thread = new Thread(r);
        this.thread.start();
    }

    public void setKey(byte[] secret) {
        this.initCrypto(secret);
    }

    /**
     * Función que lanza el proceso que crea un pequeño servidor socket, con el fin de recibir la conexión de
     * regreso del DNIe.
     * @param r: Runnable que se lanzará en un thread nuevo, con el socket leído
     * @throws InterruptedException
     */
    public void  startServer(Runnable r) throws InterruptedException {
        // The worker thread is created but not started; ServerThread starts it after accept, so
        // isRunning stays false until a client connects.
        this.serverThread = new ServerThread(this.port);
        this.serverThread.start();
        this.thread = new Thread(r);    // Hilo para tratar el socket
    }

    public void stopServer() {
        if (null != this.serverThread) {
            ((ServerThread) this.serverThread).shutdown();
        }
    }


    /**
     * Arranca un servidor para implementar la conexión inversa con el DNIe
     * (cuando el DNIe es el que se conecta al dispositivo)
     */
    class ServerThread extends Thread {
        int port;
        ServerSocket serverSocket = null;

        /**
         * Crea el thread del servidor
         * @param port: Puerto en el que escuchará el servidor
         **/
        ServerThread(int port) {
            this.port = port;
        }

        /**
         * Cierra los flujos de la conexión y el socket del servidor.
         */
        public void shutdown() {
            try {
                if (null != inputStream) inputStream.close();
                if (null != outputStream) outputStream.close();
                if (null != serverSocket && !serverSocket.isClosed()) serverSocket.close();

            } catch(IOException e) {
                Log.e(TAG, "ServerThread (stopServer): " + e.getMessage());
            }
        }

        /**
         * Servidor que acepta la conexión del DNIe y arranca el thread de procesamiento
         */
        public void run() {
            try {
                // Accepts a single connection and returns. The server socket stays open until
                // shutdown; on any error the worker is never started.
                serverSocket = new ServerSocket(port);

                // Esperamos la conexión
                socket = serverSocket.accept();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // Relies on startServer having assigned thread before this thread was started.
                thread.start();   //arrancamos el servicio
            }
            catch(Exception e) {
               Log.e(TAG, "ServerThread (run): " + e.getMessage());
            }
        }
    }



}
