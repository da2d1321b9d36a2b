package es.gob.ralmetro.card.dnie.keystore.certificates;

import es.gob.ralmetro.card.dnie.ChannelKeyConstants;

import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

/** Juego de claves de produccion del almacen del DNIe. Los valores de produccion no estan en el
 * proyecto: se usan las claves de prueba de {@link ChannelKeyConstants}, que son las que acepta la
 * tarjeta simulada. */
public final class TerminalKeys {

	/**
	 * Each constant is the same array or key object as in ChannelKeyConstants, not a copy. Arrays
	 * are mutable, so writing into one of them changes the value seen through both classes.
	 */
	public static final byte[] INTERMEDIATE_CA_CERTIFICATE = ChannelKeyConstants.INTERMEDIATE_CA_CERTIFICATE;
	public static final byte[] INTERMEDIATE_CA_PUBLIC_KEY_REFERENCE = ChannelKeyConstants.INTERMEDIATE_CA_PUBLIC_KEY_REFERENCE;
	public static final byte[] PIN_TERMINAL_CERTIFICATE = ChannelKeyConstants.PIN_TERMINAL_CERTIFICATE;
	public static final byte[] USER_TERMINAL_CERTIFICATE = ChannelKeyConstants.USER_TERMINAL_CERTIFICATE;
	public static final byte[] PIN_CHANNEL_DATA = ChannelKeyConstants.PIN_CHANNEL_DATA;
	public static final byte[] USER_CHANNEL_DATA = ChannelKeyConstants.USER_CHANNEL_DATA;
	public static final RSAPrivateKey PIN_PRIVATE_KEY = ChannelKeyConstants.PIN_PRIVATE_KEY;
	public static final RSAPrivateKey USER_PRIVATE_KEY = ChannelKeyConstants.USER_PRIVATE_KEY;
	public static final PublicKey ROOT_CA_PUBLIC_KEY = ChannelKeyConstants.ROOT_CA_PUBLIC_KEY;

	private TerminalKeys() {
		// No instanciable
	}
}
