package es.gob.ralmetro.apdu.connection.secure;

import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** Error al establecer o usar el canal seguro con la tarjeta. */
public class SecureChannelException extends ApduConnectionException {

	private static final long serialVersionUID = 1L;

	public SecureChannelException(final String message, final Throwable cause) {
		// The cause is null for protocol failures raised in PaceChannel.
		super(message, cause);
	}
}
