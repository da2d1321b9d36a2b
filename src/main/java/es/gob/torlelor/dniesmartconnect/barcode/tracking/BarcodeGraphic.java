package es.gob.torlelor.dniesmartconnect.barcode.tracking;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import es.gob.torlelor.dniesmartconnect.util.barcodereader.ui.camera.gms.GraphicOverlay;

/**
 * Clase para dibujar una marca en la imagen donde se ha detectado un código de barras.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /** Colores que se pueden dar a la marca. */
    private static final int[] COLORS = { Color.BLUE, Color.CYAN, Color.GREEN };

    /** Índice del color a asignar a la marca. */
	private static int indiceColor = 0;

    /** Identificador del código de barras. */
	private int idCodigoBarras;

    /** Referencia al código de barras. */
    private volatile Barcode codigoBarras;

    /** EL objeto 'Paint' con la información para el pincel. */
    private final Paint etiqueta;

    /**
     * Constructor. Establece el color de la marca que se va a dibujar y la anchura de la misma.
     * @param overlay Referencia a la superposición de los elementos gráficos en la imagen.
     */
    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The index is static, so the color rotates across all instances: the first graphic
        // created gets CYAN (index 1), then GREEN, then BLUE. The unsynchronized update is only
        // consistent while graphics are built on one thread.
        indiceColor = (indiceColor + 1) % COLORS.length;
        final int seleccion = COLORS[indiceColor];

        etiqueta = new Paint();
        etiqueta.setColor(seleccion);
        etiqueta.setStyle(Paint.Style.STROKE);
        etiqueta.setStrokeWidth(5.0f);
    }

    /**
     * Dibuja la marca para el código de barras.
     * @param canvas Canvas sobre el que se dibuja.
     */
    @Override
    public void draw(Canvas canvas) {
        // Read the volatile field once into a local so a concurrent updateBarcode cannot swap the
        // object between the null check and the use.
        Barcode barcode = codigoBarras;
        if (barcode == null) {
            return;
        }

        // Dibujar el rectángulo del código de barras trasladado a las coordenadas de la vista
        RectF rect = new RectF(barcode.getBoundingBox());
        // The box is in camera-frame coordinates; each edge is mapped separately into view
        // coordinates before drawing.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, etiqueta);
    }

    /**
     * Establece el identificador del código de barras.
     * @param iden Identificador del código de barras.
     */
    public void setBarcodeId(int iden) {
    	idCodigoBarras = iden;
    }

    /**
     * Actualiza los datos del código de barras.
     * @param barcode Información del código de barras.
     */
    void updateBarcode(Barcode barcode) {
        codigoBarras = barcode;
        // The field may be set off the UI thread, so postInvalidate is used to schedule a redraw
        // instead of drawing directly.
        postInvalidate();
    }
}
