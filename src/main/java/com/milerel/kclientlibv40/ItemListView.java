/*
 * A list that reports both item taps and item selections to its ChoiceControl as
 * selectIndex(position, ""). Once the owning form is finished, it consumes every touch. While it
 * is touched, it may stop parent views from intercepting, depending on the last record grid's
 * layout kind. An optional border is drawn with a paint that is created on first use.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ItemListView extends ListView {

	ChoiceControl listener = null;
	Paint borderPaint = null;
    boolean drawBorder = false;

	
	public ItemListView(ChoiceControl listener, Context context) {

		super(context);
		this.listener = listener;
		
		OnItemClickListener itemClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {			
				ItemListView.this.listener.selectIndex(pos, "");
				requestFocus();
			}
		};
		
		this.setOnItemClickListener(itemClick);

        OnItemSelectedListener itemSelected = new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ItemListView.this.listener.selectIndex(position, "");
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        };

        this.setOnItemSelectedListener(itemSelected);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A finished form consumes the touch without passing it to ListView, so the list stops
		// scrolling and selecting.
		if(listener.form.finished) return true;

        RecordGridControl recordGrid = listener.container.lastGrid;
        if(recordGrid != null) {
            // Unless the last grid's layout kind for the current orientation is 2, ancestors are
            // told not to intercept this gesture, so a scrolling parent cannot take the drag from
            // the list.
            if(recordGrid.layoutKinds[recordGrid.form.orientation] != 2) {
                requestDisallowInterceptTouchEvent(true);
            }
        }
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here also keeps events from reaching the child rows.
		if(listener.form.finished) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        if(drawBorder) {
            // The paint is made only on the first bordered draw; drawBorder starts false, so a
            // list that is never bordered never allocates it.
            if(borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRect(1, 1, this.getWidth() - 1, this.getHeight() - 1, borderPaint);
        }
		super.onDraw(canvas);		
	}
	

}
