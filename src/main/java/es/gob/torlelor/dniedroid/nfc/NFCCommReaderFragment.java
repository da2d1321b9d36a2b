package es.gob.torlelor.dniedroid.nfc;

import lib.common.util.log.core.Logger;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.error.DataException;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

/**
 * <p>Clase que representa un objeto en background que se encarga de gestionar los accesos a un DNIe por NFC.</p>
 */
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

	/** Clave del par&aacute;metro <i>tipo de almac&eacute;n</i>. */
    public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";

	/** Clave del par&aacute;metro <i>CAN</i>. */
	public static final String CAN_ARGUMENT_KEY_STRING = "CAN";

	/** C&oacute;digo de error cuando el DNIe usado est&aacute; bloqueado. */
	public final static String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";

	private static Logger logger;

	private KeyStore keyStore = null;

	/** Bandera que indica si el DNIe se ha cargado. */
	private boolean keyStoreLoaded = false;

	/** Proveedor de DNIe. */
	private static DnieProvider dnieProvider = new DnieProvider();

	/** Adaptador para NFC. */
	private static NfcAdapter nfcAdapter;

	/** Bandera que indica si se ha habilitado el lector NFC. */
	private boolean readerModeEnabled = false;

	/** Referencia a la actividad ejecutante. */
	protected Activity activity = null;

	/** Listener para controlar las notificaciones de la tarea principal. */
	protected NFCCommReaderFragmentListener readerListener = null;

	/** Listener para controlar las notificaciones de la tarea de notificaci&oacute;n de proceso de firma. */
	protected SignatureNotification signatureNotification = null;

	/** Listener para controlar las notificaciones de la tarea final. */
	public FinalTaskListener finalTaskListener = null;

	static {
		// Runs once per class load and puts the DNIe provider first, so JCA lookups that name no
		// provider resolve to it before any other registered provider.
		Security.insertProviderAt(dnieProvider, 1);
	}

    /**
	 * <p>Interfaz que notifica de la interacci&oacute;n con el usuario para la validaci&oacute;n de los CAN
	 * a usar para el acceso al DNIe.</p>
	 */
	public interface NFCCommReaderFragmentListener {
		/***
		 * <p>Evento que notifica de la operaci&oacute;n con NFC a un listener para el refresco de la interfaz de usuario.</p>
		 * @param req Evento que lanza el listener.
		 * @param message Mensaje con informaci&oacute;n adicional al evento.
		 */
		void doNotify(NFC_callback_notify req, String message);

		/**
		 * <p>Evento para la obtenci&oacute;n del CAN del DNIe almacenado en un almac&eacute;n.</p>
		 * @param dnie Keystore del DNIe activo.
		 * @param activeCan CAN activo.
		 * @param mrtdCard Objeto con informaci&oacute;n del DNIe activo.
		 * @param keyStoreType Tipo de almac&eacute;n del DNIe activo.
		 * @return Objeto con informaci&oacute;n sobre el almacenamiento de un CAN.
		 * @throws KeyStoreException Cuando no se puede almacenar el CAN.
		 */
		CANSpecDO getCanToStore(final KeyStore dnie, final String activeCan, final MrtdCard mrtdCard, final String keyStoreType) throws KeyStoreException;

        /**
		 * <p>Enumerado de los tipos de notificaci&oacute;n.</p>
		 */
		enum NFC_callback_notify {
			/** Habilitar el lector de NFC. */
			ENABLE_NFC_READER,
			/** Cerrar el lector de NFC. */
			READER_CLOSE,
			/** Error. */
			ERROR,
			/** Inicializaci&oacute;n del proceso NFC. */
			NFC_TASK_INIT,
			/** Actualizar el proceso de NFC. */
			NFC_TASK_UPDATE,
			/** Finalizaci&oacute;n del proceso NFC. */
			NFC_TASK_DONE,
			/** Proceso NFC completo. */
			NFC_TASK_FINISHED,
			/** Inicializaci&oacute;n de tarea final del proceso NFC. */
			FINAL_TASK_INIT,
			/** Finalizaci&oacute;n correcta de proceso NFC. */
			FINAL_TASK_DONE
		}
    }

	/**
	 * <p>Listener para la notificaci&oacute;n de la tarea final.</p>
	 */
	public interface FinalTaskListener {
		/**
		 * <p>Realiza una tarea una vez el DNIe se ha cargado.</p>
		 */
		void doFinalTask();

		/**
		 * <p>Evento que notifica la finalizaci&oacute;n de la tarea final.</p>
		 */
		void finalTaskDone();
	}

    /** Referencia al almac&eacute;n de CANs. */
	private CANSpecDOStore canStore;

	/** Conjunto de CANs disponibles. */
	private String[] cans = null;

	/** Nombre del almac&eacute;n del DNIe. */
	private String keyStoreType = null;

    /**
     * <p>Habilita el lector de NFC con un tiempo de espera por detecci&oacute;n.</p>
     * @param fragment Fragmento.
     * @param presence Tiempo de espera en milisegundos.
     */
    static void enableReaderWithPresence(final NFCCommReaderFragment fragment, final int presence) {
        // presence is the presence-check delay in milliseconds, for example 250 for a faster check
        // than the 1000 used in onResume.
        final Bundle extras = new Bundle();
        extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presence);
        // Same technologies and NDEF skip as onResume, so the same card types are detected after
        // the reader is re-enabled.
        nfcAdapter.enableReaderMode(fragment.activity, fragment,
                NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                extras);
    }

    /**
     * <p>Recupera el almac&eacute;n de claves cargado.</p>
     * @return Keystore.
     */
	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logger is static and reassigned on every onCreate. The last created fragment's
		// instance is shared by all instances and by FinalTaskAsyncTask.
		logger = new Logger(NFCCommReaderFragment.class.getSimpleName());

		// Referencia a la actividad
		if(activity==null) {
			// An activity set through setActivity before onCreate takes precedence over the
			// attached one.
			activity = getActivity();
		}

		// Referencia a los listener de notificación
		if(readerListener == null) {
			// The activity is used as the listener only when none was set through
			// setReaderListener before onCreate.
			if (activity instanceof NFCCommReaderFragmentListener) {
				readerListener = (NFCCommReaderFragmentListener) activity;
			} else {
				logger.e("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement 'NFCCommReaderFragmentListener' interface.");
			}
		}

		// Inicialización de la interfaz de usuario.
		PasswordUI.setAppContext(activity);

		// Stored in a static field, so the last fragment created decides which adapter every
		// instance uses.
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

		final Bundle arguments = getArguments();
		if (arguments != null) {
			// A single String CAN is wrapped in a one-element array, and a String[] is used as is.
			// Any other type leaves cans null, which the check below logs.
			if (arguments.get(CAN_ARGUMENT_KEY_STRING) != null) {
				final Object argCAN = arguments.get(CAN_ARGUMENT_KEY_STRING);
				if (argCAN instanceof String) {
					cans = new String[] { (String) argCAN };
				} else if (argCAN instanceof String[]) {
					cans = (String[]) argCAN;
				}
			}

			if (cans == null) {
				logger.e("--> CAN is null!");
			}

			if (arguments.get(KEYSTORETYPE_ARGUMENT_KEY_STRING) != null) {
				keyStoreType = (String) arguments.get(KEYSTORETYPE_ARGUMENT_KEY_STRING);
				// An unsupported type falls back to null, so the builder later keeps the
				// provider's default keystore type.
				if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(keyStoreType)) {
					// Tipo no válido: se usa el tipo por defecto
					keyStoreType = null;
				}
			}

		}

		// Inicializaci&oacute;n del almac&eacute;n de CANs.
		canStore = new CANSpecDOStore(activity);
	}

	@Override
	public void onDetach() {
			super.onDetach();
			// Reader mode is only disabled while the activity is alive and NFC is on, because
			// disableReaderMode needs a live activity; a device without NFC has no adapter.
			if (!activity.isDestroyed() && nfcAdapter != null && nfcAdapter.isEnabled()) {
				// Deshabilitar el modo lector, ya no lo necesitamos
				logger.d("NFC reader disabled.");
				nfcAdapter.disableReaderMode(activity);
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Prevents registering reader mode again on every resume while it is already flagged
			// as enabled.
			if (!readerModeEnabled) {
				final Bundle extras = new Bundle();
				// Presence-check delay in milliseconds, here 1000 ms between checks that the card
				// is still in the field.
				extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
				// Flags:
				// - FLAG_READER_NFC_A -> Lector de tecnología NFC-A
				// - FLAG_READER_NFC_B -> Lector de tecnología NFC-B
				// - FLAG_READER_SKIP_NDEF_CHECK -> No se comprueba si la etiqueta contiene NDEF
				nfcAdapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, extras);
				readerModeEnabled = true;
			}
		}catch (Exception e) {
			if (readerListener != null) {
				readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
			}
		}

		// Checked separately from enabling, so the user is still asked to turn NFC on after reader
		// mode has been registered; a device without NFC has no adapter to turn on, and enabling
		// already reported the error.
		if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
			if (readerListener != null) {
				readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null);
			}
		}

	} // end of "onResume()"

	@Override
	public void onTagDiscovered(final Tag tag) {
		// Each discovered tag gets a new task that holds both the tag and this fragment until it
		// finishes.
		new NfcReaderAsyncTask(tag, this).execute();
	}

	// **********************************************************************************************************************************
	// **********************************************************************************************************************************
	// LOCAL TASKS
	// **********************************************************************************************************************************
	// **********************************************************************************************************************************

	/**
	 * <p>Clase que define la tarea principal.</p>
	 */
	private static class NfcReaderAsyncTask extends AsyncTask<Void, Void, Void> {

		/** Logger. **/
	    private final Logger logger;

		/** Mantiene las comprobaciones. */
		private boolean keepReading;

		/** Mensaje de error. */
		private String errorMessage;

		/** Referencia al fragmento ejecutante. */
		private final NFCCommReaderFragment fragment;

		/** NFC Tag. */
	    private final Tag tag;

		/**
		 * Clase asíncrona de Lector.
		 * @param tag Tag de entrada necesario para cargar el DNIe usado.
		 * @param fragment Fragmento.
		 */
		public NfcReaderAsyncTask(final Tag tag, final NFCCommReaderFragment fragment) {
			super();
			this.fragment = fragment;
			this.logger = new Logger("TaskDNIe");
			this.tag = tag;
		}

        @Override
        protected Void doInBackground(final Void... args) {
            try {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE, this.fragment.getString(R.string.lib_nfc_device_access));
                }

                // The provider is passed explicitly, so "DNIeKS" is always taken from this
                // DnieProvider instance whatever the provider order is.
                this.fragment.keyStore = KeyStore.getInstance("DNIeKS", dnieProvider);

                // Every configured CAN is handed to the builder, and loadParameter.getSelectedCan() later
                // reports which one opened the card.
                final DnieLoadParameter.Builder builder = DnieLoadParameter.getBuilder(this.fragment.cans, this.tag)
                        .setSignatureNotification(this.fragment.signatureNotification);

                if (this.fragment.keyStoreType != null) {
                    builder.setKeyStoreType(this.fragment.keyStoreType);
                }

                final DnieLoadParameter loadParameter = builder.build();

                // Carga del keyStore. Este se abrirá en el proveedor definido.
                this.fragment.keyStore.load(loadParameter);

                if (this.fragment.readerListener != null) {

                    final String activeCan = loadParameter.getSelectedCan();

                    // The listener decides whether the CAN is persisted. A null return skips both
                    // the delete and the save, and the load still counts as successful.
                    final CANSpecDO canSpec = this.fragment.readerListener.getCanToStore(this.fragment.keyStore, activeCan, loadParameter.getMrtdCardInfo(), loadParameter.getKeyStoreType());
                    if (canSpec != null) {
                        // Borramos el CAN almacenado antes de guardar el nuevo.
                        this.fragment.canStore.delete(new CANSpecDO(activeCan, "", ""));
                        this.fragment.canStore.save(canSpec);
                    }
                }

                // Reached only when the load and the optional CAN storage both complete without an
                // exception. onPostExecute uses this flag to choose between reporting an error and
                // reporting success.
                this.fragment.keyStoreLoaded = true;

            } catch (final DataException e) {
                // A PIN lock is reported as the constant code ERROR_PIN_LOCKED rather than
                // localized text, so listeners can compare against it. The localized text only
                // goes to the log.
                this.logger.error("--> " + this.fragment.getString(R.string.lib_dni_password_error_pin_locked));
                this.errorMessage = ERROR_PIN_LOCKED;
            } catch (final InvalidCanException e) {
                // These catches run in order, so the more specific card exceptions must stay
                // before the general Exception catch or they would never be reached.
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_pace);
            } catch (final IOCardException e) {
                this.logger.error("--> " + e.getMessage());
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error) + System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_lost);
            } catch (final Exception e) {
                this.logger.error("--> " + e.getMessage());
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error);
                // Only the CryptoCardException message is shown to the user. For every other
                // exception, the message only goes to the log unless it matches "lost".
                if (e instanceof CryptoCardException) {
                    this.errorMessage += System.lineSeparator() + e.getMessage();
                } else if (e instanceof CancelledOperationException) {
                    this.errorMessage += System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_canceled);
                } else if (e.getMessage() != null && e.getMessage().contains("lost")) {
                    this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_lost);
                }
            } finally {
                // Runs on every path, success or exception, so onPostExecute sees false here after
                // each read.
                this.keepReading = false;
            }
            return null;
        } // end of "doInBackground()"

		@Override
		protected void onPostExecute(final Void result) {
			if (this.fragment.readerListener != null) {
				this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null);
			}

			if (this.keepReading) {
				// Error en la lectura del DNIe
				if (this.fragment.readerListener != null) {
					this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null);//Cerrar lector
				}

				try {
					enableReaderWithPresence(this.fragment, 250);
					this.fragment.readerModeEnabled = true;
				} catch (final Exception e) {
					this.logger.error("--> " + e.getMessage());
					if (this.fragment.readerListener != null) {
						this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
					}
				}

			} else if (!this.fragment.keyStoreLoaded) {
				// Error de carga del DNIe
				if (this.fragment.readerListener != null) {
					// errorMessage is whatever the catch block that ran assigned to it.
					this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
				}

			} else {
				if (this.fragment.finalTaskListener == null) {
					if (this.fragment.readerListener != null) {
						this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null);
					}
				} else {

					// The final task runs only when a FinalTaskListener was set. Otherwise success
					// ends with NFC_TASK_FINISHED.
					new FinalTaskAsyncTask(this.fragment).execute();
				}
			} // end of "else"
		} // end of "onPostExecute()"

		@Override
		protected void onPreExecute() {
			this.keepReading = true;
			// Reset before every read, so a success from an earlier tag cannot make a failed read
			// look loaded.
			this.fragment.keyStoreLoaded = false;

			if (this.fragment.readerListener != null) {
				this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null);
			}

		} // end of "onPreExecute()"

	} // end of "NfcReaderAsyncTask"

	/**
	 * <p>Clase que define la tarea final.</p>
	 */
	private static class FinalTaskAsyncTask extends AsyncTask<Void, Void, Void> {

		private final NFCCommReaderFragment fragment;

		/** Mensaje de error. */
		private String errorMessage = null;

		private FinalTaskAsyncTask(final NFCCommReaderFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Void doInBackground(final Void... arg0) {
			try {
				this.fragment.finalTaskListener.doFinalTask();
			} catch (final Exception e) {
				// Uses the static logger assigned in onCreate, since this nested static class has
				// no logger of its own.
				NFCCommReaderFragment.logger.error(e.getMessage());
				this.errorMessage = e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result ){
			// A non-null message means doFinalTask threw. On that path finalTaskDone is not called
			// and only ERROR is sent.
			if(this.errorMessage!=null) {
				if(this.fragment.readerListener != null) {
					this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
				}
			} else {

				if(this.fragment.readerListener != null) {
					this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null);
				}

				// Called after FINAL_TASK_DONE has been sent to the reader listener. This method
				// dereferences finalTaskListener, so the task is only started when it is non-null.
				this.fragment.finalTaskListener.finalTaskDone();
			}

		} // end of "onPostExecute()"

		@Override
		protected void onPreExecute() {
			if(this.fragment.readerListener != null) {
				this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_INIT, null);
			}

		} // end of "onPreExecute()"
	} // end of "FinalTaskAsyncTask"


	/**
	 * <p>Establece la actividad ejecutante.</p>
	 * @param activity Actividad ejecutante.
	 */
	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * <p>Establece la notificaci&oacute;n de la tarea final.</p>
	 * @param finalTaskListener Listener.
	 */
	public void setFinalTask(final FinalTaskListener finalTaskListener) {
		this.finalTaskListener = finalTaskListener;
	}

	/**
	 * <p>Establece los listener para la interacci&oacute;n con el usuario.</p>
	 * @param readerListener Listener.
	 */
	public void setReaderListener(final NFCCommReaderFragmentListener readerListener) {
		this.readerListener = readerListener;
	}

	/**
	 * <p>Establece los listener para las notificaciones del proceso de firma.</p>
	 * @param signatureNotification Listener.
	 */
	public void setSignatureNotification(final SignatureNotification signatureNotification) {
		this.signatureNotification = signatureNotification;
	}

}
