/*
 * Shows a numeric entry screen configured entirely by the launching intent's extras and returns
 * the typed value in m_valor of that same intent. onCreate sets the captions, title, input flags
 * and starting text. OK, the keyboard's Done action and Cancel each set a result and finish.
 * onResume reopens the soft keyboard after a short delay.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class CTeclNum extends Activity
{

	/**
	 * Set in onCreate and used by every listener and by the delayed keyboard request in onResume.
	 */
	EditText inputEdit = null;



	@Override
	public void onCreate(Bundle b)
	{
	  int inputType;

		setTheme(android.R.style.Theme);
		super.onCreate(b);

		// Load layout
		setContentView(R.layout.cteclnum);

		// Get parameters
		Intent i=getIntent();

		inputEdit=(EditText)findViewById(R.id.CTeclNum_Edit);

		// Ok button
		Button okb=(Button)findViewById(R.id.CTeclNum_btnOK);
		okb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			  // The launching intent itself is returned, so the caller gets back all its own
			  // extras with m_valor overwritten. Non-integer input is first parsed and reformatted
			  // to m_maxDecimais decimals (default 0).
			  Intent i=getIntent();

				// Round result
				if (!i.getBooleanExtra("m_inteiro", false))
					inputEdit.setText(CUtil.formatDecimal(CUtil.StringToDouble(inputEdit.getText().toString()), 19, i.getIntExtra("m_maxDecimais", 0), false));

				// Process OK
				i.putExtra("m_valor", inputEdit.getText().toString());
				setResult(RESULT_OK,i);
				finish();
			}
		});
		String kbTranslationOk=i.getStringExtra("m_kbTranslationOk");
		// The caller must pass all three caption extras, because a missing extra yields null and
		// equals would then throw; an empty string keeps the layout's caption.
		if (!kbTranslationOk.equals(""))
			okb.setText(kbTranslationOk);

		// Clear button
		Button cb=(Button)findViewById(R.id.CTeclNum_btnClear);
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputEdit.setText("");
				inputEdit.requestFocus();
			}
		});
		String kbTranslationClear=i.getStringExtra("m_kbTranslationClear");
		if (!kbTranslationClear.equals(""))
			cb.setText(kbTranslationClear);

		// Cancel button
		Button cancb=(Button)findViewById(R.id.CTeclNum_btnCancel);
		cancb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel returns the launching intent unchanged, so m_valor still holds the
				// original value.
				setResult(RESULT_CANCELED,getIntent());
				finish();
			}
		});
		String kbTranslationCancel=i.getStringExtra("m_kbTranslationCancel");
		if (!kbTranslationCancel.equals(""))
			cancb.setText(kbTranslationCancel);

		// Title
		String title=i.getStringExtra("m_title");
		setTitle(title);

		// Input type: number, optionally password, signed and decimal
		inputType=InputType.TYPE_CLASS_NUMBER;
		// Flags are ORed onto TYPE_CLASS_NUMBER; for example, m_allowNegative true with m_inteiro
		// false gives number|signed|decimal, which accepts input like -12.5.
		if (i.getBooleanExtra("m_password", false))
			inputType|=InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		if (i.getBooleanExtra("m_allowNegative", false))
			inputType|=InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (!i.getBooleanExtra("m_inteiro", false))
			inputType|=InputType.TYPE_NUMBER_FLAG_DECIMAL;

		// Apply input type and handle the "done" action
		inputEdit.setInputType(inputType);
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only Done is consumed. Returning false lets the editor handle other actions. The
				// body mirrors the OK button, so a change to one belongs in both.
				if (actionId==EditorInfo.IME_ACTION_DONE)
				{
				  Intent i=getIntent();

					// Round result
					if (!i.getBooleanExtra("m_inteiro", false))
						inputEdit.setText(CUtil.formatDecimal(CUtil.StringToDouble(inputEdit.getText().toString()), 19, i.getIntExtra("m_maxDecimais", 0), false));

					// Process OK
					i.putExtra("m_valor", inputEdit.getText().toString());
					setResult(RESULT_OK,i);
					finish();
					return true;
				}
				return false;
			}
		});

		// Load original value
		setResult(RESULT_CANCELED,i);
		// RESULT_CANCELED is set beforehand so that leaving by the back key reports a cancel. The
		// starting text is selected so the first keystroke replaces it.
		inputEdit.setText(getIntent().getStringExtra("m_valor"));
		inputEdit.selectAll();

		// Keep the soft keyboard visible and resize the window for it
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}




	@Override
	public void onResume()
	{
		super.onResume();

		// OnResume, force to open the soft keyboard
		Handler handler = new Handler();
		// Focus and the keyboard request run 200 ms later instead of directly in onResume.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				inputEdit.requestFocus();
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(inputEdit, 0);
			}
		}, 200);
	}




}
