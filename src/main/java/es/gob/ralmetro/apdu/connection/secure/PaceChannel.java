package es.gob.ralmetro.apdu.connection.secure;

import apdu.command.GeneralAuthenticateCommand;
import apdu.command.MseSetAtCommand;
import app.asn1.AuthenticationData;
import app.asn1.ObjectIdentifiers;
import card.apdu.ResponseApdu;
import card.apdu.SecureChannel;
import es.gob.ralmetro.apdu.connection.ApduConnection;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** Canal PACE (BSI TR-03110, ICAO 9303-11) con el CAN como clave: ECDH con correspondencia
 * generica sobre brainpoolP256r1, y mensajeria segura AES-128 (cifrado CBC y CMAC) para todas las
 * APDU posteriores. */
public final class PaceChannel {

	/** Curva del parametro de dominio estandarizado 0x0D. */
	private static final ECParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("brainpoolP256r1"); //$NON-NLS-1$

	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] kEnc;
	private final byte[] kMac;
	/**
	 * Send sequence counter of 16 bytes, big-endian; wrap and unwrap each advance it by one.
	 */
	private final byte[] ssc;

	private PaceChannel(final byte[] kEnc, final byte[] kMac, final byte[] ssc) {
		this.kEnc = kEnc;
		this.kMac = kMac;
		this.ssc = ssc;
	}

	/** Mensajeria segura de un canal abierto con otro acuerdo de claves (el canal de PIN): claves
	 * derivadas del secreto comun como en PACE y contador inicial indicado (16 bytes). */
	public static PaceChannel withSecret(final byte[] secret, final byte[] ssc) {
		// Counter 1 gives the encryption key and counter 2 the MAC key, as in open.
		return new PaceChannel(kdf(secret, 1), kdf(secret, 2), ssc.clone());
	}

	/** Establece PACE con el CAN indicado y deja la mensajeria segura en la conexion.
	 * @throws IOException Si el CAN no es correcto o falla la comunicacion. */
	public static void open(final ApduConnection conn, final String can) throws IOException {
		// MSE and GENERAL AUTHENTICATE must go in plain; this also drops any PIN channel.
		conn.setSecureMessaging(null);
		final MseSetAtCommand mse = new MseSetAtCommand(MseSetAtCommand.AuthenticationProtocol.PACE);
		mse.setProtocolOid(ObjectIdentifiers.PACE_ECDH_GM_AES_CBC_CMAC_128);
		mse.setCredential(MseSetAtCommand.PasswordType.CAN);
		mse.setDomainParameter(MseSetAtCommand.DomainParameterSet.brainpoolp256r1);
		conn.send(mse);

		// 1. Nonce cifrado con la clave derivada del CAN
		final byte[] encryptedNonce = step(conn, true, new AuthenticationData(), 0);
		// The password key is KDF(CAN, 3); the nonce is decrypted with a zero IV.
		final byte[] nonce = aes(false, kdf(can.getBytes(StandardCharsets.ISO_8859_1), 3), new byte[16], encryptedNonce);

		// 2. Correspondencia generica: G' = s*G + H
		final BigInteger mapKey = randomKey();
		// Sends our mapping public key under 0x81 and reads the card's under 0x82.
		final ECPoint mapPicc = point(step(conn, true, new AuthenticationData(1, CURVE.getG().multiply(mapKey).getEncoded(false)), 2));
		// mapPicc times mapKey is the shared point H, so both sides derive the same G'.
		final ECPoint mappedG = CURVE.getG().multiply(new BigInteger(1, nonce)).add(mapPicc.multiply(mapKey)).normalize();

		// 3. Acuerdo de claves efimeras sobre G'
		final BigInteger key = randomKey();
		final ECPoint pcdPublic = mappedG.multiply(key).normalize();
		// Our ephemeral key goes under 0x83; the card's comes back under 0x84.
		final ECPoint piccPublic = point(step(conn, true, new AuthenticationData(3, pcdPublic.getEncoded(false)), 4));
		// Only the x coordinate is used, left-padded to 32 bytes so that leading zeros are kept.
		final byte[] secret = BigIntegers.asUnsignedByteArray(32, piccPublic.multiply(key).normalize().getAffineXCoord().toBigInteger());
		// Derived before the tokens, because they are MACed with it.
		final byte[] kMac = kdf(secret, 2);

		// 4. Tokens de autenticacion mutua
		final byte[] piccToken = step(conn, false, new AuthenticationData(5, token(kMac, piccPublic)), 6);
		if (!Arrays.constantTimeAreEqual(piccToken, token(kMac, pcdPublic))) {
			throw new SecureChannelException("El token de autenticacion de la tarjeta no es valido", null); //$NON-NLS-1$
		}
		// The counter starts at zero; the first wrap raises it to 1 before use.
		conn.setSecureMessaging(new PaceChannel(kdf(secret, 1), kMac, new byte[16]));
	}

	private static byte[] step(final ApduConnection conn, final boolean chained, final AuthenticationData data, final int responseTag) throws IOException {
		return AuthenticationData.getValue(conn.send(new GeneralAuthenticateCommand(chained, data)), responseTag);
	}

	private static BigInteger randomKey() {
		// Private scalars lie in [1, n-1] of the curve order.
		return BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), RANDOM);
	}

	private static ECPoint point(final byte[] encoded) {
		return CURVE.getCurve().decodePoint(encoded).normalize();
	}

	/** Token de autenticacion: CMAC de la clave publica efimera del otro extremo (7F49). */
	private static byte[] token(final byte[] kMac, final ECPoint publicKey) throws IOException {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(ObjectIdentifiers.PACE_ECDH_GM_AES_CBC_CMAC_128);
		v.add(new DERTaggedObject(false, 6, new DEROctetString(publicKey.getEncoded(false))));
		// Token input: 7F49 holding the protocol OID and the point under tag 86.
		return cmac(kMac, new DERTaggedObject(false, BERTags.APPLICATION, 0x49, new DERSequence(v)).getEncoded("DER")); //$NON-NLS-1$
	}

	/** Funcion de derivacion de claves de BSI TR-03110 para AES-128. */
	private static byte[] kdf(final byte[] secret, final int counter) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			sha1.update(secret);
			// Counter as 4 big-endian bytes; for example, 2 gives 00 00 00 02.
			sha1.update(new byte[] {0, 0, 0, (byte) counter});
			// SHA-1 gives 20 bytes; the first 16 make the AES-128 key.
			return Arrays.copyOf(sha1.digest(), 16);
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] cmac(final byte[] key, final byte[] data) {
		final CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		final byte[] out = new byte[16];
		mac.doFinal(out, 0);
		// The full CMAC is 16 bytes; only the first 8 are kept.
		return Arrays.copyOf(out, 8);
	}

	/** AES-CBC sin relleno. */
	private static byte[] aes(final boolean encrypt, final byte[] key, final byte[] iv, final byte[] data) {
		final BlockCipher aes = AESEngine.newInstance();
		aes.init(encrypt, new KeyParameter(key));
		final byte[] out = new byte[data.length];
		byte[] chain = iv.clone();
		// The data length must be a multiple of 16.
		for (int i = 0; i < data.length; i += 16) {
			final byte[] block = Arrays.copyOfRange(data, i, i + 16);
			if (encrypt) {
				for (int j = 0; j < 16; j++) {
					block[j] ^= chain[j];
				}
				aes.processBlock(block, 0, out, i);
				chain = Arrays.copyOfRange(out, i, i + 16);
			}
			else {
				aes.processBlock(block, 0, out, i);
				for (int j = 0; j < 16; j++) {
					out[i + j] ^= chain[j];
				}
				chain = block;
			}
		}
		return out;
	}

	/** Relleno ISO/IEC 9797-1 metodo 2 hasta multiplo de 16. */
	private static byte[] pad(final byte[] data) {
		// Always adds at least one byte: 16 bytes become 32, and 4 bytes become 16.
		final byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private byte[] nextIv() {
		// Big-endian increment with carry: ...00 FF becomes ...01 00.
		for (int i = this.ssc.length - 1; i >= 0 && ++this.ssc[i] == 0; i--) {
			// acarreo
		}
		// The IV is the counter encrypted under kEnc with a zero IV.
		return aes(true, this.kEnc, new byte[16], this.ssc);
	}

	/** Protege una APDU de comando (DO87 datos cifrados, DO97 Le, DO8E MAC). */
	public SecureChannel wrap(final SecureChannel command) throws IOException {
		final byte[] iv = nextIv();
		// 0x0C marks the command as protected, with an authenticated header.
		final int cla = command.getCla() | 0x0C;
		final ByteArrayOutputStream dos = new ByteArrayOutputStream();
		final byte[] data = command.getData();
		if (data.length > 0) {
			// DO87 starts with 01, the padding indicator, followed by the padded ciphertext.
			dos.write(new DERTaggedObject(false, 7, new DEROctetString(Arrays.prepend(aes(true, this.kEnc, iv, pad(data)), (byte) 0x01))).getEncoded("DER")); //$NON-NLS-1$
		}
		if (command.getLe() > 0) {
			// One byte only, so a Le of 256 becomes 00.
			dos.write(new byte[] {(byte) 0x97, 0x01, (byte) command.getLe()});
		}
		final byte[] header = pad(new byte[] {(byte) cla, (byte) command.getIns(), (byte) command.getP1(), (byte) command.getP2()});
		// MAC input: the counter, the padded header, then DO87 and DO97, padded together.
		final byte[] mac = cmac(this.kMac, pad(Arrays.concatenate(this.ssc, header, dos.toByteArray())));
		dos.write(new byte[] {(byte) 0x8E, 0x08});
		dos.write(mac);
		// Le 256 goes as a short 00, which accepts any response length.
		return new SecureChannel(cla, command.getIns(), command.getP1(), command.getP2(), dos.toByteArray(), 256);
	}

	/** Comprueba y descifra una APDU de respuesta protegida. */
	public ResponseApdu unwrap(final ResponseApdu response) throws IOException {
		// Advanced before parsing, so the counter matches the card's for the MAC check.
		final byte[] iv = nextIv();
		final byte[] body = response.getData();
		byte[] do87 = null;
		byte[] do99 = null;
		byte[] mac = null;
		int macStart = body.length;
		// Each step needs at least a tag byte and a length byte.
		for (int i = 0; i + 1 < body.length;) {
			final int tag = body[i] & 0xFF;
			final int[] pos = {i + 1};
			final int len = AuthenticationData.readLength(body, pos);
			final int off = pos[0];
			final byte[] value = Arrays.copyOfRange(body, off, off + len);
			if (tag == 0x87) {
				do87 = value;
			}
			else if (tag == 0x99) {
				do99 = value;
			}
			else if (tag == 0x8E) {
				mac = value;
				// The MAC covers everything before the DO8E object.
				macStart = i;
			}
			i = off + len;
		}
		// A response counts as protected only if both DO99 and DO8E are present.
		if (mac == null || do99 == null) {
			// Error de mensajeria segura que la tarjeta devuelve sin proteger
			if (response.getSw() == 0x9000) {
				throw new SecureChannelException("Respuesta sin proteccion en el canal seguro", null); //$NON-NLS-1$
			}
			// Passed through as is, so the caller sees the card's status.
			return response;
		}
		if (!Arrays.constantTimeAreEqual(mac, cmac(this.kMac, pad(Arrays.concatenate(this.ssc, Arrays.copyOf(body, macStart)))))) {
			throw new SecureChannelException("MAC de respuesta no valido", null); //$NON-NLS-1$
		}
		byte[] plain = new byte[0];
		if (do87 != null) {
			// Skips the 01 padding indicator before decrypting.
			plain = aes(false, this.kEnc, iv, Arrays.copyOfRange(do87, 1, do87.length));
			int end = plain.length - 1;
			// Drops the zero padding, then the 80 byte; for example, AB CD 80 00... gives AB CD.
			while (end > 0 && plain[end] == 0) {
				end--;
			}
			plain = Arrays.copyOf(plain, end);
		}
		// DO99 holds the status bytes, so ResponseApdu splits them off again.
		return new ResponseApdu(Arrays.concatenate(plain, do99));
	}
}
