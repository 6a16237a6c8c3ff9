/*
 * A list inside a table that freezes once the form is finished. While it is touched, it calls the
 * last record grid's view with false on down and true on up or cancel, choosing one of two casts
 * by that grid's layout kind. It also requests focus on touch down, but only when a record grid
 * exists.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

public class TouchListView extends ListView {

	TableControl host = null;
	
	public TouchListView(TableControl host, Context context) {
		super(context);
		this.host = host;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consuming every touch of a finished form keeps the list from scrolling or selecting.
		if(host.form.finished) return true;

        // Tell the record grid view when a touch starts and ends.
        RecordGridControl recordGrid = host.container.lastGrid;
        if(recordGrid != null) {
            int kind = ev.getAction();
            switch(kind) {
                case MotionEvent.ACTION_DOWN:
                    // Focus is requested only inside this branch, so without a last grid a touch
                    // does not request it.
                    requestFocus();
                    if (recordGrid.gridView != null) {
                        // Layout kind 2 for the current orientation selects the first cast and
                        // b(); any other kind selects the second cast and a().
                        if (recordGrid.layoutKinds[recordGrid.form.orientation] == 2) {
                            ((android.support.d.a.a.f) recordGrid.gridView).b(false);
                        } else {
                            ((android.support.d.a.a.p) recordGrid.gridView).a(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (recordGrid.gridView != null) {
                        if (recordGrid.layoutKinds[recordGrid.form.orientation] == 2) {
                            ((android.support.d.a.a.f) recordGrid.gridView).b(true);
                        } else {
                            ((android.support.d.a.a.p) recordGrid.gridView).a(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (recordGrid.gridView != null) {
                        if (recordGrid.layoutKinds[recordGrid.form.orientation] == 2) {
                            ((android.support.d.a.a.f) recordGrid.gridView).b(true);
                        } else {
                            ((android.support.d.a.a.p) recordGrid.gridView).a(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Exceptions from ListView's touch handling are swallowed, and the touch is reported as
        // not handled.
        try {
        	return super.onTouchEvent(ev);
        }catch(Exception e){}
        return false;
	}	
}
