package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** Clase para realizar peticiones de seleccion de certificado al usuario.
 * La clase utiliza siempre el mecanismo de dormir el hilo para asegurarse de que siempre se
 * muestra en el hilo de la interfaz y no en hilos de trabajo Runnables. */
public final class CertificateUI extends BaseDialogUI {

    /**
     * Written on the UI thread by the dialog task and read by the waiting thread after wait()
     * returns, both under the monitor of this object.
     */
    private AlertDialog dialog = null;
    /**
     * Set back to -1 each time the selection dialog is shown, so it stays -1 unless a list item
     * is clicked; cancel leaves it at -1.
     */
    private int selectedIndex;

    /** Constructor de la clase para la seleccion de certificados.
     * Establece la actividad indicada como contexto para mostrar los dialogos.
     */
    public CertificateUI(Activity context) {
        // activity is a static field in BaseDialogUI, so building any dialog object replaces the
        // context used by every dialog class.
        super("CertificateUI");
        activity = context;
        selectedIndex = -1;
    }

    /** Indica, mediante un mensaje emergente, que no se encontraron certificados de firma. */
    public void noCertificateAvailableAlert() {

        // Inicializamos el generador del dialogo
        final AlertDialog.Builder dialogBuilder = theme == -1 ? new AlertDialog.Builder(activity) : new AlertDialog.Builder(activity, theme);
        // Creamos la tarea para mostrar el mensaje y esperar a que se cierre
        final CertificateUI lock = this;
        Runnable task = new Runnable() {
			@Override
        	public void run() {
        		try {
        			 dialogBuilder.setTitle(activity.getString(R.string.lib_certificate_dialog_no_available_title))
        			 .setMessage(activity.getString(R.string.lib_certificate_dialog_no_available_description)).setIcon(R.drawable.alert_dialog_icon)
        				.setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener()    {
        					@Override
        					public void onClick(DialogInterface arg0, int arg1) {
        	           	  		synchronized(lock) {
        	           	  			// Indicamos a la clase que ya se ha cerrado el mensaje
        	           	  			lock.notifyAll();
        	           	  		}
        	           	  	}
        	             });
        			 dialog = dialogBuilder.create();

        	         dialog.show();

                 } catch (Error e) {
                	 logger.error(String.format(activity.getString(R.string.lib_certificate_dialog_error_no_available_exception), e.getMessage()));
                 }
        	}
        };
		// The lock is taken before posting the task, so the UI-thread notifyAll cannot run before
		// this thread is in wait(). That only holds when called off the UI thread; called on it,
		// this blocks the thread that would show the dialog.
		synchronized(this) {
			// Ejecutamos la tarea
	    	activity.runOnUiThread(task);
	    	// Hacemos al espera a que termine
	    	try {
	    		// wait() has no loop or condition, so a spurious wakeup returns early; if the task
	    		// threw an Error, no dialog exists, nothing notifies and this waits forever.
	    		wait();
	    		// dialog is assigned on the UI thread; it is seen here because the assignment
	    		// happens before the click handler's notifyAll under the same lock.
	    		dialog.dismiss();
            } catch (final InterruptedException ex) {
                throw new RuntimeException(ex);
            }
		}
    }

    /** Muestra la ventana de seleccion de certificado.
     * @param certificates certificados entre los que seleccionar
     * @return Indice del certificado seleccionado o <code>-1</code> si no se ha seleccionado ninguno */
    public int showCertificateSelectionDialog(final X509Certificate[] certificates) {

        // Inicializamos el generador del dialogo
        final AlertDialog.Builder builder = theme == -1 ? new AlertDialog.Builder(activity) : new AlertDialog.Builder(activity, theme);
        final LayoutInflater inflater = activity.getLayoutInflater();

    	// Necesitamos un sistema de espera con bloqueo de tipo Object.wait()
    	// Cuando se complete la interaccion se reanuda la ejecucion en Object.wait()

    	// Creamos la tarea para mostrar el mensaje y esperar a que se cierre
    	final CertificateUI lock = this;
    
    	// Runs on the UI thread and only builds and shows the dialog; the result comes back
    	// through selectedIndex and notifyAll.
    	Runnable task = new Runnable() {
			@Override
        	public void run() {
        		try {
        			 builder.setTitle(activity.getString(R.string.lib_certificate_dialog_select))
        			 .setIcon(R.drawable.key_icon).setCancelable(false);

 					View certificateSelectionLayout = inflater.inflate(R.layout.lib_certificate_selection, null);

 					ListView listView = (ListView) certificateSelectionLayout.findViewById(R.id.certificateList);
 					listView.setAdapter(new CertificateListAdapter(activity, certificates));
 					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 						@Override
 						public void onItemClick(AdapterView<?> parent, View view,
 								int position, long id) {

 							// The position in the list matches the index into certificates,
 							// because the adapter is backed by that same array.
 							synchronized(lock) {
 								// Almacenamos el Indice del certificado seleccionado para devolverlo al final
 								selectedIndex = position;

 								// Indicamos a la clase que ya se ha realizado la seleccion
 								lock.notifyAll();
 							}
 						}
 					});
 					// Cancel only wakes the caller, so selectedIndex stays -1.
 					builder.setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							synchronized(lock) {
	           	  			// Indicamos a la clase que ya se ha realizado la seleccion
	           	  			lock.notifyAll();
	           	  		}
 						}
 					});

                    builder.setView(certificateSelectionLayout);
                    dialog = builder.create();
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.show();

                 } catch (Error e) {
                	 logger.error(activity.getString(R.string.lib_certificate_dialog_error_select_exception) + e.getMessage());
                 }
        	}
        };
    	// Same handshake as noCertificateAvailableAlert: hold the lock, post the task, then wait()
    	// releases it until a click notifies.
    	synchronized(this) {
        	selectedIndex = -1;
        	// Ejecutamos la tarea
        	activity.runOnUiThread(task);
        	// Hacemos al espera a que termine
        	try {
           		this.wait();
           		dialog.dismiss();
        	}
        	catch  (final InterruptedException ex)  {
                throw new RuntimeException(ex);
            }
        	// Una vez completada la interaccion, se devuelve la respuesta
        	return selectedIndex;
    	}
	}

    /**
     * ArrayAdapter para la generacion de la Lista de certificados.
     */
    private class CertificateListAdapter extends ArrayAdapter<X509Certificate> {
      private final Activity activity;
      private final X509Certificate[] certificates;

      /**
       * The context must be an Activity or the cast throws ClassCastException; the layout id 0 is
       * unused because getView inflates its own view.
       */
      public CertificateListAdapter(Context context, X509Certificate[] certificates){
        super(context, 0, certificates);
        this.activity = (Activity) context;
        this.certificates = certificates;
      }

      @Override
      public View getView(int position, View view, ViewGroup parent){

        
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new view is inflated for each row and the recycled view passed in is ignored.
        View newView =  inflater.inflate(R.layout.lib_certificate_item, null);
		newView.setBackgroundColor(backgroundColor);
        final TextView itemView = (TextView) newView.findViewById(R.id.certItem);
        final TextView descriptionView = (TextView) newView.findViewById(R.id.certDescription);
		
		Typeface myTypeface = typeface != null ? typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		itemView.setTypeface(myTypeface);
		itemView.setTextColor(textColor);
		descriptionView.setTypeface(myTypeface);
		descriptionView.setTextColor(textColor);
		
        //Extraemos como abreviatura los datos del propietario.
        X509Certificate cert = certificates[position];

    	// Takes the first RDN of the given type from the subject; if the subject has none, [0]
    	// throws ArrayIndexOutOfBoundsException.
    	String commonName = IETFUtils.valueToString(new X500Name(cert.getSubjectDN().toString())
    			.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    	
    	itemView.setText(commonName);
        // The full subject string is shown under the short name.
        descriptionView.setText(certificates[position].getSubjectDN().toString());
        return newView;
      }
    } 

}
