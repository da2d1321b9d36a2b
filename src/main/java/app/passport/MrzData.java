package app.passport;

/** Datos de la zona de lectura mecanica (MRZ) del DG1. */
public interface MrzData {

	String getSurname();

	/**
	 * In MrzParser this is empty when the name field has no << separator.
	 */
	String getGivenNames();
}
