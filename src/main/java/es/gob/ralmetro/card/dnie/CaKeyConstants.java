package es.gob.ralmetro.card.dnie;

import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

/** Juego de claves de produccion. Los valores de produccion no estan en el proyecto: se usan las
 * claves de prueba de {@link ChannelKeyConstants}, que son las que acepta la tarjeta simulada. */
public final class CaKeyConstants {

	/**
	 * Every field here is the same array or key object as its counterpart in ChannelKeyConstants,
	 * not a copy. Writing into one of these arrays also changes the value seen through
	 * ChannelKeyConstants.
	 */
	public static final byte[] ROOT_CA_KEY_ID = ChannelKeyConstants.ROOT_CA_KEY_ID;
	public static final byte[] ROOT_CA_PUBLIC_KEY_REFERENCE = ChannelKeyConstants.ROOT_CA_PUBLIC_KEY_REFERENCE;
	public static final byte[] TERMINAL_INTERMEDIATE_CA_CERTIFICATE = ChannelKeyConstants.TERMINAL_INTERMEDIATE_CA_CERTIFICATE;
	public static final byte[] TERMINAL_INTERMEDIATE_CA_KEY_ID = ChannelKeyConstants.TERMINAL_INTERMEDIATE_CA_KEY_ID;
	public static final byte[] PIN_TERMINAL_CERTIFICATE = ChannelKeyConstants.PIN_TERMINAL_CERTIFICATE;
	public static final byte[] USER_TERMINAL_CERTIFICATE = ChannelKeyConstants.USER_TERMINAL_CERTIFICATE;
	public static final byte[] AID = ChannelKeyConstants.AID;
	public static final byte[] PIN_TERMINAL_KEY_REFERENCE = ChannelKeyConstants.PIN_TERMINAL_KEY_REFERENCE;
	public static final byte[] USER_TERMINAL_KEY_REFERENCE = ChannelKeyConstants.USER_TERMINAL_KEY_REFERENCE;
	public static final PublicKey COMPONENTS_CA_PUBLIC_KEY = ChannelKeyConstants.COMPONENTS_CA_PUBLIC_KEY;
	public static final RSAPrivateKey PIN_TERMINAL_PRIVATE_KEY = ChannelKeyConstants.PIN_TERMINAL_PRIVATE_KEY;
	public static final RSAPrivateKey USER_TERMINAL_PRIVATE_KEY = ChannelKeyConstants.USER_TERMINAL_PRIVATE_KEY;

	private CaKeyConstants() {
		// No instanciable
	}
}
