package com.milerel.kclientlibv40;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class CommandSender {

    final static String tokenSeparator = CDadosCarregados.fieldSeparator;

    CMyFormDlg form;
    Handler handler;
    ExpressionEvaluator helper;
    boolean busy = false;

    void createDirectory(ScriptCommand command) {
        String directory = evaluateText(getItemName(command), getItemVars(command));
        directory = directory.replace('\\', '/');
        File dir = new File(directory);
        boolean ok = dir.mkdirs();
        if (!ok)
            CDadosCarregados.reportError(getItemErrorState(command), -515, "Error creating directory!", "1.446", command.commandId);
        else
            CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    boolean collectFileNames(IntHolder commandCount, StringHolder commands,
                             String filenameMask, String prefix,
                             int option, String separator, int level)
    {
        String path, mask = filenameMask;
        int i = filenameMask.lastIndexOf('/');
        if (i  < 0) {
            path = "";
        } else {
            path = CUtil.leftSubstring(filenameMask, i);
            mask = CUtil.substringFrom(filenameMask, i + 1);
        }

        // list the files
        File dirInfo = new File(path);
        File[] list = dirInfo.listFiles(new WildcardFilenameFilter(mask));
        if (list == null)
            return true;

        // SAVE FILENAMES
        for (int f = 0;  f < list.length;  f++) {

            // check filename
            String s = list[f].getName();
            if (s.equals(".") || s.equals(".."))
                continue;

            // file/directory?
            boolean fileNameValid;
            try {
                fileNameValid = false;
                if (list[f].isDirectory()) {
                    if (option == 3 || option == 4)
                        fileNameValid = true;
                } else {
                    if (option != 3 && option != 4)
                        fileNameValid = true;
                }
           }
            catch (Exception e) {
                fileNameValid = false;
            }
            if (!fileNameValid)
                continue;

            commandCount.value++;
            if (commandCount.value == 1)
                commands.value = prefix + s;
            else
                commands.value += separator + prefix + s;
        }

        // LIST SUBDIRECTORIES?
        if (option != 2  &&  option != 4) {
            for (int f = 0;  f < list.length;  f++) {
                String s = list[f].getName();
                if (s.equals(".") || s.equals(".."))
                    continue;
                if (!list[f].isDirectory())
                    continue;

                if (!collectFileNames(commandCount, commands, path + "/" + s + "/" + mask, prefix + s + "/",
                        option, separator, level))
                    return false;
            }
        }

        return true;
    }

    void listFilesIntoTargets(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);
        String directory = evaluateText(args.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        String commandCountTarget = args.GetNextToken();
        String commandsTarget = args.GetNextToken();
        String separator = CUtil.unescapeControlChars(evaluateText(args.GetNextToken(), getItemVars(command)));
        IntHolder commandCount = new IntHolder(0);
        StringHolder commands = new StringHolder("");
        if (separator.equals(""))
            separator = "\r";

        directory = directory.replace('\\', '/');
        if (directory.endsWith("/"))
            directory = directory + "*";

        // collect the actual file names into the final string
        boolean done = collectFileNames(commandCount, commands, directory, "", option, separator, command.commandId);
        if (!done)
            return;

        // build the final list
        commands.value = commands.value.replace('/', '\\');

        // fill in target variables
        form.SetTarget(commandCountTarget, commands.value, true, true, getItemVars(command));
        form.SetTarget(commandsTarget, CUtil.intToString(commandCount.value), true, false, getItemVars(command));

        // done, run next command
        CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    void readFileIntoTarget(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);
        String filename = evaluateText(args.GetNextToken(), getItemVars(command));
        String fileTarget = args.GetNextToken();
        int mode = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        boolean encoded = (CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command))) == 1);

        // file mode
        if (mode != 1  &&  mode != 3)
            mode = 2;

        // open the file
        filename = filename.replace('\\', '/');
        long remain = CUtil.fileLength(filename);
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(filename, "r");
        }
        catch (Exception e) {
            CDadosCarregados.reportError(getItemErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1538", command.commandId);
            return;
        }

        // unicode mode
        String value = "";
        if (mode == 1) {

            // read the unicode marker
            try {
                char c = (char)CUtil.swapBytes(f.readChar());
                if (c != (char)0xFEFF) {
                    try { f.close(); } catch (Exception ignored) { }
                    CDadosCarregados.reportError(getItemErrorState(command), -503, "The file is not unicode!", "1.1539", command.commandId);
                    return;
                }
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1888", command.commandId);
                return;
            }
            remain -= 2;

            // read the rest of the file
            if (remain > 1) {
                char[] charArray = new char[(int)remain / 2];
                for (int i = 0;  i < charArray.length;  i++) {
                    try {
                        charArray[i] = (char)CUtil.swapBytes(f.readChar());
                    }
                    catch (Exception e) {
                        try { f.close(); } catch (Exception ignored) { }
                        CDadosCarregados.reportError(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1540", command.commandId);
                        return;
                    }
                }
                value = String.valueOf(charArray);
            }
        }

        // binary
        else if (mode == 2) {
            int mRemain = (int)remain;
            byte[] bin = new byte[mRemain];
            try {
                f.readFully(bin, 0, mRemain);
            } catch (Exception e) {
                try {f.close(); } catch (Exception ignored) { }
                CDadosCarregados.reportError(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1661", command.commandId);
                return;
            }
            value = CUtil.bytesToString(bin, mRemain);
        }

        // utf8
        if (mode == 3) {

            // read the utf8 marker
            boolean ok = false;
            try {
                byte[] utf8 = new byte[3];
                if (f.read(utf8) == 3) {
                    if (utf8[0] == (byte)0xEF  &&  utf8[1] == (byte)0xBB  &&  utf8[2] == (byte)0xBF) {
                        ok = true;
                    }
                }
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1967", command.commandId);
                return;
            }
            if (!ok)
                try { f.seek(0L); } catch (Exception ignored) { }
            else
                remain -= 3;

            // read the rest of the file
            if (remain > 1) {
                int mRemain = (int)remain;
                byte[] bin = new byte[mRemain];
                try {
                    f.readFully(bin, 0, mRemain);
                } catch (Exception e) {
                    try {f.close(); } catch (Exception ignored) { }
                    CDadosCarregados.reportError(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1968", command.commandId);
                    return;
                }
                value = CUtil.utf8BytesToString(bin, mRemain);
            }
        }

        // done
        try { f.close(); } catch (Exception ignored) { }
        if (encoded)
            value = CUtil.escapeControlChars(value, false);

        // fill in target variables
        form.SetTarget(fileTarget, value, true, true, getItemVars(command));

        // run next command
        CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    void writeFileFromTarget(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);
        String filename = evaluateText(args.GetNextToken(), getItemVars(command));
        String fileSource = evaluateText(args.GetNextToken(), getItemVars(command));
        int mode = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        boolean encoded = (CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command))) == 1);

        // file mode
        if (mode != 1  &&  mode != 3)
            mode = 2;

        // create a new, empty file
        filename = CUtil.normalizePath(filename);
        File file = new File(filename);
        try { file.getParentFile().mkdirs(); }  catch (Exception ignored) { }
        try { file.delete(); } catch (Exception ignored) { }
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(filename, "rws");
        }
        catch (Exception e) {
            CDadosCarregados.reportError(getItemErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1541", command.commandId);
            return;
        }

        // encode?
        if (encoded)
            fileSource = CUtil.unescapeControlChars(fileSource);

        // unicode?
        if (mode == 1) {

            // save the unicode marker
            try {
                f.writeChar(CUtil.swapBytes(0xFEFF));
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(), "1.1542", command.commandId);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }

            // unicode
            try {
                f.writeChars(CUtil.swapStringBytes(fileSource));
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1543", command.commandId);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // binary
        else if (mode == 2) {
            try {

                f.writeBytes(fileSource);
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1544", command.commandId);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // utf8
        else if (mode == 3) {
            try {
                f.write(CUtil.toUtf8Bytes(fileSource));
            }
            catch (Exception e) {
                CDadosCarregados.reportError(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1966", command.commandId);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // done
        try { f.close(); } catch (Exception ignored) { }

        CUtil.notifyFileWritten(form, filename);

        //done
        CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    void checkFileExists(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);
        String filename = CUtil.normalizePath(evaluateText(args.GetNextToken(), getItemVars(command)));
        String target = args.GetNextToken();
        File file = new File(filename);
        boolean foundFile = file.exists();
        String value;
        if (foundFile)
            value = "1";
        else
            value = "0";
        form.SetTarget(target, value, false, false, getItemVars(command));
    }

    void setSystemDate(ScriptCommand command) {
        String dateYYYYMMDD = evaluateText(getItemName(command), getItemVars(command));
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(CUtil.StringToInt(CUtil.leftSubstring(dateYYYYMMDD, 4)),
                         CUtil.StringToInt(CUtil.midSubstring(dateYYYYMMDD, 4, 2)),
                         CUtil.StringToInt(CUtil.midSubstring(dateYYYYMMDD, 6, 2)));
            AlarmManager aManager = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
            if (aManager == null) {
                CDadosCarregados.reportError(getItemErrorState(command), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.433", command.commandId);
                return;
            }
            aManager.setTime(calendar.getTimeInMillis());
        }
        catch (Exception e) {
            CDadosCarregados.reportError(getItemErrorState(command), -1, "Error setting system date!\r\n" + e.getMessage(), "1.1748", command.commandId);
            return;
        }

        //done
        CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    void setSystemTime(ScriptCommand command) {
        String timeHHMMSS = evaluateText(getItemName(command), getItemVars(command));
        timeHHMMSS = CUtil.leftSubstring(timeHHMMSS + "000000", 6);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, CUtil.StringToInt(CUtil.leftSubstring(timeHHMMSS, 2)));
            calendar.set(Calendar.MINUTE, CUtil.StringToInt(CUtil.midSubstring(timeHHMMSS, 2, 2)));
            calendar.set(Calendar.SECOND, CUtil.StringToInt(CUtil.midSubstring(timeHHMMSS, 4, 2)));
            AlarmManager aManager = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
            if (aManager == null) {
                CDadosCarregados.reportError(getItemErrorState(command), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.434", command.commandId);
                return;
            }
            aManager.setTime(calendar.getTimeInMillis());
        }
        catch (Exception e) {
            CDadosCarregados.reportError(getItemErrorState(command), -1, "Error setting system time!\r\n" + e.getMessage(), "1.1749", command.commandId);
            return;
        }

        //done
        CDadosCarregados.reportSuccess(getItemErrorState(command));
    }

    void setDatabaseProfileField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);

        // retrieve info from the command structure
        String profileNumber = CUtil.extractBetween("DBPRF(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String value = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");


        String projectNamespace;
        if (!projectName.equals(""))
            if (projectName.equals(CDadosCarregados.mainProjectName))
                projectNamespace = "";
            else
                projectNamespace = projectName + ".";
        else
            projectNamespace = getItemPrefix(command);

        // decryption
        if (field == 3 || field == 8) {
            value = CUtil.decrypt(value, CDadosCarregados.cryptKey, true);
        }

        // parse value
        value = evaluateText(value, getItemVars(command));

        // encryption
        if (field == 3 || field == 8)
            value = CUtil.encrypt(value, CDadosCarregados.cryptKey, true);

        // synonym
        if (field == 10)
            value = CUtil.extractBetween("SYN(", value, ")");


        String cmd = "Select ODBNOM From " + projectNamespace + "MFODB Where ODBIDP = " + profileNumber;
        DbQuery dbquery = new DbQuery(CDadosCarregados.projectDatabase);


        // check that the profile exists
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.reportError(getItemErrorState(command), -401, "Error reading data base connection profile configuration!\r\n" + dbquery.lastError, "1.454",command.commandId);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.reportError(getItemErrorState(command), -402, "Data base connection profile configuration not found!", "1.455",command.commandId);
            dbquery.freeResults();
            return;
        }


        //Field selection
        String sql;
        String fieldName = "";
        if (field == 1)
            fieldName = "ODBODB";
        else if (field == 2)
            fieldName = "ODBOUS";
        else if (field == 3)
            fieldName = "ODBOPW";
        else if (field == 4)
            fieldName = "ODBDBN";
        else if (field == 5)
            fieldName = "ODBPTH";
        else if (field == 6)
            fieldName = "ODBPRF";
        else if (field == 7)
            fieldName = "ODBPRT";
        else if (field == 8)
            fieldName = "ODBCST";
        else if (field == 9)
            fieldName = "ODBTYP";
        else if (field == 10)
            fieldName = "ODBNUM";
        else if (field == 11)
            fieldName = "ODBOLP";

        else {
            CDadosCarregados.reportError(getItemErrorState(command), -6, "Invalid Parameter Specified!", "1.456",command.commandId);
            return;
        }

        //------------- OBJECT EXISTS ----------

        //Object exists, update data.
        if (field == 1 && value.equals("")) {
            CDadosCarregados.reportError(getItemErrorState(command), -6, "Invalid Parameter Specified! ODBC Name / Server can't be set to empty!", "1.1276", command.commandId);
            dbquery.freeResults();
            return;
        }


        //Do the update
        sql = "Update " + projectNamespace + "MFODB Set " + fieldName + "='" + escapeSqlLiteral(value) + "' Where ODBIDP = " + profileNumber;
        if (!dbquery.executeSql(sql)) {
            CDadosCarregados.reportError(getItemErrorState(command), -103, "Error updating data base connection profile configuration!\r\n" + dbquery.lastError, "1.457", command.commandId);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.commitTransaction()) {
            CDadosCarregados.reportError(getItemErrorState(command), -106, "Error commiting transaction!\r\n" + dbquery.lastError, "1.458", command.commandId);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.beginExclusiveTransaction()) {
            CDadosCarregados.reportError(getItemErrorState(command), -105, "Error initializing exclusive transaction on project database!\r\n" + dbquery.lastError, "1.459", command.commandId);
            dbquery.freeResults();
            return;
        }

        // store the problems reported by the integrity check
        StringHolder badProjectsHolder = new StringHolder("");
        StringHolder badCommConfigsHolder = new StringHolder("");
        CUtil.checkIntegrity(badProjectsHolder, badCommConfigsHolder);
        CDadosCarregados.integrityErrors = badProjectsHolder.value + badCommConfigsHolder.value;
        CDadosCarregados.reportSuccess(getItemErrorState(command));
        dbquery.freeResults();

    }

    void getDatabaseProfileField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);

        // retrieve info from the command structure
        String profileNumber = CUtil.extractBetween("DBPRF(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String target = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");

        String projectNamespace = "";
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.mainProjectName))
                projectNamespace = projectName + ".";
        } else
            projectNamespace = getItemPrefix(command);

        //Field selection
        String fieldName = "";
        if (field == 1)
            fieldName = "ODBODB";
        else if (field == 2)
            fieldName = "ODBOUS";
        else if (field == 3)
            fieldName = "ODBOPW";
        else if (field == 4)
            fieldName = "ODBDBN";
        else if (field == 5)
            fieldName = "ODBPTH";
        else if (field == 6)
            fieldName = "ODBPRF";
        else if (field == 7)
            fieldName = "ODBPRT";
        else if (field == 8)
            fieldName = "ODBCST";
        else if (field == 9)
            fieldName = "ODBTYP";
        else if (field == 10)
            fieldName = "ODBNUM";
        else if (field == 11)
            fieldName = "ODBOLP";

        else {
            CDadosCarregados.reportError(getItemErrorState(command), -6, "Invalid Parameter Specified!", "1.1172",command.commandId);
            return;
        }

        //------------- READ FIELD ----------


        String cmd = "Select ODBNOM, " + fieldName + " From " + projectNamespace + "MFODB Where ODBIDP = " + profileNumber;
        DbQuery dbquery = new DbQuery(CDadosCarregados.projectDatabase);

        //Read the object information
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.reportError(getItemErrorState(command), -401, "Error reading data base connection profile configuration!\r\n" + dbquery.lastError, "1.1173", command.commandId);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.reportError(getItemErrorState(command), -402, "Data base connection profile configuration not found!", "1.455", command.commandId);
            dbquery.freeResults();
            return;
        }

        //Read the outcoming value
        String value = dbquery.getString(1);
        if (field == 3 || field == 8) {
            value = CUtil.decrypt(value, CDadosCarregados.cryptKey, true);
        }

        form.SetTarget(target, value, true, true, getItemVars(command));

        CDadosCarregados.reportSuccess(getItemErrorState(command));
        dbquery.freeResults();
    }

    void setPrinterField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);

        // retrieve info from the command structure
        String prtNumber = CUtil.extractBetween("PRT(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String value = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");


        String projectNamespace;
        if (!projectName.equals(""))
            if (projectName.equals(CDadosCarregados.mainProjectName))
                projectNamespace = "";
            else
                projectNamespace = projectName + ".";
        else
            projectNamespace = getItemPrefix(command);

        // parse value
        if (field == 6 || field == 17)
            value = evaluateText(value, getItemVars(command));
        else {
            value = evaluateSimple(value, getItemVars(command));
            if (value.equals(""))
                value = "0";
        }

        String cmd = "Select PRTNOM From " + projectNamespace + "MFPRT Where PRTNUM = " + prtNumber;
        DbQuery dbquery = new DbQuery(CDadosCarregados.projectDatabase);


        // check that the printer exists
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.reportError(getItemErrorState(command), -413, "Error reading printer configuration!\r\n" + dbquery.lastError, "1.509", command.commandId);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.reportError(getItemErrorState(command), -414, "Printer configuration not found on the data base!", "1.510", command.commandId);
            dbquery.freeResults();
            return;
        }

        //Field selection
        String sql;
        String fieldName = "";

        if (field == 14)
            fieldName = "PRTPRT";
        else if (field == 15)
            fieldName = "PRTCTP";
        else if (field == 1)
            fieldName = "PRTCOM";
        else if (field == 2)
            fieldName = "PRTBDR";
        else if (field == 4)
            fieldName = "PRTDTB";
        else if (field == 5)
            fieldName = "PRTSTB";
        else if (field == 3)
            fieldName = "PRTPAR";
        else if (field == 13)
            fieldName = "PRTTMW";
        else if (field == 6)
            fieldName = "PRTSRV";
        else if (field == 16)
            fieldName = "PRTMIS";
        else if (field == 17)
            fieldName = "PRTACL";

        //------------- OBJECT EXISTS ----------

        //Object exists, update data.


        if (field == 14 || field == 6) {
            value = "'" + escapeSqlLiteral(value) + "'";
        }
        else if (field == 17) {
            value = "SetString(PRTACL,0,'" + escapeSqlLiteral(value) + "',2)";
        }


        //Do the update
        sql = "Update " + projectNamespace + "MFPRT Set " + fieldName + "=" + value + " Where PRTNUM = " + prtNumber;
        if (!dbquery.executeSql(sql)) {
            CDadosCarregados.reportError(getItemErrorState(command), -103, "Error updating printer configuration!\r\n" + dbquery.lastError, "1.511", command.commandId);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.commitTransaction()) {
            CDadosCarregados.reportError(getItemErrorState(command), -106, "Error commiting transaction!\r\n" + dbquery.lastError, "1.512", command.commandId);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.beginExclusiveTransaction()) {
            CDadosCarregados.reportError(getItemErrorState(command), -105, "Error initializing exclusive transaction on project database!\r\n" + dbquery.lastError, "1.513", command.commandId);
            dbquery.freeResults();
            return;
        }

        CDadosCarregados.reportSuccess(getItemErrorState(command));
        dbquery.freeResults();

    }

    private static String escapeSqlLiteral(String text) {
        return text == null ? "" : text.replace("'", "''");
    }

    void getPrinterField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), tokenSeparator);

        // retrieve info from the command structure
        String prtNumber = CUtil.extractBetween("PRT(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String target = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");


        String projectNamespace = "";
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.mainProjectName))
                projectNamespace = projectName + ".";
        } else
            projectNamespace = getItemPrefix(command);


        boolean toLeftPadd = true;
        if (field == 6 || field == 17)
            toLeftPadd = false;

        String cmd = "";

        String fieldName = "";

        if (field == 14)
            fieldName = "PRTPRT";
        else if (field == 15)
            fieldName = "PRTCTP";
        else if (field == 1)
            fieldName = "PRTCOM";
        else if (field == 2)
            fieldName = "PRTBDR";
        else if (field == 4)
            fieldName = "PRTDTB";
        else if (field == 5)
            fieldName = "PRTSTB";
        else if (field == 3)
            fieldName = "PRTPAR";
        else if (field == 13)
            fieldName = "PRTTMW";
        else if (field == 6)
            fieldName = "PRTSRV";
        else if (field == 16)
            fieldName = "PRTMIS";
        else if (field == 17)
            fieldName = "ExtractString(PRTACL,0,2)";

        cmd = "Select PRTNOM, " + fieldName + " From " + projectNamespace + "MFPRT Where PRTNUM = " + prtNumber;


        DbQuery dbquery = new DbQuery(CDadosCarregados.projectDatabase);
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.reportError(getItemErrorState(command), -413, "Error reading printer configuration!\r\n" + dbquery.lastError, "1.1174", command.commandId);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.reportError(getItemErrorState(command), -414, "Printer configuration not found on the data base!", "1.1175", command.commandId);
            dbquery.freeResults();
            return;
        }

        //Read the outcoming value
        String value = dbquery.getString(1);


        form.SetTarget(target, value, true, !toLeftPadd, getItemVars(command));

        CDadosCarregados.reportSuccess(getItemErrorState(command));
        dbquery.freeResults();

    }
}
