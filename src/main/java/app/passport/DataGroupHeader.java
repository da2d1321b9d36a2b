package app.passport;

/** EF.COM: version LDS y lista de grupos de datos presentes. */
public class DataGroupHeader extends DataGroupFile {

	public DataGroupHeader(final byte[] encoded) {
		// Only the raw bytes are kept; the group list is not parsed.
		super(encoded);
	}
}
