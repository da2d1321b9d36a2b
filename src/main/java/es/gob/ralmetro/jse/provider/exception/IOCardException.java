package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/** Error de comunicacion con la tarjeta, o la tarjeta ha salido del campo. */
public class IOCardException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * cause may be null, as when the tag is not ISO-DEP or the connection closed without an
	 * exception.
	 */
	public IOCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
