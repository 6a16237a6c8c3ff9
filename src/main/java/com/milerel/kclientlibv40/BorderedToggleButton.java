/*
 * A ToggleButton that, when showBorder is set, draws a rectangle from (0,0) to one pixel short of
 * its width and height, beneath its own content.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ToggleButton;

public class BorderedToggleButton extends ToggleButton
	{
	Paint borderPaint = new Paint();
	boolean showBorder = false;

	public BorderedToggleButton(Context context)
		{
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
		}

	@Override 
  protected void onDraw(Canvas canvas)
  	{
  	if (showBorder)
	  	canvas.drawRect(0,0,getWidth()-1,getHeight()-1,borderPaint);
  	super.onDraw(canvas);
  	}

	}
