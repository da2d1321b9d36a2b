/*
 * Drives NFCCommReaderFragment inside a HostActivity with the simulated card. open adds the
 * fragment with the CANs and keystore type as arguments and sets whether NFC is on; tap puts a
 * card in the field, dispatches a tag, waits for a closing event and returns the last event the
 * activity recorded. The tests then compare event sequences, error texts and what CANSpecDOStore
 * kept. removeCard clears the static card and PIN dialog after each test.
 */
package es.gob.torlelor.dniedroid.nfc;

import static es.gob.torlelor.dniedroid.nfc.HostActivity.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.PasswordUI;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;

/** El fragmento lector en la actividad de otra aplicaci&oacute;n, con la tarjeta simulada. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class NFCCommReaderFragmentTest {

	private HostActivity host;
	private NFCCommReaderFragment fragment;

	/**
	 * FEATURE_NFC is declared before the activity is built so getDefaultAdapter returns an adapter
	 * to shadow, and commitNow attaches the fragment at once, so its start-up events are already
	 * recorded when open returns.
	 */
	private ShadowNfcAdapter open(final boolean nfcOn, final String kstype, final String... cans) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		this.host = Robolectric.buildActivity(HostActivity.class).setup().get();
		final ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(this.host));
		nfc.setEnabled(nfcOn);
		this.fragment = new NFCCommReaderFragment();
		final Bundle args = new Bundle();
		args.putStringArray(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, cans);
		args.putString(NFCCommReaderFragment.KEYSTORETYPE_ARGUMENT_KEY_STRING, kstype);
		this.fragment.setArguments(args);
		this.host.getSupportFragmentManager().beginTransaction().add(this.fragment, "nfc").commitNow();
		return nfc;
	}

	private String tap(final SimulatedCard card, final ShadowNfcAdapter nfc) throws InterruptedException {
		SimulatedCard.setCurrent(card);
		// Events are cleared first so the returned last event belongs to this tap.
		this.host.events.clear();
		nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
		// A tap ends on any event starting with ERROR, NFC_TASK_FINISHED or FINAL_TASK_DONE;
		// waitFor fails the test if none appears.
		waitFor(() -> this.host.events.stream().anyMatch(e -> e.startsWith("ERROR") || e.startsWith("NFC_TASK_FINISHED") || e.startsWith("FINAL_TASK_DONE")));
		return this.host.events.get(this.host.events.size() - 1);
	}

	@After
	public void removeCard() {
		SimulatedCard.setCurrent(null);
		PasswordUI.setPasswordDialog(null);
	}

	@Test
	public void readsTheCardWithOneOfTheCansStoresItAndRunsTheFinalTask() throws Exception {
		// The first CAN does not match the card's 123456, so the read has to go on to the second
		// one.
		final ShadowNfcAdapter nfc = open(true, "DNIE", "111111", "123456");
		// With NFC on, opening the fragment puts the adapter in reader mode.
		assertTrue(nfc.isInReaderMode());
		final String[] aliases = new String[1];
		final boolean[] done = new boolean[1];
		// doFinalTask runs after the read and lists the aliases of the fragment's keystore;
		// finalTaskDone records that it completed.
		this.fragment.setFinalTask(new NFCCommReaderFragment.FinalTaskListener() {
			@Override
			public void doFinalTask() {
				try {
					aliases[0] = Collections.list(NFCCommReaderFragmentTest.this.fragment.getKeyStore().aliases()).toString();
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void finalTaskDone() {
				done[0] = true;
			}
		});

		assertEquals("FINAL_TASK_DONE", tap(new SimulatedCard(SimulatedCard.Type.DNIE, "ESPAÑOL ESPAÑOL", "CARMEN", "123456", "1234"), nfc));
		// A good read gives exactly this order of events.
		assertEquals(Arrays.asList("NFC_TASK_INIT", "NFC_TASK_UPDATE:" + this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_access),
				"NFC_TASK_DONE", "FINAL_TASK_INIT", "FINAL_TASK_DONE"), this.host.events);
		assertTrue(done[0]);
		assertTrue(aliases[0], aliases[0].contains("CARMEN (FIRMA)"));
		// The store holds an entry equal to a CANSpecDO with the CAN that worked.
		assertTrue(new CANSpecDOStore(this.host).contains(new CANSpecDO("123456", "", "")));
	}

	@Test
	public void reportsEachFailureWithItsOwnText() throws Exception {
		// NFC is off, so opening the fragment reports ENABLE_NFC_READER.
		final ShadowNfcAdapter nfc = open(false, "OTRO", "123456");
		assertTrue(this.host.events.contains("ENABLE_NFC_READER"));
		final SimulatedCard card = new SimulatedCard(SimulatedCard.Type.DNIE, "ESPAÑOL ESPAÑOL", "CARMEN", "123456", "1234");

		// This card's CAN 654321 is not among the arguments, so the PACE error text is reported.
		assertEquals("ERROR:" + this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_error_pace),
				tap(new SimulatedCard(SimulatedCard.Type.DNIE, "OTRO", "TITULAR", "654321", "1234"), nfc));
		// With no card the generic error is followed by the lost-card text on a new line.
		assertEquals("ERROR:" + this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_error) + System.lineSeparator()
				+ this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_error_lost), tap(null, nfc));

		// La app firma con el almac&eacute;n antes de guardar el CAN: PIN cancelado, PIN bloqueado
		this.host.onLoaded = ks -> {
			// Signing with the FIRMA key makes the card ask for the PIN inside getCanToStore,
			// before the CAN is saved.
			final Signature s = Signature.getInstance("NONEwithRSA", ks.getProvider());
			s.initSign((PrivateKey) ks.getKey("ESPAÑOL ESPAÑOL CARMEN (FIRMA)", null));
			s.update(new byte[20]);
			s.sign();
		};
		// A null answer makes the fragment report the cancelled text.
		answerPin(null);
		assertEquals("ERROR:" + this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_error) + System.lineSeparator()
				+ this.host.getString(es.dniedroidfnmt.R.string.lib_nfc_device_error_canceled), tap(card, nfc));
		// The dialog keeps answering the same wrong PIN, and the error carries ERROR_PIN_LOCKED
		// itself instead of a resource text.
		answerPin("0000");
		assertEquals("ERROR:" + NFCCommReaderFragment.ERROR_PIN_LOCKED, tap(card, nfc));
		// None of the failed taps saved a CAN.
		assertEquals(Collections.emptyList(), new CANSpecDOStore(this.host).getAll());

		// Tel&eacute;fono sin NFC: el fragmento da el error al abrirse y se quita sin caerse
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// With the hardware flag off, the new activity's fragment must report exactly one event,
		// an ERROR.
		final HostActivity noNfc = Robolectric.buildActivity(HostActivity.class).setup().get();
		noNfc.getSupportFragmentManager().beginTransaction().add(new NFCCommReaderFragment(), "nfc").commitNow();
		assertTrue(noNfc.events.toString(), noNfc.events.size() == 1 && noNfc.events.get(0).startsWith("ERROR"));
		// Removing the fragment afterwards must not throw.
		noNfc.getSupportFragmentManager().beginTransaction().remove(noNfc.getSupportFragmentManager().findFragmentByTag("nfc")).commitNow();
	}

	/** Di&aacute;logo de PIN que siempre responde lo mismo (null: el usuario cancela, como PasswordUI). */
	private static void answerPin(final String pin) {
		// Replaces the static dialog; confirmations are answered with 0.
		PasswordUI.setPasswordDialog(new DialogUIHandler() {
			@Override
			public int showConfirmDialog(final String message) {
				return 0;
			}

			@Override
			public char[] showPasswordDialog(final int retriesLeft) {
				return pin == null ? null : pin.toCharArray();
			}
		});
	}
}
