/*
 * Runs the example end to end under Robolectric. It starts an HTTPS host that trusts the simulated
 * card's CA, launches ClaveLoginActivity with the can and startPage extras, and puts the card in
 * the NFC field. It then pumps the main looper and answers each new dialog as it appears: a dialog
 * with a password field gets the PIN typed, and any other is accepted with its message logged. The
 * loop ends on a FINAL_TASK_DONE or ERROR step or after 3000 rounds, and every step is printed.
 */
package es.gob.torlelor.dniedroid.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import es.dniedroidfnmt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import sim.card.ShadowCardIsoDep;
import sim.card.SimulatedCard;
import sim.https.HttpsHostStandIn;

/** Ejemplo de la biblioteca (fuera de la suite): sustituto de Cl@ve, {@link ClaveLoginActivity},
 * DNIe simulado, firma confirmada y PIN tecleado; imprime pasos y p&aacute;gina final.
 * Se ejecuta con: mvn -o test -Dtest=LibraryExample */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowCardIsoDep.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LibraryExample {

	@Test
	public void loginWithTheDnie() throws Exception {
		// The card's "123456" is the same value sent below as the can extra, and "1234" is the PIN
		// later typed into the dialog.
		final SimulatedCard card = new SimulatedCard(SimulatedCard.Type.DNIE, "GARCIA PEREZ", "JUAN", "123456", "1234");
		final Application context = RuntimeEnvironment.getApplication();
		// try-with-resources closes the host after the steps are printed, and also when the test
		// throws.
		try (HttpsHostStandIn host = new HttpsHostStandIn(card.getCaCertificate())) {
			shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
			// Static, so it must be set before the activity's final task builds its socket
			// factory.
			ClaveLoginActivity.trustStore = host.trustStore();
			final Intent intent = new Intent(context, ClaveLoginActivity.class).putExtra("can", "123456")
					.putExtra("startPage", host.serviceProviderPage("https://localhost:" + host.webPort() + "/sp/acs"));
			final ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(context));
			nfc.setEnabled(true);
			final ClaveLoginActivity app = Robolectric.buildActivity(ClaveLoginActivity.class, intent).setup().get();
			app.steps.add("DNIe en el campo NFC");
			// The card must be current before the tag is dispatched, because the reading starts
			// from that dispatch.
			SimulatedCard.setCurrent(card);
			nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
			AlertDialog answered = null;
			// With a 20 ms sleep per round, the flow gets at least 60 seconds. If neither step
			// appears, the test still only prints what it has.
			for (int i = 0; i < 3000 && app.steps.stream().noneMatch(s -> s.startsWith("FINAL_TASK_DONE") || s.startsWith("ERROR")); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				final AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
				// answered holds the last dialog clicked, so a dialog still showing between idles
				// is not answered twice. Before any dialog exists both are null, and the check
				// short-circuits.
				if (pin != answered && pin.isShowing()) {
					answered = pin;
					if (pin.findViewById(R.id.password_edit) != null) {
						app.steps.add("PIN tecleado");
						((EditText) pin.findViewById(R.id.password_edit)).setText("1234");
					} else {
						app.steps.add("Firma confirmada: " + shadowOf(pin).getMessage());
					}
					// The positive button submits the typed PIN or accepts the signature
					// confirmation.
					pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				Thread.sleep(20);
			}
			app.steps.forEach(System.out::println);
		}
	}
}
