package lib.common.util.log.core;

import android.util.Log;

/**
 * Registro etiquetado sobre android.util.Log, compartido por la biblioteca y el acceso a la
 * tarjeta. Acepta mensajes nulos.
 */
public class Logger {

    private final String tag;

    public Logger(final String tag) {
        this.tag = tag;
    }

    /**
     * log and debug both go to d, warn goes to w, and error goes to e.
     */
    public void log(final String msg) {
        d(msg);
    }

    public void debug(final String msg) {
        d(msg);
    }

    public void d(final String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(this.tag, String.valueOf(msg));
    }

    public void w(final String msg) {
        Log.w(this.tag, String.valueOf(msg));
    }

    public void warn(final String msg) {
        w(msg);
    }

    public void e(final String msg) {
        Log.e(this.tag, String.valueOf(msg));
    }

    public void error(final String msg) {
        e(msg);
    }
}
