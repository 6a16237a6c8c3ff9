/*
 * Loads database connection settings from configuration tables in the main SQLite database, then
 * runs SQL and reads results over either a local SQLite cursor or a remote connection handle from
 * CDadosCarregados.kConfigSettings. A caller first runs loadConfigByTable or
 * loadConfigByProcedure, which fill the shared fields and set initialized. After that, execute
 * opens the connection on demand, and getColumn, getRowCount and the cursor methods read the
 * current result from whichever side the local flag selects. The transaction helpers are built on
 * execute. close releases both the handle and the cursor, and each loader and open call it first,
 * so a connection never carries over into a new configuration.
 */
package com.milerel.kclientlibv40;

import com.milerel.kclientlibv40.CDadosCarregados.DatabaseType;

public class DatabaseConnection
{
  /**
   * Start as empty strings so the equals checks and string concatenation below never meet null
   * before a loader has run.
   */
  public String odbcDsn = "", databaseName = "", userName = "", password = "";
  public String oleDbDataSource = "", connectString = "";
  /**
   * Stays null until a loader runs; both loaders set it to ODBC before reading the type column, so
   * it is non-null after either has been called.
   */
  public DatabaseType connectionType;
  public int oleDbProvider, dbPort;


  /**
   * Selects the branch in every method below: true routes through localQuery on
   * CDadosCarregados.remoteDb, false routes through connectionHandle.
   */
  boolean local = true;
  /**
   * Read as text from the MFSYN columns and turned into numbers with CUtil.StringToInt only when
   * connect is called.
   */
  String server, port, timeout, txTimeout, waitTimeout, masterPassword;
  boolean encrypted, useAuthQuery = true, noLogOn = false;
  boolean localTimeMode, remoteTimeMode;
  String procedureName;
  String schemaPrefix = "";
  String sqliteFile;
  /**
   * A value of -1 means no remote connection is held; close and execute test for a value below
   * zero before using or releasing it.
   */
  int connectionHandle = -1;
  /**
   * A value of null means no local cursor exists; the accessors then return empty defaults instead
   * of calling it.
   */
  SqliteResultSet localQuery = null;

  /**
   * Set together with errorMessage by each failing path; each negative code marks one stage, such
   * as -401 and -410 for configuration reads, -201 for remote connect, -202 for remote query and
   * -101 and -103 for local.
   */
  int errorCode;
  String errorMessage;

  /**
   * Set only when a loader succeeds; execute reopens a dropped connection only while this is true.
   */
  boolean initialized = false;

  /**
   * Releases any handle or cursor still held when the object is collected; super.finalize still
   * runs if close throws.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      close();
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * First checks the unprefixed MFTAB; a hit there returns "", meaning the table needs no prefix.
   * Otherwise it tries each ';'-separated prefix from CDadosCarregados.tableNames in turn,
   * skipping empty tokens, and returns the first prefix whose MFTAB lists the table, with a dot
   * added. For example, with tableNames "A;;B" and the table listed only in B.MFTAB, the result is
   * "B.". A failed query or no match also returns "", so callers can't tell these apart from the
   * unprefixed case.
   */
  static String findTablePrefix(String tableName)
  {
    // attempt to find the schema containing the specified table
    String prefix;
    SqliteResultSet rs;

    if (CDadosCarregados.tableNames.length() == 0)
      return "";

    rs = new SqliteResultSet(CDadosCarregados.mainDb);

    if (!rs.executeSql("Select TABTAB From MFTAB Where TABTAB='" + tableName + "'"))
    {
      rs.freeResults();
      return "";
    }

    if (rs.getRowCount() > 0)
    {
      rs.freeResults();
      return "";
    }

    CMyToken token = new CMyToken(CDadosCarregados.tableNames, ";");

    while (token.HasTokens())
    {
      prefix = token.GetNextToken();
      if (prefix.length() > 0)
      {
        if (!rs.executeSql("Select TABTAB From " + prefix + ".MFTAB Where TABTAB='" + tableName + "'"))
        {
          rs.freeResults();
          return "";
        }

        if (rs.getRowCount() > 0)
        {
          rs.freeResults();
          return prefix + ".";
        }
      }
    }

    rs.freeResults();
    return "";
  }

  /**
   * Builds one configuration query from tableName, idPrograma and prefix, reads the type,
   * credentials and flags from its first row, and then either marks the connection local or reads
   * the MFSYN parameters for a remote one. When testConnection is true it also opens the
   * connection: it attaches a local SQLite file or connects the remote handle. It returns false
   * with errorCode and errorMessage set on any failure.
   */
  boolean loadConfigByTable(String prefix, String idPrograma, String tableName, boolean testConnection)
  {
    String sql;
    // Starts as the caller's prefix but may be replaced by findTablePrefix; the MFSYN lookup later
    // uses this value, not prefix.
    String tablePrefix = prefix;
    SqliteResultSet maudRs;

    // Drops any handle or cursor from an earlier configuration before the fields are overwritten.
    close();

    maudRs = new SqliteResultSet(CDadosCarregados.mainDb);

    if (tableName.length() == 0)
    {
      // With no table name, "", "0" and "-1" mean no program id, which leaves sql empty and
      // selects the local database below.
      if (idPrograma.equals("") || idPrograma.equals("0") || idPrograma.equals("-1"))
        sql = "";
      else
      {
        sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ";
        sql += "ODBOLP, ODBPRT, ODBCST, ";
        sql += "ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From " + prefix + "MFODB ";
        sql += "Where ODBIDP = " + idPrograma;
      }
    }
    else
    {
      // No schema list is configured, so MFTAB and MFODB are joined without any prefix.
      if (CDadosCarregados.tableNames.length() == 0)
      {
        sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ";
        sql += "ODBOLP, ODBPRT, ODBCST, ";
        sql += "ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From MFTAB, MFODB ";
        sql += "Where TABTAB = '" + tableName + "' And TABIDP = ODBIDP";
      }
      else
      {
        if (!maudRs.executeSql("Select TABIDP From " + prefix + "MFTAB Where TABTAB = '" + tableName + "'"))
        {
          errorMessage = "Error reading ODBC configuration from the database!\r\n" + maudRs.lastError;
          errorCode = -401;
          maudRs.freeResults();
          return false;
        }

        maudRs.moveFirst();
        // The table is not in prefix+MFTAB, so the schema is searched for it; a "" result falls
        // back to the unprefixed tables.
        if (maudRs.isAtEnd())
        {
          tablePrefix = findTablePrefix(tableName);

          sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ";
          sql += "ODBOLP, ODBPRT, ODBCST, ";
          sql += "ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From ";
          sql += tablePrefix + "MFTAB, " + tablePrefix + "MFODB ";
          sql += "Where TABTAB = '" + tableName + "' And TABIDP = ODBIDP";
        }
        else
        {
          sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ";
          sql += "ODBOLP, ODBPRT, ODBCST, ";
          sql += "ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From " + prefix + "MFODB ";
          sql += "Where ODBIDP=" + maudRs.getString(0);
        }
      }
    }

    // Set before the empty-sql return so the local path also leaves a defined type.
    connectionType = DatabaseType.ODBC; // default

    if (sql.equals(""))
    {
      // no ODBC configuration defined, use the local database
      local = true;
      useAuthQuery = true;
      noLogOn = false;
      schemaPrefix = "";
      maudRs.freeResults();
      if (testConnection)
        localQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
      initialized = true;
      return true;
    }

    if (!maudRs.executeSql(sql))
    {
      errorMessage = "Error reading ODBC configuration from the database!\r\n" + maudRs.lastError;
      errorCode = -401;
      maudRs.freeResults();
      return false;
    }

    maudRs.moveFirst();
    // A missing row is not an error: the connection falls back to local, and connectionType keeps
    // the ODBC default set above.
    if (maudRs.isAtEnd())
    {
      // configuration not found
      local = true;
      odbcDsn = "";
      userName = "";
      this.password = "";
      useAuthQuery = true;
      noLogOn = false;
      schemaPrefix = "";
    }
    else
    {
      // Type column values: 2 selects OLEDB, 3 selects SQLITE, and any other value selects ODBC.
      // Each type reads only its own subset of columns 1 to 7.
      int typeOfOb = CUtil.StringToInt(maudRs.getString(0));
      if (typeOfOb == 2)
        connectionType = DatabaseType.OLEDB;
      else if (typeOfOb == 3)
        connectionType = DatabaseType.SQLITE;
      else
        connectionType = DatabaseType.ODBC;

      if (connectionType == DatabaseType.OLEDB)
      {
        oleDbDataSource = maudRs.getString(1);
        databaseName = maudRs.getString(2);
        userName = maudRs.getString(3);
        // Passwords and the connect string are stored encrypted and are decrypted with
        // CDadosCarregados.lastHost.
        password = CUtil.decryptText(maudRs.getString(4), CDadosCarregados.lastHost, true);
        oleDbProvider = CUtil.StringToInt(maudRs.getString(5));
        dbPort = CUtil.StringToInt(maudRs.getString(6));
        connectString = CUtil.decryptText(maudRs.getString(7), CDadosCarregados.lastHost, true);
      }
      else if (connectionType == DatabaseType.SQLITE)
      {
        databaseName = maudRs.getString(2);
        password = CUtil.decryptText(maudRs.getString(4), CDadosCarregados.lastHost, true);
      }
      else
      {
        odbcDsn = maudRs.getString(1);
        databaseName = maudRs.getString(2);
        userName = maudRs.getString(3);
        password = CUtil.decryptText(maudRs.getString(4), CDadosCarregados.lastHost, true);
      }
      // ODBNUM above zero marks a remote database and is also the SYNNUM key below; for example
      // "3" means remote with MFSYN row 3, while "0" means local.
      local = CUtil.StringToInt(maudRs.getString(8)) > 0 ? false : true;
      localTimeMode = maudRs.getString(9).equals("1");
      remoteTimeMode = maudRs.getString(10).equals("1");
      useAuthQuery = maudRs.getString(11).equals("1");
      noLogOn = maudRs.getString(12).equals("1");
      schemaPrefix = maudRs.getString(13);

      // Adds the dot so callers can put the prefix straight in front of a table name, for example
      // "dbo" becomes "dbo.".
      if (!schemaPrefix.equals(""))
        schemaPrefix += ".";

      if (!local)
      {
        // remote database - read synchronization parameters
        SqliteResultSet maudRs2 = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!maudRs2.executeSql("Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC From " + tablePrefix + "MFSYN Where SYNNUM = " + maudRs.getString(8)))
        {
          errorMessage = "Error reading communication parameters from the project!\r\n" + maudRs2.lastError;
          errorCode = -403;
          maudRs2.freeResults();
          maudRs.freeResults();
          return false;
        }

        // The query succeeded but returned no MFSYN row for this ODBNUM, which is reported as
        // -404.
        if (!maudRs2.moveFirst())
        {
          errorMessage = "Error reading communication parameters from the project!\r\nSettings not found!";
          errorCode = -404;
          maudRs2.freeResults();
          maudRs.freeResults();
          return false;
        }

        server = maudRs2.getString(0);
        port = maudRs2.getString(1);
        timeout = maudRs2.getString(2);
        txTimeout = maudRs2.getString(3);
        waitTimeout = maudRs2.getString(4);
        masterPassword = CUtil.decryptText(maudRs2.getString(5), CDadosCarregados.lastHost, true);
        encrypted = CUtil.StringToInt(maudRs2.getString(6)) == 1;
        maudRs2.freeResults();

        if (testConnection)
        {
          // make sure we're able to connect to the remote database
          StringHolder connectionError = new StringHolder("");
          IntHolder newConnectionHandle = new IntHolder(0);
          int ok = CDadosCarregados.kConfigSettings.connect(newConnectionHandle, CUtil.StringToInt(port), server, CUtil.StringToInt(timeout),
                                                     CUtil.StringToInt(txTimeout), CUtil.StringToInt(waitTimeout), masterPassword,
                                                     encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId,
                                                     connectionType, odbcDsn, databaseName, userName, password, oleDbProvider, oleDbDataSource, dbPort, connectString,
                                                     localTimeMode, remoteTimeMode, connectionError, CDadosCarregados.sendingEnabled);
          // The handle is stored before ok is checked, so a handle returned on failure is still
          // released by a later close.
          connectionHandle = newConnectionHandle.value;
          if (ok != 0)
          {
            errorMessage = "Error connecting to remote database!\r\n" + connectionError.value;
            errorCode = -201;
            maudRs.freeResults();
            return false;
          }
        }
      }
      else // local database
      {
        // Local databases always use the auth query and log on, whatever columns 11 and 12 said.
        useAuthQuery = true;
        noLogOn = false;
        if (connectionType == DatabaseType.SQLITE)
        {
          sqliteFile = maudRs.getString(14);
          // For SQLite, the attached database name replaces any ODBPRF schema prefix, so tables
          // are addressed as databaseName.table.
          schemaPrefix = databaseName + ".";
          if (testConnection && !CDadosCarregados.isDatabaseAttached(databaseName))
          {
            // This local variable hides the field, which is why the failure branch writes through
            // this.; attachDatabase reports success with an empty string.
            String errorMessage = CDadosCarregados.attachDatabase(databaseName, sqliteFile, password);
            if (!errorMessage.equals(""))
            {
              this.errorMessage = "Error connecting to SQLite Database\r\n" + errorMessage;
              this.errorCode = -101;
              maudRs.freeResults();
              return false;
            }
          }
        }
        else
          schemaPrefix = "";
      }
    }

    // Local connections get their cursor only when testing; otherwise execute creates it later
    // through open.
    if (testConnection)
    {
      if (local)
        localQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
    }

    initialized = true;
    maudRs.freeResults();
    return true;
  }

  /**
   * Reconnects from the fields a loader already filled: local mode makes a new cursor on remoteDb
   * and attaches the SQLite file if it is missing, while remote mode connects a new handle. It
   * does not check initialized; execute does that before calling it.
   */
  boolean open()
  {
    close();
    if (local)
    {
      localQuery = new SqliteResultSet(CDadosCarregados.remoteDb);

      if (connectionType == DatabaseType.SQLITE && !CDadosCarregados.isDatabaseAttached(databaseName))
      {
        String errorMessage = CDadosCarregados.attachDatabase(databaseName, sqliteFile, password);
        if (!errorMessage.equals(""))
        {
          this.errorMessage = "Error connecting to SQLite Database\r\n" + errorMessage;
          this.errorCode = -101;
          return false;
        }
      }
    }
    else
    {
      StringHolder connectionError = new StringHolder("");
      IntHolder newConnectionHandle = new IntHolder(0);
      int ok = CDadosCarregados.kConfigSettings.connect(newConnectionHandle, CUtil.StringToInt(port), server, CUtil.StringToInt(timeout),
                                                 CUtil.StringToInt(txTimeout), CUtil.StringToInt(waitTimeout), masterPassword,
                                                 encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId,
                                                 connectionType, odbcDsn, databaseName, userName, password, oleDbProvider, oleDbDataSource, dbPort, connectString,
                                                 localTimeMode, remoteTimeMode, connectionError, CDadosCarregados.sendingEnabled);
      connectionHandle = newConnectionHandle.value;
      if (ok != 0)
      {
        errorMessage = "Error connecting to remote database!\r\n" + connectionError.value;
        errorCode = -201;
        return false;
      }
    }

    return true;
  }

  /**
   * Reads the connection type, credentials and MFSYN parameters for the stored procedure with
   * SPHIDS = idTabSph through one three-table join, so a procedure connection is always remote.
   * Columns 0 to 13 match those of loadConfigByTable, column 14 is the procedure name and columns
   * 15 to 21 are the sync parameters. A failed query and a missing row both return -410.
   */
  boolean loadConfigByProcedure(String prefix, String idTabSph, boolean testConnection)
  {
    String sql;
    SqliteResultSet rs;

    close();

    rs = new SqliteResultSet(CDadosCarregados.mainDb);

    sql = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ";
    sql += "ODBOLP, ODBPRT, ODBCST, ";
    sql += "ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ";
    sql += "SPHNOM, SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC ";
    sql += "From " + prefix + "MFSPH, " + prefix + "MFODB, " + prefix + "MFSYN ";
    sql += "Where SPHIDS = " + idTabSph;
    sql += " And SPHIDP = ODBIDP And ODBNUM = SYNNUM";

    if (!rs.executeSql(sql))
    {
      errorMessage = "Error reading ODBC configuration from the database!\r\n" + rs.lastError;
      errorCode = -410;
      rs.freeResults();
      return false;
    }

    rs.moveFirst();
    connectionType = DatabaseType.ODBC;     // default

    if (rs.isAtEnd())
    {
      // procedure definition not found
      errorMessage = "Stored Procedure configuration not found or invalid!";
      errorCode = -410;
      rs.freeResults();
      return false;
    }

    int typeOfOb = CUtil.StringToInt(rs.getString(0));
    if (typeOfOb == 2)
      connectionType = DatabaseType.OLEDB;
    else if (typeOfOb == 3)
      connectionType = DatabaseType.SQLITE;
    else
      connectionType = DatabaseType.ODBC;

    if (connectionType == DatabaseType.OLEDB)
    {
      oleDbDataSource = rs.getString(1);
      databaseName = rs.getString(2);
      userName = rs.getString(3);
      password = CUtil.decryptText(rs.getString(4), CDadosCarregados.lastHost, true);
      oleDbProvider = CUtil.StringToInt(rs.getString(5));
      dbPort = CUtil.StringToInt(rs.getString(6));
      connectString = CUtil.decryptText(rs.getString(7), CDadosCarregados.lastHost, true);
    }
    else if (connectionType == DatabaseType.SQLITE)
    {
      databaseName = rs.getString(2);
      password = CUtil.decryptText(rs.getString(4), CDadosCarregados.lastHost, true);
    }
    else
    {
      odbcDsn = rs.getString(1);
      databaseName = rs.getString(2);
      userName = rs.getString(3);
      password = CUtil.decryptText(rs.getString(4), CDadosCarregados.lastHost, true);
    }
    // Unlike the table loader, ODBNUM is not checked here; the join on ODBNUM = SYNNUM already
    // requires a matching sync row.
    local = false;
    localTimeMode = rs.getString(9).equals("1");
    remoteTimeMode = rs.getString(10).equals("1");
    useAuthQuery = rs.getString(11).equals("1");
    noLogOn = rs.getString(12).equals("1");
    schemaPrefix = rs.getString(13);

    if (!schemaPrefix.equals(""))
      schemaPrefix += ".";

    procedureName = rs.getString(14);

    // remote database - read synchronization parameters

    server = rs.getString(15);
    port = rs.getString(16);
    timeout = rs.getString(17);
    txTimeout = rs.getString(18);
    waitTimeout = rs.getString(19);
    masterPassword = CUtil.decryptText(rs.getString(20), CDadosCarregados.lastHost, true);
    encrypted = CUtil.StringToInt(rs.getString(21)) == 1;

    if (testConnection)
    {
      // make sure we're able to connect to the remote database
      StringHolder connectionError = new StringHolder("");
      IntHolder newConnectionHandle = new IntHolder(0);
      int ok = CDadosCarregados.kConfigSettings.connect(newConnectionHandle, CUtil.StringToInt(port), server, CUtil.StringToInt(timeout),
                                                 CUtil.StringToInt(txTimeout), CUtil.StringToInt(waitTimeout), masterPassword,
                                                 encrypted, "", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId,
                                                 connectionType, odbcDsn, databaseName, userName, password, oleDbProvider, oleDbDataSource, dbPort, connectString,
                                                 localTimeMode, remoteTimeMode, connectionError, CDadosCarregados.sendingEnabled);
      connectionHandle = newConnectionHandle.value;
      if (ok != 0)
      {
        errorMessage = "Error connecting to remote database!\r\n" + connectionError.value;
        errorCode = -201;
        rs.freeResults();
        return false;
      }
    }

    initialized = true;
    rs.freeResults();
    return true;
  }

  /**
   * Leaves the object with a handle of -1 and a null cursor; a second call does nothing further,
   * so the loaders, open and finalize can all call it freely.
   */
  void close()
  {
    if (connectionHandle >= 0)
    {
      CDadosCarregados.kConfigSettings.release(connectionHandle);
      connectionHandle = -1;
    }

    if (localQuery != null)
    {
      localQuery.freeResults();
      localQuery = null;
    }
  }

  /**
   * Lazily opens a missing cursor or handle when a loader has succeeded. A remote result of 0
   * means success, a negative result is a connection failure (-201) and a positive one is a query
   * failure (-202). Both failures release the handle, so the next call reconnects through open.
   */
  boolean execute(String sql)
  {
    if (local)  // local database
    {
      if (localQuery == null)
      {
        if (!initialized)
        {
          errorMessage = "Not connected to local database!";
          errorCode = -101;
          return false;
        }
        if (!open())
          return false;
      }

      // execute Sqlite query
      if (!localQuery.executeSql(sql))
      {
        errorMessage = "Error executing an SQL query!\r\n" + localQuery.lastError;
        errorCode = -103;
        return false;
      }
    }
    else  // remote database
    {
      if (connectionHandle < 0)
      {
        if (!initialized)
        {
          errorMessage = "Not connected to remote database!";
          errorCode = -201;
          return false;
        }
        if (!open())
          return false;
      }

      int result = CDadosCarregados.kConfigSettings.execute(connectionHandle, sql);

      if (result < 0) // connection error
      {
        StringHolder errorHolder = new StringHolder("");
        // The error text must be read before release, while the handle is still valid.
        CDadosCarregados.kConfigSettings.getLastError(connectionHandle, errorHolder);

        errorMessage = "Error connecting to remote database!\r\n" + errorHolder.value;
        errorCode = -201;

        CDadosCarregados.kConfigSettings.release(connectionHandle);
        connectionHandle = -1;
        return false;
      }

      if (result > 0)
      {
        StringHolder errorHolder = new StringHolder("");
        CDadosCarregados.kConfigSettings.getLastError(connectionHandle, errorHolder);

        errorMessage = "Error executing an SQL query in a remote database!\r\n" + errorHolder.value;
        errorCode = -202;

        CDadosCarregados.kConfigSettings.release(connectionHandle);
        connectionHandle = -1;
        return false;
      }
    }

    return true;
  }

  /**
   * One holder reused by every remote getColumn call.
   */
  private StringHolder valueBuffer = new StringHolder("");

  /**
   * Reads a column of the current row from the active side; it returns "" when nothing is
   * connected.
   */
  String getColumn(int columnIndex)
  {
    if (local)
    {
      if (localQuery == null)
        return "";
      else
        return localQuery.getString(columnIndex);
    }
    else
    {
      if (connectionHandle < 0)
        return "";
      else
      {
        // Cleared first so a getColumn call that leaves the holder unset returns "" rather than
        // the previous column's value.
        valueBuffer.value = "";
        CDadosCarregados.kConfigSettings.getColumn(connectionHandle, columnIndex, valueBuffer);
        return valueBuffer.value;
      }
    }
  }

  /**
   * Gives 0 when no cursor or handle exists, the same as an empty result.
   */
  int getRowCount()
  {
    if (local)
    {
      if (localQuery == null)
        return 0;
      else
        return localQuery.getRowCount();
    }
    else
    {
      if (connectionHandle < 0)
        return 0;
      else
        return CDadosCarregados.kConfigSettings.getRowCount(connectionHandle);
    }
  }

  int getColumnCount()
  {
    if (local)
    {
      if (localQuery == null)
        return 0;
      else
        return localQuery.getColumnCount();
    }
    else
    {
      if (connectionHandle < 0)
        return 0;
      else
        return CDadosCarregados.kConfigSettings.getColumnCount(connectionHandle);
    }
  }

  /**
   * Returns the SqliteResultSet itself in local mode, otherwise the object from
   * kConfigSettings.getCursor, so callers must check the type before using it.
   */
  Object getCursor()
  {
    if (local)
    {
      if (localQuery == null)
        return null;
      else
        return localQuery;
    }
    else
    {
      if (connectionHandle < 0)
        return null;
      else
        return CDadosCarregados.kConfigSettings.getCursor(connectionHandle);
    }
  }

  boolean moveFirst()
  {
    if (local)
    {
      if (localQuery == null)
        return false;
      else
        return localQuery.moveFirst();
    }
    else
    {
      if (connectionHandle < 0)
        return false;
      else
        return CDadosCarregados.kConfigSettings.moveFirst(connectionHandle);
    }
  }

  boolean moveNext()
  {
    if (local)
    {
      if (localQuery == null)
        return false;
      else
        return localQuery.moveNext();
    }
    else
    {
      if (connectionHandle < 0)
        return false;
      else
        return CDadosCarregados.kConfigSettings.moveNext(connectionHandle);
    }
  }

  /**
   * Reports true when nothing is connected, so read loops that test isEof stop at once.
   */
  boolean isEof()
  {
    if (local)
    {
      if (localQuery == null)
        return true;
      else
        return localQuery.isAtEnd();
    }
    else
    {
      if (connectionHandle < 0)
        return true;
      else
        return CDadosCarregados.kConfigSettings.isEof(connectionHandle);
    }
  }

  /**
   * An empty name sends plain Begin Transaction. In local mode a named transaction becomes a
   * SQLite savepoint with the name in double quotes, for example Savepoint "t1", so names with
   * spaces work there.
   */
  boolean beginTransaction(String transactionName)
  {
    if (transactionName.equals(""))
      return execute("Begin Transaction");

    // the local database uses savepoints for named transactions
    if (local)
      return execute("Savepoint \"" + transactionName + "\"");
    else
      return execute("Begin Transaction " + transactionName);
  }

  /**
   * A named local commit releases the savepoint, which keeps its changes inside any enclosing
   * transaction.
   */
  boolean commitTransaction(String transactionName)
  {
    if (transactionName.equals(""))
      return execute("Commit Transaction");

    // the local database uses savepoints for named transactions
    if (local)
      return execute("Release Savepoint \"" + transactionName + "\"");
    else
      return execute("Commit Transaction " + transactionName);
  }

  /**
   * In SQLite, Rollback To undoes the work but leaves the savepoint open, so the Release that
   * follows ends it; if the rollback fails, the release is skipped.
   */
  boolean rollbackTransaction(String transactionName)
  {
    if (transactionName.equals(""))
      return execute("Rollback Transaction");

    // the local database uses savepoints for named transactions
    if (local)
    {
      if (!execute("Rollback To Savepoint \"" + transactionName + "\""))
        return false;
      return execute("Release Savepoint \"" + transactionName + "\"");
    }
    else
      return execute("Rollback Transaction " + transactionName);
  }
}
