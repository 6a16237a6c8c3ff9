package com.milerel.kclientlibv40;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import org.sqlite.Function;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConnection;
import org.sqlite.core.DB;

/**
* The SQLite calls of the program, written in Java over sqlite-jdbc (org.xerial:sqlite-jdbc) in
* place of the NativeSqlite3 library, which no build ships. A handle is a number standing for an
* open database, a result table, an error text or a backup; 0 is none.
* No served SQLite build has the page cipher that sqlite3Key, sqlite3KeyPrj and sqlite3Rekey ask
* for: the calls keep their place and their check (the handle must be open) and the files are
* stored plain. sqlite3MyField1 gave values built into the native library, which are not in this
* source; it gives "".
*/

public class NativeSqlite3 {

private static final int SQLITE_OK=0;
private static final int SQLITE_ERROR=1;
private static final int SQLITE_MISUSE=21;
private static final int SQLITE_DONE=101;

private static final String URL_PREFIX="jdbc:sqlite:";

private static HashMap<Long, Object> handles=new HashMap<Long, Object>();
private static long lastHandle=0;

/**
 * One online backup; it runs whole on the first step, and the counts come from its progress.
 */
private static class Backup {
	SQLiteConnection destination, source;
	String destinationName, sourceName;
	boolean destinationIsFile;
	int status=SQLITE_OK;
	int pageCount, remaining;
}

private static synchronized long put(Object value) {
	handles.put(++lastHandle, value);
	return lastHandle;
}

private static synchronized Object get(long handle) {
	return handles.get(handle);
}

private static synchronized Object remove(long handle) {
	return handles.remove(handle);
}

private static SQLiteConnection connection(long db) {
	Object value=get(db);
	if(value instanceof SQLiteConnection)
		return (SQLiteConnection)value;
	return null;
}

private static int status(SQLException e) {
	int rc=e.getErrorCode() & 0xff;
	return rc == SQLITE_OK ? SQLITE_ERROR : rc;
}

// sqlite-jdbc's text is "[CODE] description (message)"; the caller gets the message as SQLite gives it
private static String message(SQLException e) {
	String text=e.getMessage();
	int start=text == null ? -1 : text.indexOf(" (");
	if(start < 0 || !text.startsWith("[") || !text.endsWith(")"))
		return text;
	return text.substring(start+2, text.length()-1);
}

public static int sqlite3Open(String path, long[] db) {
	db[0]=0;
	try {
		db[0]=put(JDBC.createConnection(URL_PREFIX+path, new Properties()));
	} catch(SQLException e) {
		return status(e);
	}
	return SQLITE_OK;
}

public static int sqlite3Key(long db, String key) {
	return connection(db) != null ? SQLITE_OK : SQLITE_MISUSE;
}

public static int sqlite3KeyPrj(long db) {
	return connection(db) != null ? SQLITE_OK : SQLITE_MISUSE;
}

public static int sqlite3Rekey(long db, String key) {
	return connection(db) != null ? SQLITE_OK : SQLITE_MISUSE;
}

public static int sqlite3Close(long db) {
	SQLiteConnection connection=connection(db);
	if(connection == null)
		return SQLITE_OK;
	remove(db);
	try {
		connection.close();
	} catch(SQLException e) {
		return status(e);
	}
	return SQLITE_OK;
}

public static int sqlite3BusyTimeout(long db, int milliseconds) {
	SQLiteConnection connection=connection(db);
	if(connection == null)
		return SQLITE_MISUSE;
	try {
		connection.getDatabase().busy_timeout(milliseconds);
	} catch(SQLException e) {
		return status(e);
	}
	return SQLITE_OK;
}

/**
 * ExtractString(text, index, delimiter) gives the field at index (0 = first) of text, "" past the
 * end; SetString(text, index, value, delimiter) gives text with that field set, adding empty
 * fields up to it. The delimiter is given as a character code or as a text.
 */
private static class FieldFunction extends Function {
	boolean setField;

	FieldFunction(boolean setField) {
		this.setField=setField;
	}

	@Override
	protected void xFunc() throws SQLException {
		int last=setField ? 3 : 2;
		String text=value_text(0) == null ? "" : value_text(0);
		int index=value_int(1);
		String delimiter=value_type(last) == 1 ? String.valueOf((char)value_int(last)) : value_text(last); // 1 = SQLITE_INTEGER
		if(delimiter == null)
			delimiter="";
		ArrayList<String> fields=new ArrayList<String>();
		if(delimiter.length() == 0)
			fields.add(text);
		else
			fields.addAll(Arrays.asList(text.split(Pattern.quote(delimiter), -1)));
		if(!setField) {
			result(index >= 0 && index < fields.size() ? fields.get(index) : "");
			return;
		}
		if(index < 0) {
			result(text);
			return;
		}
		while(fields.size() <= index)
			fields.add("");
		fields.set(index, value_text(2) == null ? "" : value_text(2));
		result(String.join(delimiter, fields));
	}
}

public static boolean RegisterUserFunctions(long db) {
	SQLiteConnection connection=connection(db);
	if(connection == null)
		return false;
	try {
		Function.create(connection, "ExtractString", new FieldFunction(false), 3);
		Function.create(connection, "SetString", new FieldFunction(true), 4);
	} catch(SQLException e) {
		return false;
	}
	return true;
}

/**
 * Runs the statement, with its ? marks bound to parameters when given, and keeps its rows as one
 * table of texts, the column names first, as sqlite3_get_table does: no rows gives 0 columns, and
 * a NULL stays null.
 */
public static int sqlite3GetTable(long db, String sql, String[] parameters, long[] table, int[] rows, int[] columns, long[] error) {
	table[0]=0;
	rows[0]=0;
	columns[0]=0;
	error[0]=0;
	SQLiteConnection connection=connection(db);
	if(connection == null) {
		error[0]=put("bad parameter or other API misuse");
		return SQLITE_MISUSE;
	}
	ArrayList<String> cells=new ArrayList<String>();
	int rowCount=0, columnCount=0;
	try {
		Statement statement=statement(connection, sql, parameters);
		try {
			if(parameters != null ? ((PreparedStatement)statement).execute() : statement.execute(sql)) {
				ResultSet result=statement.getResultSet();
				int count=result.getMetaData().getColumnCount();
				while(result.next()) {
					if(rowCount == 0) {
						columnCount=count;
						for(int i=1; i <= count; i++)
							cells.add(result.getMetaData().getColumnName(i));
					}
					for(int i=1; i <= count; i++)
						cells.add(result.getString(i));
					rowCount++;
				}
			}
		} finally {
			statement.close();
		}
	} catch(SQLException e) {
		error[0]=put(message(e));
		return status(e);
	}
	table[0]=put(cells.toArray(new String[cells.size()]));
	rows[0]=rowCount;
	columns[0]=columnCount;
	return SQLITE_OK;
}

/**
 * row counts the column-name row as 0, so the first data row is 1.
 */
public static String GetRowString(long table, int row, int column, int columns) {
	Object value=get(table);
	if(!(value instanceof String[]))
		return null;
	String[] cells=(String[])value;
	int index=row*columns+column;
	if(column < 0 || column >= columns || index < 0 || index >= cells.length)
		return null;
	return cells[index];
}

public static void sqlite3FreeTable(long table) {
	remove(table);
}

private static Statement statement(SQLiteConnection connection, String sql, String[] parameters) throws SQLException {
	if(parameters == null)
		return connection.createStatement();
	PreparedStatement statement=connection.prepareStatement(sql);
	for(int i=0; i < parameters.length; i++)
		statement.setString(i+1, parameters[i]);
	return statement;
}

/**
 * Runs every statement of sql, as sqlite3_exec does; with parameters, the one statement with its
 * ? marks bound to them.
 */
public static int sqlite3Exec(long db, String sql, String[] parameters, long[] error) {
	error[0]=0;
	SQLiteConnection connection=connection(db);
	if(connection == null) {
		error[0]=put("bad parameter or other API misuse");
		return SQLITE_MISUSE;
	}
	try {
		if(parameters != null) {
			Statement statement=statement(connection, sql, parameters);
			try {
				((PreparedStatement)statement).execute();
			} finally {
				statement.close();
			}
			return SQLITE_OK;
		}
		int rc=connection.getDatabase()._exec(sql);
		if(rc != SQLITE_OK && rc != SQLITE_DONE) {
			error[0]=put("SQL logic error");
			return rc;
		}
	} catch(SQLException e) {
		error[0]=put(message(e));
		return status(e);
	}
	return SQLITE_OK;
}

public static String GetErrorMsg(long error) {
	Object value=get(error);
	return value instanceof String ? (String)value : "";
}

public static void sqlite3Free(long pointer) {
	remove(pointer);
}

/**
 * sqlite-jdbc copies between a database of an open connection and a file it opens by name.
 * SqliteDatabase opens the backup file just before the backup, so the side opened later is taken
 * by its file name and the other through its connection.
 */
public static long sqlite3BackupInit(long destinationDb, String destinationName, long sourceDb, String sourceName) {
	Backup backup=new Backup();
	backup.destination=connection(destinationDb);
	backup.source=connection(sourceDb);
	if(backup.destination == null || backup.source == null || destinationDb == sourceDb)
		return 0;
	backup.destinationName=destinationName;
	backup.sourceName=sourceName;
	backup.destinationIsFile=destinationDb > sourceDb;
	return put(backup);
}

public static int sqlite3BackupStep(long handle, int pages) {
	final Backup backup=(Backup)get(handle);
	if(backup == null)
		return SQLITE_MISUSE;
	if(backup.status != SQLITE_OK)
		return backup.status;
	DB.ProgressObserver progress=new DB.ProgressObserver() {
		@Override
		public void progress(int remaining, int pageCount) {
			backup.remaining=remaining;
			backup.pageCount=pageCount;
		}
	};
	int rc;
	try {
		if(backup.destinationIsFile)
			rc=backup.source.getDatabase().backup(backup.sourceName, file(backup.destination), progress, 100, 3, pages);
		else
			rc=backup.destination.getDatabase().restore(backup.destinationName, file(backup.source), progress, 100, 3, pages);
	} catch(SQLException e) {
		rc=status(e);
	}
	// busy or locked (5, 6): the caller steps again, which tries the copy again
	if(rc == 5 || rc == 6)
		return rc;
	backup.status=rc == SQLITE_OK ? SQLITE_DONE : rc;
	return backup.status;
}

private static String file(SQLiteConnection connection) {
	return connection.getUrl().substring(URL_PREFIX.length());
}

public static int sqlite3BackupPagecount(long handle) {
	Backup backup=(Backup)get(handle);
	return backup == null ? 0 : backup.pageCount;
}

public static int sqlite3BackupRemaining(long handle) {
	Backup backup=(Backup)get(handle);
	return backup == null ? 0 : backup.remaining;
}

public static int sqlite3BackupFinish(long handle) {
	Backup backup=(Backup)remove(handle);
	if(backup == null || backup.status == SQLITE_DONE)
		return SQLITE_OK;
	return backup.status;
}

public static String sqlite3MyField1(int field) {
	return "";
}
}
