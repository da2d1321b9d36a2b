package es.gob.torlelor.dniesmartconnect.connection;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

/**
 * Lleva a cabo el intercambio de la clave simétrica necesaria para encriptar los mensajes entre el
 * DNIe y dnie-smart-connect.
 */
final public class KeyExchangeConnection extends AbstractConnection {
    private final static String TAG = "DNIeSmartConn_" + KeyExchangeConnection.class.getSimpleName();

    // Coordenada X de la clave pública del otro extremo (el programa del PC)
    private static final byte pubKeyX[] = {
            15,   -94,   121,    94,   113,   113,  -106,   107,
            47,    29,    73,   -51,   -15,   106,  -114,  -113,
            -47,   -26,    98,   112,   -32,    57,   123,   -67,
            112,    82,   -64,  -113,   -37,   -36,     4,  -111
    };

    // Coordenada Y de la clave pública del otro extremo (el programa del PC)
    private static final byte pubKeyY[] = {
            90,   -23,   -31,   -53,   -95,   -21,    41,   -43,
            -118,  -114,   103,   -70,    85,    58,    24,    83,
            51,   -83,   -76,   -50,   -70,   106,   -53,   102,
            73,   101,   119,    21,  -107,    96,   -23,  -110
    };



    private PrivateKey privateKey = null;

    public KeyExchangeConnection(DNIeSmartConnect connector) {
        super(connector);
        // startServer listens on this port.
        this.port = connector.getAdbPort();
    }

    /**
     * Función que genera un secret simétrico empleando curvas elípticas secp256r1 (prime256v1),
     * a partir de clave publica definida en esta propia clase y de la clave privada obtenida en la generación de
     * la apertura de conexión (buildKeyExchangeMessage()).
     * @return resumen del secreto compartido.
     */
    private byte[] deriveSecret(MessageDigest messageDigest) throws Exception {

        PublicKey otherKey = buildPublicKey(pubKeyX, pubKeyY);

        KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
        // privateKey is only set by buildKeyExchangeMessage, which must run first.
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(otherKey, true);

        // Returns the digest of the raw ECDH secret; its length is the digest's output length.
        return messageDigest.digest(keyAgreement.generateSecret());
    }


    /**
     * Construye una clave pública EC (secp256r1) dadas sus coordenadas X e Y
     * @param x Coordenada X de la clave pública
     * @param y Coordenada Y de la clave pública
     * @return Clave pública
     * @throws Exception Error en la construcción de la clave pública
     */
    private static PublicKey buildPublicKey(byte[] x, byte[] y) throws Exception {

        ECNamedCurveParameterSpec ecParameterSpec = ECNamedCurveTable.getParameterSpec("secp256r1");
        // Signum 1 keeps bytes with the top bit set from being read as negative.
        ECPoint publicPoint = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        ECNamedCurveSpec namedCurveSpec = new ECNamedCurveSpec(
                "secp256r1",
                ecParameterSpec.getCurve(),
                ecParameterSpec.getG(),
                ecParameterSpec.getN(),
                ecParameterSpec.getH(),
                ecParameterSpec.getSeed()
        );

        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(publicPoint, namedCurveSpec);

        KeyFactory keyFactory = KeyFactory.getInstance("EC");

        return  keyFactory.generatePublic(pubKeySpec);
    }


    /**
     * Función que envía un comando o mensaje con el identificador indicado
     * @param id: Identificador del comando o mensaje
     * @throws IOException: Excepción en el envío del mensaje
     */
    public void sendCommand(int id) throws IOException {
        // 8-byte frame: little-endian length 4 (counting only the id), then the little-endian id.
        this.outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4).array());
        this.outputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array());
        this.outputStream.flush();
    }


    /**
     * Verifica el secreto derivado (con la clave compartida) con el pasado por el DNIe.
     * @param response: Buffer con la respuesta del DNIe
     * @param messageDigest: Digest a emplear en el cálculo
     * @return Buffer con el secreto derivado o null si no coincide
     * @throws Exception: Errores producidos en la verificación del secreto
     */
    public byte[] verifySecret(byte[] response, MessageDigest messageDigest) throws Exception  {
        byte[] iSecret = deriveSecret(messageDigest);                          //secreto calculado
        // digest() resets the MessageDigest, so reusing it is fine; the DNIe must send
        // hash(hash(secret)), while the value returned is hash(secret).
        byte[] dSecret = messageDigest.digest(iSecret);   //resumen del secreto calculado

        // Callers must treat null as a failed exchange.
        if (!Arrays.equals(response, dSecret)) return null;

        return iSecret;
    }


    /**
     * Genera un par de claves EC secp256r1, conserva la clave privada y construye el mensaje de
     * intercambio de clave con la información del dispositivo y las coordenadas de la clave pública.
     * @return Mensaje de intercambio de clave
     * @throws IOException: Errores al construir el mensaje
     */
    public byte[] buildKeyExchangeMessage() throws IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        //Generación de claves pública (Y) y privada
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");

        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp256r1");   //prime256v1, P-256 (nistP256)
        keyPairGenerator.initialize(ecGenParameterSpec, new SecureRandom());

        // Obtenemos el par de claves
        KeyPair keyPair   = keyPairGenerator.generateKeyPair();
        ECPoint publicKey = ((ECPublicKey) keyPair.getPublic()).getW();
        privateKey = keyPair.getPrivate();
        // toByteArray is signed two's complement: 33 bytes when the top bit is set, fewer than 32
        // with leading zeros. Each coordinate is therefore sent with its own length.
        byte[] pubKeyX    = publicKey.getAffineX().toByteArray();
        byte[] pubKeyY    = publicKey.getAffineY().toByteArray();

        //Generación del mensaje
        byte[] appInfo = this.getDeviceInfo().getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Value equals the whole message size including this field: 4+4+4+info+4+X+4+Y. With info
        // 10, X 32 and Y 33 it is 95.
        byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + 4 + appInfo.length + 4 + pubKeyX.length + 4 + pubKeyY.length).array());
        // Sits in the same slot as the id written by sendCommand.
        byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(60).array());
        // Counts UTF-8 bytes, which can exceed MAX_INFO_LENGTH if the device strings are not
        // ASCII.
        byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(appInfo.length).array());
        byteArrayOutputStream.write(appInfo);
        byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pubKeyX.length).array());
        byteArrayOutputStream.write(pubKeyX);
        byteArrayOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pubKeyY.length).array());
        byteArrayOutputStream.write(pubKeyY);
        byteArrayOutputStream.flush();

        return byteArrayOutputStream.toByteArray();
    }

}
