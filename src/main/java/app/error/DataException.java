package app.error;

/** El PIN o el metodo de autenticacion esta bloqueado. */
public class DataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataException() {
		// The message is fixed; unlike ErrorCodeException, no retry count is kept.
		super("PIN bloqueado");
	}
}
