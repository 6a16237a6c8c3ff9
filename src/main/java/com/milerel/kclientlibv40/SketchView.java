/*
 * A freehand drawing surface. A touch gesture builds a smoothed Path that onDraw paints over an
 * offscreen bitmap; on lift or cancel the Path is drawn into the bitmap and reset. The bitmap
 * comes from allocateBitmap or onSizeChanged and must exist before clearCanvas runs or a stroke
 * finishes. Apart from editing, touch down, move and up can start actions X10, X11 and X12 on the
 * owner's form when the matching owner flags are set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SketchView extends ImageView {
    private GraphicObject owner;
    Canvas canvas;
    Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint savedPaint;

    Paint strokePaint;
    Paint borderPaint = null;

    int bitmapWidth;
    int bitmapHeight;
    private int shiftX;
    private int shiftY;
    /**
     * Set when a stroke is committed, cleared by clearCanvas, and kept across resizes.
     */
    boolean dirty = false;

    private int pendingX;
    private int pendingY;

    private Path path;
    private float lastX;
    private float lastY;

    public SketchView(GraphicObject owner, Context context) {
        super(context);
        this.owner = owner;
        this.path = new Path();
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint();
        this.savedPaint = new Paint();

        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);

        bitmapHeight = 0;
        bitmapWidth = 0;
        pendingX = 0;
        pendingY = 0;
        shiftX = 0;
        shiftY = 0;
    }

    void allocateBitmap(int w, int h) {
        // Leaves an existing bitmap untouched; only the first call allocates one, and it resets
        // dirty through clearCanvas.
        if(bitmap != null) return;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        clearCanvas();
        bitmapWidth = w;
        bitmapHeight = h;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Relayouts at the same size keep the bitmap; zero or negative sizes are skipped, since
        // Bitmap.createBitmap rejects them.
        if(bitmap != null && bitmap.getWidth() == w && bitmap.getHeight() == h) return;
        if(w <= 0 || h <= 0) return;
        Bitmap oldBitmap = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // clearCanvas resets dirty, so the flag is saved and restored: the strokes survive a
        // resize, so the sketch must not be marked clean.
        boolean wasDirty = dirty;
        clearCanvas();
        dirty = wasDirty;
        bitmapWidth = w;
        bitmapHeight = h;

        //  Scale the bitmap to the current component size.
        if(oldBitmap != null) {
            // Old content is stretched to the new size, not cropped: a 200x100 sketch resized to
            // 400x200 is drawn at twice the scale.
            canvas.drawBitmap(oldBitmap, new Rect(0,0,oldBitmap.getWidth(),oldBitmap.getHeight()), new Rect(0, 0, w, h), null);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Exceptions and Errors while drawing, such as a bitmap not yet allocated, are swallowed
        // and that frame is skipped.
        try {
            c.save();
            // The committed bitmap is drawn first, then the stroke still in progress on top of it.
            c.drawBitmap(bitmap, shiftX, shiftY, bitmapPaint);
            c.drawPath(path, strokePaint);
            if (owner.style == ControlItem.BorderStyle.STANDARD) {
                c.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
            }
            // Any shift applies to one frame only and is zeroed after drawing.
            resetShift();
            c.restore();
        }catch(Exception er){}
        catch(Error error){}
    }

    private void resetShift() {
        shiftX = 0;
        shiftY = 0;
    }

    public void clearCanvas() {
        // Needs a bitmap; fills it with the owner's background colour, discarding every stroke.
        bitmap.eraseColor(CUtil.parseArgbColor(owner.backColor));
        this.invalidate();
        dirty = false;
    }

    private void startStroke(float x, float y) {
        // Stops scrolling parents from intercepting, so the whole drag reaches this view until
        // finishStroke releases it.
        getParent().requestDisallowInterceptTouchEvent(true);
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 pixels on both axes are dropped, and lastX and lastY stay where they were.
        if (dx >= 4 || dy >= 4) {
            // Curves toward the midpoint with the previous point as control: moving from (10,10)
            // to (16,11) gives quadTo(10, 10, 13, 10.5).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }
    private void finishStroke() {
        // Ends at the last accepted point, which can lag the finger by under 4 pixels.
        path.lineTo(lastX, lastY);
        // commit the path to our offscreen
        canvas.drawPath(path, strokePaint);
        // kill this so we don't double draw
        path.reset();
        getParent().requestDisallowInterceptTouchEvent(false);
   }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int kind = event.getAction();
        // Action notifications run before the editable check and whatever its result; only X11
        // also requires the form not to be finished.
        switch (kind) {
            case MotionEvent.ACTION_DOWN:
                if (owner.showX10) {
                    CommandSender sender = new CommandSender(new Handler(), owner.form);
                    sender.runActionAsync(owner.form.formId, owner.index, "X10");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (owner.showX11 && !owner.form.finished) {
                    CommandSender sender = new CommandSender(new Handler(), owner.form);
                    sender.runActionAsync(owner.form.formId, owner.index, "X11");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (owner.showX12) {
                    CommandSender sender = new CommandSender(new Handler(), owner.form);
                    sender.runActionAsync(owner.form.formId, owner.index, "X12");
                }
                break;
            default:
                break;
        }

        // A read-only sketch still consumes the gesture but never draws.
        if(!owner.editable) return true;

        float x = event.getX();
        float y = event.getY();
        switch (kind) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                dirty = true;
                invalidate();
                break;
            // A cancelled gesture still commits what has been drawn so far.
            case MotionEvent.ACTION_CANCEL:
                finishStroke();
                dirty = true;
                invalidate();
                break;
            default:
                break;
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Copies only colour, width, style and path effect; no other paint setting is saved or
     * restored by this pair.
     */
    void saveStrokeStyle() {
        savedPaint.setColor(strokePaint.getColor());
        savedPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        savedPaint.setStyle(strokePaint.getStyle());
        savedPaint.setPathEffect(strokePaint.getPathEffect());
    }

    void restoreStrokeStyle() {
        strokePaint.setColor(savedPaint.getColor());
        strokePaint.setStrokeWidth(savedPaint.getStrokeWidth());
        strokePaint.setStyle(savedPaint.getStyle());
        strokePaint.setPathEffect(savedPaint.getPathEffect());
    }
}
