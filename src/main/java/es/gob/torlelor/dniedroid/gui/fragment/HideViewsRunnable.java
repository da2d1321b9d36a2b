/*
 * Runnable posted when the NFC task finishes that hides both labels, the result icon and the card
 * image, stopping the card animation before hiding it.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

class HideViewsRunnable implements Runnable {

	final NFCCommunicationFragment.NfcViewUpdater viewUpdater;

	HideViewsRunnable(final NFCCommunicationFragment.NfcViewUpdater viewUpdater) {
		this.viewUpdater = viewUpdater;
	}

	@Override
	public void run () {
		this.viewUpdater.getFragment().titleView.setVisibility(View.GONE);
		this.viewUpdater.getFragment().descriptionView.setVisibility(View.GONE);

		this.viewUpdater.getFragment().resultImage.setVisibility(View.GONE);
		this.viewUpdater.getFragment().dnieImage.clearAnimation();
		this.viewUpdater.getFragment().dnieImage.setVisibility(View.GONE);
	}
}
