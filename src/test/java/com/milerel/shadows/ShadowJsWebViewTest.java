package com.milerel.shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page loaded the way JsEvaluator loads it runs its script and hands the result to the added object. */
@RunWith(RobolectricTestRunner.class)
public class ShadowJsWebViewTest {
    public static class Result {
        volatile boolean done;
        String value;
        String console = "";

        @JavascriptInterface
        public void returnResult(String value) {
            this.value = value;
            done = true;
        }
    }

    private static Result evaluate(String script) throws Exception {
        final Result result = new Result();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                result.done = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                result.console += m.message();
                return true;
            }
        });
        webView.addJavascriptInterface(result, "KJavaCallbackK");
        String page = "<html><head><script>function load(){KJavaCallbackK.returnResult((function () {" + script
                + "})());}</script></head><body onload=\"load()\"></body></html>";
        webView.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        for (int waits = 0; !result.done && waits < 500; waits++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void numbersAndStringsReachTheCallback() throws Exception {
        assertEquals("3", evaluate("\r\nreturn 1+2\r\n").value);
        assertEquals("ABC-xx", evaluate("var s = 'abc';\r\nreturn s.toUpperCase() + '-' + 'x'.repeat(2)").value);
        // The bridge passes other numbers to a String parameter with six significant digits.
        assertEquals("3.33333", evaluate("return 10/3").value);
    }

    @Test
    public void anUncaughtErrorGoesToTheConsoleAndThePageFinishesWithoutResult() throws Exception {
        Result result = evaluate("return missing.value");
        assertEquals(null, result.value);
        assertTrue(result.console, result.console.startsWith("Uncaught ReferenceError"));
    }
}
