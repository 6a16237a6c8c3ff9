/*
 * A WebView that can draw a border over its page and can ignore touch input when touchEnabled is
 * false.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BorderedWebView extends WebView
	{
	Paint borderPaint = new Paint();
	boolean showBorder = false;
	public boolean touchEnabled = true;

	public BorderedWebView(Context context)
		{
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
		}

	@Override 
  protected void onDraw(Canvas canvas)
  	{
	  // Unlike the other bordered views, super runs first here, so the border lands on top of the
	  // page content.
	  super.onDraw(canvas);
  	if (showBorder)
	  	canvas.drawRect(0,0,getWidth()-1,getHeight()-1,borderPaint);
  	}

	@Override
  public boolean onTouchEvent(MotionEvent ev) 
		{
		// Returning true consumes the event without passing it to the WebView, so touch scrolling
		// and taps have no effect.
		if (!touchEnabled)
	  return true;
		
    return super.onTouchEvent(ev);
	  }
  	}
