package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.security.KeyStore;

/** Parametros de carga del almacen <code>DNIeKS</code>: la etiqueta NFC y los CAN que se prueban.
 * Tras la carga contiene el CAN que abrio la tarjeta, su informacion MRTD, el tipo de almacen y la
 * conexion. */
public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {

	/**
	 * DnieKeyStore.engineLoad tries these in this order. Null entries are skipped, and a null
	 * array means no CAN is tried.
	 */
	private final String[] cans;
	private final Tag tag;
	private final SignatureNotification signatureNotification;
	/**
	 * This is not final. It holds the requested type before loading, and setLoadResult overwrites
	 * it with the detected type.
	 */
	private String keyStoreType;
	private String selectedCan = null;
	private MrtdCard mrtdCardInfo = null;
	private ApduConnection connection = null;

	private DnieLoadParameter(final Builder builder) {
		this.cans = builder.cans;
		this.tag = builder.tag;
		this.signatureNotification = builder.signatureNotification;
		this.keyStoreType = builder.keyStoreType;
	}

	/** @param cans CAN que se prueban, en orden.
	 * @param tag Etiqueta NFC de la tarjeta. */
	public static Builder getBuilder(final String[] cans, final Tag tag) {
		return new Builder(cans, tag);
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		// The card is opened with the CANs and not with a protection parameter; engineLoad never
		// reads this value.
		return null;
	}

	String[] getCans() {
		return this.cans;
	}

	Tag getTag() {
		return this.tag;
	}

	SignatureNotification getSignatureNotification() {
		return this.signatureNotification;
	}

	/**
	 * This is called only at the end of a successful engineLoad. Until then the result getters
	 * return null.
	 */
	void setLoadResult(final String can, final MrtdCard mrtd, final String type, final ApduConnection conn) {
		this.selectedCan = can;
		this.mrtdCardInfo = mrtd;
		this.keyStoreType = type;
		this.connection = conn;
	}

	public String getSelectedCan() {
		return this.selectedCan;
	}

	public MrtdCard getMrtdCardInfo() {
		return this.mrtdCardInfo;
	}

	/** Tipo de almacen pedido o, tras la carga, el de la tarjeta encontrada. */
	public String getKeyStoreType() {
		return this.keyStoreType;
	}

	public ApduConnection getConnection() {
		return this.connection;
	}

	/** Constructor de {@link DnieLoadParameter}. */
	public static class Builder {

		private final String[] cans;
		private final Tag tag;
		private SignatureNotification signatureNotification = null;
		private String keyStoreType = null;

		Builder(final String[] cans, final Tag tag) {
			// The array is cloned so later changes to the caller's array do not alter the CANs
			// tried. A null array stays null.
			this.cans = cans == null ? null : cans.clone();
			this.tag = tag;
		}

		public Builder setSignatureNotification(final SignatureNotification sn) {
			this.signatureNotification = sn;
			return this;
		}

		/** @param type Uno de {@link DnieProvider#KEYSTORE_TYPE_AVAILABLE}; sin el, se detecta. */
		public Builder setKeyStoreType(final String type) {
			this.keyStoreType = type;
			return this;
		}

		public DnieLoadParameter build() {
			return new DnieLoadParameter(this);
		}
	}
}
