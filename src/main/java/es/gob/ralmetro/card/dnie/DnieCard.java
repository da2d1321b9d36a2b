package es.gob.ralmetro.card.dnie;

import apdu.command.ApduCommand;
import apdu.command.ExternalAuthenticateCommand;
import apdu.command.GetChallengeCommand;
import apdu.command.InternalAuthenticateCommand;
import apdu.command.MseSetAtCommand;
import apdu.command.MseSetDstCommand;
import apdu.command.PsoCommand;
import apdu.command.SelectFileCommand;
import apdu.command.VerifyCommand;
import app.error.ErrorCodeException;
import card.apdu.SecureChannel;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduConnectionException;
import es.gob.ralmetro.apdu.connection.secure.PaceChannel;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;
import es.gob.ralmetro.asn1.der.pkcs15.Cdf;
import es.gob.ralmetro.asn1.der.pkcs15.PrKdf;
import es.gob.ralmetro.card.CardFile;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.channel.CardSecureChannel.ChannelType;
import es.gob.ralmetro.card.exception.CardFileNotFoundException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.ralmetro.ui.passwordcallback.PasswordCallbackManager;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import lib.common.util.log.core.Logger;

import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Tarjeta con estructura PKCS#15 (DNIe y derivadas) accedida por APDU sobre el canal PACE. */
public abstract class DnieCard {

	/** Fichero de identificacion de la tarjeta. */
	public static final CardFile IDENTIFICATION_FILE_LOCATION = new CardFile("3F002F03"); //$NON-NLS-1$

	/** Certificado X.509 de la CA intermedia de componentes. */
	public static final CardFile COMPONENTS_CA_CERTIFICATE_LOCATION = new CardFile("3F006020"); //$NON-NLS-1$

	/** Certificado X.509 de la CA intermedia de componentes, leido por el almacen del DNIe. */
	public static final CardFile INTERMEDIATE_CA_CERTIFICATE_PATH = COMPONENTS_CA_CERTIFICATE_LOCATION;

	static final CardFile MASTER_FILE = new CardFile("3F00"); //$NON-NLS-1$
	public static final CardFile CDF_LOCATION = new CardFile("3F0050156004"); //$NON-NLS-1$
	public static final CardFile PRKDF_LOCATION = new CardFile("3F0050156001"); //$NON-NLS-1$

	/** Bytes que se piden en cada READ BINARY. */
	private static final int READ_CHUNK = 0xDF;

	/** P1 del READ BINARY del certificado de componente de la tarjeta (0x80 | SFI 0x10). */
	public static final int CARD_CERTIFICATE_SFI = 0x90;

	/** Mensaje con el que se pide confirmar cada firma. */
	private static final String CONFIRM_MESSAGE = "Se va a firmar con la clave privada del DNIe."; //$NON-NLS-1$

	/**
	 * One shared generator supplies RND.IFD, K.IFD and PRND for every channel. SecureRandom may be
	 * used from several threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	protected final ApduConnection apduConnection;
	protected final CryptoHelper cryptoHelper;
	/**
	 * openPinChannel uses this value. If it is still null at that point, the NullPointerException
	 * is caught there and reported as an invalid card certificate.
	 */
	protected X509Certificate intermediateCaCertificate = null;
	protected final Logger log = new Logger("es.gob.ralmetro.DnieCard"); //$NON-NLS-1$
	/** Receptor de los avisos de firma de las claves de la tarjeta. */
	protected final SignatureNotification signatureNotification;

	protected DnieCard(final ApduConnection conn, final CryptoHelper cp, final SignatureNotification sn) {
		this.apduConnection = conn;
		this.cryptoHelper = cp;
		this.signatureNotification = sn;
	}

	/** Lee el CDF y el PrKDF, con los certificados completos. */
	protected void preloadCertificates() throws IOException {
		// The files are read one after the other, so a failure reading the CDF stops before the
		// PrKDF is selected.
		loadCertificates(new Cdf(selectAndReadFile(CDF_LOCATION)), true);
		loadPrivateKeys(new PrKdf(selectAndReadFile(PRKDF_LOCATION)));
	}

	protected void selectMasterFile() throws IOException {
		selectFileByLocation(MASTER_FILE, this.apduConnection);
	}

	/** Selecciona un fichero por su ruta.
	 * @return Tamano del fichero segun su FCP, o 0 si no lo indica. */
	public static int selectFileByLocation(final CardFile location, final ApduConnection conn) throws IOException {
		// Each FID of the path is selected in turn, and only the FCP of the last SELECT is kept.
		byte[] fcp = null;
		for (final byte[] fid : location.getFileIds()) {
			try {
				fcp = conn.send(new SelectFileCommand(SelectFileCommand.SelectMode.BY_ID, fid));
			}
			catch (final ApduConnectionException e) {
				// Connection errors pass through unchanged, so they are never turned into
				// CardFileNotFoundException.
				throw e;
			}
			catch (final IOException e) {
				// A missing file is recognised only by "0x6A82" in the message. The exception
				// names the FID that failed, not the whole path.
				if (e.getMessage() != null && e.getMessage().contains("0x6A82")) { //$NON-NLS-1$
					throw new CardFileNotFoundException(fid);
				}
				throw e;
			}
		}
		// FCP: 62 L (80 02 tamano) ...
		if (fcp != null) {
			// Walks the FCP TLVs after the 62 tag and its one-byte length, with short-form
			// lengths. Example: 62 0A 80 02 01 2C gives tag 80 at i = 2 and a size of 0x012C =
			// 300.
			for (int i = 2; i + 3 < fcp.length; i += 2 + (fcp[i + 1] & 0xFF)) {
				// The first two value bytes of tag 80 or 81 are taken as a big-endian size,
				// whatever length the TLV declares.
				if (fcp[i] == (byte) 0x80 || fcp[i] == (byte) 0x81) {
					return ((fcp[i + 2] & 0xFF) << 8) | (fcp[i + 3] & 0xFF);
				}
			}
		}
		// 0 makes readSelectedFile read until a short or empty answer.
		return 0;
	}

	/** Lee el contenido del fichero seleccionado con READ BINARY.
	 * @param size Tamano del fichero; con 0 se lee hasta que la tarjeta no devuelve mas datos. */
	public static byte[] readSelectedFile(final int size, final ApduConnection conn) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		while (size == 0 || offset < size) {
			// With a size of 500 the reads ask for 223, 223 and 54 bytes.
			final int le = size == 0 ? READ_CHUNK : Math.min(READ_CHUNK, size - offset);
			// The offset is split into P1 (high byte) and P2 (low byte).
			final byte[] chunk = conn.send(ApduCommand.create(new SecureChannel(0x00, 0xB0, offset >> 8, offset & 0xFF, null, le), "ReadBinary")); //$NON-NLS-1$
			if (chunk == null || chunk.length == 0) {
				break;
			}
			out.write(chunk);
			// The offset advances by the bytes actually returned, not by the Le requested.
			offset += chunk.length;
			// A short answer ends the file. With size 0, a file whose length is a multiple of 223
			// needs one more READ BINARY, which must come back empty or fail.
			if (chunk.length < le) {
				break;
			}
		}
		return out.toByteArray();
	}

	/** Selecciona un fichero por su ruta y lee su contenido. */
	public static byte[] readFile(final CardFile location, final ApduConnection conn) throws IOException {
		return readSelectedFile(selectFileByLocation(location, conn), conn);
	}

	protected byte[] readFileContent(final CardFile file) throws IOException {
		return readFile(file, this.apduConnection);
	}

	protected byte[] selectAndReadFile(final CardFile location) throws IOException {
		return readFile(location, this.apduConnection);
	}

	protected byte[] uncompressCertificate(final byte[] data) throws IOException {
		return decompress(data);
	}

	/** Descomprime un certificado tal como se guarda en la tarjeta: tamano descomprimido y tamano
	 * comprimido (4 bytes cada uno, little endian) seguidos del flujo ZLIB. Un certificado DER sin
	 * comprimir (SEQUENCE con longitud en dos bytes, 30 82) se devuelve tal cual: el primer byte
	 * solo no basta, pues el tamano descomprimido tambien puede empezar por 0x30. */
	public static byte[] decompress(final byte[] data) throws IOException {
		// Both bytes are checked because a little-endian size can also start with 0x30.
		if (data.length > 1 && data[0] == 0x30 && data[1] == (byte) 0x82) {
			return data;
		}
		if (data.length < 8) {
			throw new IOException("Certificado comprimido demasiado corto"); //$NON-NLS-1$
		}
		// Only the uncompressed size is used; bytes 4 to 7 are skipped. Example: 00 04 00 00 gives
		// 1024.
		final int size = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
		final Inflater inflater = new Inflater();
		inflater.setInput(data, 8, data.length - 8);
		final byte[] out = new byte[size];
		try {
			// inflate stops when out is full, so extra output is ignored. A stream that yields
			// fewer bytes than the declared size is rejected.
			if (inflater.inflate(out) != size) {
				throw new IOException("El certificado descomprimido no tiene el tamano indicado"); //$NON-NLS-1$
			}
		}
		catch (final DataFormatException e) {
			throw new IOException("No se ha podido descomprimir el certificado: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			// Releases the native zlib state on every path.
			inflater.end();
		}
		return out;
	}

	/** MSE:SET DST con la referencia de la clave publica con la que la tarjeta verificara el
	 * siguiente certificado CV. */
	public static void setPublicKeyForVerification(final byte[] keyRef, final ApduConnection conn) throws SecureChannelException {
		try {
			final MseSetDstCommand mse = new MseSetDstCommand(MseSetDstCommand.DstType.DST_V);
			mse.setPublicKey(keyRef);
			conn.send(mse);
		}
		catch (final IOException e) {
			throw new SecureChannelException("No se ha podido seleccionar la clave publica: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** PSO: VERIFY CERTIFICATE de un certificado CV. */
	public static void verifyCvCertificate(final byte[] cvCertificate, final ApduConnection conn) throws SecureChannelException {
		try {
			final PsoCommand pso = new PsoCommand(PsoCommand.PsoOperation.Verify_Certificate, false);
			pso.setData(cvCertificate);
			conn.send(pso);
		}
		catch (final IOException e) {
			throw new SecureChannelException("La tarjeta no ha verificado el certificado: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	protected void setPublicKeyToVerification(final byte[] keyRef) throws IOException {
		setPublicKeyForVerification(keyRef, this.apduConnection);
	}

	protected void verifyCertificate(final byte[] cvCertificate) throws ApduConnectionException {
		verifyCvCertificate(cvCertificate, this.apduConnection);
	}

	/** Lee un fichero por su identificador corto (P1 = 0x80 | SFI en el primer READ BINARY). */
	public static byte[] readFileByShortId(final int sfi, final ApduConnection conn) throws ApduConnectionException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// With P1 = 0x80 | SFI, this READ BINARY also selects the file (ISO 7816-4). The
			// following reads address the same file by offset from P1/P2.
			byte[] chunk = conn.send(ApduCommand.create(new SecureChannel(0x00, 0xB0, sfi, 0x00, null, READ_CHUNK), "ReadBinary")); //$NON-NLS-1$
			while (chunk != null && chunk.length > 0) {
				out.write(chunk);
				if (chunk.length < READ_CHUNK) {
					break;
				}
				chunk = conn.send(ApduCommand.create(new SecureChannel(0x00, 0xB0, out.size() >> 8, out.size() & 0xFF, null, READ_CHUNK), "ReadBinary")); //$NON-NLS-1$
			}
			return out.toByteArray();
		}
		catch (final ApduConnectionException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new ApduConnectionException(e.getMessage(), e);
		}
	}

	/** MSE:SET AT con la referencia de la clave de terminal con la que se abre el canal. */
	public static void selectTerminalKey(final byte[] keyRef, final ApduConnection conn) throws IOException {
		final MseSetAtCommand mse = new MseSetAtCommand(MseSetAtCommand.AuthenticationProtocol.TerminalAuthentication);
		mse.setCredential(keyRef);
		conn.send(mse);
	}

	/** Autenticacion de dispositivos con intercambio de claves (CWA 14890-1), con la clave de
	 * terminal ya seleccionada. La tarjeta se autentica (INTERNAL AUTHENTICATE con RND.IFD y el
	 * numero de serie del terminal) con la clave de su certificado de componente, que se verifica
	 * con la CA intermedia; el terminal se autentica (GET CHALLENGE y EXTERNAL AUTHENTICATE) con su
	 * clave privada de canal. Cada parte firma 6A || PRND || K || SHA-1(PRND || K || RND || SN) || BC
	 * (ISO/IEC 9796-2), se queda con el menor de la firma y su complemento al modulo y lo cifra con
	 * la clave publica de la otra. Las claves de sesion salen de K.ICC xor K.IFD y el contador de
	 * RND.ICC || RND.IFD; el canal de PIN queda abierto en la conexion, dentro de PACE.
	 * @param intermediateCa Certificado de la CA intermedia de componentes, ya verificado.
	 * @param cardCertificate Certificado de componente de la tarjeta.
	 * @param terminalKey Clave privada de canal del terminal.
	 * @param terminalSerial Numero de serie del terminal (SN.IFD). */
	public static void openPinChannel(final ApduConnection conn, final X509Certificate intermediateCa, final byte[] cardCertificate,
			final RSAPrivateKey terminalKey, final byte[] terminalSerial) throws IOException {
		final RSAPublicKey cardKey;
		final byte[] cardSerial;
		try {
			final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cardCertificate)); //$NON-NLS-1$
			cert.verify(intermediateCa.getPublicKey());
			cardKey = (RSAPublicKey) cert.getPublicKey();
			// The serial is padded to exactly 8 bytes. A serial longer than 8 bytes throws
			// IllegalArgumentException, which is reported below as an invalid certificate.
			cardSerial = BigIntegers.asUnsignedByteArray(8, cert.getSerialNumber());
		}
		catch (final GeneralSecurityException | RuntimeException e) {
			throw new SecureChannelException("El certificado de componente de la tarjeta no es valido", e); //$NON-NLS-1$
		}
		final byte[] rndIfd = new byte[8];
		RANDOM.nextBytes(rndIfd);
		// The card's answer is first opened with the terminal private key, giving the card's
		// signature (or its complement).
		final BigInteger sigMin = new BigInteger(1, conn.send(new InternalAuthenticateCommand(rndIfd, terminalSerial)))
				.modPow(terminalKey.getPrivateExponent(), terminalKey.getModulus());
		BigInteger message = sigMin.modPow(cardKey.getPublicExponent(), cardKey.getModulus());
		// A last byte other than BC means the card sent N - SIG, so the complement modulo the card
		// modulus is taken.
		if ((message.intValue() & 0xFF) != 0xBC) {
			message = cardKey.getModulus().subtract(message);
		}
		// BigInteger drops leading zeros, so the message is padded back to the card modulus length
		// before it is checked.
		final byte[] kIcc = authenticationKey(BigIntegers.asUnsignedByteArray(size(cardKey.getModulus()), message), rndIfd, terminalSerial);

		// RND.ICC is requested only after the card has authenticated, and it goes into the
		// terminal's signed message.
		final byte[] rndIcc = conn.send(new GetChallengeCommand());
		// 32 bytes, to match the 32-byte K.ICC taken by authenticationKey for the XOR below.
		final byte[] kIfd = new byte[32];
		RANDOM.nextBytes(kIfd);
		final BigInteger n = terminalKey.getModulus();
		final BigInteger signature = new BigInteger(1, authenticationMessage(kIfd, rndIcc, cardSerial, size(n))).modPow(terminalKey.getPrivateExponent(), n);
		// The smaller of the signature and n minus the signature is sent, encrypted with the card
		// key and padded to the card modulus length.
		conn.send(new ExternalAuthenticateCommand(BigIntegers.asUnsignedByteArray(size(cardKey.getModulus()),
				signature.min(n.subtract(signature)).modPow(cardKey.getPublicExponent(), cardKey.getModulus()))));
		final byte[] secret = new byte[32];
		for (int i = 0; i < secret.length; i++) {
			secret[i] = (byte) (kIcc[i] ^ kIfd[i]);
		}
		// The counter seed is RND.ICC followed by RND.IFD, in that order.
		conn.setPinChannel(PaceChannel.withSecret(secret, org.bouncycastle.util.Arrays.concatenate(rndIcc, rndIfd)));
	}

	private static int size(final BigInteger modulus) {
		// Byte length of the modulus; for 1024 bits this is 128.
		return (modulus.bitLength() + 7) / 8;
	}

	private static byte[] sha1(final byte[]... parts) {
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			for (final byte[] p : parts) {
				md.update(p);
			}
			return md.digest();
		}
		catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Mensaje de autenticacion del tamano indicado: 6A || PRND || K || SHA-1(PRND || K || RND || SN) || BC. */
	private static byte[] authenticationMessage(final byte[] k, final byte[] rnd, final byte[] sn, final int size) {
		// The 22 fixed bytes are 6A, the 20-byte SHA-1 and BC. Example: 128 - 22 - 32 = 74 bytes
		// of PRND, so the message is exactly size bytes long.
		final byte[] prnd = new byte[size - 22 - k.length];
		RANDOM.nextBytes(prnd);
		return org.bouncycastle.util.Arrays.concatenate(new byte[] {0x6A}, prnd, k,
				org.bouncycastle.util.Arrays.append(sha1(prnd, k, rnd, sn), (byte) 0xBC));
	}

	/** Comprueba el mensaje de autenticacion de la tarjeta y devuelve su K.ICC (32 bytes). */
	private static byte[] authenticationKey(final byte[] message, final byte[] rnd, final byte[] sn) throws SecureChannelException {
		// The SHA-1 sits just before the final BC. With 128 bytes, PRND is at 1..74, K.ICC at
		// 75..106 and the hash at 107..126.
		final int hash = message.length - 21;
		// The hash covers PRND || K.ICC, then RND.IFD and SN.IFD. isEqual compares without
		// stopping at the first differing byte.
		if (message[0] != 0x6A || message[message.length - 1] != (byte) 0xBC || !MessageDigest.isEqual(Arrays.copyOfRange(message, hash, hash + 20), sha1(Arrays.copyOfRange(message, 1, hash), rnd, sn))) {
			throw new SecureChannelException("La tarjeta no se ha autenticado en el canal de PIN", null); //$NON-NLS-1$
		}
		return Arrays.copyOfRange(message, hash - 32, hash);
	}

	/** Envia el aviso de firma indicado, si hay receptor. */
	public static void notify(final SignatureNotification sn, final SignatureNotification.sign_callback_notify state) {
		if (sn != null) {
			sn.doNotify(state, null);
		}
	}

	/** Envia una instruccion sin datos y devuelve los de su respuesta. */
	protected byte[] sendInstruction(final int ins) throws ApduConnectionException {
		try {
			// P1, P2 and Le are all 0.
			return this.apduConnection.send(ApduCommand.create(new SecureChannel(0x00, ins, 0x00, 0x00, null, 0), "Instruction")); //$NON-NLS-1$
		}
		catch (final ApduConnectionException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new ApduConnectionException(e.getMessage(), e);
		}
	}

	/** Abre el canal de PIN o de usuario con la tarjeta antes de una firma: verificacion de la CA
	 * de componentes, cadena de certificados CV con MSE:SET y PSO: VERIFY CERTIFICATE, seleccion de
	 * la clave de terminal, instruccion 0x90, seleccion de la aplicacion y autenticacion mutua
	 * ({@link #openPinChannel}).
	 * @param channelType Canal (PIN o USER).
	 * @param reopen No se usa: el canal se establece en cada llamada. */
	protected void openSecureChannel(final ChannelType channelType, final boolean reopen) throws CryptoCardException {
		notify(this.signatureNotification, SignatureNotification.sign_callback_notify.SIGNATURE_INIT);
		try {
			// Steps must run in this order. openPinChannel needs intermediateCaCertificate to be
			// set by then, and the card must be selected by AID first.
			verifyComponentsCa();
			verifyChain(channelType);
			selectTerminalKey(getKeyReference(channelType), this.apduConnection);
			// The result is not used.
			getMutualAuthResult();
			this.apduConnection.send(new SelectFileCommand(SelectFileCommand.SelectMode.BY_NAME, getAid()));
			// The terminal key reference is also passed as SN.IFD, so it goes into the hashes of
			// both authentication messages.
			openPinChannel(this.apduConnection, this.intermediateCaCertificate, readFileByShortId(CARD_CERTIFICATE_SFI, this.apduConnection),
					getRsaPrivateKey(channelType), getKeyReference(channelType));
		}
		catch (final IOException e) {
			throw new CryptoCardException("No se ha podido abrir el canal " + channelType + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Verifica el PIN y firma los datos con la clave indicada.
	 * @param withoutPin No se usa: el PIN se pide siempre.
	 * @param decrypt No se usa: solo se firma. */
	protected byte[] signOperation(final byte[] data, final PrivateKeyReference key, final boolean withoutPin, final boolean decrypt) throws CryptoCardException {
		return computeSignature(this.apduConnection, key, data);
	}

	/** En el canal de PIN abierto, pide confirmar la firma y el PIN con el {@link DialogUIHandler}
	 * registrado (de nuevo, con los intentos restantes, si es incorrecto), lo verifica y firma con
	 * PSO: COMPUTE DIGITAL SIGNATURE tras MSE:SET DST; al terminar cierra el canal de PIN. La firma
	 * no confirmada o el PIN cancelado salen como {@link CancelledOperationException}, un PIN
	 * bloqueado como {@link app.error.DataException} y un MAC no valido como el canal que no se abre. */
	public static byte[] computeSignature(final ApduConnection conn, final PrivateKeyReference key, final byte[] data) throws CryptoCardException {
		// The dialog is checked inside the try, so the finally still clears the PIN channel when
		// none is registered.
		final DialogUIHandler dialog = PasswordCallbackManager.getDialogUIHandler();
		final SignatureNotification sn = key.getSignatureNotification();
		try {
			if (dialog == null) {
				throw new CryptoCardException("No hay dialogo de PIN registrado"); //$NON-NLS-1$
			}
			notify(sn, SignatureNotification.sign_callback_notify.SIGNATURE_START);
			// Any result other than 0 counts as not confirmed.
			if (dialog.showConfirmDialog(CONFIRM_MESSAGE) != 0) {
				throw new CancelledOperationException();
			}
			notify(sn, SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);
			// -1 marks the first prompt, with no failed attempt yet. Later prompts show the
			// retries left as reported by the card.
			int retries = -1;
			while (true) {
				final char[] pin = dialog.showPasswordDialog(retries);
				if (pin == null) {
					throw new CancelledOperationException();
				}
				// The PIN is sent as UTF-8 bytes, and the char array is wiped once it has been
				// encoded.
				final byte[] pinBytes = new String(pin).getBytes(StandardCharsets.UTF_8);
				Arrays.fill(pin, '\0');
				final VerifyCommand verify = new VerifyCommand(VerifyCommand.VerifyType.PIN, false);
				verify.setData(pinBytes);
				try {
					conn.send(verify);
					break;
				}
				catch (final ErrorCodeException e) {
					retries = e.getRetriesLeft();
				}
			}
			notify(sn, SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);
			// DST_C with the key ID selects the signing key before the PSO.
			final MseSetDstCommand mse = new MseSetDstCommand(MseSetDstCommand.DstType.DST_C);
			mse.setKeyReference(key.getKeyId());
			conn.send(mse);
			notify(sn, SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE);
			final PsoCommand pso = new PsoCommand(PsoCommand.PsoOperation.Compute_Digital_Signature, false);
			pso.setData(data);
			final byte[] signature = conn.send(pso);
			notify(sn, SignatureNotification.sign_callback_notify.SIGNATURE_DONE);
			return signature;
		}
		catch (final SecureChannelException e) {
			throw new CryptoCardException("No se ha podido abrir el canal de PIN: " + e.getMessage(), e); //$NON-NLS-1$
		}
		catch (final IOException e) {
			throw new CryptoCardException("Error en la firma con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			// Runs on every exit, including success and cancel, so each signature needs
			// openSecureChannel again.
			conn.setPinChannel(null);
		}
	}

	protected abstract void loadPrivateKeys(PrKdf prKdf);

	protected abstract void loadCertificates(Cdf cdf, boolean verify);

	public abstract byte[] verifyChain(ChannelType channelType) throws ApduConnectionException;

	public abstract byte[] getMutualAuthResult() throws ApduConnectionException;

	public abstract String[] getAliases();

	public abstract byte[] getAid();

	public abstract PrivateKeyReference getPrivateKey(String alias) throws CryptoCardException;

	public abstract byte[] getKeyReference(ChannelType channelType);

	public abstract void verifyComponentsCa() throws IOException;

	public abstract X509Certificate getCertificate(String alias);

	public abstract X509Certificate[] getUnlinkedCertificates();

	public abstract byte[] sign(byte[] data, PrivateKeyReference key) throws CryptoCardException;

	public abstract RSAPrivateKey getRsaPrivateKey(ChannelType channelType);
}
