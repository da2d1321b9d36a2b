/*
 * Builds and shows the PIN entry dialog on the UI thread while the caller in
 * PasswordUI.showPasswordDialog sleeps in wait() on the lock. The two threads share only the
 * result buffer, the lock and owner.dialog. Each button handler writes the buffer under the lock
 * and then calls notifyAll. The caller then dismisses owner.dialog and turns the buffer into a
 * char array, and an empty buffer comes back as null. Colours and typeface come from the owner,
 * and the window background from the static resource id in BaseDialogUI.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import es.dniedroidfnmt.R;

class PasswordEntryTask implements Runnable {
    
    private final PasswordUI owner;
	/**
	 * Buffer the waiting caller reads once it is woken: OK leaves the typed text in it, while
	 * cancel or a failure leaves it empty.
	 */
	private final StringBuilder result;
	/**
	 * Monitor the caller waits on; the button handlers and both failure paths call notifyAll on
	 * it, since the caller's wait() has no timeout.
	 */
	private final PasswordUI lock;
	/**
	 * Passed through to buildPasswordMessage; a negative value selects the plain prompt with no
	 * count of tries.
	 */
	private final int pinTries;
	private final AlertDialog.Builder builder;
	private final LayoutInflater inflater;

	PasswordEntryTask(PasswordUI owner, LayoutInflater inflater, AlertDialog.Builder builder, int pinTries, PasswordUI lock, StringBuilder result) {
		this.owner = owner;
		this.inflater = inflater;
		this.builder = builder;
		this.pinTries = pinTries;
		this.lock = lock;
		this.result = result;
		
	}

	@Override
	public void run() {
        try {
            View passwordEntryLayout = inflater.inflate(R.layout.lib_password_entry, null);
            passwordEntryLayout.setBackgroundColor(owner.backgroundColor);
            final EditText passwordEdit = (EditText)passwordEntryLayout.findViewById(R.id.password_edit);
    
            // The message depends on pinTries: below zero gives the plain prompt, 1 gives the
            // one-left text, and 3, for example, replaces #NUMBER with 3. Because the dialog is
            // non-cancelable, only the two buttons close it, and each of them wakes the caller.
            builder.setMessage(PasswordUI.buildPasswordMessage(owner, this.pinTries)).setCancelable(false).setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener()    {
                   	public void onClick(      DialogInterface dialog, int whichButton ) {
                     	// Cualquier contrasena, por vacia que este, esta bien
                   		synchronized(lock) {
                   			// Clearing before appending leaves exactly the typed text. An empty
                   			// field therefore reads the same as cancel to the caller, which
                   			// returns null for it.
                   			PasswordEntryTask.this.result.delete(0, PasswordEntryTask.this.result.length());
                   			PasswordEntryTask.this.result.append((passwordEdit.getText().toString()));
                   			// notifyAll must run while holding the lock, and writing the buffer
                   			// inside the same block makes the text visible to the caller when
                   			// wait() returns.
                   			lock.notifyAll();
                			}
                       }
            	     }
                 )
                 .setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener()	{
                   	public void onClick(DialogInterface dialog, int whichButton){
                   		// Se vacia el resultado para indicar la cancelacion
                   		synchronized(lock) {
                   			PasswordEntryTask.this.result.delete(0, PasswordEntryTask.this.result.length());
                   			lock.notifyAll();   
                   			}
                         }
                 		}
                 );

            TextView passwordView = (TextView)  passwordEntryLayout.findViewById(R.id.password_view);
            final CheckBox passwordCheckBox = (CheckBox) passwordEntryLayout.findViewById(R.id.checkBoxShow);
            // Falls back to a plain sans-serif face when no typeface was set on the owner.
            Typeface myTypeface = owner.typeface != null ? owner.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

			passwordView.setTypeface(myTypeface);
			passwordView.setTextColor(owner.textColor);
			passwordEdit.setTypeface(myTypeface);
			passwordEdit.setTextColor(owner.textColor);
			passwordCheckBox.setTypeface(myTypeface);
			passwordCheckBox.setTextColor(owner.textColor);

            passwordEdit.requestFocus();

            passwordCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkBox,
				boolean isChecked) {
					// Only the transformation method changes, so the typed text is kept while
					// toggling its visibility.
					if (isChecked) {
						// Show Password
						passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						passwordCheckBox.setText(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_hide));
					} else {
						// Hide Password
						passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
						passwordCheckBox.setText(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_show));
					}
				}
            });

            builder.setView(passwordEntryLayout);
            // Stored on the owner so the woken caller can dismiss it; it stays null if building
            // fails before this point.
            owner.dialog = builder.create();
            // -1 means no background resource was set, so the dialog keeps its default window
            // background.
            if (BaseDialogUI.backgroundResId != -1) {
                owner.dialog.getWindow().setBackgroundDrawableResource(BaseDialogUI.backgroundResId);
            }
            owner.dialog.getWindow().setGravity(Gravity.CENTER);
            owner.dialog.show();
        }
        // Without a dialog the waiting thread is woken with the empty buffer, which it takes as a
        // cancel.
        catch (Exception e) {
        	owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_auth_exception) + e.getMessage());
        	synchronized(lock) { lock.notifyAll(); }
        } catch (Error e) {
        	owner.logger.error(BaseDialogUI.activity.getString(R.string.lib_psswd_dialog_error_auth_error) + e.getMessage());
        	synchronized(lock) { lock.notifyAll(); }
        }
    }
}
