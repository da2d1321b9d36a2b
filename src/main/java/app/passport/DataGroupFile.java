package app.passport;

/** Fichero de la estructura LDS (ICAO 9303) tal como se lee de la tarjeta. */
public class DataGroupFile {

	private final byte[] encoded;

	public DataGroupFile(final byte[] encoded) {
		this.encoded = encoded;
	}

	public byte[] getEncoded() {
		return this.encoded.clone();
	}
}
