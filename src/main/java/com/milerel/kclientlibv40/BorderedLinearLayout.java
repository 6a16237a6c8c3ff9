/*
 * Draws an outline around a LinearLayout before its normal drawing; drawBorder switches it and
 * starts on.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

public class BorderedLinearLayout extends LinearLayout {

	Paint borderPaint = new Paint();
    boolean drawBorder = true;

	public BorderedLinearLayout(Context context) {
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        if(drawBorder) {
            // The rectangle starts at x=1 but y=0, so only the left, right and bottom edges are
            // inset; only the style is set on the Paint, so it draws with the default black
            // hairline.
            canvas.drawRect(1, 0, this.getWidth() - 1, this.getHeight() - 1, borderPaint);
        }
		super.onDraw(canvas);
	}
	
}
