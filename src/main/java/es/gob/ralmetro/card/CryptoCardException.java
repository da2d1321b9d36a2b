package es.gob.ralmetro.card;

/** Error en una operacion criptografica de la tarjeta. */
public class CryptoCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoCardException(final String message) {
		super(message);
	}

	public CryptoCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
