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
 * PACE, cada APDU se protege con su mensajeria segura. */
public class ApduConnection implements CardConnection {

	private final IsoDep isoDep;
	private PaceChannel secureMessaging = null;

	/** Conecta con la tarjeta. */
	public ApduConnection(final IsoDep isoDep) throws IOException {
		this.isoDep = isoDep;
		this.isoDep.connect();
		this.isoDep.setTimeout(3000);
	}

	@Override
	public ResponseApdu transmit(final SecureChannel command) throws IOException {
		final PaceChannel sm = this.secureMessaging;
		if (sm == null) {
			return new ResponseApdu(this.isoDep.transceive(command.getBytes()));
		}
		return sm.unwrap(new ResponseApdu(this.isoDep.transceive(sm.wrap(command).getBytes())));
	}

	/** Envia un comando y devuelve los datos de su respuesta (o <code>null</code> si no trae). */
	public byte[] send(final ApduCommand command) throws IOException {
		try {
			command.send(this);
		}
		catch (final ApduException e) {
			throw new ApduConnectionException(e.getMessage(), e);
		}
		return command.getResponseData();
	}

	/** Establece la mensajeria segura de las APDU siguientes, o <code>null</code> para enviarlas
	 * en claro. */
	public void setSecureMessaging(final PaceChannel secureMessaging) {
		this.secureMessaging = secureMessaging;
	}

	/** Indica si la tarjeta sigue en el campo y conectada. */
	public boolean isOpen() {
		return this.isoDep.isConnected();
	}
}
