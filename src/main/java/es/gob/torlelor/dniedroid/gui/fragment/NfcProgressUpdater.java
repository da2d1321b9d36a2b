package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;

/** Esta clase es la encargada de realizar las actualizaciones de la interfaz gr&aacute;fica/
 * grupo de vistas que escuchan el proceso de realizaci&oacute;n de la comunicaci&oacute;n
 * mediante NFC y se ejecuta en el hilo principal de la aplicaci&oacute;n.
 */
class NfcProgressUpdater implements Runnable {

    /**
     * Both values may be null; a null one leaves the matching view or dialog text as it was.
     */
    final String title, message;
    final NFCCommunicationFragment.NfcViewUpdater owner;

    NfcProgressUpdater(final NFCCommunicationFragment.NfcViewUpdater owner, final String title, final String message) {
        this.owner = owner;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        if (this.owner.fragment.showTextMessages) {
            if (this.title != null) {
                this.owner.fragment.titleView.setText(this.title);
                this.owner.fragment.titleView.setVisibility(View.VISIBLE);
            }
            if (this.message != null) {
                this.owner.fragment.descriptionView.setText(message);
                this.owner.fragment.descriptionView.setVisibility(View.VISIBLE);
            }
        }
        // El c&aacute;lculo m&iacute;nimo de pasos de la operaci&oacute;n es 2 y, si existe una tarea
        // de comunicaci&oacute;n, se suman 5 pasos m&aacute;s.
        int steps = this.owner.fragment.finalTaskListener != null ? 5 : 0;
        // Two base steps plus five when a task exists, so 2 or 7 steps; with the bar that gives a
        // maximum of 30 or 105.
        steps += 2;
        if (this.owner.fragment.showProgressBar) {
            // Each step is worth 15 progress units on the inline bar.
            this.owner.progressBar.setMax(steps * ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE);
            this.owner.progressBar.setVisibility(View.VISIBLE);
            this.owner.progressBar.setProgress(0);
        }
        else if (this.owner.fragment.dialog != null) {
            this.owner.fragment.dialog.show();
            // The dialog maximum grows on top of its current size instead of being reset, so every
            // run adds steps times the jump size.
            this.owner.fragment.dialog.setMax(this.owner.fragment.dialog.getMaxSize() + steps * this.owner.fragment.dialog.getJumpSize());
            if (this.title != null) {
                this.owner.fragment.dialog.setTitle(this.title);
            }
            if (this.message != null) {
                this.owner.fragment.dialog.setMessage(this.message);
            }
            // Progress restarts at zero even though the maximum has only grown.
            this.owner.fragment.dialog.setProgress(0);
        }
    }
}
