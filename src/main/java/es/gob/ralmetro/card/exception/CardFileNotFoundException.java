package es.gob.ralmetro.card.exception;

import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;

/** Excepci&oacute;n que indica que no se ha encontrado un archivo en la tarjeta. */
public final class CardFileNotFoundException extends IOException {

	/** Serial. */
	private static final long serialVersionUID = -1114043381519603316L;

	/** Id del fichero no encontrado. */
    private final byte[] fileId;

    /** Construye una excepci&oacute;n que indica que no se ha encontrado el fichero de la tarjeta indicado.
     * @param fId Id del fichero no encontrado. */
    public CardFileNotFoundException(final byte[] fId) {
    	// A null fId throws here, before the copy.
    	super("Fichero no encontrado: " + Hex.toHexString(fId)); //$NON-NLS-1$
        // The array is copied, so later changes to the caller's array do not alter the stored id.
        this.fileId = new byte[fId.length];
        System.arraycopy(fId, 0, this.fileId, 0, fId.length);
    }
}
