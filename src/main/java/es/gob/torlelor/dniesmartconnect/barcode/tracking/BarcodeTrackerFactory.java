package es.gob.torlelor.dniesmartconnect.barcode.tracking;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms.GraphicOverlay;

/**
 * Factoría para la creación de objetos del tipo 'Tracker'.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

	/** Capa de superposición para la escritura gráfica sobre la imagen. */
    private final GraphicOverlay<BarcodeGraphic> superposicion;

    /** Oyente que recibe la detección del código de barras. */
    private final BarcodeTracker.BarcodeFoundListener oyente;

    /**
     * Inicializa la capa de superposición y el oyente.
     * @param superposicion Referencia a la superposición gráfica.
     * @param oyente Oyente sobre eventos del código de barras.
     */
    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> superposicion, BarcodeTracker.BarcodeFoundListener oyente) {
        this.superposicion = superposicion;
        this.oyente = oyente;
    }

    /**
     * Creación de un objeto 'Tracker' a partir de los datos del código del barras.
     * @param barcodeInfo Información del código de barras.
     * @return El objeto para el seguimiento del código.
     */
    @Override
    public Tracker<Barcode> create(Barcode barcodeInfo) {
        // Each detected barcode gets its own graphic and tracker, so every one takes the next
        // color in the rotation.
        BarcodeGraphic grafica = new BarcodeGraphic(superposicion);
        // The overlay and listener are shared by all trackers this factory creates.
        return new BarcodeTracker(superposicion, grafica, oyente);
    }
}
