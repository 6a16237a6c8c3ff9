package com.milerel.kclientlibv40;

public class SqliteResultSet {
	String lastError;
	
	long[] dbHandle;
	boolean atEnd;
	int rowIndex;
	int columnCount[];
	int rowCount[];
	long[] tableHandle;
    SqliteDatabase connection;
	/**
	 * The values of the ? marks of the statement being run; null when it has none.
	 */
	String[] parameters;
	
	public SqliteResultSet(SqliteDatabase connection) {
		this.dbHandle = null;
		this.rowIndex = -1;
		this.columnCount = new int[1];
		this.rowCount = new int[1];
		this.tableHandle = new long[1];
		this.connection = connection;
		if (connection != null)
			this.dbHandle = connection.dbHandle;
		this.tableHandle[0] = 0;
		this.columnCount[0] = 0;
		this.rowCount[0] = 0;
		this.lastError = "";
	}
	
	/**
	 * Frees any native table left when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			this.freeResults();
		} finally {
			super.finalize();
		}
	}

	public boolean executeSql(String sql, boolean getData) {
		boolean rslt;
        String sql2;
        String sql3;
        int ux;
        int xx;
        long[] eh;

		this.lastError = "";
		if (this.connection ==  null) {
			this.lastError = "No connected to database!\r\n" + sql;
			return false;
		}

		// With a shared cache, reject any ';' that is not inside a quoted string
		if (connection.sharedCache) {
			sql2 = sql;
			// Each ';' must follow an odd count of quotes, that is, lie inside a string. For
			// "update t set v='a;b'" the prefix up to ';' has one quote, so the scan skips past
			// the closing quote and ends; "select 1; drop t" has none and is rejected.
			for ( ; ; ) {
				xx = sql2.indexOf(';');
				if (xx < 0) break;
				sql3 = sql2.substring(0, xx + 1);
				ux = CUtil.countChar(sql3, '\'');
				if (ux % 2 == 0) {
					this.lastError = "Unauthorized SQL Injection detected!";
					return false;
				}
				sql2 = sql2.substring(xx + 1);
				ux = sql2.indexOf('\'');
				if (ux < 0) break;
				sql2 = sql2.substring(ux + 1);
			}
		}

		if (!this.connection.isOpen()) {
			rslt = this.connection.reopen();
			if (!rslt) {
				this.lastError = "Error connecting to database!\r\n" + sql;
				return false;
			}
		}
    	
		boolean usingTable = false;
		// Leading spaces are removed so the six-character keyword test sees the first word.
		String sql4 = CUtil.trimLeadingSpaces(sql);
		if (getData || CUtil.leftSubstring(sql4, 6).equalsIgnoreCase("select")) usingTable = true;
		if (CUtil.leftSubstring(sql4, 6).equalsIgnoreCase("pragma")) usingTable = true;
		
		eh = new long[] {0};
		rowCount[0] = 0;
		// The previous result table is freed before any new query, whether it succeeds or not.
		if (this.tableHandle[0] != 0) {
			NativeSqlite3.sqlite3FreeTable(this.tableHandle[0]);
			this.rowIndex = 0;
			this.tableHandle[0] = 0;
		}
		if (usingTable) {
			this.atEnd = false;
			// rowIndex starts at -1, so a loop of moveNext calls reaches row 0 without moveFirst.
			this.rowIndex = -1;
			xx = NativeSqlite3.sqlite3GetTable(this.dbHandle[0], sql4, this.parameters, this.tableHandle, this.rowCount, this.columnCount, eh);
			if (xx != 0) {
				// The error text joins the native message, the numeric code and the SQL; the
				// native message buffer is freed once copied.
				this.lastError = NativeSqlite3.GetErrorMsg(eh[0]) + "\r\n" + CUtil.intToString(xx) + "\r\n" + sql4;
	            NativeSqlite3.sqlite3Free(eh[0]);
				return false;
			}
	    	if (this.rowCount[0] == 0)
	    		this.atEnd = true;
			return true;
		}
		
		xx = NativeSqlite3.sqlite3Exec(this.dbHandle[0], sql4, this.parameters, eh);
		if (xx != 0) {
			this.lastError = NativeSqlite3.GetErrorMsg(eh[0]) + "\r\n" + CUtil.intToString(xx) + "\r\n" + sql4;
	        NativeSqlite3.sqlite3Free(eh[0]);
			return false;
		}
		return true;
	}
	
	public boolean executeSql(String sql) {
		return this.executeSql(sql, false);
	}

	/**
	 * Runs sql with its ? marks bound, in order, to the given values.
	 */
	public boolean executeSql(String sql, String[] parameters) {
		// The parameters are bound only for this one call and cleared afterwards, so later plain
		// calls run without them.
		this.parameters = parameters;
		boolean rslt = this.executeSql(sql, false);
		this.parameters = null;
		return rslt;
	}

	public void freeResults() {
		if (this.tableHandle[0] != 0) {
			NativeSqlite3.sqlite3FreeTable(this.tableHandle[0]);
			this.rowIndex = 0;
			this.tableHandle[0] = 0;
		}
	}

	public int getRowCount() {
		return this.rowCount[0];
	}
	
	public int getColumnCount() {
		return this.columnCount[0];
	}

	// No rows returned means rslt = false here!!!
	public boolean moveFirst() {
		if (this.tableHandle[0] == 0) {
			this.atEnd = true;
			return false;
		}
		if (this.rowCount[0] <= 0) {
			this.atEnd = true;
		} else {
			this.atEnd = false;
			this.rowIndex = 0;
		}
		boolean rslt = !this.atEnd;
		return rslt;
	}

	// No rows returned means rslt = false here!!!
	public boolean moveNext() {
		if (this.tableHandle[0] == 0) {
			this.atEnd = true;
			return false;
		}
		// Once past the last row, further calls keep returning false. Example with 2 rows: from
		// row 0 the first call moves to row 1 and returns true, the next reaches 2 and returns
		// false.
		if (this.rowIndex == this.rowCount[0]) {
			this.atEnd = true;
			return false;
		}
		this.rowIndex++;
		if (this.rowIndex == this.rowCount[0])
			this.atEnd = true;
		else
			this.atEnd = false;
		boolean rslt = !this.atEnd;
		return rslt;
	}

	public boolean moveTo(int row) {
		if (this.tableHandle[0] == 0) {
			this.atEnd = true;
			return false;
		}
		// Rows are zero-based; a row equal to or above rowCount sets atEnd and returns false.
		if ((this.rowCount[0] > 0) && (row < this.rowCount[0])) {
			this.atEnd = false;
			this.rowIndex = row;
		} else
			this.atEnd = true;
		boolean rslt = !this.atEnd;
		return rslt;
	}

	public String getString(int col) {
		// Any unusable position or column yields "" rather than an error.
		if (this.tableHandle[0] == 0)
				return "";
		if (this.atEnd)
			return "";
		if (this.rowIndex == -1)
			return "";
		if (this.rowIndex >= rowCount[0])
			return "";
		if (col >= columnCount[0])
			return "";
        // Row indexes here are zero-based, while the native row argument is one higher.
        String rslt = NativeSqlite3.GetRowString(this.tableHandle[0], this.rowIndex + 1, col, this.columnCount[0]);
		if (rslt == null)
				rslt = "";
		return rslt;
	}
	
	public boolean isAtEnd() {
		return atEnd;
	}
	
	public boolean beginTransaction(String transactId) {
		// An empty id uses a plain transaction; any other id names a savepoint, quoted so it can
		// hold spaces.
		if (transactId.equals(""))
			return this.executeSql("Begin Transaction");
		else
			return this.executeSql("Savepoint \"" + transactId + "\"");
	}		
	
	public boolean commitTransaction(String transactId) {
		if (transactId.equals(""))
			return this.executeSql("Commit Transaction");
		else
			return this.executeSql("Release Savepoint \"" + transactId + "\"");
	}
		
	public boolean rollbackTransaction(String transactId) {
		if (transactId.equals(""))
			return this.executeSql("Rollback Transaction");
		else {
			// Rolling back to a savepoint leaves it open in SQLite, so it is released afterwards
			// to end it.
			boolean b = this.executeSql("Rollback To Savepoint \"" + transactId + "\"");
			if (!b) return false;
			return this.executeSql("Release Savepoint \"" + transactId + "\"");
		}
	}
			
	public boolean beginExclusiveTransaction() {
		return this.executeSql("Begin Exclusive Transaction");
	}
		
	public boolean commitTransaction() {
		return this.executeSql("Commit Transaction");
	}
		
}
