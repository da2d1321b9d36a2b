package es.gob.ralmetro.apdu.connection;

/** La tarjeta ha rechazado la suma de comprobacion de la mensajeria segura (SW 6688). */
public class InvalidChecksumException extends ApduConnectionException {

	private static final long serialVersionUID = 1L;

	public InvalidChecksumException() {
		// The message is fixed; the class carries no status word.
		super("Invalid checksum (proprietary)");
	}
}
