/*
 * Sends one encrypted device-description message to a given host and port. The constructor keys
 * the inherited cipher. getSendTask returns a Runnable, to be run on a thread such as one from
 * startWorker, that connects, builds the payload, encrypts it with crypt and writes it with a
 * length prefix. The inherited sending flag is the only state the task shares with its owner.
 */
package es.gob.torlelor.dniesmartconnect.connection;

import android.util.Log;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Lleva a cabo el envío de mensajes durante el proceso de conexión con el DNIe.
 */
final public class ServerInfoConnection extends AbstractConnection {
    private final static String TAG = "DNIeSmartConn_"+ServerInfoConnection.class.getSimpleName();
    private final String host;

    public ServerInfoConnection(final DNIeSmartConnect connector, byte[] key, String host, int port) {
        super(connector, key);
        this.host = host;
        this.port = port;
    }

    public Runnable getSendTask() {
        return new ServerInfoTask(this.host, this.port);
    }



    private class ServerInfoTask implements Runnable {
        String host;
        int port;

        ServerInfoTask(String host, int port) {
            this.host = host;
            this.port = port;
            // sending becomes true when the task is created, not when it runs. It is cleared only
            // after a successful write, so a failed send leaves it true.
            sending = true;
        }


        public void run() {
            // This local socket hides the inherited field, so isSocketClosed does not reflect this
            // connection.
            Socket socket = null;
            OutputStream socketOut = null;
            try {
                socket = new Socket(InetAddress.getByName(this.host), this.port);
                socket.setSoTimeout(10 * 1000); // 10s
                socketOut = socket.getOutputStream();

                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The device IP is written in ByteBuffer's default big-endian order, while the 60
                // after it is little-endian.
                byteArrayOutputStream.write(ByteBuffer.allocate(4).putInt(connector.getDeviceIp()).array());
                byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(60).array());
                byteArrayOutputStream.write(getDeviceInfo().getBytes(StandardCharsets.UTF_8));
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();

                // crypt returns the bytes unchanged when the cipher could not be initialised, so
                // the payload would then go out in plain form.
                final byte[] encrypted = crypt(byteArrayOutputStream.toByteArray(), Cipher.ENCRYPT_MODE);
                // The receiver gets the ciphertext length as a little-endian int, then the
                // ciphertext itself.
                socketOut.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encrypted.length).array());
                socketOut.write(encrypted);
                sending = false;

            } catch (IOException | GeneralSecurityException exc) {
                Log.e(TAG, "SendServerInfo: " + exc.getMessage());
            } finally {
                if (socket != null && socketOut != null) {
                    try {
                        socketOut.flush();
                        socketOut.close();
                        socket.close();
                    } catch (IOException e) {
                        Log.e(TAG, "SendServerInfo (finally): " + e.getMessage());
                    }
                }
            }
        }
    }
}
