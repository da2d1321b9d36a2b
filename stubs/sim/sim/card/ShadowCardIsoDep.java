// Device stand-in: the IsoDep shadow that carries APDUs to the simulated card (see the class comment).
package sim.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Sustituto de dispositivo: IsoDep de Robolectric que lleva cada APDU a la {@link SimulatedCard}
 * que esta en el campo ({@link SimulatedCard#getCurrent()}). Sin tarjeta, o si se ha cambiado,
 * la conexion falla con {@link TagLostException}, como con una tarjeta real que sale del campo.
 * Se registra con <code>@Config(shadows = ShadowCardIsoDep.class)</code>.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

	private SimulatedCard card = null;

	/** Cualquier etiqueta se trata como ISO 14443-4. */
	@Implementation
	protected static IsoDep get(final Tag tag) {
		// Any tag gives an IsoDep here, unlike Android, which gives null for a tag without IsoDep.
		return ShadowIsoDep.newInstance();
	}

	@Override
	@Implementation
	protected void connect() throws IOException {
		this.card = SimulatedCard.getCurrent();
		if (this.card == null) {
			throw new TagLostException("Tag was lost.");
		}
		super.connect();
	}

	@Override
	@Implementation
	protected boolean isConnected() {
		return super.isConnected() && this.card != null && this.card == SimulatedCard.getCurrent();
	}

	@Override
	@Implementation
	protected byte[] transceive(final byte[] data) throws IOException {
		if (!isConnected()) {
			throw new TagLostException("Tag was lost.");
		}
		return this.card.process(data);
	}
}
