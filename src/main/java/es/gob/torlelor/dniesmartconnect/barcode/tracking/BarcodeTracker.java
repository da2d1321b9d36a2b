package es.gob.torlelor.dniesmartconnect.barcode.tracking;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms.GraphicOverlay;

/**
 * Manejo de la aplicación en función de que se encuentre o no un código de barras.
 */
public class BarcodeTracker extends Tracker<Barcode> {

	/** Superposición gráfica sobre la imagen. */
    private final GraphicOverlay<BarcodeGraphic> superposicion;

    /** Instancia para el trazado de la gráfica. */
    private final BarcodeGraphic graficaCodigoBarras;

    /** Oyente sobre la detección del código de barras. */
    private final BarcodeFoundListener oyente;

    /**
     * Constructor. A partir de la superposición y del parámetro para el trazado gráfico se crea un objeto
     * para los eventos sobre el código de barras.
     * @param superposicionGrafica Superposición gráfica a dibujar sobre el código de barras.
     * @param grafica Especificaciones para el trazado gráfico sobre el código de barras.
     * @param oyente Oyente de los eventos sobre la detección del código de barras.
     */
    BarcodeTracker(GraphicOverlay<BarcodeGraphic> superposicionGrafica, BarcodeGraphic grafica,
    		BarcodeFoundListener oyente) {
        superposicion = superposicionGrafica;
        graficaCodigoBarras = grafica;
        this.oyente = oyente;
    }

    /**
     * Asigna el identificador a la gráfica y avisa al oyente del nuevo código de barras.
     * @param iden Identificador del código de barras.
     * @param item Información del código de barras.
     */
    @Override
    public void onNewItem(int iden, Barcode item) {
    	// The listener is notified only once per tracked barcode, here and not in onUpdate, which
    	// fires repeatedly for the same item.
    	graficaCodigoBarras.setBarcodeId(iden);
        oyente.onFound(item);
    }

    /**
     * Recibe los resultados del análisis del código de barras para actualizar la gráfica y los datos.
     * @param detectionResults Resultado del escaneo (no usado).
     * @param barcode Información del código de barras.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode) {
        // The graphic is added again on every update because onMissing removes it; this brings the
        // mark back once the barcode reappears.
        superposicion.add(graficaCodigoBarras);
        // The overlay add comes first so the redraw posted by updateBarcode includes this graphic.
        graficaCodigoBarras.updateBarcode(barcode);
    }

    /**
     * Para el seguimiento del código de barras sin resultado y elimina la gráfica del mismo.
     * @param detections Resultado del escaneo (no usado).
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        // The tracker stays alive after a miss; only the mark is hidden until the next onUpdate.
        superposicion.remove(graficaCodigoBarras);
    }

    /**
     * Para el seguimiento del código de barras sin resultado y elimina la gráfica del mismo.
     */
    @Override
    public void onDone() {
        // Final callback for this tracker; the graphic is removed so no stale mark stays on the
        // overlay.
        superposicion.remove(graficaCodigoBarras);
    }

    /**
     * Oyente que recibe se utilizar para responder cuando el el código de barras es localizado.
     * @see BarcodeTracker
     */
    public interface BarcodeFoundListener {
        /**
         * Se realiza cuando se encuentra un código de barras y se pasa como parámetro los
         * datos asociados al mismo.
         * @param barcode Datos del código de barras encontrado.
         */
        void onFound(Barcode barcode);
    }
}
