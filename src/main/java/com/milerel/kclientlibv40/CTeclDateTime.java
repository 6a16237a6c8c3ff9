/*
 * Date and/or time picker started for a result. The "m_useDate" and "m_useTime" extras decide
 * which pickers stay; a picker that is not wanted is removed from the layout and its field set to
 * null. Initial values come from "m_dateVal" and "m_timeVal", and the time falls back to the
 * current time. OK writes the values back into the launching intent; Cancel or Back returns
 * RESULT_CANCELED.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import pt.soldenix.SmartScan.R;

public class CTeclDateTime extends Activity {
	
	DatePicker				datePicker;
	TimePicker				timePicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.ctecldatetime);
	    Intent intent = getIntent();
	    Button button = (Button)findViewById(R.id.CTeclDateTime_btnOK);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = getIntent();
        		// A null picker was removed in onCreate, so no value is written for it.
        		if (datePicker != null) {
        			datePicker.clearFocus();
        			// The date becomes an eight-digit yyyyMMdd string. DatePicker months start at
        			// zero, hence the added one.
        			intent.putExtra("m_dateVal", CUtil.padNumber(datePicker.getYear(), 4) +
        										  CUtil.padNumber(datePicker.getMonth() + 1, 2) +
        										  CUtil.padNumber(datePicker.getDayOfMonth(), 2));
        		}
        		if (timePicker != null) {
        			timePicker.clearFocus();
        			// The time becomes HHmmss with the seconds always "00". clearFocus is called
        			// first so a value still being typed into the picker is taken.
        			intent.putExtra("m_timeVal", CUtil.padNumber(timePicker.getCurrentHour(), 2) +
						                          CUtil.padNumber(timePicker.getCurrentMinute(), 2) +
						                          "00");
        		}
        		setResult(RESULT_OK, intent);
        		finish();
        	}
        });
        String translation = intent.getStringExtra("m_kbTranslationOk");
        if (!translation.equals(""))
        	button.setText(translation);
        button = (Button)findViewById(R.id.CTeclDateTime_btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    setResult(RESULT_CANCELED, getIntent());  	        		
        	    finish();
        	}
        }); 
        translation = intent.getStringExtra("m_kbTranslationCancel");
        if (!translation.equals(""))
        	button.setText(translation);
        setTitle(intent.getStringExtra("m_title"));
        boolean useDate = intent.getBooleanExtra("m_useDate", false);
        datePicker = (DatePicker)findViewById(R.id.CTeclDateTime_DatePicker);
        if (useDate == false) {
        	((LinearLayout)datePicker.getParent()).removeView(datePicker);
        	datePicker = null;
        } else {
        	String dateVal = intent.getStringExtra("m_dateVal");
        	if (dateVal != null && !dateVal.equals("")) {
        		try {
        	        // dateVal is read as yyyyMMdd, with the month turned back to zero-based. If
        	        // parsing fails, the picker keeps the date it already showed.
        	        datePicker.updateDate(CUtil.StringToInt(CUtil.leftSubstring(dateVal, 4)), 
			        		 				CUtil.StringToInt(CUtil.midSubstring(dateVal, 4, 2)) - 1,
				        					CUtil.StringToInt(CUtil.midSubstring(dateVal, 6, 2)));
        		} catch (Exception e) { }
        	}        		
        }   
        boolean useTime = intent.getBooleanExtra("m_useTime", false);
        timePicker = (TimePicker)findViewById(R.id.CTeclDateTime_TimePicker);
        if (useTime == false) {
        	((LinearLayout)timePicker.getParent()).removeView(timePicker);
        	timePicker = null;
        } else {
        	// Always 24-hour, which matches the HH hours read and written here.
        	timePicker.setIs24HourView(true);
        	boolean timeSet = false;
        	String timeVal = intent.getStringExtra("m_timeVal");
        	if (timeVal != null && !timeVal.equals("")) {
        		try {
		            // timeVal is read as hours from its first two characters and minutes from the
		            // next two. timeSet stays false if either step throws.
		            timePicker.setCurrentHour(CUtil.StringToInt(CUtil.leftSubstring(timeVal, 2)));
		            timePicker.setCurrentMinute(CUtil.StringToInt(CUtil.midSubstring(timeVal, 2, 2)));
        		    timeSet = true;
        		} catch (Exception e) { }
        	}
        	if (!timeSet) {
        		// get current time
        		StringHolder timeHolder = new StringHolder("");
        		// The fallback reads hours and minutes in the same way from the text
        		// CUtil.setCurrentDateAndTime puts into the holder.
        		CUtil.setCurrentDateAndTime(null, timeHolder);
        	    timePicker.setCurrentHour(CUtil.StringToInt(CUtil.leftSubstring(timeHolder.value, 2)));
        	    timePicker.setCurrentMinute(CUtil.StringToInt(CUtil.midSubstring(timeHolder.value, 2, 2)));
        	}
        }  
        // This is the default result, so leaving with Back reports cancel.
        setResult(RESULT_CANCELED, intent);
	}
}
