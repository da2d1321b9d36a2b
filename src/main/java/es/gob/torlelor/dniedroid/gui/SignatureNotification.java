package es.gob.torlelor.dniedroid.gui;

public interface SignatureNotification {
	
	/**
	 * Estados posibles durante el proceso global de firma.
	 */
	public enum sign_callback_notify {
	    /**
	     * State order during a signature: INIT, START, UPDATE repeated, then DONE.
	     */
	    SIGNATURE_INIT,
	    SIGNATURE_UPDATE,
	    SIGNATURE_START,
	    SIGNATURE_DONE
	}

    void doNotify(sign_callback_notify state, String message);

}
