package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

/** La tarjeta no es del tipo esperado. */
public class InvalidCardException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param expectedCard Tipo de tarjeta esperado.
	 * @param expectedAtr ATR esperado, o <code>null</code>.
	 * @param foundAtr ATR encontrado, o <code>null</code>. */
	public InvalidCardException(final String expectedCard, final byte[] expectedAtr, final byte[] foundAtr) {
		// With a null found ATR, the message names only the expected card type.
		super("Se esperaba una tarjeta " + expectedCard //$NON-NLS-1$
				+ (foundAtr == null ? "" : " y se ha encontrado el ATR " + Hex.toHexString(foundAtr))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
