/*
 * The tests call JsEvaluator.evaluate on a separate thread while the test thread repeatedly idles
 * the main looper, because evaluate blocks until the work it posts to the main-thread handler
 * completes. The shared result and error holders are overwritten by each evaluation.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JsEvaluator runs a script from the script thread while the main thread drives its WebView. */
@RunWith(RobolectricTestRunner.class)
public class JsEvaluatorTest {
    private final JsEvaluator evaluator = new JsEvaluator(RuntimeEnvironment.getApplication());
    private final StringHolder result = new StringHolder("");
    private final StringHolder error = new StringHolder("");

    private boolean evaluate(final String source) throws Exception {
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous Runnable pass its boolean back out.
        final boolean[] rc = new boolean[1];
        Thread script = new Thread(new Runnable() {
            public void run() {
                rc[0] = evaluator.evaluate(source, handler, result, error);
            }
        });
        script.start();
        // If the main looper were not idled here, work posted to the handler would never run while
        // the test waits; join(10) bounds each wait so idling repeats until the thread ends.
        while (script.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            script.join(10);
        }
        // The thread has ended at this point, and join makes its write to rc visible here.
        return rc[0];
    }

    @Test
    public void theLastLineIsReturnedToTheTarget() throws Exception {
        assertTrue(evaluate("\r\nreturn 1+2\r\n"));
        assertEquals("3", result.value);
        assertTrue(evaluate("\r\nvar name = 'ana'\r\nreturn name.charAt(0).toUpperCase() + name.substring(1)\r\n"));
        assertEquals("Ana", result.value);
        // A number that is not whole reaches the String callback with six significant digits, as from a WebView.
        assertTrue(evaluate("\r\nreturn 10/3\r\n"));
        assertEquals("3.33333", result.value);
    }

    @Test
    public void anErrorInTheScriptEndsTheWaitWithTheConsoleMessage() throws Exception {
        assertFalse(evaluate("\r\nreturn missing + 1\r\n"));
        assertTrue(error.value, error.value.startsWith("Execution finished without any result!\r\nUncaught ReferenceError"));
    }
}
