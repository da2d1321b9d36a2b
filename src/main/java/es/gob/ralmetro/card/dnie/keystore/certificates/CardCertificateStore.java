/*
 * Builds alias-to-certificate and alias-to-key tables for the DNIe from the card's CDF and PrKDF,
 * and supplies the keys, certificates and data used to open a secure channel of a given
 * ChannelType. loadCertificates creates both maps, and readPrivateKeys then attaches key
 * references to the entries it finds by identifier. The alias lookups read those maps and fail if
 * loadCertificates has not run first. Each channel method picks ChannelKeyConstants or
 * TerminalKeys through the static testMode flag. selectChannelKeys issues card commands in a fixed
 * order: root CA key, intermediate CA certificate, intermediate key, then the terminal
 * certificate.
 */
package es.gob.ralmetro.card.dnie.keystore.certificates;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.CardFile;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.channel.CardSecureChannel.ChannelType;
import es.gob.ralmetro.card.dnie.CaKeyConstants;
import es.gob.ralmetro.card.dnie.CardCertificate;
import es.gob.ralmetro.card.dnie.ChannelKeyConstants;
import es.gob.ralmetro.card.dnie.DnieCard;
import es.gob.ralmetro.card.dnie.PrivateKeyReference;
import es.gob.ralmetro.card.dnie.keystore.KeyStoreManager;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Almacén de certificados e información relativa a la seguridad de la tarjeta DNIe.
 * Se implementa la equivalencia entre los alias del DNIe y las referencias a las claves privadas
 * y certificados. */
public final class CardCertificateStore extends KeyStoreManager {

	/**
	 * Keyed by the CDF certificate identifier, while aliases maps each CN-derived alias to that
	 * identifier, so alias lookups go through both maps.
	 */
	private Map<String, CertEntry> certificateEntries;
	private Map<String, String> aliases;
	/**
	 * Static, so it is shared by every instance, and each construction overwrites it for all of
	 * them.
	 */
	private static boolean testMode;

	/** Construye un <code>KeyStoreManager</code>.
	 * @param conn Conexión con la tarjeta.
	 * @param cryptoHelper Utilidad para las operaciones criptográficas.
	 * @param sn {@link SignatureNotification}, servicio para el envio de notificaciones al finalizar una firma. */
	public CardCertificateStore(final ApduConnection conn,
			                    final CryptoHelper cryptoHelper,
			                    final SignatureNotification sn) {
		super(conn, cryptoHelper, sn);
		// Boolean.getBoolean is true only when the system property exists and equals "true",
		// ignoring case.
		testMode = Boolean.getBoolean("es.gob.ralmetro.Tif.test"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificate[] getCertificates() {
		// With no aliases the result is null rather than an empty array.
		if (this.aliases.isEmpty()) {
			return null;
		}
		final List<X509Certificate> certs = new ArrayList<>();
		for (final CertEntry entry : this.certificateEntries.values()) {
			// Only entries without a private key reference are returned, so certificates paired
			// with a key are left out here.
			if (entry.privateKey == null) {
				certs.add(entry.certificate);
			}
		}
		return certs.toArray(new X509Certificate[certs.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] selectChannelKeys(final ChannelType channelType) throws ApduConnectionException {
		/*
		 * Se seleccionan y establecen las claves para su verificacion en la tarjeta
		 */
		try {
			// Each verification step follows the key selection made just before it, so the root CA
			// key is selected before the intermediate certificate is verified, and the
			// intermediate key before the terminal certificate.
			try {
				if(testMode) {
					setPublicKeyForVerification(ChannelKeyConstants.ROOT_CA_PUBLIC_KEY_REFERENCE);
				}else {
					setPublicKeyForVerification(CaKeyConstants.ROOT_CA_PUBLIC_KEY_REFERENCE);
				}
			}
			catch (final SecureChannelException cex) {
				throw new SecureChannelException(
					"Error al seleccionar para verificacion la clave publica de la CA raiz de los certificados verificables por la tarjeta", //$NON-NLS-1$
					cex
				);
			}

			try {
				if(testMode == true) {
					verifyCertificate(ChannelKeyConstants.INTERMEDIATE_CA_CERTIFICATE);
				}else {
					verifyCertificate(TerminalKeys.INTERMEDIATE_CA_CERTIFICATE);
				}
			}

			catch (final SecureChannelException cex) {
				throw new SecureChannelException(
					"Error en la verificacion del certificado de la CA intermedia de Terminal", //$NON-NLS-1$
					cex
				);
			}

			try {
				if(testMode == true) {
					setPublicKeyForVerification(ChannelKeyConstants.INTERMEDIATE_CA_PUBLIC_KEY_REFERENCE);
				}else {
					setPublicKeyForVerification(TerminalKeys.INTERMEDIATE_CA_PUBLIC_KEY_REFERENCE);
				}
			}
			catch (final SecureChannelException cex) {
				throw new SecureChannelException(
					"Error al establecer la clave publica del certificado de CA intermedia de Terminal para su verificacion en tarjeta", //$NON-NLS-1$
					cex
				);
			}
		} catch (final IOException e) {
			// Only the message is carried over, and the original IOException is not attached as a
			// cause.
			throw new ApduConnectionException(e.getMessage());
		}

		/* Se verifica el certificado de Terminal correspondiente al canal */
		try {
			// Only PIN and USER verify a terminal certificate, and NONE is rejected. Every other
			// type returns after the CA steps alone.
			switch (channelType) {
			case PIN:
				if(testMode == true) {
					verifyCertificate(ChannelKeyConstants.PIN_TERMINAL_CERTIFICATE);
				}else {
					verifyCertificate(TerminalKeys.PIN_TERMINAL_CERTIFICATE);
				}
				break;
			case USER:
				if(testMode == true) {
					verifyCertificate(ChannelKeyConstants.USER_TERMINAL_CERTIFICATE);
				}else {
					verifyCertificate(TerminalKeys.USER_TERMINAL_CERTIFICATE);
				}
				break;
			case NONE:
				throw new ApduConnectionException("Channel type not valid!"); //$NON-NLS-1$
			default:
				break;
			}
		}
		catch (final SecureChannelException cex) {
			throw new SecureChannelException(
				"Error en la verificacion del certificado de Terminal", //$NON-NLS-1$
				cex
			);
		}
		// The result is null for every channel type.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] readCvCertificate() throws ApduConnectionException {
		// CARD_CERTIFICATE_SFI (0x90) identifica el fichero del certificado CV
		return readFileByShortId(
			DnieCard.CARD_CERTIFICATE_SFI
		);
	}

	/** {@inheritDoc} */
	@Override
	public String[] getPrivateKeyAliases() {
		final List<String> privAliases = new ArrayList<>();
		for (final Map.Entry<String, String> ent : this.aliases.entrySet()) {
			// An alias is listed only when its entry has a key reference. An alias whose
			// identifier has no entry would make get return null and throw here.
			if (this.certificateEntries.get(ent.getValue()).privateKey != null) {
				privAliases.add(ent.getKey());
			}
		}
		return privAliases.toArray(new String[privAliases.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public PrivateKeyReference getPrivateKey(final String alias) throws CryptoCardException {
		// Returns null for an unknown alias, before loading, or when the entry has no key.
		if (!this.certificateEntries.isEmpty() && this.aliases.containsKey(alias)) {
			return this.certificateEntries.get(this.aliases.get(alias)).privateKey;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getChannelData(final ChannelType channelType) {
		// Only PIN and USER have channel data, and every other type gets null.
		switch(channelType) {
		case PIN:
			if(testMode) {
				return ChannelKeyConstants.PIN_CHANNEL_DATA;
			}
			return TerminalKeys.PIN_CHANNEL_DATA;
		case USER:
			if(testMode) {
				return ChannelKeyConstants.USER_CHANNEL_DATA;
			}
			return TerminalKeys.USER_CHANNEL_DATA;
		default:
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificate getCertificate(final String alias) {
		if (!this.certificateEntries.isEmpty() && this.aliases.containsKey(alias)) {
			return this.certificateEntries.get(this.aliases.get(alias)).certificate;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public RSAPrivateKey getChannelPrivateKey(final ChannelType channelType) {
		// Mirrors getChannelData: PIN and USER keys come from the test or production constants,
		// and other types get null.
		switch(channelType) {
		case PIN:
			if(testMode) {
				return ChannelKeyConstants.PIN_PRIVATE_KEY;
			}
			return TerminalKeys.PIN_PRIVATE_KEY;
		case USER:
			if(testMode) {
				return ChannelKeyConstants.USER_PRIVATE_KEY;
			}
			return TerminalKeys.USER_PRIVATE_KEY;
		default:
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void readPrivateKeys(final PrKdf prkdf) {
		try {
			// Each key identifier must match a certificate identifier from loadCertificates.
			// Otherwise get returns null and the assignment throws.
			for (int i = 0; i < prkdf.getKeyCount(); i++) {
				this.certificateEntries.get(prkdf.getKeyIdentifier(i)).privateKey = new PrivateKeyReference(
						this,
						prkdf.getKeyIdentifier(i),
						new CardFile(prkdf.getKeyPath(i)),
						prkdf.getKeyName(i),
						signatureNotification
					);
			}
		}
		catch(final Exception e) {
			// An exception with this text in its message is ignored, which ends the loop at the
			// first unmatched key and leaves any later keys unattached. Any other failure becomes
			// an IllegalStateException.
			if (!e.getMessage().contains("null object reference")) { //$NON-NLS-1$
				throw new IllegalStateException(
					"No se han podido leer las claves del PrKDF de la tarjeta: " + e.getMessage() //$NON-NLS-1$
				);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void verifyCaCertificates() throws IOException {
		// Every failure in this block, including a signature mismatch from verify, is reported as
		// one SecureChannelException with the cause attached.
		try {

			// Se obtiene la clave publica del certificado de la CA raiz
			final PublicKey caPublicKey = testMode ?
					KeyFactory.getInstance("RSA").generatePublic( //$NON-NLS-1$
							new X509EncodedKeySpec(ChannelKeyConstants.ROOT_CA_PUBLIC_KEY.getEncoded())) :
				KeyFactory.getInstance("RSA").generatePublic( //$NON-NLS-1$
						new X509EncodedKeySpec(TerminalKeys.ROOT_CA_PUBLIC_KEY.getEncoded()));

			// Obtenemos el certificado de la CA intermedia del DNIe
			final byte[] intermediateCertificateEncoded = getAuthData(
					DnieCard.INTERMEDIATE_CA_CERTIFICATE_PATH
				);
			// Instanciamos el certificado de la CA intermedia del DNIe y lo verificamos con
			// la clave de la CA raiz
			this.intermediateCaCertificate = ((es.gob.ralmetro.crypto.DefaultCryptoHelper)this.cryptoHelper).generateCertificate(
				intermediateCertificateEncoded);
			// The field is assigned before verify, so it holds the parsed certificate even when
			// verification throws.
			this.intermediateCaCertificate.verify(caPublicKey);
		}
		catch (final Exception cex) {
			throw new SecureChannelException(
				"Error al verificar certificado de la CA intermedia de componentes", //$NON-NLS-1$
				cex
			);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void loadCertificates(final Cdf certInfo, final boolean loadValues) throws RuntimeException {

		// Both maps are replaced on each call, which discards the key references attached earlier
		// by readPrivateKeys.
		this.certificateEntries = new HashMap<>();
		this.aliases = new HashMap<>();
		for (int i = 0; i < certInfo.getCertificateCount(); i++) {
			final CardFile certFile = new CardFile(certInfo.getCertificatePath(i));

			final X509Certificate cert;
			// With loadValues the file is read, decompressed and parsed into a full certificate.
			// Otherwise a CardCertificate is built from the CDF's issuer, subject and serial
			// number without reading the file.
			if (loadValues) {
				try {
					cert = ((es.gob.ralmetro.crypto.DefaultCryptoHelper)this.cryptoHelper).generateCertificate(
						DnieCard.decompress(
							readCardFile(certFile)
						)
					);
				}
				catch (final IOException | CertificateException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				cert = new CardCertificate(
					certInfo.getCertificateIssuer(i),
					certInfo.getCertificateSubject(i),
					certInfo.getCertificateSerialNumber(i),
					true
				);
			}
			// Anadimos el alias al mapa
			String alias = cert.getSubjectDN().toString();

			// The quoted form keeps commas inside the CN. For example, C=ES, CN="X, Y (FIRMA)"
			// starts after CN=" and ends at the next quote, giving X, Y (FIRMA). Without a closing
			// quote the rest of the string is used.
			if (alias.contains("CN=\"")) { //$NON-NLS-1$
				int initSb = alias.indexOf("CN=\"") + 4; //$NON-NLS-1$
				int endSb = alias.indexOf("\"", initSb); //$NON-NLS-1$
				if (endSb < 0) {
					endSb = alias.length();
				}
				alias = alias.substring(initSb, endSb);
			}
			else if (alias.contains("CN=")) { //$NON-NLS-1$
				// For example, CN=FIRMA, O=X yields FIRMA. A subject with no CN keeps the whole DN
				// string as its alias.
				int initSb = alias.indexOf("CN=") + 3; //$NON-NLS-1$
				int endSb = alias.indexOf(",", initSb); //$NON-NLS-1$
				if (endSb < 0) {
					endSb = alias.length();
				}
				alias = alias.substring(initSb, endSb);
			}

			// A repeated alias replaces the earlier mapping, so the earlier entry can no longer be
			// reached by alias.
			this.aliases.put(alias, certInfo.getCertificateIdentifier(i));

			// A repeated identifier replaces the earlier entry.
			this.certificateEntries.put(
				certInfo.getCertificateIdentifier(i),
				new CertEntry(
					new CardFile(certInfo.getCertificatePath(i)),
					cert,
					alias
				)
			);
		}
	}

	class CertEntry {
		/**
		 * Stays null until readPrivateKeys sets it. getCertificates and getPrivateKeyAliases use
		 * this to split certificates without keys from those with keys.
		 */
		PrivateKeyReference privateKey = null;
		X509Certificate certificate;
		/**
		 * Only the certificate is stored; certFile and alias are not kept.
		 */
		CertEntry(final CardFile certFile, final X509Certificate cert, final String alias) {
			this.certificate = cert;
		}
	}

}
