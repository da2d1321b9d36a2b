/*
 * Exercises the DNIeKS keystore of DnieProvider under Robolectric, with ShadowCardIsoDep routing
 * card traffic to the SimulatedCard set as current. Each test puts a card in the field with
 * cardInField and loads the keystore through load with a list of CANs. It then checks aliases,
 * certificate chains, holder data or signatures. Signing goes through a replaced PIN dialog that
 * records what it is asked in asked and answers from the answers queue, while each signature
 * notification lands in notified. The card is removed after each test.
 */
package es.gob.ralmetro.jse.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static es.gob.torlelor.dniedroid.gui.SignatureNotification.sign_callback_notify.*;

import apdu.command.GetChallengeCommand;
import apdu.command.MseSetAtCommand;
import app.error.DataException;
import card.apdu.ResponseApdu;
import app.passport.MrzData;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;

/** The DNIeKS keystore of DnieProvider as Connect_nfc uses it, on the simulated card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class DnieProviderTest {

	/**
	 * One provider instance serves every test; the card behind it changes through
	 * SimulatedCard.setCurrent.
	 */
	private static final DnieProvider PROVIDER = new DnieProvider();

	/**
	 * Holds the retries passed to each PIN dialog, in order, with 100 marking the confirmation
	 * dialog.
	 */
	private final List<Integer> asked = new ArrayList<>();
	private final Deque<String> answers = new ArrayDeque<>();
	private final List<SignatureNotification.sign_callback_notify> notified = new ArrayList<>();
	/**
	 * Returned by the confirmation dialog. The tests treat 0 as accept and 1 as refuse.
	 */
	private int confirmAnswer = 0;

	@After
	public void removeCard() {
		// Leaves no card in the field for the next test.
		SimulatedCard.setCurrent(null);
	}

	private DnieLoadParameter load(final KeyStore ks, final String... cans) throws Exception {
		// The CANs are tried in the given order, and each signature notification state is appended
		// to notified.
		final DnieLoadParameter p = DnieLoadParameter.getBuilder(cans, ShadowNfcAdapter.createMockTag())
				.setSignatureNotification((state, message) -> this.notified.add(state)).build();
		ks.load(p);
		return p;
	}

	private KeyStore cardInField(final SimulatedCard.Type type, final String givenNames) throws Exception {
		// The tests rely on this card accepting CAN 123456 and PIN 1234.
		SimulatedCard.setCurrent(new SimulatedCard(type, "GARCIA PEREZ", givenNames, "123456", "1234"));
		return KeyStore.getInstance("DNIeKS", PROVIDER);
	}

	/** PIN dialog that records the retries it is shown and answers from the queue (null = cancel). */
	private void pinDialog() {
		PasswordUI.setPasswordDialog(new DialogUIHandler() {
			@Override
			public int showConfirmDialog(final String message) {
				asked.add(100);
				return confirmAnswer;
			}

			@Override
			public char[] showPasswordDialog(final int retriesLeft) {
				asked.add(retriesLeft);
				// An empty queue gives null, which the signing code turns into
				// CancelledOperationException.
				final String pin = answers.poll();
				return pin == null ? null : pin.toCharArray();
			}
		});
	}

	private static byte[] sign(final KeyStore ks, final String alias, final byte[] data) throws Exception {
		// No PIN is given here; the dialog asks for it during signing.
		final PrivateKey key = (PrivateKey) ks.getKey(alias, null);
		assertTrue(key instanceof RSAPrivateKey);
		// NONEwithRSA signs the bytes as given, so callers pass a ready digest.
		final Signature sig = Signature.getInstance("NONEwithRSA", ks.getProvider());
		sig.initSign(key);
		sig.update(data);
		return sig.sign();
	}

	@Test
	public void loadTriesTheCansInOrderAndGivesAliasesWithTheirChains() throws Exception {
		final KeyStore ks = cardInField(SimulatedCard.Type.DNIE, "JUAN");
		// The first CAN is wrong, so 123456 ends up selected.
		final DnieLoadParameter p = load(ks, "654321", "123456");

		assertEquals("123456", p.getSelectedCan());
		// Index 1 is the type every card but TCFNMT gives, as the last test also checks.
		assertEquals(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1), p.getKeyStoreType());
		assertTrue(p.getConnection().isOpen());
		assertEquals(new HashSet<>(Arrays.asList("GARCIA PEREZ JUAN (AUTENTICACION)", "GARCIA PEREZ JUAN (FIRMA)")),
				new HashSet<>(Collections.list(ks.aliases())));
		for (final String alias : Collections.list(ks.aliases())) {
			final X509Certificate[] chain = (X509Certificate[]) ks.getCertificateChain(alias);
			assertEquals(2, chain.length);
			// Each chain is leaf then issuer. verify throws if the leaf was not signed by the
			// second certificate's key.
			chain[0].verify(chain[1].getPublicKey());
			assertTrue(ks.getEntry(alias, null) instanceof KeyStore.PrivateKeyEntry);
		}

		// Reloading with only wrong CANs fails. With the card removed, loading fails with
		// IOCardException and the earlier connection ends up closed.
		assertThrows(InvalidCanException.class, () -> load(ks, "654321", "000000"));
		SimulatedCard.setCurrent(null);
		assertThrows(IOCardException.class, () -> load(ks, "123456"));
		assertTrue(!p.getConnection().isOpen());
	}

	/** Each card model signs through its PIN channel (the simulated card takes VERIFY and PSO only
	 * there), after the confirmation (100 in asked) and with every step notified. */
	@Test
	public void signingAsksThePinAgainWithTheRetriesLeftAndEndsCancelledOrBlocked() throws Exception {
		pinDialog();
		final byte[] data = MessageDigest.getInstance("SHA-256").digest("Some text to sign".getBytes());
		for (final SimulatedCard.Type type : SimulatedCard.Type.values()) {
			final KeyStore ks = cardInField(type, "JUAN");
			load(ks, "123456");
			final String alias = "GARCIA PEREZ JUAN (FIRMA)";
			this.asked.clear();
			this.notified.clear();
			// First a wrong PIN, then the right one.
			this.answers.addAll(Arrays.asList("0000", "1234"));

			final byte[] signature = sign(ks, alias, data);

			// Confirmation, then the first PIN dialog with -1, then a second one showing 2 retries
			// after the wrong PIN.
			assertEquals(Arrays.asList(100, -1, 2), this.asked);
			assertEquals(Arrays.asList(SIGNATURE_INIT, SIGNATURE_START, SIGNATURE_UPDATE, SIGNATURE_UPDATE, SIGNATURE_UPDATE, SIGNATURE_DONE), this.notified);
			// The signature is checked with BouncyCastle against the certificate's public key,
			// apart from the card's provider.
			final Signature verifier = Signature.getInstance("NONEwithRSA", new BouncyCastleProvider());
			verifier.initVerify(ks.getCertificate(alias).getPublicKey());
			verifier.update(data);
			assertTrue(type.name(), verifier.verify(signature));
		}

		final KeyStore ks = cardInField(SimulatedCard.Type.DNIE, "JUAN");
		load(ks, "123456");
		// Both queued PINs were used up in the loop, so the dialog returns null and signing is
		// cancelled.
		assertThrows(CancelledOperationException.class, () -> sign(ks, "GARCIA PEREZ JUAN (FIRMA)", data));

		this.asked.clear();
		this.answers.addAll(Arrays.asList("0000", "1111", "2222"));
		// Three wrong PINs: the dialogs show -1, 2 and 1, and the third failure ends in
		// DataException.
		assertThrows(DataException.class, () -> sign(ks, "GARCIA PEREZ JUAN (FIRMA)", data));
		assertEquals(Arrays.asList(100, -1, 2, 1), this.asked);

		// Signature not confirmed: cancelled before the PIN is asked
		this.asked.clear();
		this.confirmAnswer = 1;
		assertThrows(CancelledOperationException.class, () -> sign(ks, "GARCIA PEREZ JUAN (FIRMA)", data));
		assertEquals(Arrays.asList(100), this.asked);
	}

	@Test
	public void theCardRefusingTheTerminalsAuthenticationEndsTheSignatureBeforeThePin() throws Exception {
		pinDialog();
		for (final SimulatedCard.Type type : SimulatedCard.Type.values()) {
			final KeyStore ks = cardInField(type, "JUAN");
			load(ks, "123456");
			// Replaces the card's terminal key with a freshly generated RSA public key, so the
			// card refuses the terminal's authentication when the channel is opened.
			SimulatedCard.getCurrent().terminalKeyOverride = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
			this.asked.clear();

			final SignatureException e = assertThrows(SignatureException.class, () -> sign(ks, "GARCIA PEREZ JUAN (FIRMA)", new byte[20]));

			assertTrue(e.getMessage(), e.getCause() instanceof CryptoCardException && e.getMessage().contains("No se ha podido abrir el canal")
					&& e.getMessage().contains("Signature verification failed"));
			// No dialog was shown at all, not even the confirmation.
			assertEquals(Collections.emptyList(), this.asked);
		}
	}

	/** 61xx hands the rest of the answer on to GET RESPONSE; in PACE, 63Cx with more tries left
	 * lets MSE:SET AT go on. */
	@Test
	public void statusWordsThatAreNoErrorsLetTheCommandGoOn() throws Exception {
		final GetChallengeCommand challenge = new GetChallengeCommand();
		// The first answer carries 1 2 3 4 with 61 04. The GET RESPONSE (INS C0) that follows
		// returns 5 6 7 8 with 90 00, and the two data parts are joined.
		challenge.send(command -> new ResponseApdu(command.getIns() == 0xC0 ? new byte[] {5, 6, 7, 8, (byte) 0x90, 0} : new byte[] {1, 2, 3, 4, 0x61, 4}));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, challenge.getResponseData());

		// 63 C2 passes without an exception, while 63 C1 makes send throw IOException.
		new MseSetAtCommand(MseSetAtCommand.AuthenticationProtocol.PACE).send(command -> new ResponseApdu(new byte[] {0x63, (byte) 0xC2}));
		assertThrows(IOException.class, () -> new MseSetAtCommand(MseSetAtCommand.AuthenticationProtocol.PACE)
				.send(command -> new ResponseApdu(new byte[] {0x63, (byte) 0xC1})));
	}

	@Test
	public void aCardWithoutTheIdentificationFileIsNotLoaded() throws Exception {
		final KeyStore ks = cardInField(SimulatedCard.Type.TCFNMT, "JUAN");
		// Removes file 2F03 under 3F00 before loading.
		SimulatedCard.getCurrent().files.remove("3F00/2F03");

		final IllegalStateException e = assertThrows(IllegalStateException.class, () -> load(ks, "123456"));
		assertTrue(e.getMessage(), e.getMessage().contains("2F03"));
	}

	@Test
	public void holderNamesComeFromDataGroup1OfEitherCard() throws Exception {
		for (final SimulatedCard.Type type : SimulatedCard.Type.values()) {
			final DnieLoadParameter p = load(cardInField(type, "JUAN CARLOS"), "123456");
			// TCFNMT cards give keystore type 0 and the others type 1.
			assertEquals(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(type == SimulatedCard.Type.TCFNMT ? 0 : 1), p.getKeyStoreType());

			final MrzData mrz = p.getMrtdCardInfo().getDataGroup1();

			assertEquals("GARCIA PEREZ", mrz.getSurname());
			// The given names keep their inner space.
			assertEquals("JUAN CARLOS", mrz.getGivenNames());
		}
	}
}
