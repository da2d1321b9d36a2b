package es.gob.ralmetro.ui.passwordcallback;

/** El usuario ha cancelado un dialogo de PIN o de confirmacion. */
public class CancelledOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * It is unchecked, so a cancel can pass through code that declares no exceptions.
	 */
	public CancelledOperationException() {
		super("Operacion cancelada por el usuario."); //$NON-NLS-1$
	}
}
