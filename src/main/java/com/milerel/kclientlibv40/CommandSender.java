package com.milerel.kclientlibv40;
import android.content.Intent;
import android.os.Handler;
import org.json.JSONArray;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandSender {
    static final String FIELD_SEP = CDadosCarregados.fieldSeparator;
    static final String LIST_SEP = CDadosCarregados.listSeparator;
    static final String PAIR_SEP = CDadosCarregados.pairSeparator;
    boolean busy=false;
    Handler handler;
    CMyFormDlg form;
    ExpressionEvaluator expressionEvaluator;

    boolean runStep(CommandResult result, TempVars tvars) {
        if (result == null) return false;
        if (result.payload == null) return false;
        if (result.index >= result.limit) return false;

        if (result.typeB == 1) {
            final TableControl table = (TableControl) result.payload;
            table.fetchRow(result.index, false, false);
            // Update UI

            CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
                public void refresh() {
                    final GridAdapter adapter = ((GridAdapter) table.rowList.getAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    table.rowList.setSelection(result.index);
                }
            });
            form.SetTarget(result.targetNames, CUtil.intToString(result.index + 1), true, false, tvars);
        } else if (result.typeB == 2) {
            CMyToken target = new CMyToken(result.targetNames, LIST_SEP);
            CMyToken targetTyp = new CMyToken(result.targetKeys, LIST_SEP);
            CMyToken targetFmt = new CMyToken(result.formats, LIST_SEP);
            int ix = 0;
            while (target.HasTokens()) {
                String targetV = CUtil.fieldAtChar(((String[]) result.payload)[result.index], ix, '\u0005');
                String targetT = targetTyp.GetNextToken();
                String targetF = targetFmt.GetNextToken();

                if (targetT.equals("3") && !targetF.equals("")) {
                    targetV = CUtil.parseDateByPattern(targetV, targetF);
                } else if (targetT.equals("4") && !targetF.equals("")) {
                    targetV = CUtil.parseTimeByPattern(targetV, targetF);
                } else if (targetT.equals("8") && !targetF.equals("")) {
                    targetV = CUtil.parseDateTimeByPattern(targetV, targetF);
                }

                String dest = target.GetNextToken();

                form.SetTarget(dest, targetV, !targetT.equals("0"), !(targetT.equals("2") || targetT.equals("3")), tvars);
                ix++;
            }
        } else if ((result.typeB == 3) || (result.typeB == 4)) {
            CMyToken target = new CMyToken(result.targetNames, LIST_SEP);
            CMyToken targetTyp = new CMyToken(result.targetKeys, LIST_SEP);
            CMyToken targetFmt = new CMyToken(result.formats, LIST_SEP);
            int ix = 0;
            while (target.HasTokens()) {
                String targetV;
                if (result.fromResult) {
                    DbQuery sQuery = (DbQuery) result.payload;
                    if ((sQuery == null) || (!sQuery.moveTo(result.index))) {
                        targetV = "";
                    } else {
                        targetV = sQuery.getString(ix);
                    }
                } else {
                    String[] data = (String[]) result.payload;
                    targetV = CUtil.fieldAtChar(data[result.index], ix, '\u0005');
                }
                String targetT;
                String dest = target.GetNextToken();
                if (dest.indexOf(PAIR_SEP) >= 0)
                    dest = CUtil.leftSubstring(dest, dest.indexOf(PAIR_SEP));

                if (result.typeB == 3) {
                    targetT = targetTyp.GetNextToken();
                    String targetF = targetFmt.GetNextToken();
                    if (targetT.equals("3") && !targetF.equals("")) {
                        targetV = CUtil.parseDateByPattern(targetV, targetF);
                    } else if (targetT.equals("4") && !targetF.equals("")) {
                        targetV = CUtil.parseTimeByPattern(targetV, targetF);
                    } else if (targetT.equals("8") && !targetF.equals("")) {
                        targetV = CUtil.parseDateTimeByPattern(targetV, targetF);
                    }
                } else {
                    targetT = "1";
                }
                form.SetTarget(dest, targetV, !targetT.equals("0"), !(targetT.equals("2") || targetT.equals("3")), tvars);
                ix++;
            }
        } else if (result.typeB == 5) {
            String sourceV = (String) result.payload;
            int parsePos = sourceV.indexOf(result.argument);
            if (parsePos < 0) {
                form.SetTarget(result.targetNames, sourceV, true, true, tvars);
                result.payload = "";
                result.index = 1;
            } else {
                form.SetTarget(result.targetNames, CUtil.leftSubstring(sourceV, parsePos), true, true, tvars);
                result.payload = CUtil.substringFrom(sourceV, parsePos + result.argument.length());
            }
            return true;
        } else if (result.typeB == 6) {
            Document xml = (Document) result.payload;
            Element baseElement = xml.getDocumentElement();
            if (baseElement == null) {
                CDadosCarregados.setResult(tvars.errorState, -1002, "Error loading root element from XML structure!", "1.318", result.sourceName);
                result.index = result.limit;
                return false;
            }
            Element element = CUtil.findChildElement(baseElement, result.index, result.argument, result.elementFlag, true);
            if (element == null) {
                result.index = result.limit;
                return false;
            }
            String txt = CUtil.elementText(element);
            form.SetTarget(result.targetNames, txt, true, true, tvars);
            // Parse attributes if present
            if (!result.attrMap.equals("")) {
                CMyToken tok = new CMyToken(result.attrMap, LIST_SEP);
                String cpTok;
                while (tok.HasTokens()) {
                    cpTok = tok.GetNextToken();
                    if (cpTok.equals("")) continue;
                    CMyToken dTok = new CMyToken(cpTok, PAIR_SEP);
                    String attName = evaluateText(dTok.GetNextToken(), tvars);
                    String varName = dTok.GetNextToken();

                    if (attName.equals("") || varName.equals("")) continue;

                    Attr attribute = CUtil.findAttribute(element, attName);
                    if (attribute == null) {
                        form.SetTarget(varName, "", true, true, tvars);
                    } else {
                        String attVal = CUtil.attributeValue(attribute);
                        form.SetTarget(varName, attVal, true, true, tvars);
                    }
                }
            }
        } else if (result.typeB == 8) {
            JSONArray parsedJSON = (JSONArray) result.payload;

            if (parsedJSON == null) {
                result.index = result.limit;
                return false;
            }

            Object curObject = null;

            try {
                curObject = parsedJSON.get(result.index);
            } catch (Exception e) {
            }

            if (curObject == null) {
                result.index = result.limit;
                return false;
            }

            IntHolder typeHolder = new IntHolder(0);
            String val = CUtil.jsonValueToString(curObject, typeHolder);

            form.SetTarget(result.targetNames, val, true, (typeHolder.value != 2) && (typeHolder.value != 5), tvars);
            form.SetTarget(result.targetKeys, CUtil.intToString(typeHolder.value), true, false, tvars);

        } else if (result.typeB == 7) {

            if (result.index > 0) {
                if (result.targetKeys.equals("1")) {
                    String uiMsg = evaluateText(result.argument, tvars);
                    form.SetTarget(result.targetNames, uiMsg, true, true, tvars);
                } else {
                    String uiMsg = evaluateSimple(result.argument, tvars);
                    form.SetTarget(result.targetNames, uiMsg, true, false, tvars);
                }
            } else {
                result.index++;
            }

            if (evaluateCondition(result.condition, tvars))
                return true;
            else {
                return false;
            }
        }
        result.index++;
        return true;
    }

    int openFormAndWait(ScriptCommand cmd) {
        CMyToken token = new CMyToken(getItemName(cmd), FIELD_SEP);
        String formName = token.GetNextToken();
        String varsParams = token.GetNextToken();
        String varsReturn = token.GetNextToken();
        String rawPlane = token.GetNextToken();
        String nplane = evaluateSimple((CUtil.leftSubstring(rawPlane, 6).compareToIgnoreCase("PLANE(") == 0) ? CUtil.extractBetween("PLANE(", rawPlane, ")") : rawPlane, getItemVars(cmd));
        int inplane = CUtil.StringToInt(nplane);

        String sSubPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String subPrj;
        if (sSubPrj.length() > 0) {
            if (sSubPrj.equals(CDadosCarregados.rootProject)) subPrj = "";
            else subPrj = sSubPrj + ".";
        } else {
            subPrj = getItemPrefix(cmd);
        }

        int pagidj = CUtil.StringToInt(CUtil.extractBetween("FORM(", formName, ")"));
        String sql = "Select PAGFSC From " + subPrj + "MFPAG Where PAGIDJ = " + String.valueOf(pagidj);
        DbQuery sQuery = new DbQuery(CDadosCarregados.database);
        if (!sQuery.executeSql(sql)) {
            CUtil.showSimpleMessage("Error reading the form parameters from database!\r\n" + sQuery.lastError, form);
            sQuery.freeResults();
            return 0;
        }

        sQuery.moveFirst();

        boolean isFullScreen = (sQuery.isAtEnd()) || (CUtil.StringToInt(sQuery.getString(0)) == 1);
        sQuery.freeResults();

        Intent ni;
        if (isFullScreen)
            ni = new Intent(form, CMyFormDlg.class);
        else
            ni = new Intent(form, CMyFormDlgTransparent.class);

        ni.putExtra("m_lauchTimeStamp", CDadosCarregados.launchTimeStamp);
        ni.putExtra("PAGIDJ", pagidj);
        ni.putExtra("START_PLANE", inplane);
        ni.putExtra("SUB_PROJECT", subPrj);

        if (!varsParams.equals("")) {
            // Parse parameter definitions
            String[] varValues = new String[100];
            boolean[] forceString = new boolean[100];
            for (int jx = 0; jx < 100; jx++) {
                varValues[jx] = null;
            }
            CMyToken tvp = new CMyToken(varsParams, LIST_SEP);
            String curToken = tvp.GetNextToken();
            while (!curToken.equals("")) {
                CMyToken cp = new CMyToken(curToken, PAIR_SEP);
                int varIdx = CUtil.StringToInt(CUtil.extractBetween("LVAR(", cp.GetNextToken(), ")"));
                boolean inString = cp.GetNextToken().equals("1");
                forceString[varIdx] = inString;
                if (inString)
                    varValues[varIdx] = evaluateText(cp.GetNextToken(), getItemVars(cmd));
                else
                    varValues[varIdx] = evaluateSimple(cp.GetNextToken(), getItemVars(cmd));
                curToken = tvp.GetNextToken();
            }

            ni.putExtra("VARS_VALUES", varValues);
            ni.putExtra("VARS_IS_STRING", forceString);
        }

        form.lastResultCode = 0;
        form.resultIntent = null;
        form.resultReady = false;

        Runnable startAction = new Runnable() {
            public void run() {
                try {
                    form.startActivityForResult(ni, 2);
                } catch (Exception e) {
                    CUtil.showSimpleMessage(e.getMessage(), form);
                    // Release lock
                    form.resultReady = true;
                    synchronized (form.resultLock) {
                        form.resultLock.notify();
                    }
                }
            }
        };
        handler.post(startAction);

        // Wait for the invoked Activity to finish
        while (!form.resultReady) {
            synchronized (form.resultLock) {
                try {
                    form.resultLock.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        int resultCode = form.lastResultCode;

        String[] resultValues = null;
        boolean[] resultTyp = null;
        Intent lastResult;
        int resultCount = 0;
        if ((lastResult = form.resultIntent) != null) {
            resultCount = lastResult.getIntExtra("RESULT_COUNT", 0);
            if (resultCount > 0) {
                resultValues = lastResult.getStringArrayExtra("RESULT_VALUES");
                resultTyp = lastResult.getBooleanArrayExtra("RESULT_IS_STRING");
            }
        }
        if (!varsReturn.equals("")) {
            // Assign returned values to return variables
            CMyToken tvp = new CMyToken(varsReturn, LIST_SEP);
            String curToken = tvp.GetNextToken();
            int ix = 0;
            while (!curToken.equals("")) {
                if (ix >= resultCount) form.SetTarget(curToken, "", false, true, getItemVars(cmd));
                else {
                    form.SetTarget(curToken, resultValues[ix], true, resultTyp[ix], getItemVars(cmd));
                }
                curToken = tvp.GetNextToken();
                ix++;
            }
        }

        if (resultCode == 10) {
            if ((CUtil.StringToInt(CDadosCarregados.nextFormId) != this.form.formId) || (!CDadosCarregados.nextSubProject.equals(this.form.tablePrefix))) {
                final int copyCount = resultCount;
                final boolean[] copyBoolean = resultTyp;
                final String[] copyArr = resultValues;
                CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
                    public void refresh() {
                        resumeUpdates();
                        hideProgress(0);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("RESULT_COUNT", copyCount);
                        if (copyCount > 0) {
                            resultIntent.putExtra("RESULT_VALUES", copyArr);
                            resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                        }

                        if (form.pendingAction != null) {
                            form.uiHandler.removeCallbacks(form.pendingAction);
                            form.pendingAction = null;
                        }
                        form.setResult(10, resultIntent);
                        form.handlingEvent = true;
                        form.closeDialog();
                        form.finish();

                    }
                });
            }
        } else if ((resultCode == 5) || (resultCode == 6) || (resultCode == 7) || (resultCode == 8) || (resultCode == 9) || (resultCode == 10)) {
            return resultCode;
        }
        return 0;
    }

    void finishStep(boolean host, ScriptCommand cmd) {
        form.stopPolling();
        for (int jx = 0; jx < form.controls2.tableCount; jx++) {
            form.controls2.tableControls[jx].cancelRequested = true;
            if (form.controls2.tableControls[jx].fetching)
                form.controls2.tableControls[jx].waitWhileFetching();
        }

        for (int jx = 0; jx < form.controls2.buttonCount; jx++) {
            form.controls2.buttonControls[jx].detached = true;
            if (form.controls2.buttonControls[jx].shown) {
                form.controls2.buttonControls[jx].dispose();
            }
            if (form.controls2.buttonControls[jx].listener != null) {
                form.controls2.buttonControls[jx].listener.release();
                form.controls2.buttonControls[jx].listener = null;
            }
            if (form.controls2.buttonControls[jx].overlay != null) {
                form.controls2.buttonControls[jx].overlay.release();
                form.controls2.buttonControls[jx].overlay = null;
            }
        }

        form.controls2.releaseAll();

        form.keepAlive = true;
        boolean[] uResultTyp = null;
        String[] uResultArr = null;
        int uResultCount = 0;
        if (!getItemName(cmd).equals("")) {
            CMyToken token = new CMyToken(getItemName(cmd), FIELD_SEP);
            String sRet = token.GetNextToken();
            if (!sRet.equals("")) {
                CMyToken sTok = new CMyToken(sRet, LIST_SEP);
                String sRetTok = sTok.GetNextToken();
                while (!sRetTok.equals(""))
                {
                    uResultCount++;
                    sRetTok = sTok.GetNextToken();
                }

                if (uResultCount > 0) {
                    uResultArr = new String[uResultCount];
                    uResultTyp = new boolean[uResultCount];
                    sTok = new CMyToken(sRet, LIST_SEP);

                    sRetTok = sTok.GetNextToken();
                    int curCount = 0;
                    while (!sRetTok.equals(""))
                    {
                        CMyToken dTok = new CMyToken(sRetTok, PAIR_SEP);
                        boolean isString = dTok.GetNextToken().equals("1");
                        uResultTyp[curCount] = isString;
                        if (isString) uResultArr[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                        else uResultArr[curCount] = evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                        sRetTok = sTok.GetNextToken();
                        curCount++;
                    }
                }
            }
        }
        if (form.hasActionX5) {
            runPageActions(form.formId, -2, "X5", false, null);
        }

        if (host) {
            final int copyCount = uResultCount;
            final boolean[] copyBoolean = uResultTyp;
            final String[] copyArr = uResultArr;
            CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
                // Runs in UI handler
                public void refresh() {
                    resumeUpdates();
                    hideProgress(0);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("RESULT_COUNT", copyCount);
                    if (copyCount > 0) {
                        resultIntent.putExtra("RESULT_VALUES", copyArr);
                        resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                    }

                    if (form.pendingAction != null) {
                        form.uiHandler.removeCallbacks(form.pendingAction);
                        form.pendingAction = null;
                    }
                    form.setResult(0, resultIntent);
                    form.handlingEvent = true;
                    form.closeDialog();
                    form.finish();
                }
            });
        }
    }

    void closeFormWithResult(ScriptCommand cmd) {
        form.stopPolling();

        CMyToken token = new CMyToken(getItemName(cmd), FIELD_SEP);
        String sResultForm = CUtil.extractBetween("FORM(", token.GetNextToken(), ")");
        sResultForm = evaluateSimple(sResultForm, getItemVars(cmd));
        String varsReturn = token.GetNextToken();
        String sSubPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String subPrj;
        if (sSubPrj.length() > 0) {
            if (sSubPrj.equals(CDadosCarregados.rootProject)) subPrj = "";
            else subPrj = sSubPrj + ".";
        } else {
            subPrj = getItemPrefix(cmd);
        }

        boolean[] uResultTyp = null;
        String[] uResultArr = null;
        int uResultCount = 0;

        if (!varsReturn.equals("")) {
            CMyToken sTok = new CMyToken(varsReturn, LIST_SEP);
            String sRetTok = sTok.GetNextToken();
            while (!sRetTok.equals(""))
            {
                uResultCount++;
                sRetTok = sTok.GetNextToken();
            }

            if (uResultCount > 0) {
                uResultArr = new String[uResultCount];
                uResultTyp = new boolean[uResultCount];
                sTok = new CMyToken(varsReturn, LIST_SEP);

                sRetTok = sTok.GetNextToken();
                int curCount = 0;
                while (!sRetTok.equals(""))
                {
                    CMyToken dTok = new CMyToken(sRetTok, PAIR_SEP);
                    boolean isString = dTok.GetNextToken().equals("1");
                    uResultTyp[curCount] = isString;
                    if (isString) uResultArr[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                    else uResultArr[curCount] = evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                    sRetTok = sTok.GetNextToken();
                    curCount++;
                }
            }
        }

        ScriptCommand dummyC = new ScriptCommand();
        dummyC.type = 0;
        dummyC.text = "";
        dummyC.data = null;

        CDadosCarregados.nextSubProject = subPrj;
        CDadosCarregados.nextFormId = sResultForm;
        finishStep(false, dummyC);

        final int copyCount = uResultCount;
        final boolean[] copyBoolean = uResultTyp;
        final String[] copyArr = uResultArr;
        CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
            // Runs in UI handler
            public void refresh() {
                resumeUpdates();
                hideProgress(0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("RESULT_COUNT", copyCount);
                if (copyCount > 0) {
                    resultIntent.putExtra("RESULT_VALUES", copyArr);
                    resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                }

                if (form.pendingAction != null) {
                    form.uiHandler.removeCallbacks(form.pendingAction);
                    form.pendingAction = null;
                }

                form.setResult(10, resultIntent);
                form.handlingEvent = true;
                form.closeDialog();
                form.finish();

            }
        });
    }

    void fillVariableValues(ScriptCommand cmd, StringArrayHolder2 holder) {
        if (!getItemName(cmd).equals("")) {
            CMyToken token = new CMyToken(getItemName(cmd), FIELD_SEP);
            String sRet = token.GetNextToken();
            if (!sRet.equals("")) {
                if (holder == null) return;
                holder.count = 0;

                CMyToken sTok = new CMyToken(sRet, LIST_SEP);
                String sRetTok = sTok.GetNextToken();
                while (!sRetTok.equals(""))
                {
                    holder.count++;
                    sRetTok = sTok.GetNextToken();
                }

                if (holder.count > 0) {
                    holder.values = new String[holder.count];
                    holder.stringFlags = new boolean[holder.count];
                    sTok = new CMyToken(sRet, LIST_SEP);

                    sRetTok = sTok.GetNextToken();
                    int curCount = 0;
                    while (!sRetTok.equals(""))
                    {
                        CMyToken dTok = new CMyToken(sRetTok, PAIR_SEP);
                        boolean isString = dTok.GetNextToken().equals("1");
                        holder.stringFlags[curCount] = isString; // is string
                        if (isString) holder.values[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                        else holder.values[curCount]= evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                        sRetTok = sTok.GetNextToken();
                        curCount++;
                    }
                }
            }
        }
    }

    void finishWithCode(final int code, final ScriptCommand cmd) {
        if (form != CDadosCarregados.formDialog) {
            CUtil.runOnHandlerAndWait(true, handler, new UiTask() {
                public void refresh() {
                    (new CommandSender(new Handler(), CDadosCarregados.formDialog)).finishWithCode(code, cmd);
                }
            });
            return;
        }

        ScriptCommand dummyC = new ScriptCommand();
        dummyC.type = 0;
        dummyC.text = "";
        dummyC.data = null;

        finishStep(false, dummyC);

        // Update UI
        CUtil.runOnHandlerAndWait(false, handler, new UiTask() {
            // Runs in UI handler
            public void refresh() {
                resumeUpdates();
                hideProgress(0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("RESULT_COUNT", 0);

                if (form.pendingAction != null) {
                    form.uiHandler.removeCallbacks(form.pendingAction);
                    form.pendingAction = null;
                }

                form.setResult(code, resultIntent);
                form.handlingEvent = true;
                form.closeDialog();
                form.finish();

            }
        });
    }

    void configureProject(ScriptCommand cmd)
    {
        CMyToken token = new CMyToken(getItemName(cmd), FIELD_SEP);
        String projectFolder = evaluateText(token.GetNextToken(),getItemVars(cmd));
        int fileSystem=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)));
        boolean external=(fileSystem==1);

        boolean connectToRemoteDb=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)))==1;;
        if (external) {
            CDadosCarregados.projectPath = CDadosCarregados.projectPath + FIELD_SEP + CDadosCarregados.rootProject;
        }
        CDadosCarregados.projectPath=CDadosCarregados.projectPath+FIELD_SEP+projectFolder;
        CDadosCarregados.clearResult(getItemErrorState(cmd));
        CDadosCarregados.connectToRemoteDb = connectToRemoteDb;
        if (!connectToRemoteDb) {
            // Clear all variables
            for (int ix = 0; ix < 1000; ix++) {
                CDadosCarregados.setVariable(null, null, ix, "", true, true, getItemPrefix(cmd));
            }
        }
        finishWithCode(8, cmd);
    }

    void storeAndAdvance(ScriptCommand cmd)
    {
        CDadosCarregados.exitArgument=evaluateText(getItemName(cmd),getItemVars(cmd));
        finishWithCode(9,cmd);
    }

}
