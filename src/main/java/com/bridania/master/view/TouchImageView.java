package com.bridania.master.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view, zooms with a pinch between that fit and the maximum zoom, and is
 * dragged while zoomed.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is clamped to between 1 and maxZoom, and the factor is taken
                // relative to the current zoom: at 2.8 with a gesture of 1.2 and a maximum of 3,
                // the factor is 3 / 2.8, about 1.07.
                float factor = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        // Usually returns early here because the width is still 0; onSizeChanged fits once the
        // view is laid out.
        fit();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Drags only while zoomed, with one finger and no pinch in progress.
                if (zoom > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepInView();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger takes over the drag without a jump.
                int other = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(other);
                y = event.getY(other);
                break;
            default:
                break;
        }
        // Kept on every event, so the first move after a touch starts without a jump.
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Scales the image to fit the view, centred, at zoom 1.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        // The super constructor may set an image before this class's fields exist.
        if (matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The clamp in onScale counts from this fitted scale.
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Moves the image so that it covers the view on each axis where it is larger, else centres it.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // For example, an image spanning 0 to 80 in a 100 wide view moves by 10 to be centred.
            return (size - end - start) / 2f;
        }
        if (start > 0) {
            // Closes a gap on the leading side.
            return -start;
        }
        // Closes a gap on the trailing side, else no move.
        return end < size ? size - end : 0;
    }
}
