/*
 * Splits a raw card reply into its data bytes and the trailing two status bytes, which can be read
 * separately or combined.
 */
package card.apdu;

import java.util.Arrays;

/** APDU de respuesta: datos y las dos palabras de estado. */
public class ResponseApdu {

	private final byte[] data;
	private final int sw1;
	private final int sw2;

	public ResponseApdu(final byte[] response) {
		if (response == null || response.length < 2) {
			throw new IllegalArgumentException("Respuesta APDU demasiado corta");
		}
		// The data copy leaves out the status bytes, so a two-byte reply yields empty data.
		this.data = Arrays.copyOf(response, response.length - 2);
		this.sw1 = response[response.length - 2] & 0xFF;
		this.sw2 = response[response.length - 1] & 0xFF;
	}

	public int getSw1() {
		return this.sw1;
	}

	public int getSw2() {
		return this.sw2;
	}

	public int getSw() {
		// Combines the status bytes big-endian: sw1 0x90 and sw2 0x00 give 0x9000.
		return (this.sw1 << 8) | this.sw2;
	}

	public byte[] getData() {
		return this.data;
	}
}
