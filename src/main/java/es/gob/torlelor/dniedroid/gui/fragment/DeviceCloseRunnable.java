/*
 * Runnable posted through the NFC fragment's view updater that puts the screen into its idle card
 * look. It shows the optional title and device-closed text, hides the result icon, and shows the
 * grey card image running the fragment's loaded animation.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

class DeviceCloseRunnable implements Runnable {
	final NFCCommunicationFragment.NfcViewUpdater viewUpdater;

	DeviceCloseRunnable(final NFCCommunicationFragment.NfcViewUpdater viewUpdater) {
		this.viewUpdater = viewUpdater;
	}

	@Override
	public void run () {
		// With text messages turned off, the labels keep whatever text and visibility they already
		// had.
		if (this.viewUpdater.getFragment().showTextMessages) {
			this.viewUpdater.getFragment().titleView.setText(R.string.lib_process_title);
			this.viewUpdater.getFragment().titleView.setVisibility(View.VISIBLE);
			this.viewUpdater.getFragment().descriptionView.setText(R.string.lib_nfc_device_close);
			this.viewUpdater.getFragment().descriptionView.setVisibility(View.VISIBLE);
		}

		this.viewUpdater.getFragment().resultImage.setVisibility(View.GONE);
		this.viewUpdater.getFragment().dnieImage.setImageResource(R.drawable.dni30_grey_peq);
		this.viewUpdater.getFragment().dnieImage.setVisibility(View.VISIBLE);
		this.viewUpdater.getFragment().dnieImage.startAnimation(this.viewUpdater.getFragment().animation);
	}
}
