package app.passport;

import java.nio.charset.StandardCharsets;

/** Analiza la MRZ del DG1 (ICAO 9303): formatos TD1 (3 x 30), TD2 (2 x 36) y TD3 (2 x 44). */
public class MrzParser extends DataGroupFile implements MrzData {

	private final String surname;
	private final String givenNames;

	/** @param dg1 Contenido del DG1: 61 L 5F1F L MRZ. */
	public MrzParser(final byte[] dg1) {
		super(dg1);
		int i = 0;
		// Skips ahead to the 5F1F tag that holds the MRZ text.
		while (i < dg1.length - 1 && !((dg1[i] & 0xFF) == 0x5F && dg1[i + 1] == 0x1F)) {
			i++;
		}
		i += 2;
		int len = dg1[i++] & 0xFF;
		// Long form 81 nn: the length is in the next byte.
		if (len == 0x81) {
			len = dg1[i++] & 0xFF;
		}
		final String mrz = new String(dg1, i, len, StandardCharsets.US_ASCII);
		// En TD1 el nombre ocupa la tercera linea; en TD2 y TD3, la primera desde la posicion 5
		final String name = mrz.length() == 90 ? mrz.substring(60) : mrz.substring(5, mrz.length() / 2);
		// Example: SMITH<<JOHN<PAUL gives surname SMITH and given names JOHN PAUL.
		final int sep = name.indexOf("<<"); //$NON-NLS-1$
		this.surname = clean(sep < 0 ? name : name.substring(0, sep));
		this.givenNames = sep < 0 ? "" : clean(name.substring(sep + 2)); //$NON-NLS-1$
	}

	private static String clean(final String field) {
		// Fillers become spaces, then runs of spaces collapse to one.
		return field.replace('<', ' ').trim().replaceAll(" +", " "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getSurname() {
		return this.surname;
	}

	@Override
	public String getGivenNames() {
		return this.givenNames;
	}
}
