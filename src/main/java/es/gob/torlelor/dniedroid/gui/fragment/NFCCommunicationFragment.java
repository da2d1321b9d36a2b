/*
 * Fragment that shows the progress of an NFC card read or signature. The reader base class and
 * signing code report events through updateInfo and doNotify, which map each event to localized
 * text and hand it to the inner NfcViewUpdater. Most updates are small Runnables posted on a
 * Handler created in onCreateView, so they run later and in posting order on the main thread,
 * while HandleError and hideProgress touch views directly. Several display options are read only
 * while the view is built, so they must be set before onCreateView.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;

import lib.common.util.log.core.Logger;

import org.jetbrains.annotations.NotNull;

public final class NFCCommunicationFragment extends NFCCommReaderFragment implements SignatureNotification {

	/**
	 * Created in onCreateView, and every post helper dereferences it, so events must not arrive
	 * before the view exists.
	 */
	private NfcViewUpdater nfcUpdater                                = null;
	private int            textColor                                 = Color.BLACK;
	private Typeface       typeface                                  = null;
	TextView               titleView                                 = null;
	TextView               descriptionView                           = null;
	ImageView              resultImage                               = null;
	ImageView              dnieImage                                 = null;
	Animation              animation                                 = null;

	ProgressDialogUI dialog                                 = null;

	/**
	 * When true, a missing title or description for errors, task start and the final step is
	 * filled with a default localized string; when false the null is passed on.
	 */
	private boolean        showFailureMessages                                      = false;

	/**
	 * Read by NfcViewUpdater's constructor to decide whether to look up the bar, and again on each
	 * update to choose between bar and dialog.
	 */
	boolean showProgressBar                                  = true;
	/**
	 * Checked by the posted runnables; HandleError ignores it.
	 */
	boolean showTextMessages                                 = true;

	/**
	 * Runs at once on the calling thread rather than through the Handler. A null title or message
	 * hides that label, and the card image returns to its grey animated state.
	 */
	public void HandleError(final String title, final String msg) {
		if (this.dialog != null && this.dialog.isShowing()) {
		    this.dialog.getProgressDialog().dismiss();
		}

		if (title != null) {
			this.titleView.setText(title);
			this.titleView.setVisibility(View.VISIBLE);
		} else {
			this.titleView.setVisibility(View.GONE);
		}

		this.resultImage.setVisibility(View.VISIBLE);

		if (msg != null) {
			this.descriptionView.setText(msg);
			this.descriptionView.setVisibility(View.VISIBLE);
		} else {
			this.descriptionView.setVisibility(View.GONE);
		}

		this.dnieImage.setImageResource(R.drawable.dni30_grey_peq);
		this.dnieImage.setVisibility(View.VISIBLE);
		this.dnieImage.startAnimation(this.animation);
	}

	@Override
	public void doNotify (SignatureNotification.sign_callback_notify notification, String info) {
		String message = null;

		// Unknown kinds leave message null; the posted update then changes no text but still
		// advances the progress.
		switch (notification) {
		case SIGNATURE_INIT:
			message = getString(R.string.lib_sign_process_init);
			break;
		case SIGNATURE_UPDATE:
			message = getString(R.string.lib_sign_process_update);
			break;
		case SIGNATURE_START:
			message = getString(R.string.lib_sign_process_start);
			break;
		case SIGNATURE_DONE:
			message = getString(R.string.lib_sign_process_done);
			break;
		default:
			break;
		}
		NfcViewUpdater.showMessage(nfcUpdater, message);
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
		new Logger("NFCCommunicationFragment");
		
		final View ll = inflater.inflate(R.layout.lib_nfc_communication, container, false);
		// Built before the views are looked up, and its constructor reads showProgressBar, so
		// setDialog or setProgressBarEnabled must be called before this point.
		nfcUpdater = new NfcViewUpdater(ll);

		this.titleView = ll.findViewById(R.id.nfcCommTitle);
		this.descriptionView = ll.findViewById(R.id.nfcCommDescription);

		// A typeface from setTextTypeFace wins; otherwise plain sans serif is used. Colour and
		// typeface are applied only here, so later setter calls do not restyle the views.
		Typeface tf = this.typeface;
		if (tf == null) {
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

		this.titleView.setTypeface(tf);
		this.titleView.setTextColor(this.textColor);
		this.descriptionView.setTypeface(tf);
		this.descriptionView.setTextColor(this.textColor);

		this.resultImage = ll.findViewById(R.id.nfcCommResultImg);
		this.dnieImage = ll.findViewById(R.id.dnieImg);
		this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dnie30_grey);

		// Posted, not run, so the idle card screen appears just after onCreateView returns.
		NfcViewUpdater.postDeviceClose(nfcUpdater);

		return ll;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Any call disables the inline bar, even with a null dialog, which then leaves no progress
	 * display at all.
	 */
	public void setDialog(ProgressDialogUI dialog, boolean showFailureMessages, boolean showTextMessages) {
		this.dialog = dialog;
		this.showFailureMessages = showFailureMessages;
		setProgressBarEnabled(false);

		this.showTextMessages(showTextMessages);
	}

	public void setProgressBarEnabled(boolean enabled) {
		this.showProgressBar = enabled;
	}

	public void setTextColor(String colorString) {
		setTextColor(Color.parseColor(colorString));
	}

	public void setTextTypeFace(Typeface tf) {
		this.typeface = tf;
	}

	public void showTextMessages(boolean showTextMessages) {
		this.showTextMessages = showTextMessages;
	}

	/**
	 * If showFailureMessages is false and no text is given, a null title or message is passed on
	 * and hides that view.
	 */
	public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify type, String title, String message) {
		// ENABLE_NFC_READER, READER_CLOSE, NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_FINISHED and
		// FINAL_TASK_INIT go through the Handler; ERROR acts immediately.
		switch (type) {
		case ENABLE_NFC_READER:
			NfcViewUpdater.postNfcDisabledDialog(nfcUpdater);
			break;
		case READER_CLOSE:
			NfcViewUpdater.postDeviceClose(nfcUpdater);
			break;
		case ERROR: {
			String description;
			if (message == null) {
				description = (this.showFailureMessages ? getString(R.string.lib_result_fail_description) : null);
			} else {
				// Example: a message equal to ERROR_PIN_LOCKED in any letter case is swapped for
				// the localized PIN-locked text; any other message is shown as given.
				description = message.equalsIgnoreCase(ERROR_PIN_LOCKED) ? getString(R.string.lib_dni_password_error_pin_locked) : message;
			}
			if (title == null) {
				title = (this.showFailureMessages ? getString(R.string.lib_result_fail_title) : null);
			}
			HandleError(title, description);
			break;
		}
		// Both posts share one Handler and run in order, so the reading-state defaults are applied
		// first and the status update after them.
		case NFC_TASK_INIT:
			NfcViewUpdater.postReadingState(nfcUpdater);
			NfcViewUpdater.postStatus(nfcUpdater, (title == null ? (this.showFailureMessages ? getString(R.string.lib_process_title) : null) : title),
					message);
			break;
		case NFC_TASK_UPDATE:
			NfcViewUpdater.postTextUpdate(nfcUpdater, title, message);
			break;
		case NFC_TASK_DONE:
			// NFC_TASK_DONE and FINAL_TASK_DONE run at once, not through the Handler, so they must be
			// called on the UI thread.
			NfcViewUpdater.hideProgress(nfcUpdater);
			break;
		case NFC_TASK_FINISHED:
			NfcViewUpdater.postHideViews(nfcUpdater);
			break;
		// finalProgress is false, so this step increments the bar rather than filling it.
		case FINAL_TASK_INIT:
			title = (title == null ? (this.showFailureMessages ? getString(R.string.lib_final_process) : null) : title);
			NfcViewUpdater.postUpdateWithProgress(nfcUpdater, title, message, false);
			break;
		case FINAL_TASK_DONE:
			NfcViewUpdater.hideProgress(nfcUpdater);
			break;
		default:
			break;
		}
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setDialog(ProgressDialogUI dialog, boolean showFailureMessages) {
		this.dialog = dialog;
		this.showFailureMessages = showFailureMessages;
		setProgressBarEnabled(false);
	}

	/**
	 * These overloads pass a null title and, for the one-argument form, a null message, so the
	 * default and hiding rules of the main overload apply.
	 */
	public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify type, String message) {
		updateInfo(type, null, message);
	}

	public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify type) {
		updateInfo(type, null);
	}

	/**
	 * Holds the Handler and progress bar. Its static helpers take the updater explicitly and
	 * mostly post a Runnable, which reaches the fragment's views through getFragment.
	 */
	class NfcViewUpdater {

		final Context context;
		private final Handler handler;
		ProgressBar progressBar;
		final NFCCommunicationFragment fragment = NFCCommunicationFragment.this;

		private NfcViewUpdater(final View root) {
			this.context = root.getContext();
			// A Handler built with no arguments binds to the creating thread's looper; this runs
			// from onCreateView, so posted runnables execute on the main thread.
			this.handler = new Handler();

			if (NFCCommunicationFragment.this.showProgressBar) {
				this.progressBar = root.findViewById(R.id.progressRead);
			}
		}

		NFCCommunicationFragment getFragment () {
			return NFCCommunicationFragment.this;
		}

		static void postDeviceClose (final NfcViewUpdater nfcUpdater) {
			nfcUpdater.handler.post (new DeviceCloseRunnable(nfcUpdater));
		}

		/**
		 * Used by doNotify; only the description changes because postMessageUpdate always posts a
		 * null title.
		 */
		static void showMessage(final NfcViewUpdater nfcUpdater, String msg) {
			nfcUpdater.postMessageUpdate(null, msg, false);
		}

		static void postStatus (final NfcViewUpdater nfcUpdater, final String title, final String msg) {
			nfcUpdater.handler.post (new NfcProgressUpdater(nfcUpdater, title, msg));
		}

		static void postUpdateWithProgress (final NfcViewUpdater nfcUpdater, final String title, final String msg, final boolean finalProgress) {
			nfcUpdater.handler.post (new NfcStatusRunnable(nfcUpdater, title, msg, finalProgress));
		}

		private void postMessageUpdate (String title, String msg, boolean finalProgress) {
			NfcViewUpdater.this.handler.post(new NfcStatusRunnable(NfcViewUpdater.this, null, msg, finalProgress));
		}

		static void postTextUpdate (final NfcViewUpdater nfcUpdater, final String title, final String msg) {
			nfcUpdater.handler.post (new NfcStatusRunnable(nfcUpdater, title, msg, false));
		}

		static void postNfcDisabledDialog (final NfcViewUpdater nfcUpdater) {
			nfcUpdater.handler.post (new NfcDisabledDialogRunnable(nfcUpdater));
		}

		static void postReadingState (final NfcViewUpdater nfcUpdater) {
			nfcUpdater.handler.post (new ReadingStateRunnable(nfcUpdater));
		}

		/**
		 * Fills the bar to its maximum before hiding it; with the bar disabled it closes the
		 * dialog instead, and with neither it does nothing.
		 */
		static void hideProgress (final NfcViewUpdater nfcUpdater) {
			if (nfcUpdater.getFragment().showProgressBar) {
				nfcUpdater.progressBar.setProgress(nfcUpdater.progressBar.getMax());
				nfcUpdater.progressBar.setVisibility(View.GONE);
			} else if (nfcUpdater.getFragment().dialog != null) {
				nfcUpdater.getFragment().dialog.getProgressDialog().dismiss();
			}
		}

		static void postHideViews (final NfcViewUpdater nfcUpdater) {
			nfcUpdater.handler.post(new HideViewsRunnable(nfcUpdater));
		}
	}
}
