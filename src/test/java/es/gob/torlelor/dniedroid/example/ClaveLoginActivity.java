/*
 * Reads an identity card over NFC with the CAN from the launching Intent, then logs in from the
 * Intent's "startPage" over TLS, using the card's key store as the client key source. onCreate
 * sets up the PIN dialog, gives the CAN to NFCCommunicationFragment and attaches it. The fragment
 * reports each reading event through doNotify and, once the card is read, runs the final task on a
 * background thread. Every event and the final page's status and body are appended to steps.
 */
package es.gob.torlelor.dniedroid.example;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ejemplo de la biblioteca en otra app: lee el DNIe (CAN del Intent) con NFCCommunicationFragment e
 * inicia sesi&oacute;n con Cl@ve (desde startPage) con su certificado de autenticaci&oacute;n por
 * DNIeSSLSocketFactory y DNIeKeyManager. */
public class ClaveLoginActivity extends FragmentActivity implements NFCCommReaderFragment.NFCCommReaderFragmentListener {

	/** Confianza en los servidores; pasos y p&aacute;gina final. */
	public static KeyStore trustStore;
	/**
	 * Written from doNotify and from the final task's background thread, and read by whoever
	 * started the activity, so it needs a thread-safe list.
	 */
	public final List<String> steps = new CopyOnWriteArrayList<>();
	private NFCCommunicationFragment nfc;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before the fragment is attached, so a PIN prompt raised while signing during
		// the TLS handshake has a dialog bound to this activity.
		PasswordUI.setPasswordDialog(new PasswordUI(this, true));
		this.nfc = new NFCCommunicationFragment();
		final Bundle args = new Bundle();
		args.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, getIntent().getStringExtra("can"));
		this.nfc.setArguments(args);
		this.nfc.setFinalTask(new NFCCommReaderFragment.FinalTaskListener() {
			@Override
			public void doFinalTask() {
				// En segundo plano tras la lectura; el PIN se pide al firmar en el TLS
				try {
					final KeyStore dnie = ClaveLoginActivity.this.nfc.getKeyStore();
					// Takes the first alias ending in "(AUTENTICACION)". If the key store has
					// none, auth is null and is passed to the key manager policy as it is.
					final String auth = Collections.list(dnie.aliases()).stream().filter(a -> a.endsWith("(AUTENTICACION)")).findFirst().orElse(null);
					// The static trustStore is read here, so it must be set before the reading
					// ends. The key manager policy is built with just the auth alias, and doClave
					// runs the login and returns the last page.
					final ClaveAuthentication.ClaveBean result = new ClaveAuthentication.Builder(getIntent().getStringExtra("startPage"), "name", "loginForm", ClaveLoginActivity.this)
							.setSSLSocketFactory(DNIeSSLSocketFactory.getInstance(dnie, trustStore, KeyManagerPolicy.getBuilder().addAlias(auth).build(), ClaveLoginActivity.this))
							.build().doClave();
					ClaveLoginActivity.this.steps.add("Pagina final: " + result.getResponseCode() + " " + result.getStringResponse());
				} catch (final Exception e) {
					// Any checked failure from the key store, the factory or the login is rethrown
					// unchecked, so the step is never recorded.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void finalTaskDone() { }
		});
		// commitNow attaches the fragment synchronously, so it is in place as soon as onCreate
		// returns.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.nfc).commitNow();
	}

	@Override
	public void doNotify(final NFC_callback_notify req, final String message) {
		// Records the event name, adding ": message" only when a message is present. It then
		// forwards both to the fragment, so its view follows the same events.
		this.steps.add(req + (message == null ? "" : ": " + message));
		this.nfc.updateInfo(req, message);
	}

	@Override
	public CANSpecDO getCanToStore(final KeyStore dnie, final String activeCan, final MrtdCard mrtdCard, final String keyStoreType) {
		// Stores the CAN that was used together with the given key store type.
		return new CANSpecDO(activeCan, keyStoreType, "");
	}
}
