/*
 * An AbsoluteLayout that can stroke a border, force an exact size and report touch releases to a
 * grid. When touchHandler is set, an ACTION_UP seen either while intercepting or in the layout's
 * own touch handling makes that grid select the entry holding this layout. Once the owning
 * dialog's finished flag is set, every touch reaching this layout is consumed and goes no further.
 * fixedWidth and fixedHeight replace the parent's measurement only when positive.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class BorderedLayout extends AbsoluteLayout {
    /**
     * Must be non-null before any touch arrives, since both touch methods read its finished flag
     * first.
     */
    CMyFormDlg dialog = null;
    boolean drawBorder = false;
    ControlList host = null;
    /**
     * -1 means no override; any value of zero or below leaves the parent's measure spec as given.
     */
    int fixedWidth = -1, fixedHeight = -1;
    RecordGridControl touchHandler = null;

    /**
     * Created lazily, either by setBorderColor or by onDraw when a border is drawn with no color
     * set.
     */
    Paint borderPaint = null;

    public BorderedLayout(CMyFormDlg owner, ControlList listParent, Context ctx) {
        super(ctx);
        dialog = owner;
        host = listParent;

        // an empty listener, which makes the layout clickable
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * The stroke paint is made on first use only; later calls just change its color.
     */
    public void setBorderColor(int color) {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        borderPaint.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so neither the click listener nor the grid selection
        // runs after the dialog is finished.
        if (dialog.finished) {
            return true;
        }

        if (touchHandler != null && event.getAction() == MotionEvent.ACTION_UP) {
            // let the grid select the entry that holds this layout
            touchHandler.selectIndex(touchHandler.gridView.indexOfView(this), false);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dialog.finished) {
            // Returning true here intercepts the gesture, so children stop receiving it and it is
            // routed to onTouchEvent, which also consumes it.
            return true;
        }

        // Intercept runs before children see the event, so a release over a child view still
        // selects this layout's entry.
        if (touchHandler != null && event.getAction() == MotionEvent.ACTION_UP) {
            // let the grid select the entry that holds this layout
            touchHandler.selectIndex(touchHandler.gridView.indexOfView(this), false);
        }

        return super.onInterceptTouchEvent(event);
    }

    protected void onDraw(Canvas canvas) {
        if (drawBorder) {
            // With no earlier setBorderColor call, a Paint with default settings is made here.
            if (borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
            }

            // Inset one pixel from the left and top edges and ending one pixel short of the right
            // and bottom.
            canvas.drawRect(1, 1, this.getWidth() - 1, this.getHeight() - 1, borderPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a positive fixed width or height replaces the given measure spec with an exact one
        int forcedWidthMeasureSpec = widthMeasureSpec;
        int forcedHeightMeasureSpec = heightMeasureSpec;

        // Example: fixedWidth 200 turns any width spec into EXACTLY 200, while fixedHeight -1
        // keeps the height spec the parent passed.
        if (fixedWidth > 0) {
            forcedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
        }
        if (fixedHeight > 0) {
            forcedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(forcedWidthMeasureSpec, forcedHeightMeasureSpec);
    }
}
