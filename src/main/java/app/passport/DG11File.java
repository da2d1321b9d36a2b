package app.passport;

/** DG11: datos personales adicionales. */
public class DG11File extends DataGroupFile {

	public DG11File(final byte[] encoded) {
		// Bytes are kept as read; nothing is parsed here.
		super(encoded);
	}
}
