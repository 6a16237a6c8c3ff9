package com.milerel.kclientlibv40;

import android.webkit.JavascriptInterface;

/**
 * The object JsEvaluator exposes to its page as KJavaCallbackK: m_done stays 0 while the script
 * runs, 1 after returnResult, and JsEvaluator sets -1 or -2 on errors.
 */
public class JSReturn {
	volatile int m_done = 0;
	String m_result = "";
	String m_errorMsg = "";
	String m_consoleOutput = "";

	@JavascriptInterface
	public void returnResult(String value) {
		m_result = value;
		m_done = 1;
	}
}
