/*
 * Sizes the camera preview TextureView to a fixed width-to-height ratio: setAspectRatio stores the
 * ratio and asks for a new layout, and onMeasure then fits the largest box of that ratio inside
 * the space offered.
 */
package es.gob.torlelor.dniesmartconnect.util.barcodereader.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView que mantiene la proporción de la previsualización de la cámara.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fija la proporción ancho/alto de la vista.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part means no ratio is set, so the offered size is kept. Example:
        // offered 1080x2000 with ratio 1080:1920 gives 1080 < 2000*1080/1920 = 1125, so the view
        // becomes 1080x1920. Integer division truncates both ways.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
