package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProjectTransfer
{

  Context context;

  Handler handler;

  String emptyText = "";

  ProgressDialog2 progressDialog;

  String exportList;

  String importList;

  String syncNumber;

  boolean cancelled;

  int errorCode;

  String errorMessage;

  String errorLocation;

  String statusLine = emptyText;

  String detailLine = emptyText;

  final int LINE_ONE = 1;

  final int LINE_TWO = 2;

  CMyFormDlg form = null;

  ExpressionEvaluator conditionBuilder;

  String newLine;

  char separatorChar;

  String separator;

  char startChar;

  String startMarker;

  char endChar;

  String endMarker;

  boolean alternateEnabled;

  boolean encrypted;

  boolean recordingEnabled;

  String dbDriver;

  String connectTimeout;

  String tntTimeout;

  String waitTimeout;

  String parameter;

  String port;

  String systemTable;

  String dataTable;

  String flexible;

  String serverType;

  String serverAddress;

  String phone;

  String connectionName;

  String userName;

  String password;

  String masterPassword;

  String companyCode;

  int recordCount;

  int syncMode;

  int batchCounter;

  public ProjectTransfer(CMyFormDlg formDialog, Handler uiHandler)
  {
    form = formDialog;
    context = formDialog;
    handler = uiHandler;

    conditionBuilder = new ExpressionEvaluator(form);
    this.newLine = "\r\n";
    this.separatorChar = '\b';
    this.separator = String.valueOf(separatorChar);

    this.startChar = '\u0002';
    this.startMarker = String.valueOf(startChar);

    this.endChar = '\u0003';
    this.endMarker = String.valueOf(endChar);
  }

  public ProjectTransfer(Context appContext, Handler uiHandler)
  {
    context = appContext;
    handler = uiHandler;

    conditionBuilder = new ExpressionEvaluator(form, handler);
    this.newLine = "\r\n";
    this.separatorChar = '\b';
    this.separator = String.valueOf(separatorChar);

    this.startChar = '\u0002';
    this.startMarker = String.valueOf(startChar);

    this.endChar = '\u0003';
    this.endMarker = String.valueOf(endChar);
  }

  // ----------------------------------------------------------------------------
  // Set progress message
  // ----------------------------------------------------------------------------

  public void setLocalMessage(int clearField, String message)
  {
    if (cancelled)
      return;

    if (clearField == LINE_ONE)
      statusLine = message;
    else
      detailLine = message;

    CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
    {
      @Override
      public void refresh()
      { progressDialog.setMessage(statusLine + "\r\n" + "\r\n" + detailLine + "\r\n"); }
    });
  }

  // ----------------------------------------------------------------------------
  // Set progress value
  // ----------------------------------------------------------------------------

  public void setProgressValue(final int value)
  {
    if (cancelled)
      return;

    CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
    {
      @Override
      public void refresh()
      { progressDialog.setProgress(value); }
    });
  }

  // ----------------------------------------------------------------------------
  // This function performs all necessary steps of the synchronization process
  // ----------------------------------------------------------------------------

  int synchronize(String syncPath, String id)
  {
    int threadCode = 0;

    errorCode = 0;
    errorMessage = "";
    errorLocation = "";

    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(true, handler, new Refreshable()
      {
        @Override
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setTitle("Synchronization");
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    errorCode = 0;
    errorMessage = "";
    errorLocation = "";

    setLocalMessage(LINE_ONE, "");
    setLocalMessage(LINE_TWO, "");

    if (syncMode == 2)
    {
      // Direct client-server synchronization
      runDirectSync(syncPath);
    } else
    {
      // Export files to send to the server
      runExportFlow(syncPath, id);
    }

    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        @Override
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    return threadCode;
  }

  // ----------------------------------------------------------------------------
  // Create a file with the changed records of a table
  // ----------------------------------------------------------------------------

  boolean exportTableChanges(String table, String transaction)
  {
    int batchCounter, colCount, colPos;
    String tablePrefix, sql, outStr, value, recordTotal;
    String columnSeparator = String.valueOf('\u0004');
    FileOutputStream outFile;
    IntHolder typeIn = new IntHolder(0);
    IntHolder portIn = new IntHolder(0);
    IntHolder timeoutIn = new IntHolder(0);
    StringHolder provIn = new StringHolder("");
    StringHolder dsnIn = new StringHolder("");
    StringHolder addrIn = new StringHolder("");
    StringHolder userIn = new StringHolder("");
    StringHolder pwdIn = new StringHolder("");
    StringHolder serverIn = new StringHolder("");
    StringHolder recIn = new StringHolder("");

    SqliteResultSet mainQuery = new SqliteResultSet(CDadosCarregados.mainDb);
    SqliteResultSet recordQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
    SqliteResultSet updateQuery = new SqliteResultSet(CDadosCarregados.remoteDb);

    // Open export file
    CDadosCarregados.remotePassword = CDadosCarregados.dataFolder + "\\ToPC\\" + CDadosCarregados.serverPort
        + ".KDF";
    CDadosCarregados.remotePassword = CUtil.toForwardSlashes(CDadosCarregados.remotePassword);

    try
    {
      outFile = new FileOutputStream(CDadosCarregados.remotePassword, true);
    } catch (Exception e)
    {
      errorCode = -503;
      errorMessage = "Error creating export file! Error opening file!" + "\r\n" + e.getMessage();
      errorLocation = "3.10";
      mainQuery.freeResults();
      recordQuery.freeResults();
      updateQuery.freeResults();
      return false;
    }

    // Find the table prefix
    tablePrefix = DatabaseConnection.findTablePrefix(table);

    // Get the fields in the MFTBC table
    sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, "
        + "ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH, TBCTYP, TBCORD, TBCCOL, TBCKEY, "
        + "TBCIMK, TBCTPC From " + tablePrefix + "MFTBC, " + tablePrefix + "MFTAB, " + tablePrefix
        + "MFODB " + "Where TABTAB = '" + table + "' And " + "TBCIDO = TABIDO And "
        + "(TBCTPC=1 Or TBCKEY=1) And " + "TABIDP=ODBIDP Order By TBCORD Asc";

    if (!mainQuery.executeSql(sql))
    {
      // Close export file
      try
      {
        outFile.close();
      } catch (Exception e)
      {
      }
      errorCode = -409;
      errorMessage = "Error creating export file! Error reading the columns from the table "
          + table;
      errorLocation = "3.11";
      mainQuery.freeResults();
      recordQuery.freeResults();
      updateQuery.freeResults();
      return false;
    }

    colCount = mainQuery.getRowCount();

    if (colCount > 0)
    {
      int[] columnTypes = new int[colCount];
      String[] inputMasks = new String[colCount];

      mainQuery.moveFirst();

      // -----------------------------------------
      // Write the record to the export file
      // 1st Line
      // -----------------------------------------

      // Get the connection parameters
      typeIn.value = CUtil.StringToInt(mainQuery.getString(0));

      // Convert the connection parameters to their actual types
      CDadosCarregados.DatabaseType ct;

      if (typeIn.value == 2)
      {
        ct = CDadosCarregados.DatabaseType.OLEDB;
      } else if (typeIn.value == 3)
      {
        ct = CDadosCarregados.DatabaseType.SQLITE;
      } else
      {
        ct = CDadosCarregados.DatabaseType.ODBC;
      }

      if (ct == CDadosCarregados.DatabaseType.OLEDB)
      {
        provIn.value = mainQuery.getString(1);
        userIn.value = mainQuery.getString(2);
        serverIn.value = mainQuery.getString(3);
        pwdIn.value = mainQuery.getString(4);
        portIn.value = CUtil.StringToInt(mainQuery.getString(5));
        timeoutIn.value = CUtil.StringToInt(mainQuery.getString(6));
        addrIn.value = mainQuery.getString(7);
      } else
      {
        dsnIn.value = mainQuery.getString(1);
        userIn.value = mainQuery.getString(2);
        serverIn.value = mainQuery.getString(3);
        pwdIn.value = mainQuery.getString(4);
      }

      // Build the 1st line of the export file
      outStr = startMarker + "T" + separator + table + separator
          + transaction + separator + CUtil.intToString(ct.ordinal());

      if (ct == CDadosCarregados.DatabaseType.OLEDB)
      {
        outStr = outStr + separator + CUtil.intToString(portIn.value) + separator + provIn.value
            + separator + CUtil.intToString(timeoutIn.value) + separator + userIn.value + separator
            + serverIn.value + separator + pwdIn.value + separator + addrIn.value;
      } else
      {
        outStr = outStr + separator + dsnIn.value + separator + userIn.value + separator + serverIn.value
            + separator + pwdIn.value;
      }

      outStr = outStr + separator + mainQuery.getString(11) + separator + mainQuery.getString(13)
          + separator + mainQuery.getString(12) + separator + CUtil.intToString(mainQuery.getRowCount());

      // -----------------------------------------
      // Write the record to the export file
      // Other lines (field definitions)
      // -----------------------------------------

      colPos = 0;
      recIn.value = "Select _ROWID_";

      while (!mainQuery.isAtEnd())
      {
        // Append the fields to the SQL command
        recIn.value += ", " + "\"" + mainQuery.getString(17) + "\"";

        columnTypes[colPos] = CUtil.StringToInt(mainQuery.getString(15));
        inputMasks[colPos] = mainQuery.getString(19);

        // Append the field definition to the export file
        outStr = outStr + separator + mainQuery.getString(17) + columnSeparator
            + mainQuery.getString(15) + columnSeparator + mainQuery.getString(18) + columnSeparator
            + mainQuery.getString(20);

        colPos++;
        mainQuery.moveNext();
      }

      recIn.value += ", M_SYN From " + "\"" + table + "\"" + " Where M_SYN = 'N'";

      // Close the 1st line
      outStr += endMarker + newLine;

      // Write the 1st line to the export file
      if (!writeToStream(outFile, outStr))
      {
        // Close export file
        try
        {
          outFile.close();
        } catch (Exception e)
        {
        }
        errorCode = -508;
        errorMessage = "Error creating export file! Error writing data to file :"
            + CDadosCarregados.remotePassword;
        errorLocation = "3.13";
        mainQuery.freeResults();
        recordQuery.freeResults();
        updateQuery.freeResults();
        return false;
      }

      // ----------------------------------------------------
      // Get the records to export and write them to the file
      // ----------------------------------------------------

      if (!recordQuery.executeSql(recIn.value))
      {
        // Close export file
        try
        {
          outFile.close();
        } catch (Exception e)
        {
        }
        errorCode = -103;
        errorMessage = "Error creating export file! Error reading the records from the table "
            + table;
        errorLocation = "3.14";
        mainQuery.freeResults();
        recordQuery.freeResults();
        updateQuery.freeResults();
        return false;
      }

      recordCount = 0;
      recordTotal = CUtil.intToString(recordQuery.getRowCount());

      if (!updateQuery.beginTransaction("_ZK_CriaFichEnv_KZ_"))
      {
        // Close export file
        try
        {
          outFile.close();
        } catch (Exception e)
        {
        }
        errorCode = -105;
        errorMessage = "Error creating export file! Error in begin transaction!\r\n"
            + updateQuery.lastError;
        errorLocation = "3.15";
        mainQuery.freeResults();
        recordQuery.freeResults();
        updateQuery.freeResults();
        return false;
      }

      recordQuery.moveFirst();

      outStr = "";

      // Records are written and committed in batches of 100
      while (true)
      {
        batchCounter = 0;
        do
        {
          if (recordQuery.isAtEnd())
          {
            // Write the remaining records to the export file
            if (!outStr.equals("") && !writeToStream(outFile, outStr))
            {
              // Close export file
              try
              {
                outFile.close();
              } catch (Exception e)
              {
              }
              errorCode = -508;
              errorMessage = "Error creating export file! Error writing data to file :"
                  + CDadosCarregados.remotePassword;
              errorLocation = "3.20";
              updateQuery.rollbackTransaction("_ZK_CriaFichEnv_KZ_");
              mainQuery.freeResults();
              recordQuery.freeResults();
              updateQuery.freeResults();
              return false;
            }

            // Commit the changes to the source table
            if (!updateQuery.commitTransaction("_ZK_CriaFichEnv_KZ_"))
            {
              // Close export file
              try
              {
                outFile.close();
              } catch (Exception e)
              {
              }
              errorCode = -106;
              errorMessage = "Error creating export file! Error in commit transaction!\r\n"
                  + updateQuery.lastError;
              errorLocation = "3.21";
              mainQuery.freeResults();
              recordQuery.freeResults();
              updateQuery.freeResults();
              return false;
            }

            // Close export file
            try
            {
              outFile.close();
            } catch (Exception e)
            {
              errorCode = -504;
              errorMessage = "Error creating export file! Error closing file!\r\n" + e.getMessage();
              errorLocation = "3.22";
              mainQuery.freeResults();
              recordQuery.freeResults();
              updateQuery.freeResults();
              return false;
            }

            mainQuery.freeResults();
            recordQuery.freeResults();
            updateQuery.freeResults();
            return true;
          }

          outStr = outStr + startMarker + "A" + separator + table;

          // Write the record
          for (colPos = 0; colPos < colCount; colPos++)
          {
            value = recordQuery.getString(colPos + 1);
            if (value.equals("") && (columnTypes[colPos] == 2 || columnTypes[colPos] == 3))
            {
              outStr = outStr + separator + "0";
            } else
            {
              if (columnTypes[colPos] == 4)
                value = CUtil.formatDateByPattern(value, inputMasks[colPos]);
              else if (columnTypes[colPos] == 5)
                value = CUtil.formatDateTimeByPattern(value, inputMasks[colPos]);
              else if (columnTypes[colPos] == 6)
                value = CUtil.formatDateTimeByPattern(value, inputMasks[colPos]);

              outStr = outStr + separator + value;
            }
          }
          outStr += endMarker + newLine;

          // Mark the record as exported
          sql = "Update " + "\"" + table + "\"" + " Set M_SYN = 'Y' Where _ROWID_ = "
              + recordQuery.getString(0);

          if ((!updateQuery.executeSql(sql)))
          {
            // Close export file
            try
            {
              outFile.close();
            } catch (Exception e)
            {
            }
            updateQuery.rollbackTransaction("_ZK_CriaFichEnv_KZ_");
            errorCode = -103;
            errorMessage = "Error creating export file! Error updating a record from the table "
                + table;
            errorLocation = "3.16";
            mainQuery.freeResults();
            recordQuery.freeResults();
            updateQuery.freeResults();
            return false;
          }
          recordCount += 1;
          if (!cancelled)
            setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount) + " / " + recordTotal);

          recordQuery.moveNext();
        } while (++batchCounter < 100);

        // Write the records to the export file
        if (!writeToStream(outFile, outStr))
        {
          // Close export file
          try
          {
            outFile.close();
          } catch (Exception e)
          {
          }
          updateQuery.rollbackTransaction("_ZK_CriaFichEnv_KZ_");
          errorCode = -508;
          errorMessage = "Error creating export file! Error writing data to file :"
              + CDadosCarregados.remotePassword;
          errorLocation = "3.17";
          mainQuery.freeResults();
          recordQuery.freeResults();
          updateQuery.freeResults();
          return false;
        }

        // Commit the changes to the source table
        if (!updateQuery.commitTransaction("_ZK_CriaFichEnv_KZ_"))
        {
          // Close export file
          try
          {
            outFile.close();
          } catch (Exception e)
          {
          }
          errorCode = -106;
          errorMessage = "Error creating export file! Error in commit transaction!\r\n"
              + updateQuery.lastError;
          errorLocation = "3.18";
          mainQuery.freeResults();
          recordQuery.freeResults();
          updateQuery.freeResults();
          return false;
        }

        if (!updateQuery.beginTransaction("_ZK_CriaFichEnv_KZ_"))
        {
          // Close export file
          try
          {
            outFile.close();
          } catch (Exception e)
          {
          }
          errorCode = -105;
          errorMessage = "Error creating export file! Error in begin transaction!\r\n"
              + updateQuery.lastError;
          errorLocation = "3.19";
          mainQuery.freeResults();
          recordQuery.freeResults();
          updateQuery.freeResults();
          return false;
        }
        outStr = "";
      }
    }

    // Close export file
    try
    {
      outFile.close();
    } catch (Exception e)
    {
      errorCode = -504;
      errorMessage = "Error creating export file! Error closing file!\r\n" + e.getMessage();
      errorLocation = "3.12";
      mainQuery.freeResults();
      recordQuery.freeResults();
      updateQuery.freeResults();
      return false;
    }

    mainQuery.freeResults();
    recordQuery.freeResults();
    updateQuery.freeResults();
    return true;
  }

  // ----------------------------------------------------------------------------
  // Write a string to an output stream
  // Return true if ok
  // ----------------------------------------------------------------------------

  boolean writeToStream(FileOutputStream outStream, String str)
  {
    byte[] str2;

    try
    {
      str2 = CUtil.toUtf8Bytes(str);
      outStream.write(str2);
      outStream.flush();
    } catch (Exception e)
    {
      return false;
    }
    return true;
  }

  // ----------------------------------------------------------------------------
  // Send files to the server
  // Return true if ok
  // ----------------------------------------------------------------------------

  boolean sendToServer(String id)
  {
    int serverResponse;
    String record, terminal;

    record = (recordingEnabled ? "1" : "0");

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.23";
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, id);

    serverResponse = syncConnection.synchronize(CUtil.StringToInt(record));

    errorMessage = syncConnection.lastError;

    if (serverType.equals("3"))
      disconnect();

    // Move the transferred files to their folders
    moveIncomingFiles();

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.24";
    return false;
  }

  // ----------------------------------------------------------------------------
  // Read synchronization configuration
  // Return true if ok
  // ----------------------------------------------------------------------------

  boolean readSyncConfig(String syncPath)
  {
    String query;
    SqliteResultSet sqlData;

    query = "Select " + "SYNTIP, " + "SYNPRT, " + "SYNBDR, " + "SYNPAR, " + "SYNDTB, " + "SYNSTB, "
        + "SYNFLX, " + "SYNTMO, " + "SYNTNT, " + "SYNTMW, " + "SYNREC, " + "SYNALT, " + "SYNNOM, "
        + "SYNSRV, " + "SYNTEL, " + "SYNUSR, " + "SYNPWD, " + "SYNMPW, " + "SYNCMG, " + "SYNENC "
        + "From " + syncPath + "MFSYN " + "Where SYNNUM = " + syncNumber;

    sqlData = new SqliteResultSet(CDadosCarregados.mainDb);

    if (!sqlData.executeSql(query))
    {
      errorCode = -403;
      errorMessage = "Error reading synchronization configuration!";
      errorLocation = "3.3";
      sqlData.freeResults();
      return false;
    }

    sqlData.moveFirst();
    if (sqlData.isAtEnd())
    {
      errorCode = -404;
      errorMessage = "Error reading synchronization configuration!";
      errorLocation = "3.4";
      sqlData.freeResults();
      return false;
    }

    serverType = sqlData.getString(0);
    port = sqlData.getString(1);
    dbDriver = sqlData.getString(2);
    parameter = sqlData.getString(3);
    dataTable = sqlData.getString(4);
    systemTable = sqlData.getString(5);
    flexible = sqlData.getString(6);
    connectTimeout = sqlData.getString(7);
    tntTimeout = sqlData.getString(8);
    waitTimeout = sqlData.getString(9);
    recordingEnabled = !sqlData.getString(10).toUpperCase().equals("N");
    alternateEnabled = sqlData.getString(11).toUpperCase().equals("S");
    connectionName = sqlData.getString(12);
    serverAddress = sqlData.getString(13);
    phone = sqlData.getString(14);
    userName = sqlData.getString(15);
    password = CUtil.decryptText(sqlData.getString(16), CDadosCarregados.lastHost, true);
    masterPassword = CUtil.decryptText(sqlData.getString(17), CDadosCarregados.lastHost, true);
    companyCode = sqlData.getString(18);
    encrypted = (CUtil.StringToInt(sqlData.getString(19)) == 1) ? true : false;

    // Empty values are replaced by an empty quoted string
    if (serverType.equals(""))
      serverType = "\"\"";
    if (port.equals(""))
      port = "\"\"";
    if (dbDriver.equals(""))
      dbDriver = "\"\"";
    if (parameter.equals(""))
      parameter = "\"\"";
    if (dataTable.equals(""))
      dataTable = "\"\"";
    if (systemTable.equals(""))
      systemTable = "\"\"";
    if (flexible.equals(""))
      flexible = "\"\"";
    if (connectTimeout.equals(""))
      connectTimeout = "\"\"";
    if (tntTimeout.equals(""))
      tntTimeout = "\"\"";
    if (waitTimeout.equals(""))
      waitTimeout = "\"\"";
    if (serverAddress.equals(""))
      serverAddress = "\"\"";
    if (phone.equals(""))
      phone = "\"\"";

    sqlData.freeResults();
    return true;
  }

  // ----------------------------------------------------------------------------
  // Enlarge a byte buffer, keeping its contents
  // ----------------------------------------------------------------------------

  void growByteArray(final ByteArrayHolder buff, final IntHolder buffSize, int newSize)
  {
    int size = (buffSize.value + 1000) * 2;
    if (size < newSize)
      size = newSize + 1000;

    final byte[] buff2 = new byte[size];
    System.arraycopy(buff.bytes, 0, buff2, 0, buffSize.value);
    buff.bytes = buff2;
    buffSize.value = size;
  }

  // ----------------------------------------------------------------------------
  // Enlarge a char buffer, keeping its contents
  // ----------------------------------------------------------------------------

  void growCharArray(final CharArrayHolder buff, final IntHolder buffSize, int newSize)
  {
    int size = (buffSize.value + 1000) * 2;
    if (size < newSize)
      size = newSize + 1000;

    final char[] buff2 = new char[size];
    System.arraycopy(buff.chars, 0, buff2, 0, buffSize.value);
    buff.chars = buff2;
    buffSize.value = size;
  }

  // ----------------------------------------------------------------------------
  // Read a value up to the next separator or end marker
  // ----------------------------------------------------------------------------

  boolean readRecordValue(TextFileReader fileReader, ByteArrayHolder buff, IntHolder buffSize,
      StringHolder output)
  {
    ByteHolder byte2 = new ByteHolder((byte) 0);
    int buffPos = 0;

    while (true)
    {
      // expand buffer ?
      if (buffPos >= buffSize.value)
        growByteArray(buff, buffSize, buffPos);

      // Read a character from the input file
      if (!fileReader.readByte(byte2))
        return false;

      buff.bytes[buffPos] = byte2.value;

      if ((byte2.value == separatorChar) || (byte2.value == endChar))
      {
        // Build the value without the trailing separator or end marker
        output.value = CUtil.decodeUtf8WithBom(buff.bytes, buffPos);
        return true;
      }
      buffPos++;
    }
  }

  // ----------------------------------------------------------------------------
  // Import a file with database modifications
  // Return true if ok
  // ----------------------------------------------------------------------------

  boolean importSyncFile()
  {
    String columnList;
    int[] columnTypes;
    String[] inputMasks;
    int colCount;
    int columnIndex;
    int recordValuesPos;

    CharHolder chr;
    CharHolder opChr;
    StringHolder recordOperation;
    String tableName;
    char[] recordValues;
    IntHolder recordValuesSize;
    StringHolder fieldValue;
    ByteArrayHolder buff;
    IntHolder buffSize;
    TextFileReader fileReader;
    SqliteResultSet recordQuery;
    SqliteResultSet mainQuery;
    String tablePrefix;
    String sql;

    recordCount = 0;

    fileReader = new TextFileReader(10000);

    // Open the import file
    CDadosCarregados.remoteHost = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\"
        + CDadosCarregados.serverPort + ".KDF");
    CDadosCarregados.remoteUser = "";

    // Nothing to import
    if (!fileReader.openWithBom(CDadosCarregados.remoteHost))
      return true;

    chr = new CharHolder(' ');
    opChr = new CharHolder(' ');
    recordOperation = new StringHolder("");
    recordValues = new char[10000];
    recordValuesSize = new IntHolder(10000);
    fieldValue = new StringHolder("");
    buff = new ByteArrayHolder(new byte[1000]);
    buffSize = new IntHolder(1000);

    // One query for the records (inside the transaction) and one for the table definitions
    recordQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
    mainQuery = new SqliteResultSet(CDadosCarregados.mainDb);

    if (!recordQuery.beginTransaction("_ZK_LeFichSinc_KZ_"))
    {
      errorCode = -105;
      errorMessage = "Error reading synchronization file! Error in begin transaction!\r\n"
          + recordQuery.lastError;
      errorLocation = "3.25";
      recordQuery.freeResults();
      mainQuery.freeResults();
      return false;
    }

    batchCounter = 0;
    columnList = "";
    columnTypes = null;
    inputMasks = null;
    colCount = 0;
    tableName = "";

    // Read the file
    while (true)
    {
      batchCounter += 1;

      if (batchCounter >= 23)
      {
        CUtil.resetIdleTimer(CDadosCarregados.formDialog);
        if (!cancelled)
          setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));
        batchCounter = 0;
      }

      // Read the start marker
      if (!fileReader.readChar(chr))
        break;

      while (chr.value != startChar)
      {
        if (!fileReader.readChar(chr))
        {
          if (!cancelled)
            setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

          // Close import file
          fileReader.close2();

          // Commit transaction
          if (!recordQuery.commitTransaction("_ZK_LeFichSinc_KZ_"))
          {
            errorCode = -106;
            errorMessage = "Error reading synchronization file! Error in commit transaction!\r\n"
                + recordQuery.lastError;
            errorLocation = "3.26";
            recordQuery.freeResults();
            mainQuery.freeResults();
            return false;
          }
          recordQuery.freeResults();
          mainQuery.freeResults();
          return true;
        }
      }

      // Read the operation code
      if (!fileReader.readChar(opChr))
      {
        if (!cancelled)
          setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

        // Close import file
        fileReader.close2();

        recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
        errorCode = -507;
        errorMessage = "Error reading synchronization file! Unable to read record operation!";
        errorLocation = "3.27";
        recordQuery.freeResults();
        mainQuery.freeResults();
        return false;
      }

      // Read character (it must be a separator)
      if (!fileReader.readChar(chr))
      {
        if (!cancelled)
          setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

        // Close import file
        fileReader.close2();

        recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
        errorCode = -507;
        errorMessage = "Error reading synchronization file! Unable to read separator between the operation and the table name.";
        errorLocation = "3.28";
        recordQuery.freeResults();
        mainQuery.freeResults();
        return false;
      }

      if (chr.value == separatorChar)
      {
        // Read the table name
        if (!readRecordValue(fileReader, buff, buffSize, recordOperation))
        {
          if (!cancelled)
            setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

          // Close import file
          fileReader.close2();

          recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
          errorCode = -507;
          errorMessage = "Error reading synchronization file! Unable to read name of the table.";
          errorLocation = "3.29";
          recordQuery.freeResults();
          mainQuery.freeResults();
          return false;
        }

        if ((opChr.value == 'A') || (opChr.value == 'a'))
        {
          // First record of a table
          if (!tableName.equalsIgnoreCase(recordOperation.value))
          {
            if (!cancelled)
              setLocalMessage(LINE_ONE, "Importing " + recordOperation.value);

            // Find the table prefix
            tablePrefix = DatabaseConnection.findTablePrefix(recordOperation.value);

            // Get the fields in the MFTBC table
            sql = "Select TBCTYP, TBCCOL, TBCKEY, TBCORD, TBCMSK From " + tablePrefix + "MFTBC, "
                + tablePrefix + "MFTAB " + "Where TABTAB = '" + recordOperation.value + "' And "
                + "TBCIDO = TABIDO And " + "TBCTPD=1 " + "Order By TBCORD Asc";

            if (!mainQuery.executeSql(sql))
            {
              if (!cancelled)
                setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

              // Close import file
              fileReader.close2();

              recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
              errorCode = -408;
              errorMessage = "Error reading synchronization file! Error reading the fields from the table "
                  + recordOperation.value;
              errorLocation = "3.30";
              recordQuery.freeResults();
              mainQuery.freeResults();
              return false;
            }

            colCount = mainQuery.getRowCount();
            columnTypes = new int[colCount];
            inputMasks = new String[colCount];
            mainQuery.moveFirst();

            columnList = "(";
            columnIndex = 0;

            while (!mainQuery.isAtEnd())
            {
              // Append the field to the SQL command
              columnList += "\"" + mainQuery.getString(1) + "\"" + ", ";
              columnTypes[columnIndex] = CUtil.StringToInt(mainQuery.getString(0));
              inputMasks[columnIndex] = mainQuery.getString(4);

              columnIndex++;
              mainQuery.moveNext();
            }
            columnList += "M_SYN" + ")";

            tableName = recordOperation.value;
          }

          // Build the record values string
          recordValues[0] = '(';
          fieldValue.value = "";
          recordValuesPos = 1;

          // For each field in the table
          for (columnIndex = 0; columnIndex < colCount; columnIndex++)
          {
            // Read one field value
            fieldValue.value = "";
            if (!readRecordValue(fileReader, buff, buffSize, fieldValue))
            {
              if (!cancelled)
                setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

              // Close import file
              fileReader.close2();

              recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
              errorCode = -507;
              errorMessage = "Error reading synchronization file! Unable to read the values of the fields.";
              errorLocation = "3.31";
              recordQuery.freeResults();
              mainQuery.freeResults();
              return false;
            }

            if ((columnTypes[columnIndex] != 1) && (columnTypes[columnIndex] != 4)
                && (columnTypes[columnIndex] != 5) && (columnTypes[columnIndex] != 6))
            {
              // Numbers: prefix with zero if empty or starting with a decimal point
              if (fieldValue.value.equals(""))
              {
                fieldValue.value = "0";
              } else if (CUtil.leftSubstring(fieldValue.value, 1).equals("."))
              {
                fieldValue.value = "0" + fieldValue.value;
              }

              // expand buffer ?
              if ((fieldValue.value.length() + recordValuesPos) > (recordValuesSize.value - 20))
              {
                CharArrayHolder holder = new CharArrayHolder(recordValues);
                growCharArray(holder, recordValuesSize, fieldValue.value.length() + recordValuesPos);
                recordValues = holder.chars;
              }

              fieldValue.value.getChars(0, fieldValue.value.length(), recordValues, recordValuesPos);
              recordValuesPos += fieldValue.value.length();
              recordValues[recordValuesPos] = ',';
            } else
            {
              // Double the apostrophes within the values
              fieldValue.value = fieldValue.value.replace("'", "''");

              if (columnTypes[columnIndex] == 4)
                fieldValue.value = CUtil.parseDateByPattern(fieldValue.value, inputMasks[columnIndex]);
              else if (columnTypes[columnIndex] == 5)
                fieldValue.value = CUtil.parseTimeByPattern(fieldValue.value, inputMasks[columnIndex]);
              else if (columnTypes[columnIndex] == 6)
                fieldValue.value = CUtil.parseDateTimeByPattern(fieldValue.value,
                    inputMasks[columnIndex]);

              // expand buffer ?
              if ((fieldValue.value.length() + recordValuesPos) > (recordValuesSize.value - 20))
              {
                CharArrayHolder holder = new CharArrayHolder(recordValues);
                growCharArray(holder, recordValuesSize, fieldValue.value.length() + recordValuesPos);
                recordValues = holder.chars;
              }

              // Surround with quotes
              recordValues[recordValuesPos] = '\'';
              recordValuesPos++;
              fieldValue.value.getChars(0, fieldValue.value.length(), recordValues, recordValuesPos);
              recordValuesPos += fieldValue.value.length();
              recordValues[recordValuesPos] = '\'';
              recordValuesPos++;
              recordValues[recordValuesPos] = ',';
            }

            recordValuesPos++;
          }

          // Set the synchronized flag
          recordValues[recordValuesPos] = '\'';
          recordValuesPos++;
          recordValues[recordValuesPos] = 'Y';
          recordValuesPos++;
          recordValues[recordValuesPos] = '\'';
          recordValuesPos++;
          recordValues[recordValuesPos] = ')';
          recordValuesPos++;

          // Insert the new record
          if (!insertRecord(CDadosCarregados.serverPort, recordOperation.value,
              String.valueOf(recordValues, 0, recordValuesPos), columnList, recordQuery))
          {
            errorCode = -103;
            errorMessage = "Error reading synchronization file! Error inserting new record in database"
                + "\r\n" + recordQuery.lastError;
            errorLocation = "3.32";

            if (!cancelled)
              setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

            // Close import file
            fileReader.close2();

            recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
            recordQuery.freeResults();
            mainQuery.freeResults();
            return false;
          }

          recordCount += 1;
          continue;
        }

        if ((opChr.value == 'K') || (opChr.value == 'k'))
        {
          // Delete all records of the table
          if (!deleteTableRows(CDadosCarregados.serverPort, recordOperation.value, recordQuery))
          {
            errorCode = -103;
            errorMessage = "Error reading synchronization file! Error delleting all records from table "
                + recordOperation.value + "\r\n" + recordQuery.lastError;
            errorLocation = "3.33";

            if (!cancelled)
              setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

            // Close import file
            fileReader.close2();

            recordQuery.rollbackTransaction("_ZK_LeFichSinc_KZ_");
            recordQuery.freeResults();
            mainQuery.freeResults();
            return false;
          }

          recordCount += 1;
        }
      }
    }

    if (!cancelled)
      setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));

    // Close import file
    fileReader.close2();

    // Commit transaction
    if (!recordQuery.commitTransaction("_ZK_LeFichSinc_KZ_"))
    {
      errorCode = -106;
      errorMessage = "Error reading synchronization file! Error in commit transaction!\r\n"
          + recordQuery.lastError;
      errorLocation = "3.34";
      recordQuery.freeResults();
      mainQuery.freeResults();
      return false;
    }
    recordQuery.freeResults();
    mainQuery.freeResults();
    return true;
  }

  // ----------------------------------------------------------------------------
  // Insert a record
  // ----------------------------------------------------------------------------

  boolean insertRecord(String idProject, String tableName, String recordValues,
      String columnList, SqliteResultSet localDbQuery)
  {
    // Insert or Replace overwrites records with duplicate keys
    return localDbQuery.executeSql("Insert Or Replace Into " + "\"" + tableName + "\"" + " "
        + columnList + " Values" + recordValues);
  }

  // ----------------------------------------------------------------------------
  // Delete temporary files generated in this operation
  // ----------------------------------------------------------------------------

  void deleteTempFiles()
  {
    String fileName = CDadosCarregados.dataFolder + "\\ToPC\\" + CDadosCarregados.serverPort + ".KDD";

    // Convert all backward slashes into forward slashes to file path
    fileName = CUtil.toForwardSlashes(fileName);

    final File file = new File(fileName);
    file.delete();
  }

  // ----------------------------------------------------------------------------
  // Create the parameter files for the server
  // ----------------------------------------------------------------------------

  boolean createParameterFile(String importList)
  {
    String fileName;
    FileOutputStream outFile;
    String str;
    byte[] array;
    String tablePrefix, sql;
    IntHolder typeIn = new IntHolder(0);
    IntHolder portIn = new IntHolder(0);
    IntHolder timeoutIn = new IntHolder(0);
    StringHolder provOut = new StringHolder("");
    StringHolder addrOut = new StringHolder("");
    StringHolder userOut = new StringHolder("");
    StringHolder pwdOut = new StringHolder("");
    StringHolder serverOut = new StringHolder("");
    StringHolder recOut = new StringHolder("");
    SqliteResultSet sqlData;
    String tokenSeparator;

    // -----------------------------------------------------------------------------------------------------
    // Create the file with the project name
    // -----------------------------------------------------------------------------------------------------

    fileName = CDadosCarregados.dataFolder + "\\ToPC\\KDriverProject.KDR";

    // Convert all backward slashes into forward slashes to file path
    fileName = CUtil.toForwardSlashes(fileName);

    try
    {
      outFile = new FileOutputStream(fileName, false);
    } catch (Exception e)
    {
      errorCode = -503;
      errorMessage = "Error creating parameter file! Unable to open file!" + "\r\n" + e.getMessage();
      errorLocation = "3.5";
      return false;
    }

    str = CDadosCarregados.serverPort;
    array = CUtil.toUtf8Bytes(str);

    try
    {
      outFile.write(array);
    } catch (Exception e)
    {
      errorCode = -508;
      errorMessage = "Error creating parameter file! Error writing to file!" + "\r\n" + e.getMessage();
      errorLocation = "3.96";
      try
      {
        outFile.close();
      } catch (Exception e2)
      {
      }
      return false;
    }

    // Close the file
    try
    {
      outFile.close();
    } catch (Exception e2)
    {
    }

    // -----------------------------------------------------------------------------------------------------
    // Create the file to send to the server with the tables to synchronize
    // -----------------------------------------------------------------------------------------------------

    fileName = CDadosCarregados.dataFolder + "\\ToPC\\" + CDadosCarregados.serverPort + ".KDD";

    // Convert all backward slashes into forward slashes to file path
    fileName = CUtil.toForwardSlashes(fileName);

    try
    {
      outFile = new FileOutputStream(fileName, false);
    } catch (Exception e)
    {
      errorCode = -503;
      errorMessage = "Error creating parameter file! Unable to open file!" + "\r\n" + e.getMessage();
      errorLocation = "3.6";
      return false;
    }

    sqlData = new SqliteResultSet(CDadosCarregados.mainDb);

    tokenSeparator = String.valueOf('\u0004');

    CMyToken tokenizer = new CMyToken(this.importList, tokenSeparator);

    while (tokenizer.HasTokens())
    {
      String separator2 = String.valueOf('\u0005');
      CMyToken token2 = new CMyToken(tokenizer.GetNextToken(), separator2);
      final String tableName = token2.GetNextToken();
      final String transaction = token2.GetNextToken();
      String useFilter = token2.GetNextToken();

      if (!tableName.equals(""))
      {
        tablePrefix = DatabaseConnection.findTablePrefix(tableName);

        sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, "
            + "ODBNLO, ODBPRF, ODBPTH, TABFLT, TABFVR From " + tablePrefix + "MFTAB, " + tablePrefix + "MFODB "
            + "Where TABTAB = " + "'" + tableName + "'" + " And TABIDP = ODBIDP";

        if (!sqlData.executeSql(sql))
        {
          errorCode = -406;
          errorMessage = "Error reading the tables from the Data Base!";
          errorLocation = "3.1";
          try
          {
            outFile.close();
          } catch (Exception e2)
          {
          }
          sqlData.freeResults();
          return false;
        }

        // Move to the first record
        sqlData.moveFirst();
        if (sqlData.isAtEnd())
        {
          // Fatal error
          errorCode = -407;
          errorMessage = "Error reading the tables from the Data Base!";
          errorLocation = "3.2";
          try
          {
            outFile.close();
          } catch (Exception e2)
          {
          }
          sqlData.freeResults();
          return false;
        }

        // Get the connection parameters
        typeIn.value = CUtil.StringToInt(sqlData.getString(0));

        // Convert the connection parameters to their actual types
        CDadosCarregados.DatabaseType ct;
        if (typeIn.value == 2)
        {
          ct = CDadosCarregados.DatabaseType.OLEDB;
        } else if (typeIn.value == 3)
        {
          ct = CDadosCarregados.DatabaseType.SQLITE;
        } else
        {
          ct = CDadosCarregados.DatabaseType.ODBC;
        }

        if (ct == CDadosCarregados.DatabaseType.OLEDB)
        {
          provOut.value = sqlData.getString(1);
          userOut.value = sqlData.getString(2);
          serverOut.value = sqlData.getString(3);
          pwdOut.value = sqlData.getString(4);
          portIn.value = CUtil.StringToInt(sqlData.getString(5));
          timeoutIn.value = CUtil.StringToInt(sqlData.getString(6));
          addrOut.value = sqlData.getString(7);
        } else
        {
          provOut.value = sqlData.getString(1);
          userOut.value = sqlData.getString(2);
          serverOut.value = sqlData.getString(3);
          pwdOut.value = sqlData.getString(4);
        }

        recOut.value = sqlData.getString(9);
        String useFlt = sqlData.getString(10);
        boolean quoteIdsOut = sqlData.getString(11).equals("1");
        boolean noLockOut = sqlData.getString(12).equals("1");
        String owner = sqlData.getString(13);
        if (!owner.equals(""))
          owner = owner + ".";

        // Filter expression and its version
        String filterText;
        String filterVersion;
        if (useFilter.equals("1"))
        {
          filterText = sqlData.getString(15);
          filterVersion = sqlData.getString(16);
        } else
        {
          filterVersion = "3.0";
          filterText = "";
        }

        // -----------------------------------------------------------------------------------------------------
        // Create the record source string
        // 1st Step: Build the column list (example: "Select nIdDB, sDescriz From MFDBD");
        // -----------------------------------------------------------------------------------------------------

        // Get the fields in the MFTBC table
        sql = "Select TBCTYP, TBCORD, TBCCOL, TBCKEY From " + tablePrefix + "MFTBC, " + tablePrefix
            + "MFTAB " + "Where TABTAB = " + "'" + tableName + "'" + " And TBCIDO = TABIDO And "
            + "TBCTPD=1 " + "Order By TBCORD Asc";

        if (!sqlData.executeSql(sql))
        {
          errorCode = -408;
          errorMessage = "Error creating parameter file! Error reading the columns from the table "
              + tableName;
          errorLocation = "3.7";
          try
          {
            outFile.close();
          } catch (Exception e2)
          {
          }
          sqlData.freeResults();
          return false;
        }

        int columnCount = sqlData.getRowCount();
        if (columnCount > 0)
        {
          sqlData.moveFirst();

          sql = "Select ";
          int columnIndex = 0;

          while (!sqlData.isAtEnd())
          {
            if (columnIndex > 0)
              sql += ", ";
            if (quoteIdsOut)
              sql += "\"" + sqlData.getString(2) + "\"";
            else
              sql += sqlData.getString(2);

            // Go to next record
            sqlData.moveNext();
            columnIndex++;
          }

          if (noLockOut)
          {
            if (quoteIdsOut)
              sql = sql + " From " + owner + "\"" + tableName + "\"" + "(nolock)";
            else
              sql = sql + " From " + owner + tableName + "(nolock)";
          } else
          {
            if (quoteIdsOut)
              sql = sql + " From " + owner + "\"" + tableName + "\"";
            else
              sql = sql + " From " + owner + tableName;
          }

          if (!filterText.equals(""))
          {
            // Add a Where clause
            StringHolder sql2 = new StringHolder(sql);

            TempVars tempVars;

            if (!tablePrefix.equals(""))
            {
              tempVars = new TempVars();
              tempVars.errorState = null;
              tempVars.recordCount = null;
              tempVars.popup = null;
              tempVars.subProjectPrefix = tablePrefix;

              // Initialize the local variables
              StringArrayHolder variaveis = new StringArrayHolder(null);
              FlagHolder variaveisString = new FlagHolder(null);
              CDadosCarregados.getTableVars(tablePrefix, variaveis, variaveisString);

              tempVars.variaveisProject = variaveis.values;
              tempVars.variaveisStringProject = variaveisString.flags;

              for (int count = 0; count < 100; count++)
              {
                tempVars.m_variaveis[count] = "";
                tempVars.m_variaveisString[count] = true;
              }
            } else
            {
              tempVars = null;
            }

            String filter;
            if (filterVersion.equals("2.4"))
            {
              filter = conditionBuilder.translateSql(filterText, sql2, quoteIdsOut, noLockOut,
                  owner, tempVars);
            } else
            {
              filter = conditionBuilder.evaluateString(filterText, tempVars, 1, 1, sql2,
                  quoteIdsOut, noLockOut, owner, null, 0, null, 0);
            }
            sql = sql2.value;
            if (!filter.equals(""))
              sql = sql + " Where " + filter;
          }

          // -----------------------------------------------------------------------------------------------------
          // Add the table to the parameters file
          // -----------------------------------------------------------------------------------------------------

          str = startMarker + tableName + separator + transaction + separator
              + CUtil.intToString(ct.ordinal());

          if (ct == CDadosCarregados.DatabaseType.OLEDB)
            str = str + separator + CUtil.intToString(portIn.value) + separator
                + provOut.value + separator + CUtil.intToString(timeoutIn.value)
                + separator + userOut.value + separator + serverOut.value
                + separator + pwdOut.value + separator + addrOut.value;
          else
            str = str + separator + provOut.value + separator + userOut.value
                + separator + serverOut.value + separator + pwdOut.value;

          array = CUtil.toUtf8Bytes(str + separator + recOut.value + separator + useFlt + separator
              + CUtil.intToString(columnCount) + separator + sql + endMarker + newLine);
          int size = array.length;

          // Write the line
          try
          {
            outFile.write(array);
          } catch (Exception e)
          {
            errorCode = -508;
            errorMessage = "Error creating parameter file! Error writing to file!" + "\r\n"
                + e.getMessage();
            errorLocation = "3.8";
            try
            {
              outFile.close();
            } catch (Exception e2)
            {
            }
            sqlData.freeResults();
            return false;
          }
        }
      }
    }

    // Close the file
    try
    {
      outFile.close();
    } catch (Exception e)
    {
      errorCode = -504;
      errorMessage = "Error creating parameter file! Error closing file!" + "\r\n" + e.getMessage();
      errorLocation = "3.9";
      sqlData.freeResults();
      return false;
    }
    sqlData.freeResults();
    return true;
  }

  // ----------------------------------------------------------------------------
  // Activate the connection; always succeeds
  // ----------------------------------------------------------------------------

  boolean ensureConnection()
  {
    return true;
  }

  // ----------------------------------------------------------------------------
  // Close the connection; always succeeds
  // ----------------------------------------------------------------------------

  boolean disconnect()
  {
    return true;
  }

  // ----------------------------------------------------------------------------
  // Rename incoming files
  // ----------------------------------------------------------------------------

  boolean renameIncomingFiles()
  {
    int slot;
    String path, dest;
    StringHolder message;

    for (slot = 0; slot < CDadosCarregados.currentSlot; slot++)
    {
      if (!CDadosCarregados.fieldNames[slot].equals("") && !CDadosCarregados.fieldValues[slot].equals(""))
      {
        // Search for the file(s) to rename
        path = CDadosCarregados.dataFolder + "\\ToPDA";

        // Convert all backward slashes into forward slashes to file path
        path = CUtil.toForwardSlashes(path);

        File path2 = new File(path);
        final File[] files = path2.listFiles();

        for (int fileIdx = 0; fileIdx < files.length; fileIdx++)
        {
          if (files[fileIdx].isFile() && files[fileIdx].getName().startsWith(CDadosCarregados.fieldNames[slot]))
          {
            dest = CUtil.toPathWithSeparator(CDadosCarregados.fieldValues[slot], false)
                + CUtil.substringFrom(files[fileIdx].getName(), CDadosCarregados.fieldNames[slot].length());

            final File file = new File(CUtil.toForwardSlashes(dest));
            if (!isInsideFolder(new File(CUtil.toForwardSlashes(CDadosCarregados.fieldValues[slot])), file))
              continue;
            file.delete();

            // Copy the file
            message = new StringHolder("");
            if (!CUtil.copyFile(files[fileIdx].getAbsolutePath(), file.getAbsolutePath(), false,
                message, null))
            {
              message.value = "Error renaming file \"" + files[fileIdx].getAbsolutePath()
                  + "\" " + "to \"" + file.getAbsolutePath() + "\"!" + "\r\n" + message.value;
              CUtil.showMessageOnHandler(emptyText, message.value, context, handler);
              return false;
            }

            // Delete source file
            files[fileIdx].delete();
          }
        }
      }
    }

    return true;
  }

  // ----------------------------------------------------------------------------
  // Move incoming files
  // ----------------------------------------------------------------------------

  boolean moveIncomingFiles()
  {
    if (CDadosCarregados.currentSlot > 0)
      return renameIncomingFiles();

    final File baseFolder = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder));

    // #01name => name in the data folder

    File path2 = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"));

    final File[] files = path2.listFiles();

    for (int fileIdx = 0; fileIdx < files.length; fileIdx++)
    {
      if (files[fileIdx].isFile() && files[fileIdx].getName().startsWith("#01"))
      {
        String dest = CUtil.toPathWithSeparator(CDadosCarregados.dataFolder, false)
            + CUtil.substringFrom(files[fileIdx].getName(), 3);

        final File file = new File(CUtil.toForwardSlashes(dest));
        if (!isInsideFolder(baseFolder, file))
          continue;
        file.delete();

        // Copy the file
        StringHolder message = new StringHolder("");
        if (!CUtil.copyFile(files[fileIdx].getAbsolutePath(), file.getAbsolutePath(), false, message,
            null))
        {
          message.value = "Error renaming file \"" + files[fileIdx].getAbsolutePath() + "\" "
              + "to \"" + file.getAbsolutePath() + "\"!" + "\r\n" + message.value;
          CUtil.showMessageOnHandler(emptyText, message.value, context, handler);
          return false;
        }

        // Delete source file
        files[fileIdx].delete();
      }
    }

    // #folder#name => folder\name in the data folder

    String path = CDadosCarregados.dataFolder + "\\ToPDA";

    // Convert all backward slashes into forward slashes to file path
    path = CUtil.toForwardSlashes(path);

    File path3 = new File(path);
    final File[] files2 = path3.listFiles();

    for (int fileIdx = 0; fileIdx < files2.length; fileIdx++)
    {
      if (files2[fileIdx].isFile() && files2[fileIdx].getName().startsWith("#"))
      {
        if (CUtil.countChar(files2[fileIdx].getName(), '#') > 1)
        {
          String folder = CUtil.fieldAtChar(files2[fileIdx].getName(), 1, '#');
          String fileName = CUtil.fieldAtChar(files2[fileIdx].getName(), 2, '#');

          String dest = CUtil.toPathWithSeparator(CDadosCarregados.dataFolder, false) + folder + "\\"
              + fileName;

          final File file = new File(CUtil.toForwardSlashes(dest));
          if (!isInsideFolder(baseFolder, file))
            continue;
          file.delete();

          // Copy the file
          StringHolder message = new StringHolder("");
          if (!CUtil.copyFile(files2[fileIdx].getAbsolutePath(), file.getAbsolutePath(), false,
              message, null))
          {
            message.value = "Error renaming file \"" + files2[fileIdx].getAbsolutePath()
                + "\" " + "to \"" + file.getAbsolutePath() + "\"!" + "\r\n" + message.value;
            CUtil.showMessageOnHandler(emptyText, message.value, context, handler);
            return false;
          }

          // Delete source file
          files2[fileIdx].delete();
        }
      }
    }

    return true;
  }

  // ----------------------------------------------------------------------------
  // Check that a file lies within a folder
  // ----------------------------------------------------------------------------

  private static boolean isInsideFolder(File folder, File file)
  {
    try
    {
      String folderPath = folder.getCanonicalPath();
      if (!folderPath.endsWith(File.separator))
        folderPath += File.separator;
      return file.getCanonicalPath().startsWith(folderPath);
    } catch (IOException e)
    {
      return false;
    }
  }

  // ----------------------------------------------------------------------------
  // Synchronization through files exchanged with the server
  // ----------------------------------------------------------------------------

  void runExportFlow(String syncPath, String id)
  {
    String tableName;
    String transaction;

    if (syncMode != 3)
    {
      // Read the synchronization configuration
      if (!cancelled)
        setLocalMessage(LINE_ONE, "Reading synchronization configuration...");

      if (!readSyncConfig(syncPath))
      {
        errorLocation = "3.56;" + errorLocation;
        return;
      }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Create the parameter file to send to the server
    // ---------------------------------------------------------------------------------------------------------------

    if (!cancelled)
      setLocalMessage(LINE_ONE, "Creating parameter file...");

    if (!createParameterFile(importList))
    {
      deleteTempFiles();
      return;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // 1st phase - Create a file with the modified records
    // ---------------------------------------------------------------------------------------------------------------

    recordCount = 0;

    String tokenSeparator = String.valueOf('\u0004');
    CMyToken tokenizer = new CMyToken(exportList, tokenSeparator);

    while (tokenizer.HasTokens())
    {
      String separator2 = String.valueOf('\u0005');
      CMyToken token2 = new CMyToken(tokenizer.GetNextToken(), separator2);
      tableName = token2.GetNextToken();
      transaction = token2.GetNextToken();

      if (!tableName.equals(""))
      {
        if (!cancelled)
        {
          setLocalMessage(LINE_ONE, "Exporting " + tableName);
          setLocalMessage(LINE_TWO, "");
        }

        if (!exportTableChanges(tableName, transaction))
        {
          deleteTempFiles();
          return;
        }
      }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // 2nd phase - Send all necessary files to the server
    // ---------------------------------------------------------------------------------------------------------------

    if (syncMode != 3)
    {
      if (!cancelled)
      {
        setLocalMessage(LINE_ONE, "Comunication");
        setLocalMessage(LINE_TWO, "");
      }

      if (!sendToServer(id))
      {
        deleteTempFiles();
        return;
      }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // 3rd phase - Import the file received from the server
    // ---------------------------------------------------------------------------------------------------------------

    if (!importSyncFile())
      return;

    if (!cancelled)
    {
      setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount));
      setLocalMessage(LINE_ONE, "");
      setLocalMessage(LINE_TWO, "");
    }

    // Delete the received file
    final File file = new File(CDadosCarregados.remoteHost);
    if (!file.delete())
    {
    }
  }

  // ----------------------------------------------------------------------------
  // Synchronization directly with the remote databases
  // ----------------------------------------------------------------------------

  void runDirectSync(String syncPath)
  {
    int timeout, timeout2, timeout3;
    String tableName, transaction;
    IntHolder typeIn = new IntHolder(0);

    setLocalMessage(LINE_ONE, "Reading synchronization configuration...");

    // Read the synchronization configuration
    SqliteResultSet sqlData = new SqliteResultSet(CDadosCarregados.mainDb);

    if (!sqlData.executeSql("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNNOM, "
        + "SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC From " + syncPath
        + "MFSYN " + "Where SYNNUM = " + syncNumber))
    {
      errorCode = -403;
      errorMessage = "Error reading synchronization configuration!";
      errorLocation = "3.35";
      sqlData.freeResults();
      return;
    }

    sqlData.moveFirst();
    if (sqlData.isAtEnd())
    {
      errorCode = -404;
      errorMessage = "Error reading synchronization configuration!";
      errorLocation = "3.36";
      sqlData.freeResults();
      return;
    }

    String dbeStr = sqlData.getString(0);
    String portStr = sqlData.getString(1);

    timeout = CUtil.StringToInt(sqlData.getString(2));
    timeout2 = CUtil.StringToInt(sqlData.getString(3));
    timeout3 = CUtil.StringToInt(sqlData.getString(4));

    connectionName = sqlData.getString(5);
    phone = sqlData.getString(6);
    userName = sqlData.getString(7);

    password = CUtil.decryptText(sqlData.getString(8), CDadosCarregados.lastHost, true);
    final String appKey = CUtil.decryptText(sqlData.getString(9), CDadosCarregados.lastHost, true);
    companyCode = sqlData.getString(10);
    boolean enabled = (CUtil.StringToInt(sqlData.getString(11)) == 1) ? true : false;

    // Activate the connection
    if (!ensureConnection())
    {
      errorCode = -18;
      errorMessage = "Error connecting to: " + connectionName;
      errorLocation = "3.37";
      sqlData.freeResults();
      return;
    }

    // ---------------------------------------------------------------
    // 1st phase - Export the modified records
    // ---------------------------------------------------------------

    recordCount = 0;

    CMyToken tokenizer = new CMyToken(exportList, String.valueOf('\u0004'));

    String dsn = "";
    String provider = "";
    String connString = "";
    int oledbTimeout = 0;
    int oledbPort = 0;

    while (tokenizer.HasTokens())
    {
      final CMyToken token2 = new CMyToken(tokenizer.GetNextToken(), String.valueOf('\u0005'));
      tableName = token2.GetNextToken();
      transaction = token2.GetNextToken();
      setLocalMessage(LINE_ONE, "Exporting " + tableName);
      setLocalMessage(LINE_TWO, "");

      if (!tableName.equals(""))
      {
        // Get remote database connection parameters
        final String tablePrefix = DatabaseConnection.findTablePrefix(tableName);

        if (!sqlData.executeSql("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, "
            + "ODBPTH From " + tablePrefix + "MFTAB, " + tablePrefix
            + "MFODB " + "Where TABTAB = " + "'" + tableName + "'"
            + " And TABIDP = ODBIDP"))
        {
          errorCode = -406;
          errorMessage = "Error reading the tables information from the Data Base!";
          errorLocation = "3.38";
          disconnect();
          sqlData.freeResults();
          return;
        }

        sqlData.moveFirst();
        if (sqlData.isAtEnd())
        {
          // Fatal error
          errorCode = -407;
          errorMessage = "Error reading the tables information from the Data Base!";
          errorLocation = "3.39";
          disconnect();
          sqlData.freeResults();
          return;
        }

        // Get the connection parameters
        typeIn.value = CUtil.StringToInt(sqlData.getString(0));

        // Convert the connection parameters to their actual types
        CDadosCarregados.DatabaseType ct;
        if (typeIn.value == 2)
        {
          ct = CDadosCarregados.DatabaseType.OLEDB;
        } else if (typeIn.value == 3)
        {
          ct = CDadosCarregados.DatabaseType.SQLITE;
        } else
        {
          ct = CDadosCarregados.DatabaseType.ODBC;
        }

        String dbName;
        String user;
        String pwd;
        if (ct == CDadosCarregados.DatabaseType.OLEDB)
        {
          provider = sqlData.getString(1);
          dbName = sqlData.getString(2);
          user = sqlData.getString(3);
          pwd = CUtil.decryptText(sqlData.getString(4), CDadosCarregados.lastHost, true);
          oledbPort = CUtil.StringToInt(sqlData.getString(5));
          oledbTimeout = CUtil.StringToInt(sqlData.getString(6));
          connString = CUtil.decryptText(sqlData.getString(7), CDadosCarregados.lastHost, true);
        } else
        {
          dsn = sqlData.getString(1);
          dbName = sqlData.getString(2);
          user = sqlData.getString(3);
          pwd = CUtil.decryptText(sqlData.getString(4), CDadosCarregados.lastHost, true);
        }

        final boolean quoted = sqlData.getString(9).equals("1");
        final boolean noLock = sqlData.getString(10).equals("1");
        final boolean quoted2 = sqlData.getString(11).equals("1");
        final boolean noLock2 = sqlData.getString(12).equals("1");
        String owner = sqlData.getString(13);
        if (!owner.equals(""))
          owner = owner + ".";

        if (!exportTable(tableName, transaction.equals("1"), dbeStr,
            CUtil.StringToInt(portStr), timeout, timeout2, timeout3, appKey, enabled, ct,
            dsn, dbName, user, pwd, oledbPort, provider, oledbTimeout, connString, quoted, noLock,
            quoted2, noLock2, owner))
        {
          // Error exporting records
          disconnect();
          sqlData.freeResults();
          return;
        }
      }
    }

    // ---------------------------------------------------------------
    // 2nd phase - Import records
    // ---------------------------------------------------------------

    setLocalMessage(LINE_ONE, "");
    setLocalMessage(LINE_TWO, "");

    recordCount = 0;

    tokenizer = new CMyToken(importList, String.valueOf('\u0004'));

    while (tokenizer.HasTokens())
    {
      final CMyToken token2 = new CMyToken(tokenizer.GetNextToken(), String.valueOf('\u0005'));
      tableName = token2.GetNextToken();
      transaction = token2.GetNextToken();
      final String useFlt = token2.GetNextToken();
      setLocalMessage(LINE_ONE, "Importing " + tableName);
      setLocalMessage(LINE_TWO, "");

      if (!tableName.equals(""))
      {
        final String tablePrefix = DatabaseConnection.findTablePrefix(tableName);

        if (!sqlData.executeSql("Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, "
            + "ODBNLO, ODBPRF, ODBPTH, TABFLT, TABFVR From " + tablePrefix
            + "MFTAB, " + tablePrefix + "MFODB " + "Where TABTAB = " + "'" + tableName + "'"
            + " And TABIDP = ODBIDP"))
        {
          errorCode = -406;
          errorMessage = "Error reading the tables information from the Data Base!";
          errorLocation = "3.47";
          disconnect();
          sqlData.freeResults();
          return;
        }

        sqlData.moveFirst();
        if (sqlData.isAtEnd())
        {
          // Fatal error
          errorCode = -407;
          errorMessage = "Error reading the tables information from the Data Base!";
          errorLocation = "3.48";
          disconnect();
          sqlData.freeResults();
          return;
        }

        // Get the connection parameters
        typeIn.value = CUtil.StringToInt(sqlData.getString(0));

        // Convert the connection parameters to their actual types
        CDadosCarregados.DatabaseType ct;
        if (typeIn.value == 2)
        {
          ct = CDadosCarregados.DatabaseType.OLEDB;
        } else
        {
          if (typeIn.value == 3)
          {
            ct = CDadosCarregados.DatabaseType.SQLITE;
          } else
          {
            ct = CDadosCarregados.DatabaseType.ODBC;
          }
        }

        String dbName;
        String user;
        String pwd;
        if (ct == CDadosCarregados.DatabaseType.OLEDB)
        {
          provider = sqlData.getString(1);
          dbName = sqlData.getString(2);
          user = sqlData.getString(3);
          pwd = CUtil.decryptText(sqlData.getString(4), CDadosCarregados.lastHost, true);
          oledbPort = CUtil.StringToInt(sqlData.getString(5));
          oledbTimeout = CUtil.StringToInt(sqlData.getString(6));
          connString = CUtil.decryptText(sqlData.getString(7), CDadosCarregados.lastHost, true);
        } else
        {
          dsn = sqlData.getString(1);
          dbName = sqlData.getString(2);
          user = sqlData.getString(3);
          pwd = CUtil.decryptText(sqlData.getString(4), CDadosCarregados.lastHost, true);
        }

        final boolean quoted = sqlData.getString(9).equals("1");
        final boolean noLock = sqlData.getString(10).equals("1");
        final boolean quoted2 = sqlData.getString(11).equals("1");
        final boolean noLock2 = sqlData.getString(12).equals("1");
        String owner = sqlData.getString(13);
        if (!owner.equals(""))
          owner = owner + ".";

        // Filter expression and its version
        final String str_USeFltA;
        final String str_USeFltVR;
        if (useFlt.equals("1"))
        {
          str_USeFltA = sqlData.getString(15);
          str_USeFltVR = sqlData.getString(16);
        } else
        {
          str_USeFltVR = "3.0";
          str_USeFltA = "";
        }

        if (!importTable(tableName, transaction.equals("1"), str_USeFltVR, str_USeFltA, dbeStr,
            CUtil.StringToInt(portStr), timeout, timeout2, timeout3, appKey, enabled, ct,
            dsn, dbName, user, pwd, oledbPort, provider, oledbTimeout, connString, quoted, noLock,
            quoted2, noLock2, owner))
        {
          disconnect();
          sqlData.freeResults();
          return;
        }
      }
    }

    disconnect();

    sqlData.freeResults();
  }

  // ----------------------------------------------------------------------------
  // Execute a query on the remote database
  // Return an error message, or an empty string if ok
  // ----------------------------------------------------------------------------

  String executeRemote(int handle, String query_text)
  {
    StringHolder str = new StringHolder("");

    // Submit SQL to database
    if (CDadosCarregados.kConfigSettings.execute(handle, query_text) != 0)
    {
      // Get error message
      CDadosCarregados.kConfigSettings.getLastError(handle, str);

      str.value = "Error executing an SQL query in a remote database!" + "\r\n" + str.value;
      return str.value;
    }

    return "";
  }

  // ----------------------------------------------------------------------------
  // Export the modified records of a table to the remote database
  // ----------------------------------------------------------------------------

  boolean exportTable(String table, boolean keyFlag, String ipAddress, int port, int timeout,
      int timeout2, int timeout3, String password, boolean encrypted,
      CDadosCarregados.DatabaseType connectionType, String serverName, String user, String dbName, String pwd,
      int port2, String server, int timeoutA, String tcpSpi, boolean quoteIds,
      boolean noLock, boolean quoteIds2, boolean noLock2, String owner)
  {
    IntHolder handle = new IntHolder(0);
    StringHolder message = new StringHolder("");
    int response;

    // Connect to database
    response = CDadosCarregados.kConfigSettings.connect(handle, port, ipAddress, timeout, timeout2,
        timeout3, password, encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalNumber),
        CDadosCarregados.terminalId, connectionType, serverName, user, dbName, pwd, port2, server, timeoutA,
        tcpSpi, quoteIds, noLock, message, CDadosCarregados.sendingEnabled);

    int handle2 = handle.value;

    if (response != 0)
    {
      errorCode = -201;
      errorMessage = "Error exporting table! Unable to connect to remote database" + "\r\n"
          + message.value;
      errorLocation = "3.40";
      return false;
    }

    SqliteResultSet sqlData;
    SqliteResultSet recordQuery;
    SqliteResultSet updateQuery;
    String query2, str;
    String insertSql, selectWhere, updateSql, recordSql, valuesSql, selectSql, updateWhere;
    String insertQuery, selectQuery, updateQuery2, recordTotal;
    int columnCount, columnIndex, keyCount, firstInsert, firstUpdate, remoteExists;
    int[] columnTypes, keyColumns;
    String[] inputMasks;
    boolean[] fieldSelected;

    sqlData = new SqliteResultSet(CDadosCarregados.mainDb);
    recordQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
    updateQuery = new SqliteResultSet(CDadosCarregados.remoteDb);

    // Find the table prefix
    String tablePrefix = DatabaseConnection.findTablePrefix(table);

    query2 = "Select TBCTYP, TBCORD, TBCCOL, TBCKEY, TBCIMK, TBCTPC From " + tablePrefix + "MFTBC, "
        + tablePrefix + "MFTAB " + "Where TABTAB = " + "'" + table + "'" + " And " + "TBCIDO = TABIDO And "
        + "(TBCTPC=1 Or TBCKEY=1) " + "Order By TBCORD Asc";

    // Get the fields in the MFTBC table
    if (!sqlData.executeSql(query2))
    {
      CDadosCarregados.kConfigSettings.release(handle2);
      errorCode = -408;
      errorMessage = "Error exporting table! Error reading the columns from the table " + table;
      errorLocation = "3.41";
      sqlData.freeResults();
      recordQuery.freeResults();
      updateQuery.freeResults();
      return false;
    }

    columnCount = sqlData.getRowCount();

    if (columnCount != 0)
    {
      columnTypes = new int[columnCount];
      inputMasks = new String[columnCount];
      keyColumns = new int[columnCount];
      fieldSelected = new boolean[columnCount];

      sqlData.moveFirst();

      if (quoteIds2)
        insertSql = "Insert Into " + owner + "\"" + table + "\"" + "(";
      else
        insertSql = "Insert Into " + owner + table + "(";

      if (noLock2)
      {
        if (quoteIds2)
          selectWhere = " From " + owner + "\"" + table + "\"" + "(nolock)" + " Where ";
        else
          selectWhere = " From " + owner + table + "(nolock)" + " Where ";
      } else
      {
        if (quoteIds2)
          selectWhere = " From " + owner + "\"" + table + "\"" + " Where ";
        else
          selectWhere = " From " + owner + table + " Where ";
      }

      if (quoteIds2)
      {
        updateSql = "Update " + owner + "\"" + table + "\"" + " Set ";
      } else
      {
        updateSql = "Update " + owner + table + " Set ";
      }

      recordSql = "Select _ROWID_";
      valuesSql = " Values(";
      selectSql = "Select ";
      updateWhere = " Where ";

      keyCount = 0;
      firstInsert = 1;
      firstUpdate = 1;
      columnIndex = 0;

      // Values of text columns and of date/time columns without a function mask are quoted
      while (!sqlData.isAtEnd())
      {
        // Append the fields to the SQL command
        recordSql += ", ";
        recordSql += "\"" + sqlData.getString(2) + "\"";

        columnTypes[columnIndex] = CUtil.StringToInt(sqlData.getString(0));
        inputMasks[columnIndex] = sqlData.getString(4);
        fieldSelected[columnIndex] = CUtil.StringToInt(sqlData.getString(5)) == 1;

        if (keyFlag)
        {
          // Key fields form the criteria of the existence check
          if (sqlData.getString(3).equals("1"))
          {
            // First key ?
            if (keyCount == 0)
            {
              if (quoteIds2)
                selectSql += "\"" + sqlData.getString(2) + "\"";
              else
                selectSql += sqlData.getString(2);
            } else
            {
              selectWhere += " And ";
            }

            if (quoteIds2)
              str = selectWhere + "\"" + sqlData.getString(2) + "\"" + "=";
            else
              str = selectWhere + sqlData.getString(2) + "=";

            if (columnTypes[columnIndex] != 1 && (columnTypes[columnIndex] != 4 && columnTypes[columnIndex] != 5
                && columnTypes[columnIndex] != 6
                || inputMasks[columnIndex].indexOf('(') >= 0 && inputMasks[columnIndex].indexOf(')') >= 0))
              selectWhere = str + "\u0002KEY#" + CUtil.intToString(columnIndex) + "#\u0003";
            else
              selectWhere = str + "'\u0002KEY#" + CUtil.intToString(columnIndex) + "#\u0003'";
          }

          // Key fields form the criteria of the update
          if (sqlData.getString(3).equals("1"))
          {
            if (keyCount > 0)
              updateWhere += " And ";

            if (quoteIds2)
              str = updateWhere + "\"" + sqlData.getString(2) + "\"" + "=";
            else
              str = updateWhere + sqlData.getString(2) + "=";

            if (columnTypes[columnIndex] != 1 && (columnTypes[columnIndex] != 4 && columnTypes[columnIndex] != 5
                && columnTypes[columnIndex] != 6
                || inputMasks[columnIndex].indexOf('(') >= 0 && inputMasks[columnIndex].indexOf(')') >= 0))
              updateWhere = str + "\u0002KEY#" + CUtil.intToString(columnIndex) + "#\u0003";
            else
              updateWhere = str + "'\u0002KEY#" + CUtil.intToString(columnIndex) + "#\u0003'";

            // Save key position
            keyColumns[keyCount] = columnIndex;
            keyCount++;
          } else if (fieldSelected[columnIndex])
          {
            // Non key fields are only updated if selected
            if (firstUpdate == 0)
              updateSql += ", ";

            if (quoteIds2)
              str = updateSql + "\"" + sqlData.getString(2) + "\"" + "=";
            else
              str = updateSql + sqlData.getString(2) + "=";

            if (columnTypes[columnIndex] != 1 && (columnTypes[columnIndex] != 4 && columnTypes[columnIndex] != 5
                && columnTypes[columnIndex] != 6
                || inputMasks[columnIndex].indexOf('(') >= 0 && inputMasks[columnIndex].indexOf(')') >= 0))
              updateSql = str + "\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003";
            else
              updateSql = str + "'\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003'";

            firstUpdate = 0;
          }
        }

        // Insert
        if (fieldSelected[columnIndex])
        {
          if (firstInsert == 0)
          {
            insertSql += ", ";
            valuesSql += ", ";
          }

          if (quoteIds2)
            insertSql += "\"" + sqlData.getString(2) + "\"";
          else
            insertSql = insertSql + sqlData.getString(2);

          if (columnTypes[columnIndex] != 1 && (columnTypes[columnIndex] != 4 && columnTypes[columnIndex] != 5
              && columnTypes[columnIndex] != 6
              || inputMasks[columnIndex].indexOf('(') >= 0 && inputMasks[columnIndex].indexOf(')') >= 0))
            valuesSql += "\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003";
          else
            valuesSql += "'\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003'";

          firstInsert = 0;
        }

        sqlData.moveNext();
        columnIndex++;
      }

      recordSql += ", M_SYN From " + "\"" + table + "\"" + " Where M_SYN = 'N'";
      insertQuery = insertSql + ")" + valuesSql + ")";
      selectQuery = selectSql + selectWhere;
      updateQuery2 = updateSql + updateWhere;

      // Get the records to export
      if (!recordQuery.executeSql(recordSql))
      {
        CDadosCarregados.kConfigSettings.release(handle2);
        errorCode = -103;
        errorMessage = "Error exporting table! Error reading the records from the table " + table
            + "\n" + recordQuery.lastError;
        errorLocation = "3.42";

        sqlData.freeResults();
        recordQuery.freeResults();
        updateQuery.freeResults();
        return false;
      }

      recordCount = 0;
      recordTotal = CUtil.intToString(recordQuery.getRowCount());

      recordQuery.moveFirst();
      remoteExists = 0;

      while (!recordQuery.isAtEnd())
      {
        // Check whether the record already exists in the remote table
        if (keyFlag && (keyCount > 0))
        {
          query2 = selectQuery;

          for (columnIndex = 0; columnIndex < columnCount; columnIndex++)
          {
            str = recordQuery.getString(columnIndex + 1);

            if ((columnTypes[columnIndex] == 2) || (columnTypes[columnIndex] == 3))
            {
              if (str.equals(""))
                str = "0";
              else if (CUtil.leftSubstring(str, 1).equals("."))
                str = "0" + str;
            } else
            {
              if (columnTypes[columnIndex] == 4)
                str = CUtil.formatDateByPattern(str, inputMasks[columnIndex]);
              else if (columnTypes[columnIndex] == 5)
                str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
              else if (columnTypes[columnIndex] == 6)
                str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
              else
                str = str.replace("'", "''");
            }

            query2 = query2.replace("\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003", str);
          }

          // Replace the key field values by their corresponding values
          for (columnIndex = 0; columnIndex < keyCount; columnIndex++)
          {
            str = recordQuery.getString(keyColumns[columnIndex] + 1);

            if ((columnTypes[keyColumns[columnIndex]] == 2) || (columnTypes[keyColumns[columnIndex]] == 3))
            {
              if (str.equals(""))
                str = "0";
              else if (CUtil.leftSubstring(str, 1).equals("."))
                str = "0" + str;
            } else
            {
              if (columnTypes[keyColumns[columnIndex]] == 4)
                str = CUtil.formatDateByPattern(str, inputMasks[keyColumns[columnIndex]]);
              else if (columnTypes[keyColumns[columnIndex]] == 5)
                str = CUtil.formatDateTimeByPattern(str, inputMasks[keyColumns[columnIndex]]);
              else if (columnTypes[keyColumns[columnIndex]] == 6)
                str = CUtil.formatDateTimeByPattern(str, inputMasks[keyColumns[columnIndex]]);
              else
                str = str.replace("'", "''");
            }

            query2 = query2.replace("\u0002KEY#" + CUtil.intToString(keyColumns[columnIndex]) + "#\u0003", str);
          }

          String error = executeRemote(handle2, query2);

          if (!error.equals(""))
          {
            CDadosCarregados.kConfigSettings.release(handle2);
            errorCode = -202;
            errorMessage = "Error exporting table! Error reading data from remote table " + table
                + "\n" + error;
            errorLocation = "3.43";

            sqlData.freeResults();
            recordQuery.freeResults();
            updateQuery.freeResults();
            return false;
          }

          remoteExists = CDadosCarregados.kConfigSettings.getRowCount(handle2) > 0 ? 1 : 0;
        }

        if (keyCount != 0 && remoteExists != 0 && keyFlag)
        {
          // Update, only if there are non key fields
          if (columnCount > keyCount)
          {
            query2 = updateQuery2;

            for (columnIndex = 0; columnIndex < columnCount; columnIndex++)
            {
              if (fieldSelected[columnIndex])
              {
                str = recordQuery.getString(columnIndex + 1);

                if ((columnTypes[columnIndex] == 2) || (columnTypes[columnIndex] == 3))
                {
                  if (str.equals(""))
                    str = "0";
                  else if (CUtil.leftSubstring(str, 1).equals("."))
                    str = "0" + str;
                } else
                {
                  if (columnTypes[columnIndex] == 4)
                    str = CUtil.formatDateByPattern(str, inputMasks[columnIndex]);
                  else if (columnTypes[columnIndex] == 5)
                    str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
                  else if (columnTypes[columnIndex] == 6)
                    str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
                  else
                    str = str.replace("'", "''");
                }

                query2 = query2.replace("\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003", str);
              }
            }

            // Replace the key field values by their corresponding values
            for (columnIndex = 0; columnIndex < keyCount; columnIndex++)
            {
              str = recordQuery.getString(keyColumns[columnIndex] + 1);

              if ((columnTypes[keyColumns[columnIndex]] == 2) || (columnTypes[keyColumns[columnIndex]] == 3))
              {
                if (str.equals(""))
                  str = "0";
                else if (CUtil.leftSubstring(str, 1).equals("."))
                  str = "0" + str;
              } else
              {
                if (columnTypes[keyColumns[columnIndex]] == 4)
                  str = CUtil.formatDateByPattern(str, inputMasks[keyColumns[columnIndex]]);
                else if (columnTypes[keyColumns[columnIndex]] == 5)
                  str = CUtil.formatDateTimeByPattern(str, inputMasks[keyColumns[columnIndex]]);
                else if (columnTypes[keyColumns[columnIndex]] == 6)
                  str = CUtil.formatDateTimeByPattern(str, inputMasks[keyColumns[columnIndex]]);
                else
                  str = str.replace("'", "''");
              }

              query2 = query2.replace("\u0002KEY#" + CUtil.intToString(keyColumns[columnIndex]) + "#\u0003", str);
            }

            String error = executeRemote(handle2, query2);

            if (!error.equals(""))
            {
              CDadosCarregados.kConfigSettings.release(handle2);
              errorCode = -202;
              errorMessage = "Error exporting table! Error updating a record on the remote table "
                  + table + "\n" + error;
              errorLocation = "3.45";
              sqlData.freeResults();
              recordQuery.freeResults();
              updateQuery.freeResults();
              return false;
            }
          }
        } else
        {
          // Insert
          query2 = insertQuery;

          for (columnIndex = 0; columnIndex < columnCount; columnIndex++)
          {
            if (fieldSelected[columnIndex])
            {
              str = recordQuery.getString(columnIndex + 1);

              if ((columnTypes[columnIndex] == 2) || (columnTypes[columnIndex] == 3))
              {
                if (str.equals(""))
                  str = "0";
                else if (CUtil.leftSubstring(str, 1).equals("."))
                  str = "0" + str;
              } else
              {
                if (columnTypes[columnIndex] == 4)
                  str = CUtil.formatDateByPattern(str, inputMasks[columnIndex]);
                else if (columnTypes[columnIndex] == 5)
                  str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
                else if (columnTypes[columnIndex] == 6)
                  str = CUtil.formatDateTimeByPattern(str, inputMasks[columnIndex]);
                else
                  str = str.replace("'", "''");
              }

              query2 = query2.replace("\u0002FIELD#" + CUtil.intToString(columnIndex) + "#\u0003", str);
            }
          }

          String error = executeRemote(handle2, query2);

          if (!error.equals(""))
          {
            CDadosCarregados.kConfigSettings.release(handle2);
            errorCode = -202;
            errorMessage = "Error exporting table! Error inserting a record on the remote table "
                + table + "\n" + error;
            errorLocation = "3.44";

            sqlData.freeResults();
            recordQuery.freeResults();
            updateQuery.freeResults();
            return false;
          }
        }

        // Mark the record as exported
        query2 = "Update " + "\"" + table + "\"" + " Set M_SYN = 'Y'" + " Where _ROWID_ = "
            + recordQuery.getString(0);

        if (!updateQuery.executeSql(query2))
        {
          CDadosCarregados.kConfigSettings.release(handle2);
          errorCode = -103;
          errorMessage = "Error exporting table! Error updating a record from the local table "
              + table + "\n" + updateQuery.lastError;
          errorLocation = "3.46";
          sqlData.freeResults();
          recordQuery.freeResults();
          updateQuery.freeResults();
          return false;
        }

        recordCount += 1;

        setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount) + " / " + recordTotal);

        if (recordCount % 10 == 0)
        {
          CUtil.resetIdleTimer(CDadosCarregados.formDialog);
        }

        recordQuery.moveNext();
      }

      CDadosCarregados.kConfigSettings.release(handle2);

      sqlData.freeResults();
      recordQuery.freeResults();
      updateQuery.freeResults();
      return true;
    }

    CDadosCarregados.kConfigSettings.release(handle2);

    sqlData.freeResults();
    recordQuery.freeResults();
    updateQuery.freeResults();
    return true;
  }

  // ----------------------------------------------------------------------------
  // Import the records of a remote table into the local table
  // ----------------------------------------------------------------------------

  boolean importTable(String table, boolean deletes, String USeFltVR, String USeFltA,
      String ipAddress, int port, int timeout, int timeout2, int timeout3, String password,
      boolean encrypted, CDadosCarregados.DatabaseType connectionType, String serverName, String user,
      String dbName, String pwd, int port2, String server, int timeoutA, String tcpSpi,
      boolean quoteIds, boolean noLock, boolean quoteIds2, boolean noLock2, String owner)
  {
    StringHolder message = new StringHolder("");
    IntHolder handle = new IntHolder(0);
    SqliteResultSet sqlData;
    SqliteResultSet recordQuery;
    String query2, tablePrefix;
    int columnCount, columnIndex;
    String[] valuesClause;

    // Connect to the remote database
    int response = CDadosCarregados.kConfigSettings.connect(handle, port, ipAddress, timeout, timeout2,
        timeout3, password, encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalNumber),
        CDadosCarregados.terminalId, connectionType, serverName, user, dbName, pwd, port2, server, timeoutA,
        tcpSpi, quoteIds, noLock, message, CDadosCarregados.sendingEnabled);

    int handle2 = handle.value;

    if (response != 0)
    {
      errorCode = -201;
      errorMessage = "Error importing table! Unable to connect to remote database" + "\r\n"
          + message.value;
      errorLocation = "3.49";
      return false;
    }

    sqlData = new SqliteResultSet(CDadosCarregados.mainDb);
    recordQuery = new SqliteResultSet(CDadosCarregados.remoteDb);

    tablePrefix = DatabaseConnection.findTablePrefix(table);

    // Get the fields in the MFTBC table
    query2 = "Select TBCTYP, TBCORD, TBCCOL, TBCKEY, TBCMSK From " + tablePrefix + "MFTBC, "
        + tablePrefix + "MFTAB " + "Where TABTAB = " + "'" + table + "'" + " And TBCIDO = TABIDO And "
        + "TBCTPD=1 " + "Order By TBCORD Asc";

    if (!sqlData.executeSql(query2))
    {
      CDadosCarregados.kConfigSettings.release(handle2);
      errorCode = -408;
      errorMessage = "Error importing table! Error reading the columns information from the table "
          + table;
      errorLocation = "3.50";
      sqlData.freeResults();
      recordQuery.freeResults();
      return false;
    }

    columnCount = sqlData.getRowCount();

    if (columnCount == 0)
    {
      // Table with no columns
      CDadosCarregados.kConfigSettings.release(handle2);
      sqlData.freeResults();
      recordQuery.freeResults();
      return true;
    }

    int columnTypes2[] = new int[columnCount];
    String inputMasks2[] = new String[columnCount];
    valuesClause = new String[columnCount + 1];

    sqlData.moveFirst();

    query2 = "Insert Or Replace Into " + "\"" + table + "\"" + "(";
    valuesClause[0] = "";

    String selectClause = "Select ";

    columnIndex = 0;
    while (!sqlData.isAtEnd())
    {
      // Append the fields to the SQL command
      if (columnIndex > 0)
        selectClause += ", ";

      if (quoteIds2)
        selectClause += "\"" + sqlData.getString(2) + "\"";
      else
        selectClause = selectClause + sqlData.getString(2);

      columnTypes2[columnIndex] = CUtil.StringToInt(sqlData.getString(0));
      inputMasks2[columnIndex] = sqlData.getString(4);

      // Append the insert command
      if (columnIndex > 0)
      {
        query2 += ", ";
        valuesClause[columnIndex] = valuesClause[columnIndex] + ", ";
      }

      query2 += "\"" + sqlData.getString(2) + "\"";

      // Quote the values of text, date and time fields
      if ((columnTypes2[columnIndex] != 1) && (columnTypes2[columnIndex] != 4)
          && (columnTypes2[columnIndex] != 5) && (columnTypes2[columnIndex] != 6))
      {
        valuesClause[columnIndex + 1] = "";
      } else
      {
        valuesClause[columnIndex] = valuesClause[columnIndex] + "'";
        valuesClause[columnIndex + 1] = "'";
      }

      sqlData.moveNext();
      columnIndex++;
    }

    query2 += ", M_SYN) Values(";
    valuesClause[columnIndex] = valuesClause[columnIndex] + ", 'Y')";

    // Complete the query string
    if (noLock2)
    {
      if (quoteIds2)
        selectClause += " From " + owner + "\"" + table + "\"" + "(nolock)";
      else
        selectClause += " From " + owner + table + "(nolock)";
    } else
    {
      if (quoteIds2)
        selectClause += " From " + owner + "\"" + table + "\"";
      else
        selectClause += " From " + owner + table;
    }

    if (!USeFltA.equals(""))
    {
      StringHolder sql2 = new StringHolder(selectClause);
      TempVars tempVars = null;

      if (!tablePrefix.equals(""))
      {
        tempVars = new TempVars();
        tempVars.errorState = null;
        tempVars.recordCount = null;
        tempVars.popup = null;
        tempVars.subProjectPrefix = tablePrefix;

        // Initialize the local variables
        StringArrayHolder variaveis = new StringArrayHolder(null);
        FlagHolder variaveisString = new FlagHolder(null);
        CDadosCarregados.getTableVars(tablePrefix, variaveis, variaveisString);
        tempVars.variaveisProject = variaveis.values;
        tempVars.variaveisStringProject = variaveisString.flags;

        for (int count = 0; count < 100; count++)
        {
          tempVars.m_variaveis[count] = "";
          tempVars.m_variaveisString[count] = true;
        }
      }

      String filter;
      if (USeFltVR.equals("2.4"))
      {
        filter = conditionBuilder.translateSql(USeFltA, sql2, quoteIds2, noLock2, owner, tempVars);
      } else
      {
        filter = conditionBuilder.evaluateString(USeFltA, tempVars, 1, 1, sql2, quoteIds2,
            noLock2, owner, null, 0, null, 0);
      }

      selectClause = sql2.value;

      // Append WHERE clause to the query string
      if (!filter.equals(""))
      {
        selectClause += " Where " + filter;
      }
    }

    // Read the remote records
    String error = executeRemote(handle2, selectClause);
    if (!error.equals(""))
    {
      CDadosCarregados.kConfigSettings.release(handle2);
      errorCode = -408;
      errorMessage = "Error importing table! Error reading data from temote table " + table + "\n"
          + error;
      errorLocation = "3.51";
      sqlData.freeResults();
      recordQuery.freeResults();
      return false;
    }

    recordCount = 0;
    String recordTotal = CUtil.intToString(CDadosCarregados.kConfigSettings.getRowCount(handle2));

    // ---------------------------------------------------------------------
    // Start transaction
    // ---------------------------------------------------------------------

    if (!recordQuery.beginTransaction("_ZK_ImportTableOnline_KZ_"))
    {
      CDadosCarregados.kConfigSettings.release(handle2);
      errorCode = -105;
      errorMessage = "Error importing table! Error in begin transaction!\r\n"
          + recordQuery.lastError;
      errorLocation = "3.52";
      sqlData.freeResults();
      recordQuery.freeResults();
      return false;
    }

    if (deletes)
    {
      // Delete all records
      if (!recordQuery.executeSql("Delete From " + "\"" + table + "\""))
      {
        String lastError = recordQuery.lastError;

        recordQuery.rollbackTransaction("_ZK_ImportTableOnline_KZ_");

        CDadosCarregados.kConfigSettings.release(handle2);
        errorCode = -103;
        errorMessage = "Error importing table! Error deleting records from table: " + table + "!" + "\r\n"
            + lastError;
        errorLocation = "3.53";
        sqlData.freeResults();
        recordQuery.freeResults();
        return false;
      }
    }

    if (CDadosCarregados.kConfigSettings.moveFirst(handle2))
    {
      // Process all records
      int batch = 0;

      do
      {
        String values = "";

        // Read record fields
        for (columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
          String prefix = values + valuesClause[columnIndex];
          StringHolder fieldValue = new StringHolder("");
          CDadosCarregados.kConfigSettings.getColumn(handle2, columnIndex, fieldValue);
          String value = fieldValue.value;

          if ((columnTypes2[columnIndex] != 2) && (columnTypes2[columnIndex] != 3))
          {
            value = value.replace("'", "''");

            // Convert the date into the specified (mask) format
            if (columnTypes2[columnIndex] == 4)
              value = CUtil.parseDateByPattern(value, inputMasks2[columnIndex]);
            else if (columnTypes2[columnIndex] == 5)
              value = CUtil.parseTimeByPattern(value, inputMasks2[columnIndex]);
            else if (columnTypes2[columnIndex] == 6)
              value = CUtil.parseDateTimeByPattern(value, inputMasks2[columnIndex]);
          } else if (value.equals(""))
          {
            value = "0";
          } else if (CUtil.leftSubstring(value, 1).equals("."))
          {
            value = "0" + value;
          }

          values = prefix + value;
        }

        // Execute the record insertion
        if (!recordQuery.executeSql(query2 + values + valuesClause[columnIndex]))
        {
          String lastError = recordQuery.lastError;

          recordQuery.rollbackTransaction("_ZK_ImportTableOnline_KZ_");

          CDadosCarregados.kConfigSettings.release(handle2);
          errorCode = -103;
          errorMessage = "Error importing table! Error inserting a record on the local table " + table
              + "\n" + lastError;
          errorLocation = "3.54";
          sqlData.freeResults();
          recordQuery.freeResults();
          return false;
        }

        recordCount += 1;
        batch += 1;

        // Display progress message
        if (batch >= 23)
        {
          setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount) + " / " + recordTotal);
          CUtil.resetIdleTimer(CDadosCarregados.formDialog);
          batch = 0;
        }
      } while (CDadosCarregados.kConfigSettings.moveNext(handle2));

      setLocalMessage(LINE_TWO, "N\u00BA of records: " + CUtil.intToString(recordCount) + " / " + recordTotal);
    }

    // Release query
    CDadosCarregados.kConfigSettings.release(handle2);

    // Commit transaction
    if (recordQuery.commitTransaction("_ZK_ImportTableOnline_KZ_"))
    {
      sqlData.freeResults();
      recordQuery.freeResults();
      return true;
    }

    errorCode = -106;
    errorMessage = "Error importing table! Error in commit transaction!" + recordQuery.lastError;
    errorLocation = "3.55";
    sqlData.freeResults();
    recordQuery.freeResults();
    return false;
  }

  // ----------------------------------------------------------------------------
  // Delete all records of a table
  // ----------------------------------------------------------------------------

  boolean deleteTableRows(String idProject, String tableName, SqliteResultSet localDbQuery)
  {
    return localDbQuery.executeSql("Delete From " + "\"" + tableName + "\"");
  }

  // ----------------------------------------------------------------------------
  // Upload a file to the server
  // ----------------------------------------------------------------------------

  boolean uploadFile(String fileName, String dateCompare, int fileSize, boolean create,
      String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.57;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          { progressDialog.dismiss(); }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.64";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            { progressDialog.dismiss(); }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    // Send file
    int serverResponse = syncConnection.uploadFile(fileName, dateCompare, fileSize, create);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    // Check for error
    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.65";
    return false;
  }

  // ----------------------------------------------------------------------------
  // Download a file from the server
  // ----------------------------------------------------------------------------

  boolean downloadFile(String fileName, String dateCompare, int fileSize, boolean create,
      String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.58;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          { progressDialog.dismiss(); }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.66";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            { progressDialog.dismiss(); }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.downloadFile(fileName, dateCompare, fileSize, create);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    // Check for error
    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.67";
    return false;
  }

  // ----------------------------------------------------------------------------
  // Query file information on the server
  // ----------------------------------------------------------------------------

  boolean queryRows(String fileName, boolean create, StringHolder query, IntHolder fileSize,
      String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.59;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          { progressDialog.dismiss(); }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.68";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            { progressDialog.dismiss(); }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.queryFileInfo(fileName, create, query, fileSize);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    // Check for error
    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.69";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Delete rows on the server
  // ----------------------------------------------------------------------------

  boolean applyParameters(String fileName, String dateCompare, int updatePos, String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.60;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          {
            progressDialog.dismiss();
          }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.70";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            {
              progressDialog.dismiss();
            }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.executeRemoteCommand(fileName, dateCompare, updatePos);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    // Check for error
    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.71";
    return false;
  }

  // ----------------------------------------------------------------------------
  // Ping the server
  // ----------------------------------------------------------------------------

  boolean checkExists(BooleanFlag fileSize, String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.61;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          {
            progressDialog.dismiss();
          }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.72";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            {
              progressDialog.dismiss();
            }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.pingServer(fileSize);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.73";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Get information from the server
  // ----------------------------------------------------------------------------

  boolean receiveData(StringHolder summarySql, StringHolder serverRecords, StringHolder serverDetails,
      IntHolder fileSize, String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.62;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          {
            progressDialog.dismiss();
          }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.74";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            {
              progressDialog.dismiss();
            }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.getServerInfo(summarySql, serverRecords, serverDetails, fileSize);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.75";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Send a record query to the server
  // ----------------------------------------------------------------------------

  boolean sendUpdateCommand(String fileName, String dateCompare, int pos, String serverId,
      String tableName, String userName, String fieldDate, String fieldName, int fileSize,
      boolean create, int flags, StringHolder result, StringHolder status, IntHolder count,
      StringHolder details, String syncPath)
  {
    String terminal;

    // Activate dialog to display transfer progress
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        {
          progressDialog = new ProgressDialog2(form);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.63;" + errorLocation;
      if (!cancelled)
      {
        // Dismiss the progress dialog
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
        {
          public void refresh()
          { progressDialog.dismiss(); }
        });
      }
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.76";
        if (!cancelled)
        {
          // Dismiss the progress dialog
          CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
          {
            public void refresh()
            { progressDialog.dismiss(); }
          });
        }
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.requestDataBlock(fileName, dateCompare, pos, serverId,
        tableName, userName, fieldDate, fieldName, fileSize, create, flags, result, status, count,
        details);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    // Close the progress dialog
    if (!cancelled)
    {
      CUtil.runOnHandlerAndWait(false, handler, new Refreshable()
      {
        public void refresh()
        { progressDialog.dismiss(); }
      });
    }

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.77";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Query a remote file
  // ----------------------------------------------------------------------------

  boolean receiveTable(String fileName, StringHolder fileDate, IntHolder fileSize, String syncPath)
  {
    String terminal;

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.81;" + errorLocation;
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.82";
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.queryRemoteFile(fileName, fileDate, fileSize);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.83";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Query field values on the server
  // ----------------------------------------------------------------------------

  boolean receiveAll(String fileName, String table, StringHolder statusValue,
      StringHolder org, StringHolder salesCode, StringHolder customerCode, StringHolder branch,
      StringHolder documentType, StringHolder documentNumber, StringHolder orderId,
      StringHolder esdautc, StringHolder esdgara3, StringHolder orderMonth, StringHolder deliveryId,
      StringHolder nrDossier, StringHolder opencv, StringHolder reference, StringHolder designation,
      StringHolder extraValue, String syncPath)
  {
    String terminal;

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.84;" + errorLocation;
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.85";
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.queryRecordFields(fileName, table, statusValue, org,
        salesCode, customerCode, branch, documentType, documentNumber, orderId, esdautc,
        esdgara3, orderMonth, deliveryId, nrDossier, opencv, reference, designation, extraValue);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.86";

    return false;
  }

  // ----------------------------------------------------------------------------
  // Query field values on the server with a flag per field
  // ----------------------------------------------------------------------------

  boolean writeSettings(String fileName, String table, boolean statusCheck,
      String statusValue, boolean orgCheck, String org, boolean salesCheck, String salesCode,
      boolean customerCheck, String customerCode, boolean branchCheck, String branch,
      boolean docTypeCheck, String documentType, boolean docNumCheck, String documentNumber,
      boolean orderIdCheck, String orderId, boolean esdCheck, String esdautc, boolean esdGaraCheck,
      String esdgara3, boolean orderMonthCheck, String orderMonth, boolean deliveryIdCheck,
      String deliveryId, boolean nrDossierCheck, String nrDossier, boolean opencvCheck,
      String opencv, boolean referenceCheck, String reference, boolean designationCheck,
      String designation, boolean extraCheck, String extraValue, String syncPath)
  {
    String terminal;

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.87;" + errorLocation;
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.88";
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.updateFields(fileName, table, statusCheck, statusValue, orgCheck,
        org, salesCheck, salesCode, customerCheck, customerCode, branchCheck, branch, docTypeCheck,
        documentType, docNumCheck, documentNumber, orderIdCheck, orderId, esdCheck, esdautc,
        esdGaraCheck, esdgara3, orderMonthCheck, orderMonth, deliveryIdCheck, deliveryId,
        nrDossierCheck, nrDossier, opencvCheck, opencv, referenceCheck, reference, designationCheck,
        designation, extraCheck, extraValue);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.89";
    return false;
  }

  // ----------------------------------------------------------------------------
  // Check a status on the server
  // ----------------------------------------------------------------------------

  boolean receiveString(String fileName, String dateCompare, String recordKey, String future,
      IntHolder resultCode, String syncPath)
  {
    String terminal;

    // Read the synchronization configuration
    if (!readSyncConfig(syncPath))
    {
      errorLocation = "3.90;" + errorLocation;
      return false;
    }

    // Activate the connection
    if (serverType.equals("3"))
    {
      if (!ensureConnection())
      {
        errorCode = -18;
        errorMessage = "Error activating connection: " + connectionName;
        errorLocation = "3.91";
        return false;
      }
    }

    terminal = CDadosCarregados.terminalId;
    terminal = terminal.replace(' ', '_');

    SyncConnection syncConnection = new SyncConnection(this, CUtil.StringToInt(serverType),
        CUtil.StringToInt(port), serverAddress, phone, CUtil.StringToInt(connectTimeout),
        CUtil.StringToInt(tntTimeout), CUtil.StringToInt(waitTimeout), CUtil.StringToInt(dbDriver),
        parameter, CUtil.StringToInt(dataTable), CUtil.StringToInt(systemTable), "X",
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
        CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"), CDadosCarregados.deviceModel,
        CUtil.StringToInt(CDadosCarregados.terminalNumber), terminal, CDadosCarregados.cbdConfigValue,
        CDadosCarregados.syncMode, !cancelled, masterPassword, encrypted, "");

    int serverResponse = syncConnection.checkStatus(fileName, dateCompare, recordKey, future,
        resultCode);

    errorMessage = syncConnection.lastError;

    // Disconnect from server
    if (serverType.equals("3"))
      disconnect();

    if (serverResponse == 0)
      return true;

    errorCode = -19;
    errorMessage = "(" + CUtil.intToString(serverResponse) + ") " + syncConnection.lastError;
    errorLocation = "3.92";
    return false;
  }
}
