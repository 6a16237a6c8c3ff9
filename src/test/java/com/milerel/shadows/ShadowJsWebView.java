/*
 * Gives Robolectric's WebView a script engine. addJavascriptInterface records names in
 * interfaceNames, and loadData reads them later, so interfaces must be added before the load.
 * loadData posts onPageStarted and starts a thread. When JavaScript is enabled, that thread builds
 * a fresh Rhino scope with a console and bridged interfaces, runs each script block and then the
 * onload handler, and finally posts onPageFinished. Every callback goes through mainHandler, so a
 * test sees them only after idling the main looper.
 */
package com.milerel.shadows;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the script engine of a WebView, which Robolectric lacks: loadData runs the page's inline scripts and
 * its body onload handler in Rhino on a "JavaBridge" thread, where the objects added by addJavascriptInterface are
 * called (their @JavascriptInterface methods, String arguments converted as the WebView's bridge converts them);
 * console output and the page callbacks reach the WebChromeClient and WebViewClient on the main thread.
 * The page has no DOM.
 */
@Implements(WebView.class)
public class ShadowJsWebView extends ShadowWebView {
    /**
     * Non-greedy with DOTALL, so each script block is matched on its own even across lines; group
     * 1 is the body, and script attributes are ignored.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>(.*?)</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only the first body tag is read; group 1 holds a double-quoted handler and group 2 a
     * single-quoted one.
     */
    private static final Pattern ONLOAD = Pattern.compile("<body\\b[^>]*\\bonload\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final String[] CONSOLE_NAMES = {"log", "info", "warn", "error", "debug"};
    /**
     * Parallel to CONSOLE_NAMES by index; info is reported at LOG level.
     */
    private static final ConsoleMessage.MessageLevel[] CONSOLE_LEVELS = {ConsoleMessage.MessageLevel.LOG,
            ConsoleMessage.MessageLevel.LOG, ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.ERROR,
            ConsoleMessage.MessageLevel.DEBUG};

    @RealObject WebView webView;
    /**
     * Keeps the order of addition, and adding a name twice keeps it once.
     */
    private final Set<String> interfaceNames = new LinkedHashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        // The object stays with Robolectric's WebView, where getJavascriptInterface finds it when
        // the page runs.
        super.addJavascriptInterface(object, name);
        interfaceNames.add(name);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        final boolean base64 = "base64".equals(encoding);
        final String url = "data:" + mimeType + (base64 ? ";base64," : ",") + data;
        // Rebuilds the data URL as the source name for callbacks and errors. The page text is
        // Base64-decoded as UTF-8 or percent-decoded, e.g. "%3Cscript%3E" becomes "<script>".
        final String page = base64 ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data);
        // Read on the calling thread at load time, so a later setting change does not affect this
        // load.
        final boolean scripts = getSettings().getJavaScriptEnabled();
        // Posted before the thread starts, so onPageStarted runs ahead of every console message
        // and onPageFinished.
        mainHandler.post(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageStarted(webView, url, null);
            }
        });
        // The thread name matches the bridge thread that interface methods observe on a device.
        new Thread(() -> {
            if (scripts) {
                runPage(page, url);
            }
            // Posted after every script has run, so it follows the page's console messages in the
            // main queue.
            mainHandler.post(() -> {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(webView, url);
                }
            });
        }, "JavaBridge").start();
    }

    private void runPage(String page, String url) {
        // Rhino's Context is bound to this thread and left by try-with-resources; each load gets a
        // new scope, so globals do not carry between loads.
        try (Context cx = Context.enter()) {
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject window = cx.initStandardObjects();
            Scriptable console = cx.newObject(window);
            for (int i = 0; i < CONSOLE_NAMES.length; i++) {
                final ConsoleMessage.MessageLevel level = CONSOLE_LEVELS[i];
                // Arguments are joined with single spaces, e.g. console.log("a", 1) gives "a 1";
                // the line is always reported as 0.
                console.put(CONSOLE_NAMES[i], console, new LambdaFunction(window, CONSOLE_NAMES[i], 0, (c, scope, self, args) -> {
                    StringBuilder message = new StringBuilder();
                    for (Object arg : args) {
                        message.append(message.length() > 0 ? " " : "").append(Context.toString(arg));
                    }
                    report(message.toString(), url, 0, level);
                    return Undefined.instance;
                }));
            }
            window.put("console", window, console);
            for (String name : interfaceNames) {
                Object object = getJavascriptInterface(name);
                if (object != null) {
                    // Each interface becomes a global named as it was added; a name whose object
                    // is gone is skipped.
                    window.put(name, window, bridge(cx, window, object));
                }
            }
            Matcher script = SCRIPT.matcher(page);
            // Blocks run in page order in one shared scope, so later blocks see earlier
            // definitions; an error in one block does not stop the next.
            while (script.find()) {
                run(cx, window, script.group(1), url);
            }
            Matcher onload = ONLOAD.matcher(page);
            if (onload.find()) {
                run(cx, window, onload.group(1) != null ? onload.group(1) : onload.group(2), url);
            }
        }
    }

    /** Runs one script; what it throws goes to the console, as the WebView reports an uncaught error. */
    private void run(Context cx, Scriptable window, String source, String url) {
        try {
            // Line numbers count from the start of this script block, not of the page.
            cx.evaluateString(window, source, url, 1, null);
        } catch (RhinoException e) {
            report("Uncaught " + e.details(), url, e.lineNumber(), ConsoleMessage.MessageLevel.ERROR);
        }
    }

    private void report(String message, String url, int line, ConsoleMessage.MessageLevel level) {
        // Built on the bridge thread, delivered on the main thread, and dropped when no
        // WebChromeClient is set.
        final ConsoleMessage consoleMessage = new ConsoleMessage(message, url, line, level);
        mainHandler.post(() -> {
            WebChromeClient client = getWebChromeClient();
            if (client != null) {
                client.onConsoleMessage(consoleMessage);
            }
        });
    }

    /** The script's view of an added object: its @JavascriptInterface methods, chosen by name and argument count. */
    private static Scriptable bridge(Context cx, Scriptable window, Object object) {
        Scriptable bridge = cx.newObject(window);
        // getMethods lists public methods, inherited ones included.
        for (Method method : object.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            final String name = method.getName();
            // Overloads share one function per name; at call time the first annotated method with
            // the same argument count is chosen, and otherwise "Method not found" is thrown into
            // the script.
            bridge.put(name, bridge, new LambdaFunction(window, name, 0, (c, scope, self, args) -> {
                for (Method candidate : object.getClass().getMethods()) {
                    if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length
                            && candidate.isAnnotationPresent(JavascriptInterface.class)) {
                        Class<?>[] types = candidate.getParameterTypes();
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            // String parameters follow the WebView bridge's text conversion; other
                            // types use Rhino's own conversion.
                            values[i] = types[i] == String.class ? bridgeString(args[i]) : Context.jsToJava(args[i], types[i]);
                        }
                        try {
                            return Context.javaToJS(candidate.invoke(object, values), scope);
                        } catch (ReflectiveOperationException e) {
                            // Includes an exception thrown by the method itself; the script can
                            // catch it, or run reports it as uncaught.
                            throw Context.reportRuntimeError("Java exception was raised during method invocation");
                        }
                    }
                }
                throw Context.reportRuntimeError("Method not found");
            }));
        }
        return bridge;
    }

    /**
     * A script value passed for a String parameter, as the WebView's bridge passes it: whole numbers in int range as
     * digits, other numbers as C's "%.6g", booleans as true/false, null as null, undefined, objects and arrays as
     * "undefined".
     */
    static String bridgeString(Object value) {
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value == null || value instanceof Boolean) {
            return value == null ? null : value.toString();
        }
        if (!(value instanceof Number)) {
            return "undefined";
        }
        double d = ((Number) value).doubleValue();
        // Casting NaN or an infinity to int never equals the original, and neither does a value
        // outside int range, so those fall through; e.g. 3.0 gives "3" and -0.0 gives "0".
        if (d == (int) d) {
            return Integer.toString((int) d);
        }
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.isNaN(d) ? "nan" : d > 0 ? "inf" : "-inf";
        }
        // Rounds the exact binary value to six significant digits. For 0.1 this gives 0.100000,
        // with precision 6 and scale 6, so the exponent is -1 and the result is "0.1".
        BigDecimal rounded = new BigDecimal(d).round(new MathContext(6));
        int exponent = rounded.precision() - rounded.scale() - 1;
        // Uses C's %g rule: scientific notation with at least two exponent digits. For 3e9 the
        // rounded value has precision 6 and scale -4, so the exponent is 9 and the result is
        // "3e+09". For 0.00001234 the exponent is -5 and the result is "1.234e-05".
        if (exponent < -4 || exponent >= 6) {
            return rounded.movePointLeft(exponent).stripTrailingZeros().toPlainString()
                    + (exponent < 0 ? "e-" : "e+") + (Math.abs(exponent) < 10 ? "0" : "") + Math.abs(exponent);
        }
        return rounded.stripTrailingZeros().toPlainString();
    }
}
