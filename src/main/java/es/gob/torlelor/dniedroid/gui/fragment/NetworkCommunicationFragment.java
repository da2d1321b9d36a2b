/*
 * Fragment that runs one download through a listener on a background AsyncTask and shows its
 * progress and outcome. onStart launches a ConnectionTask: onPreExecute posts the progress
 * display, doInBackground calls netConnDownload and turns any exception into an error text, and
 * onPostExecute shows a failure view or clears the result, then reports through netConnDone. View
 * work goes through the inner NetViewUpdater, whose Handler is made in onCreateView, and doNotify
 * lets signing code post status lines into the same display.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

import lib.common.util.log.core.Logger;

import org.jetbrains.annotations.NotNull;

public final class NetworkCommunicationFragment extends Fragment implements SignatureNotification {

	private Logger            logger          = null;

	private NetViewUpdater       viewUpdater               = null;
	private int                  textColor                 = Color.BLACK;
	private Typeface             typeface                  = null;
	TextView                     titleView                 = null;
	TextView                     descriptionView           = null;
	private ImageView            resultImage               = null;
	/**
	 * Once set through setDialog, progress shows in this dialog instead of the inline bar.
	 */
	ProgressDialogUI       dialog                    = null;
	/**
	 * Only when true does the dialog get the downloading title and a progress reset to 0.
	 */
	boolean                dialogTitleEnabled        = false;
	boolean progressBarEnabled = true;
	/**
	 * When false, a failed download leaves the failure title, text and warning icon hidden; the
	 * listener is still told about the error.
	 */
	private boolean errorStatusEnabled = true;

	private NetCommFragmentListener     listener                = null;
	/**
	 * Kept so that onStart does not start a second download while one runs, and so that
	 * cancelNetworkTask can stop it.
	 */
	private ConnectionTask              connectionTask          = null;

	public interface NetCommFragmentListener {
		/**
		 * Called on the main thread after the task ends; error is true when any exception was
		 * caught.
		 */
		void netConnDone (boolean error);

		/**
		 * Runs on the background thread; any exception it throws becomes the displayed error
		 * message.
		 */
		void netConnDownload () throws IOException;
	}

	/**
	 * Static, so its only link to the fragment is the updater passed in.
	 */
	private static class ConnectionTask extends AsyncTask<Void, Void, Void> {

		private final NetViewUpdater       viewUpdater;
		private final NetCommFragmentListener      listener;
		/**
		 * Null means success; set in doInBackground and read in onPostExecute.
		 */
		private       String                  errorMessage     = null;

		private ConnectionTask (NetViewUpdater viewUpdater, final NetCommFragmentListener listener) {
			this.viewUpdater = viewUpdater;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute () {
			this.viewUpdater.showProgress ();
		}

		@Override
		protected Void doInBackground (final Void... params) {

			try {
				// Posted to the main-thread Handler because this background thread must not touch
				// views.
				NetViewUpdater.postStatus(this.viewUpdater, this.viewUpdater.getContext().getString(R.string.lib_netcomm_downloading), null);

				if (this.listener != null) {
					this.listener.netConnDownload ();
				}
			} catch (final Exception e) {

				// Example: a message containing "Attempt" yields the generic error text, a line
				// separator and the retry text. A null message leaves only the generic text and
				// separator. Matching is by case-sensitive substring, and "Illegal character" is
				// tested first.
				this.errorMessage = this.viewUpdater.getContext().getString(R.string.lib_netcomm_error) + System.lineSeparator();

				if (e.getMessage() != null) {

					if (e.getMessage().contains("Illegal character")) {
						this.errorMessage += this.viewUpdater.getContext().getString(R.string.lib_netcomm_errorResult);
					}
					else if (e.getMessage().contains("Attempt")) {
						this.errorMessage += this.viewUpdater.getContext().getString(R.string.lib_netcomm_errorTry);
					}
					else {
						this.errorMessage += e.getMessage();
					}
				}

				this.viewUpdater.getFragment().logger.warn(this.errorMessage);
			}

			return null;
		}

		@Override
		protected void onPostExecute (final Void result) {

			// onPostExecute runs on the main thread, so hideProgress can change views directly.
			this.viewUpdater.hideProgress();

			if (this.errorMessage != null) {
				if (this.viewUpdater.getFragment().errorStatusEnabled) {
					this.viewUpdater.getFragment().titleView.setText(R.string.lib_result_fail_title);
					this.viewUpdater.getFragment().titleView.setVisibility(View.VISIBLE);
					this.viewUpdater.getFragment().descriptionView.setText(this.errorMessage);
					this.viewUpdater.getFragment().descriptionView.setVisibility(View.VISIBLE);
					this.viewUpdater.getFragment().resultImage.setImageResource(R.drawable.warning_ico);
					this.viewUpdater.getFragment().resultImage.setVisibility(View.VISIBLE);
				}
			} else {
				// Posted, so the labels and icon are hidden shortly after this call rather than
				// within it.
				this.viewUpdater.hideResult ();
			}

			// Reported whether or not the error view was shown.
			if (this.listener != null) {
				this.listener.netConnDone(this.errorMessage != null);
			}
		}
	}

	/**
	 * Created per view in onCreateView; each task keeps the updater it was built with.
	 */
	class NetViewUpdater {

		private final Context context;
		private final Handler handler;
		ProgressBar progressBar;
		final NetworkCommunicationFragment fragment = NetworkCommunicationFragment.this;

		NetViewUpdater(final View root) {
			this.context = root.getContext();
			this.handler = new Handler();

			// The bar is looked up only if it is enabled now, and hideProgress and showProgress
			// read the flag again later, so the bar setting should be fixed before onCreateView.
			if (NetworkCommunicationFragment.this.progressBarEnabled) {
				this.progressBar = root.findViewById(R.id.progressRead);				
			}
		}

		NetworkCommunicationFragment getFragment () {
			return NetworkCommunicationFragment.this;
		}

		static void postStatus (final NetViewUpdater viewUpdater, final String title, final String body) {
			viewUpdater.handler.post (new NetworkProgressUpdater(viewUpdater, title, body));
		}

		void hideResult () {
			this.handler.post (new Runnable() {
				@Override
				public void run () {
					NetworkCommunicationFragment.this.titleView.setVisibility(View.GONE);
					NetworkCommunicationFragment.this.descriptionView.setVisibility(View.GONE);
					NetworkCommunicationFragment.this.resultImage.setImageResource(R.drawable.checked_false);
					NetworkCommunicationFragment.this.resultImage.setVisibility(View.GONE);
				}
			});
		}

		void hideProgress () {
			if (NetworkCommunicationFragment.this.progressBarEnabled) {
				this.progressBar.setVisibility(View.GONE);
			} else if (NetworkCommunicationFragment.this.dialog != null) {
				NetworkCommunicationFragment.this.dialog.getProgressDialog().dismiss();
			}
		}

		public Context getContext () {
			return this.context;
		}

		/**
		 * In bar mode it shows the bar and a downloading title; in dialog mode it opens the dialog
		 * and, if titles are enabled, sets the title and restarts progress at 0; with neither
		 * nothing appears.
		 */
		void showProgress () {
			this.handler.post (new Runnable() {
				@Override
				public void run () {
					if (NetworkCommunicationFragment.this.progressBarEnabled) {
						NetViewUpdater.this.progressBar.setVisibility(View.VISIBLE);
						NetworkCommunicationFragment.this.titleView.setText(getString(R.string.lib_netcomm_downloading));
						NetworkCommunicationFragment.this.titleView.setVisibility(View.VISIBLE);
					} else if (NetworkCommunicationFragment.this.dialog != null) {
						NetworkCommunicationFragment.this.dialog.show();
						if (NetworkCommunicationFragment.this.dialogTitleEnabled) {
							NetworkCommunicationFragment.this.dialog.setTitle (getString(R.string.lib_netcomm_downloading));
							NetworkCommunicationFragment.this.dialog.setProgress (0);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true when no task was ever started; otherwise it returns AsyncTask.cancel(true),
	 * which may interrupt the worker and returns false if the task already completed.
	 */
	public boolean cancelNetworkTask() {
		return this.connectionTask != null ? this.connectionTask.cancel(true) : true;
	}

	@Override
	public void doNotify(
			final sign_callback_notify type,
			final String info) {
		String title = null;
		String body = null;
		// INIT and DONE set both title and body, UPDATE and START only the body; other kinds post
		// null for both.
		switch (type) {
		case SIGNATURE_INIT:
			title = getString(R.string.lib_netcomm_secure);
			body = getString(R.string.lib_sign_process_init);
			break;
		case SIGNATURE_UPDATE:
			body = getString(R.string.lib_sign_process_update);
			break;
		case SIGNATURE_START:
			body = getString(R.string.lib_sign_process_start);
			break;
		case SIGNATURE_DONE:
			title = getString(R.string.lib_netcomm_downloading);
			body = getString(R.string.lib_sign_process_done);
			break;
		default:
			break;
		}

		// viewUpdater exists only after onCreateView, so notifications must not arrive earlier.
		NetViewUpdater.postStatus(this.viewUpdater, title, body);
	}

	@Override
	public View onCreateView(
			@NotNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    this.logger = new Logger("NetworkCommunicationFragment");
	    
		// A listener given through setNetListener before the view is created wins over the
		// activity. When neither exists, only an error is logged and the download runs with no
		// callback.
		if (this.listener == null) {
			if (getActivity() instanceof NetCommFragmentListener) {
				this.listener = (NetCommFragmentListener) getActivity();
			} else {
				this.logger.error("CALLBACK IS LOST! 'setNetListener()' is not used and parent activity does not implement 'NetCommFragmentListener' interface.");
			}
		}

		final View ll = inflater.inflate(R.layout.lib_sslconnection_manager, container, false);
		this.viewUpdater = new NetViewUpdater(ll);

		this.titleView = ll.findViewById(R.id.sslConnTitle);
		this.descriptionView = ll.findViewById(R.id.sslConnDescription);

		// Typeface and text colour are applied only here, so setters must be called before the
		// view is created.
		Typeface tf = this.typeface;
		if (tf == null) {
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

		this.titleView.setTypeface(tf);
		this.titleView.setTextColor(this.textColor);
		this.descriptionView.setTypeface(tf);
		this.descriptionView.setTextColor(this.textColor);

		this.resultImage = ll.findViewById(R.id.sslConnResultImg);

		return ll;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new task is started on onStart unless the last one is still running, so returning to
		// the fragment during a download keeps that download and returning after it starts it again.
		if (this.connectionTask == null || this.connectionTask.getStatus() == AsyncTask.Status.FINISHED) {
			// The new task captures the current updater and listener; a later setNetListener call
			// does not reach a task that is already running.
			this.connectionTask = new ConnectionTask(this.viewUpdater, this.listener);
			this.connectionTask.execute();
		}
	}

	public void setDialog (final ProgressDialogUI dialog, final boolean showMessage) {
		this.dialog = dialog;
		this.dialogTitleEnabled = showMessage;
		setProgressBarEnabled(false);
	}

	public void setErrorStatusEnabled (final boolean status) {
		this.errorStatusEnabled = status;
	}

	public void setNetListener (final NetCommFragmentListener listener) {
		this.listener = listener;
	}

	public void setProgressBarEnabled (final boolean enabled) {
		this.progressBarEnabled = enabled;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for an unrecognized colour string.
	 */
	public void setTextColor (final String color) {
		setTextColor (Color.parseColor(color));
	}

	public void setTextTypeFace (final Typeface typeface) {
		this.typeface = typeface;
	}

	public void setTextColor (final int color) {
		this.textColor = color;
	}
}
