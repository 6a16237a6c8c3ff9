/*
 * A CheckBox that, while drawBorder is set, strokes a rectangle around its bounds before the
 * standard check box drawing, so the box and text paint over it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;

public class BorderedCheckBox extends CheckBox {
    Paint borderPaint = new Paint();
    boolean drawBorder = false;

    public BorderedCheckBox(Context ctx) {
        super(ctx);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    protected void onDraw(Canvas canvas) {
        if (drawBorder) {
            // Right and bottom stop one pixel short so the stroke lands inside the view's width
            // and height.
            canvas.drawRect(0, 0, this.getWidth()-1, this.getHeight()-1, borderPaint);
        }

        super.onDraw(canvas);
    }
}
