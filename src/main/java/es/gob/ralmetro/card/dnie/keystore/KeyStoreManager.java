/*
 * Keeps the certificates and private key references of a DNIe, read from its PKCS#15 files, and
 * signs with those keys over one APDU connection. Subclasses parse the CDF and PrKDF and answer
 * the lookups by alias, which have data only after preloadCertificates has run. A signature first
 * opens a PIN secure channel and only then asks the card to sign, with all card access going
 * through the static helpers of DnieCard.
 */
package es.gob.ralmetro.card.dnie.keystore;

import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.CardFile;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.channel.CardSecureChannel;
import es.gob.ralmetro.card.dnie.DnieCard;
import es.gob.ralmetro.card.dnie.PrivateKeyReference;
import es.gob.ralmetro.card.dnie.keystore.certificates.TerminalKeys;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Almacen de claves y certificados del DNIe sobre su estructura PKCS#15. */
public abstract class KeyStoreManager implements CardSecureChannel {

	protected final ApduConnection apduConnection;
	protected final CryptoHelper cryptoHelper;
	protected final SignatureNotification signatureNotification;
	/**
	 * Starts null; sign passes whatever value it holds after verifyCaCertificates to
	 * openPinChannel as the intermediate CA certificate.
	 */
	protected X509Certificate intermediateCaCertificate = null;

	protected KeyStoreManager(final ApduConnection conn, final CryptoHelper cryptoHelper, final SignatureNotification sn) {
		this.apduConnection = conn;
		this.cryptoHelper = cryptoHelper;
		this.signatureNotification = sn;
	}

	/** Lee el CDF con los certificados completos y enlaza las claves del PrKDF. */
	public void preloadCertificates() throws IOException {
		// The CDF is parsed before the PrKDF, with full certificate values, so the certificates
		// are already present when the private keys are linked to them.
		loadCertificates(new Cdf(DnieCard.readFile(DnieCard.CDF_LOCATION, this.apduConnection)), true);
		readPrivateKeys(new PrKdf(DnieCard.readFile(DnieCard.PRKDF_LOCATION, this.apduConnection)));
	}

	/** Abre el canal de PIN (verificacion de la CA intermedia, cadena CV, lectura del certificado
	 * de la tarjeta, seleccion de la clave de terminal y autenticacion mutua) y firma con la clave
	 * indicada. */
	public byte[] sign(final byte[] data, final PrivateKeyReference key) throws CryptoCardException {
		// The start notice is sent before any card access, so a receiver hears of the signature
		// even when the channel then fails to open.
		DnieCard.notify(this.signatureNotification, SignatureNotification.sign_callback_notify.SIGNATURE_INIT);
		try {
			// The order is fixed because openPinChannel needs both the card certificate read here
			// and the intermediate CA certificate held after verification.
			verifyCaCertificates();
			selectChannelKeys(ChannelType.PIN);
			final byte[] cardCertificate = readCvCertificate();
			DnieCard.selectTerminalKey(getChannelData(ChannelType.PIN), this.apduConnection);
			DnieCard.openPinChannel(this.apduConnection, this.intermediateCaCertificate, cardCertificate,
					getChannelPrivateKey(ChannelType.PIN), getChannelData(ChannelType.PIN));
		}
		catch (final IOException | CertificateException e) {
			// IO and certificate failures while opening the channel become a CryptoCardException
			// that carries the original message.
			throw new CryptoCardException("No se ha podido abrir el canal de PIN: " + e.getMessage(), e);
		}
		// Runs outside the try, so its own CryptoCardException reaches the caller unwrapped.
		return DnieCard.computeSignature(this.apduConnection, key, data);
	}

	protected void setPublicKeyForVerification(final byte[] keyRef) throws IOException {
		DnieCard.setPublicKeyForVerification(keyRef, this.apduConnection);
	}

	protected void verifyCertificate(final byte[] cvCertificate) throws ApduConnectionException {
		DnieCard.verifyCvCertificate(cvCertificate, this.apduConnection);
	}

	/** Lee un fichero por su identificador corto (P1 = 0x80 | SFI en el primer READ BINARY). */
	protected byte[] readFileByShortId(final int sfi) throws ApduConnectionException {
		return DnieCard.readFileByShortId(sfi, this.apduConnection);
	}

	protected byte[] getAuthData(final CardFile path) throws IOException {
		return DnieCard.readFile(path, this.apduConnection);
	}

	protected byte[] readCardFile(final CardFile file) throws IOException {
		return DnieCard.readFile(file, this.apduConnection);
	}

	@Override
	public byte[] getTerminalCertificate() {
		return TerminalKeys.PIN_TERMINAL_CERTIFICATE;
	}

	public abstract X509Certificate[] getCertificates();

	public abstract String[] getPrivateKeyAliases();

	public abstract PrivateKeyReference getPrivateKey(String alias) throws CryptoCardException;

	public abstract X509Certificate getCertificate(String alias);

	protected abstract void readPrivateKeys(PrKdf prkdf);

	protected abstract void loadCertificates(Cdf cdf, boolean loadValues);
}
