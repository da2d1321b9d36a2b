/*
 * Checked I/O exception for card communication failures, raised with or without an underlying
 * cause.
 */
package es.gob.ralmetro.apdu.connection;

import java.io.IOException;

/** Error en la comunicacion con la tarjeta. */
public class ApduConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	public ApduConnectionException(final String message) {
		super(message);
	}

	/**
	 * Keeps the original exception as the cause.
	 */
	public ApduConnectionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
