package es.gob.ralmetro.card.dnie;

import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** Claves y certificados de prueba del proyecto para el canal de PIN y de usuario, hechos para la
 * tarjeta simulada (no son los de ninguna tarjeta real). Claves RSA de 1024 bits.
 * <p>Formato de los certificados CV: <code>7F21 { 7F4E { 42 CAR, 7F49 { 81 modulo, 82 exponente },
 * 5F20 CHR }, 5F37 firma }</code>, con la firma SHA256withRSA (PKCS#1 v1.5) del objeto 7F4E
 * hecha con la clave que referencia CAR.</p> */
public final class ChannelKeyConstants {

	/** Referencia (CHR) de la clave publica de la CA raiz de los certificados CV. */
	public static final byte[] ROOT_CA_KEY_ID = "ESRCA001".getBytes(); //$NON-NLS-1$
	/**
	 * This is an alias of ROOT_CA_KEY_ID and shares the same array object; the same holds for the
	 * other plain aliases below.
	 */
	public static final byte[] ROOT_CA_PUBLIC_KEY_REFERENCE = ROOT_CA_KEY_ID;

	/** Referencia (CHR) de la clave publica de la CA intermedia de terminal. */
	public static final byte[] TERMINAL_INTERMEDIATE_CA_KEY_ID = "ESICA001".getBytes(); //$NON-NLS-1$
	public static final byte[] INTERMEDIATE_CA_PUBLIC_KEY_REFERENCE = TERMINAL_INTERMEDIATE_CA_KEY_ID;

	/** Certificado CV de la CA intermedia de terminal, emitido por la CA raiz. */
	public static final byte[] TERMINAL_INTERMEDIATE_CA_CERTIFICATE = Hex.decode(
			"7f218201297f4e81a1420845535243413030317f498188818180909f334e58213a62eb53cc81d68dbf716ca641d6a8e4" +
			"b71baa4feee26ac06949874a7493eb91e1cf92af3055af9e481d21d243fed0106c204ab0142fab3f83e75a22307b7a9f" +
			"6840af630ae3a990724ced606b3f55cd8a760d7a49e4dc6d406a8d4afca357d468dea5a6b617477be6c7aef4fbec880c" +
			"7ef7ea8819a388c8eceb82030100015f200845534943413030315f3781800e35e6fad29276d15af89b9b8768e14dbdca" +
			"e23474b1d2cf2fb85e127aa03e3bb3227f5e84d18c049370aa232cd752587e6641f06f521f1b3bbe2fb228cc0d715112" +
			"6ca0109dc160c2c892e71b8af93e04406abf363bdca57a33db61e206333d5d2ec88b9403a4298f5547cde1262ee2656d" +
			"4fb30ffc9803001f31612d23ebf9");
	public static final byte[] INTERMEDIATE_CA_CERTIFICATE = TERMINAL_INTERMEDIATE_CA_CERTIFICATE;

	/** Certificados CV de terminal de los canales de PIN y de usuario, emitidos por la CA
	 * intermedia. */
	public static final byte[] PIN_TERMINAL_CERTIFICATE = Hex.decode(
			"7f218201297f4e81a1420845534943413030317f498188818180b9189bd8ff55de69a73766da5f057a24b7f0a5df64df" +
			"209f8e70503bee82a4f6020fdb256e62f005f992551d3c77e8154e30e1765092ef36dd847d12ff464717a6cdcd83f9eb" +
			"25ac1040f8ad4168da4742236e968fea166a7d4822a01d0490b279437fb4d6a4732d6ecf9b31eb24dc33f5a99054e3e7" +
			"8e24bd91f783d4d7906182030100015f2008455350494e3030315f3781802a79c6126455f858a2eb58aa881325997778" +
			"7a706614b2f24c8e6cfdfda068402f73d8e94643e12d65b9fa99cc462e88e8b4be0428628767a131ac12a01dc20bcba8" +
			"eac58ed2c7c5f22dee1b4c0145b6e5943bf9b75d8002cd3962177f5cf675a0b009b89c7e01e70f883e408501720b86ec" +
			"ce6eb13d2990fe2f3a9b4bae2ab6");
	public static final byte[] USER_TERMINAL_CERTIFICATE = Hex.decode(
			"7f218201297f4e81a1420845534943413030317f498188818180b9189bd8ff55de69a73766da5f057a24b7f0a5df64df" +
			"209f8e70503bee82a4f6020fdb256e62f005f992551d3c77e8154e30e1765092ef36dd847d12ff464717a6cdcd83f9eb" +
			"25ac1040f8ad4168da4742236e968fea166a7d4822a01d0490b279437fb4d6a4732d6ecf9b31eb24dc33f5a99054e3e7" +
			"8e24bd91f783d4d7906182030100015f200845535553523030315f378180693b34f932f55f874a6698c318d6c57437bd" +
			"b4a2ec3e5bb6b1fd656d593a789a2639c0338fdbb4a40c948b7ef5361e45af5470f8864e0caff4a26e66919122ef5120" +
			"990a9804df181aa82b918916a283faff292f94fddf37f099aafd2eca53c0c3b162cfe8fc281cc00b0a02cd57b7062f01" +
			"6a05c67ef9bc9027bd7eb700aadf");

	/** Referencias (CHR) de las claves de terminal. */
	public static final byte[] PIN_TERMINAL_KEY_REFERENCE = "ESPIN001".getBytes(); //$NON-NLS-1$
	public static final byte[] USER_TERMINAL_KEY_REFERENCE = "ESUSR001".getBytes(); //$NON-NLS-1$
	/**
	 * The channel data is the key reference array itself, not a copy.
	 */
	public static final byte[] PIN_CHANNEL_DATA = PIN_TERMINAL_KEY_REFERENCE;
	public static final byte[] USER_CHANNEL_DATA = USER_TERMINAL_KEY_REFERENCE;

	/** AID de la aplicacion PKCS#15. */
	public static final byte[] AID = Hex.decode("A000000063504B43532D3135"); //$NON-NLS-1$

	/** Clave privada de terminal (la misma para los dos canales). */
	public static final RSAPrivateKey PIN_TERMINAL_PRIVATE_KEY = rsaPrivateKey(
			"b9189bd8ff55de69a73766da5f057a24b7f0a5df64df209f8e70503bee82a4f6020fdb256e62f005f992551d3c77e815" +
			"4e30e1765092ef36dd847d12ff464717a6cdcd83f9eb25ac1040f8ad4168da4742236e968fea166a7d4822a01d0490b2" +
			"79437fb4d6a4732d6ecf9b31eb24dc33f5a99054e3e78e24bd91f783d4d79061",
			"2868fafd71216a215ee4758c0f5abec3ed749882211fa59bb0194d2b087375585032ee014a0c47a2c64df04f25b877ee" +
			"ced75521e38d70b465c05b1e1ea55537b186f802138256ced5af1d7b538f15000ee81da10804dade8ffacf70bf45f94e" +
			"c146a0cb997e79675784309bf8ba8c048e11d4457d35a6b2019195d4480766c1");
	/**
	 * All four private-key names refer to one key object. Changing the key for one channel changes
	 * it for every name.
	 */
	public static final RSAPrivateKey USER_TERMINAL_PRIVATE_KEY = PIN_TERMINAL_PRIVATE_KEY;
	public static final RSAPrivateKey PIN_PRIVATE_KEY = PIN_TERMINAL_PRIVATE_KEY;
	public static final RSAPrivateKey USER_PRIVATE_KEY = PIN_TERMINAL_PRIVATE_KEY;

	/** Clave publica de la CA de componentes, que firma el certificado X.509 de la CA intermedia
	 * de componentes guardado en la tarjeta. */
	public static final PublicKey COMPONENTS_CA_PUBLIC_KEY = rsaPublicKey(
			"30819f300d06092a864886f70d010101050003818d0030818902818100ace1c77f0ab9dce98523879e6fe0e3b815aaef" +
			"6728fcc64fbe3fb51de40aabf2579dbed20a7700914df3202e92a168a30e713cb4a1dd5cb2448be7d03fe5708bb72ad1" +
			"98673fa056a7c759638b70143108558206d48e4c04a043394fec7ab8cc7355ebc1b97636abc4d192431136860deda212" +
			"8d40cbc76578f1759ab193ec890203010001");
	/**
	 * Despite the name, this is the X.509 components CA key. It is not the CV root CA referenced
	 * by ROOT_CA_KEY_ID.
	 */
	public static final PublicKey ROOT_CA_PUBLIC_KEY = COMPONENTS_CA_PUBLIC_KEY;

	private ChannelKeyConstants() {
		// No instanciable
	}

	/**
	 * The key is built from modulus and private exponent only, without CRT values. Both strings
	 * are read as positive base-16 numbers.
	 */
	private static RSAPrivateKey rsaPrivateKey(final String modulus, final String exponent) {
		try {
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate( //$NON-NLS-1$
					new RSAPrivateKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
		}
		catch (final GeneralSecurityException e) {
			// This runs during static initialisation. A failure here leaves the whole class
			// unusable: ExceptionInInitializerError first, NoClassDefFoundError on later access.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Expects the hex of a DER SubjectPublicKeyInfo. Invalid hex makes Hex.decode throw an
	 * unchecked exception, which is not wrapped here.
	 */
	private static PublicKey rsaPublicKey(final String spki) {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Hex.decode(spki))); //$NON-NLS-1$
		}
		catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
