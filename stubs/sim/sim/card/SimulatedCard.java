// Device stand-in: a simulated DNIe or TC-FNMT chip (see the class comment).
package sim.card;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Sustituto de dispositivo: chip DNIe o TC-FNMT simulado, al que se llega por NFC a traves de
 * {@link ShadowCardIsoDep}. Tiene su sistema de ficheros (MF, fichero de identificacion 2F03,
 * directorio PKCS#15 con CDF, PrKDF y certificados comprimidos, certificado X.509 de la CA
 * intermedia de componentes y aplicacion LDS con EF.COM, EF.SOD y DG1, DG2, DG7, DG11, DG13), su
 * CAN, un PIN con contador de reintentos y dos claves RSA (autenticacion y firma) con certificados
 * de su propia CA de pruebas, y una clave de componente con su certificado de la CA intermedia de
 * componentes. Responde SELECT, READ BINARY, PACE (MSE:SET AT y GENERAL AUTHENTICATE) con
 * mensajeria segura AES real, MSE:SET, PSO, la instruccion 0x90 y la autenticacion mutua del canal
 * de PIN (CWA 14890-1: INTERNAL AUTHENTICATE, GET CHALLENGE y EXTERNAL AUTHENTICATE), cuya
 * mensajeria segura va dentro de la de PACE y es la unica en la que acepta VERIFY y la firma; cada
 * respuesta se calcula a partir de su estado.
 * <p>Uso: <code>SimulatedCard.setCurrent(new SimulatedCard(Type.DNIE, "GARCIA PEREZ", "JUAN",
 * "123456", "1234"))</code> pone la tarjeta en el campo; <code>setCurrent(null)</code> la retira.</p>
 */
public final class SimulatedCard {

	/** Tipo de tarjeta: el fichero 2F03 de la TC-FNMT contiene el texto FNMT. */
	public enum Type { DNIE, TCFNMT }

	private static final int PIN_TRIES = 3;
	private static final ECParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
	private static final ASN1ObjectIdentifier PACE_OID = new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4.2.2");
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	/** AID de la aplicacion PKCS#15 (DF 5015). */
	private static final String PKCS15_AID = "A000000063504B43532D3135";

	/** Clave publica de la CA raiz de los certificados CV de terminal, cargada en el chip. */
	private static final BigInteger ROOT_CV_MODULUS = new BigInteger(
			"a11d73f476c08748989d7edb45be168c3ff622d6bc0db03285a44341c49476a98338d442618a57239f4218bcbb812938" +
			"3794d00cf23346b78b2a3eca37923935046c1ebaf64aaba23a7ea13a1286a19f489e95e78cecf04f4193db8202f430db" +
			"224c5a522852a43b0501ef7bd11bb75e962fb68c071dcd62479c68381fd20643", 16);

	/** Clave de la CA de componentes de pruebas, que firma el certificado X.509 de la CA
	 * intermedia de componentes del chip. */
	private static final BigInteger COMPONENTS_MODULUS = new BigInteger(
			"ace1c77f0ab9dce98523879e6fe0e3b815aaef6728fcc64fbe3fb51de40aabf2579dbed20a7700914df3202e92a168a3" +
			"0e713cb4a1dd5cb2448be7d03fe5708bb72ad198673fa056a7c759638b70143108558206d48e4c04a043394fec7ab8cc" +
			"7355ebc1b97636abc4d192431136860deda2128d40cbc76578f1759ab193ec89", 16);
	private static final BigInteger COMPONENTS_EXPONENT = new BigInteger(
			"029401be625b82e55ab145eec974837cdb50dd64ca3f597e1b8d718ef540c4d87fa7d160aa651b9a25fd11533d9ebbd8" +
			"5df2376605fe259727585c223b23b52ca233678b5f3976dc4b2f227da870af183e00e150fdc994c069338f6b5e8da980" +
			"96585759ab82ad9df69028ac35a3f65fb5150379878f448eb8996d12d390af11", 16);

	private static volatile SimulatedCard current = null;

	private final String can;
	private final String pin;
	private int pinTries = PIN_TRIES;

	/** Ficheros: ruta (identificadores en hexadecimal separados por '/') a contenido; un DF no
	 * tiene contenido. Una prueba puede quitar uno. */
	public final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, PrivateKey> keys = new HashMap<>();
	private final Map<String, PublicKey> cvKeys = new HashMap<>();
	private final byte[] componentCertificate;
	private final KeyPair component;
	private final byte[] serial;
	private final X509Certificate caCertificate;

	private String currentDf = "3F00";
	private byte[] currentEf = null;

	// Estado de PACE y de la mensajeria segura
	private int paceStep = 0;
	private byte[] nonce;
	private BigInteger piccKey;
	private ECPoint mappedG;
	private ECPoint pcdPublic;
	private ECPoint piccPublic;
	private Messaging sm = null;

	// Estado de la autenticacion mutua y del canal de PIN
	private byte[] challenge = null;
	private byte[] rndIfd = null;
	private byte[] kIcc = null;
	private Messaging pinChannel = null;

	/** Clave con la que la tarjeta comprueba la autenticacion del terminal en lugar de la de su
	 * certificado CV (null: la del certificado). Con otra clave, la rechaza. */
	public PublicKey terminalKeyOverride = null;

	// Estado de seguridad de la sesion
	private boolean pinVerified = false;
	private String verifyKey = null;
	private String signKey = null;
	private String terminalKey = null;

	/** @param type Tipo de tarjeta.
	 * @param surname Apellidos del titular.
	 * @param givenNames Nombre del titular.
	 * @param can CAN impreso en la tarjeta.
	 * @param pin PIN de la tarjeta. */
	public SimulatedCard(final Type type, final String surname, final String givenNames, final String can, final String pin) {
		this.can = can;
		this.pin = pin;
		try {
			this.cvKeys.put(Hex.toHexString("ESRCA001".getBytes(StandardCharsets.US_ASCII)),
					KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(ROOT_CV_MODULUS, BigInteger.valueOf(65537))));
			final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			final KeyPair ca = gen.generateKeyPair();
			final KeyPair auth = gen.generateKeyPair();
			final KeyPair sign = gen.generateKeyPair();
			final String holder = surname + " " + givenNames;
			final X500Name caName = new X500Name("CN=AC SIMULADA 001,OU=PRUEBAS,O=TARJETA SIMULADA,C=ES");
			final X509Certificate caCert = certificate(caName, caName, ca.getPublic(), ca.getPrivate(), 1,
					new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
			this.caCertificate = caCert;
			// Usos: autenticacion (firma digital, cliente TLS) y firma (ademas no repudio y correo); ambos valen para TLS
			final X509Certificate authCert = certificate(new X500Name("CN=" + holder + " (AUTENTICACION),C=ES"), caName, auth.getPublic(), ca.getPrivate(), 2,
					new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded()),
					new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).getEncoded()));
			final X509Certificate signCert = certificate(new X500Name("CN=" + holder + " (FIRMA),C=ES"), caName, sign.getPublic(), ca.getPrivate(), 3,
					new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation).getEncoded()),
					new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}).getEncoded()));
			final PrivateKey components = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(COMPONENTS_MODULUS, COMPONENTS_EXPONENT));
			final KeyPair componentsCa = gen.generateKeyPair();
			final X500Name componentsName = new X500Name("CN=AC COMPONENTES SIMULADA,O=TARJETA SIMULADA,C=ES");
			this.component = gen.generateKeyPair();
			final X509Certificate componentCert = certificate(new X500Name("CN=COMPONENTE SIMULADO,O=TARJETA SIMULADA,C=ES"), componentsName,
					this.component.getPublic(), componentsCa.getPrivate(), 5);
			this.componentCertificate = componentCert.getEncoded();
			this.serial = BigIntegers.asUnsignedByteArray(8, componentCert.getSerialNumber());

			this.files.put("3F00", null);
			this.files.put("3F00/2F03", (type == Type.TCFNMT ? "TC-FNMT SIMULADA" : "DNIE SIMULADO").getBytes(StandardCharsets.US_ASCII));
			this.files.put("3F00/6020", certificate(componentsName, new X500Name("CN=CA COMPONENTES PRUEBAS,C=ES"), componentsCa.getPublic(), components, 4).getEncoded());
			this.files.put("3F00/5015", null);
			final ByteArrayOutputStream cdf = new ByteArrayOutputStream();
			final ByteArrayOutputStream prkdf = new ByteArrayOutputStream();
			final Object[][] entries = {
					{"7004", "4101", "KprivAutenticacion", authCert, auth.getPrivate()},
					{"7005", "4102", "KprivFirmaDigital", signCert, sign.getPrivate()},
					{"7006", null, "CertCA", caCert, null}};
			for (final Object[] e : entries) {
				final X509Certificate cert = (X509Certificate) e[3];
				final byte[] id = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
				this.files.put("3F00/5015/" + e[0], compress(cert.getEncoded()));
				cdf.write(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
						new DERSequence(new DERUTF8String((String) e[2])),
						new DERSequence(new DEROctetString(id)),
						new DERTaggedObject(true, 1, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
								new DERSequence(new DEROctetString(Hex.decode("3F005015" + e[0]))),
								X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()),
								new DERTaggedObject(true, 0, X500Name.getInstance(cert.getIssuerX500Principal().getEncoded())),
								new ASN1Integer(cert.getSerialNumber())}))}).getEncoded());
				if (e[1] != null) {
					this.keys.put((String) e[1], (PrivateKey) e[4]);
					prkdf.write(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
							new DERSequence(new DERUTF8String((String) e[2])),
							new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {new DEROctetString(id), new DERBitString(new byte[] {0x20}, 5)}),
							new DERTaggedObject(true, 1, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
									new DERSequence(new DEROctetString(Hex.decode("3F005015" + e[1]))),
									new ASN1Integer(1024)}))}).getEncoded());
				}
			}
			this.files.put("3F00/5015/6004", cdf.toByteArray());
			this.files.put("3F00/5015/6001", prkdf.toByteArray());

			// Aplicacion LDS (ICAO 9303)
			this.files.put("A0000002471001", null);
			final String name = (surname.trim() + "<<" + givenNames.trim()).replace(' ', '<').toUpperCase();
			final String line1 = pad("IDESPSIM000001" + checkDigit("SIM000001"), 30);
			final String line2 = pad("800101" + checkDigit("800101") + "M300101" + checkDigit("300101") + "ESP", 29);
			final String mrz = line1 + line2 + checkDigit(line1.substring(5) + line2.substring(0, 7) + line2.substring(8, 15) + line2.substring(18))
					+ pad(name, 30).substring(0, 30);
			this.files.put("A0000002471001/0101", app(0x01, prim(0x1F, mrz.getBytes(StandardCharsets.US_ASCII))));
			this.files.put("A0000002471001/011E", app(0x00, prim(0x01, "0107".getBytes(StandardCharsets.US_ASCII)), prim(0x1C, Hex.decode("61756B6D67"))));
			this.files.put("A0000002471001/0102", app(0x15, prim(0x02, new byte[0])));
			this.files.put("A0000002471001/0107", app(0x07, prim(0x43, new byte[0])));
			this.files.put("A0000002471001/010B", app(0x0B, prim(0x0E, name.getBytes(StandardCharsets.US_ASCII))));
			this.files.put("A0000002471001/010D", app(0x0D, prim(0x00, new byte[0])));
			this.files.put("A0000002471001/011D", app(0x17, prim(0x00, new byte[0])));
		}
		catch (final Exception e) {
			throw new IllegalStateException("No se ha podido crear la tarjeta simulada", e);
		}
	}

	/** Pone una tarjeta en el campo NFC, o la retira con <code>null</code>. */
	public static void setCurrent(final SimulatedCard card) {
		current = card;
	}

	/** Certificado de la CA que emite los certificados de la tarjeta (para quien deba confiar en ellos). */
	public X509Certificate getCaCertificate() {
		return this.caCertificate;
	}

	/** Tarjeta que esta en el campo NFC, o <code>null</code>. */
	public static SimulatedCard getCurrent() {
		return current;
	}

	/** Digito de control de ICAO 9303: pesos 7, 3, 1; letras de 10 a 35 y '<' 0. */
	private static char checkDigit(final String field) {
		int sum = 0;
		for (int i = 0; i < field.length(); i++) {
			final char c = field.charAt(i);
			sum += (c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10) * new int[] {7, 3, 1}[i % 3];
		}
		return (char) ('0' + sum % 10);
	}

	private static String pad(final String s, final int len) {
		final StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append('<');
		}
		return sb.toString();
	}

	private static byte[] app(final int tag, final Object... content) throws java.io.IOException {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		for (final Object o : content) {
			v.add(o instanceof byte[] ? org.bouncycastle.asn1.ASN1Primitive.fromByteArray((byte[]) o) : (org.bouncycastle.asn1.ASN1Encodable) o);
		}
		return new DERTaggedObject(false, BERTags.APPLICATION, tag, new DERSequence(v)).getEncoded();
	}

	private static DERTaggedObject prim(final int tag, final byte[] value) {
		return new DERTaggedObject(false, BERTags.APPLICATION, tag, new DEROctetString(value));
	}

	/** Vigencia, en milisegundos, de los certificados de las tarjetas que se creen (negativa: ya caducados). */
	public static long certificateLifetime = 5 * 365 * 86400000L;

	private static X509Certificate certificate(final X500Name subject, final X500Name issuer, final PublicKey key, final PrivateKey signer, final int serial,
			final Extension... extensions) throws Exception {
		final Date now = new Date();
		final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + certificateLifetime), subject, key);
		for (final Extension e : extensions) {
			builder.addExtension(e);
		}
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signer)));
	}

	/** Certificado comprimido: tamanos descomprimido y comprimido (little endian) y flujo ZLIB. */
	private static byte[] compress(final byte[] data) {
		final Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		final byte[] buf = new byte[data.length + 64];
		final int len = deflater.deflate(buf);
		deflater.end();
		final byte[] out = new byte[len + 8];
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (data.length >> (8 * i));
			out[4 + i] = (byte) (len >> (8 * i));
		}
		System.arraycopy(buf, 0, out, 8, len);
		return out;
	}

	// ---------------------------------------------------------------- APDU

	/** Procesa una APDU de comando y devuelve la respuesta con su palabra de estado. */
	public synchronized byte[] process(final byte[] apdu) {
		// An APDU shorter than four bytes throws here, where an ISO 7816-4 card answers with a
		// status word.
		final int cla = apdu[0] & 0xFF;
		final int ins = apdu[1] & 0xFF;
		final int p1 = apdu[2] & 0xFF;
		final int p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		int le = 0;
		if (apdu.length == 5) {
			le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
		}
		else if (apdu.length > 5) {
			final boolean ext = apdu[4] == 0;
			final int lc = ext ? ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
			final int off = ext ? 7 : 5;
			data = Arrays.copyOfRange(apdu, off, off + lc);
			if (apdu.length > off + lc) {
				// Only one byte after the data is read as Le. With an extended Lc, ISO 7816-4
				// gives Le two bytes, and 0000 stands for 65536. Here 0000 gives 256 and 0100
				// gives 1.
				le = apdu[off + lc] == 0 ? 256 : apdu[off + lc] & 0xFF;
			}
		}
		final boolean pace = ins == 0x86 || (ins == 0x22 && p1 == 0xC1 && p2 == 0xA4);
		if ((cla & 0x0C) == 0) {
			// Sin mensajeria segura solo se puede establecer PACE
			if (!pace) {
				return sw(0x6982);
			}
			return execute(ins, p1, p2, data, le);
		}
		final Messaging outer = this.sm;
		if (outer == null) {
			return sw(0x6987);
		}
		final byte[] plain = outer.unwrap(cla, ins, p1, p2, data);
		if (plain == null) {
			this.sm = null;
			return sw(0x6988);
		}
		final byte[] response = executeInPinChannel(cla, ins, p1, p2, plain, outer.le(data, le));
		// Tras un nuevo PACE la respuesta va sin proteger
		return this.sm == outer ? outer.wrap(response) : response;
	}

	/** Con el canal de PIN abierto, la APDU va protegida tambien por su mensajeria; una APDU que
	 * no lo esta cierra el canal (y el PIN verificado en el) y se ejecuta tal cual. */
	private byte[] executeInPinChannel(final int cla, final int ins, final int p1, final int p2, final byte[] data, final int le) {
		final Messaging pin = this.pinChannel;
		if (pin == null) {
			return execute(ins, p1, p2, data, le);
		}
		final boolean protectedApdu = data.length >= 10 && data[data.length - 10] == (byte) 0x8E && data[data.length - 9] == 8;
		final byte[] plain = protectedApdu ? pin.unwrap(cla, ins, p1, p2, data) : null;
		if (plain == null) {
			this.pinChannel = null;
			this.pinVerified = false;
			return protectedApdu ? sw(0x6988) : execute(ins, p1, p2, data, le);
		}
		final byte[] response = execute(ins, p1, p2, plain, pin.le(data, le));
		return this.pinChannel == pin ? pin.wrap(response) : response;
	}

	/** Mensajeria segura AES (cifrado CBC y CMAC de 8 bytes) de PACE o del canal de PIN. */
	private static final class Messaging {
		private final byte[] kEnc;
		private final byte[] kMac;
		private final byte[] ssc;

		Messaging(final byte[] kEnc, final byte[] kMac, final byte[] ssc) {
			this.kEnc = kEnc;
			this.kMac = kMac;
			this.ssc = ssc;
		}

		private void incrementSsc() {
			for (int i = this.ssc.length - 1; i >= 0 && ++this.ssc[i] == 0; i--) {
				// acarreo
			}
		}

		/** Comprueba el MAC de la APDU protegida y devuelve sus datos en claro, o null. */
		byte[] unwrap(final int cla, final int ins, final int p1, final int p2, final byte[] data) {
			incrementSsc();
			final Map<Integer, byte[]> dos = parse(data);
			final int macPos = indexOfMac(data);
			final byte[] header = padded(new byte[] {(byte) cla, (byte) ins, (byte) p1, (byte) p2});
			if (dos.get(0x8E) == null || macPos < 0 || !Arrays.constantTimeAreEqual(dos.get(0x8E),
					cmac(this.kMac, padded(Arrays.concatenate(this.ssc, header, Arrays.copyOf(data, macPos)))))) {
				return null;
			}
			final byte[] enc = dos.get(0x87);
			return enc == null ? new byte[0] : unpad(aes(false, this.kEnc, aes(true, this.kEnc, new byte[16], this.ssc), Arrays.copyOfRange(enc, 1, enc.length)));
		}

		/** Le de la APDU protegida (DO97), o el indicado si no lo lleva. */
		int le(final byte[] data, final int le) {
			final byte[] do97 = parse(data).get(0x97);
			return do97 == null ? le : do97[0] == 0 ? 256 : do97[0] & 0xFF;
		}

		/** Protege una respuesta (DO87, DO99, DO8E) y le anade 9000. */
		byte[] wrap(final byte[] response) {
			incrementSsc();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] body = Arrays.copyOf(response, response.length - 2);
			try {
				if (body.length > 0) {
					out.write(new DERTaggedObject(false, 7, new DEROctetString(Arrays.prepend(
							aes(true, this.kEnc, aes(true, this.kEnc, new byte[16], this.ssc), padded(body)), (byte) 1))).getEncoded());
				}
				out.write(new byte[] {(byte) 0x99, 0x02, response[response.length - 2], response[response.length - 1]});
				final byte[] mac = cmac(this.kMac, padded(Arrays.concatenate(this.ssc, out.toByteArray())));
				out.write(new byte[] {(byte) 0x8E, 0x08});
				out.write(mac);
			}
			catch (final java.io.IOException e) {
				return sw(0x6F00);
			}
			return Arrays.concatenate(out.toByteArray(), new byte[] {(byte) 0x90, 0x00});
		}
	}

	private byte[] execute(final int ins, final int p1, final int p2, final byte[] data, final int le) {
		try {
			switch (ins) {
			case 0xA4:
				return select(p1, data);
			case 0xB0:
				return readBinary(p1, p2, le);
			case 0x22:
				return manageSecurityEnvironment(p1, p2, data);
			case 0x86:
				return generalAuthenticate(data);
			case 0x20:
				return verify(data);
			case 0x2A:
				return performSecurityOperation(p1, p2, data);
			case 0x84:
				// The challenge is always 8 bytes, whatever Le asks. Under ISO 7816-4, Le sets the
				// length of the challenge the card returns.
				this.challenge = new byte[8];
				RANDOM.nextBytes(this.challenge);
				return ok(this.challenge);
			case 0x88:
				return internalAuthenticate(data);
			case 0x82:
				return externalAuthenticate(data);
			case 0x90:
				return this.terminalKey == null ? sw(0x6985) : ok(Hex.decode(this.terminalKey));
			default:
				return sw(0x6D00);
			}
		}
		catch (final Exception e) {
			return sw(0x6F00);
		}
	}

	/**
	 * P2 is ignored, so the FCP reply comes back even when P2 is 0C, for which ISO 7816-4 returns
	 * no data.
	 */
	private byte[] select(final int p1, final byte[] data) {
		final String id = Hex.toHexString(data).toUpperCase();
		String path = null;
		if (p1 == 0x04) {
			path = this.files.containsKey(id) ? id : PKCS15_AID.equals(id) ? "3F00/5015" : null;
		}
		else if (id.equals("3F00")) {
			path = "3F00";
		}
		else {
			// A P1 other than 04 takes the data as one file identifier and looks only in the
			// current DF, its parent and the MF. A path selected with P1 08 or 09, as ISO 7816-4
			// allows, is not split and gives 6A82.
			for (final String df : new String[] {this.currentDf, parent(this.currentDf), "3F00"}) {
				if (df != null && this.files.containsKey(df + "/" + id)) {
					path = df + "/" + id;
					break;
				}
			}
		}
		if (path == null) {
			return sw(0x6A82);
		}
		final byte[] content = this.files.get(path);
		if (content == null) {
			this.currentDf = path;
			this.currentEf = null;
			return ok(Hex.decode("6203820138"));
		}
		this.currentDf = parent(path);
		this.currentEf = content;
		return ok(new byte[] {0x62, 0x04, (byte) 0x80, 0x02, (byte) (content.length >> 8), (byte) content.length});
	}

	private static String parent(final String path) {
		final int i = path.lastIndexOf('/');
		return i < 0 ? null : path.substring(0, i);
	}

	private byte[] readBinary(final int p1, final int p2, final int le) {
		int offset = (p1 << 8) | p2;
		if ((p1 & 0x80) != 0) {
			// Only short identifier 10 is answered, with the component certificate. ISO 7816-4
			// lets P1 name any EF by its short identifier.
			if ((p1 & 0x1F) != 0x10) {
				return sw(0x6A82);
			}
			this.currentEf = this.componentCertificate;
			offset = p2;
		}
		if (this.currentEf == null) {
			return sw(0x6986);
		}
		if (offset > this.currentEf.length) {
			return sw(0x6B00);
		}
		return ok(Arrays.copyOfRange(this.currentEf, offset, Math.min(this.currentEf.length, offset + le)));
	}

	private byte[] manageSecurityEnvironment(final int p1, final int p2, final byte[] data) {
		final Map<Integer, byte[]> dos = parse(data);
		if (p2 == 0xA4 && p1 == 0xC1) {
			// PACE con el CAN sobre brainpoolP256r1 (parametro de dominio 0x0D)
			this.sm = null;
			this.pinChannel = null;
			this.kIcc = null;
			this.pinVerified = false;
			this.verifyKey = null;
			this.signKey = null;
			this.terminalKey = null;
			try {
				if (!PACE_OID.equals(ASN1ObjectIdentifier.fromContents(dos.get(0x80))) || dos.get(0x83)[0] != 2 || dos.get(0x84)[0] != 0x0D) {
					return sw(0x6A80);
				}
			}
			catch (final RuntimeException e) {
				return sw(0x6A80);
			}
			this.paceStep = 1;
			return sw(0x9000);
		}
		if (p2 == 0xA4 && p1 == 0x81) {
			final String ref = Hex.toHexString(dos.getOrDefault(0x83, new byte[0]));
			if (!this.cvKeys.containsKey(ref)) {
				return sw(0x6A88);
			}
			this.terminalKey = ref;
			return sw(0x9000);
		}
		if (p2 == 0xB6 && p1 == 0x81) {
			final String ref = Hex.toHexString(dos.getOrDefault(0x83, new byte[0]));
			if (!this.cvKeys.containsKey(ref)) {
				return sw(0x6A88);
			}
			this.verifyKey = ref;
			return sw(0x9000);
		}
		if (p2 == 0xB6 && p1 == 0x41) {
			final String ref = Hex.toHexString(dos.getOrDefault(0x84, new byte[0])).toUpperCase();
			if (!this.keys.containsKey(ref)) {
				return sw(0x6A88);
			}
			this.signKey = ref;
			return sw(0x9000);
		}
		return sw(0x6A86);
	}

	private byte[] generalAuthenticate(final byte[] data) throws Exception {
		final Map<Integer, byte[]> dos = data.length > 2 ? parse(Arrays.copyOfRange(data, 2, data.length)) : new HashMap<>();
		switch (this.paceStep) {
		case 1:
			this.nonce = new byte[16];
			RANDOM.nextBytes(this.nonce);
			this.paceStep = 2;
			return ok(dynamicData(0x80, aes(true, kdf(this.can.getBytes(StandardCharsets.ISO_8859_1), 3), new byte[16], this.nonce)));
		case 2:
			final BigInteger mapKey = randomKey();
			final ECPoint h = point(dos.get(0x81)).multiply(mapKey);
			this.mappedG = CURVE.getG().multiply(new BigInteger(1, this.nonce)).add(h).normalize();
			this.paceStep = 3;
			return ok(dynamicData(0x82, CURVE.getG().multiply(mapKey).getEncoded(false)));
		case 3:
			this.piccKey = randomKey();
			this.pcdPublic = point(dos.get(0x83));
			this.piccPublic = this.mappedG.multiply(this.piccKey).normalize();
			this.paceStep = 4;
			return ok(dynamicData(0x84, this.piccPublic.getEncoded(false)));
		case 4:
			this.paceStep = 0;
			final byte[] secret = BigIntegers.asUnsignedByteArray(32, this.pcdPublic.multiply(this.piccKey).normalize().getAffineXCoord().toBigInteger());
			final byte[] mac = kdf(secret, 2);
			if (dos.get(0x85) == null || !Arrays.constantTimeAreEqual(dos.get(0x85), token(mac, this.piccPublic))) {
				return sw(0x6300);
			}
			this.sm = new Messaging(kdf(secret, 1), mac, new byte[16]);
			return ok(dynamicData(0x86, token(mac, this.pcdPublic)));
		default:
			return sw(0x6985);
		}
	}

	/** INTERNAL AUTHENTICATE: RND.IFD y SN.IFD (la referencia de la clave de terminal elegida); la
	 * tarjeta firma 6A || PRND1 || K.ICC || SHA-1(PRND1 || K.ICC || RND.IFD || SN.IFD) || BC con su
	 * clave de componente y cifra el menor de la firma y su complemento con la clave del terminal. */
	private byte[] internalAuthenticate(final byte[] data) throws Exception {
		if (this.terminalKey == null || data.length != 16) {
			return sw(0x6985);
		}
		final byte[] sn = Arrays.copyOfRange(data, 8, 16);
		if (!Hex.toHexString(sn).equals(this.terminalKey)) {
			return sw(0x6A80);
		}
		this.rndIfd = Arrays.copyOf(data, 8);
		this.kIcc = new byte[32];
		RANDOM.nextBytes(this.kIcc);
		final RSAPrivateKey icc = (RSAPrivateKey) this.component.getPrivate();
		final BigInteger n = icc.getModulus();
		final byte[] prnd = new byte[(n.bitLength() + 7) / 8 - 54];
		RANDOM.nextBytes(prnd);
		final BigInteger sig = new BigInteger(1, Arrays.concatenate(new byte[] {0x6A}, prnd, this.kIcc,
				Arrays.append(sha1(prnd, this.kIcc, this.rndIfd, sn), (byte) 0xBC))).modPow(icc.getPrivateExponent(), n);
		final RSAPublicKey ifd = (RSAPublicKey) this.cvKeys.get(this.terminalKey);
		return ok(BigIntegers.asUnsignedByteArray((ifd.getModulus().bitLength() + 7) / 8, sig.min(n.subtract(sig)).modPow(ifd.getPublicExponent(), ifd.getModulus())));
	}

	/** EXTERNAL AUTHENTICATE: descifra con la clave de componente, comprueba con la del terminal la
	 * firma de 6A || PRND2 || K.IFD || SHA-1(PRND2 || K.IFD || RND.ICC || SN.ICC) || BC y abre el
	 * canal de PIN con K.ICC xor K.IFD y el contador RND.ICC || RND.IFD. */
	private byte[] externalAuthenticate(final byte[] data) throws Exception {
		final byte[] rndIcc = this.challenge;
		this.challenge = null;
		if (this.kIcc == null || rndIcc == null) {
			return sw(0x6985);
		}
		final RSAPrivateKey icc = (RSAPrivateKey) this.component.getPrivate();
		final RSAPublicKey ifd = (RSAPublicKey) (this.terminalKeyOverride != null ? this.terminalKeyOverride : this.cvKeys.get(this.terminalKey));
		BigInteger m = new BigInteger(1, data).modPow(icc.getPrivateExponent(), icc.getModulus()).modPow(ifd.getPublicExponent(), ifd.getModulus());
		if ((m.intValue() & 0xFF) != 0xBC) {
			m = ifd.getModulus().subtract(m);
		}
		final byte[] msg = BigIntegers.asUnsignedByteArray((ifd.getModulus().bitLength() + 7) / 8, m);
		final int h = msg.length - 21;
		if (msg[0] != 0x6A || msg[msg.length - 1] != (byte) 0xBC
				|| !Arrays.constantTimeAreEqual(Arrays.copyOfRange(msg, h, h + 20), sha1(Arrays.copyOfRange(msg, 1, h), rndIcc, this.serial))) {
			return sw(0x6300);
		}
		final byte[] secret = Arrays.copyOfRange(msg, h - 32, h);
		for (int i = 0; i < secret.length; i++) {
			secret[i] ^= this.kIcc[i];
		}
		this.kIcc = null;
		this.pinChannel = new Messaging(kdf(secret, 1), kdf(secret, 2), Arrays.concatenate(rndIcc, this.rndIfd));
		return sw(0x9000);
	}

	private static byte[] sha1(final byte[]... parts) throws java.security.NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (final byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}

	private byte[] verify(final byte[] data) {
		if (this.pinChannel == null) {
			return sw(0x6982);
		}
		if (this.pinTries == 0) {
			return sw(0x6983);
		}
		if (data.length > 0 && new String(data, StandardCharsets.UTF_8).equals(this.pin)) {
			this.pinTries = PIN_TRIES;
			this.pinVerified = true;
			return sw(0x9000);
		}
		if (data.length > 0) {
			this.pinTries--;
			this.pinVerified = false;
		}
		return sw(0x63C0 | this.pinTries);
	}

	private byte[] performSecurityOperation(final int p1, final int p2, final byte[] data) throws Exception {
		if (p1 == 0x00 && p2 == 0xAE) {
			// Certificado CV: 7F21 { 7F4E { 42 CAR, 7F49 clave, 5F20 CHR }, 5F37 firma }
			final Map<Integer, byte[]> cert = parse(unwrapTag(data));
			final byte[] body = tlv(0x7F4E, cert.get(0x7F4E));
			final Map<Integer, byte[]> fields = parse(cert.get(0x7F4E));
			final String car = Hex.toHexString(fields.get(0x42));
			if (!car.equals(this.verifyKey)) {
				return sw(0x6A88);
			}
			final Signature s = Signature.getInstance("SHA256withRSA", BC);
			s.initVerify(this.cvKeys.get(car));
			s.update(body);
			if (!s.verify(cert.get(0x5F37))) {
				return sw(0x6300);
			}
			final Map<Integer, byte[]> key = parse(fields.get(0x7F49));
			this.cvKeys.put(Hex.toHexString(fields.get(0x5F20)), KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, key.get(0x81)), new BigInteger(1, key.get(0x82)))));
			return sw(0x9000);
		}
		if (p1 == 0x9E && p2 == 0x9A) {
			if (!this.pinVerified || this.signKey == null) {
				return sw(0x6982);
			}
			final Signature s = Signature.getInstance("NONEwithRSA", BC);
			s.initSign(this.keys.get(this.signKey));
			s.update(data);
			return ok(s.sign());
		}
		return sw(0x6A86);
	}

	// ---------------------------------------------------------------- utilidades

	private static byte[] ok(final byte[] data) {
		return Arrays.concatenate(data, new byte[] {(byte) 0x90, 0x00});
	}

	private static byte[] sw(final int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] dynamicData(final int tag, final byte[] value) throws java.io.IOException {
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x1C,
				new DERSequence(new DERTaggedObject(false, tag & 0x1F, new DEROctetString(value)))).getEncoded();
	}

	private static byte[] tlv(final int tag, final byte[] value) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length > 0xFF) {
			out.write(0x82);
			out.write(value.length >> 8);
		}
		else if (value.length > 0x7F) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/** Contenido del primer objeto TLV. */
	private static byte[] unwrapTag(final byte[] data) {
		final List<Object[]> l = tlvs(data);
		return l.isEmpty() ? new byte[0] : (byte[]) l.get(0)[1];
	}

	private static Map<Integer, byte[]> parse(final byte[] data) {
		final Map<Integer, byte[]> map = new HashMap<>();
		for (final Object[] o : tlvs(data)) {
			map.put((Integer) o[0], (byte[]) o[1]);
		}
		return map;
	}

	private static int indexOfMac(final byte[] data) {
		for (final Object[] o : tlvs(data)) {
			if ((Integer) o[0] == 0x8E) {
				return (Integer) o[2];
			}
		}
		return -1;
	}

	/** Objetos TLV de BER: etiqueta, valor y posicion de inicio. */
	private static List<Object[]> tlvs(final byte[] data) {
		final List<Object[]> l = new ArrayList<>();
		int i = 0;
		while (i + 1 < data.length) {
			final int start = i;
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = (tag << 8) | (data[i++] & 0xFF);
			}
			int len = data[i++] & 0xFF;
			// A length byte of 80, which BER uses for the indefinite form, is read here as 128
			// bytes.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			l.add(new Object[] {tag, Arrays.copyOfRange(data, i, i + len), start});
			i += len;
		}
		return l;
	}

	private static BigInteger randomKey() {
		return BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), RANDOM);
	}

	private static ECPoint point(final byte[] encoded) {
		return CURVE.getCurve().decodePoint(encoded).normalize();
	}

	private static byte[] token(final byte[] mac, final ECPoint publicKey) throws java.io.IOException {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(PACE_OID);
		v.add(new DERTaggedObject(false, 6, new DEROctetString(publicKey.getEncoded(false))));
		return cmac(mac, new DERTaggedObject(false, BERTags.APPLICATION, 0x49, new DERSequence(v)).getEncoded());
	}

	private static byte[] kdf(final byte[] secret, final int counter) throws java.security.NoSuchAlgorithmException {
		final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(secret);
		sha1.update(new byte[] {0, 0, 0, (byte) counter});
		return Arrays.copyOf(sha1.digest(), 16);
	}

	private static byte[] cmac(final byte[] key, final byte[] data) {
		final CMac mac = new CMac(AESEngine.newInstance(), 64);
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		final byte[] out = new byte[8];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] aes(final boolean encrypt, final byte[] key, final byte[] iv, final byte[] data) {
		final CBCModeCipher c = CBCBlockCipher.newInstance(AESEngine.newInstance());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		final byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			c.processBlock(data, i, out, i);
		}
		return out;
	}

	private static byte[] padded(final byte[] data) {
		final byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(final byte[] data) {
		int end = data.length - 1;
		while (end > 0 && data[end] == 0) {
			end--;
		}
		return Arrays.copyOf(data, end);
	}
}
