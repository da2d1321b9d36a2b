/*
 * Exposes NFC DNIe and TC-FNMT cards through the JCA as a read-only key store and two signature
 * engines whose private keys only point at keys on the card. Loading opens PACE with the first
 * working CAN, detects the card model and keeps either a TcFnmtCard or a CardCertificateStore, and
 * every later lookup goes to the one kept. The store hands out DniePrivateKey objects that pair a
 * PrivateKeyReference with the certificate modulus. DnieSignature buffers the data, can wrap its
 * SHA-256 digest in a DigestInfo, and passes it to the card model named in the reference.
 */
package es.gob.ralmetro.jse.provider;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.secure.PaceChannel;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.InvalidCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdReader;
import es.gob.ralmetro.card.dnie.DnieCard;
import es.gob.ralmetro.card.dnie.PrivateKeyReference;
import es.gob.ralmetro.card.dnie.keystore.KeyStoreManager;
import es.gob.ralmetro.card.dnie.keystore.certificates.CardCertificateStore;
import es.gob.ralmetro.card.dnie.tcfnmt.TcFnmtCard;
import es.gob.ralmetro.crypto.DefaultCryptoHelper;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import lib.common.util.log.core.Logger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/** Proveedor JCA de las tarjetas DNIe y TC-FNMT por NFC: almacen <code>DNIeKS</code> y firmas
 * <code>NONEwithRSA</code> y <code>SHA256withRSA</code> (la que pide TLS 1.2) con las claves de la
 * tarjeta. */
public final class DnieProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** Tipos de almacen: la TC-FNMT y el DNIe. */
	public static final List<String> KEYSTORE_TYPE_AVAILABLE = Collections.unmodifiableList(Arrays.asList("TCFNMT", "DNIE")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Used for every failure where the tag or connection is gone, so callers can tell a lost card
	 * from a wrong CAN or an unknown card.
	 */
	private static final String CARD_LOST = "Se ha perdido la conexión con el DNIe."; //$NON-NLS-1$

	@SuppressWarnings("deprecation")
	public DnieProvider() {
		super("DNIeJCAProvider", 1.0, "Proveedor JCA para el DNIe y la TC-FNMT por NFC"); //$NON-NLS-1$ //$NON-NLS-2$
		put("KeyStore.DNIeKS", DnieKeyStore.class.getName()); //$NON-NLS-1$
		put("Signature.NONEwithRSA", DnieSignature.class.getName()); //$NON-NLS-1$
		put("Signature.SHA256withRSA", Sha256WithRsaSignature.class.getName()); //$NON-NLS-1$
		// Solo para las claves de la tarjeta: las demas claves RSA siguen en los otros proveedores
		put("Signature.SHA256withRSA SupportedKeyClasses", DniePrivateKey.class.getName()); //$NON-NLS-1$
	}

	/** Almacen de claves sobre la tarjeta. */
	public static final class DnieKeyStore extends KeyStoreSpi {

		private final Logger log = new Logger("es.gob.ralmetro.DnieKeyStore"); //$NON-NLS-1$
		/**
		 * Holds the TC-FNMT after a load; when set it answers every lookup and store stays null.
		 */
		private DnieCard card = null;
		/**
		 * DNIe certificate store, used only when card is null; with both null, as before any load,
		 * aliases() returns an empty array.
		 */
		private KeyStoreManager store = null;

		@Override
		public void engineLoad(final KeyStore.LoadStoreParameter param) throws IOException {
			if (!(param instanceof DnieLoadParameter)) {
				throw new IllegalArgumentException("Se necesita un DnieLoadParameter"); //$NON-NLS-1$
			}
			final DnieLoadParameter p = (DnieLoadParameter) param;
			// IsoDep.get returns null when the tag does not support ISO-DEP, which ends the load
			// before any connection is made.
			final IsoDep isoDep = IsoDep.get(p.getTag());
			if (isoDep == null) {
				throw new IOCardException("La etiqueta NFC no es una tarjeta ISO 14443-4", null); //$NON-NLS-1$
			}
			final ApduConnection conn;
			try {
				conn = new ApduConnection(isoDep);
			}
			catch (final IOException e) {
				throw new IOCardException(CARD_LOST, e);
			}
			// CANs are tried in array order and the first one that opens PACE is kept; null
			// entries are skipped, and a null, empty or all-failing list ends in
			// InvalidCanException.
			String selectedCan = null;
			if (p.getCans() != null) {
				for (final String can : p.getCans()) {
					if (can == null) {
						continue;
					}
					try {
						PaceChannel.open(conn, can);
						selectedCan = can;
						break;
					}
					catch (final IOException e) {
						// A lost tag or closed connection stops the loop at once, since no later
						// CAN could be tried; any other failure counts as a wrong CAN.
						if (e instanceof TagLostException || !conn.isOpen()) {
							throw new IOCardException(CARD_LOST, e);
						}
						this.log.debug("PACE no establecido con un CAN: " + e.getMessage()); //$NON-NLS-1$
					}
				}
			}
			if (selectedCan == null) {
				throw new InvalidCanException("Ningun CAN ha abierto el canal PACE con la tarjeta"); //$NON-NLS-1$
			}

			String type = p.getKeyStoreType();
			MrtdCard mrtd = null;
			final DefaultCryptoHelper helper = new DefaultCryptoHelper();
			// Cleared before detection so that the model from an earlier load is not kept.
			this.card = null;
			this.store = null;
			try {
				// La TC-FNMT se reconoce en su constructor por el fichero de identificacion
				if (!KEYSTORE_TYPE_AVAILABLE.get(1).equals(type)) {
					try {
						final TcFnmtCard tcFnmt = new TcFnmtCard(conn, helper, p.getSignatureNotification());
						this.card = tcFnmt;
						mrtd = tcFnmt;
						type = KEYSTORE_TYPE_AVAILABLE.get(0);
					}
					catch (final InvalidCardException e) {
						if (type != null) {
							throw new IOException(e.getMessage(), e);
						}
					}
				}
				// Reached for a DNIe, either requested or detected; its certificates and key links
				// are read now, during the load.
				if (this.card == null) {
					this.store = new CardCertificateStore(conn, helper, p.getSignatureNotification());
					this.store.preloadCertificates();
					mrtd = new MrtdReader(conn);
					type = KEYSTORE_TYPE_AVAILABLE.get(1);
				}
			}
			catch (final IOException | RuntimeException e) {
				// A failure while the connection is closed is reported as a lost card; other
				// failures, runtime ones included, are rethrown unchanged.
				if (!conn.isOpen()) {
					throw new IOCardException(CARD_LOST, e);
				}
				throw e;
			}
			// Detection can finish without an exception after the tag has left the field, so the
			// connection is checked once more before the result is published.
			if (!conn.isOpen()) {
				throw new IOCardException(CARD_LOST, null);
			}
			// The parameter object doubles as output: callers read the CAN used, MRTD data,
			// detected type and open connection from it.
			p.setLoadResult(selectedCan, mrtd, type, conn);
		}

		private String[] aliases() {
			if (this.card != null) {
				return this.card.getAliases();
			}
			return this.store == null ? new String[0] : this.store.getPrivateKeyAliases();
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(Arrays.asList(aliases()));
		}

		@Override
		public boolean engineContainsAlias(final String alias) {
			return Arrays.asList(aliases()).contains(alias);
		}

		@Override
		public int engineSize() {
			return aliases().length;
		}

		/**
		 * Every listed alias counts as a key entry; certificate-only entries are never reported.
		 */
		@Override
		public boolean engineIsKeyEntry(final String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(final String alias) {
			return false;
		}

		@Override
		public Certificate engineGetCertificate(final String alias) {
			if (!engineContainsAlias(alias)) {
				return null;
			}
			return this.card != null ? this.card.getCertificate(alias) : this.store.getCertificate(alias);
		}

		/** Certificado del alias y, en [1], el de su emisor si esta en la tarjeta. */
		@Override
		public Certificate[] engineGetCertificateChain(final String alias) {
			final X509Certificate cert = (X509Certificate) engineGetCertificate(alias);
			if (cert == null) {
				return null;
			}
			// Candidate issuers are the TC-FNMT's unlinked certificates or all certificates of the
			// DNIe store. Example: a certificate issued by CN=CA and a card certificate whose
			// subject is CN=CA give {cert, ca}; with no match the chain has one element.
			final X509Certificate[] cas = this.card != null ? this.card.getUnlinkedCertificates() : this.store.getCertificates();
			if (cas != null) {
				for (final X509Certificate ca : cas) {
					if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						return new X509Certificate[] {cert, ca};
					}
				}
			}
			return new X509Certificate[] {cert};
		}

		@Override
		public Key engineGetKey(final String alias, final char[] password) throws UnrecoverableKeyException {
			if (!engineContainsAlias(alias)) {
				return null;
			}
			final PrivateKeyReference ref;
			try {
				ref = this.card != null ? this.card.getPrivateKey(alias) : this.store.getPrivateKey(alias);
			}
			catch (final CryptoCardException e) {
				// The card error is kept as the cause through initCause, since
				// UnrecoverableKeyException has no constructor taking one.
				final UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
				uke.initCause(e);
				throw uke;
			}
			// The modulus comes from the alias certificate, which must hold an RSA public key.
			final PublicKey pub = ((X509Certificate) engineGetCertificate(alias)).getPublicKey();
			return ref == null ? null : new DniePrivateKey(ref, ((RSAPublicKey) pub).getModulus());
		}

		@Override
		public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam) throws UnrecoverableKeyException {
			// The protection parameter is not used; an unknown alias gives null instead of an
			// entry.
			final PrivateKey key = (PrivateKey) engineGetKey(alias, null);
			return key == null ? null : new KeyStore.PrivateKeyEntry(key, engineGetCertificateChain(alias));
		}

		@Override
		public String engineGetCertificateAlias(final Certificate cert) {
			for (final String alias : aliases()) {
				if (cert.equals(engineGetCertificate(alias))) {
					return alias;
				}
			}
			return null;
		}

		@Override
		public Date engineGetCreationDate(final String alias) {
			return null;
		}

		@Override
		public void engineLoad(final InputStream stream, final char[] password) {
			throw new UnsupportedOperationException("El almacen se carga con un DnieLoadParameter"); //$NON-NLS-1$
		}

		@Override
		public void engineStore(final OutputStream stream, final char[] password) {
			throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
		}

		@Override
		public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
			throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
		}

		@Override
		public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
			throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
		}

		@Override
		public void engineSetCertificateEntry(final String alias, final Certificate cert) {
			throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
		}

		@Override
		public void engineDeleteEntry(final String alias) {
			throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
		}
	}

	/** Clave privada RSA de la tarjeta: solo una referencia, la clave no sale de la tarjeta. */
	public static final class DniePrivateKey implements RSAPrivateKey {

		private static final long serialVersionUID = 1L;

		private final transient PrivateKeyReference reference;
		private final BigInteger modulus;

		DniePrivateKey(final PrivateKeyReference reference, final BigInteger modulus) {
			this.reference = reference;
			this.modulus = modulus;
		}

		PrivateKeyReference getReference() {
			return this.reference;
		}

		@Override
		public BigInteger getModulus() {
			return this.modulus;
		}

		@Override
		public BigInteger getPrivateExponent() {
			throw new UnsupportedOperationException("La clave privada no sale de la tarjeta"); //$NON-NLS-1$
		}

		@Override
		public String getAlgorithm() {
			return "RSA"; //$NON-NLS-1$
		}

		@Override
		public String getFormat() {
			return null;
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}
	}

	/** Firma SHA256withRSA en la tarjeta: resumen SHA-256 en un DigestInfo DER, firmado como NONEwithRSA. */
	public static final class Sha256WithRsaSignature extends DnieSignature {
		/**
		 * The SHA-256 OID selects both the digest algorithm and the identifier written into the
		 * DigestInfo.
		 */
		public Sha256WithRsaSignature() {
			super(NISTObjectIdentifiers.id_sha256);
		}
	}

	/** Firma NONEwithRSA en la tarjeta (PKCS#1 v1.5 sobre los datos tal como llegan). */
	public static class DnieSignature extends SignatureSpi {

		private DniePrivateKey key = null;
		/**
		 * Every update is appended here and the whole buffer is signed at once, so memory grows
		 * with the amount of data signed.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/** Algoritmo de resumen de los datos, o <code>null</code> si llegan ya como se firman. */
		private final ASN1ObjectIdentifier digest;

		/**
		 * Public no-argument constructor the JCA uses for NONEwithRSA: no digest, the buffered
		 * bytes are sent as they are.
		 */
		public DnieSignature() {
			this(null);
		}

		DnieSignature(final ASN1ObjectIdentifier digest) {
			this.digest = digest;
		}

		@Override
		protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
			if (!(privateKey instanceof DniePrivateKey)) {
				throw new InvalidKeyException("La clave no es de la tarjeta"); //$NON-NLS-1$
			}
			this.key = (DniePrivateKey) privateKey;
			// Re-initialising discards any data left over from an unfinished signature.
			this.data.reset();
		}

		@Override
		protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("La tarjeta solo firma"); //$NON-NLS-1$
		}

		@Override
		protected void engineUpdate(final byte b) {
			this.data.write(b);
		}

		@Override
		protected void engineUpdate(final byte[] b, final int off, final int len) {
			this.data.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			final PrivateKeyReference ref = this.key.getReference();
			// The buffer is reset right after copying, so the same object can start a new
			// signature with the same key even if this one fails.
			byte[] toSign = this.data.toByteArray();
			this.data.reset();
			try {
				if (this.digest != null) {
					// The DigestInfo is the DER SEQUENCE of the algorithm identifier with NULL
					// parameters and the hash; for SHA-256 any input gives 51 bytes, 19 of header
					// and 32 of hash.
					toSign = new DigestInfo(new AlgorithmIdentifier(this.digest, DERNull.INSTANCE),
							MessageDigest.getInstance(this.digest.getId()).digest(toSign)).getEncoded(ASN1Encoding.DER);
				}
				// The reference's card picks the path: a DnieCard signs directly, anything else is
				// taken as a KeyStoreManager, which opens the PIN channel first.
				if (ref.getCard() instanceof DnieCard) {
					return ((DnieCard) ref.getCard()).sign(toSign, ref);
				}
				return ((KeyStoreManager) ref.getCard()).sign(toSign, ref);
			}
			catch (final CryptoCardException | IOException | NoSuchAlgorithmException e) {
				throw new SignatureException(e);
			}
		}

		@Override
		protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
			throw new SignatureException("La tarjeta solo firma"); //$NON-NLS-1$
		}

		@Override
		@Deprecated
		protected void engineSetParameter(final String param, final Object value) {
			throw new InvalidParameterException("Sin parametros"); //$NON-NLS-1$
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(final String param) {
			throw new InvalidParameterException("Sin parametros"); //$NON-NLS-1$
		}
	}
}
