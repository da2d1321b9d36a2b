package es.gob.ralmetro.apdu.connection;

import android.nfc.tech.IsoDep;

import apdu.command.ApduCommand;
import apdu.error.ApduException;
import app.CardConnection;
import card.apdu.ResponseApdu;
import card.apdu.SecureChannel;
import es.gob.ralmetro.apdu.connection.secure.PaceChannel;

import java.io.IOException;

/** Conexion APDU con la tarjeta a traves del IsoDep de la etiqueta NFC. Una vez abierto el canal
 * PACE, cada APDU se protege con su mensajeria segura; con el canal de PIN abierto, se protege antes
 * con la de este, dentro de la de PACE. */
public class ApduConnection implements CardConnection {

	private final IsoDep isoDep;
	private PaceChannel secureMessaging = null;
	private PaceChannel pinChannel = null;

	/** Conecta con la tarjeta. */
	public ApduConnection(final IsoDep isoDep) throws IOException {
		this.isoDep = isoDep;
		this.isoDep.connect();
		// Timeout in milliseconds for each transceive.
		this.isoDep.setTimeout(3000);
	}

	@Override
	public ResponseApdu transmit(final SecureChannel command) throws IOException {
		// The same instance is used to wrap and to unwrap, even if the field changes meanwhile.
		final PaceChannel pin = this.pinChannel;
		if (pin != null) {
			// The PIN layer is the inner one: it wraps first and unwraps last, around the PACE
			// layer.
			return pin.unwrap(transmitPace(pin.wrap(command)));
		}
		return transmitPace(command);
	}

	private ResponseApdu transmitPace(final SecureChannel command) throws IOException {
		final PaceChannel sm = this.secureMessaging;
		if (sm == null) {
			return new ResponseApdu(this.isoDep.transceive(command.getBytes()));
		}
		// Wrap and unwrap each advance the channel counter, so every command must have its
		// response unwrapped.
		return sm.unwrap(new ResponseApdu(this.isoDep.transceive(sm.wrap(command).getBytes())));
	}

	/** Envia un comando y devuelve los datos de su respuesta (o <code>null</code> si no trae). */
	public byte[] send(final ApduCommand command) throws IOException {
		try {
			command.send(this);
		}
		catch (final ApduException e) {
			// A card-level ApduException becomes an IOException, and the cause is kept.
			throw new ApduConnectionException(e.getMessage(), e);
		}
		return command.getResponseData();
	}

	/** Establece la mensajeria segura de las APDU siguientes, o <code>null</code> para enviarlas
	 * en claro. */
	public void setSecureMessaging(final PaceChannel secureMessaging) {
		this.secureMessaging = secureMessaging;
		// A new PACE channel drops the PIN channel, which lived inside the old one.
		this.pinChannel = null;
	}

	/** Establece la mensajeria segura del canal de PIN, dentro de la de PACE, o <code>null</code>
	 * para cerrarlo. */
	public void setPinChannel(final PaceChannel pinChannel) {
		this.pinChannel = pinChannel;
	}

	/** Indica si la tarjeta sigue en el campo y conectada. */
	public boolean isOpen() {
		return this.isoDep.isConnected();
	}
}
