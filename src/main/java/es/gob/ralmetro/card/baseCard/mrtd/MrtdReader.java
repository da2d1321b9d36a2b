/*
 * Reads LDS files over a given connection and wraps each one in the type that matches its file.
 * Every read selects the LDS application by name, reads the file through the shared card file
 * reader, then switches on the file kind. The typed getters cast that result, so the switch and
 * the getters must agree. Read failures surface as an unchecked IllegalStateException.
 */
package es.gob.ralmetro.card.baseCard.mrtd;

import apdu.command.SelectFileCommand;
import app.passport.DG11File;
import app.passport.DG2File;
import app.passport.DataGroupFile;
import app.passport.DataGroupHeader;
import app.passport.MrzParser;
import app.passport.SignedDataParser;
import data.app.passport.lds.DG13File;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CardFile;
import es.gob.ralmetro.card.dnie.DnieCard;

import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;

/** Lee los ficheros LDS (ICAO 9303) de la aplicacion eMRTD sobre el canal PACE. */
public class MrtdReader implements MrtdCard {

	/** AID de la aplicacion LDS de ICAO. */
	private static final byte[] LDS_AID = Hex.decode("A0000002471001"); //$NON-NLS-1$

	/** Ficheros de la aplicacion LDS, con su identificador ICAO 9303. */
	public enum MrtdFile {
		PASSPORT_EF_COM("011E"), //$NON-NLS-1$
		PASSPORT_EF_SOD("011D"), //$NON-NLS-1$
		PASSPORT_DG_01("0101"), //$NON-NLS-1$
		PASSPORT_DG_02("0102"), //$NON-NLS-1$
		PASSPORT_DG_07("0107"), //$NON-NLS-1$
		PASSPORT_DG_11("010B"), //$NON-NLS-1$
		PASSPORT_DG_13("010D"); //$NON-NLS-1$

		/**
		 * Two-byte file identifier in hex; for example, "011E" becomes a one-element CardFile path
		 * holding 01 1E.
		 */
		final String fid;

		MrtdFile(final String fid) {
			this.fid = fid;
		}
	}

	private final ApduConnection conn;

	public MrtdReader(final ApduConnection conn) {
		this.conn = conn;
	}

	/** Lee y analiza un fichero LDS.
	 * @throws IllegalStateException Si no se puede leer. */
	public Object readFile(final MrtdFile file) {
		final byte[] content;
		try {
			// The application is selected again before each file, so every read starts from the
			// LDS application whatever was selected before.
			this.conn.send(new SelectFileCommand(SelectFileCommand.SelectMode.BY_NAME, LDS_AID));
			content = DnieCard.readFile(new CardFile(file.fid), this.conn);
		}
		catch (final IOException e) {
			// Wraps the I/O failure with the file name, so callers of the getters handle no
			// checked exception.
			throw new IllegalStateException("No se ha podido leer el fichero " + file + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		switch (file) {
		case PASSPORT_DG_01:
			return new MrzParser(content);
		case PASSPORT_DG_02:
			return new DG2File(content);
		case PASSPORT_DG_11:
			return new DG11File(content);
		case PASSPORT_DG_13:
			return new DG13File(content);
		case PASSPORT_EF_COM:
			return new DataGroupHeader(content);
		case PASSPORT_EF_SOD:
			return new SignedDataParser(content);
		// DG7 has no dedicated type and lands here as a plain DataGroupFile.
		default:
			return new DataGroupFile(content);
		}
	}

	@Override
	public MrzParser getDataGroup1() {
		// The cast holds only because readFile returns a MrzParser for DG1. Changing the switch
		// without the getter would give a ClassCastException.
		return (MrzParser) readFile(MrtdFile.PASSPORT_DG_01);
	}

	@Override
	public DG2File getDataGroup2() {
		return (DG2File) readFile(MrtdFile.PASSPORT_DG_02);
	}

	@Override
	public DataGroupFile getDataGroup7() {
		return (DataGroupFile) readFile(MrtdFile.PASSPORT_DG_07);
	}

	@Override
	public DG11File getDataGroup11() {
		return (DG11File) readFile(MrtdFile.PASSPORT_DG_11);
	}

	@Override
	public DG13File getDataGroup13() {
		return (DG13File) readFile(MrtdFile.PASSPORT_DG_13);
	}

	@Override
	public DataGroupHeader getEFCOM() {
		return (DataGroupHeader) readFile(MrtdFile.PASSPORT_EF_COM);
	}

	@Override
	public SignedDataParser getEFSOD() {
		return (SignedDataParser) readFile(MrtdFile.PASSPORT_EF_SOD);
	}
}
