package com.welriria.core;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with two fingers and pans with one. The zoom is the image's scale on
 * the screen (1 shows one image pixel per screen pixel); it stays between the minimum and the
 * maximum zoom, the minimum winning where they cross. A zoomed image is kept over the view: it
 * is centred where it is smaller than the view and never leaves a gap where it is larger.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minZoom = 0.01f, maxZoom = 100, zoom = 1, transX, transY, lastX, lastY;

    public TouchImageView(Context context) { this(context, null); }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAbout(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float max) { maxZoom = max; }
    public void setMinZoom(float min) { minZoom = min; }
    public float getMaxZoom() { return maxZoom; }
    public float getMinZoom() { return minZoom; }
    public float getCurrentZoom() { return zoom; }

    /** Zooms about the view's centre. */
    public void setZoom(float scale) { zoomAbout(scale, getWidth() / 2f, getHeight() / 2f); }

    private void zoomAbout(float scale, float x, float y) {
        float next = Math.max(minZoom, Math.min(maxZoom, scale));
        transX = x - (x - transX) * next / zoom;
        transY = y - (y - transY) * next / zoom;
        zoom = next;
        apply();
    }

    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            transX = keep(transX, getWidth(), d.getIntrinsicWidth() * zoom);
            transY = keep(transY, getHeight(), d.getIntrinsicHeight() * zoom);
        }
        matrix.setScale(zoom, zoom);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
    }

    /** The offset that centres a smaller image or leaves no gap beside a larger one. */
    private static float keep(float offset, float view, float image) {
        if (image <= view) return (view - image) / 2;
        return Math.max(view - image, Math.min(0, offset));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    transX += event.getX() - lastX;
                    transY += event.getY() - lastY;
                    apply();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays goes on panning from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            }
        }
        return true;
    }
}
