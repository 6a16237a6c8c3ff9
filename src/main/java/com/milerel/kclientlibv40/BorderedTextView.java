/*
 * A TextView that draws a hairline rectangle in the default black Paint around itself when the
 * package-private showBorder flag is true.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

public class BorderedTextView extends TextView
	{
	Paint borderPaint = new Paint();
	boolean showBorder = false;

	public BorderedTextView(Context context)
		{
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
		}

	@Override 
  protected void onDraw(Canvas canvas)
  	{
  	// The rectangle is inset one pixel on each side and drawn before the text, which paints over
  	// it.
  	if (showBorder)
	  	canvas.drawRect(1,1,getWidth()-2,getHeight()-2,borderPaint);
  	super.onDraw(canvas);
  	}

	}
