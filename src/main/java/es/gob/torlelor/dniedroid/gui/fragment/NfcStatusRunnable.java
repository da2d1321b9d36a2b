/*
 * Runnable posted by NfcViewUpdater for status and signature steps. When text messages are on, it
 * writes any non-null title and message into the fragment's labels, then advances either the
 * inline progress bar or the external progress dialog. A null string leaves the existing text in
 * place rather than hiding it.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;

class NfcStatusRunnable implements Runnable {

	final String  title;
	final String  message;
	/**
	 * When true, the bar jumps straight to its maximum; otherwise it grows by
	 * DEFAULT_JUMP_PROGRESS_SIZE. The dialog path ignores this flag and always calls
	 * incrementProgress.
	 */
	final boolean complete;
	final NFCCommunicationFragment.NfcViewUpdater viewUpdater;

	NfcStatusRunnable(final NFCCommunicationFragment.NfcViewUpdater viewUpdater, final String title, final String message, final boolean complete) {
		this.viewUpdater = viewUpdater;
		this.title = title;
		this.message = message;
		this.complete = complete;
	}

	@Override
	public void run () {
		synchronized(this) {
			if (this.viewUpdater.getFragment().showTextMessages) {
				if (this.title != null) {
					this.viewUpdater.getFragment().titleView.setText(this.title);
					this.viewUpdater.getFragment().titleView.setVisibility(View.VISIBLE);
				}

				if (this.message != null) {
					this.viewUpdater.getFragment().descriptionView.setText(this.message);
					this.viewUpdater.getFragment().descriptionView.setVisibility(View.VISIBLE);
				}
			}

			if (this.viewUpdater.getFragment().showProgressBar) {
				if (!this.viewUpdater.progressBar.isShown()) {
					this.viewUpdater.progressBar.setVisibility(View.VISIBLE);
				}

				if (this.complete) {
					this.viewUpdater.progressBar.setProgress(this.viewUpdater.progressBar.getMax());
				}
				else {
					this.viewUpdater.progressBar.incrementProgressBy(ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE);
				}

			} else if (this.viewUpdater.getFragment().dialog != null) {
				// Opens the dialog on the first update, so callers need not show it beforehand;
				// with neither dialog nor bar, only text changes.
				if (!this.viewUpdater.getFragment().dialog.isShowing()) {
					this.viewUpdater.getFragment().dialog.show();
				}
				if (this.title != null) {
					this.viewUpdater.getFragment().dialog.setTitle(this.title);
				}
				if (this.message != null) {
					this.viewUpdater.getFragment().dialog.setMessage(this.message);
				}
				this.viewUpdater.getFragment().dialog.incrementProgress();
			}
		}
	}
}
