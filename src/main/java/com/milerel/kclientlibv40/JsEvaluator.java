/*
 * Runs a JavaScript snippet in an off-screen WebView and waits for its return value. The
 * constructor wires one shared JSReturn in as the page's callback object and as the sink for
 * console output and load errors. evaluate resets it, loads a page whose onload calls the snippet
 * and hands the value back, then polls m_done from the calling thread. m_done is 0 while pending,
 * -1 when building the page failed and -2 on a load error or a page finished without a result; any
 * positive value counts as success.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsEvaluator {
	WebView webView = null;
	/**
	 * Reused by every evaluate call, which overwrites its state each time.
	 */
	JSReturn result = new JSReturn();

	public JsEvaluator(Context context) {
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// we extend WebViewClient so we can override onReceivedError
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				result.m_errorMsg = description;
				// Console output is appended so a load failure also carries whatever the script
				// logged.
				if (result.m_consoleOutput.length() > 0) {
					result.m_errorMsg += "\r\n" + result.m_consoleOutput;
				}
				result.m_done = -2;
			}
			
			public void onPageFinished(WebView view, String url) {
				// If a result or error already set m_done, a finished page changes nothing.
				if (result.m_done == 0) {
					// our page was loaded, but no callback with the result was executed
					result.m_errorMsg = "Execution finished without any result!\r\n" + result.m_consoleOutput;
					result.m_done = -2;
				}
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			// we extend WebChromeClient so we can override onConsoleMessage
			@Override
			public boolean onConsoleMessage(ConsoleMessage m) {
				if (result.m_consoleOutput.length() > 0) {
					result.m_consoleOutput += "\r\n";
				}
				result.m_consoleOutput += m.message();
				return true;
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants the page geolocation and asks the WebView to remember that grant for this
				// origin.
				callback.invoke(origin, true, true);
			}
		});
		// The name must match the object the generated page calls in load().
		webView.addJavascriptInterface(result, "KJavaCallbackK");
	}
	
	public boolean evaluate(final String script, Handler handler, final StringHolder resultHolder, final StringHolder errorHolder) {
		result.m_done = 0;
		result.m_consoleOutput = "";
		
		// The page is built and loaded on the handler's thread, since WebView calls belong to the
		// thread it was created on.
		CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
			@Override
			public void refresh() {
				try {
					String resultPage  = "<html><head><script>"
					 + "function load(){"
					 + "KJavaCallbackK.returnResult((function () {" + script + "})());"
					 + "}</script></head><body onload=\"load()\"></body></html>";
					// Base64 keeps characters in the script such as '#' or '%' from being read as
					// URL syntax by loadData.
					String base64Page = Base64.encodeToString(resultPage.getBytes("UTF-8"), Base64.DEFAULT);
					webView.loadData(base64Page,"text/html; charset=utf-8","base64");   
				}
				catch (Exception e) {
					errorHolder.value = e.getMessage();
					result.m_done = -1;
				}
			}
		});

		// 1000 waits of 50 ms give roughly 50 seconds before the timeout error.
		int waits = 0;
		while (result.m_done == 0) {
			if (++waits > 1000) {
				// no result after a lot of waiting, just bail
				errorHolder.value = "Timeout waiting for javascript to execute!";
				return false;
			}
			CUtil.sleepMillis(50);
		}
		
		// A -1 already filled errorHolder in the catch above, so only -2 copies the message
		// gathered by the clients.
		if (result.m_done == -2) {
			errorHolder.value = result.m_errorMsg;
		}
		
		if (result.m_done < 0) {
			return false;
		}
		
		// resultHolder is written only on success; on failure it keeps its previous value.
		resultHolder.value = result.m_result;
		return true;
	}
}
