package app.passport;

/** DG2: imagen facial del titular. */
public class DG2File extends DataGroupFile {

	public DG2File(final byte[] encoded) {
		// The image stays encoded; no decoding happens in this class.
		super(encoded);
	}
}
