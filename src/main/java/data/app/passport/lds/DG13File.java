package data.app.passport.lds;

import app.passport.DataGroupFile;

/** DG13: datos opcionales definidos por el emisor. */
public class DG13File extends DataGroupFile {

	public DG13File(final byte[] encoded) {
		// Issuer-defined content stays as raw bytes; nothing is parsed.
		super(encoded);
	}
}
