/*
 * Runs script commands against three resources kept in static fields of CDadosCarregados: a
 * device, a service and a single open reader. Each method splits the command's name string into
 * fields at tokenSeparator, evaluates the fields that are expressions against the command's
 * variables, and then calls the resource. Resource calls return an empty string on success; any
 * other string is treated as the error message. The outcome goes to CDadosCarregados.CommandDone,
 * or to CommandError with a numeric code and a location tag. Values read back are written to the
 * form through SetTarget, and every reader command except reader_open and reader_close fails until
 * reader_open has stored a reader.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Instances carry the form that receives output values; the device, service and reader they drive
 * are shared static state, so all instances act on the same resources.
 */
public class CommandSender {
    /**
     * Fields inside a command's name string are separated by CDadosCarregados.startMarker, so the
     * script side must build names with that same marker between fields.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;
    Handler handler;
    /**
     * Passed to the module checks and service calls and used for every SetTarget write, so it must
     * be assigned before any command that writes output.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;

    /**
     * Takes two optional fields, a number expression and an option expression; an empty field
     * leaves that setting untouched. The number is applied before the option, so if the option
     * call fails the new number stays applied.
     */
    public void device_configure(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String numberExpr = token.GetNextToken();
        String optionExpr = token.GetNextToken();

        // The module check runs before either expression is evaluated, unlike device_connect,
        // which evaluates its fields first.
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2160", command.code);
            return;
        }
        if (!numberExpr.equals("")) {
            String value = evaluateSimple(numberExpr, getItemVars(command));
            // The evaluated text is converted with StringToDouble, while the option below goes
            // through StringToInt.
            String result = CDadosCarregados.device.setNumber(CUtil.StringToDouble(value));
            if (!result.equals("")) {
                CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2161", command.code);
                return;
            }
        }
        if (!optionExpr.equals("")) {
            String value = evaluateSimple(optionExpr, getItemVars(command));
            String result = CDadosCarregados.device.setOption(form, CUtil.StringToInt(value));
            if (!result.equals("")) {
                CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2162", command.code);
                return;
            }
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Takes no fields from the command; it only checks the module and disconnects.
     */
    public void device_disconnect(ScriptCommand command) {
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2163", command.code);
            return;
        }
        String result = CDadosCarregados.device.disconnect();
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2164", getItemCode(command));
        } else {
            CDadosCarregados.CommandDone(getItemResult(command));
        }
    }

    /**
     * Takes no fields and reuses the name, number and option saved on the device, so it depends on
     * an earlier connection having filled savedName.
     */
    public void device_reconnect(ScriptCommand command) {
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2165", command.code);
            return;
        }
        // nothing was connected before
        if (CDadosCarregados.device.savedName.equals("")) {
            // Neither CommandDone nor CommandError is called on this path.
            return;
        }
        String result = CDadosCarregados.device.reconnect(CDadosCarregados.device.savedName,
                CDadosCarregados.device.savedNumber, CDadosCarregados.device.savedOption);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2168", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * The first field is evaluated as text to give the name and the second as an integer to give
     * the number. Both are evaluated before the module check, so evaluation runs even when the
     * check then fails.
     */
    public void device_connect(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int number = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2166", command.code);
            return;
        }
        String result = CDadosCarregados.device.connect(name, number);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2167", getItemCode(command));
        } else {
            CDadosCarregados.CommandDone(getItemResult(command));
        }
    }

    /**
     * Reads seven fields in a fixed order: text target, number target, amount, mode, flag, text
     * and option. The two targets are variable names taken literally and not evaluated. Mode 1
     * gets results back through holders and writes them here; any other mode passes the target
     * names to the service's request method instead.
     */
    public void service_request(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String textTarget = token.GetNextToken();
        String numberTarget = token.GetNextToken();
        double amount = CUtil.StringToDouble(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        // The flag is true only when the field evaluates to exactly 1; an evaluated 2, for
        // example, gives false.
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2197", command.code);
            return;
        }
        if (mode == 1) {
            // Output holders filled by requestWithResult. Their starting values of "" and 0.0 are
            // what gets written if the call succeeds without setting them.
            StringHolder textResult = new StringHolder("");
            DoubleHolder numberResult = new DoubleHolder(0.0);
            String result = CDadosCarregados.service.requestWithResult(form, flag, option, amount, text,
                    textResult, numberResult);
            if (!result.equals("")) {
                CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2198", command.code);
                return;
            }
            form.SetTarget(textTarget, textResult.value, true, true, null);
            // The numeric result is turned into text with DoubleToString(value, 12, 2) before it
            // reaches the target.
            form.SetTarget(numberTarget, CUtil.DoubleToString(numberResult.value, 12, 2), true, true, null);
        } else {
            // Only the amount and the two target names go to request, so flag, text and option
            // affect only the mode 1 path.
            String result = CDadosCarregados.service.request(form, textTarget, numberTarget, amount);
            if (!result.equals("")) {
                CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2199", command.code);
                return;
            }
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Takes no fields from the command.
     */
    public void service_close(ScriptCommand command) {
        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2200", command.code);
            return;
        }
        String result = CDadosCarregados.service.close(form);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2201", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    public void service_open(ScriptCommand command) {
        // Only the first field is read and evaluated as text to give the service name; any further
        // fields are ignored.
        String name = evaluateText(new CMyToken(getItemName(command), tokenSeparator).GetNextToken(),
                getItemVars(command));

        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, error, "1.2202", command.code);
            return;
        }
        String result = CDadosCarregados.service.open(form, name);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -1, result, "1.2203", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Only one reader exists at a time, held in CDadosCarregados.reader. Fields are the name as
     * text and an integer option.
     */
    void reader_open(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        // close any reader left open
        if (CDadosCarregados.reader != null) {
            // The close result is ignored and the reference is cleared before the new open, so if
            // the new open fails no reader is left at all.
            CDadosCarregados.reader.close();
            CDadosCarregados.reader = null;
        }
        DeviceReader newReader = new DeviceReader();
        String result = newReader.open(form, name, option);
        if (result.equals("")) {
            // The new reader is published only after open returns an empty string, so other
            // commands never see a half-opened reader.
            CDadosCarregados.reader = newReader;
            CDadosCarregados.CommandDone(getItemResult(command));
        } else {
            CDadosCarregados.CommandError(getItemResult(command), -910, result, "1.1793", command.code);
        }
    }

    /**
     * A missing reader counts as success, so closing twice reports done both times.
     */
    void reader_close(ScriptCommand command) {
        String result;
        if (CDadosCarregados.reader != null) {
            result = CDadosCarregados.reader.close();
        } else {
            result = "";
        }
        if (result.equals("")) {
            // The reference is cleared only on success; after a failed close the old reader stays
            // in place for later commands.
            CDadosCarregados.reader = null;
            CDadosCarregados.CommandDone(getItemResult(command));
        } else {
            CDadosCarregados.CommandError(getItemResult(command), -911, result, "1.1794", getItemCode(command));
        }
    }

    /**
     * Reads nine fields: mode, name, flag, text, two integers, a second flag and two extras. The
     * name and the two extras are passed literally, while the rest are evaluated. Every field is
     * evaluated before the reader check, so a missing reader is reported only after evaluation.
     */
    void reader_configure(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = token.GetNextToken();
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean flag2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String extra1 = token.GetNextToken();
        String extra2 = token.GetNextToken();

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1982", command.code);
            return;
        }
        String result;
        // Mode 2 cancels the reader and ignores every other field; any other mode value configures
        // it.
        if (mode == 2) {
            result = CDadosCarregados.reader.cancel();
        } else {
            result = CDadosCarregados.reader.configure(name, flag, text, value1, value2, flag2, extra1, extra2);
        }
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -915, result, "1.1983", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    void reader_read(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String dataTarget = token.GetNextToken();
        String lengthTarget = token.GetNextToken();
        // The terminator field is evaluated as text and then escape-decoded, so a script can give
        // sequences such as a line feed in escaped form.
        String decoded = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(command)));
        // carriage return is the default terminator
        String terminator = decoded.equals("") ? "\r" : decoded;
        // Fields after the terminator are flag, text, two integers and two optional extra target
        // names, which are taken literally.
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String extraTarget1 = token.GetNextToken();
        String extraTarget2 = token.GetNextToken();

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1795", command.code);
            return;
        }
        StringHolder data = new StringHolder("");
        StringHolder extra1 = new StringHolder("");
        StringHolder extra2 = new StringHolder("");
        IntHolder length = new IntHolder(0);
        DeviceReader reader = CDadosCarregados.reader;
        // An extra output is requested only when a target is named for it. For example,
        // extraTarget1 "X" with an empty extraTarget2 passes the extra1 holder and null, so read
        // fills only the first extra value.
        boolean noExtra1 = extraTarget1.equals("");
        StringHolder extra2Arg = null;
        StringHolder extra1Arg = noExtra1 ? null : extra1;
        if (!extraTarget2.equals("")) {
            extra2Arg = extra2;
        }
        // read fills data and length through the holders and extra1Arg and extra2Arg when they are
        // not null.
        String result = reader.read(data, terminator, length, flag, text, value1, value2, extra1Arg, extra2Arg);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -903, result, "1.1796", command.code);
            return;
        }
        // The length is written before the data. Its fourth SetTarget argument is false, where
        // every text write passes true.
        form.SetTarget(lengthTarget, CUtil.intToString(length.value), true, false, getItemVars(command));
        form.SetTarget(dataTarget, data.value, true, true, getItemVars(command));
        if (!extraTarget1.equals("")) {
            form.SetTarget(extraTarget1, extra1.value, true, true, getItemVars(command));
        }
        if (!extraTarget2.equals("")) {
            form.SetTarget(extraTarget2, extra2.value, true, true, getItemVars(command));
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Reads seven fields: mode, name, two integers, a literal data target, a convert flag and a
     * key expression.
     */
    void reader_read_data(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String dataTarget = token.GetNextToken();
        int convert = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String keyExpr = token.GetNextToken();
        // A non-empty key has CDadosCarregados.marker replaced through ReplaceMarker before it is
        // evaluated; an empty key is passed on as the empty string.
        String key = !keyExpr.equals("")
                ? evaluateSimple(CUtil.decryptText(keyExpr, CDadosCarregados.marker, true), getItemVars(command))
                : keyExpr;

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1797", command.code);
            return;
        }
        StringHolder data = new StringHolder("");
        String result = CDadosCarregados.reader.readData(name, mode, value1, value2, data, key);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -903, result, "1.1798", command.code);
            return;
        }
        // Only a convert value of exactly 1 runs ConvertData(value, false) on the result; any
        // other value writes the data exactly as read.
        if (convert == 1) {
            data.value = CUtil.escapeControlChars(data.value, false);
        }
        form.SetTarget(dataTarget, data.value, true, true, getItemVars(command));
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Reads six fields: mode, name, an integer, data text, a decode flag and a key expression. The
     * key gets the same marker replacement and evaluation as in reader_read_data.
     */
    void reader_write_data(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int value = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String data = evaluateText(token.GetNextToken(), getItemVars(command));
        int decode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String key = token.GetNextToken();
        if (!key.equals("")) {
            key = evaluateSimple(CUtil.decryptText(key, CDadosCarregados.marker, true), getItemVars(command));
        }
        // With decode equal to 1 the data is escape-decoded before writing, as reader_read does
        // for its terminator; otherwise it is written as evaluated.
        String dataToWrite = decode == 1 ? CUtil.unescapeControlChars(data) : data;

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1799", command.code);
            return;
        }
        String result = CDadosCarregados.reader.writeData(name, mode, value, dataToWrite, key);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -904, result, "1.1800", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Takes a name and three key expressions. Each key is optional; an empty one is passed as the
     * empty string, and a non-empty one has the marker replaced and is then evaluated.
     */
    void reader_set_keys(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String key1 = token.GetNextToken();
        if (!key1.equals("")) {
            key1 = evaluateSimple(CUtil.decryptText(key1, CDadosCarregados.marker, true), getItemVars(command));
        }
        String key2 = token.GetNextToken();
        if (!key2.equals("")) {
            key2 = evaluateSimple(CUtil.decryptText(key2, CDadosCarregados.marker, true), getItemVars(command));
        }
        String key3 = token.GetNextToken();
        if (!key3.equals("")) {
            key3 = evaluateSimple(CUtil.decryptText(key3, CDadosCarregados.marker, true), getItemVars(command));
        }

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1801", command.code);
            return;
        }
        String result = CDadosCarregados.reader.setKeys(name, key1, key2, key3);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -904, result, "1.1802", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * The key is the second field and is resolved before the three integer fields that follow it,
     * using the same marker replacement rule as the other reader key fields.
     */
    void reader_set_parameters(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String keyExpr = token.GetNextToken();
        String key = !keyExpr.equals("")
                ? evaluateSimple(CUtil.decryptText(keyExpr, CDadosCarregados.marker, true), getItemVars(command))
                : keyExpr;
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value3 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1803", command.code);
            return;
        }
        String result = CDadosCarregados.reader.setParameters(name, key, value1, value2, value3);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -904, result, "1.1804", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Takes a name and one optional key expression, resolved like the other reader keys, and runs
     * the named operation on the reader.
     */
    void reader_execute(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String key = token.GetNextToken();
        if (!key.equals("")) {
            key = evaluateSimple(CUtil.decryptText(key, CDadosCarregados.marker, true), getItemVars(command));
        }

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1805", command.code);
            return;
        }
        String result = CDadosCarregados.reader.execute(name, key);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -904, result, "1.1806", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Reads eight target names: three pairs of text and index, then two plain values. Every field
     * is a variable name taken literally and not an expression.
     */
    void reader_get_status(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String textTarget1 = token.GetNextToken();
        String indexTarget1 = token.GetNextToken();
        String textTarget2 = token.GetNextToken();
        String indexTarget2 = token.GetNextToken();
        String textTarget3 = token.GetNextToken();
        String indexTarget3 = token.GetNextToken();
        String valueTarget1 = token.GetNextToken();
        String valueTarget2 = token.GetNextToken();
        StringHolder text1 = new StringHolder("");
        IntHolder index1 = new IntHolder(0);
        StringHolder text2 = new StringHolder("");
        IntHolder index2 = new IntHolder(0);
        StringHolder text3 = new StringHolder("");
        IntHolder index3 = new IntHolder(0);
        IntHolder value1 = new IntHolder(0);
        IntHolder value2 = new IntHolder(0);

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1905", command.code);
            return;
        }
        // only request the values that have a target
        String result = CDadosCarregados.reader.getStatus(textTarget1.equals("") ? null : text1,
                indexTarget1.equals("") ? null : index1,
                textTarget2.equals("") ? null : text2, indexTarget2.equals("") ? null : index2,
                textTarget3.equals("") ? null : text3,
                indexTarget3.equals("") ? null : index3, valueTarget1.equals("") ? null : value1,
                valueTarget2.equals("") ? null : value2);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -905, result, "1.1906", command.code);
            return;
        }
        // indexes are shown one-based
        if (!textTarget1.equals("")) {
            form.SetTarget(textTarget1, text1.value, true, true, getItemVars(command));
        }
        if (!indexTarget1.equals("")) {
            // The reader reports a zero-based index, so a reported 0 is written as "1".
            form.SetTarget(indexTarget1, CUtil.intToString(index1.value + 1), true, false, getItemVars(command));
        }
        if (!textTarget2.equals("")) {
            form.SetTarget(textTarget2, text2.value, true, true, getItemVars(command));
        }
        if (!indexTarget2.equals("")) {
            form.SetTarget(indexTarget2, CUtil.intToString(index2.value + 1), true, false, getItemVars(command));
        }
        if (!textTarget3.equals("")) {
            form.SetTarget(textTarget3, text3.value, true, true, getItemVars(command));
        }
        if (!indexTarget3.equals("")) {
            form.SetTarget(indexTarget3, CUtil.intToString(index3.value + 1), true, false, getItemVars(command));
        }
        if (!valueTarget1.equals("")) {
            // Plain values are written unchanged, with no one-based adjustment.
            form.SetTarget(valueTarget1, CUtil.intToString(value1.value), true, false, getItemVars(command));
        }
        if (!valueTarget2.equals("")) {
            form.SetTarget(valueTarget2, CUtil.intToString(value2.value), true, false, getItemVars(command));
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }

    /**
     * Mirrors reader_get_status: five optional expressions give three indexes and two values, and
     * only the fields that are given are passed on.
     */
    void reader_set_status(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String indexExpr1 = token.GetNextToken();
        String indexExpr2 = token.GetNextToken();
        String indexExpr3 = token.GetNextToken();
        String valueExpr1 = token.GetNextToken();
        String valueExpr2 = token.GetNextToken();

        // indexes are given one-based
        IntHolder index1 = new IntHolder(0);
        if (!indexExpr1.equals("")) {
            // The script's one-based index becomes zero-based and is clamped at 0. For example, 3
            // becomes 2, while 0 or -5 becomes 0.
            index1.value = CUtil.StringToInt(evaluateSimple(indexExpr1, getItemVars(command))) - 1;
            if (index1.value < 0) {
                index1.value = 0;
            }
        }
        IntHolder index2 = new IntHolder(0);
        if (!indexExpr2.equals("")) {
            index2.value = CUtil.StringToInt(evaluateSimple(indexExpr2, getItemVars(command))) - 1;
            if (index2.value < 0) {
                index2.value = 0;
            }
        }
        IntHolder index3 = new IntHolder(0);
        if (!indexExpr3.equals("")) {
            index3.value = CUtil.StringToInt(evaluateSimple(indexExpr3, getItemVars(command))) - 1;
            if (index3.value < 0) {
                index3.value = 0;
            }
        }
        IntHolder value1 = new IntHolder(0);
        if (!valueExpr1.equals("")) {
            // Values are passed unchanged; only indexes are shifted.
            value1.value = CUtil.StringToInt(evaluateSimple(valueExpr1, getItemVars(command)));
        }
        IntHolder value2 = new IntHolder(0);
        if (!valueExpr2.equals("")) {
            value2.value = CUtil.StringToInt(evaluateSimple(valueExpr2, getItemVars(command)));
        }

        // All expressions are already evaluated at this point, so a missing reader is reported
        // only after evaluation has run.
        if (CDadosCarregados.reader == null) {
            CDadosCarregados.CommandError(getItemResult(command), -912, "Reader not initialized!", "1.1907", command.code);
            return;
        }
        // An empty expression passes null rather than the holder's default 0, so setStatus can
        // tell an omitted field from an index or value of 0.
        String result = CDadosCarregados.reader.setStatus(indexExpr1.equals("") ? null : index1,
                indexExpr2.equals("") ? null : index2,
                indexExpr3.equals("") ? null : index3, valueExpr1.equals("") ? null : value1,
                valueExpr2.equals("") ? null : value2);
        if (!result.equals("")) {
            CDadosCarregados.CommandError(getItemResult(command), -905, result, "1.1908", command.code);
            return;
        }
        CDadosCarregados.CommandDone(getItemResult(command));
    }
}
