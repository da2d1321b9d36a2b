/*
 * Holds the settings and helpers that every screen of the app shares, for the whole process.
 * onCreate connects the media scanner, loads the saved preferences, collects the rear camera frame
 * rates into fpsOptions, starts an empty log file when logging is on, and parses the help entries
 * from an XML asset. Each setter stores its value in the field and writes it back to the same
 * preferences file with apply(). Screens reach this object by casting getApplication(), as
 * MainActivity does to call disconnectAndFinish. The static zoomImage helper animates a thumbnail
 * into a full view and back, and keeps the running animation in a static field.
 */
package es.gob.torlelor.dniesmartconnect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.navigation.NavController;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.gob.torlelor.dniesmartconnect.connection.AbstractConnection;
import es.gob.torlelor.dniesmartconnect.fragment.Help;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DNIeSmartConnect extends Application {

	/**
	 * Shared by every writeLog call; it formats only the time of day, so log lines carry no date.
	 */
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Holds whichever zoom animation is running so a new zoom or a tap can cancel it; reset to
	 * null when that animation ends or is cancelled.
	 */
	private static AnimatorSet currentAnimator = null;
	/**
	 * Built with this Application as context and no client; it is connected in onCreate and
	 * disconnected in disconnectAndFinish.
	 */
	final private MediaScannerConnection mediaScanner = new MediaScannerConnection(this, null);
	private boolean gmsEnabled = false;
	private boolean logEnabled = false;
	private boolean jumpEnabled = false;
	private SharedPreferences preferences = null;
	/**
	 * Index into fpsOptions, not a frame rate itself; getFpsValue turns it into the rate.
	 */
	private int fpsLevel = 0;
	private int adbPort = 0;
	/**
	 * Filled once in onCreate from listFpsRanges, in the order the cameras and their ranges are
	 * reported.
	 */
	private final ArrayList<Integer> fpsOptions = new ArrayList<>();
	/**
	 * Null means logging is off; writeLog does nothing while it is null.
	 */
	private File logFile = null;
	private AbstractConnection listener = null;
	private int deviceIp;
	public File externalFilesDir = null;
	private AssetManager assets = null;
	/**
	 * Stays null when the help asset cannot be opened or parsed.
	 */
	public ArrayList<Help.QuestionItem> helpEntries = null;

	public Map<String, String> extras = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		this.mediaScanner.connect();

		this.externalFilesDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

		// Must run before logEnabled is tested below, and before any setter, because the setters
		// edit this.preferences.
		this.loadPreferences();
		this.assets = this.getAssets();

		final CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
		final List<Integer> frameRates = this.listFpsRanges(cameraManager);
		this.fpsOptions.addAll(frameRates);

		// The old log is deleted at startup so each process run begins with an empty file that
		// writeLog then appends to.
		if (this.logEnabled) {
			this.logFile = new File(this.externalFilesDir, DNIeSmartConnect.class.getSimpleName() + ".log");
			//noinspection ResultOfMethodCallIgnored
			this.logFile.delete();
		}

		// try-with-resources closes the asset stream; any failure while opening or parsing is only
		// logged, leaving helpEntries null.
		try (final InputStream inputStream = assets.open("help_data.xml")) {
			final XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = xmlFactoryObject.newPullParser();
			// With namespaces off, the getAttributeValue(null, ...) calls in parseHelpXml match
			// the plain attribute names.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding itself.
			parser.setInput(inputStream, null);
			this.helpEntries = parseHelpXml(parser);
		}
		catch (final Exception ex) {
			Log.e("DNIeSmartConn", "Error listing chat files: " + ex.getMessage());
		}
	}

	/**
	 * Fades out thumbView and grows the expanded_image view inside viewLayout from the thumbnail's
	 * bounds to the container's bounds over duration milliseconds; tapping the enlarged image runs
	 * the reverse animation.
	 */
	public static void zoomImage(final View thumbView, final int resource, final View viewLayout, final AnimatorSet setAnimator, final int duration) {
		// A zoom still running is cancelled first; the field then takes the passed animator until
		// the new set replaces it.
		if (currentAnimator != null) {
			currentAnimator.cancel();
		}
		currentAnimator = setAnimator;

		final ImageView expandedImage = viewLayout.findViewById(R.id.expanded_image);
		expandedImage.setImageResource(resource);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		viewLayout.findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
		// Subtracting the container's global offset puts both rectangles in the container's
		// coordinates, the same frame the X and Y animations use.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		final float startScale;

		float delta;

		// Extend the start bounds to match the aspect ratio of the final bounds
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {

			// Example: container 1000x500 (ratio 2) and thumbnail 100x100 (ratio 1) take this
			// branch; startScale = 100/500 = 0.2, delta = (0.2*1000 - 100)/2 = 50, so the start
			// bounds widen to 200x100 with the same 2:1 ratio.
			startScale = (float) startBounds.height() / finalBounds.height();
			delta = (startScale * finalBounds.width() - startBounds.width()) / 2;
			startBounds.left -= delta;
			startBounds.right += delta;
		}
		else {

			// Here the final area is taller for its width than the thumbnail, so the scale comes
			// from the widths and the padding goes on top and bottom.
			startScale = (float) startBounds.width() / finalBounds.width();
			delta = (startScale * finalBounds.height() - startBounds.height()) / 2;
			startBounds.top -= delta;
			startBounds.bottom += delta;
		}

		thumbView.setAlpha(0f);
		expandedImage.setVisibility(View.VISIBLE);

		// A top-left pivot keeps the scaled image anchored at the animated X and Y, which are the
		// bounds' left and top.
		expandedImage.setPivotX(0f);
		expandedImage.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale, 1f));
		set.setDuration(duration);
		set.setInterpolator(new DecelerateInterpolator());
		// Clearing the field on end or cancel keeps a later zoom from cancelling an animation that
		// has already finished.
		set.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				currentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				currentAnimator = null;
			}
		});
		set.start();
		currentAnimator = set;

		// Tapping the expanded image zooms it back to the thumbnail
		expandedImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentAnimator != null) {
					currentAnimator.cancel();
				}

				AnimatorSet set = new AnimatorSet();
				// Single-value ofFloat animates from the current value, so a tap during the zoom
				// reverses from wherever the image is.
				set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImage, View.Y, startBounds.top))
						.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScale))
						.with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScale));
				set.setDuration(duration);
				set.setInterpolator(new DecelerateInterpolator());
				// Both end and cancel bring back the thumbnail and hide the enlarged image, so an
				// interrupted shrink never leaves both hidden.
				set.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImage.setVisibility(View.GONE);
						currentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImage.setVisibility(View.GONE);
						currentAnimator = null;
					}
				});
				set.start();
				currentAnimator = set;
			}
		});
	}

	/**
	 * Turning logging on creates and empties the log file only if none is open; turning it off
	 * deletes the file and nulls logFile so writeLog stops. The choice is saved under LOGENABLED.
	 */
	public void setLogEnabled(boolean logEnabled) {
		SharedPreferences.Editor editor = this.preferences.edit();
		this.logEnabled = logEnabled;
		if (this.logEnabled) {
			if (this.logFile == null) {
				this.logFile = new File(this.externalFilesDir, DNIeSmartConnect.class.getSimpleName() + ".log");
				//noinspection ResultOfMethodCallIgnored
				this.logFile.delete();
			}
		}
		else {
			if (this.logFile != null) {
				//noinspection ResultOfMethodCallIgnored
				this.logFile.delete();
				this.logFile = null;
			}
		}

		editor.putBoolean("LOGENABLED", this.logEnabled);
		editor.apply();
	}

	public void setAdbPort(final int port) {
		final SharedPreferences.Editor editor = this.preferences.edit();
		this.adbPort = port;
		editor.putInt("ADBPORT", this.adbPort);
		editor.apply();
	}

	public void setJumpEnabled(boolean jumpEnabled) {

		final SharedPreferences.Editor editor = this.preferences.edit();
		this.jumpEnabled = jumpEnabled;
		editor.putBoolean("JUMPENABLED", this.jumpEnabled);
		editor.apply();
	}

	public void setGmsEnabled(boolean gmsEnabled) {

		final SharedPreferences.Editor editor = this.preferences.edit();
		this.gmsEnabled = gmsEnabled;
		editor.putBoolean("GMS", this.gmsEnabled);
		editor.apply();
	}

	/**
	 * Mode 0 is private to the app. Defaults when nothing is saved: logging off, jump off, FPS
	 * index 0, GMS on, ADB port 9500.
	 */
	private void loadPreferences() {

		this.preferences = this.getApplicationContext().getSharedPreferences("DNIEREMOTE_PREFERENCES", 0);

		this.logEnabled = this.preferences.getBoolean("LOGENABLED", false);
		this.jumpEnabled = this.preferences.getBoolean("JUMPENABLED", false);
		this.fpsLevel = this.preferences.getInt("FPS_LEVEL", 0);
		this.gmsEnabled = this.preferences.getBoolean("GMS", true);
		this.adbPort = this.preferences.getInt("ADBPORT", 9500);
	}

	// Collects the distinct upper FPS limits of every camera that is not front facing
	private List<Integer> listFpsRanges(final CameraManager pCameraManager) {

		final List<Integer> rates = new ArrayList<>();

		try {
			for (final String cameraId : pCameraManager.getCameraIdList()) {

				final CameraCharacteristics characteristics = pCameraManager.getCameraCharacteristics(cameraId);
				final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				// A camera that reports no lens facing counts as not front facing and is included.
				if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
					final Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
					if (fpsRanges != null) {
						for (final Range<Integer> fpsRange : fpsRanges) {
							// Keeps each upper limit once, in first-seen order; ranges [15,30],
							// [30,30], [7,30] yield only 30.
							if (!rates.contains(fpsRange.getUpper())) {
								rates.add(fpsRange.getUpper());
							}
						}
					}
				}
			}
		}
		catch (final CameraAccessException ex) {
			// On an access failure the rates collected so far are still returned.
			Log.e("DNIeSmartConn", "Error listing FPS camera ranges: " + ex.getMessage());
		}
		return rates;
	}

	/**
	 * A warning dialog with only an OK button that closes it without navigating.
	 */
	public void showError(final String title, final String message, final Activity activity) {

		this.showWarning(title, message, false, activity, null, 0);
	}

	/**
	 * Returns a new, uninitialised cipher on each call; the caller must init it with a key and IV
	 * before use.
	 */
	public static Cipher getAesCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {

		return Cipher.getInstance("AES/CBC/PKCS7Padding");
	}

	/**
	 * Each start tag named chat builds a QuestionItem from its question and answer attributes, and
	 * the item is added when the matching end tag arrives; all other tags are skipped.
	 */
	private ArrayList<Help.QuestionItem> parseHelpXml(final XmlPullParser parser) throws XmlPullParserException, IOException {

		ArrayList<Help.QuestionItem> questions = null;
		Help.QuestionItem currentQuestion = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String eltName;
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the parser's first event, so the list exists before any
					// chat tag is handled.
					questions = new ArrayList<>();
					break;
				case XmlPullParser.START_TAG:
					eltName = parser.getName();
					if ("chat".equals(eltName)) {
						String question = parser.getAttributeValue(null, "question");
						String answer = parser.getAttributeValue(null, "answer");
						currentQuestion = new Help.QuestionItem(question, answer);
					}
					break;
				case XmlPullParser.END_TAG:
					eltName = parser.getName();
					if (eltName.equalsIgnoreCase("chat")) {
						if (currentQuestion != null) {
							questions.add(currentQuestion);
						}
					}
					break;
			}
			eventType = parser.next();
		}
		return questions;
	}

	public boolean isJumpEnabled() {

		return this.jumpEnabled;
	}

	public boolean isLogEnabled() {

		return this.logEnabled;
	}

	public int getFpsLevel() {
		return this.fpsLevel;
	}

	public int getAdbPort() {

		return this.adbPort;
	}

	public void setFpsLevel(int level) {
		final SharedPreferences.Editor editor = this.preferences.edit();
		this.fpsLevel = level;
		editor.putInt("FPS_LEVEL", this.fpsLevel);
		editor.apply();
	}

	/**
	 * Looks up the rate at the saved index and widens it to float; options [30, 60] with level 1
	 * give 60.0.
	 */
	public float getFpsValue() {

		return this.fpsOptions.get(this.fpsLevel);
	}

	/**
	 * Returns the live list, so changes made by callers affect this object.
	 */
	public List<Integer> getFpsOptions() {

		return this.fpsOptions;
	}

	public boolean isGmsEnabled() {

		return this.gmsEnabled;
	}

	public AbstractConnection getListener() {

		return this.listener;
	}

	public int getDeviceIp() {

		return this.deviceIp;
	}

	public void setListener(final AbstractConnection listener) {

		this.listener = listener;
	}

	/**
	 * When cancelable is true a Cancel button is added; when controller is null, OK just closes
	 * the dialog.
	 */
	public void showWarning(final String title, final String message, final boolean cancelable, final Activity activity, final NavController controller, final int viewId) {

		this.showDialog(title, message, cancelable, R.drawable.round_warning_24, activity, controller, viewId);
	}

	private void showDialog(final String title, final String message, final boolean cancelable, final int drawable, final Activity activity, final NavController controller, final int viewId) {

		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message).setIcon(drawable).setPositiveButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// OK moves to viewId only when a controller was given.
				if (controller != null) {
					controller.navigate(viewId);
				}
			}});
		if (cancelable) dialogBuilder.setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Disconnects the media scanner and then finishes every task of this app, removing each one
	 * from the recents list.
	 */
	protected void disconnectAndFinish() {

		this.mediaScanner.disconnect();

		final ActivityManager am = (ActivityManager) DNIeSmartConnect.this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.AppTask> tasks = am.getAppTasks();
		for (final ActivityManager.AppTask task : tasks) {

			task.finishAndRemoveTask();
		}
	}

	/**
	 * Each line is written as "HH:mm:ss.SSS message"; nothing is written while logFile is null.
	 */
	public void writeLog(String message) {
		if (this.logFile != null) {
			// Opens in append mode per call so each line survives a crash; the file is
			// reopened every message and closed even when a write fails.
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(this.logFile, true))) {
				Date dt = new Date(System.currentTimeMillis());
				bw.write(DNIeSmartConnect.logDateFormat.format(dt) + ' ' + message);
				bw.newLine();
				bw.flush();
				bw.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setDeviceIp(final int deviceIp) {

		this.deviceIp = deviceIp;
	}

	/**
	 * Returns a fresh digest on each call, so callers never share its internal state.
	 */
	public static MessageDigest getSha256Digest() throws NoSuchAlgorithmException {

		return MessageDigest.getInstance("SHA-256");
	}
}
