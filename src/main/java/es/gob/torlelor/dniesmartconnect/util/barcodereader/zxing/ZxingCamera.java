/*
 * Reads QR and DataMatrix codes with ZXing from the back camera through camera2. startPreview
 * starts a background handler thread and opens the camera once the TextureView surface exists. The
 * opened device gets one session that feeds both the preview surface and a YUV ImageReader. Each
 * frame's luminance plane is copied and decoded on that thread, and each hit is drawn on the
 * BoundingView in view coordinates and passed to the listener. The lock guards the running flag
 * and the camera objects shared with the callbacks, and pausePreview releases them so startPreview
 * can begin again.
 */
package es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Lector de QR con ZXing, para cuando no hay servicios de Google: previsualiza la cámara trasera
 * (camera2) en el TextureView y decodifica en segundo plano los fotogramas (YUV) de un ImageReader.
 */
public class ZxingCamera {
    private static final String TAG = "DNIeSmartConn_ZxingCam: ";
    /**
     * Upper bounds for chooseSize, which picks the largest YUV output size that fits within both.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    /**
     * Recibe cada código leído.
     */
    public interface ZxingListener {
        void onZxingScanned(Result result);
    }

    private final DNIeSmartConnect app;
    private final CameraManager cameraManager;
    private final Display display;
    private final float fps;
    private final AutoFitTextureView textureView;
    private final BoundingView boundingView;
    private final ZxingListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * Camera callbacks run on backgroundHandler while start and pause come from the caller's
     * thread, so both sides take this lock before touching the shared fields.
     */
    private final Object lock = new Object();
    private boolean running = false;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private Size previewSize;
    /**
     * Used until openCamera reads SENSOR_ORIENTATION from the chosen camera. frameRotation, and
     * through it the aspect ratio and showBounds, depend on it.
     */
    private int sensorOrientation = 90;
    /**
     * Stays null when no offered range has an upper bound equal to fps, and then createSession
     * sets no AE target range.
     */
    private Range<Integer> fpsRange = null;

    public ZxingCamera(DNIeSmartConnect app, CameraManager cameraManager, Display display, float fps,
                       AutoFitTextureView textureView, BoundingView boundingView, ZxingListener listener) {
        this.app = app;
        this.cameraManager = cameraManager;
        this.display = display;
        this.fps = fps;
        this.textureView = textureView;
        this.boundingView = boundingView;
        this.listener = listener;
        // Los mismos formatos que el detector de GMS: QR y DataMatrix
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX));
        this.reader.setHints(hints);
    }

    /**
     * Arranca la previsualización; si la superficie aún no existe, espera a que esté disponible.
     */
    public void startPreview() {
        synchronized (lock) {
            // A second call while running returns at once, so only one background thread is
            // started per run.
            if (running) return;
            running = true;
            backgroundThread = new HandlerThread("ZxingCamera");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        // With the surface ready, its current size drives the transform now; otherwise
        // onSurfaceTextureAvailable supplies the size later.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Cierra la sesión, la cámara y el lector de fotogramas; startPreview los vuelve a abrir.
     */
    public void pausePreview() {
        synchronized (lock) {
            if (!running) return;
            running = false;
            // The session writes into the reader's surface, so the session is closed first, then
            // the device, and the reader last.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // quitSafely lets messages already queued finish. onOpened checks running, so a device
            // that finishes opening after the pause is closed at once.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        boundingView.clear();
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    @SuppressLint("MissingPermission")
    private void openCamera(int width, int height) {
        synchronized (lock) {
            // Returns without work after a pause or while a device is already open.
            if (!running || cameraDevice != null) return;
            try {
                String cameraId = null;
                CameraCharacteristics characteristics = null;
                // Takes the first camera whose lens faces back. After the break, characteristics
                // still holds that camera's data.
                for (String id : cameraManager.getCameraIdList()) {
                    characteristics = cameraManager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        cameraId = id;
                        break;
                    }
                }
                if (cameraId == null) {
                    app.writeLog(TAG + "no rear camera found.");
                    return;
                }
                // A null stream map makes getOutputSizes throw NullPointerException, which the
                // catch below logs, leaving the camera closed.
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                previewSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888));
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (orientation != null) sensorOrientation = orientation;
                // El rango de FPS cuyo máximo es el elegido en la configuración
                fpsRange = null;
                Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (ranges != null) {
                    for (Range<Integer> range : ranges) {
                        // Keeps the range with the lowest lower bound among those whose upper
                        // bound equals fps truncated to int. With fps 30.0 and ranges [15,30] and
                        // [30,30], [15,30] wins.
                        if (range.getUpper() == (int) fps && (fpsRange == null || range.getLower() < fpsRange.getLower())) {
                            fpsRange = range;
                        }
                    }
                }
                // When the frame is turned 90 or 270 degrees against the display, the ratio is
                // given as height:width so it matches the upright image. For example, a 1920x1080
                // stream gives 1080:1920.
                if (isSwapped()) {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                } else {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
                configureTransform(width, height);

                // Same size and format as the preview stream, holding at most two images. Frames
                // and camera callbacks both go to backgroundHandler.
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(frameListener, backgroundHandler);
                cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (CameraAccessException | SecurityException | NullPointerException e) {
                app.writeLog(TAG + "error opening camera --> " + e.getMessage());
            }
        }
    }

    private static Size chooseSize(Size[] sizes) {
        // Starts from the first size so there is a result even when none fits within 1920x1080.
        // Among the sizes that fit, the largest area wins, computed in long.
        Size best = sizes[0];
        long bestArea = 0;
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (size.getWidth() <= MAX_WIDTH && size.getHeight() <= MAX_HEIGHT && area > bestArea) {
                best = size;
                bestArea = area;
            }
        }
        return best;
    }

    private int displayRotation() {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Giro del fotograma respecto a la pantalla, en grados.
     */
    private int frameRotation() {
        // Adding 360 keeps the result non-negative. A sensor at 90 with the display at 270 gives
        // (90 - 270 + 360) % 360 = 180; with the display at 0 it gives 90.
        return (sensorOrientation - displayRotation() + 360) % 360;
    }

    private boolean isSwapped() {
        // True for 90 or 270 degrees, where the frame's width and height trade places on screen.
        return frameRotation() % 180 != 0;
    }

    private void configureTransform(int viewWidth, int viewHeight) {
        // There is nothing to map before openCamera has chosen a preview size.
        if (previewSize == null) return;
        int rotation = display.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle has width and height swapped. In the landscape branch it is centred
        // on the view before the view is mapped onto it.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios makes the preview cover the whole view, cropping what
            // overflows instead of leaving bars.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) turns by -90 degrees and ROTATION_270 (3) by +90, undoing the
            // display rotation.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // An upside-down display only needs a half turn. At ROTATION_0 the matrix stays the
            // identity.
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (lock) {
                // A pause during the asynchronous open leaves running false, so the late device is
                // closed instead of kept.
                if (!running) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                // Still holding the lock here, so pausePreview cannot close the reader or device
                // halfway through the setup.
                createSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            synchronized (lock) {
                // Clears the field only if it still refers to this device, leaving any newer one
                // alone.
                if (cameraDevice == camera) cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            app.writeLog(TAG + "camera error " + error);
            // An error is handled like a disconnect: the device is closed and forgotten.
            onDisconnected(camera);
        }
    };

    private void createSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The preview buffer gets the chosen stream size; configureTransform then fits it to
            // the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface frameSurface = imageReader.getSurface();

            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // Each repeating frame goes both to the screen and to the ImageReader for decoding.
            // Both surfaces must also be listed among the session outputs below.
            builder.addTarget(frameSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Without a matching range the template's own setting applies.
            if (fpsRange != null) builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, frameSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            synchronized (lock) {
                                // cameraDevice is null after pausePreview or a disconnect, and
                                // then the new session is not kept.
                                if (cameraDevice == null) return;
                                captureSession = session;
                                try {
                                    // There is no capture callback; frames reach this class only
                                    // through the ImageReader listener.
                                    session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                                } catch (CameraAccessException e) {
                                    app.writeLog(TAG + "error starting preview --> " + e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            app.writeLog(TAG + "camera session configuration failed.");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            app.writeLog(TAG + "error creating session --> " + e.getMessage());
        }
    }

    private final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Takes the newest frame and discards any older one still queued. Null means nothing
            // new is ready.
            Image image = imageReader.acquireLatestImage();
            if (image == null) return;
            byte[] data;
            int rowStride, width, height;
            try {
                // El plano Y (luminancia) es lo que lee ZXing
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                data = new byte[buffer.remaining()];
                buffer.get(data);
                // The row stride can exceed the width because of padding at each row end. decode
                // uses it as the buffer width and crops to the image width.
                rowStride = plane.getRowStride();
                width = image.getWidth();
                height = image.getHeight();
            } finally {
                // The image is closed before decoding, freeing its slot in the two-image reader
                // while ZXing works on the copy.
                image.close();
            }
            decode(data, rowStride, width, height);
        }
    };

    private void decode(byte[] data, int rowStride, int width, int height) {
        Result result = null;
        try {
            // The bytes are read as rows of rowStride bytes, data.length / rowStride of them,
            // cropped from the top-left corner to width x height, so row padding is left out.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride,
                    data.length / rowStride, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // Sin código en este fotograma
        } finally {
            // Clears the state decodeWithState keeps between calls, after a failure as well as a
            // success.
            reader.reset();
        }
        // A frame without a code removes the last polygon, so the mark lasts only while a code is
        // being read.
        if (result == null) {
            boundingView.clear();
            return;
        }
        showBounds(result.getResultPoints(), width, height);
        // Called on the background thread for every frame that decodes, so the same code can be
        // reported many times in a row.
        listener.onZxingScanned(result);
    }

    /**
     * Marca en la BoundingView los puntos del código, girados y escalados del fotograma a la vista.
     */
    private void showBounds(ResultPoint[] resultPoints, int width, int height) {
        if (resultPoints == null || resultPoints.length == 0) return;
        int rotation = frameRotation();
        boolean swapped = rotation % 180 != 0;
        // The scales use the frame as it stands on screen: on a rotated frame its height runs
        // across the view.
        float scaleX = (float) boundingView.getWidth() / (swapped ? height : width);
        float scaleY = (float) boundingView.getHeight() / (swapped ? width : height);
        float[] points = new float[resultPoints.length * 2];
        for (int i = 0; i < resultPoints.length; i++) {
            float x = resultPoints[i].getX();
            float y = resultPoints[i].getY();
            float rx, ry;
            switch (rotation) {
                case 90:
                    // Quarter turn clockwise. With a 1920x1080 frame, point (100, 200) becomes
                    // (880, 100); then scaleX is viewWidth/1080 and scaleY is viewHeight/1920.
                    rx = height - y;
                    ry = x;
                    break;
                case 180:
                    rx = width - x;
                    ry = height - y;
                    break;
                case 270:
                    rx = y;
                    ry = width - x;
                    break;
                default:
                    rx = x;
                    ry = y;
            }
            // Points go out as x0, y0, x1, y1 and so on, the layout BoundingView joins into a
            // closed path.
            points[2 * i] = rx * scaleX;
            points[2 * i + 1] = ry * scaleY;
        }
        boundingView.setBounds(points);
    }
}
