/*
 * Shows a Play services CameraSource in a SurfaceView child and sizes every child view to the
 * preview aspect ratio. Starting needs two conditions, a start request and a created surface, and
 * startIfReady starts the camera only when both hold. It is therefore called from start, from
 * surface creation and from every layout. When an overlay is given, it receives the preview size
 * turned to the current orientation.
 */
package es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Previsualización de la CameraSource de Play services: aloja el SurfaceView donde se pinta la
 * cámara y ajusta sus hijos (incluido el GraphicOverlay) al tamaño de la previsualización.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "DNIeSmartConn_CamPreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared once the camera has started, so later layouts do not start it
     * again.
     */
    private boolean startRequested = false;
    /**
     * Follows the surface life cycle; a start asked for before the surface exists waits until
     * surfaceCreated.
     */
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException, SecurityException {
        // A null source stops the current one, then replaces it with null, leaving nothing to
        // start.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Unlike stop, this frees the source and drops it, so start must be given a source again.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException, SecurityException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                // Example: a 640x480 preview gives the overlay 480 by 640 in portrait and 640 by
                // 480 in landscape.
                Size size = cameraSource.getPreviewSize();
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // En vertical el fotograma llega girado: se intercambian ancho y alto
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException | IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Fallback size for when no source exists yet or it reports no preview size.
        int previewWidth = 320;
        int previewHeight = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }
        if (isPortraitMode()) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        final int viewWidth = right - left;
        final int viewHeight = bottom - top;
        // Se ajusta al ancho manteniendo la proporción; si se pasa de alto, se ajusta al alto
        int childWidth = viewWidth;
        // Example: a 1080x1920 portrait view with a 640x480 preview, swapped to 480x640, gives
        // 1080 by 1440, which fits; a 1920x1080 landscape view would need 1440 high, so the child
        // becomes 1440 by 1080.
        int childHeight = (int) (((float) viewWidth / (float) previewWidth) * previewHeight);
        if (childHeight > viewHeight) {
            childHeight = viewHeight;
            childWidth = (int) (((float) viewHeight / (float) previewHeight) * previewWidth);
        }
        // Every child gets the same box anchored at the top left corner; any space left in the
        // view stays empty.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.layout(0, 0, childWidth, childHeight);
        }

        try {
            // Layout is another moment when the surface may have become ready, so the start is
            // retried here.
            startIfReady();
        } catch (SecurityException | IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, an undefined one included, counts as portrait.
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
