/*
 * Runs script commands against a form (CMyFormDlg): project update checks and downloads, page and
 * plane navigation, control state changes, the busy indicator, the progress dialog and local table
 * row deletion. Most commands read their parameters from the command's item name, split on
 * ITEM_SEPARATOR by a CMyToken and consumed in a fixed order. Each parameter is then passed
 * through evaluateSimple or evaluateText with the command's variables. Outcomes are reported
 * through CDadosCarregados.setResult or clearResult on the command's error state. Dialog and title
 * work is posted to mainHandler and waited for, so callers continue only after the UI has changed.
 */
package com.milerel.kclientlibv40;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.WindowManager;
import java.io.File;

public class CommandSender {
    /**
     * Separator between the positional parameters packed into a command's item name; every
     * CMyToken in this class splits on it.
     */
    static final String ITEM_SEPARATOR = CDadosCarregados.startMarker;
    static final String FIELD_SEPARATOR = CDadosCarregados.fieldSeparator;
    /**
     * Handler for the UI thread; every UI change in this class is posted here through
     * CUtil.runOnHandlerAndWait.
     */
    Handler mainHandler;
    /**
     * Form that all commands act on; its activeIndex, counter, controls and progressDialog are
     * read and changed directly.
     */
    CMyFormDlg form;
    ExpressionEvaluator evaluator;
    /**
     * When set, beginBusy and endBusy return at once without touching form.finished or the
     * indicator.
     */
    boolean busy = false;
    /**
     * True only after busyIndicator.start() returned without throwing; stop, pause and resume
     * check it so they act only on an indicator that was started.
     */
    boolean pending = false;
    /**
     * Parameters are read in this order: mode, SYN(..), silent, cancel flag, PRJ(..), question
     * mode, download rule, and the two output targets. Returns true only when a KZP package is
     * ready in ToPDA and finishWithCode has been called. It returns false after an error, after a
     * mode 3 version query, or when nothing is pending.
     */
    boolean checkProjectUpdate(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        int mode = CUtil.StringToInt(token.GetNextToken());
        String synch = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        int silent = CUtil.StringToInt(token.GetNextToken());
        boolean cancelCheck = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String serverTemp = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String prefix;
        // An empty PRJ(..) keeps the command's own prefix, and a value equal to serverPort means
        // no prefix. Any other value becomes a database prefix, so PRJ(ABC) gives "ABC.".
        if (!serverTemp.equals("")) {
            if (serverTemp.equals(CDadosCarregados.serverPort)) {
                prefix = "";
            } else {
                prefix = serverTemp + ".";
            }
        } else {
            prefix = getItemPrefix(command);
        }
        int questionMode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int allowDownload = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String currentVersionOut = token.GetNextToken();
        String availableVersionOut = token.GetNextToken();
        DbQuery q = new DbQuery(CDadosCarregados.mainDb);
        // Outside mode 3, an update is refused while a sync is running if any synchronized table
        // still has offline rows. Every database attached to mainDb is scanned for this.
        if (mode != 3) {
            if (CDadosCarregados.syncRunning) {
                DbQuery q2 = new DbQuery(CDadosCarregados.remoteDb);
                DbQuery q3 = new DbQuery(CDadosCarregados.mainDb);
                if (!q3.executeSql("PRAGMA database_list", true)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -417, "Error reading project configuration from the database!\r\n" + q3.lastError, "1.2110", command.id);
                    return false;
                }
                q3.moveFirst();
                while (!q3.isAtEnd()) {
                    String prefix2 = "";
                    String dbName = q3.getString(1);
                    if (!dbName.equalsIgnoreCase("main")) {
                        prefix2 = dbName + ".";
                    }
                    if (!q.executeSql("Select TABTAB, ODBNUM From " + prefix2 + "MFTAB, " + prefix2 + "MFODB Where TABIDP = ODBIDP And ODBTYP<>" + CUtil.intToString(3))) {
                        CDadosCarregados.setResult(getItemErrorState(command), -406, "Error reading ODBC configuration from the database!\r\n" + q.lastError, "1.2111", command.id);
                        return false;
                    }
                    q.moveFirst();
                    while (!q.isAtEnd()) {
                        // Only tables whose ODBNUM is "-1" are checked. One remote row with
                        // M_SYN='N' is enough to stop the update with an error.
                        if (q.getString(1).equalsIgnoreCase("-1")) {
                            String tableName = q.getString(0);
                            if (!q2.executeSql("Select * From \"" + tableName + "\" Where M_SYN='N' Limit 1")) {
                                CDadosCarregados.setResult(getItemErrorState(command), -103, "Error reading table \"" + tableName + "\" data!\r\n" + q2.lastError, "1.2112", command.id);
                                return false;
                            }
                            if (!q2.isAtEnd()) {
                                CDadosCarregados.setResult(getItemErrorState(command), -111, "Error updating project!\r\nThis is a safety feature from Kalipso to prevent a project update when there is unsynchronized offline data!\r\nPlease contact your software vendor!", "1.2113", command.id);
                                return false;
                            }
                        }
                        q.moveNext();
                    }
                    q3.moveNext();
                }
            }
        }
        // Mode 2 skips every server query and goes straight to the check for a package file
        // already in ToPDA. Mode 3 only reports versions, and other modes download a package.
        if (mode != 2) {
            if (mode != 3) {
                String fName;
                ProjectTransfer ds = new ProjectTransfer(form, mainHandler);
                ds.syncNumber = synch;
                ds.cancelled = cancelCheck;
                StringHolder sh = new StringHolder("");
                IntHolder ih = new IntHolder(0);
                // With question mode 2, the package name starts with a backslash, and under
                // download rule 3 it is fetched with no version check. With any other rule, the
                // server's KPV version file is downloaded first and compared with PRJ_VERSION in
                // the main table. An empty fName means nothing to download.
                if (questionMode == 2) {
                    if (allowDownload == 3) {
                        fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                    } else {
                        fName = "\\" + CDadosCarregados.serverPort + ".KPV";
                        if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                            CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2114;" + ds.errorLocation, command.id);
                            return false;
                        }
                        // queryRows returns the number of matching server files in ih. If it finds
                        // none, no version file exists and nothing is downloaded.
                        if (ih.value <= 0) {
                            fName = "";
                        } else {
                            if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV"), 1, questionMode != 2, prefix)) {
                                CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2115;" + ds.errorLocation, command.id);
                                return false;
                            }
                            IntHolder len = new IntHolder(0);
                            byte[] b8 = CUtil.readFileBytes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV", len);
                            String serverVersion;
                            if (b8 == null) {
                                serverVersion = "";
                            } else {
                                serverVersion = CUtil.decodeUtf8WithBom(b8, len.value);
                            }
                            if (!serverVersion.equals("")) {
                                String localVersion = CUtil.readMainTableValue(q, "PRJ_VERSION", null);
                                if (allowDownload == 2) {
                                    if (!localVersion.equals(serverVersion)) {
                                        // only a newer server version is downloaded
                                        boolean newer = false;
                                        // Parts are compared as integers, left to right, only for
                                        // as many parts as the local version has. For local "1.2"
                                        // and server "1.10", part 1 gives 10 > 2, so it counts as
                                        // newer. For local "1.2" and server "1.2.1", no compared
                                        // part differs, so nothing is downloaded.
                                        for (int i = 0; i <= CUtil.countChar(localVersion, '.'); i++) {
                                            if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) < CUtil.StringToInt(CUtil.fieldAtChar(localVersion, i, '.'))) {
                                                break;
                                            }
                                            if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) > CUtil.StringToInt(CUtil.fieldAtChar(localVersion, i, '.'))) {
                                                newer = true;
                                                break;
                                            }
                                        }
                                        if (newer) {
                                            fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                                        } else {
                                            fName = "";
                                        }
                                    } else {
                                        fName = "";
                                    }
                                } else {
                                    // Under any rule other than 2, any difference from the local
                                    // version triggers a download, even to a lower server version.
                                    if (localVersion.equals(serverVersion)) {
                                        fName = "";
                                    } else {
                                        fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                                    }
                                }
                            } else {
                                fName = "";
                            }
                        }
                    }
                } else {
                    // Outside question mode 2, the package is always requested, and its name has
                    // no leading backslash.
                    fName = CDadosCarregados.serverPort + ".KZP";
                }
                // The package is downloaded into ToPDA only when the server reports at least one
                // match. An empty result is not an error and falls through to the local file
                // check.
                if (!fName.equals("")) {
                    if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                        CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.118;" + ds.errorLocation, command.id);
                        return false;
                    }
                    if (ih.value > 0) {
                        if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KZP"), 1, questionMode != 2, prefix)) {
                            CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.119;" + ds.errorLocation, command.id);
                            return false;
                        }
                    }
                }
            } else {
                ProjectTransfer ds = new ProjectTransfer(form, mainHandler);
                ds.syncNumber = synch;
                ds.cancelled = cancelCheck;
                StringHolder sh = new StringHolder("");
                IntHolder ih = new IntHolder(0);
                // Mode 3 downloads only the version file. It writes the server version to the
                // first output target and a comparison code to the second, then returns false
                // without installing anything.
                String fName = "\\" + CDadosCarregados.serverPort + ".KPV";
                if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                    CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2116;" + ds.errorLocation, command.id);
                    return false;
                }
                String serverVersion;
                if (ih.value > 0) {
                    if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV"), 1, questionMode != 2, prefix)) {
                        CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2117;" + ds.errorLocation, command.id);
                        return false;
                    }
                    IntHolder len = new IntHolder(0);
                    byte[] b8 = CUtil.readFileBytes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV", len);
                    if (b8 == null) {
                        serverVersion = "";
                    } else {
                        serverVersion = CUtil.decodeUtf8WithBom(b8, len.value);
                    }
                } else {
                    serverVersion = "";
                }
                if (serverVersion.equals("")) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "No version found on server", "1.2118", command.id);
                    return false;
                }
                form.SetTarget(currentVersionOut, serverVersion, true, true, getItemVars(command));
                String currentVersion = CUtil.readMainTableValue(q, "PRJ_VERSION", null);
                String out = "2";
                // The loop runs over the longer of the two part counts. "1" means the server
                // version is lower, "3" means higher, and "2" means every compared part is equal.
                // For server "2.0" and current "1.9", part 0 gives 2 > 1, so the code is "3".
                for (int i = 0; i <= Math.max(CUtil.countChar(serverVersion, '.'), CUtil.countChar(currentVersion, '.')); i++) {
                    if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) < CUtil.StringToInt(CUtil.fieldAtChar(currentVersion, i, '.'))) {
                        out = "1";
                        break;
                    }
                    if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) > CUtil.StringToInt(CUtil.fieldAtChar(currentVersion, i, '.'))) {
                        out = "3";
                        break;
                    }
                }
                form.SetTarget(availableVersionOut, out, true, false, getItemVars(command));
                CDadosCarregados.clearResult(getItemErrorState(command));
                return false;
            }
        }
        // Both the upper and lower case extensions are tried. If either package exists, the code
        // at the end finishes the command.
        if (!CUtil.fileExists(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KZP"))) {
            if (!CUtil.fileExists(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".kzp"))) {
                BooleanFlag pf = new BooleanFlag(false);
                String projectList = CUtil.readMainTableValue(q, "LINKED_PROJECTS", pf);
                // With no package for this project, linked projects are considered when
                // LINKED_PROJECTS is non-empty and the flag returned with it is not set. Any file
                // in ToPDA matching the KZP pattern then finishes the command the same way.
                if (!pf.enabled && !projectList.equals("")) {
                    File[] files = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA")).listFiles();
                    // If ToPDA cannot be listed, the method returns true without clearing the
                    // result or calling finishWithCode.
                    if (files == null) {
                        return true;
                    }
                    // Turns the wildcard pattern into a regex, replacing "*" with ".*?" and "?"
                    // with ".?". String.matches must match the whole file name.
                    String strRegExp = "*.KZP".replace("?", ".?").replace("*", ".*?");
                    boolean found = false;
                    for (int i = 0; i < files.length; i++) {
                        String name = files[i].getName();
                        if (!name.equals(".") && !name.equals("..")) {
                            try {
                                if (name.matches(strRegExp) && !files[i].isDirectory()) {
                                    found = true;
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (!found) {
                        CDadosCarregados.clearResult(getItemErrorState(command));
                        return false;
                    } else {
                        CDadosCarregados.clearResult(getItemErrorState(command));
                        if (silent == 2) {
                            finishWithCode(7, command);
                        } else {
                            finishWithCode(6, command);
                        }
                        return true;
                    }
                } else {
                    CDadosCarregados.clearResult(getItemErrorState(command));
                    return false;
                }
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
        // silent value 2 selects finish code 7, and every other value selects 6.
        if (silent == 2) {
            finishWithCode(7, command);
        } else {
            finishWithCode(6, command);
        }
        return true;
    }
    /**
     * Item "1" or "2" is passed as the focus mode with no control. Anything else is read as
     * CTRL(n) and passed as mode 3 with control n.
     */
    void moveFocus(ScriptCommand command) {
        String searchFor;
        searchFor = getItemName(command);
        if (!searchFor.equals("1") && !searchFor.equals("2")) {
            form.moveFocus(3, CUtil.StringToInt(CUtil.extractBetween("CTRL(", searchFor, ")")));
        } else {
            form.moveFocus(CUtil.StringToInt(searchFor), 0);
        }
    }
    /**
     * Reads the title from MFPLN for the active plane (PLNIDV) and form (PLNIDJ), using the form's
     * table prefix. If no row or an empty title comes back, the current page name is used. A
     * failed query leaves the title unchanged and runs no page actions.
     */
    public void updateTitle(final boolean updatePage) {
        String sql = "Select PLNTIT From " + form.tablePrefix + "MFPLN Where PLNIDV=" + CUtil.intToString(form.activeIndex) + " And PLNIDJ = " + form.formId;
        DbQuery q = new DbQuery(CDadosCarregados.mainDb);
        final boolean cont = q.executeSql(sql);
        if (!cont) return;
        q.moveFirst();
        String title = "";
        if (!q.isAtEnd()) {
            title = q.getString(0);
        }
        if (title.equals(""))
            title = form.currentPageName;
        final String finalTitle = title;
        // Waits for the UI thread so the title is set before any page actions run below.
        CUtil.runOnHandlerAndWait(true, mainHandler, new UiTask() {
            @Override
            public void refresh() {
                form.setTitle(finalTitle);
            }});
       // Page actions run only when asked and once the form's data is loaded.
       if (updatePage && form.dataReady)
           runPageActions(form.formId, -2, "S_(14)", false, (TempVars) null);
    }
    /**
     * All four navigation methods keep activeIndex within 0..form.counter. They hide the old
     * plane's controls before showing the new ones, then refresh the title and page actions. The
     * flags argument is not read.
     */
    void goFirst(int flags) {
        if (form.activeIndex == 0) return;
        int old = form.activeIndex;
        form.activeIndex = 0;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goLast(int flags) {
        if (form.activeIndex == form.counter) return;
        int old = form.activeIndex;
        form.activeIndex = form.counter;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goNext(int flags) {
        // Returns at the last plane, so goNext never moves past counter. When it does move, the
        // index is incremented first, which makes the old plane activeIndex - 1.
        if (form.activeIndex == form.counter) return;
        form.activeIndex++;
        form.hideGroupControls(form.activeIndex - 1);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goPrevious(int flags) {
        if (form.activeIndex == 0) return;
        form.activeIndex--;
        form.hideGroupControls(form.activeIndex + 1);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    /**
     * The destination is either PLANE(expr) or a bare expression, and both are evaluated to a
     * plane number. Unlike goFirst and the others, the number is not checked against counter
     * before it is applied.
     */
    void goToPlane(ScriptCommand command) {
        String destination = CUtil.trimSpaces(getItemName(command));
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        if (form.activeIndex == n) return;
        int old = form.activeIndex;
        form.activeIndex = n;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    /**
     * Three parameters are read: which state, set or clear (1 means set), and a final state for
     * the refresh. The state is applied to every control in controls2, and refreshPageControls
     * then reports through the command's error state.
     */
    void setPageControlsState(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        form.setPageControlsState(set, what, 0, 0, form.controls2);
        form.refreshPageControls(getItemErrorState(command), finalState, command.id, form.controls2);
    }
    /**
     * Six parameters in order: CTRL(id), which state, set flag, final state, control id and
     * rsEntry. The first is not evaluated, and all but the first go through evaluateSimple.
     */
    void updateControl(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        String idText = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int controlID = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int rsEntry = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        form.updateControl(CUtil.StringToInt(idText), what, set, finalState, controlID, rsEntry, command);
    }
    /**
     * Looks up the row index of control n in controls2 and writes it as text to the variable named
     * by the second parameter.
     */
    void getControlRowIndex(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        String idText = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        int nID = CUtil.StringToInt(idText);
        String target = token.GetNextToken();
        int rst = form.findRowIndex(nID, form.controls2);
        form.SetTarget(target, CUtil.intToString(rst), true, false, getItemVars(command));
    }
    /**
     * A start that throws leaves pending false, so stop, pause and resume will then ignore the
     * indicator.
     */
    void startBusyIndicator() {
        try {
            form.busyIndicator.start();
            pending = true;
        } catch (Exception ignored) {
        }
    }
    void stopBusyIndicator() {
        if (pending) {
            form.busyIndicator.stop();
            pending = false;
        }
    }
    /**
     * Stops the indicator but keeps pending set, so resumeBusyIndicator can restart it later.
     */
    void pauseBusyIndicator() {
        if (pending) form.busyIndicator.stop();
    }
    void resumeBusyIndicator() {
        if (pending)
            try {
                form.busyIndicator.start();
            } catch (Exception ignored) {
            }
    }
    /**
     * The indicator starts only when bTimestamp is true. endBusy stops it only if it was actually
     * started.
     */
    void beginBusy(boolean bTimestamp) {
        if (busy) return;
        if (bTimestamp) startBusyIndicator();
        form.finished = true;
    }
    void endBusy() {
        if (busy) return;
        form.finished = false;
        stopBusyIndicator();
    }
    /**
     * Reads seventeen parameters. The title is the sixth and the message the twelfth. The dialog
     * is updated on the UI thread before the method returns.
     */
    void showProgress(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        // only the title and the message are used, the other parameters are still evaluated
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        final String title = evaluateText(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        evaluateText(token.GetNextToken(), getItemVars(command));
        final String message = evaluateText(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.runOnHandlerAndWait(true, this.mainHandler, new UiTask() {
                @Override
                public void refresh() {
                    // An open dialog is reused, and only its title and message change.
                    if (form.progressDialog != null) {
                        form.progressDialog.setTitle(title);
                        form.progressDialog.setMessage(message);
                    } else {
                        // When stretchY is set, the dialog is built by hand and marked not
                        // focusable, so its window does not take input focus. Otherwise the
                        // standard indeterminate, non-cancelable ProgressDialog.show is used.
                        if (form.stretchY) {
                            form.progressDialog = new ProgressDialog(form);
                            form.progressDialog.setTitle(title);
                            form.progressDialog.setMessage(message);
                            form.progressDialog.setIndeterminate(true);
                            form.progressDialog.setCancelable(false);
                            form.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            form.progressDialog.show();
                        } else {
                            form.progressDialog = ProgressDialog.show(form, title, message, true, false);
                        }
                    }
                }});
    }
    /**
     * The outer null check avoids posting when no dialog is open. The inner check runs on the UI
     * thread, where the field may have changed since. The flags argument is not read.
     */
    void hideProgress(int flags) {
        if (form.progressDialog != null) {
            CUtil.runOnHandlerAndWait(true, mainHandler, new UiTask() {
                @Override
                public void refresh() {
                    if (form.progressDialog != null) {
                        form.progressDialog.dismiss();
                        form.progressDialog = null;
                    }
                }

            });
        }
    }
    /**
     * Parameters: format version, TBL(name), deletion mode and an optional filter. With format
     * "2.4" the filter is translated as SQL, and otherwise it is evaluated as a string expression.
     * The result becomes the WHERE clause.
     */
    void deleteTableRows(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        String version = token.GetNextToken();
        String name = CUtil.extractBetween("TBL(", token.GetNextToken(), ")");
        String eq = token.GetNextToken(),
                selection = "";
        int mode = CUtil.StringToInt(evaluateSimple(eq, getItemVars(command)));
        String filter = token.GetNextToken();
        if (!filter.equals("")) {
            if (version.equals("2.4"))
                selection = evaluator.translateSql(filter, null, true, false, "", getItemVars(command));
            else
                selection = evaluator.evaluateString(filter, getItemVars(command), 1, 1,
                    null, true, false, "", null, 0, null, 0);
        }
        // Connection settings come from the table's configuration. Only a local database is
        // allowed, and the connection is closed on every path after it is opened.
        DatabaseConnection dbn = new DatabaseConnection();
        if (!dbn.loadConfigByTable(getItemPrefix(command), "", name, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), dbn.errorCode, dbn.errorMessage,
                "1.113", command.id);
            return;
        }
        if (!dbn.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -205, "Operation not allowed on remote database!",
                "1.114", command.id);
            dbn.close();
            return;
        }
        String sql;
        // Mode 2 keeps only rows with M_SYN='Y', mode 3 only rows with M_SYN='N', and any other
        // mode deletes all matches. For example, table Orders with filter ID=5 and mode 2 gives
        // Delete From "Orders" Where ID=5 And M_SYN = 'Y'.
        if (selection.equals("")) {
            sql = "Delete From \"" + name + "\" ";
            if (mode == 2)
                sql += " Where M_SYN = 'Y'";
            else if (mode == 3)
                sql += " Where M_SYN = 'N'";
        } else {
            sql = "Delete From \"" + name + "\" Where " + selection;
            if (mode == 2)
                sql += " And M_SYN = 'Y'";
            else if (mode == 3)
                sql += " And M_SYN = 'N'";
        }
        if (!dbn.execute(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), dbn.errorCode,
                    "Error deleting table " + name + "\n" + dbn.errorMessage,
                    "1.115", command.id);
            dbn.close();
            return;
        }
        dbn.close();
        int i;
        // Only the first form table with this name is reloaded. Its cursor goes back to the old
        // position, or to the first row if that position no longer exists. A failed reload returns
        // without clearing the result.
        for (i = 0; i < form.tableCount; i++) {
            if (form.controls[i].tableName.equalsIgnoreCase(name)) {
                int old = form.controls[i].cursor.position;
                if (!form.reloadTable(i, command))
                    return;
                if (!CUtil.moveToPosition(form.controls[i].cursor,
                        old))
                    CUtil.moveToFirst(form.controls[i].cursor);
                break;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
    /**
     * Takes PLANE(expr) or a bare expression like goToPlane, but does not normalize the item
     * first. The plane number goes to form.loadPlane without any check against activeIndex.
     */
    void loadPlane(ScriptCommand command) {
        String destination = getItemName(command);
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        form.loadPlane(n);
    }
    /**
     * The first parameter is the plane, given as PLANE(expr) or an expression. It is read before
     * the state parameters, but the plane is evaluated only after them.
     */
    void setPlaneControlsState(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), ITEM_SEPARATOR);
        String destination = token.GetNextToken();
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        form.setGroupControlsState(n, set, what, 0, 0, form.controls2);
        form.refreshPageControls(getItemErrorState(command), finalState, command.id, form.controls2);
    }
    /**
     * The item has the form CTRL(id), separator, condition, separator, action. The condition is
     * the substring of length 1 just after the first separator. The action is the text after the
     * second separator. Returns false when fewer than two separators are present.
     */
    boolean setControlProperty(ScriptCommand command) {
        String destination, cond, act;
        int p1, p2;
        p1 = getItemName(command).indexOf(ITEM_SEPARATOR);
        p2 = getItemName(command).indexOf(ITEM_SEPARATOR, p1 + 1);
        if ((p1 == -1) || (p2 == -1))
            return false;
        destination = CUtil.extractBetween("CTRL(", CUtil.leftSubstring(getItemName(command), p1), ")");
        cond = CUtil.midSubstring(getItemName(command), p1 + 1, 1);
        act = CUtil.rightSubstring(getItemName(command), getItemName(command).length() - p2 - 1);
        return form.setControlProperty(destination, cond, act, form.controls2, getItemVars(command));
    }
}
