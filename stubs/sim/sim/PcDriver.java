// Host stand-in: the PC program that pairs with the app and sends it commands (see the class comment).
package sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the host program on the PC (a host stand-in, not part of the app): it pairs with the
 * phone over USB (the ADB port forwarded to the phone) or Wi-Fi (QR code) exactly as the app's
 * AbstractConnection, KeyExchangeConnection, ServerInfoConnection and Connect_nfc define the
 * protocol, sends the commands it is given and prints what comes back.
 *
 * <pre>
 * usb  [--host H] [--port P] [--pin PIN] [--wrong-proof] CMD...
 * wifi --ip A [--port P] [--version V] [--pin PIN] CMD...     (prints "QR base64" first)
 * CMD: certs | sign:ALIAS:TEXT | login | close | cancel (answer PIN requests with cancel from now on)
 * </pre>
 */
public class PcDriver implements Closeable {
    public static final int READ_CERTIFICATES = 241, DO_SIGNATURE = 242, GET_PIN = 243, GET_CONFIRMATION = 244,
            INFO_DNIECONNECTED = 245, WARN_DNIENOTCONNECTED = 246, DO_LOGIN = 247, DO_CLOSE = 248;
    public static final int OK = 0x80100000, CANCELLED = 0x80090036, PIN_RETRY = 0x8010002A,
            GENERAL_ERROR = 0x8010001F;

    /** Private half of the P-256 pair whose public X/Y the app holds (KeyExchangeConnection). */
    private static final BigInteger PRIVATE_KEY =
            new BigInteger("1295d811580f13216d9c0336b3dc6b83b9f8558407007f26f867e82c095f8b4e", 16);

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    /** The phone's device info (USB: from the key exchange; Wi-Fi: from its info message). */
    public final String deviceInfo;
    /** PINs for the next PIN requests, in order; with none left the request is cancelled. */
    public final Deque<String> pins = new ArrayDeque<>();
    /** Retries the phone gave with each PIN request (0 for the first request). */
    public final List<Integer> pinRequests = new ArrayList<>();
    public final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
    public boolean confirm = true;

    private PcDriver(Socket socket, byte[] secret, String deviceInfo) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.key = secret == null ? null : new SecretKeySpec(secret, "AES");
        this.iv = secret == null ? null : new IvParameterSpec(Arrays.copyOf(secret, 16));
        this.deviceInfo = deviceInfo;
    }

    /** The status the phone answered the key exchange with (0 when it accepted the proof). */
    public int handshakeStatus;

    /** USB: connects to the phone's ADB port and answers its key exchange. */
    public static PcDriver usb(String host, int port, boolean wrongProof) throws Exception {
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(host, port);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteBuffer msg = ByteBuffer.wrap(readFully(in, readInt(in) - 4)).order(ByteOrder.LITTLE_ENDIAN);
        if (msg.getInt() != 60) throw new IOException("Not a key exchange message");
        String info = new String(field(msg), StandardCharsets.UTF_8);
        BigInteger x = new BigInteger(1, field(msg)), y = new BigInteger(1, field(msg));

        ECParameterSpec p256 = p256();
        KeyFactory kf = KeyFactory.getInstance("EC");
        PrivateKey priv = kf.generatePrivate(new ECPrivateKeySpec(PRIVATE_KEY, p256));
        PublicKey phone = kf.generatePublic(new ECPublicKeySpec(new ECPoint(x, y), p256));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(priv);
        agreement.doPhase(phone, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] secret = sha.digest(agreement.generateSecret());
        byte[] proof = sha.digest(secret);
        if (wrongProof) proof[0] ^= 1;
        socket.getOutputStream().write(proof);
        socket.getOutputStream().flush();
        if (readInt(in) != 4) throw new IOException("Bad status frame");
        int status = readInt(in);
        PcDriver pc = new PcDriver(socket, status == 0 ? secret : null, info);
        pc.handshakeStatus = status;
        return pc;
    }

    /** Wi-Fi pairing: the PC listens, shows the QR, takes the phone's info and connects back. */
    public static class Wifi implements Closeable {
        private final ServerSocket server;
        private final byte[] random = new byte[16];
        public final String qr;

        public Wifi(InetAddress ip, int port, int version) throws IOException {
            this(ip, port, version, ip);
        }

        /** The QR may name another address than the one listened on (to test the subnet check). */
        public Wifi(InetAddress ip, int port, int version, InetAddress shown) throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, port));
            new SecureRandom().nextBytes(random);
            ByteBuffer qrData = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            qrData.putShort((short) version).put(shown.getAddress()).putShort((short) port).put(random);
            qr = Base64.getEncoder().encodeToString(qrData.array());
        }

        /** Takes the phone's device info and connects to the phone on the same port. */
        public PcDriver connect(int timeoutMs) throws Exception {
            server.setSoTimeout(timeoutMs);
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(random);
            byte[] info;
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                info = crypt(Cipher.DECRYPT_MODE, secret, readFully(in, readInt(in)));
            }
            byte[] ip = Arrays.copyOf(info, 4);
            for (int i = 0; i < 2; i++) { byte t = ip[i]; ip[i] = ip[3 - i]; ip[3 - i] = t; }
            if (ByteBuffer.wrap(info, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != 60)
                throw new IOException("Not a device info message");
            String deviceInfo = new String(info, 8, info.length - 8, StandardCharsets.UTF_8);
            Socket socket = new Socket(InetAddress.getByAddress(ip), server.getLocalPort());
            socket.setSoTimeout(timeoutMs);
            return new PcDriver(socket, secret, deviceInfo);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** A reply of the phone: the decrypted frame, its first int being the status. */
    public static class Reply {
        public final byte[] data;
        public final int status;

        Reply(byte[] data) {
            this.data = data;
            this.status = data.length >= 4 ? ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        }

        public byte[] payload() {
            return Arrays.copyOfRange(data, 4, data.length);
        }
    }

    /** A certificate entry of the READ_CERTIFICATES reply. */
    public static class CertEntry {
        public final int flag;
        public final String alias;
        public final X509Certificate certificate;

        CertEntry(int flag, String alias, X509Certificate certificate) {
            this.flag = flag;
            this.alias = alias;
            this.certificate = certificate;
        }
    }

    public static class Certificates {
        public final int status;
        public final int count;
        public final List<CertEntry> entries = new ArrayList<>();

        Certificates(int status, int count) {
            this.status = status;
            this.count = count;
        }
    }

    public void send(byte[] plain) throws Exception {
        byte[] enc = crypt(Cipher.ENCRYPT_MODE, key.getEncoded(), plain);
        out.write(le(enc.length));
        out.write(enc);
        out.flush();
    }

    /** Reads the phone's next reply, answering its PIN and confirmation requests on the way. */
    public Reply next() throws Exception {
        while (true) {
            Reply reply = new Reply(crypt(Cipher.DECRYPT_MODE, key.getEncoded(), readFully(in, readInt(in))));
            int second = reply.data.length == 8 ? ByteBuffer.wrap(reply.data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : -1;
            if ((reply.status == INFO_DNIECONNECTED && second == GET_PIN) || reply.status == PIN_RETRY) {
                pinRequests.add(reply.status == PIN_RETRY ? second : 0);
                String pin = pins.poll();
                if (pin == null) {
                    // The PC's cancel ends the request: the phone sends no frame after a cancelled PIN.
                    send(le(CANCELLED));
                    return new Reply(le(CANCELLED));
                }
                send(concat(le(OK), pin.getBytes(StandardCharsets.UTF_8)));
            } else if (reply.status == GET_CONFIRMATION && reply.data.length == 4) {
                send(le(confirm ? OK : CANCELLED));
                // As with the PIN, the phone sends no frame after a cancelled confirmation.
                if (!confirm) return new Reply(le(CANCELLED));
            } else {
                return reply;
            }
        }
    }

    public Certificates readCertificates() throws Exception {
        send(le(READ_CERTIFICATES));
        return parseCertificates(next());
    }

    public Certificates parseCertificates(Reply reply) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(reply.data).order(ByteOrder.LITTLE_ENDIAN);
        Certificates certs = new Certificates(b.getInt(), b.remaining() >= 4 ? b.getInt() : 0);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < certs.count; i++) {
            int flag = b.get() & 0xFF;
            String alias = new String(field(b), StandardCharsets.UTF_16LE);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(field(b)));
            certs.entries.add(new CertEntry(flag, alias, cert));
            certificates.put(alias, cert);
        }
        return certs;
    }

    /** The data a NONEwith* signature of the card takes for this message: DigestInfo (RSA) or hash (EC). */
    public byte[] toBeSigned(String alias, byte[] message) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
        X509Certificate cert = certificates.get(alias);
        if (cert != null && !(cert.getPublicKey() instanceof RSAPublicKey)) return hash;
        byte[] sha256Prefix = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        return concat(sha256Prefix, hash);
    }

    /** Sends DO_SIGNATURE for the alias and the message's data; the reply comes with next(). */
    public void sendSign(String alias, byte[] message) throws Exception {
        byte[] a = alias.getBytes(StandardCharsets.UTF_16LE);
        send(concat(le(DO_SIGNATURE), le(a.length), a, toBeSigned(alias, message)));
    }

    public Reply sign(String alias, byte[] message) throws Exception {
        sendSign(alias, message);
        return next();
    }

    /** Whether the signature of a sign reply verifies with the alias's certificate key. */
    public boolean verifies(String alias, byte[] message, Reply reply) throws Exception {
        X509Certificate cert = certificates.get(alias);
        if (cert == null || reply.status != OK) return false;
        boolean rsa = cert.getPublicKey() instanceof RSAPublicKey;
        Signature sig = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
        sig.initVerify(cert.getPublicKey());
        sig.update(message);
        return sig.verify(reply.payload());
    }

    public Reply login() throws Exception {
        send(le(DO_LOGIN));
        return next();
    }

    /** Sends DO_CLOSE (the phone returns to its start screen) and closes the socket. */
    public void sendClose() throws Exception {
        send(le(DO_CLOSE));
        close();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static byte[] readFully(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static byte[] field(ByteBuffer b) {
        byte[] f = new byte[b.getInt()];
        b.get(f);
        return f;
    }

    private static byte[] crypt(int mode, byte[] secret, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new IvParameterSpec(Arrays.copyOf(secret, 16)));
        return cipher.doFinal(data);
    }

    private static ECParameterSpec p256() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    private static String hex(int v) {
        return String.format("0x%08X", v);
    }

    public static void main(String[] args) throws Exception {
        String mode = args[0], host = "127.0.0.1", ip = null, pin = null;
        int port = -1, version = 28;
        boolean wrongProof = false;
        List<String> commands = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--ip": ip = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--version": version = Integer.parseInt(args[++i]); break;
                case "--pin": pin = args[++i]; break;
                case "--wrong-proof": wrongProof = true; break;
                default: commands.add(args[i]);
            }
        }
        PcDriver pc;
        if (mode.equals("usb")) {
            pc = usb(host, port < 0 ? 9500 : port, wrongProof);
            System.out.println("handshake status " + hex(pc.handshakeStatus) + " device " + pc.deviceInfo);
            if (pc.handshakeStatus != 0) {
                pc.close();
                return;
            }
        } else {
            try (Wifi wifi = new Wifi(InetAddress.getByName(ip), port < 0 ? 8016 : port, version)) {
                System.out.println("QR " + wifi.qr);
                System.out.flush();
                pc = wifi.connect(60000);
                System.out.println("connected device " + pc.deviceInfo);
            }
        }
        for (String command : commands) {
            if (pin != null) pc.pins.add(pin);
            String[] c = command.split(":", 3);
            switch (c[0]) {
                case "certs": {
                    Certificates certs = pc.readCertificates();
                    System.out.println("certificates status " + hex(certs.status) + " count " + certs.count);
                    for (CertEntry e : certs.entries)
                        System.out.println("certificate alias " + e.alias + " flag " + Integer.toHexString(e.flag).toUpperCase()
                                + " subject " + e.certificate.getSubjectX500Principal().getName());
                    break;
                }
                case "sign": {
                    byte[] message = c[2].getBytes(StandardCharsets.UTF_8);
                    pc.sendSign(c[1], message);
                    Reply r = pc.next();
                    if (r.status == WARN_DNIENOTCONNECTED) {
                        System.out.println("sign status " + hex(r.status) + " (no card, waiting for it)");
                        r = pc.next();
                    }
                    System.out.println("sign status " + hex(r.status) + " verifies " + pc.verifies(c[1], message, r));
                    break;
                }
                case "login": {
                    Reply r = pc.login();
                    if (r.status == WARN_DNIENOTCONNECTED) {
                        System.out.println("login status " + hex(r.status) + " (no card, waiting for it)");
                        r = pc.next();
                    }
                    System.out.println("login status " + hex(r.status));
                    break;
                }
                case "cancel":
                    pin = null;
                    pc.pins.clear();
                    break;
                case "close":
                    pc.sendClose();
                    System.out.println("closed");
                    return;
                default:
                    System.out.println("unknown command " + command);
            }
            pc.pins.clear();
            System.out.flush();
        }
        pc.close();
    }
}
