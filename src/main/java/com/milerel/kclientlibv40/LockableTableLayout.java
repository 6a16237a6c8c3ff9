/*
 * A TableLayout that swallows all touches once the owning form's finished flag is true, and can
 * draw a lazily created border. form is read on every touch event, so it must not be null.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TableLayout;

public class LockableTableLayout extends TableLayout
	{
	CMyFormDlg form = null;
	CustomRadioButton[] items = null;
	boolean showBorder = false;
	Paint borderPaint = null;

	public LockableTableLayout(CMyFormDlg form,Context context)
		{
		super(context);
		this.form = form;
		}

	@Override 
	public boolean onTouchEvent(MotionEvent ev) 
		{
		if (form.finished)
			return true;
	  return super.onTouchEvent(ev);
	  }

	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev)
		{
		// Intercepting sends the gesture to this layout's own onTouchEvent, which also returns
		// true, so child rows receive nothing.
		if (form.finished)
			return true;
	  return super.onInterceptTouchEvent(ev);
	  }
		
	@Override 
  protected void onDraw(Canvas canvas)
  	{
  	if (showBorder)
  		{
  		// The Paint is built on the first bordered draw only and is reused afterwards.
  		if (borderPaint == null)
  			{
  			borderPaint = new Paint();
  			borderPaint.setStyle(Paint.Style.STROKE);
  			}
	  	canvas.drawRect(1,1,this.getWidth()-1,this.getHeight()-1,borderPaint);
  		}
  	super.onDraw(canvas);
  	}
	};
