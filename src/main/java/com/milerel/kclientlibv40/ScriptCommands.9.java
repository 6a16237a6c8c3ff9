/*
 * Runs script commands for a form: building and extending zip archives, extracting or listing zip
 * entries, reading and switching the interface language stored in the project database,
 * dispatching device utilities, and switching or querying mobile data, Bluetooth and Wifi. Each
 * handler splits the command's item name into arguments with CMyToken on tokenSeparator, evaluates
 * them with the command's variables through evaluateText or evaluateSimple, and then acts. Every
 * handler that completes sets an error or clears the result for the command's error state on
 * CDadosCarregados, so the script can test the outcome. Values meant for the script are written
 * back through form.SetTarget, and form also supplies system services and the application context.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ScriptCommands {
    /**
     * Arguments inside a command's item name are split on the same marker CDadosCarregados uses,
     * so both must stay identical for argument positions to line up.
     */
    static final String tokenSeparator = CDadosCarregados.startMarker;

    ExpressionEvaluator helper;
    /**
     * Receives SetTarget results and provides system services, the application context and the
     * file registration in unzipFile.
     */
    CMyFormDlg form;
    Handler handler;

    // Copies every entry of an existing zip file, if there is one, into the new zip stream
    void appendExistingEntries(ZipOutputStream zipOutput, String zipFile) throws IOException {
        // With no existing archive nothing is carried over, and the new archive holds only the
        // files added by zipFiles.
        if (!new File(zipFile).exists()) {
            return;
        }
        byte[] buffer = new byte[1024];
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
        // getNextEntry positions the stream at the next entry's data, and read returns -1 at the
        // end of that entry, so the inner loop copies exactly one entry; only the name is carried
        // over, so the output stream's default compression applies and other metadata of the old
        // entry is not copied.
        for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
            String name = entry.getName();
            zipOutput.putNextEntry(new ZipEntry(name));
            while (true) {
                int read = zipInput.read(buffer);
                if (read <= 0) {
                    break;
                }
                zipOutput.write(buffer, 0, read);
            }
        }
        zipInput.close();
    }

    /**
     * Adds files to a zip while keeping its current entries, by writing a complete new archive to
     * zipFile + ".TMP" and replacing the original only after every step succeeded; the first
     * argument is the zip path, the second the file list. Every failure closes the temporary
     * archive where it can, deletes it, and leaves the original zip in place.
     */
    void zipFiles(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        String fileList = evaluateText(token.GetNextToken(), getItemVars(command));
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        String files = fileList.replace('\\', '/').replace('/', '/');
        ZipOutputStream zipOutput;
        try {
            // Writing to a separate temporary file lets appendExistingEntries still read the
            // original archive while the new one is built.
            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile + ".TMP")));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error creating zip file!\r\n" + e.getMessage(),
                    "1.1111", command.origin);
            return;
        }
        try {
            // Old entries are written first, so they come before the newly added files; if a new
            // file has the same name as an old entry, putNextEntry throws a duplicate entry
            // ZipException and the whole command fails with -508.
            appendExistingEntries(zipOutput, zipFile);
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -514,
                    "Error trasnfering old files to new zip file!\r\n" + e.getMessage(), "1.1112", command.origin);
            try {
                zipOutput.close();
            } catch (Exception ignored) {}
            new File(zipFile + ".TMP").delete();
            return;
        }
        // The files to add are separated by carriage returns
        CMyToken fileToken = new CMyToken(files, "\r");
        while (fileToken.HasTokens()) {
            String filePath = fileToken.GetNextToken();
            // Empty tokens, such as those produced by a trailing "\r" or by "\r\r", are skipped
            // rather than treated as a missing file.
            if (filePath.equals("")) {
                continue;
            }
            File file = new File(filePath);
            InputStream input = null;
            try {
                input = new FileInputStream(filePath);
                // Only the base name is stored, so "/a/x.txt" and "/b/x.txt" in one list would
                // both become "x.txt" and the second would fail as a duplicate entry.
                ZipEntry entry = new ZipEntry(file.getName());
                // 8 is ZipEntry.DEFLATED, so added files are compressed.
                entry.setMethod(8);
                zipOutput.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    zipOutput.write(buffer, 0, read);
                }
                // closeEntry finishes the compressed data of this entry before the next
                // putNextEntry.
                zipOutput.closeEntry();
                input.close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error adding file to zip!\r\n" + e.getMessage(),
                        "1.1113", command.origin);
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {}
                }
                try {
                    zipOutput.close();
                } catch (Exception ignored) {}
                new File(zipFile + ".TMP").delete();
                return;
            }
        }
        try {
            // Closing writes the zip's central directory, so a failure here leaves an unusable
            // temporary archive, which is why it is deleted.
            zipOutput.close();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -504, "Error closing zip file!\r\n" + e.getMessage(),
                    "1.1114", command.origin);
            new File(zipFile + ".TMP").delete();
            return;
        }
        // The old archive is removed first because File.renameTo does not reliably replace an
        // existing target on every platform.
        new File(zipFile).delete();
        if (!new File(zipFile + ".TMP").renameTo(new File(zipFile))) {
            CDadosCarregados.setResult(getItemErrorState(command), -514, "Error renaming zip file!", "1.1115", command.origin);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Arguments are the zip path, a 1-based entry index, a name suffix and a destination. An index
     * above zero extracts the entry at that position, otherwise a non-empty suffix extracts the
     * first entry whose name ends with it, and in both cases the destination is the full output
     * file path; with neither, all file entries go into the destination folder.
     */
    void unzipFile(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        int entryIndex = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String entrySuffix = evaluateText(token.GetNextToken(), getItemVars(command));
        String destination = evaluateText(token.GetNextToken(), getItemVars(command));
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        String destinationPath = destination.replace('\\', '/').replace('/', '/');
        byte[] buffer = new byte[1024];
        ZipInputStream zipInput;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipFile));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening zip file!\r\n" + e.getMessage(),
                    "1.1116", command.origin);
            return;
        }
        BufferedOutputStream output = null;
        try {
            ZipEntry entry = zipInput.getNextEntry();
            // Without an entry index or name suffix, every file entry is extracted into the destination folder
            boolean extractAll = entryIndex <= 0 && entrySuffix.equals("");
            int position = 0;
            for (; entry != null; entry = zipInput.getNextEntry()) {
                // The position counts every entry, directories included, so index 3 in [dir/,
                // dir/a, dir/b] selects dir/b.
                position++;
                String name = entry.getName();
                boolean matches = extractAll ? !entry.isDirectory()
                        : entryIndex <= 0 ? name.toUpperCase().endsWith(entrySuffix.toUpperCase()) : entryIndex == position;
                if (!matches) {
                    continue;
                }
                String target;
                if (extractAll) {
                    // The separator is '/' unless the name has backslashes and no slashes. For
                    // "sub/dir/file.csv" the last '/' is at 7, so the name becomes "file.csv"; for
                    // "sub\file.csv" the backslash is used instead.
                    int lastSeparator = name.lastIndexOf(name.indexOf('/') >= 0 || name.indexOf('\\') < 0 ? '/' : '\\');
                    if (lastSeparator >= 0) {
                        lastSeparator++;
                        name = CUtil.substringFrom(name, lastSeparator);
                    }
                    // Folder structure inside the archive is flattened, so two entries with the
                    // same base name in different folders write to the same file and the later one
                    // overwrites the earlier.
                    target = CUtil.addPathSeparator(destinationPath, false) + name;
                } else {
                    target = destinationPath;
                }
                // FileOutputStream creates or truncates the target but does not create missing
                // folders, so the destination folder must already exist.
                output = new BufferedOutputStream(new FileOutputStream(target));
                while (true) {
                    // On a ZipInputStream, read stops at the end of the current entry, so only
                    // this entry's data is written.
                    int read = zipInput.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.close();
                // Clearing the reference means the cleanup after the catch only closes a stream
                // that is still open.
                output = null;
                CUtil.registerNewFile(form, target);
                // The index and suffix modes stop at the first matching entry and report success
                // straight away.
                if (!extractAll) {
                    zipInput.close();
                    CDadosCarregados.clearResult(getItemErrorState(command));
                    return;
                }
            }
            zipInput.close();
            // Reaching the end in a single-entry mode means nothing matched, giving -509; in
            // extract-all mode an archive with no file entries still succeeds.
            if (extractAll) {
                CDadosCarregados.clearResult(getItemErrorState(command));
            } else {
                CDadosCarregados.setResult(getItemErrorState(command), -509, "Error unzipping file! File not found!",
                        "1.1117", command.origin);
            }
            return;
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -507, "Error unzipping file!\r\n" + e.getMessage(),
                    "1.1118", command.origin);
        }
        // Reached only after an exception, so streams left open by the failed step are closed
        // here.
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {}
        }
        try {
            zipInput.close();
        } catch (Exception ignored) {}
    }

    /**
     * Arguments are the zip path, the target for the names, the target for the count and a
     * separator. The two targets are not evaluated: they name where SetTarget writes. All entries
     * are listed, directories included.
     */
    void listZipEntries(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        String namesTarget = token.GetNextToken();
        String countTarget = token.GetNextToken();
        // The separator passes through CUtil.decodeEscapes, and an empty result falls back to a
        // carriage return, the same separator zipFiles expects in its file list.
        String separator = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(command)));
        if (separator.equals("")) {
            separator = "\r";
        }
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        ZipInputStream zipInput;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipFile));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening zip file!\r\n" + e.getMessage(),
                    "1.1119", command.origin);
            return;
        }
        try {
            ZipEntry entry = zipInput.getNextEntry();
            String names = "";
            int count = 0;
            for (; entry != null; entry = zipInput.getNextEntry()) {
                // The first name gets no leading separator: entries a, b/ and b/c with "," give
                // "a,b/,b/c" and a count of 3, while an empty archive gives "" and 0.
                names = ++count == 1 ? entry.getName() : names + separator + entry.getName();
            }
            zipInput.close();
            form.SetTarget(namesTarget, names, true, true, getItemVars(command));
            form.SetTarget(countTarget, CUtil.intToString(count), true, false, getItemVars(command));
            CDadosCarregados.clearResult(getItemErrorState(command));
            return;
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading ZIP file!\r\n" + e.getMessage(),
                    "1.1725", command.origin);
            try {
                zipInput.close();
            } catch (Exception ignored) {}
            return;
        }
    }

    /**
     * Reads the DEF_LANG value from MFTER in the main database and writes it to the single target
     * argument; with no such row the script receives "0".
     */
    void readDefaultLanguage(ScriptCommand command) {
        String target = new CMyToken(getItemName(command), tokenSeparator).GetNextToken();
        DbQuery query = new DbQuery(CDadosCarregados.mainDb);
        if (!query.executeSql("Select TERVAL From MFTER Where TERPAR='DEF_LANG'")) {
            CDadosCarregados.setResult(getItemErrorState(command), -103,
                    "Error reading default language ID!\r\n" + query.lastError, "1.927", command.origin);
            // Results are freed on the error path as well as after success.
            query.freeResults();
            return;
        }
        query.moveFirst();
        String languageId = !query.isAtEnd() ? query.getString(0) : "0";
        form.SetTarget(target, languageId, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
        query.freeResults();
    }

    /**
     * Copies the label texts of one language from MFLBL into the label columns of MFPAG, MFPGD,
     * MFPTD, MFPGR and MFPLN, first in the main database and then in each database named in
     * CDadosCarregados.tableNames. It all runs in one named transaction, and on success DEF_LANG
     * is saved and the language ID becomes the new default.
     */
    void setLanguage(ScriptCommand command) {
        String languageId = evaluateSimple(new CMyToken(getItemName(command), tokenSeparator).GetNextToken(),
                getItemVars(command));
        long languageNumber = CUtil.StringToLong(languageId);
        // Only the numeric value goes into the SQL statements
        languageId = languageNumber <= 0L ? "1" : String.valueOf(languageNumber);
        DbQuery query = new DbQuery(CDadosCarregados.mainDb);
        DbQuery update = new DbQuery(CDadosCarregados.mainDb);
        // Every failure path below rolls back this same transaction name, so no database is left
        // half translated.
        if (!query.beginTransaction("_ZK_SetLanguage_KZ_")) {
            CDadosCarregados.setResult(getItemErrorState(command), -105,
                    "Error initializing transaction!\r\n" + query.lastError, "1.918", command.origin);
            query.freeResults();
            update.freeResults();
            return;
        }
        // The project database comes first, then every database named in the list, used as a table prefix
        CMyToken databases = new CMyToken(CDadosCarregados.tableNames, ";");
        String nextDatabase;
        // The loop condition runs the first select, the form labels (no control, LBLIDC<=0, and no
        // plane, LBLPLN<0), with the current prefix; if it fails the loop ends and the -415 error
        // after the loop is reported. The prefix is "" first, then "name." for each listed
        // database.
        for (String prefix = ""; query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ From " + prefix + "MFLBL Where LBLIDL="
                + languageId + " And LBLIDJ>0 And LBLIDC<=0 And LBLPLN<0"); prefix = nextDatabase + ".") {
            query.moveFirst();
            while (!query.isAtEnd()) {
                // Doubling single quotes keeps the label inside the SQL string literal, so
                // "O'Neil" is written as 'O''Neil'; LBLFLD names the column to update and LBLIDJ
                // selects the form row.
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPAG Set " + query.getString(1) + "='" + label
                        + "' Where PAGIDJ=" + query.getString(2))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating form labels!\r\n" + update.lastError, "1.920", command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Control labels: rows with a control (LBLIDC>0) that belong to neither a table column
            // nor a fixed value, written to MFPGD by form and control.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR<=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.921", command.origin);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPGD Set " + query.getString(1) + "='" + label
                        + "' Where PGDIDJ=" + query.getString(2) + " And PGDIDC=" + query.getString(3))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating control labels!\r\n" + update.lastError, "1.922", command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Table column labels (LBLPTD>0) are written to MFPTD, matched by control ID and
            // column order (PTDORD) rather than by form.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPTD From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD>0 And LBLPGR<=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.923", command.origin);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPTD Set " + query.getString(1) + "='" + label
                        + "' Where PTDIDC=" + query.getString(3) + " And PTDORD=" + query.getString(4))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating table columns labels!\r\n" + update.lastError, "1.924", command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Fixed value labels (LBLPGR>0) are written to MFPGR by form, control and position.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPGR From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR>0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.925", command.origin);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPGR Set " + query.getString(1) + "='" + label
                        + "' Where PGRIDJ=" + query.getString(2) + " And PGRIDC=" + query.getString(3)
                        + " And PGRPOS=" + query.getString(4))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating control fixed values labels!\r\n" + update.lastError, "1.926",
                            command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Plane titles (LBLPLN>=0) are written to MFPLN, where PLNIDV is matched against
            // LBLPLN.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLPLN From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLPLN>=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.2108", command.origin);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPLN Set " + query.getString(1) + "='" + label
                        + "' Where PLNIDJ=" + query.getString(2) + " And PLNIDV=" + query.getString(3))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating planes titles!\r\n" + update.lastError, "1.2109", command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // The code treats an empty token as the end of the list: with tableNames "DBA;DBB" the
            // prefixes are "", "DBA." and "DBB.", and then the commit below runs.
            nextDatabase = databases.GetNextToken();
            if (nextDatabase.length() == 0) {
                // DEF_LANG is saved inside the same transaction and only after every database was
                // updated, so readDefaultLanguage sees the new ID only together with the committed
                // labels.
                if (!CUtil.saveMainTableValue(query, "DEF_LANG", languageId, false)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating default language ID!\r\n" + query.lastError, "1.927", command.origin);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                // After the named commit, a plain commit and a new exclusive transaction follow,
                // so a successful call returns with the project database inside a fresh exclusive
                // transaction.
                if (!query.commitTransaction("_ZK_SetLanguage_KZ_")) {
                    CDadosCarregados.setResult(getItemErrorState(command), -106,
                            "Error commiting transaction!\r\n" + query.lastError, "1.928", command.origin);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                if (!query.commitTransaction()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -106,
                            "Error commiting transaction!\r\n" + query.lastError, "1.929", command.origin);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                if (!query.beginExclusiveTransaction()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -105,
                            "Error initializing exclusive transaction on project database!\r\n" + query.lastError,
                            "1.930", command.origin);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                CDadosCarregados.gpsStatus = languageId;
                CDadosCarregados.clearResult(getItemErrorState(command));
                query.freeResults();
                update.freeResults();
                return;
            }
        }
        // Reached only when the first select of an iteration fails.
        CDadosCarregados.setResult(getItemErrorState(command), -415,
                "Error reading database language labels!\r\n" + query.lastError, "1.919", command.origin);
        query.rollbackTransaction("_ZK_SetLanguage_KZ_");
        query.freeResults();
        update.freeResults();
    }

    /**
     * The whole item name is evaluated as one number, and values 1 to 5 each call a different
     * CUtil routine with the form; any other value does nothing and neither sets nor clears the
     * error state.
     */
    void runUtility(ScriptCommand command) {
        int action = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));
        if (action == 1) {
            CUtil.rebootDevice(form);
        } else if (action == 2) {
            CUtil.probePowerManagerA(form);
        } else if (action == 3) {
            CUtil.reserveContext(form);
        } else if (action == 4) {
            CUtil.probePowerManagerB(form);
        } else if (action == 5) {
            CUtil.probePowerManagerC(form);
        }
    }

    // Target 1 is mobile data, 2 is Bluetooth, anything else is Wifi; a state of 1 enables it
    void setConnectivity(ScriptCommand command) {
        // Arguments are the connection to change and the wanted state; any state other than 1
        // disables it.
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int target = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int state = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        if (target == 1) {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager telephonyManager = (TelephonyManager) form.getSystemService("phone");
            if (telephonyManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Telephony service!", "1.1063",
                        command.origin);
                return;
            }
            try {
                // Mobile data is switched through reflection: the non-public getITelephony method
                // of the TelephonyManager returns an internal telephony object, whose
                // enableDataConnectivity or disableDataConnectivity method is then called. If
                // either method is missing or denied, the catch below reports -1.
                Method getTelephony = Class.forName(telephonyManager.getClass().getName())
                        .getDeclaredMethod("getITelephony");
                getTelephony.setAccessible(true);
                Object telephony = getTelephony.invoke(telephonyManager);
                // The method is looked up on the runtime class of the returned object, not on a
                // declared interface.
                Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
                Method connectivityMethod;
                if (state == 1) {
                    connectivityMethod = telephonyClass.getDeclaredMethod("enableDataConnectivity");
                } else {
                    connectivityMethod = telephonyClass.getDeclaredMethod("disableDataConnectivity");
                }
                connectivityMethod.setAccessible(true);
                connectivityMethod.invoke(telephony);
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error changing MobileData state!", "1.1064",
                        command.origin);
                return;
            }
        } else if (target == 2) {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Bluetooth Adapter instance!",
                        "1.1065", command.origin);
                return;
            }
            if (state == 1) {
                // enable and disable return true when the change was started; the adapter finishes
                // it in the background, so the state may not have changed yet when the result is
                // cleared.
                if (!bluetoothAdapter.enable()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Error enabling Bluetooth!", "1.1066",
                            command.origin);
                    return;
                }
            } else if (!bluetoothAdapter.disable()) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error disabling Bluetooth!", "1.1067",
                        command.origin);
                return;
            }
        } else {
            // "wifi" is the value of Context.WIFI_SERVICE, requested from the application context.
            WifiManager wifiManager = (WifiManager) form.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Wifi service!", "1.1068",
                        command.origin);
                return;
            }
            if (!wifiManager.setWifiEnabled(state == 1)) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error changing Wifi state!", "1.1726",
                        command.origin);
                return;
            }
        }
        // Reached only when the selected branch succeeded; every failure returns earlier with -1.
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    // Writes "1" when the connection is enabled and "2" otherwise
    void getConnectivityState(ScriptCommand command) {
        // Arguments are the connection to query (1 mobile data, 2 Bluetooth, anything else Wifi)
        // and the target that receives the state.
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int source = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String target = token.GetNextToken();
        // state stays "2" unless a branch finds the connection enabled.
        String enabledValue = "1";
        String state = "2";
        if (source == 1) {
            TelephonyManager telephonyManager = (TelephonyManager) form.getSystemService("phone");
            if (telephonyManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Telephony service!", "1.1069",
                        command.origin);
                return;
            }
            // 2 is TelephonyManager.DATA_CONNECTED, so mobile data reads "1" only while a data
            // connection is up, not merely when it is allowed.
            if (telephonyManager.getDataState() != 2) {
                enabledValue = "2";
            }
            state = enabledValue;
        } else if (source != 2) {
            WifiManager wifiManager = (WifiManager) form.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Wifi service!", "1.1071",
                        command.origin);
                return;
            }
            if (wifiManager.isWifiEnabled()) {
                state = enabledValue;
            }
        } else {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Bluetooth Adapter instance!",
                        "1.1070", command.origin);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                enabledValue = "2";
            }
            state = enabledValue;
        }
        // The target is written only when the needed service or adapter was found; otherwise the
        // method returned with an error first.
        form.SetTarget(target, state, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Resets the shared kConfigSettings in CDadosCarregados whatever id is passed.
     */
    void releaseResources(int id) {
        CDadosCarregados.kConfigSettings.reset();
    }
}
