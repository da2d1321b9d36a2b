/*
 * Drives NFCCommunicationFragment inside HostActivity under Robolectric through its waiting,
 * reading, final-task and error states. open declares NFC, switches the adapter on or off, and
 * gives the fragment the CAN "123456" and an optional progress dialog before attaching it. tap
 * puts a simulated card in the field and waits until the host logs an event starting with the
 * given name. The first test checks the fragment's own views and progress bar; the second checks
 * the NFC-disabled prompt and the progress dialog.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static es.gob.torlelor.dniedroid.nfc.HostActivity.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.HostActivity;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;

/** Estados del fragmento de lectura en la actividad de otra aplicaci&oacute;n. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class NFCCommunicationFragmentTest {

	private HostActivity host;
	private NFCCommunicationFragment fragment;
	private ShadowNfcAdapter nfc;

	private void open(final boolean nfcOn, final ProgressDialogUI dialog) {
		// Declared before the activity is built, so NfcAdapter.getDefaultAdapter can return an
		// adapter to shadow.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		this.host = Robolectric.buildActivity(HostActivity.class).setup().get();
		this.nfc = shadowOf(NfcAdapter.getDefaultAdapter(this.host));
		this.nfc.setEnabled(nfcOn);
		this.fragment = new NFCCommunicationFragment();
		final Bundle args = new Bundle();
		args.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, "123456");
		this.fragment.setArguments(args);
		if (dialog != null) {
			this.fragment.setDialog(dialog, true);
		}
		this.host.nfcView = this.fragment;
		this.host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.fragment).commitNow();
		// Runs any work the attach posted to the main looper before the assertions read the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(final SimulatedCard card, final String last) throws InterruptedException {
		SimulatedCard.setCurrent(card);
		// Events are cleared first, so the wait only matches events from this tap.
		this.host.events.clear();
		this.nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
		waitFor(() -> this.host.events.stream().anyMatch(e -> e.startsWith(last)));
	}

	private String text(final View v) {
		// Views that are not visible read as null, so comparing with a string also checks
		// visibility.
		return v.getVisibility() == View.VISIBLE ? ((android.widget.TextView) v).getText().toString() : null;
	}

	@After
	public void removeCard() {
		SimulatedCard.setCurrent(null);
	}

	@Test
	public void showsWaitingReadingProgressAndErrorOnItsBar() throws Exception {
		open(true, null);
		// Held in an array so the anonymous listener can set the flag.
		final boolean[] finalDone = new boolean[1];
		this.fragment.setFinalTask(new NFCCommReaderFragment.FinalTaskListener() {
			@Override
			public void doFinalTask() {
				// Nada m&aacute;s que hacer tras la lectura
			}

			@Override
			public void finalTaskDone() {
				finalDone[0] = true;
			}
		});
		final ProgressBar bar = this.fragment.getView().findViewById(R.id.progressRead);
		assertEquals(this.host.getString(R.string.lib_nfc_device_close), text(this.fragment.descriptionView));
		assertEquals(View.VISIBLE, this.fragment.dnieImage.getVisibility());

		// Three events feed the bar: an init and an update from the reading, then the signature
		// start.
		this.fragment.updateInfo(NFC_callback_notify.NFC_TASK_INIT);
		this.fragment.updateInfo(NFC_callback_notify.NFC_TASK_UPDATE, "paso");
		this.fragment.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(this.host.getString(R.string.lib_process_title), text(this.fragment.titleView));
		assertEquals(this.host.getString(R.string.lib_sign_process_start), text(this.fragment.descriptionView));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Dos pasos de lectura y cinco de la tarea final, de 15 cada uno
		assertEquals(105, bar.getMax());
		// 30 is the two reading steps notified so far, 2 × 15.
		assertEquals(30, bar.getProgress());

		// Lectura real con tarea final: la barra vuelve para la tarea y se oculta al terminar
		tap(new SimulatedCard(SimulatedCard.Type.DNIE, "ESPAÑOL ESPAÑOL", "CARMEN", "123456", "1234"), "FINAL_TASK_DONE");
		// The final task ran and reported done. The bar is then hidden, yet filled to its max.
		assertTrue(finalDone[0]);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(bar.getMax(), bar.getProgress());
		// Finishing also hides the card picture that the idle screen shows.
		this.fragment.updateInfo(NFC_callback_notify.NFC_TASK_FINISHED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, this.fragment.dnieImage.getVisibility());

		// This card's CAN "654321" differs from the configured "123456". The reading fails with
		// the PACE error, and the result image and card picture show.
		tap(new SimulatedCard(SimulatedCard.Type.DNIE, "OTRO", "TITULAR", "654321", "1234"), "ERROR");
		assertEquals(this.host.getString(R.string.lib_nfc_device_error_pace), text(this.fragment.descriptionView));
		assertEquals(View.VISIBLE, this.fragment.resultImage.getVisibility());
		assertEquals(View.VISIBLE, this.fragment.dnieImage.getVisibility());
		// An ERROR carrying ERROR_PIN_LOCKED maps to the PIN-locked text instead.
		this.fragment.updateInfo(NFC_callback_notify.ERROR, NFCCommReaderFragment.ERROR_PIN_LOCKED);
		assertEquals(this.host.getString(R.string.lib_dni_password_error_pin_locked), text(this.fragment.descriptionView));
	}

	@Test
	public void asksForNfcThenShowsTheReadingOnTheProgressDialog() throws Exception {
		// The horizontal style gives the dialog a max and a progress value to check.
		final ProgressDialog progress = new ProgressDialog(RuntimeEnvironment.getApplication());
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		final ProgressDialogUI dialogUI = ProgressDialogUI.getBuilder(progress).build();
		open(false, dialogUI);
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(this.host.getString(R.string.lib_nfc_disabled_warn), shadowOf(ask).getMessage().toString());
		// Accepting the NFC-disabled prompt starts the wireless settings screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(this.host).getNextStartedActivity().getAction());

		this.nfc.setEnabled(true);
		// NFC is then switched on by the test, and a card with the matching CAN is read to the
		// end.
		tap(new SimulatedCard(SimulatedCard.Type.DNIE, "ESPAÑOL ESPAÑOL", "CARMEN", "123456", "1234"), "NFC_TASK_FINISHED");
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertFalse(progress.isShowing());
		// The max grows by two jumps over the default size, and the dismissed dialog is left at
		// one jump of progress.
		assertEquals(ProgressDialogUI.DEFAULT_MAX_PROGRESS_SIZE + 2 * ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE, progress.getMax());
		assertEquals(ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE, progress.getProgress());
	}
}
