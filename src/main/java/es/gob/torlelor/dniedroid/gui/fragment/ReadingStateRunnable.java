/*
 * Runnable posted at NFC task start that switches the screen to its reading look. It shows the
 * default reading title and text, or hides the labels when text messages are off. It also hides
 * the result icon and shows the dni30_peq card image in place of the grey one.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.dniedroidfnmt.R;

class ReadingStateRunnable implements Runnable {

	final NFCCommunicationFragment.NfcViewUpdater viewUpdater;

	ReadingStateRunnable(final NFCCommunicationFragment.NfcViewUpdater viewUpdater) {
		this.viewUpdater = viewUpdater;
	}

	@Override
	public void run () {
		if (this.viewUpdater.getFragment().showTextMessages) {
			this.viewUpdater.getFragment().titleView.setText(R.string.lib_process_title);
			this.viewUpdater.getFragment().titleView.setVisibility(View.VISIBLE);
			this.viewUpdater.getFragment().descriptionView.setText(R.string.lib_process_msg_read);
			this.viewUpdater.getFragment().descriptionView.setVisibility(View.VISIBLE);
		} else {
			this.viewUpdater.getFragment().titleView.setVisibility(View.GONE);
			this.viewUpdater.getFragment().descriptionView.setVisibility(View.GONE);
		}
		this.viewUpdater.getFragment().resultImage.setVisibility(View.GONE);
		// Clearing first stops the animation started by DeviceCloseRunnable or HandleError;
		// otherwise it would keep running on the reading image.
		this.viewUpdater.getFragment().dnieImage.clearAnimation();
		this.viewUpdater.getFragment().dnieImage.setImageResource(R.drawable.dni30_peq);
		this.viewUpdater.getFragment().dnieImage.setVisibility(View.VISIBLE);
	}
}
