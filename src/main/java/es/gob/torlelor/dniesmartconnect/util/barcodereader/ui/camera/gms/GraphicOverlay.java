package es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * Vista que dibuja sobre la previsualización de la cámara los gráficos de los códigos detectados,
 * trasladando las coordenadas del fotograma a las de la vista.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards graphics, the preview size and the facing. onDraw holds it while drawing, so add and
     * remove from another thread cannot change the set during iteration.
     */
    private final Object lock = new Object();
    /**
     * Because this is a set, adding the same graphic twice keeps only one, and the drawing order
     * is not fixed.
     */
    private final Set<T> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * Gráfico que se dibuja sobre la previsualización.
     */
    public static abstract class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Traslada una coordenada X del fotograma a la vista (en espejo con la cámara frontal).
         */
        public float translateX(float x) {
            // Example: a preview 720 wide on a view 1080 wide gives a factor of 1.5, so x = 100
            // maps to 150. With the front camera it is mirrored to 1080 - 150 = 930.
            float scaled = x * overlay.widthScaleFactor;
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        /**
         * Traslada una coordenada Y del fotograma a la vista.
         */
        public float translateY(float y) {
            return y * overlay.heightScaleFactor;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate runs outside the lock and may be called from any thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Tamaño del fotograma y cámara en uso, para trasladar las coordenadas.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Until setCameraInfo gives a non-zero size, the factors keep their previous values,
            // which start at 1.0.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
