package es.gob.torlelor.dniedroid.nfc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentActivity;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.torlelor.dniedroid.gui.fragment.NetworkCommunicationFragment;

import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Actividad de otra aplicaci&oacute;n que usa los fragmentos de la biblioteca: anota lo que le
 * notifican y, si tiene un {@link NFCCommunicationFragment}, se lo pasa como har&iacute;a la app. */
public class HostActivity extends FragmentActivity implements NFCCommReaderFragment.NFCCommReaderFragmentListener,
		NetworkCommunicationFragment.NetCommFragmentListener {

	/**
	 * The fragment notifies from background threads while the test reads the list, so the list
	 * must be thread-safe.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();
	/** Trabajo extra con el almac&eacute;n le&iacute;do antes de dar el CAN a guardar. */
	public KeyStoreUse onLoaded = null;
	public NFCCommunicationFragment nfcView = null;
	public Callable<Void> download = null;

	public interface KeyStoreUse {
		void use(KeyStore ks) throws Exception;
	}

	@Override
	public void doNotify(final NFC_callback_notify req, final String message) {
		// Each entry is the request name, plus ":message" when there is a message; the tests match
		// on these strings.
		this.events.add(req + (message == null ? "" : ":" + message));
		if (this.nfcView != null) {
			this.nfcView.updateInfo(req, message);
		}
	}

	@Override
	public CANSpecDO getCanToStore(final KeyStore dnie, final String activeCan, final MrtdCard mrtdCard, final String keyStoreType) {
		try {
			if (this.onLoaded != null) {
				this.onLoaded.use(dnie);
			}
		} catch (final RuntimeException e) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped, since this
			// method declares none.
			throw e;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		// The CAN that was read is returned with the given store type.
		return new CANSpecDO(activeCan, keyStoreType, "");
	}

	@Override
	public void netConnDone(final boolean error) {
		this.events.add("netConnDone:" + error);
	}

	@Override
	public void netConnDownload() throws IOException {
		try {
			// download must be set before this is called; an IOException passes through and
			// anything else is wrapped.
			this.download.call();
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException(e);
		}
	}

	/** Procesa la cola del hilo principal hasta que se cumpla la condici&oacute;n (las tareas van
	 * en hilos de fondo reales). */
	public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		// Waits up to 1500 × 20 ms. The idle after the loop runs whatever was posted last before
		// the check.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("condition reached", condition.getAsBoolean());
	}
}
