/*
 * Wraps an Android ProgressDialog so that callers can drive its progress, title and message either
 * through the dialog's built-in widgets or through views inside a custom content layout. Each
 * setter and getter checks whether a content layout id and the matching view id are both set. If
 * they are, it looks that view up in the dialog and works on it; otherwise it calls the
 * ProgressDialog method. Instances come only from Builder, which fills the fields of one private
 * instance. With a custom layout, the view lookups depend on show() having installed that layout
 * first.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Clase para mostrar un indicador de progreso al usuario. */
public class ProgressDialogUI {
    
    /**
     * Step used by incrementProgress: with the default max of 100, seven steps reach 105, which
     * the bar clamps to 100.
     */
    public static final int DEFAULT_JUMP_PROGRESS_SIZE = 15;
    public static final int DEFAULT_MAX_PROGRESS_SIZE = 100;
    
    private ProgressDialog dialog = null;
        
    /**
     * These optional resource ids stay null unless set. A null id means the ProgressDialog's own
     * built-in part is used instead of a view in the custom layout.
     */
    private Integer contentLayoutId = null;
    private Integer progressBarId = null;
    private Integer titleId = null;
    private Integer descriptionId = null;
    /**
     * Value recorded by the builder's max(); getMaxSize returns it, while getMax asks the live
     * widget for its current maximum.
     */
    private int maxSize = DEFAULT_MAX_PROGRESS_SIZE;
    private int jumpSize = DEFAULT_JUMP_PROGRESS_SIZE;
    private Typeface typeface = null;
    
    private ProgressDialogUI() {
        // No hacemos nada
    }
    
    public static Builder getBuilder(ProgressDialog dialog) {
        return new Builder(dialog);
    }
        
    public int getJumpSize() {
        return this.jumpSize;
    }
    
    public int getMax() {
        if (this.contentLayoutId != null && this.progressBarId != null) {
            ProgressBar bar = (ProgressBar) this.dialog.findViewById(this.progressBarId);
            return bar.getMax();
        } else {
            return this.dialog.getMax();
        }
    }

    public int getMaxSize() {
        return maxSize;
    }
    
    public ProgressDialog getProgressDialog() {
        return this.dialog;
    }

    public void incrementProgress() {
        this.incrementProgressBy(this.jumpSize);
    }

    /**
     * The custom bar is used only when both the layout id and the bar id are set; a layout id
     * alone still drives the built-in bar.
     */
    public void incrementProgressBy(int size) {
        if (this.contentLayoutId != null && this.progressBarId != null) {
            ProgressBar bar = (ProgressBar) this.dialog.findViewById(this.progressBarId);
            bar.incrementProgressBy(size);
        } else {
            this.dialog.incrementProgressBy(size);
        }
    }
    
    public boolean isShowing() {
        return this.dialog.isShowing();
    }
    
    public void setMax(int maxSize) {
        if (this.contentLayoutId != null && this.progressBarId != null) {
            ProgressBar bar = (ProgressBar) this.dialog.findViewById(this.progressBarId);
            bar.setMax(maxSize);
        } else {
            this.dialog.setMax(maxSize);
        }
    }

    public void setMessage(String message) {
        if (this.contentLayoutId != null && this.descriptionId != null) {
            TextView description = (TextView) this.dialog.findViewById(this.descriptionId);
            description.setText(message);
            // The builder's typeface is applied only on the custom-view path; the built-in message
            // keeps the dialog's own style.
            if (this.typeface != null) {
                description.setTypeface(this.typeface);
            }
        } else {
            this.dialog.setMessage(message);
        }
    }
    
    public void setProgress(int progress) {
        if (this.contentLayoutId != null && this.progressBarId != null) {
            ProgressBar bar = (ProgressBar) this.dialog.findViewById(this.progressBarId);
            bar.setProgress(progress);
        } else {
            this.dialog.setProgress(progress);
        }
    }
    
    public void setTitle(final String title) {
        if (this.contentLayoutId != null && this.titleId != null) {
            TextView titleView = (TextView) this.dialog.findViewById(this.titleId);
            titleView.setText(title);
            if (this.typeface != null) {
                titleView.setTypeface(this.typeface);
            }
        } else {
            this.dialog.setTitle(title);
        }
    }
    
    /**
     * The content view is replaced after show(), so a custom layout takes effect only once the
     * dialog is showing, and only then can its views be found.
     */
    public void show() {
        this.dialog.show();
        if (this.contentLayoutId != null) {
            this.dialog.setContentView(this.contentLayoutId);
        }
    }
    
    public static final class Builder {
        /**
         * build() returns this same instance, so builder calls made after build() still change the
         * object that was already built.
         */
        private ProgressDialogUI dialogUI = new ProgressDialogUI();
        
        public ProgressDialogUI build() {
            return this.dialogUI;
        }
        
        public Builder contentLayout(int contentLayoutId) {
            this.dialogUI.contentLayoutId = contentLayoutId;
            return this;
        }
        
        public Builder description(int descriptionId) {
            this.dialogUI.descriptionId = descriptionId;
            return this;
        }
        
        public Builder jump(int jumpSize) {
            this.dialogUI.jumpSize = jumpSize;
            return this;
        }
        
        public Builder max(int max) {
            this.dialogUI.maxSize = max;
            return this;
        }
        
        public Builder progressBar(int progressBarId) {
            this.dialogUI.progressBarId = progressBarId;
            return this;
        }
        
        public Builder title(int titleId) {
            this.dialogUI.titleId = titleId;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.dialogUI.typeface = typeface;
            return this;
        }

        /**
         * Starts with no custom ids and no typeface, so each operation uses the built-in
         * ProgressDialog parts until the matching ids are set.
         */
        private Builder(ProgressDialog dialog) {
            this.dialogUI.contentLayoutId = null;
            this.dialogUI.progressBarId = null;
            this.dialogUI.titleId = null;
            this.dialogUI.descriptionId = null;
            this.dialogUI.dialog = dialog;
            this.dialogUI.typeface = null;
        }
    }
    
}
