package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

import java.util.ArrayList;
import java.util.List;

/** Ruta de un fichero de la tarjeta: identificadores de 2 bytes desde el MF (ISO/IEC 7816-4). */
public final class CardFile {

	private final List<byte[]> fileIds = new ArrayList<>();

	/** @param path Ruta en hexadecimal, p. ej. <code>3F0050156004</code>. */
	public CardFile(final String path) {
		final byte[] ids = Hex.decode(path);
		// Two bytes per file; a trailing single byte is ignored, so 3F0050 gives only 3F00.
		for (int i = 0; i + 1 < ids.length; i += 2) {
			this.fileIds.add(new byte[] {ids[i], ids[i + 1]});
		}
	}

	/** Identificadores de la ruta, en orden de seleccion. */
	public List<byte[]> getFileIds() {
		// Returns the internal list, not a copy.
		return this.fileIds;
	}
}
