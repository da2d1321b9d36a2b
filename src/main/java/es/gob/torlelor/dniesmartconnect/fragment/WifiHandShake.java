/*
 * Scans a QR code shown by a PC, checks it, and hands the PC's address, port and hashed secret to
 * the connection layer before moving to the connect screen. The camera runs either through the
 * Play Services vision detector or through ZxingCamera, chosen once in initCamera. Both report
 * text to handleScannedData, which starts one HandshakeTask at a time on a single-thread executor.
 * The task decodes a 24-byte record and compares the PC address with the device subnet held in
 * ipRange, which onStart rebuilds. It then either registers a ServerInfoConnection and navigates,
 * or shows an error and restarts the preview, while lastData stops the same scan from being
 * handled twice while a task is pending.
 */
package es.gob.torlelor.dniesmartconnect.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.Result;

import org.apache.commons.net.util.SubnetUtils;

import es.gob.torlelor.dniesmartconnect.DNIeSmartConnect;
import es.gob.torlelor.dniesmartconnect.R;
import es.gob.torlelor.dniesmartconnect.barcode.tracking.BarcodeGraphic;
import es.gob.torlelor.dniesmartconnect.barcode.tracking.BarcodeTracker;
import es.gob.torlelor.dniesmartconnect.barcode.tracking.BarcodeTrackerFactory;
import es.gob.torlelor.dniesmartconnect.connection.ServerInfoConnection;
import es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms.CameraSourcePreview;
import es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms.GraphicOverlay;
import es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing.AutoFitTextureView;
import es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing.BoundingView;
import es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing.ZxingCamera;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;

/**
 * The fragment is its own listener for both scanners, so each decoded QR text from either path
 * ends up in handleScannedData.
 */
public class WifiHandShake extends Fragment
        implements BarcodeTracker.BarcodeFoundListener, ZxingCamera.ZxingListener {

    /**
     * Application object, set in onCreateView before initCamera because camera setup, logging and
     * dialogs all go through it.
     */
    private DNIeSmartConnect app = null;
    private WifiManager wifiManager = null;
    /**
     * Device IP and mask as read from WifiManager in onStart; HandshakeTask reads it from its
     * worker thread to check the PC address.
     */
    private IpRange ipRange = null;
    /**
     * Only created in ZXing mode; pauseCamera, resumeCamera and startCameraPreview dereference it
     * whenever useGms is false.
     */
    private ZxingCamera zxingCamera = null;
    private View rootView;

    /**
     * Built in setupGmsView; set to null by startGmsCamera when starting the preview fails, after
     * which that method skips the start.
     */
    private CameraSource cameraSource;

    /**
     * Preview de la cámara
     */
    private CameraSourcePreview gmsPreview;

    /**
     * {@link GraphicOverlay} de la cámara GMS.
     */
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    /**
     * Último dato leído del QR, para no procesarlo dos veces
     */
    private String lastData;

    /**
     * Starts as true and is settled by initCamera; every camera method branches on it, so it must
     * match the views set up there.
     */
    private boolean useGms = true;

    /**
     * Single-thread executor created per accepted scan and shut down right after submit, so
     * isTerminated turns true once that task finishes and a new scan may start another.
     */
    private ExecutorService executor = null;

    /**
     * Device IPv4 address and mask as little-endian ints from WifiManager, with hostAddress filled
     * in as a side effect of isInRange.
     */
    private class IpRange {
        int ip;
        int netmask;
        /**
         * Dotted form of ip written by isInRange, with "/prefix" appended when the prefix comes
         * from the network interface; the IP-mismatch message shows this value, so it only means
         * something after isInRange has run.
         */
        String hostAddress;

        IpRange(int ip, int netmask) {
            this.ip = ip;
            this.netmask = netmask;
        }

        /**
         * A zero netmask marks the case where isInRange has to look the prefix up from the network
         * interface.
         */
        IpRange(int ip) {
            this(ip, 0);
        }

        /**
         * Returns true when ipString falls in the device subnet according to SubnetUtils, and also
         * true when no subnet could be worked out, so the check then lets any address through.
         */
        boolean isInRange(String ipString) throws UnknownHostException {
            // The Wi-Fi int keeps the first octet in its low byte, so writing it little-endian
            // gives the octets in order: 0x0101A8C0 becomes bytes C0 A8 01 01, which is
            // 192.168.1.1.
            final InetAddress ipAddress = InetAddress
                    .getByAddress(ByteBuffer
                            .allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(this.ip).array());
            this.hostAddress = ipAddress.getHostAddress();
            SubnetUtils ipTool = null;
            if ( this.netmask != 0 ) {
                // The mask int is turned into dotted form the same way; 0x00FFFFFF gives bytes FF
                // FF FF 00, that is 255.255.255.0.
                ipTool = new SubnetUtils(
                        this.hostAddress,
                        InetAddress.getByAddress(
                                ByteBuffer.allocate(4)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .putInt(this.netmask).array()).
                                getHostAddress());
            } else {
                try {
                    // Without a DHCP mask, the prefix length is read from the interface that owns
                    // the device address; only the entry whose address matches hostAddress is
                    // used.
                    List<InterfaceAddress> localAddresses =
                            NetworkInterface.getByInetAddress(ipAddress).getInterfaceAddresses();
                    for ( InterfaceAddress localAddresse : localAddresses ) {
                        if ( localAddresse.getAddress().getHostAddress().equalsIgnoreCase(this.hostAddress) ) {
                            this.hostAddress += "/" + localAddresse.getNetworkPrefixLength();
                            ipTool = new SubnetUtils(this.hostAddress);
                            break;
                        }
                    }
                } catch (SocketException e) {
                    // A failed interface lookup is logged and leaves ipTool null, so the range
                    // check below passes.
                    app.writeLog("DNIeSmartConn_WifiHndSk: error --> " + e.getMessage());
                    Log.e("DNIeSmartConn_WifiHndSk", e.getMessage());
                }
            }

            return ipTool == null || ipTool.getInfo().isInRange(ipString);
        }


    }

    /**
     * Runs once per accepted scan on the executor thread and touches views only through
     * runOnUiThread; it parses the scan into the fields below, then either hands off the
     * connection or restores the scanner.
     */
    static class HandshakeTask implements Runnable {

        private final String data;
        private final WifiHandShake shake;
        /**
         * done and error are the two outcomes of parsing: done is set only after every check
         * passes, and error holds the exception otherwise.
         */
        private boolean done = false;
        private Exception error = null;
        private byte[] payload = null;
        private int port = 0;
        private String pcAddress = null;

        public HandshakeTask(final WifiHandShake shake, final String data) {
            this.shake = shake;
            this.data = data;
        }

        @Override
        public void run() {
            // Shows the progress bar and stops the preview while the data is checked.
            this.shake.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shake.rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            });
            this.shake.pauseCamera();
            // Procesamos datos: 2 bytes de versión, 4 de IP, 2 de puerto y 16 de payload
            try {
                // Layout by offset: 0-1 version, 2-5 IPv4 address, 6-7 port, 8-23 payload; 24
                // bytes come from a 32-character Base64 string.
                final byte[] decodedData = Base64.decode(this.data, Base64.DEFAULT);
                if (decodedData.length != 24) {
                    throw new DataFormatException("Data recovered not valid!");
                }
                byte[] versionBytes = Arrays.copyOfRange(decodedData,
                        0,
                        2);
                // The two version bytes are read little-endian into the low half of an int, so
                // bytes 1C 00 give 28, the lowest value accepted.
                if (ByteBuffer
                        .allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(0, versionBytes[0])
                        .put(1, versionBytes[1])
                        .getInt() < 28) {
                    // No es compatible la version del PC -> excepcion
                    throw new VersionException("PC Version is not compatible!");
                }
                // The address bytes are used as they are, most significant octet first, unlike the
                // device IP.
                this.pcAddress = InetAddress.getByAddress(Arrays.copyOfRange(decodedData,
                        2, 6)).
                        getHostAddress();
                // isInRange also fills ipRange.hostAddress, so it must run before that field is
                // read for the exception.
                if (!this.shake.ipRange.isInRange(this.pcAddress)) {
                    throw new IpMismatchException("IPs are not in the same range!",
                            this.shake.ipRange.hostAddress,
                            this.pcAddress);
                }
                byte[] portBytes = Arrays.copyOfRange(decodedData,
                        6,
                        8);
                // Port bytes are little-endian too: 90 1F give 0x1F90 = 8080; a value of zero is
                // refused.
                this.port = ByteBuffer
                        .allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(0, portBytes[0])
                        .put(1, portBytes[1])
                        .getInt();
                if (this.port <= 0 || this.port > 65535) {
                    throw new DataFormatException("Port number recovered not valid!");
                }

                // Whatever follows the port, 16 bytes given the length check, is the payload.
                this.payload = Arrays.copyOfRange(decodedData,
                        8,
                        decodedData.length);
                this.done = true;
            } catch (Exception e) {
                // Any failure, including a bad Base64 string, lands here and is kept in error so
                // the UI thread can choose the message.
                Log.e("DNIeSmartConn_WifiHndSk", e.getMessage());
                this.shake.app.writeLog(e.getMessage());
                this.error = e;
            }
            // The progress bar is hidden on both the success and failure paths.
            this.shake.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shake.rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            if (this.done) {
                try {
                    // On success the GMS preview is released rather than stopped, since the
                    // fragment navigates away next; in ZXing mode nothing is done here.
                    this.shake.stopGmsPreview();
                    // The connection object gets the SHA-256 digest of the payload, not the raw
                    // bytes, together with the PC address and port, and is registered on the app
                    // before navigation.
                    this.shake.app.setListener(new ServerInfoConnection(
                            this.shake.app,
                            DNIeSmartConnect.getSha256Digest().digest(this.payload),
                            this.pcAddress,
                            this.port));
                    this.shake.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Navigation
                                    .findNavController(shake.rootView)
                                    .navigate(R.id.action_wifi_handshake_screen_to_connect);
                        }
                    });

                } catch (NoSuchAlgorithmException e) {
                    // If SHA-256 is not available, the user gets a general error and is sent back
                    // to the start screen.
                    Log.e("DNIeSmartConn_WifiHndSk", e.getMessage());
                    this.shake.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shake.app.showWarning(
                                    shake.getString(R.string.title_general_error),
                                    shake.getString(R.string.msg_init_error),
                                    false,
                                    shake.getActivity(),
                                    Navigation
                                            .findNavController(shake.rootView),
                                    R.id.action_wifi_handshake_screen_to_start);

                        }
                    });
                }
            } else {
                // On failure the exception type picks the dialog text; data and IP errors share
                // one title, and any other exception gets the generic QR error.
                this.shake.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            String errorTitle, errorMsg;
                            if (error instanceof DataFormatException) {
                                errorTitle = shake.getString(R.string.title_data_error);
                                errorMsg = shake.getString(R.string.scan_qr_error_data_or_version);
                            } else if (error instanceof VersionException) {
                                errorTitle = shake.getString(R.string.title_version_error);
                                errorMsg = shake.getString(R.string.version_PC_error);
                            } else if (error instanceof IpMismatchException) {
                                errorTitle = shake.getString(R.string.title_data_error);
                                StringBuilder messageBuilder = new StringBuilder();
                                Formatter formatter = new Formatter(messageBuilder);
                                // The IP-mismatch text is a format string filled with the device
                                // host address, possibly with its prefix, and the PC address.
                                formatter.format(shake.getString(R.string.ip_port_not_valid),
                                        ((IpMismatchException) error).localIp,
                                        ((IpMismatchException) error).remoteIp);
                                errorMsg = messageBuilder.toString();
                            } else {
                                errorTitle = shake.getString(R.string.title_data_error);
                                errorMsg = shake.getString(R.string.scan_qr_error);
                            }
                            final String title = errorTitle;
                            final String msg = errorMsg;
                            shake.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shake.app.showError(
                                            title, msg, shake.getActivity());
                                }
                            });
                        } else {
                            shake.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Toast toast = Toast.makeText(
                                            shake.app, R.string.scan_qr_error, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
                                    toast.show();
                                }
                            });
                        }
                        // The preview restarts so the user can scan again; an IOException here
                        // ends in a general error dialog.
                        try {
                            shake.startCameraPreview();
                        } catch (IOException e) {
                            Log.e("DNIeSmartConn_WifiHndSk", e.getMessage());
                            shake.app.writeLog("Unexpected error: " + e.getMessage());
                            shake.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shake.app.showError(
                                            shake.getString(R.string.title_general_error),
                                            shake.getString(R.string.msg_general_error),
                                            shake.getActivity());
                                }
                            });
                        }
                    }
                });
            }
            // Clearing lastData lets the same QR text be handled again, for instance after the
            // user fixes the network and rescans.
            this.shake.lastData = null;
        }

        /**
         * Carries both addresses so the dialog can show why the PC was refused.
         */
        static class IpMismatchException extends Exception {
            String localIp, remoteIp;

            public IpMismatchException(String pMsg, String lIp, String rIp) {
                super(pMsg);
                this.localIp = lIp;
                this.remoteIp = rIp;
            }
        }

        static class VersionException extends Exception {
            public VersionException(String pMsg) {
                super(pMsg);
            }
        }
    }

    /**
     * Wi-Fi turned off, or an IP of 0 meaning no connection, both end in NoRouteToHostException,
     * which onStart turns into a warning.
     */
    private IpRange buildIpRange() throws NoRouteToHostException {
        if (this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            throw new NoRouteToHostException();
        }
        int deviceIp = this.wifiManager.getConnectionInfo().getIpAddress();
        int deviceMask = 0;
        if (deviceIp != 0) {
            DhcpInfo dhcp = this.wifiManager.getDhcpInfo();
            if (dhcp != null) {
                // The DHCP mask is used only when DHCP reports the same address as the connection;
                // otherwise the mask stays 0 and isInRange falls back to the interface prefix.
                if (dhcp.ipAddress == deviceIp) {
                    deviceMask = dhcp.netmask;
                }
            }
        } else {
            throw new NoRouteToHostException();
        }

        return deviceMask != 0 ?
                new IpRange(deviceIp, deviceMask) : new IpRange(deviceIp);

    }

    private void handleScannedData(final String data) {
        // Se procesan solo los datos de QR nuevos
        if (data != null && !data.equals(this.lastData)) {
            // lastData is recorded before the executor check, so a different code seen while a
            // task runs is dropped and is not retried until the task clears lastData.
            this.lastData = data;
            // Only one handshake runs at a time: a new executor is made only if there was none or
            // the last one has finished.
            if (this.executor == null || this.executor.isTerminated()) {
                this.executor = Executors.newSingleThreadExecutor();
                // Creamos Hilo para procesar datos de QR y cesamos en camara
                this.executor.submit(new HandshakeTask(WifiHandShake.this, data));
                // Cerramos el list de threads
                this.executor.shutdown();
            }
        }
    }

    /**
     * Releasing gives up the GMS camera, unlike pauseCamera which only stops it; it is used when
     * the fragment is done with scanning.
     */
    private void stopGmsPreview() {
        if (this.useGms && this.gmsPreview != null) {
            this.gmsPreview.release();
        }
    }

    @SuppressLint("MissingPermission")
    private void startCameraPreview() throws SecurityException, IOException {
        if (this.useGms) {
            this.gmsPreview.start(this.cameraSource, this.graphicOverlay);
        } else {
            this.zxingCamera.startPreview();
        }
    }

    /**
     * Picks the scanner: GMS needs both the app flag and a Play Services result of 0, and when
     * Play Services is missing the app-level flag is cleared as well.
     */
    private void initCamera() {
        // Comprobamos si podemos usar GMS o no
        if (this.app.isGmsEnabled()) {
            int rc = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this.getContext());
            if (rc == 0) {
                // Vamos con GMS.
                this.useGms = true;
                setupGmsView();
            } else {
                this.useGms = false;
                this.app.setGmsEnabled(false);
                setupZxingView();
            }
        } else {
            this.useGms = false;
            setupZxingView();
        }
    }


    /**
     * Called from onResume; in GMS mode it goes through startGmsCamera, which also checks Play
     * Services.
     */
    private void resumeCamera() {
        if (this.useGms) {
            startGmsCamera();
        } else {
            this.zxingCamera.startPreview();
        }
    }

    @SuppressLint("MissingPermission")
    private void startGmsCamera() throws SecurityException {

        // A non-zero result shows the Play Services error dialog, but the start below is still
        // tried.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                this.getContext());
        if (code != 0) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 9001);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                this.gmsPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("DNIeSmartConn_WifiHndSk", "Unable to start camera source.", e);
                this.app.writeLog("Unable to start camera source: " + e.getMessage());
                // A camera source that failed to start is released and dropped, so later calls to
                // startGmsCamera skip the start.
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }
    }

    /**
     * GMS stop keeps the camera source for a later start; ZXing only pauses the preview.
     */
    private void pauseCamera() {
        if (this.useGms) {
            if (this.gmsPreview != null) {
                this.gmsPreview.stop();
            }
        } else {
            this.zxingCamera.pausePreview();
        }
    }

    /**
     * Hides the ZXing views, shows the GMS frame, and wires the detector so each tracked barcode
     * reaches onFound through BarcodeTrackerFactory.
     */
    private void setupGmsView() {
        // Cargamos la vista de GMS
        this.gmsPreview = this.rootView.findViewById(R.id.preview_gms);
        this.graphicOverlay = this.rootView.findViewById(R.id.graphicOverlay);
        this.rootView.findViewById(R.id.preview_zxing).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.preview_zxing_bounding).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.frame_gms).setVisibility(View.VISIBLE);
        this.gmsPreview.setVisibility(View.VISIBLE);

        Context context = this.getContext();

        // Creamos el diesector de QR para GMS
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(272)
                        .build();

        BarcodeTrackerFactory barcodeFactory =
                new BarcodeTrackerFactory(this.graphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // A detector that is not yet operational only produces log and toast output here; the
        // camera source is still built below.
        if (!barcodeDetector.isOperational()) {
            Log.w("DNIeSmartConn_WifiHndSk", "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky low-storage broadcast if one is
            // active, so a non-null result means storage is low.
            boolean hasLowStorage = this.getActivity().registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getContext(), "Face detector dependencies cannot be downloaded due to low device storage", Toast.LENGTH_LONG).show();
                Log.w("DNIeSmartConn_WifiHndSk", "Face detector dependencies cannot be downloaded due to low device storage");
            }
        }
        // The requested frame rate comes from the app settings.
        this.cameraSource =
                new CameraSource.Builder(context, barcodeDetector)
                        .setFacing(0 /* Camera 0 -> rear v 1 -> front*/)
                        .setAutoFocusEnabled(true)
                        .setRequestedFps(this.app.getFpsValue())
                        .build();


    }

    /**
     * Hides the GMS views, shows the texture and bounding views, and builds ZxingCamera with this
     * fragment as listener so each result reaches onZxingScanned.
     */
    private void setupZxingView() {
        // Cargamos la vista de Zxing
        this.rootView.findViewById(R.id.preview_gms).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.frame_gms).setVisibility(View.GONE);
        AutoFitTextureView textureView = this.rootView.findViewById(R.id.preview_zxing);
        textureView.setVisibility(View.VISIBLE);
        BoundingView boundingView = this.rootView.findViewById(R.id.preview_zxing_bounding);
        boundingView.setVisibility(View.VISIBLE);
        this.zxingCamera = new ZxingCamera(
                this.app,
                (CameraManager) this.getActivity().getSystemService(Context.CAMERA_SERVICE),
                this.getActivity().getWindowManager().getDefaultDisplay(),
                this.app.getFpsValue(),
                textureView,
                boundingView,
                this);

    }


    @Override
    public void onFound(final Barcode barcode) {
        handleScannedData(barcode.rawValue);
    }

    @Override
    public void onZxingScanned(final Result scan) {
        handleScannedData(scan.getText());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Toolbar setup: the wifi logo is tinted on a mutated copy so the shared drawable is not
        // recoloured elsewhere; the next button is hidden and close asks before going back to
        // start.
        this.rootView = inflater.inflate(R.layout.fragment_layout_wifi_handshake, container, false);

        // Inicializamos el icono de la toolbar
        int logoColor = ResourcesCompat.getColor(getResources(), R.color.simpleBackgroundColor, null);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.logo_wifi_icon, null);
        drawable = drawable.mutate();
        drawable.setColorFilter(logoColor, PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = this.getActivity().findViewById(R.id.toolbar);
        toolbar.setLogo(drawable);
        toolbar.setNavigationIcon(null);
        Menu menuBar = toolbar.getMenu();
        menuBar.findItem(R.id.next).setVisible(false);
        MenuItem itemClose = menuBar.findItem(R.id.close);
        itemClose.setVisible(true);
        itemClose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                WifiHandShake.this.app.showWarning(
                        getString(R.string.title_cancel_warn),
                        getString(R.string.msg_cancel_warn),
                        true,
                        getActivity(),
                        Navigation.findNavController(rootView),
                        R.id.action_wifi_handshake_screen_to_start);
                // Returning false leaves the click open to other handlers.
                return false;
            }
        });

        // Inicializamos wifiManager
        this.wifiManager = (WifiManager) this.getActivity().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        this.app = ((DNIeSmartConnect) this.getActivity().getApplication());

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat
                .checkSelfPermission(this.getContext(), Manifest.permission.CAMERA);
        // Without camera permission the camera is set up later, from onRequestPermissionsResult
        // using request code 1.
        if (rc != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    1);
            // Finalizamos el resto. Esperamos al permiso
        } else {
            this.initCamera();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release only matters in GMS mode; stopGmsPreview does nothing for ZXing.
        stopGmsPreview();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // shutdown lets a running task finish rather than interrupting it.
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped on pause and started again in onResume, matching the fragment's
        // visible lifetime.
        this.pauseCamera();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the camera request from onCreateView, is handled.
        if (requestCode != 1) {
            return;
        }

        // A denial sends the user back to the start screen; an empty result array is not treated
        // as a denial and falls through to initCamera.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            this.app.showWarning(
                    "Permiso requerido",
                    getString(R.string.msg_camera_grant),
                    false,
                    this.getActivity(),
                    Navigation.findNavController(rootView),
                    R.id.action_wifi_handshake_screen_to_start);
        } else {
            this.initCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumeCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Built on every start so the subnet reflects the current Wi-Fi connection; the device
            // IP int is also stored in the app through setDeviceIp.
            this.ipRange = this.buildIpRange();
            this.app.setDeviceIp(this.ipRange.ip);
        } catch (NoRouteToHostException e) {
            this.app.writeLog("DNIeSmartConn_WifiHndSk: error --> " + e.getMessage());
            this.app.showWarning(
                    getString(R.string.title_conn_error),
                    getString(R.string.msg_wifi_error),
                    false,
                    getActivity(), Navigation.findNavController(this.rootView),
                    R.id.action_wifi_handshake_screen_to_start);
        }
    }

}
