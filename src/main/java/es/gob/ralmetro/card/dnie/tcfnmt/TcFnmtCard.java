package es.gob.ralmetro.card.dnie.tcfnmt;

import app.passport.DG11File;
import data.app.passport.lds.DG13File;
import app.passport.DG2File;
import app.passport.DataGroupFile;
import app.passport.DataGroupHeader;
import app.passport.MrzParser;
import app.passport.SignedDataParser;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.CardFile;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.InvalidCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdReader;
import es.gob.ralmetro.card.channel.CardSecureChannel.ChannelType;
import es.gob.ralmetro.card.dnie.CaKeyConstants;
import es.gob.ralmetro.card.dnie.CardCertificate;
import es.gob.ralmetro.card.dnie.ChannelKeyConstants;
import es.gob.ralmetro.card.dnie.DnieCard;
import es.gob.ralmetro.card.dnie.PrivateKeyReference;
import es.gob.ralmetro.card.exception.CardFileNotFoundException;
import es.gob.ralmetro.jca.JcaCryptoHelper;

import org.bouncycastle.util.encoders.Hex;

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
import java.util.logging.Logger;

/** Tarjeta TC-FNMT con soporte para la lectura de los datos MRTD de pasaporte.
 *
 * @see es.gob.ralmetro.card.baseCard.mrtd.MrtdReader */
public class TcFnmtCard extends DnieCard
                           implements MrtdCard {

	/**
	 * Static, so every instance shares it. Each constructor call re-reads the system property,
	 * which means the most recently built card decides test or production keys for all instances.
	 */
	private static boolean testMode = false;

	private MrtdReader mrtdCard = null;

	/**
	 * Mantiene para cada uno de los alias de un PrKDF la referencia de su clave y su certificado
	 */
	private final Map<String, KeyEntry> keyEntries = new HashMap<>();

	/**
	 * Mantiene la equivalencia entre los alias y los identificadores de los certificados asociados
	 */
	private final Map<String, String> aliasToKeyId = new HashMap<>();

	/** Construye una clase que modela una tarjeta TC-FNMT.
	 * @param conn Conexi&oacute;n con el lector de tarjetas.
	 * @param cp Proveedor criptogr&aacute;fico.
	 * @param sn Monitor de comunicaci&oacute;n de los intercambios APDU con la tarjeta.
	 * @throws es.gob.ralmetro.card.InvalidCardException Si la tarjeta no es una TC-FNMT. */
	public TcFnmtCard(final ApduConnection conn, final CryptoHelper cp, final SignatureNotification sn) throws InvalidCardException {
		super(conn, cp, sn);

		// Definimos si se deben usar las claves de prueba en el canal seguro
		testMode = new Boolean(System.getProperty("es.gob.ralmetro.TcFnmt.test", "false")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// The card type is checked before the MRTD reader is created and before certificates
			// are preloaded, so a card that is not TC-FNMT stops before any passport read.
			checkCardType();
			// creo un mrtd para leer datos del pasaporte
			this.mrtdCard = new MrtdReader(conn);
			preloadCertificates();
		}
		catch (final IOException e) {
			// Any other IOException (a read that failed, a lost card) stops the construction as
			// well. A null message would throw NullPointerException from this check.
			if (e.getMessage().contains("2F03")) {
				throw new InvalidCardException("TC-FNMT", null, null);
			}
			throw new IllegalStateException(e.getMessage(), e);
		}
			 catch (final IllegalStateException e) {
					Logger.getLogger("es.gob.ralmetro").warning(e.getMessage()); //$NON-NLS-1$
					throw e;
			}
	}

	/** Comprueba si estamos conectados a una tarjeta TC-FNMT.
	 * Se lanzan excepciones con el fin de determinar el tipo de error concreto que se ha producido.
	 * @throws IOException Si la tarjeta no es una TC-FNMT */
	private void checkCardType() throws IOException {
		boolean isTcFnmt;
		try {
			selectMasterFile();

			// The identification file is matched on the hex text "464E4D54" appearing anywhere in
			// its contents, compared in upper case.
			isTcFnmt = Hex.toHexString(readSelectedFile(selectFileByLocation(IDENTIFICATION_FILE_LOCATION, apduConnection), apduConnection)).toUpperCase().contains("464E4D54"); //$NON-NLS-1$
		}

		// Si la tarjeta no tiene el fichero de identificacion no seguimos
		catch(final CardFileNotFoundException e) {
			// This is an IllegalStateException rather than an IOException, so the constructor logs
			// and rethrows it and does not report the card as invalid.
			throw new IllegalStateException(
					"No se ha encontrado el fichero de identificación 2F03." //$NON-NLS-1$
			);
		}
		catch(final Exception e) {
			// A null exception message would throw NullPointerException here instead of the
			// intended IllegalStateException.
			final String err = e.getMessage().toLowerCase().contains("tag was lost") ? "Se ha perdido la conexión con la tcfnmt." : "No se ha podido comprobar el tipo de tarjeta: " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
			throw new IllegalStateException(err);
		}

		String error;
		// The "2F03" prefix is what the constructor looks for to turn this into
		// InvalidCardException.
		error = !isTcFnmt ? "2F03 Tarjeta TC-FNMT no encontrada: tipo DNIe": null;//$NON-NLS-1$

		if (error != null) {
			throw new IOException(error);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void loadPrivateKeys(final PrKdf prKdf) {

			try {
				for (int j = 0; j < prKdf.getKeyCount(); j++) {
					// This depends on loadCertificates having already filled keyEntries under the
					// same identifier. A key with no matching certificate gives a null entry, and
					// the resulting NullPointerException is caught below.
					keyEntries.get(prKdf.getKeyIdentifier(j)).privateKey = new PrivateKeyReference(this, prKdf.getKeyIdentifier(j), new CardFile(prKdf.getKeyPath(j)), prKdf.getKeyName(j), signatureNotification);
				}
			} catch (final Exception e) {
				// Failures whose message mentions a null object reference are ignored, so keys
				// after that point are left without a private key reference. A null message would
				// throw NullPointerException here.
				if (!e.getMessage().contains("null object reference")) { //$NON-NLS-1$
					throw new IllegalStateException(
						"No se han podido leer las claves del PrKDF de la tarjeta: " + e.getMessage() //$NON-NLS-1$
					);
				}
			}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] verifyChain(final ChannelType channelType) throws ApduConnectionException {
		// Ahora realizo sobre la tarjeta toda la cadena de verificación

		try {
			// Autoridad raiz
			try {
				if (testMode) {
					setPublicKeyToVerification(ChannelKeyConstants.ROOT_CA_KEY_ID);
				} else {
					setPublicKeyToVerification(CaKeyConstants.ROOT_CA_KEY_ID);
				}
			} catch(final SecureChannelException e) {
				throw new SecureChannelException("Error al seleccionar para verificacion la clave publica de la CA raiz de los certificados verificables por la tarjeta", e); //$NON-NLS-1$
			}

			// Autoridad intermedia
			try {
				if (testMode) {
					verifyCertificate(ChannelKeyConstants.TERMINAL_INTERMEDIATE_CA_CERTIFICATE);
				} else {
					verifyCertificate(CaKeyConstants.TERMINAL_INTERMEDIATE_CA_CERTIFICATE);
				}
			} catch(final SecureChannelException e) {
				throw new SecureChannelException("Error en la verificacion del certificado de la CA intermedia de Terminal", e); //$NON-NLS-1$
			}

			// Clave publica para la verificacion de la autenticidad de los certificados de Terminal
			try {
				if (testMode) {
					setPublicKeyToVerification(ChannelKeyConstants.TERMINAL_INTERMEDIATE_CA_KEY_ID);
				} else {
					setPublicKeyToVerification(CaKeyConstants.TERMINAL_INTERMEDIATE_CA_KEY_ID);
				}
			} catch(final SecureChannelException e) {
				throw new SecureChannelException("Error al establecer la clave publica del certificado de CA intermedia de Terminal para su verificacion en tarjeta", e); //$NON-NLS-1$
			}

		} catch (final IOException e) {
			throw new ApduConnectionException(e.getMessage());
		}

		try {
			// PIN
			if (channelType == ChannelType.PIN) {
				if (testMode) {
					verifyCertificate(ChannelKeyConstants.PIN_TERMINAL_CERTIFICATE);
				} else {
					verifyCertificate(CaKeyConstants.PIN_TERMINAL_CERTIFICATE);
				}
			}
			// USER
			else if (channelType == ChannelType.USER) {
				if (testMode) {
					verifyCertificate(ChannelKeyConstants.USER_TERMINAL_CERTIFICATE);
				} else {
					verifyCertificate(CaKeyConstants.USER_TERMINAL_CERTIFICATE);
				}
			}
		} catch (final SecureChannelException e) {
			throw new SecureChannelException("Error en la verificacion del certificado de Terminal", e); //$NON-NLS-1$
		}

		// Always returns null. The verification result is carried only by exceptions.
		return null;
	}


	@Override
	public byte[] getMutualAuthResult() throws ApduConnectionException {
		return sendInstruction(-112);
	}

	/** {@inheritDoc} */
	@Override
	public String[] getAliases() {
		final List<String> aliases = new ArrayList<>();
		log.debug("--Retrieving aliases--"); //$NON-NLS-1$
		for (final Map.Entry<String, String> entry : aliasToKeyId.entrySet()) {
			// Solo se ofrecen los alias de los certificados con clave privada asociada
			if(keyEntries.get(entry.getValue()).privateKey != null) {
				aliases.add(entry.getKey());
			}
		}
		log.debug("--" + aliases.size() + " aliases found--"); //$NON-NLS-1$ //$NON-NLS-2$
		log.debug("--End retrieving aliases--"); //$NON-NLS-1$
		return aliases.toArray(new String[aliases.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getAid() {
		return testMode ? ChannelKeyConstants.AID : CaKeyConstants.AID;

	}

	/** {@inheritDoc} */
	@Override
	public MrzParser getDataGroup1() {
		return (MrzParser) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_DG_01);
	}

	/** {@inheritDoc} */
	@Override
	public DG11File getDataGroup11() {
		return (DG11File) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_DG_11);
	}

	/** {@inheritDoc} */
	@Override
	public DG13File getDataGroup13() {
		return (DG13File) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_DG_13);
	}

	/** {@inheritDoc} */
	@Override
	public DG2File getDataGroup2() {
		return (DG2File) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_DG_02);
	}

	/** {@inheritDoc} */
	@Override
	public DataGroupFile getDataGroup7() {
		return (DataGroupFile) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_DG_07);
	}

	/** {@inheritDoc} */
	@Override
	public DataGroupHeader getEFCOM() {
		return (DataGroupHeader) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_EF_COM);
	}

	/** {@inheritDoc} */
	@Override
	public SignedDataParser getEFSOD() {
		return (SignedDataParser) this.mrtdCard.readFile(MrtdReader.MrtdFile.PASSPORT_EF_SOD);
	}

	/** {@inheritDoc} */
	@Override
	public PrivateKeyReference getPrivateKey(final String alias) {
		// An unknown alias gives null, and so does a certificate without a linked key.
		if(keyEntries.isEmpty() || !aliasToKeyId.containsKey(alias)) {
			return null;
		}
		return keyEntries.get(aliasToKeyId.get(alias)).privateKey;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getKeyReference(final ChannelType channelType) {
		// PIN
		if (channelType == ChannelType.PIN) {
			return testMode ? ChannelKeyConstants.PIN_TERMINAL_KEY_REFERENCE : CaKeyConstants.PIN_TERMINAL_KEY_REFERENCE;
		}
		// USER
		else if (channelType == ChannelType.USER) {
			return testMode ? ChannelKeyConstants.USER_TERMINAL_KEY_REFERENCE : CaKeyConstants.USER_TERMINAL_KEY_REFERENCE;
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void loadCertificates(final Cdf cdf, final boolean verify) {
		// Both maps are rebuilt from scratch, so any private key references loaded earlier are
		// lost. loadPrivateKeys must run again after this.
		keyEntries.clear();
		aliasToKeyId.clear();

		for (int i = 0; i < cdf.getCertificateCount(); i++) {
			X509Certificate cert;
			final CardFile certFile = new CardFile(cdf.getCertificatePath(i));
			if (verify) {
				try {
					// With verify set, the full certificate is read and parsed from the card.
					// Without it, only the CDF principals and serial number are used, which avoids
					// reading the file.
					final byte[] certData = uncompressCertificate(readFileContent(certFile));
					cert = ((JcaCryptoHelper) this.cryptoHelper).generateCertificate(certData);

				}
				catch (final IOException | CertificateException e) {
					throw new RuntimeException(e);
				}
			} else {
				cert = new CardCertificate(cdf.getCertificateSubjectPrincipal(i), cdf.getCertificateIssuerPrincipal(i), cdf.getCertificateSerialNumber(i), true);
			}

			String name = cert.getSubjectDN().toString();
			// Example of the quoted form: for the subject CN="A, B",C=ES the name becomes A, B.
			// Without quotes, for CN=A,C=ES the name becomes A.
			if (name.contains("CN=\"")) {
				final int ini = name.indexOf("CN=\"") + 4; //$NON-NLS-1$
				int end = name.indexOf("\"", ini); //$NON-NLS-1$
				if (end < 0) {
					end = name.length();
				}
				name = name.substring(ini, end);
			} else if(name.contains("CN=")) { //$NON-NLS-1$
				final int ini = name.indexOf("CN=") + 3; //$NON-NLS-1$
				int end = name.indexOf(",", ini); //$NON-NLS-1$
				if (end < 0) {
					end = name.length();
				}
				name = name.substring(ini, end);
			}

			// The alias is the CN alone. Two certificates with the same CN overwrite each other in
			// aliasToKeyId, and only the last one stays reachable by alias.
			aliasToKeyId.put(name, cdf.getCertificateIdentifier(i));
			keyEntries.put(cdf.getCertificateIdentifier(i), new KeyEntry(new CardFile(cdf.getCertificatePath(i)), cert, name));
		}
	}


	/** {@inheritDoc} */
	@Override
	public void verifyComponentsCa() throws IOException {
		// Leo la clave publica para realizar la validacion
		PublicKey keyValidate;
		try {
			if (testMode) {
				keyValidate = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ChannelKeyConstants.COMPONENTS_CA_PUBLIC_KEY.getEncoded())); //$NON-NLS-1$
			}else {
				keyValidate = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(CaKeyConstants.COMPONENTS_CA_PUBLIC_KEY.getEncoded())); //$NON-NLS-1$
			}
			// Leo el certificado que me da en contenido de datos
			final byte[] dataCert = selectAndReadFile(COMPONENTS_CA_CERTIFICATE_LOCATION);
			final X509Certificate caCertificate = ((JcaCryptoHelper) this.cryptoHelper).generateCertificate(dataCert);
			// The certificate is stored before verification, so it stays set even when the
			// signature check fails.
			intermediateCaCertificate = caCertificate;
			caCertificate.verify(keyValidate);

		} catch (final Exception e) {
			throw new SecureChannelException(
					"Error al verificar certificado de la CA intermedia de componentes", e); //$NON-NLS-1$
		}
	}


	/** {@inheritDoc} */
	@Override
	public X509Certificate getCertificate(final String alias) {
		if(keyEntries.isEmpty() || !aliasToKeyId.containsKey(alias)) {
			return null;
		}
		return keyEntries.get(aliasToKeyId.get(alias)).certificate;
	}

	/** {@inheritDoc} */
	@Override
	public X509Certificate[] getUnlinkedCertificates() {
		// Returns null rather than an empty array when no certificates are loaded.
		if(aliasToKeyId.isEmpty()) {
			return null;
		}
		final List<X509Certificate> unlinkedCerts = new ArrayList<>();
		for(final KeyEntry ke : this.keyEntries.values()) {
			if (ke.privateKey == null) {
				unlinkedCerts.add(ke.certificate);
			}
		}
		return unlinkedCerts.toArray(new X509Certificate[unlinkedCerts.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] sign(final byte[] data, final PrivateKeyReference privateKey) throws CryptoCardException {
		// A PIN secure channel is opened before every signature.
		openSecureChannel(ChannelType.PIN, false);

		return super.signOperation(data, privateKey, false, false);
	}

	/** {@inheritDoc} */
	@Override
	public RSAPrivateKey getRsaPrivateKey(final ChannelType channelType) {
		// PIN
		if (channelType == ChannelType.PIN) {
			return testMode ? ChannelKeyConstants.PIN_TERMINAL_PRIVATE_KEY : CaKeyConstants.PIN_TERMINAL_PRIVATE_KEY;
		}
		// USER
		else if (channelType == ChannelType.USER) {
			return testMode ? ChannelKeyConstants.USER_TERMINAL_PRIVATE_KEY : CaKeyConstants.USER_TERMINAL_PRIVATE_KEY;
		}

		return null;
	}

	/**
	 * Clase interna para almacenar las claves de la tarjeta. <br>
	 * Contiene mapeada la clase clave tipo referencia y su correspondiente certificado.
	 *
	 */
	class KeyEntry {
		PrivateKeyReference privateKey = null;
		X509Certificate certificate = null;

		/**
		 * The file and name parameters are not stored.
		 */
		KeyEntry(final CardFile file, final X509Certificate cert, final String name) {
			this.certificate = cert;
		}

	}
}
