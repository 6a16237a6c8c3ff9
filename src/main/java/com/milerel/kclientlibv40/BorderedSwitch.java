/*
 * A Switch using the app's switch_thumb and switch_bg drawables and 5 px thumb text padding, which
 * can outline itself when showBorder is set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

import pt.soldenix.SmartScan.R;

public class BorderedSwitch extends Switch
	{
	Paint borderPaint = new Paint();
	boolean showBorder = false;

	public BorderedSwitch(Context context)
		{
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);

  	this.setThumbResource(R.drawable.switch_thumb);
  	this.setTrackResource(R.drawable.switch_bg);
  	this.setThumbTextPadding(5);
		}

	@Override 
  protected void onDraw(Canvas canvas)
  	{
  	// The border is drawn before super.onDraw, so the switch paints over it.
  	if (showBorder)
	  	canvas.drawRect(0,0,getWidth()-1,getHeight()-1,borderPaint);
  	super.onDraw(canvas);
  	}

	}
