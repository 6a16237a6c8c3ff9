package com.milerel.kclientlibv40;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds up to SLOT_COUNT server sessions; the session handle is the slot index, 0..7. slotInUse is
 * guarded by lock.
 */
public class ConnectionPool
{
	// other constants
	static final int SLOT_COUNT = 8;
	
	// variables
	ServerConnection[] slots = new ServerConnection[SLOT_COUNT];	
	boolean[] slotInUse = new boolean[SLOT_COUNT];	
	String clientId = "9263";
	String version;
	ReentrantLock lock;

	// ConnectionPool - initialize the slots and read the version
	public ConnectionPool()
	{
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			slotInUse[i] = false;
			slots[i] = null;
		}
		// read device id
		for (int i = 1; i < 100; i++)
		{
			// Retries up to 99 times, 100 ms apart, while the device id comes back empty; if it is
			// still empty, version stays "".
			version = CUtil.buildDeviceId("3.0.0");
			if (version.equals(""))
				CUtil.sleepMillis(100);	
			else
				break;
		}		
		lock = new ReentrantLock();
	}
	
	// release - release a session and its associated resources
	int release(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return -100; }
		if (slots[sessionHandle] == null)
			{ return 0; }
		// The slot's result code is returned after the slot is cleared and freed; it is cleared
		// first, so a connect that takes the freed slot keeps its new connection.
		int nSuccess = slots[sessionHandle].closeJob(); // close current recordset
		slots[sessionHandle] = null;
		freeSlot(sessionHandle);
		return nSuccess;
	}

	// getColumnCount - get the result count 
	int getColumnCount(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return -100; }
		if (slots[sessionHandle] == null)
			{ return -200; }
		return slots[sessionHandle].getResultCount();
	}
	
	// getRowCount - get the row count of a slot
	int getRowCount(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return -100; }
		if (slots[sessionHandle] == null)
			{ return -200; }
		return slots[sessionHandle].getRowCount();
	}
		
	// isEof - check the end-of-data state of a slot
	boolean isEof(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return false; }
		if (slots[sessionHandle] == null)
			{ return false; }
		return slots[sessionHandle].isEndOfData();
	}
	
	// moveFirst - move a slot's result to its first row
	boolean moveFirst(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return false; }
		if (slots[sessionHandle] == null)
			{ return false; }
		return slots[sessionHandle].moveToFirstRow();
	}
	
	// moveNext - move a slot's result to its next row
	boolean moveNext(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return false; }
		if (slots[sessionHandle] == null)
			{ return false; }
		return slots[sessionHandle].moveToNextRow();
	}

	// execute - send query to server
	int execute(int sessionHandle, String query)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return -100; }
		if (slots[sessionHandle] == null)
			{ return -200; }
		if (!slots[sessionHandle].isOpen())
		{
			StringHolder errorMessageText = new StringHolder("");
			int openSessionResult = slots[sessionHandle].openSession(errorMessageText);
			if (openSessionResult != 0)
				{ return openSessionResult; }
		}
		return slots[sessionHandle].executeQuery(query);
	}

	// getLastError - read slot error message
	void getLastError(int sessionHandle, StringHolder errorMessage)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return; }
		if (slots[sessionHandle] == null)
			{ return; }
		errorMessage.value = slots[sessionHandle].getErrorMessage();
	}
	
	// getColumn - read slot data
	void getColumn(int sessionHandle, int dataIndex, StringHolder rowValue)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return; }
		if (slots[sessionHandle] == null)
			{ return; }
		// load RowValue
		rowValue.value = slots[sessionHandle].getColumn(dataIndex);
	}
	
	// freeSlot - free up a session's slot
	void freeSlot(int sessionHandle)
	{
		if (sessionHandle < 0 || sessionHandle > SLOT_COUNT - 1)
			{ return; }
		lock.lock();
		slotInUse[sessionHandle] = false;
		lock.unlock();
	}

	// acquireSlot - reserve a free or matching slot
	int acquireSlot(int clientType, int srvClientType, String userId, String userHost, int connectTimeout, int timeoutSeconds, 
			int retries, String password, int port, String caption, int flags, int trace, String folderId, CDadosCarregados.DatabaseType databaseAccessType, 
			String instance, String iSeries400Library, String sqlDriverKey, String sqlDriverProperties, int iSeries400Timeout, String sqlQueryLevel,
			int sqlQueryTimeout, String rpgpgmLibrary)
	{
		// Priority: an open matching session is reused at once; otherwise a closed match, then an
		// empty or closed non-matching slot, then evicting an open non-matching one. Returns -1 if
		// every slot is in use.
		lock.lock();
		int preferredSlot = -1;
		int searchSlot = -1;
		int errSlot = -1;
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			// Slots already reserved are never handed out again, even when they match.
			if (slotInUse[i])
				{ continue; }
			else if (slots[i] == null)
			{
				if (searchSlot < 0)
					searchSlot = i; // use this slot
			}
			else if (slots[i].connectionReady(clientType, srvClientType, userId, userHost, connectTimeout, timeoutSeconds, retries, password, port, 
						  caption, flags, trace, folderId, databaseAccessType, instance, iSeries400Library, sqlDriverKey, sqlDriverProperties, 
						  iSeries400Timeout, sqlQueryLevel, sqlQueryTimeout, rpgpgmLibrary))
			{
				if (slots[i].isOpen()) // ideal - currently open and matching session
				{
					slotInUse[i] = true;
					lock.unlock();
					return i;
				}
				else if (preferredSlot < 0)
					preferredSlot = i; // match, but closed
			}
			else
			{
				if (slots[i].isOpen())
				{
					if (errSlot < 0)
						errSlot = i; // open, but not matching
				}
				else if (searchSlot < 0)
					searchSlot = i; // use this slot
			}
		}
		if (preferredSlot >= 0)
		{
			slotInUse[preferredSlot] = true;
			// Even a matching closed slot is cleared, so the caller builds a new connection there.
			slots[preferredSlot] = null; // discard the old connection
			lock.unlock();
			return preferredSlot;
		}
		else if (searchSlot >= 0)
		{
			slotInUse[searchSlot] = true;
			slots[searchSlot] = null; // discard the old connection
			lock.unlock();
			return searchSlot;
		}
		else if (errSlot >= 0)
		{
			// The open session is closed before its slot is reused, so its job is not left
			// running.
			slots[errSlot].closeJob(); // close errSlot
			slotInUse[errSlot] = true;
			slots[errSlot] = null; // discard the old connection
			lock.unlock();
			return errSlot;
		}
		else
			{ lock.unlock(); return -1; }
	}

	// releaseAll - release all of the slots
	public void releaseAll()
	{
		for (int i = 0; i < SLOT_COUNT; i++)
		{
			if (slots[i] != null)
				release(i);
		}
	}
	
	// connect - connect to the server
	int connect(IntHolder sessionHandleField, int avMode, String databaseName, int srvClientType, int cmdTimeout,
			int rd_totries, String login2, boolean compressed, String password2, int dataBaseId, 
			String caption, CDadosCarregados.DatabaseType databaseAccessType, String instance, 
			String iSeries400Library, String sqlDriverKey, String sqlDriverProperties, int iSeries400Timeout, 
			String sqlQueryLevel, int sqlQueryTimeout, String rpgpgmLibrary, boolean binaryFile, 
			boolean binaryFtp, StringHolder processReference, boolean checkForSQLInjection)
	{
		int freeSlot = acquireSlot(3, avMode, databaseName, "", srvClientType, cmdTimeout, rd_totries, login2, 0, 
				"", 0, 0, password2, databaseAccessType, instance, iSeries400Library, sqlDriverKey, 
				sqlDriverProperties, iSeries400Timeout, sqlQueryLevel, sqlQueryTimeout, rpgpgmLibrary);
		if (freeSlot < 0)
			{ return -300; } // no free slot
		else if (slots[freeSlot] != null)
		{
			sessionHandleField.value = freeSlot;
			return 0; // connection already open				
		}
		else
		{
			slots[freeSlot] = new ServerConnection();
			slots[freeSlot].checkInjection = checkForSQLInjection;
			// remove spaces from parameter strings
			password2 = password2.trim();
			login2 = login2.trim();
			caption = caption.trim();
			instance = instance.trim();
			iSeries400Library = iSeries400Library.trim();
			sqlDriverKey = sqlDriverKey.trim();
			sqlDriverProperties = sqlDriverProperties.trim();
			sqlQueryLevel = sqlQueryLevel.trim();
			rpgpgmLibrary = rpgpgmLibrary.trim();
			databaseName = databaseName.trim();
			// pad the version with leading zeros to 14 characters
			String paddedVersion = CUtil.rightSubstring(("00000000000000" + version).trim(), 14);
			int nSuccess = slots[freeSlot].openDatabaseSession(3, avMode, databaseName, "", srvClientType, cmdTimeout,
				 rd_totries, login2, compressed, 0, "", 0, 0, password2, clientId, dataBaseId,
				 caption, paddedVersion, databaseAccessType, instance, iSeries400Library, sqlDriverKey, 
				 sqlDriverProperties, iSeries400Timeout, sqlQueryLevel, sqlQueryTimeout, rpgpgmLibrary, 
				 binaryFile, binaryFtp, processReference);
			if (nSuccess == 0)
				sessionHandleField.value = freeSlot;
			else
			{
				// On failure the slot is cleared and then unreserved, so it is not later mistaken
				// for an open session and a connect that takes it keeps its own connection.
				slots[freeSlot] = null;
				freeSlot(freeSlot);  // free it up
				sessionHandleField.value = -1;
			}
			return nSuccess;
		}	
	}

	// getCursor - return rows for this slot
	String[] getCursor(int sessionHandle)
	{
		// Unlike the other accessors, this one checks neither the handle range nor a null slot.
		return slots[sessionHandle].getRows();
	}

	// queryServer - test a set of parameters to open a server connection
	String queryServer(int avMode, int srvClientType, String databaseName, String userName, int connectTimeout, int timeoutSeconds, int retries, String password, boolean compressed, int iscluster, String instance, int usePwdExpire, int bypassSameHost, String folderId, int iModo, String gsmServer, StringHolder partialId)
	{
		// A throwaway connection is used only to test the parameters; the pool slots are never
		// touched.
		ServerConnection dummyServerConnection = new ServerConnection();
		int nSuccess = dummyServerConnection.queryServerDateTime(avMode, srvClientType, databaseName.trim(), userName.trim(), connectTimeout, timeoutSeconds, retries, password, compressed, iscluster, instance.trim(), usePwdExpire, bypassSameHost, folderId.trim(), iModo, gsmServer.trim(), partialId);
		if (nSuccess == 0)  // no error message
			return "";
		else if (nSuccess == 1)
			return "Invalid parameter!";
		else if (nSuccess == 2)
			return "Unable to connect!";
		else if (nSuccess == 3)
			return "Unable to establish GSM connection!";
		else if (nSuccess == 4)
			return "Error sending request!";
		else if (nSuccess == 5)
			return "Error receiving answer!";
		else if (nSuccess == 6)
			return "Invalid answer!";
		else
			return "Unknown error!";
	}
	
}
