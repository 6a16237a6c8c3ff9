package com.milerel.kclientlibv40;

import java.io.File;

/** 
* Public properties and methods for creating an Sqlite database connection
*/
 
public class SqliteDatabase {

public boolean sharedCache;
public String password="";
public boolean integrityCheck = false;

/**
 * Volatile because other code may set these while a backup loop runs and pumps events.
 */
volatile boolean backupCancelled;
volatile boolean progressEnabled;
volatile int pageCount;
volatile int pagesRemaining;

String dbPath="";
boolean opened=false;
String key; // used for reopening
int busyTimeout; // used for reopening
boolean usePrjKey; // used for reopening
/**
 * A one-element array so the native open call can write the handle back.
 */
long[] dbHandle={0};

@Override
protected void finalize() throws Throwable {
	try {
		// avoid leaving an open db when garbage collected
		close();
	} finally {
		super.finalize();
	}
}

public SqliteDatabase() {
	sharedCache=true;
	key="";
	busyTimeout=1000;
	usePrjKey=false;
}

public boolean openDatabase(String pathnameDb, String dbPassword, int msBusyTimeout, boolean doIntegrityCheck, boolean useProjectPassword) {
	// Closing first means reopening with new settings never leaks the previous handle.
	close();

	// save params for a later reopen before attempting to open
	dbPath=pathnameDb;
	key=dbPassword;
	busyTimeout=msBusyTimeout;
	usePrjKey=useProjectPassword;

	int rc = NativeSqlite3.sqlite3Open(pathnameDb, dbHandle);
	if(rc != 0) {
		NativeSqlite3.sqlite3Close(dbHandle[0]);
		opened=false;
		return false;
	}

	if(useProjectPassword) {
		rc = NativeSqlite3.sqlite3KeyPrj(dbHandle[0]);
	}
	else {
		rc = NativeSqlite3.sqlite3Key(dbHandle[0], dbPassword);
	}
	if(rc != 0) {
		// The key failed, so the handle is closed without setting opened, which close() would
		// otherwise check.
		NativeSqlite3.sqlite3Close(dbHandle[0]);
		opened=false;
		return false;
	}
	opened=true;

	SqliteResultSet query = new SqliteResultSet(this);

	// set the folder sqlite writes its temporary files to
	query.executeSql("PRAGMA temp_store_directory = '"+CDadosCarregados.dataFolder+"'");

	// save integrity check setting
	integrityCheck = doIntegrityCheck;
	
	if(doIntegrityCheck) {
		// The exclusive transaction stays open for the whole connection and is committed only in
		// close().
		if(!query.beginExclusiveTransaction()) {
			query.freeResults();
			close();
			return false;
		}
	}

	NativeSqlite3.sqlite3BusyTimeout(dbHandle[0], busyTimeout);

	query.freeResults();


	// register the user-defined SQL functions
	if(!NativeSqlite3.RegisterUserFunctions(dbHandle[0])) {
		close();
		return false;
	}

	return true;
}

boolean rekey(String newPassword) {
	int rc=NativeSqlite3.sqlite3Rekey(dbHandle[0], newPassword);
	if(rc != 0)
		return false;

	key=newPassword;

	return true;
}

boolean reopen() {
	// Reuses the saved path, key and settings, so a successful rekey carries over to later
	// reopens.
	return openDatabase(dbPath, key, busyTimeout, integrityCheck, usePrjKey);
}

public boolean close() {
	if(!opened)
		return true;

	// commit the transaction begun by the integrity check on open
	if(integrityCheck) {
		SqliteResultSet query=new SqliteResultSet(this);

		query.commitTransaction();

		query.freeResults();
	}

	NativeSqlite3.sqlite3Close(dbHandle[0]);
	opened=false;

	return true;
}

boolean isOpen() {
	return opened;
}

boolean backupDatabase(String backupDbPath, String backupFilepath, boolean showProgress, boolean overwriteExisting, boolean useBackupPassword, String backupPassword) {
	String key;
	long backupHandle;
	int returnStatus;
	
	backupCancelled=false;
	
	if(useBackupPassword)
		key = backupPassword;
	else
		key = this.key;

	long[] sourceHandle={0};
	if(NativeSqlite3.sqlite3Open(backupFilepath, sourceHandle) != 0) {
		NativeSqlite3.sqlite3Close(sourceHandle[0]);
		return false;
	}

	if(NativeSqlite3.sqlite3Key(sourceHandle[0], key) != 0) {
		NativeSqlite3.sqlite3Close(sourceHandle[0]);
		return false;
	}

	String dbName=backupDbPath;
	// An empty name selects this connection's main database.
	if(backupDbPath.equals(""))
		dbName="main";

	// overwriting copies the file into this db; otherwise this db is copied out to the file
	if(overwriteExisting)
		backupHandle=NativeSqlite3.sqlite3BackupInit(dbHandle[0], dbName, sourceHandle[0], "main");
	else
		backupHandle=NativeSqlite3.sqlite3BackupInit(sourceHandle[0], "main", dbHandle[0], dbName);

	if(backupHandle == 0) {
		NativeSqlite3.sqlite3Close(sourceHandle[0]);

		if(!overwriteExisting) {
			new File(backupFilepath).delete();
		}

		return false;
	}

	// small steps with longer pauses when showing progress, so the screen can keep up
	if(showProgress)
		returnStatus=NativeSqlite3.sqlite3BackupStep(backupHandle,2);
	else
		returnStatus=NativeSqlite3.sqlite3BackupStep(backupHandle,100);
	
	// 0 = OK, 5 = BUSY, 6 = LOCKED: more to do
	while((returnStatus == 0 || returnStatus == 5 || returnStatus == 6) && (overwriteExisting || !backupCancelled)) {
		if(showProgress)
			CUtil.sleepMillis(10);
		else
			CUtil.sleepMillis(1);
		CUtil.processEvents(CDadosCarregados.m_androidMainActivity); // allow update of progress bar

		// Page counts are read only when enabled, and other code may read them during the loop.
		if(progressEnabled) {
			pageCount=NativeSqlite3.sqlite3BackupPagecount(backupHandle);

			pagesRemaining=NativeSqlite3.sqlite3BackupRemaining(backupHandle);
		}

		if(showProgress)
			returnStatus=NativeSqlite3.sqlite3BackupStep(backupHandle,2);
		else
			returnStatus=NativeSqlite3.sqlite3BackupStep(backupHandle,100);
	}
	
	// 101 = DONE
	if(returnStatus!=101) {
		NativeSqlite3.sqlite3BackupFinish(backupHandle);
		NativeSqlite3.sqlite3Close(sourceHandle[0]);

		// A partly written backup file is deleted; when overwriting, the file is the source and is
		// kept.
		if(!overwriteExisting) {
			new File(backupFilepath).delete();
		}

		return false;
	}

	if(NativeSqlite3.sqlite3BackupFinish(backupHandle)!=0) {
		NativeSqlite3.sqlite3Close(sourceHandle[0]);

		if(!overwriteExisting) {
			new File(backupFilepath).delete();
		}

		return false;
	}

	NativeSqlite3.sqlite3Close(sourceHandle[0]);

	return true;
}
}
