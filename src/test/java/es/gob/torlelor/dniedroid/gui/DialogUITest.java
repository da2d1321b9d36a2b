/*
 * Exercises the library's PIN, signature and certificate dialogs from worker threads under
 * Robolectric. ask starts a call on a new thread and waits until a newer dialog is showing,
 * checking that the call is still blocked. answer clicks a button on the latest dialog, idles the
 * main looper and collects the worker's result. The first test covers PIN prompts, the remembered
 * PIN, signing with a simulated card and a dialog that cannot be built; the second covers choosing
 * or cancelling a certificate and the no-certificate alert. removeCard resets the card and
 * PasswordUI's static settings after each test.
 */
package es.gob.torlelor.dniedroid.gui;

import static es.gob.torlelor.dniedroid.nfc.HostActivity.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.torlelor.dniedroid.nfc.HostActivity;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;

/** Di&aacute;logos de PIN, firma y certificados pedidos desde un hilo de trabajo de otra app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class DialogUITest {

	/**
	 * A fresh host activity for each test instance, brought to the resumed state by setup.
	 */
	private final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

	/** Lanza la petici&oacute;n en un hilo de trabajo y espera a que su di&aacute;logo se muestre. */
	private <T> FutureTask<T> ask(final Callable<T> call) throws InterruptedException {
		// The dialog shown before the call is kept, so the wait only matches a dialog opened by
		// this call. Before the first dialog it is null.
		final AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		final FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		// Confirms the worker is waiting on the dialog and has not returned early.
		assertFalse(task.isDone());
		return task;
	}

	private static <T> T answer(final FutureTask<T> task, final int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the main-thread work queued by the click, then waits up to 10 seconds for the
		// worker's result.
		shadowOf(Looper.getMainLooper()).idle();
		return task.get(10, TimeUnit.SECONDS);
	}

	@After
	public void removeCard() {
		SimulatedCard.setCurrent(null);
		PasswordUI.setPasswordDialog(null);
		// Undoes the setBackgroundResource(0) made in the first test, since PasswordUI keeps that
		// setting statically.
		PasswordUI.setBackgroundResource(-1);
	}

	@Test
	public void pinAndSignatureDialogsBlockTheWorkerUntilAnswered() throws Exception {
		final PasswordUI ui = new PasswordUI(this.host, true);
		// With two tries left, the message is the n-tries string with #NUMBER replaced by "2".
		FutureTask<char[]> pin = ask(() -> ui.showPasswordDialog(2));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(this.host.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", "2"), shadowOf(dialog).getMessage().toString());
		final CheckBox show = dialog.findViewById(R.id.checkBoxShow);
		final EditText edit = dialog.findViewById(R.id.password_edit);
		// Clicking Show turns the field into visible text and relabels the box with the hide
		// string.
		show.performClick();
		assertEquals(HideReturnsTransformationMethod.getInstance(), edit.getTransformationMethod());
		assertEquals(this.host.getString(R.string.lib_psswd_dialog_hide), show.getText().toString());
		edit.setText("1234");
		assertArrayEquals("1234".toCharArray(), answer(pin, DialogInterface.BUTTON_POSITIVE));
		// Sin intentos indicados se usa el PIN recordado, sin di&aacute;logo
		assertArrayEquals("1234".toCharArray(), ui.showPasswordDialog(-1));

		// With one try left, the one-left message is shown instead. Cancelling returns null rather
		// than a PIN.
		pin = ask(() -> ui.showPasswordDialog(1));
		assertEquals(this.host.getString(R.string.lib_dni_password_msg_one_left), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(null, answer(pin, DialogInterface.BUTTON_NEGATIVE));

		// La firma con el DNIe pide confirmarla: cancelada no firma; confirmada firma con el PIN recordado
		final KeyStore ks = cardKeyStore();
		PasswordUI.setPasswordDialog(ui);
		final String alias = "ESPAÑOL ESPAÑOL CARMEN (FIRMA)";
		final Callable<byte[]> sign = () -> {
			// NONEwithRSA signs the 20 zero bytes as given, without hashing, so the verifier below
			// uses the same scheme on the same input.
			final Signature s = Signature.getInstance("NONEwithRSA", ks.getProvider());
			// No password is passed to getKey; signing relies on the dialog installed through
			// setPasswordDialog.
			s.initSign((PrivateKey) ks.getKey(alias, null));
			s.update(new byte[20]);
			return s.sign();
		};
		final FutureTask<byte[]> cancelled = ask(sign);
		assertEquals(this.host.getString(R.string.lib_psswd_dialog_signature_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// Cancelling the confirmation makes the worker throw CancelledOperationException, which
		// FutureTask.get wraps in ExecutionException.
		final ExecutionException e = assertThrows(ExecutionException.class, () -> answer(cancelled, DialogInterface.BUTTON_NEGATIVE));
		assertTrue(e.getCause() instanceof CancelledOperationException);
		final Signature verifier = Signature.getInstance("NONEwithRSA", new BouncyCastleProvider());
		verifier.initVerify(ks.getCertificate(alias).getPublicKey());
		verifier.update(new byte[20]);
		// The confirmed signature is checked with a separate provider against the certificate's
		// public key.
		assertTrue(verifier.verify(answer(ask(sign), DialogInterface.BUTTON_POSITIVE)));

		// Un di&aacute;logo que no se puede crear (fondo 0, que no existe) cuenta como cancelado
		PasswordUI.setBackgroundResource(0);
		// Started without ask because no dialog ever shows, so the worker has to return on its
		// own.
		final FutureTask<char[]> unbuilt = new FutureTask<>(() -> ui.showPasswordDialog(2));
		new Thread(unbuilt).start();
		waitFor(unbuilt::isDone);
		// null is the same result a cancelled prompt gives.
		assertEquals(null, unbuilt.get());
	}

	private static KeyStore cardKeyStore() throws Exception {
		// The same "123456" is given to the card and to the load parameters, with the mock tag as
		// the transport.
		SimulatedCard.setCurrent(new SimulatedCard(SimulatedCard.Type.DNIE, "ESPAÑOL ESPAÑOL", "CARMEN", "123456", "1234"));
		final KeyStore ks = KeyStore.getInstance("DNIeKS", new DnieProvider());
		ks.load(DnieLoadParameter.getBuilder(new String[] {"123456"}, ShadowNfcAdapter.createMockTag()).build());
		return ks;
	}

	@Test
	public void certificateChoiceReturnsTheIndexAndTheAlertWaitsForOk() throws Exception {
		final KeyStore ks = cardKeyStore();
		// Certificates are collected in alias enumeration order; the test then checks that row 1
		// shows the CN of certs[1].
		final X509Certificate[] certs = new X509Certificate[ks.size()];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = (X509Certificate) ks.getCertificate(java.util.Collections.list(ks.aliases()).get(i));
		}
		final CertificateUI ui = new CertificateUI(this.host);

		final FutureTask<Integer> choice = ask(() -> ui.showCertificateSelectionDialog(certs));
		final ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.certificateList);
		// populateItems builds the list's child views, so row 1 can be read and clicked.
		shadowOf(list).populateItems();
		final TextView second = list.getChildAt(1).findViewById(R.id.certItem);
		// The row text must be the CN value from the certificate subject, and the message shows
		// the subject if it is not.
		assertTrue(second.getText().toString(), certs[1].getSubjectX500Principal().getName().contains("CN=" + second.getText() + ""));
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking row 1 returns index 1 to the waiting worker.
		assertEquals(Integer.valueOf(1), choice.get(10, TimeUnit.SECONDS));
		// Cancelada la siguiente vez: ninguno, no el elegido antes
		assertEquals(Integer.valueOf(-1), answer(ask(() -> ui.showCertificateSelectionDialog(certs)), DialogInterface.BUTTON_NEGATIVE));

		// The alert returns nothing, and ask checks that the worker stays blocked until OK is
		// clicked.
		final FutureTask<Void> alert = ask(() -> {
			ui.noCertificateAvailableAlert();
			return null;
		});
		assertEquals(this.host.getString(R.string.lib_certificate_dialog_no_available_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		answer(alert, DialogInterface.BUTTON_POSITIVE);
	}
}
