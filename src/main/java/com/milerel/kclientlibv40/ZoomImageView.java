package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view zoomed with two fingers (image controls with display type 5): the image is fitted
 * in the view, centered, and scaled by the current zoom, which stays between the minimum and the
 * maximum zoom.
 */
public class ZoomImageView extends ImageView
{
    /** Zoom limits and current zoom (1 = the whole image fitted in the view) */
    float minZoom = 1;
    float maxZoom = 1;
    float zoom = 1;
    /** Turns the two-finger gestures into zoom factors */
    ScaleGestureDetector detector;

    public ZoomImageView(Context context)
    {
        super(context);
        setScaleType(ScaleType.MATRIX);
        this.detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector gesture)
            {
                setZoom(zoom * gesture.getScaleFactor());
                return true;
            }
        });
    }

    void setMinZoom(float value)
    {
        this.minZoom = value;
    }

    void setMaxZoom(float value)
    {
        this.maxZoom = value;
    }

    float getCurrentZoom()
    {
        return this.zoom;
    }

    /** Back to the whole image fitted in the view */
    void resetZoom()
    {
        setZoom(1);
    }

    void setZoom(float value)
    {
        this.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, value));
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        this.detector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    /** Sets the image matrix for the current zoom, around the center of the view */
    void applyZoom()
    {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;

        float scale = Math.min(getWidth() / (float)drawable.getIntrinsicWidth(), getHeight() / (float)drawable.getIntrinsicHeight()) * this.zoom;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(matrix);
    }
}
