/*
 * Shows a non-cancelable dialog on the UI thread that asks the user to confirm a signature, while
 * PasswordUI.showConfirmDialog waits on the lock. Each button writes owner.confirmResult under the
 * lock and then wakes the caller. The caller dismisses owner.dialog and returns that value.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;

import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

class SignatureConfirmTask implements Runnable {
	
	private final PasswordUI lock;
	private final PasswordUI owner;
	private final android.app.AlertDialog.Builder builder;
	private final java.lang.StringBuilder message;
	
	SignatureConfirmTask(PasswordUI owner, AlertDialog.Builder builder, StringBuilder message, PasswordUI lock) {
		this.owner = owner;
		this.builder = builder;
		this.message = message;
		this.lock = lock;
	}

	@Override
	public void run() {
		try {
		    builder.setTitle(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_signature_title))
		     .setMessage(message)
		     .setCancelable(false)
		     .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener()	{
		       	public void onClick(DialogInterface dialog, int whichButton){
		       		synchronized(lock) {
		       			// 0 means the user accepted; the caller returns this value unchanged.
		       			owner.confirmResult = 0;
		       			lock.notifyAll();
		       		}
		             }
		     	     }
		     )
		     .setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener()	{
		       	public void onClick(DialogInterface dialog, int whichButton){
		       			synchronized(lock) {
		       				// 1 means the user refused, which is also the value confirmResult
		       				// starts with in PasswordUI.
		       				owner.confirmResult = 1;
		       				lock.notifyAll();
		       			}
		             }
		     		}
		     	);
		
		    // Stored on the owner so that the woken caller can dismiss it; -1 in backgroundResId
		    // below means no custom background is applied.
		    owner.dialog = builder.create();
		    if (BaseDialogUI.backgroundResId != -1) {
		        owner.dialog.getWindow().setBackgroundDrawableResource(BaseDialogUI.backgroundResId);
		    }
		    owner.dialog.getWindow().setGravity(Gravity.CENTER);
		    owner.dialog.show();
		
		}
		catch (CancelledOperationException e) {
		    owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_signature_canceled) + e.getMessage());
		}
		catch (Error e) {
			owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_signature_confirm) + e.getMessage());
		}
		
	}

}
