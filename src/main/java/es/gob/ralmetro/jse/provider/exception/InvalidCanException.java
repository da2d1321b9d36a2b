package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** Ninguno de los CAN indicados ha abierto el canal PACE con la tarjeta. */
public class InvalidCanException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a separate type from IOCardException, so a wrong CAN can be told apart from a lost
	 * card.
	 */
	public InvalidCanException(final String message) {
		super(message);
	}
}
