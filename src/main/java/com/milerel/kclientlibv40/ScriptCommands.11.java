/*
 * Runs synchronization script commands: each method splits the command's item name on the field
 * separator into positional arguments, evaluates some of them against the item's variables, and
 * resolves a table prefix from an optional projection. The engine methods then create a SyncEngine
 * sharing this object's form and handler, call one receive, write or apply operation, and copy its
 * out-holders into form targets. The application methods instead read one MFSYN configuration row
 * and pass its columns to a ServerConnection to start, list or terminate a remote application.
 * Every path ends by clearing the item's error state on success or setting it with a code, message
 * and location on failure.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;

public class ScriptCommands
  {
  /**
   * Dialog that receives every output through SetTarget and is handed to each SyncEngine created
   * here.
   */
  CMyFormDlg form;
  ExpressionEvaluator helper;
  boolean busy = false;
  /**
   * Handed unchanged to every SyncEngine, so all engines created by these commands share it.
   */
  Handler handler;


  /**
   * Separator used to split every command's argument string, so no single argument can contain it;
   * it is the same value as the loaded-data field separator.
   */
  static final String tokenSeparator = CDadosCarregados.fieldSeparator;


  /**
   * Arguments in order: sync number, structure target, string-data target, int-data target,
   * record-count target, row separator, cancellable flag, projection. The received structure and
   * data go to the four targets, and the item's error state reflects whether receiveData
   * succeeded.
   */
  void retrieveSyncTargets(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    // The sync number is wrapped as "SYN(" + token + ")", which is the form the engine is given.
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String SynTable = token.GetNextToken();
    String SynStringOut = token.GetNextToken();
    String SynIntOut = token.GetNextToken();
    String SynSizeOut = token.GetNextToken();
    // The evaluated separator is unescaped, so an escape sequence written in the expression
    // becomes the real character before it is used for replacement.
    String RowSeparator = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(),getItemVars(command)));
    // An empty separator falls back to "\r", the row separator the received data already uses,
    // which makes the later replacement a no-op.
    if (RowSeparator.equals(""))
      RowSeparator = "\r";
    // Only a value of exactly 1 counts as cancellable; a non-numeric or empty expression gives
    // whatever StringToInt returns, which is compared the same way.
    int Cancellable = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    // A fresh engine per command, so no engine state carries over between commands; only form and
    // handler are shared.
    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    // Here the cancelled flag comes from the script, while the other engine commands in this class
    // always set it to true.
    engine.cancelled = (Cancellable==1);

    // These holders are out-parameters: they start empty and receiveData fills them.
    StringHolder structure = new StringHolder("");
    StringHolder stringsdata = new StringHolder("");
    StringHolder intsdata = new StringHolder("");
    IntHolder records = new IntHolder(0);

    // On failure the engine's own code, message and location are recorded, with a fixed location
    // prefix, and no target is written.
    if (!engine.receiveData(structure,stringsdata,intsdata,records,ProjSel))
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1098"+engine.errorLocation,command.source);
      }
    else
      {
      // Rows in the received string and int data are split by "\r"; they are rewritten to the
      // chosen separator, but the structure is passed on unchanged.
      if (!RowSeparator.equals("\r"))
        {
        stringsdata.value = stringsdata.value.replace("\r",RowSeparator);
        intsdata.value = intsdata.value.replace("\r",RowSeparator);
        }
      form.SetTarget(SynTable,structure.value,true,true,getItemVars(command));
      form.SetTarget(SynStringOut,stringsdata.value,true,true,getItemVars(command));
      form.SetTarget(SynIntOut,intsdata.value,true,true,getItemVars(command));
      // The record count is converted to text, and this target gets false as its last flag where
      // the three data targets get true.
      form.SetTarget(SynSizeOut,CUtil.intToString(records.value),true,false,getItemVars(command));
      CDadosCarregados.clearResult(getItemErrorState(command));
      }
    }




  /**
   * Arguments in order: sync number, table name, source-data target, record-count target, row
   * separator, projection. One table is received, its separators are rewritten, and the data and
   * count go to whichever targets are named.
   */
  void retrieveSyncSingleTarget(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The table name is decoded with the shared decode key before being evaluated against the
    // item's variables.
    String TableName = evaluateText(CUtil.decode(token.GetNextToken(),CDadosCarregados.decodeKey, true),getItemVars(command));

    String SourceOut = token.GetNextToken();
    String RecordOut = token.GetNextToken();
    String RowSeparator = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(),getItemVars(command)));
    if (RowSeparator.equals(""))
      RowSeparator = "\r";
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {
      // A projection equal to the current one needs no prefix; any other value P becomes "P." so
      // table names are qualified with it.
      if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    // Always set to true for this command, unlike retrieveSyncTargets where the script chooses.
    engine.cancelled = true;

    StringHolder sourcedata = new StringHolder("");
    IntHolder records = new IntHolder(0);

    if (!engine.receiveTable(TableName,sourcedata,records,ProjSel))
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1447;"+engine.errorLocation,command.source);
      // Returning here leaves the error state just set and skips the success-clearing at the end.
      return;
      }

    // Here the field separator, not "\r", is what gets replaced, so with the default separator
    // each separator in the table data becomes "\r".
    sourcedata.value = sourcedata.value.replace(String.valueOf(tokenSeparator), RowSeparator);

    // An empty target name means the caller does not want that output, so SetTarget is not called
    // at all.
    if (!SourceOut.equals(""))
      form.SetTarget(SourceOut,sourcedata.value,true,true,getItemVars(command));
    if (!RecordOut.equals(""))
      form.SetTarget(RecordOut,CUtil.intToString(records.value),true,false,getItemVars(command));

    CDadosCarregados.clearResult(getItemErrorState(command));
    }


  /**
   * Arguments in order: sync number, additional text, server name, seventeen output target names,
   * projection. receiveAll fills one holder per target, and every holder is then copied to its
   * target.
   */
  void retrieveSyncAllTargets(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // Decoded with the shared key and then evaluated, the same treatment the table name gets in
    // retrieveSyncSingleTarget.
    String Additional = evaluateText(CUtil.decode(token.GetNextToken(),CDadosCarregados.decodeKey, true),getItemVars(command));
    String ServerName = evaluateText(token.GetNextToken(),getItemVars(command));
    String FieldsOut = token.GetNextToken();
    String FieldTypesOut = token.GetNextToken();
    String DataOut = token.GetNextToken();
    String TypesOut = token.GetNextToken();
    String RecordsOut = token.GetNextToken();
    String ErrorCodeOut = token.GetNextToken();
    String ErrorStringOut = token.GetNextToken();
    String ScriptsOut = token.GetNextToken();
    String DefFunctionsOut = token.GetNextToken();
    String ImportedQueriesOut = token.GetNextToken();
    String QueryVariablesOut = token.GetNextToken();
    String QueryVariableTypesOut = token.GetNextToken();
    String MergeDatabasesOut = token.GetNextToken();
    String TableRelationsOut = token.GetNextToken();
    String QueryRelationsOut = token.GetNextToken();
    String MergeRelationsOut = token.GetNextToken();
    String ForeignKeysOut = token.GetNextToken();
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");


    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;

    StringHolder fields = new StringHolder("");
    StringHolder fieldtypes = new StringHolder("");
    StringHolder data = new StringHolder("");
    StringHolder types = new StringHolder("");
    // The record count arrives as text here, so no conversion is needed before it is written.
    StringHolder records = new StringHolder("");
    StringHolder errorcode = new StringHolder("");
    StringHolder errorstring = new StringHolder("");
    StringHolder scripts = new StringHolder("");
    StringHolder deffunctions = new StringHolder("");
    StringHolder importedqueries = new StringHolder("");
    StringHolder queryvariables = new StringHolder("");
    StringHolder queryvartypes = new StringHolder("");
    StringHolder mergedatabases = new StringHolder("");
    StringHolder tablerelations = new StringHolder("");
    StringHolder queryrelations = new StringHolder("");
    StringHolder mergerelations = new StringHolder("");
    StringHolder foreignkeys = new StringHolder("");

    // Every holder is passed by position, so the argument order here must match receiveAll's
    // parameter order exactly.
    if (!engine.receiveAll(Additional,ServerName,fields,fieldtypes,data,types,records,errorcode,errorstring,scripts, deffunctions,importedqueries,queryvariables,queryvartypes,mergedatabases,tablerelations,queryrelations,mergerelations,foreignkeys,ProjSel))
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1448;"+engine.errorLocation,command.source);
      return;
      }

    // Unlike retrieveSyncSingleTarget, every target is written without checking for an empty name.
    form.SetTarget(FieldsOut,fields.value,true,true,getItemVars(command));
    form.SetTarget(FieldTypesOut,fieldtypes.value,true,true,getItemVars(command));
    form.SetTarget(DataOut,data.value,true,true,getItemVars(command));
    form.SetTarget(TypesOut,types.value,true,true,getItemVars(command));
    form.SetTarget(RecordsOut,records.value,true,true,getItemVars(command));
    // Error code and string, query variables and their types, merge relations and foreign keys get
    // false as the last flag; the others get true.
    form.SetTarget(ErrorCodeOut,errorcode.value,true,false,getItemVars(command));
    form.SetTarget(ErrorStringOut,errorstring.value,true,false,getItemVars(command));
    form.SetTarget(ScriptsOut,scripts.value,true,true,getItemVars(command));
    form.SetTarget(DefFunctionsOut,deffunctions.value,true,true,getItemVars(command));
    form.SetTarget(ImportedQueriesOut,importedqueries.value,true,true,getItemVars(command));
    form.SetTarget(QueryVariablesOut,queryvariables.value,true,false,getItemVars(command));
    form.SetTarget(QueryVariableTypesOut,queryvartypes.value,true,false,getItemVars(command));
    form.SetTarget(MergeDatabasesOut,mergedatabases.value,true,true,getItemVars(command));
    form.SetTarget(TableRelationsOut,tablerelations.value,true,true,getItemVars(command));
    form.SetTarget(QueryRelationsOut,queryrelations.value,true,true,getItemVars(command));
    form.SetTarget(MergeRelationsOut,mergerelations.value,true,false,getItemVars(command));
    form.SetTarget(ForeignKeysOut,foreignkeys.value,true,false,getItemVars(command));

    CDadosCarregados.clearResult(getItemErrorState(command));
    }


  /**
   * Arguments in order: sync number, setting name, setting value, seventeen optional setting
   * expressions, projection. Each optional setting is sent together with a flag saying whether it
   * was given.
   */
  void writeSyncSettings(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The setting name is decoded with the shared key before evaluation; the value is only
    // evaluated.
    String SettingName = evaluateText(CUtil.decode(token.GetNextToken(),CDadosCarregados.decodeKey, true),getItemVars(command));
    String SettingValue = evaluateText(token.GetNextToken(),getItemVars(command));

    //each setting is only sent when its expression is not empty
    String PrjNumberSet = token.GetNextToken();
    String PrjCodeSet = token.GetNextToken();
    String PrjDescriptionSet = token.GetNextToken();
    String ServerIPAddressSet = token.GetNextToken();
    String PortNumberSet = token.GetNextToken();
    String WordSizeSet = token.GetNextToken();
    String ParitySet = token.GetNextToken();
    String FlowControlSet = token.GetNextToken();
    String StopBitsSet = token.GetNextToken();
    String MTUSet = token.GetNextToken();
    String MSSSet = token.GetNextToken();
    String MWSSet = token.GetNextToken();
    String SocketBufferSet = token.GetNextToken();
    String RecvBufferSet = token.GetNextToken();
    String EnbDisNagleSet = token.GetNextToken();
    String KeepAliveSet = token.GetNextToken();
    String LingerSet = token.GetNextToken();
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;

    // Each setting contributes two arguments: true when its raw expression is non-empty, then its
    // evaluated value. The value is evaluated even when the flag is false. Word size, parity, MSS,
    // MWS, keep-alive and linger go through evaluateSimple; all the others go through
    // evaluateText.
    if (!engine.writeSettings(SettingName,SettingValue, !PrjNumberSet.equals(""),evaluateText(PrjNumberSet,getItemVars(command)), !PrjCodeSet.equals(""),evaluateText(PrjCodeSet,getItemVars(command)),
                  !PrjDescriptionSet.equals(""),evaluateText(PrjDescriptionSet,getItemVars(command)),!ServerIPAddressSet.equals(""),evaluateText(ServerIPAddressSet,getItemVars(command)),
                  !PortNumberSet.equals(""),evaluateText(PortNumberSet,getItemVars(command)),
                  !WordSizeSet.equals(""),evaluateSimple(WordSizeSet,getItemVars(command)),!ParitySet.equals(""),evaluateSimple(ParitySet,getItemVars(command)),
                  !FlowControlSet.equals(""),evaluateText(FlowControlSet,getItemVars(command)),!StopBitsSet.equals(""),evaluateText(StopBitsSet,getItemVars(command)),
                  !MTUSet.equals(""),evaluateText(MTUSet,getItemVars(command)),!MSSSet.equals(""),evaluateSimple(MSSSet,getItemVars(command)),
                  !MWSSet.equals(""),evaluateSimple(MWSSet,getItemVars(command)),!SocketBufferSet.equals(""),evaluateText(SocketBufferSet,getItemVars(command)),
                  !RecvBufferSet.equals(""),evaluateText(RecvBufferSet,getItemVars(command)),!EnbDisNagleSet.equals(""),evaluateText(EnbDisNagleSet,getItemVars(command)),
                  !KeepAliveSet.equals(""),evaluateSimple(KeepAliveSet,getItemVars(command)),!LingerSet.equals(""),evaluateSimple(LingerSet,getItemVars(command)),
                  ProjSel))
      {
      // A failed write records the engine's error and returns before the result can be cleared.
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1449;"+engine.errorLocation,command.source);
      return;
      }

    CDadosCarregados.clearResult(getItemErrorState(command));
    }

  /**
   * Arguments in order: sync number, source name, default data, key item, script item,
   * record-count target, projection. A string query is sent, and only the resulting record count
   * is written back.
   */
  void retrieveSyncStringTarget(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String SourceName = evaluateText(CUtil.decode(token.GetNextToken(),CDadosCarregados.decodeKey, true),getItemVars(command));
    String DefaultData = evaluateText(token.GetNextToken(),getItemVars(command));
    String KeyItemName = token.GetNextToken();
    String ScriptItemName = token.GetNextToken();
    String RecordsOut = token.GetNextToken();
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {
      if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    String QueryString;
    String type;
    // With no key item the query comes from the script expression and is sent as type "S".
    // Otherwise the key item's simple evaluation is sent as type "T", and the script item is
    // ignored.
    if (KeyItemName.equals(""))
      {
      QueryString = evaluateText(ScriptItemName,getItemVars(command));
      type = "S";
      }
    else
      {
      QueryString = evaluateSimple(KeyItemName,getItemVars(command));
      type = "T";
      }

    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;
    IntHolder records = new IntHolder(0);

    // The default data is passed along with the query; only the record count comes back through a
    // holder.
    if (!engine.receiveString(SourceName,DefaultData,type,QueryString,records,ProjSel)) 
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1450;"+engine.errorLocation,command.source);
      return;
      }

    // This target is written unconditionally, even when its name is empty.
    form.SetTarget(RecordsOut,CUtil.intToString(records.value),true,false,getItemVars(command));

    CDadosCarregados.clearResult(getItemErrorState(command));
    }


  /**
   * Arguments in order: sync number, parameter expression, value expression, direction, one
   * further evaluated number, projection. The evaluated parameter and value strings are sent
   * together with the direction.
   */
  void applySyncParameters(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String expParameters = evaluateText(token.GetNextToken(),getItemVars(command));
    String expValues = evaluateText(token.GetNextToken(),getItemVars(command));

    // Direction is evaluated, parsed to an int and passed to applyParameters as is.
    int Direction = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));
    CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
         ProjSel = "";
       else
          ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    SyncEngine engine = new SyncEngine(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;

    // Success and failure both go through this single if/else, so there is no early return.
    if (!engine.applyParameters(expParameters,expValues,Direction,ProjSel))
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.600;"+engine.errorLocation,command.source);
    else
      CDadosCarregados.clearResult(getItemErrorState(command));
    }


  /**
   * Arguments in order: sync number, options, instances, wait flag, timeout, output target,
   * projection. The sync configuration row is read and a ServerConnection is asked to start the
   * application, with its output written to the target.
   */
  void startSyncApplication(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String Options = evaluateText(token.GetNextToken(),getItemVars(command));
    String Instances = evaluateText(token.GetNextToken(),getItemVars(command));

    int WaitToEnd = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));
    int Timeout = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String StringOut = token.GetNextToken();

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    DbQuery q = new DbQuery(CDadosCarregados.database);
    // The fourteen columns are read back by position, so getString(0) to getString(13) follow this
    // select list, SYNTIP to SYNENC. The table is qualified with the projection prefix, and the
    // sync number is appended to the query text.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      // On a query error the query is closed here, because the common close at the end is skipped
      // by the return.
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.590",command.source);
      q.freeResults();
      return;
      }
    // Only the first matching row is used; if no row matches, the error is set to -404.
    if (q.moveNext())
      {
      // SYNPAR at index 3 is mapped to a parity word: 2 gives "EVEN", 3 gives "ODD", and anything
      // else, including unparsable text, gives "NONE". This method parses it as a long while the
      // two sibling methods parse it as an int, with the same mapping.
      String BaudRate = CUtil.StringToLong(q.getString(3)) == 2L? "EVEN" : CUtil.StringToLong(q.getString(3)) == 3L?"ODD":"NONE";
      // SYNDTB at index 4 equal to 1 gives 7; every other value gives 8.
      int BytesLength = CUtil.StringToInt(q.getString(4)) == 1?7:8;
      // SYNMPW at index 12 is stored encoded and is decoded with the shared key before it is
      // passed as the key.
      String encryptkey = CUtil.decode(q.getString(12),CDadosCarregados.decodeKey, true);
      // SYNENC at index 13 enables encryption only when it equals 1.
      boolean IsEncrypted = CUtil.StringToInt(q.getString(13)) == 1;
      ServerConnection connector = new ServerConnection();

      StringHolder Output = new StringHolder("");
      // Arguments by position: SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT, SYNTMW as ints or
      // strings, then the key and encryption flag, SYNBDR, the parity word, the byte length,
      // SYNSTB, an empty string, the terminal id and name, the wait flag, the timeout, and options
      // and instances joined by one space. For example, options "-x" and instances "2" are sent as
      // "-x 2".
      int result = connector.startApplication(
                                CUtil.StringToInt(q.getString(0)),
                                CUtil.StringToInt(q.getString(1)),
                                q.getString(10),
                                q.getString(11),
                                CUtil.StringToInt(q.getString(7)),
                                CUtil.StringToInt(q.getString(8)),
                                CUtil.StringToInt(q.getString(9)),
                                encryptkey,
                                IsEncrypted,
                                CUtil.StringToInt(q.getString(2)),
                                BaudRate,
                                BytesLength,
                                CUtil.StringToInt(q.getString(5)),
                                "",
                                CUtil.StringToInt(CDadosCarregados.terminalId),
                                CDadosCarregados.terminalName,
                                WaitToEnd == 1,
                                Timeout,
                                Options + " " + Instances,
                                Output
                                );
      // A zero result is success. Any other value is reported as -206, with the numeric result at
      // the front of the message and the connector's output after the line break.
      if (result==0)
        {
        form.SetTarget(StringOut,Output.value,true,false,getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
        }
      else
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error executing application!\r\n"+Output.value,"1.592",command.source);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.591",command.source);

    // Closing here covers both the found and the not-found branches; only the query-error branch
    // closes earlier.
    q.freeResults();
    }


  /**
   * Arguments in order: sync number, filter, output target, projection. The same configuration row
   * is read as in startSyncApplication, and the running-application list matching the filter is
   * written to the target.
   */
  void listRunningApplications(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String Filter = evaluateText(token.GetNextToken(),getItemVars(command));

    String StringOut = token.GetNextToken();

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    DbQuery q = new DbQuery(CDadosCarregados.database);
    // Same column list and positional reads as in startSyncApplication; only the error locations
    // differ.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.596",command.source);
      q.freeResults();
      return;
      }
    if (q.moveNext())
      {
      String BaudRate = CUtil.StringToInt(q.getString(3)) == 2? "EVEN" : CUtil.StringToInt(q.getString(3)) == 3?"ODD":"NONE";
      int BytesLength = CUtil.StringToInt(q.getString(4)) == 1?7:8;
      String encryptkey = CUtil.decode(q.getString(12),CDadosCarregados.decodeKey, true);
      boolean IsEncrypted = CUtil.StringToInt(q.getString(13)) == 1;
      ServerConnection connector = new ServerConnection();

      StringHolder Output = new StringHolder("");
      // Takes the same leading connection arguments as startApplication, but the filter replaces
      // the wait flag, timeout and options.
      int result = connector.listApplications(
                                CUtil.StringToInt(q.getString(0)),
                                CUtil.StringToInt(q.getString(1)),
                                q.getString(10),
                                q.getString(11),
                                CUtil.StringToInt(q.getString(7)),
                                CUtil.StringToInt(q.getString(8)),
                                CUtil.StringToInt(q.getString(9)),
                                encryptkey,
                                IsEncrypted,
                                CUtil.StringToInt(q.getString(2)),
                                BaudRate,
                                BytesLength,
                                CUtil.StringToInt(q.getString(5)),
                                "",
                                CUtil.StringToInt(CDadosCarregados.terminalId),
                                CDadosCarregados.terminalName,
                                Filter,
                                Output
                                );
      // On a non-zero result the output is still appended to the error message, so whatever text
      // the connector returned is kept.
      if (result==0)
        {
        form.SetTarget(StringOut,Output.value,true,false,getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
        }
      else
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error listing running applications!\r\n"+Output.value,"1.598",command.source);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.597",command.source);

    q.freeResults();
    }


  /**
   * Arguments in order: sync number, instance id, one further evaluated number, projection. The
   * configuration row is read and the given instance is terminated, with only the error state
   * reporting the outcome.
   */
  void terminateSyncApplication(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),tokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String InstanceID = evaluateText(token.GetNextToken(),getItemVars(command));

    CUtil.StringToLong(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.currentProjection))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    DbQuery q = new DbQuery(CDadosCarregados.database);
    // Same configuration query as the two methods above; on failure the query is closed before
    // returning.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.593",command.source);
      q.freeResults();
      return;
      }

    if (q.moveNext())
      {
      String BaudRate = CUtil.StringToInt(q.getString(3)) == 2? "EVEN" : CUtil.StringToInt(q.getString(3)) == 3?"ODD":"NONE";
      int BytesLength = CUtil.StringToInt(q.getString(4)) == 1?7:8;
      String encryptkey = CUtil.decode(q.getString(12),CDadosCarregados.decodeKey, true);
      boolean IsEncrypted = CUtil.StringToInt(q.getString(13)) == 1;
      ServerConnection connector = new ServerConnection();

      StringHolder Output = new StringHolder("");
      // The instance id is passed as evaluated text, in the position where the other two calls
      // pass the filter or timeout and options.
      int result = connector.terminateApplication(
                                CUtil.StringToInt(q.getString(0)),
                                CUtil.StringToInt(q.getString(1)),
                                q.getString(10),
                                q.getString(11),
                                CUtil.StringToInt(q.getString(7)),
                                CUtil.StringToInt(q.getString(8)),
                                CUtil.StringToInt(q.getString(9)),
                                encryptkey,
                                IsEncrypted,
                                CUtil.StringToInt(q.getString(2)),
                                BaudRate,
                                BytesLength,
                                CUtil.StringToInt(q.getString(5)),
                                "",
                                CUtil.StringToInt(CDadosCarregados.terminalId),
                                CDadosCarregados.terminalName,
                                InstanceID,
                                Output
                                );
      // Success writes no target here; the output text is used only to build the failure message.
      if (result==0)
        CDadosCarregados.clearResult(getItemErrorState(command));
      else
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error terminating application!\r\n"+Output.value,"1.595",command.source);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.594",command.source);

    q.freeResults();
    }


  }
