package es.gob.ralmetro.ui.passwordcallback;

/** Interfaz de usuario con la que la biblioteca pide el PIN y las confirmaciones. */
public interface DialogUIHandler {

	/** @return 0 si se confirma, 1 si se cancela. */
	int showConfirmDialog(String message);

	/** @param retriesLeft Intentos restantes, o negativo si no se conocen.
	 * @return PIN introducido, o <code>null</code> si se cancela. */
	char[] showPasswordDialog(int retriesLeft);
}
