/*
 * A Spinner that stops reacting once its form dialog is finished: both touch hooks then return
 * true, consuming events without opening the dropdown and intercepting them from any children.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Spinner;

public class LockableSpinner extends Spinner {

	CMyFormDlg dialog = null;
	
	public LockableSpinner(CMyFormDlg dialog, Context context) { 
		super(context);
		this.dialog = dialog;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(dialog.finished) return true;
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(dialog.finished) return true;
		return super.onInterceptTouchEvent(ev);
	}

}
