package es.gob.ralmetro.card.dnie;

import es.gob.ralmetro.card.CardFile;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/** Referencia a una clave privada que no sale de la tarjeta. El identificador y la etiqueta
 * PKCS#15 no se guardan: el alias del certificado ya los representa. */
public final class PrivateKeyReference {

	/**
	 * Holds a DnieCard or a KeyStoreManager. DnieSignature.engineSign picks the signing path by
	 * testing this type, and treats anything that is not a DnieCard as a KeyStoreManager.
	 */
	private final Object card;
	private final CardFile keyPath;
	private final SignatureNotification signatureNotification;

	/** @param card Modelo de tarjeta que firma con la clave ({@link DnieCard} o
	 * {@link es.gob.ralmetro.card.dnie.keystore.KeyStoreManager}).
	 * @param identifier Identificador PKCS#15 de la clave.
	 * @param keyPath Ruta del fichero de la clave.
	 * @param label Etiqueta de la clave.
	 * @param sn Receptor de los avisos de firma, o <code>null</code>. */
	public PrivateKeyReference(final Object card, final String identifier, final CardFile keyPath,
			final String label, final SignatureNotification sn) {
		this.card = card;
		this.keyPath = keyPath;
		this.signatureNotification = sn;
	}

	public Object getCard() {
		return this.card;
	}

	/** Referencia de la clave para MSE:SET: el identificador del fichero de la clave. */
	public byte[] getKeyId() {
		// The last identifier in the path is the key file itself. The path must hold at least one
		// identifier, because an empty list makes get(-1) throw.
		return this.keyPath.getFileIds().get(this.keyPath.getFileIds().size() - 1);
	}

	SignatureNotification getSignatureNotification() {
		return this.signatureNotification;
	}
}
