package es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Capa transparente sobre la previsualización de ZXing que marca los límites del código leído.
 */
public class BoundingView extends View {
    private final Paint paint = new Paint();
    private float[] points = null;

    public BoundingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5.0f);
    }

    /**
     * Marca el polígono de los puntos dados (x0, y0, x1, y1...) en coordenadas de la vista.
     */
    public void setBounds(float[] points) {
        // Keeps the caller's array itself, not a copy. It is read later when drawing, so the
        // caller should not change it afterwards.
        this.points = points;
        postInvalidate();
    }

    public void clear() {
        setBounds(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A local copy, so a concurrent setBounds or clear cannot swap the array mid-draw. Fewer
        // than two points draw nothing, and an odd trailing value is ignored.
        float[] p = points;
        if (p == null || p.length < 4) return;
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i + 1 < p.length; i += 2) {
            path.lineTo(p[i], p[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
