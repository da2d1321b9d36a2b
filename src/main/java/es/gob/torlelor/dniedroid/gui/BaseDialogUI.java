package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * activity, theme and backgroundResId are static and shared by all dialogs; colors and typeface
 * are per instance.
 */
class BaseDialogUI {
    
    protected static Activity activity = null;
    
    /**
     * -1 means use the default theme and no background resource.
     */
    protected static int theme = -1;
    protected static int backgroundResId = -1;
    protected lib.common.util.log.core.Logger logger = null;
    
    protected int textColor = Color.BLACK;
    protected int backgroundColor = Color.WHITE;
    protected Typeface typeface = null;

    BaseDialogUI(final String className) {
        this.logger = new lib.common.util.log.core.Logger(className);
    }
    
    /**
     * Obtiene el contexto de la aplicacion actual que se esta utilizando para mostrar los dialogos.
     * @return Contexto de la aplicacion
     */
    public static Activity getAppContext() {
        return activity;
    }
    
    /**
     * Establece el contexto de la aplicaci&oacute;n para lanzar los dialogos. Preferiblemente se debe usar 
     * el contexto de la actividad principal.
     * @param context Contexto de la aplicacion
     */
    public static void setAppContext(Activity context) {
        activity = context;
    }
    
    /**
     * The string is parsed by Color.parseColor; a bad format throws IllegalArgumentException.
     */
    public void setBackgroundColor(String color) {
        // COLOR = #RRGGBB
        this.setBackgroundColor(Color.parseColor(color));
    }
    
    public void setTextColor(String color) {
        // COLOR = #RRGGBB
        this.setTextColor(Color.parseColor(color));
    }
    
    public void setTextTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }
    
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

}
