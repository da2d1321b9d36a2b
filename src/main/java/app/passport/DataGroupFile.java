package app.passport;

/** Fichero de la estructura LDS (ICAO 9303) tal como se lee de la tarjeta. */
public class DataGroupFile {

	/** Contenido del fichero. */
	protected final byte[] encoded;

	public DataGroupFile(final byte[] encoded) {
		// The array is stored as given, not copied.
		this.encoded = encoded;
	}
}
