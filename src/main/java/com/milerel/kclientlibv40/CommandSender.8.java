/*
 * Runs individual script commands for a form: opening files through Android intents, synchronizing
 * with a server, showing a choice list, copying files, evaluating script expressions, toggling the
 * soft keyboard and handling numbered critical sections. Each command method parses its packed
 * arguments from the command's name, evaluates them against the command's variables, and does the
 * work. It then either clears the command's error state or stores an error code and message
 * through CDadosCarregados. UI work is posted to the shared handler, and the calling thread waits
 * for it or polls for the result.
 */
package com.milerel.kclientlibv40;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import java.io.File;

public class CommandSender {

    /**
     * Activity used to start intents, show dialogs, reach system services and write results into
     * script variables through SetTarget.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;
    /**
     * Handler whose thread runs dialog and keyboard work, and whose looper thread owns critical
     * sections whenever busy is false.
     */
    Handler handler;

    // when set, critical sections are owned by the calling thread instead of the handler's thread
    boolean busy = false;

    /**
     * Separates the positional arguments packed into a command's name; CMyToken splits on it.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;
    /**
     * Separates the literal entries of a choice list in showChoiceDialog.
     */
    static final String itemSeparator = CDadosCarregados.fieldSeparator;

    /**
     * Opens a path or URI with an external app; the arguments are path, MIME type and verb, and
     * each is evaluated as text first.
     */
    void openFile2(ScriptCommand command) {

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        String path = CUtil.toForwardSlashes(evaluateText(myArgs.GetNextToken(), getItemVars(command)));
        String mimetype = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        String verb = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        evaluateText(myArgs.GetNextToken(), getItemVars(command));

        // An empty verb or OPEN becomes ACTION_VIEW, EDIT becomes ACTION_EDIT and FIND becomes
        // ACTION_SEARCH; any other verb is passed through unchanged as the intent action.
        if (verb.equals(""))
            verb = Intent.ACTION_VIEW;
        else {
            if (verb.equalsIgnoreCase("EDIT"))
                verb = Intent.ACTION_EDIT;
            else if (verb.equalsIgnoreCase("FIND"))
                verb = Intent.ACTION_SEARCH;
            else if (verb.equalsIgnoreCase("OPEN"))
                verb = Intent.ACTION_VIEW;
        }

        try {
            File f = new File(path);
            Intent startIntent = new Intent(verb);

            // With no MIME type given, it is looked up from the text after the last dot, so
            // "/sdcard/docs/report.PDF" gives "PDF". If that finds nothing, the lookup is retried
            // with "pdf".
            if (mimetype.equals(""))   // check if mimetype must be set
            {
                String extension = "";
                int extensionStartIndex = path.lastIndexOf(".");
                if (extensionStartIndex >= 0) {
                    extension = CUtil.substringFrom(path, extensionStartIndex + 1);
                }

                if (!extension.equals("")) {
                    // only if there's an extension
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimetype == null) {
                        extension = extension.toLowerCase();  // try lower case extension
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                } else
                    mimetype = "";

            }

            // The MIME lookup returns null for unknown extensions; an empty string here means the
            // intent carries only data and no type.
            if (mimetype == null)
                mimetype = "";

            Uri URI = null;
            // A path to an existing file becomes a file URI, while anything else, such as a web
            // link, is parsed as a URI string.
            if (f.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        URI = form.getFileUri(path);
                    } catch (Exception e) {
                    }
                }
                if (URI == null)
                    URI = Uri.fromFile(f);
            } else {
                URI = Uri.parse(path);
            }

            if (!mimetype.equals(""))
                startIntent.setDataAndType(URI, mimetype);
            else
                startIntent.setData(URI);

            // The new-task flag lets the target activity start in its own task, and the read grant
            // lets the receiving app open a content URI.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // new task
            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            form.startActivity(startIntent);
        } catch (Exception e) {
            // Any exception while building or starting the intent, including no app to handle it,
            // ends the command with code -4 and the exception text.
            CDadosCarregados.setResult(getItemErrorState(command), -4, "Error executing shell command!\r\n" + e.toString(), "1.1442", command.line);
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Loads synchronization settings number SYN(n) from the MFSYN table and runs a synchronization
     * with them. The table, where clause, field list and wait flag come from the command
     * arguments.
     */
    void runSynchronization(ScriptCommand command) {
        String tableNumber;
        String tableToUse;
        String whereClause;
        String fieldsList;
        String waitAnswer;
        String tableName;
        String parityString = "";
        String passwordText;
        boolean b;

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        tableNumber = CUtil.extractBetween("SYN(", myArgs.GetNextToken(), ")");
        tableToUse = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        whereClause = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        fieldsList = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        waitAnswer = evaluateText(myArgs.GetNextToken(), getItemVars(command));

        // The table prefix comes from PRJ(x): when it is empty the command's item prefix is used,
        // when it equals CDadosCarregados.serverPort no prefix is used, and otherwise x plus a dot
        // is used, for example "P1" gives "P1.MFSYN".
        tableName = CUtil.extractBetween("PRJ(", myArgs.GetNextToken(), ")");
        if (tableName.equals(""))
            tableName = getItemPrefix(command);
        else {
            if (tableName.equals(CDadosCarregados.serverPort))
                tableName = "";
            else
                tableName += ".";
        }

        SqliteResultSet recSet = new SqliteResultSet(CDadosCarregados.mainDb);
        // Column order matters, since the values below are read by index: 0 SYNTIP, 1 SYNPRT, 2
        // SYNBDR, 3 SYNPAR, 4 SYNDTB, 5 SYNSTB, 7 SYNTMO, 8 SYNTNT, 9 SYNTMW, 10 SYNSRV, 11
        // SYNTEL, 12 SYNMPW, 13 SYNENC.
        String strSql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From ";
        if (!recSet.executeSql(strSql + tableName + "MFSYN Where SYNNUM = " + tableNumber)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!", "1.1443", command.line);
            recSet.freeResults();
            return;
        }
        // A query that runs but returns no row is reported separately, as -404, from a failed
        // query, which is -403; both exits release the result set.
        if (!recSet.moveFirst()) {
            CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.1444", command.line);
            recSet.freeResults();
            return;
        }

        // Parity code 2 maps to EVEN and 3 to ODD; any other value, including an empty or
        // non-numeric one, becomes NONE.
        if ((CUtil.StringToInt(recSet.getString(3))) == 2)
            parityString = "EVEN"; // EVEN
        else if ((CUtil.StringToInt(recSet.getString(3))) == 3)
            parityString = "ODD"; // ODD
        else
            parityString = "NONE"; // NONE

        // The stored password in column 12 is decrypted with CDadosCarregados.lastHost before use,
        // and the flag from column 13 is true only for the value 1.
        passwordText = CUtil.decryptText(recSet.getString(12), CDadosCarregados.lastHost, true);
        b = (CUtil.StringToInt(recSet.getString(13)) == 1);

        ServerConnection SyncConn = new ServerConnection();
        StringHolder errorStr = new StringHolder("");

        // The data-bits argument is 7 when SYNDTB is 1 and 8 for any other value. The result set
        // stays open until after this call because its columns are read inline here.
        int synErr = SyncConn.synchronize(CUtil.StringToInt(recSet.getString(0)), CUtil.StringToInt(recSet.getString(1)), recSet.getString(10), recSet.getString(11),
                CUtil.StringToInt(recSet.getString(7)), CUtil.StringToInt(recSet.getString(8)), CUtil.StringToInt(recSet.getString(9)),
                passwordText, b, CUtil.StringToInt(recSet.getString(2)), parityString,
                CUtil.StringToInt(recSet.getString(4)) == 1 ? 7 : 8, CUtil.StringToInt(recSet.getString(5)), "",
                CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId,
                tableNumber, tableToUse, whereClause, fieldsList, waitAnswer, errorStr);

        // A non-zero synchronize code is prefixed to the message, so code 12 with detail "timeout"
        // reads "12:Error executing shell command!" followed by a line break and "timeout".
        if (synErr != 0) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, CUtil.intToString(synErr) + ":Error executing shell command!\r\n" + errorStr.value, "1.1445", command.line);
            recSet.freeResults();
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
        recSet.freeResults();
    }

    /**
     * Reads synchronization settings SYN(n) and queries the server with them. The returned text is
     * split into the two variables named in the second and third arguments.
     */
    void loadSyncSettings(ScriptCommand command) {

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        String tableNumber = CUtil.extractBetween("SYN(", myArgs.GetNextToken(), ")");
        String hostAndPortVar = myArgs.GetNextToken();
        String serverAndPortVar = myArgs.GetNextToken();
        String tableName = CUtil.extractBetween("PRJ(", myArgs.GetNextToken(), ")");

        // Uses the same PRJ() prefix rule as runSynchronization: empty means the item prefix,
        // serverPort means no prefix, and anything else gets a trailing dot.
        if (tableName.equals(""))
            tableName = getItemPrefix(command);
        else {
            if (tableName.equals(CDadosCarregados.serverPort))
                tableName = "";
            else
                tableName += ".";
        }

        StringHolder errorStr = new StringHolder("");
        // Column order differs from runSynchronization: 0 SYNDSC is selected but not passed on, 1
        // is the type, 2 the port, 3 the server, 4 SYNTEL, 5 to 7 the timeouts, 8 baud, 9 parity,
        // 10 data bits, 11 stop bits, 12 password and 13 SYNENC.
        String recSetText = "Select SYNDSC, SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT, SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNMPW, SYNENC From ";
        String recSetText2 = tableName + "MFSYN Where SYNNUM = " + tableNumber;
        String statementList = recSetText + recSetText2;
        String parityString;

        SqliteResultSet recSet = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!recSet.executeSql(statementList)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!\r\n" + recSet.lastError, "1.443", command.line);
            recSet.freeResults();
            return;
        } else {
            // The empty-table check uses isAtEnd after moveFirst, rather than moveFirst's return
            // value, to detect a missing row.
            recSet.moveFirst();
            if (recSet.isAtEnd()) {
                CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.444", command.line);
                recSet.freeResults();
                return;
            }
        }

        ConnectionPool SyncPool = new ConnectionPool();
        String synErr;

        int data = CUtil.StringToInt(recSet.getString(8));
        // Parity arrives as its stored code: "1" becomes NONE, "2" EVEN and "3" ODD. Any other
        // text is passed to queryServer unchanged.
        parityString = recSet.getString(9); // parity

        if (parityString.equals("1"))
            parityString = "NONE";
        else if (parityString.equals("2"))
            parityString = "EVEN";
        else if (parityString.equals("3"))
            parityString = "ODD";

        synErr = SyncPool.queryServer(CUtil.StringToInt(recSet.getString(1)), CUtil.StringToInt(recSet.getString(2)),
                recSet.getString(3), recSet.getString(4), CUtil.StringToInt(recSet.getString(5)),
                CUtil.StringToInt(recSet.getString(6)), CUtil.StringToInt(recSet.getString(7)),
                CUtil.decryptText(recSet.getString(12),
                        CDadosCarregados.lastHost, true), CUtil.StringToInt(recSet.getString(13)) == 1,
                data, parityString, (CUtil.StringToInt(recSet.getString(10)) == 1) ? 7 : 8,
                CUtil.StringToInt(recSet.getString(11)), "", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId, errorStr);

        // queryServer reports failure as a non-empty message string and success as an empty one;
        // the useful answer comes back in errorStr.
        if (!synErr.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, synErr, "1.445", command.line);
            recSet.freeResults();
            return;
        }

        // the returned value is split at position 8 into the two target variables
        form.SetTarget(hostAndPortVar, CUtil.leftSubstring(errorStr.value, 8), false, false, getItemVars(command));
        // For a returned value "ABCDEFGHIJ" the first variable receives "ABCDEFGH" and the second
        // receives "IJ"; a value of 8 characters or fewer leaves the second empty.
        form.SetTarget(serverAndPortVar, CUtil.substringFrom(errorStr.value, 8), false, false, getItemVars(command));

        CDadosCarregados.clearResult(getItemErrorState(command));
        recSet.freeResults();
    }

    /**
     * Shows a list dialog and blocks the calling thread until the user picks an item or cancels.
     * It returns the 1-based index of the chosen item, or 0 when cancelled.
     */
    int showChoiceDialog(ScriptCommand command) {
        final ScriptCommand lCommand = command;
        int count, i;
        String temp;

        // -1 marks a pending choice; the click and cancel listeners overwrite it from the handler
        // thread, which ends the polling loop below.
        getItemVars(command).popup.selection = -1;

        temp = getItemName(command);
        count = CUtil.countOccurrences(temp, itemSeparator) + 1;

        final String[] itemList;
        final CharSequence[] iList;

        // A name with no item separator is one expression whose value lists the items separated by
        // carriage returns. Otherwise each separated part is evaluated on its own.
        if (count == 1) {
            // a single expression holding the items separated by line breaks
            temp = evaluateText(temp, getItemVars(command));
            // The array is sized for the worst case of one item per line; empty lines are skipped,
            // so count can end smaller than the array length.
            itemList = new String[CUtil.countChar(temp, '\r') + 1];
            count = 0;
            DelimitedTokenizer st = new DelimitedTokenizer(temp);
            st.setDelimiter("\r");
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp.equals("")) continue;
                itemList[count] = temp;
                count++;
            }
        } else {
            itemList = new String[count];
            count = 0;
            DelimitedTokenizer st = new DelimitedTokenizer(temp);
            st.setDelimiter(itemSeparator);
            while (st.hasMoreTokens()) {
                // Each entry may be an expression, and entries that evaluate to empty text are
                // left out of the list.
                temp = evaluateText(st.nextToken(), getItemVars(command)); // can be an expression
                if (temp.equals("")) continue;
                itemList[count] = temp;
                count++;
            }
        }

        // Copies only the filled entries, so a list like "A", "", "B" shows two items and tapping
        // "B" returns 2.
        iList = new CharSequence[count];
        for (i = 0; i < iList.length; i++)
            iList[i] = itemList[i];

        // Dialogs must be built and shown on the handler's thread; this thread then waits by
        // polling the selection.
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
            @Override
            public void refresh() {
                AlertDialog.Builder builder = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
                builder.setItems(iList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getItemVars(lCommand).popup.selection = (which + 1);
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(true);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getItemVars(lCommand).popup.selection = 0;
                    }
                });
                // When form.stretchY is set, the dialog is shown without focus so its window does
                // not disturb the form's system UI state. The form's visibility flags are then
                // copied onto the dialog and focus is restored.
                if (form.stretchY)
                    alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alert.show();
                if (form.stretchY) {
                    alert.getWindow().getDecorView().setSystemUiVisibility(form.getWindow().getDecorView().getSystemUiVisibility());
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });

        // Polls every 250 ms, and has no timeout: the call returns only after a click or a cancel
        // sets the selection to 0 or more.
        while (getItemVars(command).popup.selection < 0)
            CUtil.sleepMillis(250);

        return getItemVars(command).popup.selection;
    }

    /**
     * Copies one file, a whole directory tree, or the files matching a wildcard. The name holds
     * the source and destination expressions separated by tokenSeparator and ends with "1" when
     * existing files may be overwritten.
     */
    boolean copyFiles(ScriptCommand command) {
        boolean overwrite;
        String source;
        int startPos, i;

        startPos = getItemName(command).indexOf(tokenSeparator, 0);
        i = getItemName(command).indexOf(tokenSeparator, startPos + 1);

        String sourceExpression = CUtil.leftSubstring(getItemName(command), startPos);
        String destExpression = CUtil.midSubstring(getItemName(command), startPos + 1, (i - startPos - 1));
        // Only the last character of the name decides overwriting, and every copy helper receives
        // its inverse as failIfExists.
        overwrite = CUtil.rightSubstring(getItemName(command), 1).equals("1");

        sourceExpression = evaluateText(sourceExpression, getItemVars(command));
        destExpression = evaluateText(destExpression, getItemVars(command));

        source = CUtil.toForwardSlashes(sourceExpression);
        destExpression = CUtil.toForwardSlashes(destExpression);

        if (source.endsWith("/")) {
            // copy all files and subdirectories below
            if (!copyDirectory(source, CUtil.toPathWithSeparator(destExpression, false), !overwrite, true, command))
                return false;
        }
        else {
            if (source.indexOf('*') >= 0) {
                // copy all files matching the base path
                if (!copyFilesMatching(source, CUtil.toPathWithSeparator(destExpression, false), !overwrite, command))
                    return false;
            }
            else {
                // copy only the requested file
                StringHolder errors = new StringHolder("");
                if (!CUtil.copyFile(source, destExpression, !overwrite, errors, form)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -501, errors.value, "1.121", command.line);
                    return false;
                }
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
        return true;
    }

    /**
     * Recursively copies every file and subdirectory of sourcePath into destPath, creating
     * destPath first. It stops at the first failed file, with the error already set on the
     * command.
     */
    boolean copyDirectory(String sourcePath, String destPath, boolean failIfExists, boolean goDeep, ScriptCommand command) {
        int i;

        if (goDeep) {
            i = -1;
            do {
                i = destPath.indexOf('/', i + 1);
            }
            while (i >= 0);
        }

        if (goDeep)
            sourcePath = CUtil.toPathWithSeparator(sourcePath, false);

        // Both paths get a trailing separator so that child names can be appended directly, as
        // destPath plus the entry name.
        destPath = CUtil.toPathWithSeparator(destPath, false);

        File src = new File(sourcePath);
        File dest = new File(destPath);

        dest.mkdirs();
        dest.mkdir();

        // listFiles returns null when the source cannot be listed, so the source must name an
        // existing, readable directory.
        File[] flist = src.listFiles();

        for (i = 0; i < flist.length; i++) {
            if (flist[i].getName().equals(".")) continue;
            if (flist[i].getName().equals("..")) continue;

            if (flist[i].isDirectory()) {
                // Skips the destination itself when it lies inside the source; without this,
                // copying "/a/" into "/a/b/" would keep descending into its own copies.
                if (!flist[i].getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
                    // skip the destination directory itself
                    if (!copyDirectory(CUtil.toPathWithSeparator(flist[i].getAbsolutePath(), false),
                            CUtil.toPathWithSeparator(destPath + flist[i].getName(), false), failIfExists, true, command))
                        return false;
                }
            }
            else {
                StringHolder errors = new StringHolder("");
                if (!CUtil.copyFile(flist[i].getAbsolutePath(), (destPath + flist[i].getName()), failIfExists, errors, form)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -501, "Error copying file!\r\n" + errors.value, "1.120", getItemCode(command));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies the entries of the source's parent directory whose absolute paths match the wildcard
     * pattern. Matching directories are copied recursively.
     */
    boolean copyFilesMatching(String sourcePath, String destPath, boolean failIfExists, ScriptCommand command) {
        int i;

        // get base path of sourcePath
        i = -1;
        int l = 0;
        do {
            l = i + 1;
            i = sourcePath.indexOf('/', l);
        }
        while (i != -1);

        String basePath = CUtil.leftSubstring(sourcePath, l);
        i = -1;
        do
            i = destPath.indexOf('/', i + 1);
        while (i != -1);

        destPath = CUtil.toPathWithSeparator(destPath, false);

        File dest = new File(destPath);

        dest.mkdirs();
        dest.mkdir();

        // turn the wildcard pattern into a regular expression
        sourcePath = sourcePath.replace("?", ".?");
        // "?" becomes ".?" and "*" becomes a lazy ".*?"; String.matches must match the whole
        // absolute path of an entry, not just its name.
        sourcePath = sourcePath.replace("*", ".*?");
        File[] flist = new File(basePath).listFiles();

        for (i = 0; i < flist.length; i++) {
            if (flist[i].getName().equals(".")) continue;
            if (flist[i].getName().equals("..")) continue;

            if (flist[i].getAbsolutePath().matches(sourcePath)) {
                if (flist[i].isDirectory()) {
                    // As in copyDirectory, a matching directory that is the destination itself is
                    // not copied into itself.
                    if (!flist[i].getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
                        // skip the destination directory itself
                        if (!copyDirectory(CUtil.toPathWithSeparator(flist[i].getAbsolutePath(),false),
                                CUtil.toPathWithSeparator(destPath + flist[i].getName(),false), failIfExists, true, command))
                            return false;
                    }
                }
                else {
                    StringHolder errors = new StringHolder("");
                    if (!CUtil.copyFile(flist[i].getAbsolutePath(), (destPath + flist[i].getName()), failIfExists, errors, form)) {
                        CDadosCarregados.setResult(getItemErrorState(command), -501, "Error copying file!\r\n" + errors.value, "1.123", getItemCode(command));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds a script from the fourth argument, runs it on the shared local connection, and stores
     * the result in the variable named by the third argument. The first, second and fifth
     * arguments are read but not used here.
     */
    boolean evaluateExpression(ScriptCommand command) {
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        myArgs.GetNextToken();
        myArgs.GetNextToken();
        String varName = myArgs.GetNextToken();
        String srcExpression = myArgs.GetNextToken();
        myArgs.GetNextToken();

        char ch = 6;
        int curPos, nextPos;

        // evaluate all terms delimited by char 6
        curPos = srcExpression.indexOf(ch);
        nextPos = srcExpression.indexOf(ch, curPos + 1);

        while (curPos != -1 && nextPos != -1) {
            String temp = CUtil.midSubstring(srcExpression, curPos + 1, (nextPos - curPos - 1));

            temp = evaluateSimple(temp, getItemVars(command));
            temp = CUtil.leftSubstring(srcExpression, curPos) + temp + CUtil.substringFrom(srcExpression, nextPos + 1);
            srcExpression = temp;

            curPos = srcExpression.indexOf(ch);
            nextPos = srcExpression.indexOf(ch, curPos + 1);
        }


        // replace all terms delimited by char 5 with quoted string values
        ch = 5;
        curPos = srcExpression.indexOf(ch);
        nextPos = srcExpression.indexOf(ch, curPos + 1);

        while (curPos != -1 && nextPos != -1) {
            String temp = CUtil.midSubstring(srcExpression, curPos + 1, (nextPos - curPos - 1));

            temp = evaluateText(temp, getItemVars(command));
            temp = CUtil.leftSubstring(srcExpression, curPos) + '\"' + temp + '\"' + CUtil.substringFrom(srcExpression, nextPos + 1);
            srcExpression = temp;

            curPos = srcExpression.indexOf(ch);
            nextPos = srcExpression.indexOf(ch, curPos + 1);
        }

        StringBuilder sb = new StringBuilder(srcExpression.length());

        // Splits the script into trimmed lines and keeps the last non-empty one apart, so that it
        // can be emitted once as the return statement; each line is appended only when the next
        // line is reached.
        curPos = srcExpression.indexOf("\r\n");
        String lastLine = "";
        String curLine = "";

        while (curPos >= 0) {
            sb.append("\r\n" + curLine);
            curLine = CUtil.leftSubstring(srcExpression, curPos);
            curLine = CUtil.trimSpaces(curLine);
            srcExpression = CUtil.substringFrom(srcExpression, curPos + 2);
            if (!curLine.equals(""))
                lastLine = curLine;
            curPos = srcExpression.indexOf("\r\n");
        }
        if (!srcExpression.equals("")) {
            sb.append("\r\n" + curLine);
            lastLine = CUtil.trimSpaces(srcExpression);
        }

        // The final statement gets "return " unless it already starts with it, so "x = 1" then "x
        // + 1" becomes the body "x = 1" followed by "return x + 1".
        if (CUtil.leftSubstring(lastLine, 7).equalsIgnoreCase("return ")) {
            sb.append("\r\n" + lastLine);
        } else
            sb.append("\r\nreturn " + lastLine);

        String source = sb.toString() + "\r\n";

        StringHolder result = new StringHolder("");
        StringHolder errors = new StringHolder("");
        boolean rc;

        // The local connection is shared by every caller, so scripts run on it one at a time under
        // its monitor.
        synchronized (CDadosCarregados.localConnection) {
            rc = CDadosCarregados.localConnection.execute(source, handler, result, errors);
        }

        if (rc) {
            // On failure the target variable keeps its old value and the command error state gets
            // code -1 with the engine's error text.
            form.SetTarget(varName, result.value, false, true, getItemVars(command));
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else
            CDadosCarregados.setResult(getItemErrorState(command), -1, errors.value, "1.2030", command.line);

        return rc;
    }

    /**
     * Shows the soft keyboard when the name evaluates to 1 and hides it otherwise; the work runs
     * on the handler thread while the caller waits.
     */
    void toggleSoftInput(final ScriptCommand command) {
        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
            @Override
            public void refresh() {
                int showIt = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));
                InputMethodManager imm = (InputMethodManager) form.getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    if (showIt == 1)
                        imm.showSoftInput(form.getCurrentFocus(), 0);
                    else {
                        // Hiding needs the focused view's window token, so with no focused view
                        // nothing is hidden, yet the result is still cleared.
                        if (form.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(form.getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Error " + ((showIt == 1) ? "showing" : "hidding") + " the software based input panel!\r\n" +
                            e.getMessage(), "1.767", command.line);
                    return;
                }

                CDadosCarregados.clearResult(getItemErrorState(command));
            }
        });
    }

    /**
     * Waits up to the given timeout to enter critical section CRIT_SEC(n), where n runs from 1 to
     * 10 and is stored in CDadosCarregados.sessions at index n - 1.
     */
    void enterCriticalSection(ScriptCommand command) {
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", myArgs.GetNextToken(), ")"), getItemVars(command)));
        long timeout = CUtil.StringToLong(evaluateSimple(myArgs.GetNextToken(), getItemVars(command)));

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.882", command.line);
            return;
        }
        critSection--;  // ZERO based

        // The owner recorded is the current thread when busy is set and the handler's looper
        // thread otherwise. leaveCriticalSection must run with the same busy state, or the leave
        // names a different owner.
        if (busy) {
            if (!CDadosCarregados.sessions[critSection].enter(Thread.currentThread(), timeout)) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error entering critical section or timeout expired!", "1.883", command.line);
                return;
            }
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            if (!(CDadosCarregados.sessions[critSection].enter(handler.getLooper().getThread(), timeout))) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error entering critical section or timeout expired!", "1.1741", command.line);
                return;
            }
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Leaves critical section CRIT_SEC(n); unlike enter, the whole name is the section expression,
     * and no timeout follows.
     */
    void leaveCriticalSection(ScriptCommand command) {
        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", getItemName(command), ")"), getItemVars(command)));

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.884", command.line);
            return;
        }
        critSection--;  // ZERO based

        // The owner is chosen with the same busy rule used on entry, and the result is always
        // cleared, whatever leave does for a non-owner.
        if (busy) {
            CDadosCarregados.sessions[critSection].leave(Thread.currentThread());
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.sessions[critSection].leave(handler.getLooper().getThread());
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Tries to take critical section CRIT_SEC(n) without waiting and writes "1" to the named
     * variable if it was taken, or "0" if not.
     */
    void testCriticalSection(ScriptCommand command) {
        boolean rc;
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", myArgs.GetNextToken(), ")"), getItemVars(command)));
        String varName = myArgs.GetNextToken();

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.886", command.line);
            return;
        }
        critSection--;  // ZERO based

        if (busy)
            rc = CDadosCarregados.sessions[critSection].tryEnter(Thread.currentThread());
        else
            rc = CDadosCarregados.sessions[critSection].tryEnter(handler.getLooper().getThread());

        // A busy section is not an error: the command result is cleared either way, and only the
        // variable tells whether the section was taken.
        if (rc)
            form.SetTarget(varName, "1", true, false, getItemVars(command));
        else
            form.SetTarget(varName, "0", true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
}
