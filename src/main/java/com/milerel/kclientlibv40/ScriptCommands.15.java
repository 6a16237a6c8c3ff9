package com.milerel.kclientlibv40;
import android.os.Build;
import android.os.Handler;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScriptCommands {
    static final String tokenSeparator = CDadosCarregados.commandTokenSeparator;
    static final String itemSeparator = CDadosCarregados.commandItemSeparator;
    static final String pairSeparator = CDadosCarregados.commandPairSeparator;
    boolean busy = false;
    Handler handler;
    CMyFormDlg form;
    ExpressionEvaluator helper;

    boolean printReport(ScriptCommand command) {
        boolean simpleMode;
        PdfFormRenderer printer = new PdfFormRenderer(CDadosCarregados.reportSettings, false, null, form);
        String rvarPrefix;
        String fieldValue;
        if (CUtil.countOccurrences(getItemName(command), tokenSeparator) == 14) {
            simpleMode = true;
        } else {
            simpleMode = false;
        }
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String field0 = "";
        String field1 = "";
        String field2 = "";
        String field3 = "";
        String printerNumber = CUtil.extractBetween("PRT(", tokens.GetNextToken(), ")");
        String printerPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        StringHolder errorText = new StringHolder(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        if (!simpleMode) {
            CMyToken parser = new CMyToken(tokens.GetNextToken(), itemSeparator);
            while (true) {
                if (!parser.HasTokens()) {
                    break;
                }
                rvarPrefix = parser.GetNextToken();
                if (rvarPrefix.equals("")) {
                    break;
                }
                CMyToken pairTokens = new CMyToken(rvarPrefix, pairSeparator);
                int fieldIndex = CUtil.StringToInt(CUtil.extractBetween("RVAR(", pairTokens.GetNextToken(), ")"));
                rvarPrefix = pairTokens.GetNextToken();
                if (rvarPrefix.equals("1")) {
                    fieldValue = evaluateText(pairTokens.GetNextToken(), getItemVars(command));
                } else {
                    fieldValue = evaluateSimple(pairTokens.GetNextToken(), getItemVars(command));
                }
                if (fieldIndex >= 0 && fieldIndex < 100) {
                    printer.fieldLabels[fieldIndex] = fieldValue;
                }
                if (fieldIndex == 0) {
                    field0 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 1) {
                    field1 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 2) {
                    field2 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 3) {
                    field3 = printer.fieldLabels[fieldIndex];
                }
            }
        } else {
            for (int index = 0; index < 10; index++) {
                if (tokens.HasTokens()) {
                    printer.fieldLabels[index] = evaluateText(tokens.GetNextToken(), getItemVars(command));
                } else {
                    printer.fieldLabels[index] = "";
                }
                if (index == 0) {
                    field0 = printer.fieldLabels[index];
                } else if (index == 1) {
                    field1 = printer.fieldLabels[index];
                } else if (index == 2) {
                    field2 = printer.fieldLabels[index];
                } else if (index == 3) {
                    field3 = printer.fieldLabels[index];
                }
            }
        }
        CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        String fileLabel = evaluateText(CUtil.decryptText(tokens.GetNextToken(), CDadosCarregados.cryptKey, true), getItemVars(command));
        String printTitle = evaluateText(tokens.GetNextToken(), getItemVars(command));
        int printMode = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        boolean sendToFile = printMode == 1;
        String filePath = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        if (!projectToken.equals("")) {
            rvarPrefix = projectToken.equals(CDadosCarregados.mainProjectName) ? "" : projectToken + ".";
        } else {
            rvarPrefix = getItemPrefix(command);
        }
        boolean debugMode = tokens.GetNextToken().equals("1");
        if (!CDadosCarregados.debugAllowed && !CDadosCarregados.traceAllowed) {
            debugMode = false;
        }
        printer.debugMode = debugMode;
        if (!sendToFile) {
            filePath = "";
        } else if (filePath.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nSelected print to file option but the file name was not specifyed.", "1.1451", command.code);
            return false;
        }
        DbQuery query = new DbQuery(CDadosCarregados.mainDatabase);
        String sql = "Select PRTPRT, PRTCTP, PRTCOM, PRTBDR, PRTDTB, PRTSTB, PRTPAR, PRTSRV, PRTTMW, PRTMIS, PRTACL From " + rvarPrefix + "MFPRT Where PRTNUM = " + printerNumber;
        if (!query.executeSql(sql)) {
            CUtil.showSimpleMessage("Error reading printer configuration!", form);
            return false;
        }
        query.moveFirst();
        if (query.isAtEnd()) {
            CUtil.showSimpleMessage("Printer configuration not found!", form);
            return false;
        }
        CDadosCarregados.pendingCodeA = CUtil.StringToInt(query.getString(0));
        CDadosCarregados.pendingCodeB = CUtil.StringToInt(query.getString(6));
        CDadosCarregados.pendingCodeC = CUtil.StringToInt(query.getString(5));
        CDadosCarregados.pendingCodeD = CUtil.StringToInt(query.getString(4));
        CDadosCarregados.pendingCodeE = CUtil.StringToInt(query.getString(3));
        CDadosCarregados.pendingCodeF = CUtil.StringToInt(query.getString(2));
        CDadosCarregados.fileCounter = CUtil.StringToInt(query.getString(1));
        CDadosCarregados.defaultZero = query.getString(2);
        CDadosCarregados.emptyText = query.getString(7);
        CDadosCarregados.errorCountB = CUtil.StringToInt(query.getString(8));
        CDadosCarregados.errorCountC = CUtil.StringToInt(query.getString(9));
        CDadosCarregados.lastFileName = CUtil.fieldAtChar(query.getString(10), 0, '\u0002');
        fieldValue = CUtil.toForwardSlashes(printerPath);
        String finalFilePath = CUtil.toForwardSlashes(filePath);
        if (fieldValue.indexOf('/') < 0) {
            fieldValue = CDadosCarregados.dataFolder + "/" + fieldValue;
        }
        fileLabel.equals("");
        printer.printDocument(fieldValue, field0, field1, field2, field3, errorText, false, false, printTitle, finalFilePath);
        if (printer.pendingText.equals("")) {
            CUtil.scanMediaFile(form, errorText.value);
            CUtil.scanMediaFile(form, finalFilePath);
            CDadosCarregados.clearResult(getItemErrorState(command));
            return true;
        }
        CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nPrint engine message:\r\n" + printer.pendingText, "1.146", command.code);
        return true;
    }

    void startSynchronization(ScriptCommand command) {
        CUtil.countOccurrences(getItemName(command), tokenSeparator);
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String printTitle = "";
        String varPrefix = "";
        String itemList = "";
        String projectId = "";
        String syncCode = CUtil.extractBetween("SYN(", tokens.GetNextToken(), ")");
        String pdfPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        printTitle = evaluateText(tokens.GetNextToken(), getItemVars(command));
        itemList = tokens.GetNextToken();
        projectId = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        if (!projectId.equals("")) {
            varPrefix = projectId.equals(CDadosCarregados.mainProjectName) ? "" : projectId + ".";
        } else {
            varPrefix = getItemPrefix(command);
        }
        String resolvedPdf = pdfPath;
        if (pdfPath.indexOf('/') < 0) {
            resolvedPdf = CDadosCarregados.dataFolder + "/" + pdfPath;
        }
        DbQuery query = new DbQuery(CDadosCarregados.mainDatabase);
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + varPrefix + "MFSYN Where SYNNUM = " + syncCode;
        if (!query.executeSql(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!", "1.1487", command.code);
            return;
        }
        if (!query.moveFirst()) {
            CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.1488", command.code);
            return;
        }
        String parityName = "NONE";
        if (CUtil.StringToInt(query.getString(3)) == 2) {
            parityName = "EVEN";
        } else if (CUtil.StringToInt(query.getString(3)) == 3) {
            parityName = "ODD";
        }
        int dataBits = CUtil.StringToInt(query.getString(4)) == 1 ? 7 : 8;
        String password = CUtil.decryptText(query.getString(12), CDadosCarregados.cryptKey, true);
        ServerConnection connection = new ServerConnection();
        StringHolder errorText = new StringHolder("");
        int openCode = connection.openDatabaseSession(CUtil.StringToInt(query.getString(0)), CUtil.StringToInt(query.getString(1)), query.getString(10), query.getString(11), CUtil.StringToInt(query.getString(7)), CUtil.StringToInt(query.getString(8)), CUtil.StringToInt(query.getString(9)), password, CUtil.StringToInt(query.getString(13)) == 1, CUtil.StringToInt(query.getString(2)), parityName, dataBits, CUtil.StringToInt(query.getString(5)), "", "KC40", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalName, CDadosCarregados.terminalPassword, errorText);
        query.freeResults();
        if (openCode != 0) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, "" + CUtil.intToString(openCode) + ":Error connetcting tom MISCommunicator!\r\n" + errorText.value, "1.1489", command.code);
            return;
        }
        PdfFormRenderer printer = new PdfFormRenderer(CDadosCarregados.reportSettings, false, connection, form);
        CMyToken parser = new CMyToken(itemList, itemSeparator);
        while (true) {
            if (!parser.HasTokens()) {
                break;
            }
            String nextItem = parser.GetNextToken();
            if (nextItem.equals("")) {
                break;
            }
            CMyToken pairTokens = new CMyToken(nextItem, pairSeparator);
            int fieldIndex = CUtil.StringToInt(CUtil.extractBetween("RVAR(", pairTokens.GetNextToken(), ")"));
            nextItem = pairTokens.GetNextToken();
            String value2 = nextItem.equals("1") ? evaluateText(pairTokens.GetNextToken(), getItemVars(command)) : evaluateSimple(pairTokens.GetNextToken(), getItemVars(command));
            if (fieldIndex >= 0 && fieldIndex < 100) {
                printer.fieldLabels[fieldIndex] = value2;
            }
        }
        printer.printDocument(resolvedPdf, "", "", "", "", null, false, false, printTitle, "");
        connection.sendReset();
        if (printer.pendingText.equals("")) {
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nPrint engine message:\r\n" + printer.pendingText, "1.1490", command.code);
        }
    }

    void setDeviceInfo(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String sdkVersionVar = tokens.GetNextToken();
        String versionCodeVar = tokens.GetNextToken();
        String targetMajorVar = tokens.GetNextToken();
        String targetMinorVar = tokens.GetNextToken();
        String cpuTypeVar = tokens.GetNextToken();
        String manufacturerVar = tokens.GetNextToken();
        String modelVar = tokens.GetNextToken();
        String serialVar = tokens.GetNextToken();
        form.SetTarget(sdkVersionVar, CUtil.intToString(1000 + Build.VERSION.SDK_INT), true, false, getItemVars(command));
        int split1 = Build.VERSION.RELEASE.indexOf('.');
        String major = "0";
        String minor = "0";
        String release;
        if (split1 >= 0) {
            release = CUtil.leftSubstring(Build.VERSION.RELEASE, split1);
            int split2 = Build.VERSION.RELEASE.indexOf('.', split1 + 1);
            if (split2 >= 0) {
                major = CUtil.midSubstring(Build.VERSION.RELEASE, split1 + 1, (split2 - split1) - 1);
                minor = CUtil.substringFrom(Build.VERSION.RELEASE, split2 + 1);
            } else {
                major = CUtil.substringFrom(Build.VERSION.RELEASE, split1 + 1);
            }
        } else {
            release = Build.VERSION.RELEASE;
        }
        form.SetTarget(versionCodeVar, release, true, false, getItemVars(command));
        form.SetTarget(targetMajorVar, major, true, false, getItemVars(command));
        form.SetTarget(targetMinorVar, minor, true, false, getItemVars(command));
        boolean serialFailed = true;
        String cpuCode;
        if (Build.CPU_ABI.indexOf("arm64") >= 0) {
            cpuCode = "1005";
        } else if (Build.CPU_ABI.indexOf("arm") >= 0) {
            cpuCode = "1001";
        } else if (Build.CPU_ABI.indexOf("mips") >= 0) {
            cpuCode = "1002";
        } else if (Build.CPU_ABI.indexOf("x64") >= 0 || (Build.CPU_ABI.indexOf("x86") >= 0 && Build.CPU_ABI.indexOf("64") >= 0)) {
            cpuCode = "1004";
        } else if (Build.CPU_ABI.indexOf("x86") >= 0) {
            cpuCode = "1003";
        } else {
            cpuCode = "0";
        }
        form.SetTarget(cpuTypeVar, cpuCode, true, false, getItemVars(command));
        form.SetTarget(manufacturerVar, Build.MANUFACTURER, true, true, getItemVars(command));
        form.SetTarget(modelVar, Build.MODEL, true, true, getItemVars(command));
        if (!serialVar.equals("")) {
            if (Build.VERSION.SDK_INT < 26) {
                form.SetTarget(serialVar, Build.SERIAL, true, true, getItemVars(command));
            } else {
                if (form.hasPermission("android.permission.READ_PHONE_STATE")) {
                    try {
                        form.SetTarget(serialVar, Build.getSerial(), true, true, getItemVars(command));
                        serialFailed = false;
                    } catch (SecurityException e) {
                    }
                }
                if (serialFailed) {
                    CDadosCarregados.setResult(getItemErrorState(command), -3, "User did not give permission to read phone state!", "1.1490", command.code);
                    return;
                }
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void backupDatabase(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        boolean isBackup = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        if (!isBackup) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid parameter received in \"BackupType\"!", "1.1809", command.code);
            return;
        }
        String dbPrefix = CUtil.extractBetween("DBPRF(", tokens.GetNextToken(), ")");
        String backupPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        String prefix = projectToken.equals("") ? getItemPrefix(command) : (projectToken.equals(CDadosCarregados.mainProjectName) ? "" : projectToken + ".");
        DbSession database = new DbSession();
        if (!database.loadConfigByTable(prefix, dbPrefix, "", false)) {
            CDadosCarregados.setResult(getItemErrorState(command), database.errorCode, "Error reading ODBC configuration from the database!\r\n" + database.errorMessage, "1.1810", command.code);
            return;
        }
        if (!database.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Backup is only for local SQlite databases!", "1.1812", command.code);
            return;
        }
        String password = "";
        boolean encrypted = false;
        if ((!dbPrefix.equals("") && !dbPrefix.equals("0")) && !dbPrefix.equals("-1")) {
            encrypted = true;
            password = database.password;
        }
        if (!CDadosCarregados.remoteDb.backupDatabase(database.databaseName, backupPath, true, false, encrypted, password)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error making database backup!", "1.1814", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    void restoreDatabase(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        boolean isBackup = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        if (!isBackup) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid parameter received in \"BackupType\"!", "1.1815", command.code);
            return;
        }
        String dbPrefix = CUtil.extractBetween("DBPRF(", tokens.GetNextToken(), ")");
        String backupPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        String prefix = projectToken.equals("") ? getItemPrefix(command) : (projectToken.equals(CDadosCarregados.mainProjectName) ? "" : projectToken + ".");
        DbSession database = new DbSession();
        if (!database.loadConfigByTable(prefix, dbPrefix, "", false)) {
            CDadosCarregados.setResult(getItemErrorState(command), database.errorCode, "Error reading ODBC configuration from the database!\r\n" + database.errorMessage, "1.1816", command.code);
            return;
        }
        if (!database.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Backup is only for local SQlite databases!", "1.1818", command.code);
            return;
        }
        String password = "";
        boolean encrypted = false;
        if ((!dbPrefix.equals("") && !dbPrefix.equals("0")) && !dbPrefix.equals("-1")) {
            encrypted = true;
            password = database.password;
        }
        if (!CDadosCarregados.remoteDb.backupDatabase(database.databaseName, backupPath, false, true, encrypted, password)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error restoring database backup!", "1.1820", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    public void readJsonValue(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String key = evaluateText(tokens.GetNextToken(), getItemVars(command));
        boolean trimLabel = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        String valueVar = tokens.GetNextToken();
        String typeVar = tokens.GetNextToken();
        Object defaultValue = null;
        try {
            defaultValue = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2031", command.code);
            return;
        }
        Object matchValue = null;
        if (defaultValue == JSONObject.NULL) {
            matchValue = null;
        } else if (!(defaultValue instanceof JSONObject)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2005, "JSON is not an object!", "1.2040", command.code);
            return;
        } else {
            matchValue = CUtil.findJsonValue((JSONObject) defaultValue, key, trimLabel);
        }
        if (matchValue == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -2002, "Item not found!", "1.2032", command.code);
            return;
        }
        IntHolder typeOut = new IntHolder(0);
        String valueText = CUtil.jsonValueToString(matchValue, typeOut);
        form.SetTarget(valueVar, valueText, true, typeOut.value != 2 && typeOut.value != 5, getItemVars(command));
        form.SetTarget(typeVar, CUtil.intToString(typeOut.value), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonArrayLength(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String lengthVar = tokens.GetNextToken();
        Object root = null;
        int length = 0;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2033", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            length = 0;
        } else if (!(root instanceof JSONArray)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2003, "JSON is not an array!", "1.2034", command.code);
            return;
        } else {
            length = ((JSONArray) root).length();
        }
        form.SetTarget(lengthVar, CUtil.intToString(length), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonArrayItem(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        int index = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        String valueVar = tokens.GetNextToken();
        String typeVar = tokens.GetNextToken();
        Object root = null;
        Object item = null;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2035", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            item = null;
        } else if (!(root instanceof JSONArray)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2003, "JSON is not an array!", "1.2036", command.code);
            return;
        } else {
            try {
                item = ((JSONArray) root).get(index - 1);
            } catch (Exception e) {
            }
        }
        if (item == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -2004, "Index out of bounds!", "1.2037", command.code);
            return;
        }
        IntHolder typeOut = new IntHolder(0);
        String valueText = CUtil.jsonValueToString(item, typeOut);
        form.SetTarget(valueVar, valueText, true, typeOut.value != 2 && typeOut.value != 5, getItemVars(command));
        form.SetTarget(typeVar, CUtil.intToString(typeOut.value), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonObjectKeys(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String listVar = tokens.GetNextToken();
        String countVar = tokens.GetNextToken();
        String separator = CUtil.unescapeControlChars(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        if (separator.length() == 0) {
            separator = "\r";
        }
        Object root = null;
        String result = "";
        int count = 0;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2038", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            result = "";
            count = 0;
        } else if (!(root instanceof JSONObject)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2005, "JSON is not an object!", "1.2039", command.code);
            return;
        } else {
            JSONObject object = (JSONObject) root;
            for (Iterator<String> keyIterator = object.keys(); keyIterator.hasNext(); count++) {
                String nextKey = keyIterator.next();
                result = count == 0 ? nextKey : (result + separator) + nextKey;
            }
        }
        form.SetTarget(listVar, result, true, true, getItemVars(command));
        form.SetTarget(countVar, CUtil.intToString(count), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void runCommandList(ScriptCommand command) {
        int commandCount = CUtil.countChar(getItemName(command), '\u0001') + 1;
        ScriptCommand[] items = new ScriptCommand[commandCount];
        CMyToken tokens = new CMyToken(getItemName(command), String.valueOf('\u0001'));
        int scanIndex = 0;
        while (tokens.HasTokens()) {
            ScriptCommand item = new ScriptCommand();
            item.code = getItemCode(command);
            item.text = tokens.GetNextToken();
            item.vars = getItemVars(command);
            items[scanIndex] = item;
            scanIndex++;
        }
        Object[] loopStack = new Object[10];
        importLevel(items, 0, commandCount - 1, loopStack, 0, false, null, null);
    }
}
