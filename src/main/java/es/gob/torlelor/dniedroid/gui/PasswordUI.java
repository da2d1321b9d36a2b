package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/** Clase para realizar peticiones de pin al usuario.
 * Se debe usar para proveer el dialogo de seleccion de PIN a <i>RalmeTro</i>.<br>
 * La clase utiliza siempre el mecanismo de dormir el hilo para asegurarse de que siempre
 * se muestra en el hilo de la interfaz y no en hilos de trabajo Runnables. */
public final class PasswordUI extends BaseDialogUI implements DialogUIHandler {
    
    /** Constructor de la clase. Inicializa el cuadro de dialogo para peticion de pin y establece la
     * actividad indicada como contexto para mostrar los dialogos.*/
    public PasswordUI(Activity context, boolean rememberPassword) {
        super("PasswordUI");
        activity = context;
        this.rememberPassword = rememberPassword;
    }

    /**
     * Package-visible so SignatureConfirmTask and PasswordEntryTask can assign the dialog they
     * create on the UI thread.
     */
    AlertDialog dialog = null;
    /**
     * Set to 0 for OK and 1 for cancel by SignatureConfirmTask; the initial 1 means cancel. It is
     * not reset between calls.
     */
    int confirmResult  = 1;
    /**
     * Holds the last non-empty PIN only when rememberPassword is true; the caller gets copies,
     * never this array.
     */
    private char[] cachedPassword = null;
    private final boolean rememberPassword;
  
    /** Construye un mensaje para el pin del DNIe dependiendo de los intentos
     * que le queden al usuario para poner bien el pin.
     * @param pinTries Intentos de PIN restantes; negativo para no indicar ninguno
     * (en cuyo caso el mensaje contiene el acceso por defecto sin ninguna informacion adicional).
     * @return Mensaje con los intentos de PIN restantes */
    static String buildPasswordMessage(final PasswordUI context, int pinTries) {
        // A negative count gives the generic message; 1 uses its own singular text; any other
        // value replaces #NUMBER, for example 3 gives "...3...".
        if ( pinTries < 0 ) {
            return activity.getString(R.string.lib_dni_password_msg);
        }
          
        // The context parameter is unused; the static activity is read instead.
        return pinTries == 1 ? activity.getString(R.string.lib_dni_password_msg_one_left) : activity.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", Integer.toString(pinTries));
    }
    
    /**
     * Establece el recurso de fondo para todos los mensajes de dialogo posteriores al llamado.
     * @param backgroundResId Id del recurso de fondo
     */
    public static void setBackgroundResource(final int backgroundResId) {
        // Writes the static field shared with every BaseDialogUI subclass.
        PasswordUI.backgroundResId = backgroundResId;
    }

    /**
     * Registra el DialogUIHandler indicado en <i>RalmeTro</i>.
     * @param passwCallBack DialogUIHandler a usar
     */
    public static void setPasswordDialog(final DialogUIHandler passwCallBack) {
        // Registers the handler with RalmeTro.
        es.gob.ralmetro.ui.passwordcallback.PasswordCallbackManager.setDialogUIHandler(passwCallBack);
    }

    /**
     * Establece el tema para todos los mensajes de dialogo posteriores al llamado.
     * @param theme Id del recurso del tema a establecer
     */
    public static void setTheme(final int theme) {
        PasswordUI.theme = theme;
    }

    /* (non-Javadoc)
     * @see es.gob.ralmetro.ui.passwordcallback.DialogUIHandler#showConfirmDialog(java.lang.String) */
    @Override
    public int showConfirmDialog(final String message) {
        // Inicializamos el generador del dialogo
        final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(activity) : new AlertDialog.Builder(activity, theme);
        
        // Obtenemos el StringBuilder
		final StringBuilder dialogMessage = new StringBuilder().append(message);

		// The lock is taken before posting so the OK or cancel notifyAll cannot be lost before
		// wait().
		synchronized(this) {
	    	Runnable signature = new SignatureConfirmTask(this, builder, dialogMessage, this);
	    	activity.runOnUiThread(signature);
	    	
	    	try {
           		this.wait();
           		dialog.dismiss();
        	}
        	catch  (final InterruptedException ex)  {
                throw new RuntimeException(ex);
            } 
        	catch  (final Exception ex) {
        		// A failure other than interruption while waiting or dismissing is reported as a
        		// cancelled operation.
        		throw new CancelledOperationException();
        	} 
    	}
 
        return confirmResult;
    }

    /* (non-Javadoc)
     * @see es.gob.ralmetro.ui.passwordcallback.DialogUIHandler#showPasswordDialog(int) */
    @Override
    public char[] showPasswordDialog(final int pinTries) {
    	
    	char[] retVal = null;
    	
        // Reutiliza el PIN cacheado si no se indican intentos restantes
        if (pinTries < 0 && this.rememberPassword && cachedPassword != null && cachedPassword.length > 0) {
            retVal = cachedPassword.clone();
        } else {
            
            // Inicializamos el generador del dialogo
            final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(activity) : new AlertDialog.Builder(activity, theme);
            final LayoutInflater inflater = activity.getLayoutInflater();
            
        
        	// Necesitamos un sistema de espera con bloqueo de tipo Object.wait()
        	// Cuando se complete la interaccion se reanuda la ejecucion en Object.wait()
                    
        	final StringBuilder result = new StringBuilder();
        	synchronized (this) {
        		Runnable passwordEntry = new PasswordEntryTask(this, inflater, builder, pinTries, this, result); 
        		// Ejecutamos la tarea
            	activity.runOnUiThread(passwordEntry);
            	// Hacemos al espera a que termine
            	try {
               		this.wait();
               		// dialog is still null when building the first one failed.
               		if (dialog != null) dialog.dismiss();
            	}
            	catch  (final InterruptedException ex)  {
                    throw new RuntimeException(ex);
                }
            	// Una vez completada la interaccion, se devuelve la respuesta
            	retVal = result.toString().toCharArray();
        	}
        }
    	// Only a non-empty PIN is cached and returned; the cached copy and the returned array are
    	// separate clones.
    	if (retVal != null && retVal.length > 0) {
    		if (this.rememberPassword) {
    			this.cachedPassword = retVal.clone();
    		}
    		// Al devolver el PIN, es importante que se quite la referencia en el lugar donde se invoque a este metodo.
    		return retVal;
    	}
    	return null;
    }

    public static Activity getAppContext() {
        return BaseDialogUI.getAppContext();
    }
    
    public static void setAppContext(Activity context) {
        BaseDialogUI.setAppContext(context);
    }
}
