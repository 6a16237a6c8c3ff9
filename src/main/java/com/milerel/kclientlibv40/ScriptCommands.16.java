/*
 * Runs three script commands against the shared state in CDadosCarregados: a numbered operation
 * dispatcher over printJob, a SHA-256 fingerprint of the app's signing certificates, and a
 * SecurityChecker run through the handler. Each command splits its item name into positional
 * tokens with tokenSeparator and reads them in a fixed order. Numeric arguments are evaluated with
 * the command's variables, while output target names are used as written. Each command then writes
 * results into form targets and either records an error with setResult and returns early, or ends
 * with clearResult.
 */
package com.milerel.kclientlibv40;
import android.content.pm.Signature;
import android.os.Handler;
import java.security.MessageDigest;

public class ScriptCommands {
    /**
     * The same separator as CDadosCarregados.separator, used to split every command's item name
     * into arguments.
     */
    static final String tokenSeparator = CDadosCarregados.separator;
    /**
     * The handler passed to runOnHandlerAndWait by storeSecureFlag, so it must be set before that
     * command runs.
     */
    Handler handler;
    CMyFormDlg form;
    ScriptHost host;

    void runOperation(ScriptCommand b_) {
        // Every operation needs printJob, so a missing one fails with -912 before any token is
        // read.
        if (CDadosCarregados.printJob == null) {
            CDadosCarregados.setResult(getItemErrorState(b_), -912, "Reader not initialized!", "1.1951", b_.location);
            return;
        }
        CMyToken localFound = new CMyToken(getItemName(b_), tokenSeparator);
        // The first token selects the operation: 1 configure, 2 query by id, 3 query status, 4 set
        // flag, 5 query flag; any other value ends with -915.
        int operation = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_)));
        if (operation == 1) {
            int battery = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_)));
            boolean long_ = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_))) != 0;
            String error = CDadosCarregados.printJob.configure(battery, long_);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(b_), -915, error, "1.1952", b_.location);
                return;
            }
        } else if (operation == 2) {
            int id = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_)));
            // Output target names are taken verbatim, not passed through evaluateSimple like the
            // numeric arguments.
            String item1 = localFound.GetNextToken();
            String item2 = localFound.GetNextToken();
            BoolRef loaded = new BoolRef(false);
            IntHolder battery = new IntHolder(0);
            // An empty returned string means success; loaded and battery are filled through the
            // holder objects.
            String error = CDadosCarregados.printJob.query(id, loaded, battery);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(b_), -915, error, "1.1953", b_.location);
                return;
            }
            form.SetTarget(item1, CUtil.booleanToFlag(loaded.enabled), true, false, getItemVars(b_));
            form.SetTarget(item2, CUtil.intToString(battery.value), true, false, getItemVars(b_));
        } else if (operation == 3) {
            String item1 = localFound.GetNextToken();
            String item2 = localFound.GetNextToken();
            IntHolder battery = new IntHolder(0);
            IntHolder charging = new IntHolder(0);
            String error = CDadosCarregados.printJob.queryStatus(battery, charging);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(b_), -915, error, "1.1954", b_.location);
                return;
            }
            form.SetTarget(item1, CUtil.intToString(battery.value), true, false, getItemVars(b_));
            form.SetTarget(item2, CUtil.intToString(charging.value), true, false, getItemVars(b_));
        } else if (operation == 4) {
            int dot = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_)));
            boolean l3 = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_))) != 0;
            String errorText = CDadosCarregados.printJob.setFlag(dot, l3);
            if (!errorText.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(b_), -915, errorText, "1.1955", b_.location);
                return;
            }
        } else if (operation == 5) {
            int dot = CUtil.StringToInt(evaluateSimple(localFound.GetNextToken(), getItemVars(b_)));
            String item4 = localFound.GetNextToken();
            BoolRef enabled = new BoolRef(false);
            String errorText = CDadosCarregados.printJob.queryFlag(dot, enabled);
            if (!errorText.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(b_), -915, errorText, "1.1956", b_.location);
                return;
            }
            form.SetTarget(item4, CUtil.booleanToFlag(enabled.enabled), true, false, getItemVars(b_));
        } else {
            CDadosCarregados.setResult(getItemErrorState(b_), -915, "Invalid operation type (" + CUtil.intToString(operation) + ") specifyed!", "1.1957", b_.location);
            return;
        }
        // Reached only when the chosen operation succeeded; every failure path returns right after
        // setResult, so its error is kept.
        CDadosCarregados.clearResult(getItemErrorState(b_));
    }

    void storeCertFingerprint(ScriptCommand b_) {
        CMyToken localFound = new CMyToken(getItemName(b_), tokenSeparator);
        String s1 = localFound.GetNextToken();
        String s2 = "";
        try {
            android.content.pm.PackageInfo pi = form.getPackageManager().getPackageInfo(form.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            // An empty signature array is reported as its own -1 error instead of producing an
            // empty fingerprint.
            if (signatures.length == 0) {
                CDadosCarregados.setResult(getItemErrorState(b_), -1, "No App signing certificate found!", "1.2338", b_.location);
                return;
            }
            // One SHA-256 fingerprint per certificate, as colon-separated upper-case hex, separated by "\r"
            for (Signature sig : signatures) {
                byte[] cert = sig.toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA256").digest(cert);
                StringBuilder sb = new StringBuilder(digest.length * 2);
                byte[] arrayOfByte2 = digest;
                // Integer.toHexString sign-extends a byte: -102 gives "ffffff9a", which is cut to
                // its last two characters, "9A", and 5 gives "5", which is padded to "05". The
                // result looks like "0A:FF:…", with 32 pairs per certificate.
                for (int i = 0; i < arrayOfByte2.length; i++) {
                    String hex = Integer.toHexString(arrayOfByte2[i]);
                    int startPos = hex.length();
                    if (startPos == 1) {
                        hex = "0" + hex;
                    }
                    if (startPos > 2) {
                        hex = hex.substring(startPos - 2, startPos);
                    }
                    sb.append(hex.toUpperCase());
                    if (i < arrayOfByte2.length - 1) sb.append(':');
                }
                // Fingerprints of several certificates are joined with "\r", with no leading or
                // trailing separator.
                if (!s2.equals("")) s2 += "\r";
                s2 += sb.toString();
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(b_), -1, "Error calculating certificate fingerprint!\r\n" + CUtil.exceptionText(e), "1.2339", b_.location);
            return;
        }
        form.SetTarget(s1, s2, true, true, getItemVars(b_));
        CDadosCarregados.clearResult(getItemErrorState(b_));
    }

    void storeSecureFlag(final ScriptCommand b) {
        CMyToken localFound = new CMyToken(getItemName(b), tokenSeparator);
        final String item1 = localFound.GetNextToken();
        final String item2 = localFound.GetNextToken();
        // The check and both SetTarget calls run inside the task given to the handler; clearResult
        // is called only after runOnHandlerAndWait returns.
        CUtil.runOnHandlerAndWait(true, handler, new UiTask() {

            @Override
            public void refresh() {
                SecurityChecker sc = new SecurityChecker(form);
                boolean l = sc.check();
                // Details are stored only when check() returns true; otherwise item1 gets "0" and
                // item2 an empty string.
                String cs = l ? sc.getDetails() : "";
                form.SetTarget(item1, l ? "1" : "0", true, false,
                        getItemVars(b));
                form.SetTarget(item2, cs, true, true,
                        getItemVars(b));
            }
        });
        CDadosCarregados.clearResult(getItemErrorState(b));
    }

}
