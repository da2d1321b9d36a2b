package es.gob.ralmetro.ui.passwordcallback;

/** Registro, para todo el proceso, del {@link DialogUIHandler} que usa la biblioteca. */
public final class PasswordCallbackManager {

	/**
	 * A single handler serves the whole process and is null until set. The synchronized accessors
	 * make a handler set on one thread visible to the others.
	 */
	private static DialogUIHandler dialogUIHandler = null;

	private PasswordCallbackManager() {
		// No instanciable
	}

	public static synchronized void setDialogUIHandler(final DialogUIHandler handler) {
		dialogUIHandler = handler;
	}

	public static synchronized DialogUIHandler getDialogUIHandler() {
		return dialogUIHandler;
	}
}
