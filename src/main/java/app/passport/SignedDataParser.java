package app.passport;

/** EF.SOD: objeto de seguridad del documento (CMS SignedData). */
public class SignedDataParser extends DataGroupFile {

	public SignedDataParser(final byte[] encoded) {
		// The CMS structure is kept encoded; no signature is checked here.
		super(encoded);
	}
}
