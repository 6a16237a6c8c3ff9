package com.milerel.kclientlibv40;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import java.util.concurrent.atomic.AtomicBoolean;

// Script command handlers: sending key presses, showing message dialogs, delays, setting form
// targets, and running stored procedures and queries.
public class CommandSender
{
    ExpressionEvaluator helper;

    static final String tokenSeparator = CDadosCarregados.startMarker;
    static final String itemSeparator = CDadosCarregados.fieldSeparator;
    static final String pairSeparator = CDadosCarregados.recordSeparator;
    Handler handler;
    CMyFormDlg form;
	boolean busy = false;

	void sendKeys(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        boolean unescape = (evaluateSimple(st.GetNextToken(), getItemVars(command)).equals("1"));
        String keys = evaluateText(st.GetNextToken(), getItemVars(command));
        String text = evaluateText(st.GetNextToken(), getItemVars(command));
        int special = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));

        if (unescape) {
            keys = CUtil.unescapeControlChars(keys);
            text = CUtil.unescapeControlChars(text);
        }

        View focused;
        try {
            focused = CDadosCarregados.formDialog.getWindow().getCurrentFocus();
        }
        catch (Exception ex) {
            // no window available
            return;
        }

        if (focused == null && special == 3)
            focused = CDadosCarregados.formDialog.getWindow().getDecorView();

        if (focused == null)
            return;

        BaseInputConnection connection = new BaseInputConnection(focused, false);

        for (int c = 0; c < text.length(); c++) {
            if (special == 3)
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, text.charAt(c), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            else
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyCodeTable.lookupKey(text.charAt(c)), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));

        }

        if (special == 2) {
            connection.sendKeyEvent(new KeyEvent(0, keys, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
        }
        else
            for (int i = 0; i < keys.length(); i++) {
                int keyCode;
                if (special == 3)
                    keyCode = keys.charAt(i);
                else
                    keyCode = KeyCodeTable.reverseLookup(keys.charAt(i));
                if (keyCode == 0)
                    continue;

                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            }

        for (int c = text.length() - 1; c >= 0; c--) {
            if (special == 3)
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, text.charAt(c), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            else
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyCodeTable.lookupKey(text.charAt(c)), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));

        }
    }

    /**
     * Shows a message dialog and stores the number of the pressed button.
     * @param command Command
     */
	void showMessageDialog(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String title = evaluateText(st.GetNextToken(), getItemVars(command));
        String msg = evaluateText(st.GetNextToken(), getItemVars(command));
        int icon = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        int buttons = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        int defaultButton = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        String dest = st.GetNextToken();

        final AlertDialog.Builder builder = new AlertDialog.Builder(CDadosCarregados.formDialog, CDadosCarregados.dialogTheme);

        if (icon == 1)
            builder.setIcon(0);
        else if (icon == 2)
            builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        else if (icon == 3)
            builder.setIcon(android.R.drawable.ic_menu_help);
        else if (icon == 4)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        else if (icon == 5)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else
            builder.setIcon(android.R.drawable.ic_dialog_info);

        if (title.equals("") && icon != 1)
            builder.setTitle(" ");
        else
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        final IntHolder result = new IntHolder(0);

        if (!(buttons == 2 || buttons == 3 || buttons == 4 || buttons == 5 || buttons == 6))
            buttons = 1;

        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);

        final int defaultIndex = defaultButton;
        final int finalKeyMode = (defaultIndex == 1 ? 1 : (defaultIndex == 2 ? 2 : (defaultIndex == 3 || defaultIndex == 4 ? 3 : (defaultIndex == 5 ? 2 : ((defaultIndex == 6 || defaultIndex == 7) ? 1 : 0)))));

        if (buttons == 1 || buttons == 3)
            builder.setPositiveButton(CDadosCarregados.localMessages[48], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 1;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2)
            builder.setNegativeButton(CDadosCarregados.localMessages[49], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 2;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 3 || buttons == 4 || buttons == 6)
            builder.setNeutralButton(CDadosCarregados.localMessages[50], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 3;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2)
            builder.setNeutralButton(CDadosCarregados.localMessages[51], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 4;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 5 || buttons == 6)
            builder.setNegativeButton(CDadosCarregados.localMessages[52], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 5;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2 || buttons == 4)
            builder.setPositiveButton(CDadosCarregados.localMessages[53], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 6;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 5 || buttons == 6)
            builder.setPositiveButton(CDadosCarregados.localMessages[54], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 7;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        done.set(false);
        handler.post(new Runnable() {
            public void run() {

                final AlertDialog dialog = builder.create();

                if(form.stretchY)
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                if (finalKeyMode == 0) { // no default button
                    dialog.show();
                }
                else { // Enter presses the default button
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey (DialogInterface di, int keyCode, KeyEvent event)
                        {
                            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                                Button b;
                                if (finalKeyMode == 2)
                                    b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                else if (finalKeyMode == 3)
                                    b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                else
                                    b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                                if (b != null)
                                    b.callOnClick();
                            }

                            return false;
                        }
                    });

                    dialog.show();
                }

                if(form.stretchY) {
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            form.getWindow().getDecorView().getSystemUiVisibility());

                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                }

            }
        });

        while (!done.get()) {
            synchronized (lock) {
                try {
                    lock.wait(1000);
                }
                catch (InterruptedException ex) {
                }
            }
        }

        form.SetTarget(dest, CUtil.intToString(result.value), true, false, getItemVars(command));
    }

    /**
     * Waits for the given number of milliseconds.
     * @param command Command
     */
	void delay(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        int delay = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        boolean precise;
        precise = (CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command))) == 1);
        if (!precise) {
            CUtil.sleepMillis(delay);
            return;
        }
        long startTime = CUtil.uptimeMillis();
        long granulation;
        if (delay < 10)
            granulation = 5;
        else if (delay < 100)
            granulation = 10;
        else if (delay < 1000)
            granulation = 100;
        else
            granulation = 250;
        while (true) {
            long timeLeft = CUtil.uptimeMillis();
            if (timeLeft < startTime) // clock went backwards
                break;
            timeLeft = timeLeft - startTime;
            if (timeLeft >= delay)
                break;
            if (timeLeft + granulation > delay) { // sleep only the remaining time
                CUtil.sleepMillis((int) (delay - timeLeft));
                break;
            }
            else {
                CUtil.sleepMillis((int) granulation);
            }
        }
    }

    /**
     * Sets one or more targets to the given value.
     * @param command Command
     */
	void setTarget(ScriptCommand command, int currentCtrl) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String target = st.GetNextToken();
        boolean eval = (st.GetNextToken().compareToIgnoreCase("1") == 0);
        String expr = st.GetNextToken();
        String val;
        if (eval)
            val = evaluateText(expr, getItemVars(command));
        else
            val = evaluateSimple(expr, getItemVars(command));

        if (!target.contains(itemSeparator)) {
            if (target.equalsIgnoreCase("CURRENTCTRL"))
                target = "CTRL(" + CUtil.intToString(currentCtrl) + ")";
            form.SetTarget(target, val, true, eval, getItemVars(command));
        }
        else {
            CMyToken multiStToken = new CMyToken(target, itemSeparator);
            String nextToken = multiStToken.GetNextToken();
            while (!nextToken.equals("")) {
                if (nextToken.equalsIgnoreCase("CURRENTCTRL"))
                    nextToken = "CTRL(" + CUtil.intToString(currentCtrl) + ")";
                form.SetTarget(nextToken, val, true, eval, getItemVars(command));
                nextToken = multiStToken.GetNextToken();
            }
        }

    }

    /**
     * Executes a stored procedure in a remote database.
     * @param command Command
     * @return True if success
     */
	boolean executeProcedure(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String procName = CUtil.extractBetween("SPRC(", st.GetNextToken(), ")");
        // unused field
        st.GetNextToken();
        String params = st.GetNextToken();
        String dest = st.GetNextToken();
        int rawValues = (CUtil.StringToInt(st.GetNextToken())==1 ? 1 : 0);
        int partialFiltering = (CUtil.StringToInt(st.GetNextToken())==1 ? 1 : 0);
        boolean alwaysFetch = (CUtil.StringToInt(st.GetNextToken())==1);
        String dbPrefix = CUtil.extractBetween("PRJ(", st.GetNextToken(), ")");

        String prefix;
        if (!dbPrefix.equals(""))
            if (dbPrefix.equals(CDadosCarregados.serverPort))
                prefix = "";
            else
                prefix = dbPrefix+".";
        else
            prefix = getItemPrefix(command);

        int count;
        String[] destFld;
        String[] formats;
        String[] destTypes;

        boolean hasResults = !dest.equals("");
        if (hasResults) {
            count = 1;
            int pos = 0;
            while (true) {
                pos = dest.indexOf(itemSeparator, pos+1);
                if (pos == -1)
                    break;
                count++;
            }

            destFld = new String[count];
            formats = new String[count];
            destTypes = new String[count];

            CMyToken outStToken = new CMyToken(dest, itemSeparator);
            int index = 0;
            while (outStToken.HasTokens()) {
                CMyToken fldStToken = new CMyToken(outStToken.GetNextToken(), pairSeparator);
                destTypes[index] = fldStToken.GetNextToken();
                formats[index] = fldStToken.GetNextToken();
                destFld[index] = fldStToken.GetNextToken();
                index++;
            }

        }
        else {
            destFld = null;
            formats = null;
            destTypes = null;
            count = 0;
        }

        boolean hasParams = !params.equals("");

        // locate procedure link
        String newSql;
        int paramCount;

        DatabaseConnection db = new DatabaseConnection();
        if (!db.loadConfigByProcedure(prefix, procName, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, db.errorMessage, "1.142", command.id);
            db.close();
            return false;
        }

        if (db.useAuthQuery)
            newSql = "{CALL "+db.schemaPrefix+"\""+db.procedureName+"\" ";
        else
            newSql = "{CALL "+db.schemaPrefix+db.procedureName+" ";

        if (hasParams) {
            paramCount = CUtil.countChar(params, (char)4) + 1;

            int[] paramTypes = new int[paramCount];
            String[] paramNames = new String[paramCount];
            String[] paramValues = new String[paramCount];

            CMyToken paramSt = new CMyToken(params, itemSeparator);
            int index = 0;
            while (paramSt.HasTokens()) {
                CMyToken paramStToken = new CMyToken(paramSt.GetNextToken(), pairSeparator);
                paramTypes[index] = CUtil.StringToInt(paramStToken.GetNextToken());
                paramNames[index] = paramStToken.GetNextToken();
                paramValues[index] = paramStToken.GetNextToken();

                if(paramTypes[index] == 2)
                    paramValues[index] = evaluateSimple(paramValues[index], getItemVars(command));
                else if(rawValues == 0 && paramTypes[index] == 3 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else if(rawValues == 0 && paramTypes[index] == 4 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateTimeByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else if(rawValues == 0 && paramTypes[index] == 8 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateTimeByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else {
                    paramValues[index] = evaluateText(paramValues[index], getItemVars(command));

                    if(partialFiltering != 0)
                        paramValues[index] = paramValues[index].replace("'", "''");

                    paramValues[index] = "'"+paramValues[index]+"'";
                }

                index++;
            }

            // formatting parameters
            if (paramCount > 0)
                newSql = newSql + "(";
            for (int halfIndex = 0; halfIndex < paramCount; halfIndex++) {
                if (halfIndex == 0)
                    newSql = newSql + paramValues[halfIndex];
                else
                    newSql = newSql + ", "+paramValues[halfIndex];
            }
            if (paramCount > 0)
                newSql = newSql + ")";

        }

        newSql = newSql + "}";

        // executing procedure
        if (!db.execute(newSql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -203, "Error executing a procedure in a remote database!\r\n"+db.errorMessage, "1.145", command.id);
            db.close();
            return false;
        }

        // getting results
        getItemVars(command).recordCount.value = db.getRowCount();
        if(alwaysFetch || getItemVars(command).recordCount.value > 0) {
            String value;
            for (int i = 0; i < count; i++) {
                if((getItemVars(command).recordCount.value > 0))
                    value = db.getColumn(i);
                else
                    value = "";

                if(rawValues == 0 && destTypes[i].equals("3") && !formats[i].equals(""))
                    value = CUtil.parseDateByPattern(value, formats[i]);
                else if(rawValues == 0 && destTypes[i].equals("4") && !formats[i].equals(""))
                    value = CUtil.parseTimeByPattern(value, formats[i]);
                else if(rawValues == 0 && destTypes[i].equals("8") && !formats[i].equals(""))
                    value = CUtil.parseDateTimeByPattern(value, formats[i]);

                form.SetTarget(destFld[i], value, !destTypes[i].equals("0"), !destTypes[i].equals("2"), getItemVars(command));
            }
        }

        db.close();
        CDadosCarregados.clearResult(getItemErrorState(command));

        return true;
    }

    /**
     * Executes an SQL query and stores the columns of the result.
     * @param command Command
     * @return True if success
     */
	boolean executeQuery(ScriptCommand command) {

        DelimitedTokenizer st = new DelimitedTokenizer(getItemName(command));
        st.setDelimiter(tokenSeparator);
        String dbPrefix = CUtil.extractBetween("DBPRF(", st.nextToken(), ")");
        String query = st.nextToken();
        String dest = st.nextToken();
        long testMode = CUtil.StringToLong(st.nextToken());
        int i = 0;
        boolean fetchAnyway = (testMode == 1);
        String projectPrefix = CUtil.extractBetween("PRJ(", st.nextToken(), ")");

        String prefix;
        if (!projectPrefix.equals(""))
            if (projectPrefix.equals(CDadosCarregados.serverPort))
                prefix = "";
            else
                prefix = projectPrefix + ".";
        else
            prefix = getItemPrefix(command);

        DatabaseConnection db = new DatabaseConnection();
        if (!db.loadConfigByTable(prefix, dbPrefix, "", true)) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, db.errorMessage, "1.170", command.id);
            return false;
        }

        if (!db.execute(CUtil.trimLeadingSpaces(evaluateText(query, getItemVars(command))))) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, "Error executing an SQL query!\r\n" + db.errorMessage, "1.174", command.id);
            db.close();
            return false;
        }

        getItemVars(command).recordCount.value = db.getRowCount();
        db.moveFirst();
        if (fetchAnyway || !db.isEof()) {
            CMyToken st2 = new CMyToken(dest, itemSeparator);
            while (st2.HasTokens()) {
                String nextToken = st2.GetNextToken();
                if (!nextToken.equals("")) {
                    // only the part before the pair separator is used
                    if (nextToken.indexOf(pairSeparator) >= 0)
                        nextToken = CUtil.leftSubstring(nextToken, nextToken.indexOf(pairSeparator));

                    form.SetTarget(nextToken, db.getColumn(i), false, true, getItemVars(command));
                    i++;
                }
            }
        }

        db.close();
        CDadosCarregados.clearResult(getItemErrorState(command));

        return true;
    }
}
