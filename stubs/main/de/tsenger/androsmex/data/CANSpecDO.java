// Sustituto de código externo (de.tsenger.androsmex.data), que ningún repositorio sirve: solo los
// miembros que usa la aplicación.
package de.tsenger.androsmex.data;

/** Un CAN conocido de un DNIe, con el nombre de su titular si se conoce. */
public class CANSpecDO {

	private final String canNumber;
	private final String userName;
	private final String third;

	public CANSpecDO(final String canNumber, final String userName, final String third) {
		this.canNumber = canNumber;
		this.userName = userName == null ? "" : userName;
		this.third = third == null ? "" : third;
	}

	public String getCanNumber() {
		return this.canNumber;
	}

	public String getUserName() {
		return this.userName;
	}

	String getThird() {
		return this.third;
	}
}
