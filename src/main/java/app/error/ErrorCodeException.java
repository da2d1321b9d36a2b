package app.error;

/** PIN incorrecto; lleva los intentos restantes que indica la tarjeta (SW 63Cx). */
public class ErrorCodeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int retriesLeft;

	public ErrorCodeException(final int retriesLeft) {
		// The count is kept both in the message and for getRetriesLeft.
		super("PIN incorrecto, intentos restantes: " + retriesLeft);
		this.retriesLeft = retriesLeft;
	}

	public int getRetriesLeft() {
		return this.retriesLeft;
	}
}
