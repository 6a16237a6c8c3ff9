/*
 * Full-screen text entry started for a result. The caller's intent supplies the title, the initial
 * text, the button labels, a length limit and the password and multiline flags. OK and the
 * keyboard's Done action both put the edited text back into that same intent under "m_texto" and
 * return RESULT_OK. Cancel and Back return RESULT_CANCELED. Each time the activity resumes, the
 * field takes focus and the on-screen keyboard is requested.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pt.soldenix.SmartScan.R;

public class CTeclAlNum extends Activity {
	
	EditText		editText = null;
	/**
	 * This default holds until the "m_maxCar" extra is read. The same value is also the fallback
	 * when that extra is missing.
	 */
	int				maxLength = 10000;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.cteclalnum);
	    Intent intent = getIntent();
	    editText = (EditText)findViewById(R.id.CTeclAlNum_Edit);
        Button button = (Button)findViewById(R.id.CTeclAlNum_btnOK);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = getIntent();
	    	    // The result reuses the launching intent, so the caller gets its own extras back
	    	    // with "m_texto" overwritten.
	    	    intent.putExtra("m_texto", editText.getText().toString());
	    	    setResult(RESULT_OK, intent);
	    	    finish();  	        		
        	}
        });
        // An empty translation keeps the label from the layout.
        String translation = intent.getStringExtra("m_kbTranslationOk");
        if (!translation.equals(""))
        	button.setText(translation);
        button = (Button)findViewById(R.id.CTeclAlNum_btnClear);
        button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		editText.setText("");
        		editText.requestFocus();
        	}
        });
        translation = intent.getStringExtra("m_kbTranslationClear");
        if (!translation.equals(""))
        	button.setText(translation);
        button = (Button)findViewById(R.id.CTeclAlNum_btnCancel);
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
        maxLength = intent.getIntExtra("m_maxCar", 10000);
        // The length filter limits both typing and the initial text set further down.
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
        });
        // The flags are combined, so a password field can also be multiline.
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (intent.getBooleanExtra("m_password", false))
        	inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        if (intent.getBooleanExtra("m_multiLine", false))
        	inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        editText.setInputType(inputType);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done behaves exactly like the OK button. Other editor actions return false and
                // are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
            		Intent intent = getIntent();
        	        intent.putExtra("m_texto", editText.getText().toString());
        	        setResult(RESULT_OK, intent);
        	        finish();
                    return true;
                }
                return false;
            }
         });	   
        // This is the default result, so closing with Back reports cancel along with the original
        // intent.
        setResult(RESULT_CANCELED, intent);
        editText.setText(getIntent().getStringExtra("m_texto"));
        // The whole initial text is selected, so the first keystroke replaces it.
        editText.selectAll();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Handler handler = new Handler();
		// Each resume waits 200 ms before focusing the field and asking the input method to show
		// its keyboard.
		handler.postDelayed(new Runnable() {
	    	public void run() {
	    		editText.requestFocus();
		        InputMethodManager mgr;
	        	mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
	    	}
	    }, 200);
	}
}
