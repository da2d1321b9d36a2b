/*
 * Runnable posted for the ENABLE_NFC_READER event that shows a non-cancelable alert warning that
 * NFC is off. The user must pick a button: one opens the system settings, the other leaves the
 * screen.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import es.dniedroidfnmt.R;

class NfcDisabledDialogRunnable implements Runnable {
	final NFCCommunicationFragment.NfcViewUpdater viewUpdater;

	NfcDisabledDialogRunnable(final NFCCommunicationFragment.NfcViewUpdater viewUpdater) {

		this.viewUpdater = viewUpdater;
	}

	@Override
	public void run () {
		// Built on the updater's context, which was captured from the fragment's root view.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.viewUpdater.context);
		builder.setMessage(this.viewUpdater.getFragment().getString(R.string.lib_nfc_disabled_warn))
		.setCancelable(false)
		.setPositiveButton(this.viewUpdater.getFragment().getString(R.string.lib_nfc_configuration),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick (final DialogInterface dialog, final int id) {
				// Opens the system wireless settings screen on top while the fragment stays in
				// place underneath.
				final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				NfcDisabledDialogRunnable.this.viewUpdater.getFragment().startActivity(intent);
			}
		});
		builder.setNegativeButton(this.viewUpdater.getFragment().getString(R.string.lib_dialog_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick (final DialogInterface dialog, final int id) {
				// Cancels the dialog, then triggers Back on the host activity so the user leaves
				// this screen instead of waiting without NFC.
				dialog.cancel();
				NfcDisabledDialogRunnable.this.viewUpdater.getFragment().getActivity().onBackPressed();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
