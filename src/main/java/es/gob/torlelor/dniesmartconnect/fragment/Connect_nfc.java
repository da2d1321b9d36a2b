/*
 * Connects a client over an encrypted, length-prefixed connection to an NFC identity card. A
 * command listener thread reads the client's commands. Each tapped card is read on a single-thread
 * executor that loads the card's key store and answers any pending command. A DO_SIGNATURE or
 * DO_LOGIN runs at once when a card connection is already open. Otherwise it is parked in
 * currentCommand and pendingData, and the client gets a not-connected code; READ_CERTIFICATES is
 * always parked for the next tap. PIN and confirmation prompts from the card library go back to
 * the client through PasswordDialogHandler on the same connection, and all integers on the wire
 * are four-byte little-endian.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.error.DataException;
import app.passport.MrzData;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;
import es.gob.torlelor.dniesmartconnect.connection.AbstractConnection;
import es.gob.torlelor.dniesmartconnect.connection.KeyExchangeConnection;
import es.gob.torlelor.dniesmartconnect.connection.ServerInfoConnection;
import es.gob.torlelor.dniesmartconnect.validation.CertificateValidator;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * Registered as the reader callback in enableReaderMode, so onTagDiscovered is called for each tag
 * the adapter detects, off the UI thread.
 */
public class Connect_nfc extends Fragment implements NfcAdapter.ReaderCallback {

	private static final String TAG = "DNIeSmartConn_" + Connect_nfc.class.getSimpleName();
	private static final DnieProvider PROVIDER = new DnieProvider();

	static {
		// Position 1 puts this provider first in the preference order; the key store and signature
		// lookups below also name it, or the key store's provider, explicitly.
		Security.insertProviderAt(PROVIDER, 1);
	}

	/**
	 * Codes exchanged with the client, each written or read as a four-byte little-endian int.
	 */
	enum CommandCode {
		READ_CERTIFICATES(241),
		DO_SIGNATURE(242),
		GET_PIN(243),
		GET_CONFIRMATION(244),
		INFO_DNIECONNECTED(245),
		WARN_DNIENOTCONNECTED(246),
		DO_LOGIN(247),
		DO_CLOSE(248),
		UNDEFINED(0);

		int code;

		CommandCode(int code) {
			this.code = code;
		}

		/**
		 * Maps only 241, 242, 243, 247 and 248. Every other value gives UNDEFINED, including 244
		 * to 246, which this side only writes out; the listener ignores UNDEFINED.
		 */
		static CommandCode fromCode(int code) {
			switch (code) {
				case 241:
					return READ_CERTIFICATES;
				case 242:
					return DO_SIGNATURE;
				case 243:
					return GET_PIN;
				case 247:
					return DO_LOGIN;
				case 248:
					return DO_CLOSE;

				default:
					return UNDEFINED;
			}
		}

		int getCode() {
			return code;
		}
	}

	/**
	 * Polls isConnected every 50 ms, but only while no command is pending; with a command set it
	 * just sleeps. The flag is volatile because CardReadTask and onDestroy set it from other
	 * threads to end the loop.
	 */
	private static class CardPresenceMonitor extends Thread {

		Connect_nfc fragment;
		volatile boolean stopped = false;

		public CardPresenceMonitor(Connect_nfc fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {

			try {
				while (!stopped) {
					if (this.fragment.currentCommand == CommandCode.UNDEFINED) {
						if (!this.fragment.isConnected()) {
							this.fragment.progressUi.showClosed();
							stopped = true;
							return;
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception ex) {
				// Any failure, including an interrupted sleep, is only logged and ends the thread.
				Log.e(TAG, ex.getMessage() == null ? "no msg error." : ex.getMessage());
			}
		}

	}

	/**
	 * Rebuilt from the key store on each card read; DO_LOGIN uses the first entry and
	 * READ_CERTIFICATES walks all of them.
	 */
	private final List<String> aliases = new ArrayList<>();
	/**
	 * CAN that opened the current card; saved with the holder's name when canChanged is set.
	 */
	private String selectedCan = null;

	private MrtdCard mrtdCard = null;
	private CANSpecDOStore canStore = null;
	private boolean ocspEnabled = false;
	/**
	 * Set when the user enters a new CAN in the dialog. The next certificate read stores that CAN
	 * with the holder's name and clears the flag, but only while ocspEnabled is true.
	 */
	private boolean canChanged = false;

	/**
	 * Shared by the UI thread, the listener thread, the card read task and the presence monitor;
	 * UNDEFINED means nothing is waiting for a card.
	 */
	private CommandCode currentCommand = CommandCode.UNDEFINED;
	private NfcAdapter nfcAdapter = null;

	/**
	 * Payload of a DO_SIGNATURE that arrived with no card connected; the next card read signs it
	 * and clears it.
	 */
	private byte[] pendingData = null;
	/**
	 * Cleared at the start of processCommand and set by CardReadTask after a command completes or
	 * is cancelled. CardReadTask uses it to decide whether to restart the listener.
	 */
	private boolean operationDone = false;
	private boolean connectionLost = false;

	private ApduConnection apduConnection = null;
	private ProgressUi progressUi = null;
	private CardPresenceMonitor presenceMonitor = null;
	private ExecutorService executor = null;
	private final PasswordDialogHandler passwordDialogHandler = new PasswordDialogHandler();

	private KeyStore keyStore = null;
	/**
	 * Created on the first card read and kept; DO_LOGIN hashes its fixed text with it.
	 */
	private MessageDigest digest = null;

	private View rootView = null;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private ImageView resultImage = null;
	private ImageView nfcImage = null;

	private Animation dnieAnimation = null;
	private CommandHandler commandHandler = null;
	private DNIeSmartConnect dnieApp = null;

	/**
	 * Result of checkCertStatus; EXPIRED also covers a certificate that is not yet valid.
	 */
	enum CertStatus {
		UNKNOWN,
		REVOKED,
		EXPIRED,
		GOOD
	}

	/**
	 * Writes a fixed four-byte status to the client for a dropped signature or login. The close
	 * menu item submits it to its own executor so the write does not run on the UI thread.
	 */
	static class CancelTask implements Runnable {

		private CommandHandler commandHandler = null;

		CancelTask(CommandHandler commandHandler) {
			this.commandHandler = commandHandler;
		}

		@Override
		public void run() {
			try {
				// A failed write is only logged, and the client then receives no cancel status.
				this.commandHandler.sendResponse(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146893770).array());
			} catch (IOException | GeneralSecurityException ex) {
				Log.e(TAG, ex.getMessage() == null ? "no error msg." : ex.getMessage());
			}
		}
	}

	/**
	 * One card session per tapped tag. It opens the key store, answers the pending command and
	 * turns failures into an on-screen message. It then decides whether to restart the client
	 * listener and start a new presence monitor.
	 */
	private static class CardReadTask implements Runnable {

		private final String logTag = TAG + "->" + CardReadTask.class.getSimpleName();
		private final Tag tag;
		private final CommandCode command;
		private final Connect_nfc host;
		private boolean pinLocked = false;
		private boolean cancelled = false;
		private boolean canInvalid = false;
		private String resultText = null;

		public CardReadTask(Tag tag, CommandCode command, Connect_nfc host) {
			this.tag = tag;
			this.host = host;
			if (tag != null) Log.d(logTag, "Constructor, tag: " + tag.toString());
			this.command = command;
		}

		@Override
		public void run() {
			// Reset before the read so a loss flagged by an earlier session cannot end this one
			// early.
			this.host.connectionLost = false;

			Log.d(logTag, "onPreExecute");

			this.host.progressUi.showReadingState();
			// Two steps when nothing is pending and three when a command is, giving showProgress a
			// bar maximum of 30 or 45.
			this.host.progressUi.showProgress(this.host.getString(R.string.lib_process_title), null,
					this.command == CommandCode.UNDEFINED ? 2 : 3);

			String[] cans = null;

			try {

				Log.d(logTag, "doInBackground");

				host.progressUi.updateText(this.host.getString(R.string.title_dnie_info), this.host.getString(R.string.msg_dnie_info));

				if (this.host.digest == null) this.host.digest = DNIeSmartConnect.getSha256Digest();

				if (this.tag != null) {

					// Stored CANs are tried in store order, with the fallback in the last slot.
					// For example, two stored CANs give a three-element array.
					List<CANSpecDO> knownCans = new CANSpecDOStore(this.host.getContext()).getAll();

					cans = new String[knownCans.size() + 1];
					cans[cans.length - 1] = "123456";    //Default fallback CAN
					for (int ix = 0; ix < knownCans.size(); ix++) {
						cans[ix] = knownCans.get(ix).getCanNumber();
					}

					this.host.keyStore = KeyStore.getInstance("DNIeKS", PROVIDER);
					// Loading with the CAN list opens the card. The parameter object then yields
					// the open APDU connection, the CAN that worked and the card info later used
					// for the holder's name.
					DnieLoadParameter param = DnieLoadParameter.getBuilder(cans, this.tag).build();
					this.host.keyStore.load(param);
					this.host.apduConnection = param.getConnection();
					this.host.selectedCan = param.getSelectedCan();
					this.host.mrtdCard = param.getMrtdCardInfo();

					// When the loaded key store is the provider's second listed type, certificate
					// checks use OCSP. Nothing shown ever sets the flag back to false.
					if (param.getKeyStoreType().equalsIgnoreCase(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1)))
						this.host.ocspEnabled = true;

					// Cleared first so aliases from a previous card do not carry over.
					this.host.aliases.clear();
					Enumeration<String> aliases = this.host.keyStore.aliases();
					if (aliases.hasMoreElements()) {
						while (aliases.hasMoreElements()) {
							this.host.aliases.add(aliases.nextElement());
						}
					}
				}

				// With an UNDEFINED command the card is only opened and nothing is sent to the
				// client.
				if (this.command == CommandCode.READ_CERTIFICATES) {

					byte[] encodeCerts = this.host.runCurrentCommand(null);
					this.host.commandHandler.sendResponse(encodeCerts);


				} else if (this.command == CommandCode.DO_SIGNATURE) {

					byte[] signature = this.host.runCurrentCommand(this.host.pendingData);
					this.host.commandHandler.sendResponse(signature);
					// Dropped once answered; currentCommand is reset to UNDEFINED just below as
					// well.
					this.host.pendingData = null;

				} else if (this.command == CommandCode.DO_LOGIN) {

					byte[] loginResult = this.host.runCurrentCommand(null);
					this.host.commandHandler.sendResponse(loginResult);

				}

				// Also reached for UNDEFINED, so a plain tap counts as done and leads to the
				// listener restart below.
				this.host.operationDone = true;
				this.host.currentCommand = CommandCode.UNDEFINED;
				Log.d(logTag, "--> end of function");

			} catch (final DataException ex) {
				// A locked PIN is reported to the client as a fixed error status, and this flag
				// selects the locked-PIN dialog after the error message.
				pinLocked = true;
				Log.e(logTag, "--> " + this.host.getString(R.string.lib_dni_password_error_pin_locked));
				this.resultText = this.host.getString(R.string.lib_dni_password_error_pin_locked);
				try {
					this.host.commandHandler.sendResponse(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146434964).array());
				} catch (Exception exSend) {
					this.host.dnieApp.writeLog(logTag + " : " + exSend.getMessage());
				}
			} catch (final NoSuchAlgorithmException ex) {
				this.resultText = this.host.getString(R.string.lib_result_fail_description);

			} catch (final InvalidCanException ex) {
				this.resultText = this.host.getString(R.string.msg_invalid_can);
				// The CAN entry dialog is offered only when no stored CAN existed, so the fallback
				// was the only one tried.
				if (cans == null || cans.length == 1) this.canInvalid = true;
			} catch (final IOCardException e) {
				this.host.dnieApp.writeLog(logTag + ": error --> " + e.getMessage());
				Log.e(logTag, "--> " + e.getMessage());
				this.resultText = this.host.getString(R.string.lib_nfc_device_error_lost);
			} catch (final IOException e) {
				this.resultText = e.getMessage();
				if (this.resultText != null && !this.resultText.equalsIgnoreCase("Se ha perdido la conexión con el DNIe.")) {
					this.host.connectionLost = true;
				}
				this.host.dnieApp.writeLog(logTag + " : " + (resultText == null ? "DNIe communication lost." : resultText));
			} catch (final Exception ex) {
				Log.e(logTag, "--> " + ex.getMessage());
				this.host.dnieApp.writeLog(logTag + ": error --> " + ex.getMessage());
				this.resultText = this.host.getString(R.string.lib_nfc_device_error) + System.lineSeparator();
				// User cancellation shows up either as CancelledOperationException or as a
				// SignatureException carrying the card library's cancel text. It clears the
				// pending command and is treated as finished, not as an error.
				if (ex instanceof SignatureException || ex instanceof CancelledOperationException) {

					if ((ex instanceof SignatureException &&
							ex.getMessage().contains("es.gob.ralmetro.card.CryptoCardException: Operacion cancelada por el usuario."))
							|| ex instanceof CancelledOperationException) {

						this.resultText = this.host.getString(R.string.lib_nfc_device_error_canceled);
						this.host.currentCommand = CommandCode.UNDEFINED;
						this.cancelled = true;
						this.host.operationDone = true;

					} else {
						this.resultText += ex.getMessage();
					}

				} else if (ex instanceof CryptoCardException) {
					this.resultText += ex.getMessage();
				} else {
					this.resultText = this.host.getString(R.string.lib_nfc_device_error_lost);
				}
			}

			Log.d(logTag, "onPostExecute");

			// A cancelled run skips the error screen and goes to the finished-state progress
			// update instead.
			if (this.resultText != null && !this.cancelled) {
				this.host.HandleError("Error en la operación. ", resultText);
				// Offers manual CAN entry. Accepting a new value stores it and asks the user to
				// present the card again, and the next read then tries that CAN too.
				if (this.canInvalid) {
					this.host.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LayoutInflater inflater = host.getLayoutInflater();
							final View dialogView = inflater.inflate(R.layout.dialog_can_ext, null);
							final EditText canNumber = dialogView.findViewById(R.id.can_edit);
							final Dialog canDialog = new Dialog(host.getContext());

							canDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							canDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
							canDialog.setContentView(dialogView);
							canDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

							btnCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									canDialog.dismiss();
								}
							});

							Button btnAccept = dialogView.findViewById(R.id.btn_ok);
							btnAccept.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Any text of exactly six characters passes; its content is
									// not checked further.
									if (!canNumber.getText().toString().isEmpty() &&
											canNumber.getText().toString().length() == 6) {

										CANSpecDO canSpecDO = new CANSpecDO(canNumber.getText().toString(), "", "");
										// A CAN already stored is rejected with a toast, and the
										// dialog stays open.
										if (host.canStore.contains(canSpecDO)) {

											Toast toast = Toast.makeText(host.getContext(), R.string.msg_can_listed, Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
											toast.show();

										} else {
											// Makes the next certificate read re-save this CAN
											// together with the holder's name.
											host.canChanged = true;
											host.canStore.save(canSpecDO);
											host.HandleError("CAN actualizado. ", host.getString(R.string.msg_nfc_device_re_approximate));
											canDialog.dismiss();
										}
									} else {
										host.dnieApp.showError(host.getString(R.string.title_can_error), host.getString(R.string.msg_can_error), host.getActivity());
									}
								}
							});

							canDialog.setCancelable(false);
							canDialog.show();
						}
					});
				}

			} else {
				// Fills the bar and hides it. The message is omitted entirely when no command was
				// pending.
				this.host.progressUi.updateProgress(this.host.getString(R.string.title_dnie_conn),
						this.command != CommandCode.UNDEFINED ? (this.cancelled ? "Operación cancelada" : "Operación finalizada") : null,
						true, true);
			}

			if (!this.host.operationDone) {
				if (this.pinLocked) {
					// The dialog is built on the UI thread; this task runs on the executor's thread.
					this.host.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							host.dnieApp.showError(host.getString(R.string.title_pinlocked),
									host.getString(R.string.info_pinlocked), host.getActivity());
						}
					});
					return;
				}

				// A failed certificate read stays pending so the next tap retries it. For other
				// commands, a lost connection ends the task without starting a presence monitor.
				if (this.command == CommandCode.READ_CERTIFICATES) {
					this.host.currentCommand = CommandCode.READ_CERTIFICATES;
				} else if (this.host.connectionLost) {
					return;
				}

			} else if (!this.cancelled) {
				// Restarts the client listener, which leaves its loop whenever it parks a command
				// for the next tap.
				if (!this.host.commandHandler.isRunning()) this.host.commandHandler.startWorkerThread();
			}

			// The monitor switches the UI to the closed state once the card goes away while no
			// command is pending. The previous read's monitor is stopped first.
			if (this.host.presenceMonitor != null) this.host.presenceMonitor.stopped = true;
			this.host.presenceMonitor = new CardPresenceMonitor(this.host);
			this.host.presenceMonitor.start();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.rootView = inflater.inflate(R.layout.fragment_layout_connect, container, false);
		this.dnieApp = (DNIeSmartConnect) this.getActivity().getApplication();

		int logoColor = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
		Drawable logo = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_connect_icon, null).mutate();
		logo.setColorFilter(logoColor, PorterDuff.Mode.SRC_ATOP);

		Toolbar toolbar = this.getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(null);
		toolbar.setLogo(logo);

		Menu menu = toolbar.getMenu();
		menu.findItem(R.id.next).setVisible(false);
		MenuItem closeItem = menu.findItem(R.id.close);
		closeItem.setVisible(true);
		closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Closing is confirmed with the user only when nothing or a certificate read is
				// pending. A pending signature or login is instead cancelled toward the client,
				// and the screen stays open.
				if (currentCommand == CommandCode.READ_CERTIFICATES || currentCommand == CommandCode.UNDEFINED) {
					dnieApp.showWarning(getString(R.string.title_close_warn), getString(R.string.msg_close_warn), true,
							getActivity(), Navigation.findNavController(rootView), R.id.action_connect_screen_to_start);
				} else if (currentCommand == CommandCode.DO_SIGNATURE || currentCommand == CommandCode.DO_LOGIN) {
					// Tell the client that the pending operation was cancelled
					ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();
					cancelExecutor.submit(new CancelTask(commandHandler));
					cancelExecutor.shutdown();
					currentCommand = CommandCode.UNDEFINED;
				}
				// Returning false leaves the click unconsumed, so normal menu handling continues.
				return false;
			}
		});

		// Registers the handler that turns the card library's PIN and confirmation requests into
		// exchanges with the client.
		PasswordUI.setPasswordDialog(this.passwordDialogHandler);
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.getContext());
		// The application object supplies the connection; its concrete kind decides how
		// startConnection opens it.
		this.commandHandler = new CommandHandler(this.dnieApp.getListener());

		this.titleView = this.rootView.findViewById(R.id.commTitle);
		this.descriptionView = this.rootView.findViewById(R.id.commDescription);
		this.resultImage = this.rootView.findViewById(R.id.commResultImg);
		this.nfcImage = this.rootView.findViewById(R.id.dnieCommImg);
		this.dnieAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.dnie30_grey);
		this.canStore = new CANSpecDOStore(getContext());
		// Must follow inflation, because ProgressUi looks up its bar while being built. It must
		// also be built on the UI thread, whose looper its Handler binds to.
		this.progressUi = new ProgressUi();

		// Opening the connection can wait about ten seconds in waitForConnection, so it runs on
		// its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				commandHandler.startConnection();
			}
		}).start();

		startListening();

		return this.rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// shutdown lets a running card read finish and does not interrupt it.
		if (this.executor != null && !this.executor.isShutdown()) {
			this.executor.shutdown();
		}
		this.commandHandler.stopAll();

		if (this.presenceMonitor != null)
			this.presenceMonitor.stopped = true;

		// Reader mode was turned on in onCreateView; without this the adapter would keep
		// delivering tags to this destroyed fragment.
		this.nfcAdapter.disableReaderMode(this.getActivity());
	}

	@Override
	public void onTagDiscovered(Tag tag) {
		// A tag that arrives while the previous read is still running is ignored, so at most one
		// card session runs at a time.
		if (this.executor == null || this.executor.isTerminated()) {
			this.executor = Executors.newSingleThreadExecutor();
			// The task captures currentCommand as it is at this moment.
			this.executor.submit(new CardReadTask(tag, this.currentCommand, this));
			// shutdown lets the submitted task finish; isTerminated turns true once it has, so
			// the next tag after it creates a fresh executor.
			this.executor.shutdown();
		}
	}

	/**
	 * Lets any thread show a failure result by posting showResult to the UI thread.
	 */
	private void HandleError(String title, String description) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showResult(title, description, false);
			}
		});
	}

	/**
	 * Runs DO_LOGIN for the listener when a card is already connected. A locked PIN becomes the
	 * fixed error status. A cancellation leaves the result null, and sendResponse then writes
	 * nothing to the client.
	 */
	private byte[] loginWithProgress() throws IOException, GeneralSecurityException {
		byte[] loginResult = null;

		this.progressUi.showProgress(this.getString(R.string.lib_process_title), null, 2);

		try {
			loginResult = this.processCommand(null, CommandCode.DO_LOGIN);
		} catch (DataException ex) {
			Log.e(TAG, "doLogin-->" + this.getString(R.string.lib_dni_password_error_pin_locked));
			loginResult = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146434964).array();
		} catch (CancelledOperationException ex) {
			Log.e(TAG, "getSignature-->" + this.getString(R.string.lib_nfc_device_error_canceled));
		}
		this.progressUi.updateProgress(this.getString(R.string.title_dnie_conn), "Operación finalizada", true, true);
		return loginResult;
	}

	/**
	 * Checks the leaf's validity dates first, then asks CertificateValidator for its status
	 * against the second chain entry as issuer. A chain shorter than two, or any other failure,
	 * reaches the generic catch and yields UNKNOWN instead of throwing.
	 */
	private CertStatus checkCertStatus(X509Certificate[] certChain, String ocspUri) {

		CertStatus result;

		try {
			certChain[0].checkValidity();

			CertificateStatus status = CertificateValidator.checkStatus(certChain[0], certChain[1], ocspUri);
			if (status == CertificateStatus.GOOD) {
				// Certificate is GOOD
				result = CertStatus.GOOD;
			} else if (status instanceof RevokedStatus) {
				// Certificate is REVOKED
				result = CertStatus.REVOKED;
			} else {
				// Certificate UNKNOWN
				result = CertStatus.UNKNOWN;
			}
		} catch (CertificateNotYetValidException | CertificateExpiredException ex) {
			Log.e(TAG, "Certificate status: " + ex.getMessage());
			result = CertStatus.EXPIRED;
		} catch (Exception ex) {
			Log.e(TAG, "Certificate status: " + ex.getMessage());
			result = CertStatus.UNKNOWN;
		}
		return result;
	}

	/**
	 * Same steps as loginWithProgress, but with a payload; the listener uses it for DO_SIGNATURE
	 * when a card is connected. Cancellation returns null, so the client gets no reply.
	 */
	private byte[] executeWithProgress(byte[] data, CommandCode command) throws IOException, GeneralSecurityException {
		byte[] signature = null;

		this.progressUi.showProgress(this.getString(R.string.lib_process_title), null, 2);

		try {
			signature = this.processCommand(data, command);
		} catch (DataException ex) {
			Log.e(TAG, "getSignature-->" + this.getString(R.string.lib_dni_password_error_pin_locked));
			signature = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146434964).array();
		} catch (CancelledOperationException ex) {
			Log.e(TAG, "getSignature-->" + this.getString(R.string.lib_nfc_device_error_canceled));
		}

		this.progressUi.updateProgress(this.getString(R.string.title_dnie_conn), "Operación finalizada", true, true);
		return signature;
	}

	/**
	 * False until a card read has opened an APDU connection, and false again once that connection
	 * is no longer open.
	 */
	private boolean isConnected() {

		boolean connected = false;

		if (this.apduConnection != null) {
			connected = this.apduConnection.isOpen();
		}

		return connected;
	}

	/**
	 * Reads currentCommand when called, not when the task was created.
	 */
	private byte[] runCurrentCommand(byte[] data) throws IOException, GeneralSecurityException {

		return this.processCommand(data, this.currentCommand);
	}

	/**
	 * Builds the client's reply for one command from the loaded key store; an UNDEFINED command
	 * returns null.
	 */
	private byte[] processCommand(byte[] data, CommandCode command) throws IOException, GeneralSecurityException {

		String algorithm;
		byte[] response = null;
		byte[] signature;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		this.operationDone = false;
		this.connectionLost = false;

		if (command == CommandCode.READ_CERTIFICATES) {

			List<CertEntry> certList = new ArrayList<>();
			CertStatus topStatus = CertStatus.GOOD;

			this.progressUi.updateText(this.getString(R.string.title_dnie_info), this.getString(R.string.msg_loading_certificates));

			// Saved here because the holder's name becomes available only after the card has been
			// read with the new CAN.
			if (this.ocspEnabled && this.canChanged) {
				MrzData mrzData = this.mrtdCard.getDataGroup1();
				CANSpecDOStore store = new CANSpecDOStore(this.getContext());
				CANSpecDO canSpecDO = new CANSpecDO(this.selectedCan, mrzData.getSurname() + ", " + mrzData.getGivenNames(), "");
				store.save(canSpecDO);
				this.canChanged = false;
			}

			// Reply layout: a status int, the certificate count, then one writeCert record each.
			// For example, one GOOD alias gives 00 00 00 00, 01 00 00 00 and its record.
			if (!this.aliases.isEmpty()) {

				CertStatus status;
				X509Certificate[] certs;

				this.progressUi.updateText(this.getString(R.string.title_dnie_info), this.getString(R.string.cheking_cert_status));
				String ocspUri = "http://ocsp.dnie.es";
				for (String alias : aliases) {
					certs = (X509Certificate[]) this.keyStore.getCertificateChain(alias);
					status = this.checkCertStatus(certs, this.ocspEnabled ? ocspUri : null);
					// An EXPIRED or REVOKED result discards everything collected, leaves only its
					// error status and stops the loop. So GOOD followed by REVOKED yields a
					// four-byte reply. UNKNOWN keeps the certificate but changes the leading
					// status from 0 to a fixed nonzero code.
					switch (status) {
						case GOOD:
							certList.add(new CertEntry(false, alias, certs[0]));
							break;
						case EXPIRED:
							certList.clear();
							byteStream.reset();
							byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146892971).array());
							break;
						case REVOKED:
							certList.clear();
							byteStream.reset();
							byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146892975).array());
							break;
						case UNKNOWN:
							topStatus = CertStatus.UNKNOWN;
							certList.add(new CertEntry(false, alias, certs[0]));
							break;
					}

					if (status == CertStatus.EXPIRED || status == CertStatus.REVOKED)
						break;
				}
				if (!certList.isEmpty()) {

					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(topStatus == CertStatus.GOOD ? 0 : -2146892973).array());
					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(certList.size()).array());
					for (CertEntry entry : certList) {
						this.writeCert(entry, byteStream);
					}
				}
			} else {
				// With no aliases, the reply is a zero status and a zero count, eight bytes in
				// all.
				byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array());
				byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array());
			}

			byteStream.flush();
			response = byteStream.toByteArray();

		} else if (command == CommandCode.DO_LOGIN) {

			// Reset first because the same digest object is reused across calls.
			this.digest.reset();
			// The signature made from this hash is discarded, so the exchange only exercises the
			// first key and its PIN prompt. The reply is a fixed status whether or not an alias
			// exists.
			byte[] hash = digest.digest("Some text to sign".getBytes());

			this.progressUi.updateText(this.getString(R.string.title_dnie_info), "Verificando PIN");
			if (!this.aliases.isEmpty()) {
				PrivateKey privK = (PrivateKey) this.keyStore.getKey(this.aliases.get(0), null);

				if (privK instanceof RSAPrivateKey) {
					algorithm = "NONEwithRSA";
				} else if (privK instanceof ECPrivateKey) {
					algorithm = "NONEwithECDSA";
				} else throw new GeneralSecurityException("Key alias: invalid key type.");

				Signature sig = Signature.getInstance(algorithm, this.keyStore.getProvider());
				sig.initSign(privK);
				sig.update(hash);
				sig.sign();
			}

			response = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146435072).array();

		} else if (command == CommandCode.DO_SIGNATURE) {
			this.progressUi.updateText(this.getString(R.string.title_dnie_info), this.getString(R.string.msg_dnie_signing));

			// The payload after the command code holds the alias byte length, the alias in
			// UTF-16LE, then the data to sign. For example, alias "AB" arrives as 04 00 00 00 41
			// 00 42 00 followed by the data, so strLen is 4 and dataIn starts at offset 8.
			byte[] lengthBytes = Arrays.copyOfRange(data, 0, 4);
			// BigInteger reads the bytes big-endian, and reversing gives the little-endian value:
			// 04 00 00 00 reads as 0x04000000 and becomes 4.
			int strLen = Integer.reverseBytes(new BigInteger(lengthBytes).intValue());
			// Rejects an alias length that runs past the end of the payload.
			if (strLen > data.length - 4) {
				throw new GeneralSecurityException("Key alias: invalid string length.");
			}
			byte[] bKeyAlias = Arrays.copyOfRange(data, 4, 4 + strLen);
			String keyAlias = new String(bKeyAlias, StandardCharsets.UTF_16LE);

			this.dnieApp.writeLog(TAG + ": signature process with alias = " + keyAlias);
			PrivateKey privK = (PrivateKey) this.keyStore.getKey(keyAlias, null);

			if (privK == null) {
				throw new GeneralSecurityException("Key alias: '" + keyAlias + "' not found!");
			} else if (privK instanceof RSAPrivateKey) {
				algorithm = "NONEwithRSA";
			} else if (privK instanceof ECPrivateKey) {
				algorithm = "NONEwithECDSA";
			} else throw new GeneralSecurityException("Key alias: invalid key type.");

			Signature sig = Signature.getInstance(algorithm, this.keyStore.getProvider());
			sig.initSign(privK);

			byte[] dataIn = Arrays.copyOfRange(data, 4 + strLen, data.length);

			sig.update(dataIn);

			signature = sig.sign();

			// The reply is the same fixed status DO_LOGIN returns, followed by the raw signature
			// bytes.
			byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146435072).array());
			byteStream.write(signature);
			byteStream.flush();
			response = byteStream.toByteArray();
		}

		return response;
	}

	/**
	 * Record layout: a flag byte, the alias length (four-byte little-endian), the alias in
	 * UTF-16LE, the DER length, then the DER certificate. For example, alias "AB" starts C0 04 00
	 * 00 00 41 00 42 00.
	 */
	private void writeCert(CertEntry cert, ByteArrayOutputStream out) throws IOException, CertificateEncodingException {

		byte[] encoded = cert.alias.getBytes(StandardCharsets.UTF_16LE);
		// Drops two bytes when the first is 0xFF, the position a little-endian byte-order mark
		// would take.
		if (encoded[0] == (byte) 0xFF) encoded = Arrays.copyOfRange(encoded, 2, encoded.length);
		// Every CertEntry built in processCommand passes false, so 0xC0 is written.
		if (cert.usesPin) out.write(0xC1);
		else out.write(0xC0);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encoded.length).array());
		out.write(encoded);

		encoded = cert.certificate.getEncoded();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encoded.length).array());
		out.write(encoded);
	}

	private void startListening() {

		try {
			// While a tag stays in the field, its presence is checked every 1000 ms.
			this.enableReaderMode(1000);

		} catch (Exception e) {
			this.dnieApp.writeLog(TAG + ": error --> " + e.getMessage());
			HandleError(this.getString(R.string.lib_result_fail_title), this.getString(R.string.lib_result_fail_description));
		}

		// Reader mode is requested even when NFC is off. The dialog then offers the NFC settings
		// screen or a return to the start screen.
		if (!this.nfcAdapter.isEnabled()) {
			this.progressUi.showNfcDisabledDialog();
		}

	}

	private void enableReaderMode(int presenceTime) {
		Bundle options = new Bundle();
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceTime);

		// Polls for NFC-A and NFC-B tags only and skips the NDEF check, handing the raw tag to
		// onTagDiscovered.
		int flags = NfcAdapter.FLAG_READER_NFC_A |
				NfcAdapter.FLAG_READER_NFC_B |
				NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
		this.nfcAdapter.enableReaderMode(this.getActivity(),
				this, flags, options);
	}

	/**
	 * Must run on the UI thread. The connected flag chooses between the fixed connected title with
	 * a still card image and the given title with the grey animated image.
	 */
	private void showResult(String title, String description, boolean connected) {
		this.progressUi.setProgressVisible(false);

		if (title != null) {
			this.titleView.setText(connected ? this.getString(R.string.title_dnie_conn) : title);
			this.titleView.setVisibility(View.VISIBLE);
		} else {
			this.titleView.setVisibility(View.GONE);
		}

		this.resultImage.setVisibility(View.VISIBLE);
		if (description != null) {
			this.descriptionView.setText(description);
			this.descriptionView.setVisibility(View.VISIBLE);
		} else {
			this.descriptionView.setVisibility(View.GONE);
		}

		if (connected) {
			this.nfcImage.setImageResource(R.drawable.dni30_peq);
			this.nfcImage.clearAnimation();
		} else {
			this.nfcImage.setImageResource(R.drawable.dni30_grey_peq);
			this.nfcImage.startAnimation(this.dnieAnimation);
		}
	}

	/**
	 * Certificate record for the READ_CERTIFICATES reply; usesPin picks the flag byte writeCert
	 * writes.
	 */
	static class CertEntry {
		boolean usesPin;
		String alias;
		X509Certificate certificate;

		CertEntry(boolean usesPin, String alias, X509Certificate certificate) {
			this.usesPin = usesPin;
			this.alias = alias;
			this.certificate = certificate;
		}
	}

	/**
	 * Wraps the client connection. It frames and encrypts replies, reads and decrypts commands,
	 * and starts the listener either through the connection's server or as a worker.
	 */
	private class CommandHandler {

		private final String logTag = "DNIeSmartConn_CmdHdlr";
		private final AbstractConnection connection;

		CommandHandler(AbstractConnection dnieConnection) {
			this.connection = dnieConnection;
		}

		private boolean isRunning() {
			return this.connection.isRunning();
		}

		/**
		 * Reads commands until the socket closes or a command makes it leave the loop. Leaving
		 * ends the thread, and CardReadTask later starts a fresh listener through
		 * startWorkerThread.
		 */
		private class CommandListener implements Runnable {

			@Override
			public void run() {

				CommandCode command;
				byte[] commandData;
				byte[] response;
				boolean sendEmpty = false;
				byte[] cmdBytes;

				try {
					while (!CommandHandler.this.connection.isSocketClosed()) {

						try {
							synchronized (this) {

								Log.i(logTag, "Client listening thread waiting command.");

								commandData = CommandHandler.this.readCommand();

								// Only the first four bytes are the command code; any rest is its
								// payload.
								if (commandData.length > 4) {
									cmdBytes = Arrays.copyOf(commandData, 4);
								} else cmdBytes = commandData;

								// For example, F1 00 00 00 reads as a negative BigInteger whose
								// int value is 0xF1000000, and reversing gives 241,
								// READ_CERTIFICATES.
								command = CommandCode.fromCode(Integer.reverseBytes(new BigInteger(cmdBytes).intValue()));

								// Unknown codes are logged and ignored, and the loop waits for the
								// next command.
								if (command == CommandCode.UNDEFINED) {
									Log.i(logTag, "Command received: "+ command.toString());
									dnieApp.writeLog("Command received: "+ command.toString());
									continue;
								}

								Log.i(logTag, "Command received: " + command.toString());
								dnieApp.writeLog("Command received: " + command.toString());

								if (command == CommandCode.DO_CLOSE) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Navigation.findNavController(rootView).navigate(R.id.action_connect_screen_to_start);
										}
									});
									break;
								} else if (command == CommandCode.READ_CERTIFICATES) {

									// Certificates are always read on the next tap. The command is
									// parked, the screen switches to the closed state, and the
									// listener stops. The card read task's PIN exchange then uses
									// the connection until that task starts a new listener.
									currentCommand = command;
									progressUi.showClosed();
									break;
								} else if (command == CommandCode.DO_SIGNATURE) {
									// Strips the command code, leaving the alias-length, alias and
									// data layout that processCommand expects.
									commandData = Arrays.copyOfRange(commandData, 4, commandData.length);
									try {
										if (isConnected()) {
											response = executeWithProgress(commandData, command);
											CommandHandler.this.sendResponse(response);
											continue;
										}
									} catch (IOException ex) {
										// treated as card not connected
									}
									sendEmpty = true;
								} else if (command == CommandCode.DO_LOGIN) {
									commandData = null;
									try {
										if (isConnected()) {
											response = loginWithProgress();
											CommandHandler.this.sendResponse(response);
											continue;
										}
									} catch (IOException ex) {
										// treated as card not connected
									}
									sendEmpty = true;
								}

								// Parks the command and its payload for the next tap and replies
								// with the not-connected code, 246. The loop then ends until
								// CardReadTask restarts it.
								if (sendEmpty) {
									pendingData = commandData;
									currentCommand = command;
									commandHandler.sendResponse(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CommandCode.WARN_DNIENOTCONNECTED.getCode()).array());
								}
								break;
							}

						} catch (GeneralSecurityException ex) {
							Log.e(logTag, "ListenThread: " + ex.getMessage());
							dnieApp.writeLog(logTag + ": error --> " + ex.getMessage());
							try {
								commandHandler.sendResponse(
										ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146435041).array());
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showResult(getString(R.string.lib_result_fail_title), getString(R.string.lib_result_fail_description),
												isConnected());
									}
								});
							} catch (GeneralSecurityException ex1) {
								Log.e(logTag, "ListenThread: " + ex1.getMessage());
							}
						}
					}
				} catch (IOException ex) {
					Log.e(logTag, "ListenThread:" + ex.getMessage());
				}
				Log.i(logTag, "ListenThread exit.");
			}
		}

		/**
		 * Runs the server's send task on its own thread and waits up to 10.2 seconds. If it is
		 * still sending then, or the wait was interrupted, the thread is interrupted and an
		 * IOException reports the failure.
		 */
		private void waitForConnection(final ServerInfoConnection socketConnection) throws IOException {
			boolean waitTimePassed = true;
			Thread sendThread = null;

			try {

				sendThread = new Thread(socketConnection.getSendTask());
				sendThread.start();
				sendThread.join(10200);
				waitTimePassed = socketConnection.isSending();

			} catch (InterruptedException ex) {
				Log.e(logTag, ex.getMessage() == null ? "no msg error." : ex.getMessage());
			}

			if (waitTimePassed) {
				if (sendThread != null) {
					if (sendThread.isAlive()) {
						sendThread.interrupt();
					}
				}
				throw new IOException("Connection information pending.");
			}
		}

		/**
		 * Starts the listener through the server for a ServerInfoConnection, or as a worker for a
		 * KeyExchangeConnection. Any other connection type gets no listener. Failures show a
		 * warning that leads back to the start screen.
		 */
		private void startConnection() {
			try {
				if (this.connection instanceof ServerInfoConnection) {
					this.connection.startServer(new CommandListener());
				} else if (this.connection instanceof KeyExchangeConnection) {
					this.connection.startWorker(new CommandListener());
				}

				if ((this.connection instanceof ServerInfoConnection)) {
					try {
						waitForConnection((ServerInfoConnection) this.connection);
					} catch (IOException ex) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dnieApp.showWarning(getString(R.string.title_conn_error),
										getString(R.string.msg_client_error), false, getActivity(), Navigation.findNavController(rootView), R.id.action_connect_screen_to_start);
							}
						});

					}
				}
			} catch (InterruptedException ex) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dnieApp.showWarning(getString(R.string.title_general_error),
								getString(R.string.msg_general_error), false, getActivity(), Navigation.findNavController(rootView), R.id.action_connect_screen_to_start);
					}
				});
			}
		}

		/**
		 * Called by CardReadTask from its executor thread; calls are serialised on this handler.
		 */
		private void startWorkerThread() {
			synchronized (this) {
				this.connection.startWorker(new CommandListener());
			}
		}

		private void stopAll() {
			if (this.connection != null) {
				Log.i(this.logTag, "stopAll");
				this.connection.stopServer();
			}
		}

		/**
		 * Frame layout: the ciphertext length as four-byte little-endian, then the ciphertext,
		 * which is decrypted before return. For example, 20 00 00 00 means 32 encrypted bytes
		 * follow.
		 */
		protected byte[] readCommand() throws IllegalBlockSizeException, BadPaddingException,
				InvalidAlgorithmParameterException, InvalidKeyException, IOException {

			InputStream in = this.connection.getInputStream();
			byte[] cmdDataLen = readBytes(in, 4);
			int dataLen = Integer.reverseBytes(new BigInteger(cmdDataLen).intValue());
			// A negative length, such as FF FF FF FF giving -1, is rejected before any buffer is
			// sized.
			if (dataLen < 0) {
				throw new IOException("Invalid command length: " + dataLen);
			}
			byte[] encData = readBytes(in, dataLen);
			return this.connection.crypt(encData, Cipher.DECRYPT_MODE);

		}

		/**
		 * Loops because one read may return fewer bytes than asked; a length of 0 returns an empty
		 * array. The initial capacity is capped at 8192, so a large claimed length does not
		 * allocate up front.
		 */
		private byte[] readBytes(InputStream in, int length) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[8192];
			int remaining = length;
			while (remaining > 0) {
				int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if (read < 0) {
					throw new IOException("Connection closed while reading command.");
				}
				out.write(chunk, 0, read);
				remaining -= read;
			}
			return out.toByteArray();
		}

		/**
		 * A null result writes nothing at all, which is how a cancelled login or signature goes
		 * unanswered. Otherwise the frame mirrors readCommand: ciphertext length, then ciphertext.
		 */
		protected void sendResponse(byte[] resultData) throws IllegalBlockSizeException, BadPaddingException,
				InvalidAlgorithmParameterException, InvalidKeyException, IOException {
			if (resultData != null) {
				byte[] enData = this.connection.crypt(resultData, Cipher.ENCRYPT_MODE);
				this.connection.getOutputStream().write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(enData.length).array());
				this.connection.getOutputStream().write(enData);
				this.connection.getOutputStream().flush();
			}
		}

	}

	/**
	 * Answers the card library's confirmation and PIN prompts by asking the client. It runs on
	 * whichever thread is driving the card operation and reads the client's reply directly from
	 * the connection.
	 */
	private class PasswordDialogHandler implements DialogUIHandler {

		@Override
		public int showConfirmDialog(String msg) {

			int connectResp;
			// Defaults to 1, so a failed exchange or an unrecognised reply gives the same result
			// as the second listed code.
			int result = 1;
			byte[] requestBytes;

			try {

				requestBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CommandCode.GET_CONFIRMATION.getCode()).array();
				commandHandler.sendResponse(requestBytes);

				// The whole decrypted reply is taken as one little-endian int.
				connectResp = Integer.reverseBytes(new BigInteger(commandHandler.readCommand()).intValue());

				if (connectResp == -2146435072) {
					result = 0;
				} else if (connectResp == -2146893770) {
					result = 1;
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage() == null ? "no msg error." : ex.getMessage());
			}

			return result;
		}

		@Override
		public char[] showPasswordDialog(int retriesLeft) {

			byte[] statusBytes = null;
			byte[] resultData = null;
			char[] pass = null;
			byte[] response;
			ByteArrayOutputStream byteStream;
			int connectResp;

			try {
				progressUi.updateText(getString(R.string.title_dnie_info), getString(R.string.msg_verifying_pin));

				byteStream = new ByteArrayOutputStream();

				Log.i(TAG, "Password request");
				connectResp = -2146435030;

				// With retries known, it sends a fixed status plus the count; 3 retries gives that
				// code then 03 00 00 00. With zero or fewer, it sends 245 then 243 instead.
				if (retriesLeft > 0) {
					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-2146435030).array());
					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(retriesLeft).array());
				} else {
					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CommandCode.INFO_DNIECONNECTED.getCode()).array());
					byteStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CommandCode.GET_PIN.getCode()).array());
				}
				commandHandler.sendResponse(byteStream.toByteArray());

				response = commandHandler.readCommand();

				// A four-byte reply is a status only. A longer one is the status followed by the
				// PIN bytes, decoded with the platform's default charset.
				if (response.length == 4) {
					connectResp = Integer.reverseBytes(new BigInteger(response).intValue());
				} else if (response.length > 4) {

					statusBytes = new byte[4];
					System.arraycopy(response, 0, statusBytes, 0, 4);

					connectResp = Integer.reverseBytes(new BigInteger(statusBytes).intValue());

					resultData = new byte[response.length - 4];
					System.arraycopy(response, 4, resultData, 0, response.length - 4);
				}

				// The cancel code yields null, and any exception in the exchange also leaves pass
				// null.
				if (connectResp == -2146893770) {
					pass = null;
				} else {
					pass = new String(resultData, Charset.defaultCharset()).toCharArray();
					Log.i(TAG, "Pass received.");
				}

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage() == null ? "no msg error." : ex.getMessage());
			}

			return pass;
		}

	}

	/**
	 * Posts every view change through one Handler so that callers on the executor, listener or
	 * monitor threads never touch views directly.
	 */
	class ProgressUi {

		/**
		 * Built in onCreateView, so this Handler uses the UI thread's looper and posted work runs
		 * there.
		 */
		private final Handler handler = new Handler();
		/**
		 * Resolved during construction, so rootView must already be inflated.
		 */
		private final ProgressBar progressBar = rootView.findViewById(R.id.progressCommRead);

		private ProgressUi() {}

		private void showNfcDisabledDialog() {
			handler.post(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(getString(R.string.lib_nfc_disabled_warn));
					builder.setCancelable(false);
					builder.setPositiveButton(
							getString(R.string.lib_nfc_configuration),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									final Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(
							getString(R.string.lib_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
									Navigation.findNavController(rootView).navigate(R.id.action_connect_screen_to_start);
								}
							});

					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}

		private void showClosed() {

			handler.post(new Runnable() {
				@Override
				public void run() {

					// Besides the reading bar, a separate progressBar view is hidden and the
					// fragment container is shown.
					rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
					rootView.findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);

					progressBar.setVisibility(View.GONE);
					titleView.setText(R.string.lib_process_title);
					titleView.setVisibility(View.VISIBLE);
					descriptionView.setText(R.string.lib_nfc_device_close);
					descriptionView.setVisibility(View.VISIBLE);
					resultImage.setVisibility(View.GONE);
					nfcImage.setImageResource(R.drawable.dni30_grey_peq);
					nfcImage.setVisibility(View.VISIBLE);
					nfcImage.startAnimation(dnieAnimation);
				}
			});
		}

		private void showProgress(final String title,
		                          final String msg, final int tasks) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					if (title != null) {
						titleView.setText(title);
						titleView.setVisibility(View.VISIBLE);
					}
					if (msg != null) {
						descriptionView.setText(msg);
						descriptionView.setVisibility(View.VISIBLE);
					}
					// The maximum is 15 per task: 2 tasks give 30, which three updateText steps of
					// 10 fill.
					progressBar.setMax(tasks * 15);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
				}
			});
		}

		private void showReadingState() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					titleView.setText(R.string.lib_process_title);
					titleView.setVisibility(View.VISIBLE);
					descriptionView.setText(R.string.lib_process_msg_read);
					descriptionView.setVisibility(View.VISIBLE);
					resultImage.setVisibility(View.GONE);
					nfcImage.clearAnimation();
					nfcImage.setImageResource(R.drawable.dni30_peq);
					nfcImage.setVisibility(View.VISIBLE);
				}
			});
		}

		private void setProgressVisible(final boolean show) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						if (show)
							progressBar.setVisibility(View.VISIBLE);
						else progressBar.setVisibility(View.GONE);
					}
				}
			});
		}

		private void updateText(String title, String info) {

			// Intermediate steps add 10 to the bar and keep it visible.
			updateProgress(title, info, false, false);
		}

		/**
		 * forced jumps the bar to its maximum; otherwise it grows by 10. progressOff then hides
		 * the bar, so a finished step leaves no bar on screen.
		 */
		private void updateProgress(final String title, final String info, final boolean forced, final boolean progressOff) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						resultImage.setVisibility(View.GONE);
						if (title != null) {
							titleView.setText(title);
							titleView.setVisibility(View.VISIBLE);
						}
						if (info != null) {
							descriptionView.setText(info);
							descriptionView.setVisibility(View.VISIBLE);
						} else
							descriptionView.setVisibility(View.GONE);

						// Shows the bar again if an earlier result screen hid it.
						if (!progressBar.isShown())
							progressBar.setVisibility(View.VISIBLE);

						if (forced)
							progressBar.setProgress(progressBar.getMax());
						else
							progressBar.incrementProgressBy(10);

						if (progressOff)
							progressBar.setVisibility(View.GONE);

					}
				}
			});
		}
	}
}
