/*
 * Runnable that copies a title and message into the owning fragment's views. When the fragment's
 * progress bar is enabled, it fills the title and description views and reveals the bar. Otherwise
 * it shows the fragment's dialog, if there is one, and updates that instead.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/** Esta clase es la encargada de realizar las actualizaciones de la interfaz gr&aacute;fica y es
 * ejecutada en el hilo principal de la aplicaci&oacute;n.
 */
class NetworkProgressUpdater implements Runnable {

    final String title, message;
    final NetworkCommunicationFragment.NetViewUpdater owner;

    NetworkProgressUpdater(NetworkCommunicationFragment.NetViewUpdater owner, final String title, final String message) {
        this.owner = owner;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        // The inline progress bar takes precedence, so the dialog is touched only when the bar is
        // disabled.
        if (this.owner.fragment.progressBarEnabled) {
            // A null title or message leaves the current text and visibility of that view as they
            // are.
            if (this.title != null) {
                this.owner.fragment.titleView.setText(this.title);
                this.owner.fragment.titleView.setVisibility(View.VISIBLE);
            }
            if (this.message != null) {
                this.owner.fragment.descriptionView.setText(this.message);
                this.owner.fragment.descriptionView.setVisibility(View.VISIBLE);
            }
            if (!this.owner.progressBar.isShown()) {
                this.owner.progressBar.setVisibility(View.VISIBLE);
            }
        }
        else if (this.owner.fragment.dialog!= null) {
            if (!this.owner.fragment.dialog.isShowing()) {
                this.owner.fragment.dialog.show();
            }
            if (this.owner.fragment.dialogTitleEnabled) {
                if (this.title != null) {
                    this.owner.fragment.dialog.setTitle(this.title);
                }
                // Unlike the title, the message is passed to the dialog even when null.
                this.owner.fragment.dialog.setMessage(this.message);
            }
        }
    }
}
