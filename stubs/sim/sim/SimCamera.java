// Device stand-in: the phone's rear camera showing a QR code to the ZXing scanner (see the class comment).
package sim;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in: the phone's rear camera for runs under Robolectric. It registers one camera
 * with the camera service, hands the TextureView its surface, and shows a QR code to whoever reads
 * the frames: each ImageReader (see {@link FrameReader}, the shadow the runs register) is told a
 * frame is available and gives a YUV_420_888 image whose Y plane holds the code.
 */
public final class SimCamera {
    public static final int WIDTH = 640, HEIGHT = 480, FPS = 30;
    private static volatile byte[] luminance = new byte[WIDTH * HEIGHT];
    private static final Set<FrameReader> readers = ConcurrentHashMap.newKeySet();

    private SimCamera() {
    }

    /** Adds the rear camera (id "0") to the camera service. */
    @SuppressWarnings("unchecked")
    public static void install(Context context) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, FPS), new Range<>(FPS, FPS)});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    /** The TextureView's surface comes up (no GPU here), as its listener learns on a device. */
    public static void surfaceReady(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
    }

    /** Puts the QR code of the text in front of the camera and delivers a frame to each reader. */
    public static void show(String text) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, HEIGHT - 80, HEIGHT - 80);
        byte[] frame = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(frame, (byte) 0xC0);
        int left = (WIDTH - qr.getWidth()) / 2, top = (HEIGHT - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                frame[(top + y) * WIDTH + left + x] = qr.get(x, y) ? (byte) 0x10 : (byte) 0xF0;
        luminance = frame;
        for (FrameReader reader : readers) reader.frameAvailable();
    }

    /** Whether a reader is taking frames (the scanner is previewing). */
    public static boolean isStreaming() {
        for (FrameReader reader : readers) if (reader.listener != null) return true;
        return false;
    }

    /** Shadow of ImageReader whose images are the camera's current frame. */
    @Implements(ImageReader.class)
    public static class FrameReader extends ShadowImageReader {
        @RealObject
        private ImageReader real;
        private volatile ImageReader.OnImageAvailableListener listener;
        private volatile Handler handler;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
            if (listener == null) readers.remove(this);
            else readers.add(this);
        }

        void frameAvailable() {
            ImageReader.OnImageAvailableListener l = listener;
            Handler h = handler;
            if (l != null && h != null) h.post(() -> l.onImageAvailable(real));
        }

        @Implementation
        protected Image acquireLatestImage() {
            // This always gives an image of the current frame, even before any show() or with no
            // new frame, unlike Android's acquireLatestImage, which gives null then.
            return new FrameImage(luminance);
        }

        @Implementation
        @Override
        protected void close() {
            readers.remove(this);
            listener = null;
            super.close();
        }
    }

    private static class FrameImage extends Image {
        private final Plane[] planes;

        FrameImage(byte[] y) {
            byte[] chroma = new byte[WIDTH * HEIGHT / 2];
            java.util.Arrays.fill(chroma, (byte) 0x80);
            planes = new Plane[]{new FramePlane(y, WIDTH, 1), new FramePlane(chroma, WIDTH, 2), new FramePlane(chroma, WIDTH, 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return WIDTH; }
        @Override public int getHeight() { return HEIGHT; }
        /**
         * This gives a new time on each call, unlike Android, which gives the image's fixed
         * capture time.
         */
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Closing changes nothing here, unlike Android, where a closed Image throws
         * IllegalStateException on later use.
         */
        @Override public void close() { }
    }

    private static class FramePlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride, pixelStride;

        FramePlane(byte[] data, int rowStride, int pixelStride) {
            this.data = data;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    }
}
