package card.apdu;

import java.io.ByteArrayOutputStream;

/** APDU de comando ISO/IEC 7816-4 (CLA INS P1 P2 [Lc datos] [Le]), en claro o ya protegida.
 * Un Le de 0 indica que no se espera respuesta con datos; un Le de mas de 256, o mas de 255 bytes de
 * datos, se codifican en longitud extendida (un Le de 256 va en corto como 00). */
public class SecureChannel {

	private final int cla;
	private final int ins;
	private final int p1;
	private final int p2;
	private final byte[] data;
	private final int le;

	public SecureChannel(final int cla, final int ins, final int p1, final int p2, final byte[] data, final int le) {
		// Only the low byte is kept, so header values above 0xFF wrap.
		this.cla = cla & 0xFF;
		this.ins = ins & 0xFF;
		this.p1 = p1 & 0xFF;
		this.p2 = p2 & 0xFF;
		this.data = data == null ? new byte[0] : data.clone();
		this.le = le;
	}

	public int getCla() {
		return this.cla;
	}

	public int getIns() {
		return this.ins;
	}

	public int getP1() {
		return this.p1;
	}

	public int getP2() {
		return this.p2;
	}

	public byte[] getData() {
		return this.data.clone();
	}

	public int getLe() {
		return this.le;
	}

	/** Codificacion de la APDU tal como se envia a la tarjeta. */
	public byte[] getBytes() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.cla);
		out.write(this.ins);
		out.write(this.p1);
		out.write(this.p2);
		// Example: 300 data bytes give Lc 00 01 2C, and Le then takes two bytes.
		final boolean extended = this.data.length > 255 || this.le > 256;
		if (this.data.length > 0) {
			if (extended) {
				out.write(0);
				out.write(this.data.length >> 8);
			}
			out.write(this.data.length & 0xFF);
			out.write(this.data, 0, this.data.length);
		}
		if (this.le > 0) {
			if (extended) {
				// Without data, the extended Le needs its own leading 00; for example, Le 512
				// becomes 00 02 00.
				if (this.data.length == 0) {
					out.write(0);
				}
				out.write((this.le >> 8) & 0xFF);
			}
			out.write(this.le & 0xFF);
		}
		return out.toByteArray();
	}
}
