package apdu.error;

/** Error de transporte o de formato de una APDU. */
public class ApduException extends Exception {

	/**
	 * Fixed version so serialized instances stay compatible between builds.
	 */
	private static final long serialVersionUID = 1L;
}
