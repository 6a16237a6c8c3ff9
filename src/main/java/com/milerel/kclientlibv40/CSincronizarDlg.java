/*
 * Runs the sync and import screen: on a worker thread it optionally exchanges data with the
 * configured server, then unpacks each .KZP package found in toPdaFolder into a project folder
 * under CDadosCarregados.dataFolder, builds or rebuilds the project database from its .KPR
 * definition, and follows the project's LINKED_PROJECTS list. onCreate wires the buttons and, when
 * started with auto flags, launches processProjects, which calls synchronize and
 * importLinkedProject, which in turn call importProject. Worker code sets the shared hadError
 * flag, and all view and log updates go through uiHandler. The static CDadosCarregados.remoteHost
 * and remoteUser fields are set here before DatabaseSynchronizer calls.
 */
package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pt.soldenix.SmartScan.R;

public class CSincronizarDlg extends Activity 
{
	/**
	 * Rows shown in the log list; they are only added to or cleared inside runnables posted to
	 * uiHandler, so worker threads never touch the list directly.
	 */
	ArrayList<String> logLines = new ArrayList<String>();
	ArrayAdapter logAdapter = null;
	ListView logList = null;
	/**
	 * Import mode. At 0 or below, synchronize first calls transferData and asks the user when a
	 * project's .KDB already exists. At 1 an existing .KDB is kept. At 2 the packaged .KDB is
	 * written over it and handled as a repair.
	 */
	int importAuto;
	boolean importDataAuto;
	boolean createDataBase;
	boolean startSync;
	boolean importSubProjects=false;
	String projectCode = "";
	/**
	 * Reset at the start of synchronize and set by any failing step; processProjects reads it to
	 * choose between closing the screen and restoring its controls.
	 */
	boolean hadError = false;
	/**
	 * When non-empty, the .KPR and .KDB paths are built as dataFolder + customFolder instead of
	 * the project's own folder.
	 */
	String customFolder = "";
	/**
	 * Built while the activity is constructed, so it posts to the main thread; worker threads use
	 * it for every view and log change.
	 */
	Handler  uiHandler = new Handler();
	/**
	 * Filled by loadServerConfig. It is true unless column SYNREC holds "N" in any case.
	 */
	boolean serverRecordFlag = true;
	String serverName = "";
	String serverPhone = "";
	String serverUser = "";
	String serverPassword = "";
	String serverHost = "";
	String serverIp = "";
	String serverPort = "";
	String serverBaseDir = "";
	String serverParams = "";
	String serverDataBase="";
	String serverSubTable="";
	String serverFlex = "";	
	String serverTimeout = "";
	String serverTenant = "";
	String serverWaitTime = "";
	boolean serverEncrypted = false;
	String serverMasterPassword = "";
	/**
	 * Folder that synchronize scans for .KZP packages; importFromSd points it at Downloads for one
	 * run and then resets it.
	 */
	String toPdaFolder = "";
	View contentView;
	ProgressDialog initDialog=null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csincronizardlg);
        Intent intent = getIntent();
        importAuto = intent.getIntExtra("m_importAuto", 0);
        importDataAuto = intent.getBooleanExtra("m_importDataAuto", false);
        createDataBase = intent.getBooleanExtra("m_createDataBase", false);
        startSync = intent.getBooleanExtra("m_startSinc", false);
        importSubProjects=intent.getBooleanExtra("m_importSubProjects",false);
        projectCode = intent.getStringExtra("m_projectCodeToHandle");
        if(projectCode==null) projectCode="";
        // For any package name other than the one checked here, the content is hidden behind a
        // non-cancelable progress dialog until processProjects finishes; on success the screen is
        // closed without ever showing.
        if(!getPackageName().equalsIgnoreCase("com.milerel.kclientv40") )
        {
        		contentView = findViewById(android.R.id.content);
        		contentView.setVisibility(View.INVISIBLE);
        		initDialog=ProgressDialog.show( this, "", "Initializing, please wait...",true, false);
        }


		// Default package folder is ToPDA under the data folder; the path is built with
		// backslashes and passed through CUtil.toForwardSlashes.
		toPdaFolder = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\");
        
        logList = (ListView)findViewById(R.id.CSincronizarDlg_List);
        logAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, logLines);
        logList.setAdapter(logAdapter);
        findViewById(R.id.CSincronizarDlg_ButtonExit).setOnClickListener(
        	new View.OnClickListener()
        	{
        		public void onClick(View arg0)
        		{
        			finish();
        		}
        	});
        findViewById(R.id.CSincronizarDlg_ButtonSync).setOnClickListener(
        	new View.OnClickListener()
        	{
        		public void onClick( View v )
        		{
        			// Both action buttons are disabled before the worker starts; the runnable
        			// posted at the end of synchronize enables them again.
        			findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(false);
        			findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(false);
        			new Thread( new Runnable() 
    				{
    					public void run() 
    					{
    						synchronize();
    					}
    				}).start();
        		}
        	});
        findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setOnClickListener(
            	new View.OnClickListener()
            	{
            		public void onClick(View arg0)
            		{
            			findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(false);
            			findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(false);
            			new Thread( new Runnable() 
        				{
        					public void run() 
        					{
        						importFromSd();
        					}
        				}).start();
            		}
            	});
        ((Button)findViewById(R.id.CSincronizarDlg_ButtonImportFromSD)).setText(
        		"Import From SD\r\n(" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + ")");
        // The server settings screen uses request code 4; onActivityResult reloads the settings
        // when it returns result 1.
        findViewById(R.id.CSincronizarDlg_ButtonServer).setOnClickListener(
        	new View.OnClickListener()
        	{
        		public void onClick(View arg0)
        		{
        			Intent intent = new Intent(CSincronizarDlg.this, CSincronizarServerDlg.class);
        			startActivityForResult(intent, 4);
        		}
        	});
        // The label and the server fields always come from the MFSYN row numbered 1.
        loadServerConfig(1);
        
        // Any auto flag from the intent hides the server controls, disables every button including
        // Exit, and runs the whole flow without user input on a worker thread.
        if(startSync || importAuto>0 || importSubProjects)
        {
            
        	findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(View.INVISIBLE);
    		findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(false);
    		findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(false);
    		findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(false);
    		
        	new Thread(new Runnable()
        	{
				public void run() 
				{
					processProjects();		
				}}).start();
        } 
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    		// Only a result of 1 from the server screen, request 4, triggers a reload; any other
    		// result leaves the current settings.
    		if(requestCode == 4 && resultCode==1)
    		{
    			loadServerConfig(1);
    		}
    }
	
	
	
	
	
	
	
	/**
	 * Runs on a worker thread. With importSubProjects it only walks the linked projects of
	 * projectCode. Otherwise it synchronizes and then walks the links, but only when synchronize
	 * left no error and a project code was given. Success posts setResult(0) and finish; failure
	 * restores the hidden content, dismisses the dialog and re-enables the controls.
	 */
	void processProjects()
	{
		
	    
		if(this.importSubProjects)
		{
			// The control string starts as ";" and each handled project appends "NAME;", so a
			// lookup of ";NAME;" finds any entry, including the first one.
			StringHolder importedProjectsControl = new StringHolder(";");
			importLinkedProject(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + this.projectCode),
					this.projectCode, importedProjectsControl);
		}
		else
		{
			synchronize();
			if(!hadError && !this.projectCode.equals(""))
			{
				StringHolder importedProjectsControl = new StringHolder(";");
				importLinkedProject(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + this.projectCode),
						this.projectCode, importedProjectsControl);
			}
		}
		
		if(!this.hadError)
		{
			uiHandler.post(
				new Runnable()
				{
					public void run()
					{
						setResult(0);
						finish();
					}
				});
		}
		else
		{
			uiHandler.post(
				new Runnable()
				{
					public void run()
					{
						if(contentView!=null) contentView.setVisibility(View.VISIBLE);
						if(initDialog!=null) 
						{
							initDialog.dismiss();
							initDialog=null;
						}
						if(findViewById(R.id.CSincronizarDlg_ServerLayout)!=null)
						{
							findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(View.VISIBLE);
							findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(true);
				    		findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(true);
				    		findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(true);
						}
					}
				});
		}
	}
	
	boolean hasPendingWork()
	{
						
		return false;							    	

	}
	/**
	 * The import checks it between rows: leaving the dialog (Exit) cancels it.
	 */
	boolean isCanceled()
	{
		return isFinishing();
	}
	/**
	 * Loads one MFSYN row into the server fields and shows "host:port" in the address label. A
	 * number of 0 or below only shows "Server not configured!" and returns true. A missing row or
	 * an unreadable table returns false.
	 */
	boolean loadServerConfig(int serverNumber)
	{
        String query;
        SqliteResultSet dbQuery;
        boolean sqlExecutionError;
        if(serverNumber <= 0)
        {
        	((TextView)findViewById(R.id.CSincronizarDlg_LabelAddress)).setText("Server not configured!");
        	return true;
        }
        
        query = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC" +
        		" From MFSYN Where SYNNUM="+CUtil.intToString(serverNumber);
		dbQuery = new SqliteResultSet(CDadosCarregados.configDb);
		sqlExecutionError = false;
		if(!dbQuery.executeSql(query))
		{
			// Older tables lack the SYNENC column; add it and retry
			SqliteResultSet aux = new SqliteResultSet(CDadosCarregados.configDb);	
			// If the column can be added, it is seeded from SYNACL. If the ALTER fails, the second
			// query is skipped and the error dialog is shown.
			if(aux.executeSql("Alter Table MFSYN Add Column SYNENC INT"))
			{
				aux.executeSql("Update MFSYN Set SYNENC=SYNACL");
			}
			else
			{
				sqlExecutionError = true;
			}
			aux.freeResults();

			if(sqlExecutionError || !dbQuery.executeSql(query))
			{
				CUtil.showSimpleMessage("Error reading table MFSYN!\r\n" + dbQuery.lastError ,this );
				dbQuery.freeResults();
				return false;
			}		
		}
		dbQuery.moveFirst();
		if(dbQuery.isAtEnd())
		{
			// A missing row clears host and port before the "not configured" label is shown.
			serverIp = "3";
			serverHost = "";
			serverPort = "";
			((TextView)findViewById(R.id.CSincronizarDlg_LabelAddress)).setText("Server not configured!");
			dbQuery.freeResults();
			return false;
		}
		else
		{
			// Columns 11 (SYNALT) and 18 (SYNCMG) are selected but never read; the other indices
			// follow the order of the SELECT list.
			serverIp = dbQuery.getString(0);
			serverPort = dbQuery.getString(1);
			serverBaseDir = dbQuery.getString(2);
			serverParams = dbQuery.getString(3);
			serverDataBase = dbQuery.getString(4);
			serverSubTable = dbQuery.getString(5);
			serverFlex = dbQuery.getString(6);			
			serverTimeout = dbQuery.getString(7);
			serverTenant = dbQuery.getString(8);
			serverWaitTime = dbQuery.getString(9);
			serverRecordFlag = !dbQuery.getString(10).equalsIgnoreCase("N");
			serverName = dbQuery.getString(12);
			serverHost = dbQuery.getString(13);
			serverPhone = dbQuery.getString(14);
			serverUser = dbQuery.getString(15);
			// Both stored passwords are passed to CUtil.decryptText with CDadosCarregados.lastHost
			// as the key argument.
			serverPassword = CUtil.decryptText(dbQuery.getString(16), CDadosCarregados.lastHost, true);
			serverMasterPassword = CUtil.decryptText(dbQuery.getString(17), CDadosCarregados.lastHost, true);
			// serverEncrypted is true only when SYNENC parses to exactly 1.
			serverEncrypted = (CUtil.StringToInt(dbQuery.getString(19))==1) ? true : false;
			
			// Each empty text setting is replaced by a two-character string made of two double
			// quotes.
			if(serverIp.equals("")) serverIp="\"\"";
			if(serverPort.equals("")) serverPort="\"\"";
			if(serverBaseDir.equals("")) serverBaseDir="\"\"";
			if(serverParams.equals("")) serverParams="\"\"";
			if(serverDataBase.equals("")) serverDataBase="\"\"";
			if(serverSubTable.equals("")) serverSubTable="\"\"";
			if(serverFlex.equals("")) serverFlex="\"\"";
			if(serverTimeout.equals("")) serverTimeout="\"\"";
			if(serverTenant.equals("")) serverTenant="\"\"";
			if(serverWaitTime.equals("")) serverWaitTime="\"\"";
			if(serverHost.equals("")) serverHost="\"\"";
			if(serverPhone.equals("")) serverPhone="\"\"";
			dbQuery.freeResults();
			((TextView)findViewById(R.id.CSincronizarDlg_LabelAddress)).setText(serverHost + ":" + serverPort);
			return true;
		}
	}
	
	/**
	 * Runs synchronize in mode 1 on the Downloads folder, importing data without asking and
	 * creating databases. Because importAuto is above 0, no server transfer happens. Afterwards
	 * the flags are set to 0, false and false, not to the values read from the intent.
	 */
	void importFromSd()
	{
		importAuto = 1;
		importDataAuto = true;
		createDataBase = true;
		toPdaFolder = CUtil.toForwardSlashes(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "\\");
		synchronize();
		importAuto = 0;
		importDataAuto = false;
		createDataBase = false;
		toPdaFolder = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\");
	}
	
	/**
	 * Imports one linked package, plStrFolder/plStrFile.KZP under the data folder, into
	 * plStrFolder, then recurses into that project's own links. It follows the same unpack, key
	 * and table steps as synchronize but never integrates a .KDF data file. plBooRequiredX decides
	 * whether a missing package counts as an error.
	 */
	void importProject(String plStrFolder, String plStrFile, StringHolder plRefAlreadyImportedProjectsControl, 
			DatabaseSynchronizer dbSync, boolean plBooRequiredX)
	{
		ZipInputStream zipStream;
		ZipEntry entryInfo;
		boolean uncompressEntry;
		BufferedOutputStream fOut;
		String fullProjectFileName = CDadosCarregados.dataFolder + "/" + plStrFolder + "/" + plStrFile + ".KZP";
		String linkedProjectsList, currentLinkedProject, currentRequiredLinkedProject;
		CMyToken linkedProjectsListTokens;
		SqliteDatabase localDb;
		SqliteDatabase projSyncFileDb;
		SqliteResultSet dbQuery;
		IntHolder value;
		String projectPassword, newProjectPassword, projectFileName;
		boolean uncompressKdb=false;
		// A project already in the control string is not unpacked again; only the shared remote
		// fields are set and deleteSyncFiles is called. This check also ends cycles such as A
		// linking B linking A.
		if(plRefAlreadyImportedProjectsControl.value.indexOf(";" + plStrFile.toUpperCase() + ";")>=0) 
		{
			projectFileName = fullProjectFileName;
			CDadosCarregados.remoteHost = "";
			CDadosCarregados.remoteUser = projectFileName;
			dbSync.deleteSyncFiles();			
			return;
		}

		// A missing optional package is skipped silently. A missing required one is logged and
		// sets hadError.
		if(!CUtil.fileExists(fullProjectFileName))
		{
			if(plBooRequiredX)
			{
				appendLog("Error opening project file \"" + fullProjectFileName + "\"");
				appendLog("File not found!");
				hadError = true;
			}
			return;
		}
		appendLog("Processing project " + plStrFile);
		try {
			zipStream = new ZipInputStream(new FileInputStream(fullProjectFileName));
		} catch (Exception e) {
			appendLog("Error opening project file \"" + fullProjectFileName + "\"");
			appendLog(e.getMessage());
			hadError = true;
			return;
		} 
		
		byte[] buffer = new byte[1024];
		int bytesRead;
		try {
			entryInfo = zipStream.getNextEntry();
		} catch (Exception e) {
			appendLog("Error reading project file \"" + fullProjectFileName + "\"");
			appendLog(e.getMessage());
			try {zipStream.close();} catch (Exception e2) {}
			hadError = true;
			return;
		}
		projectPassword = "";
		projectFileName = "";
		newProjectPassword = "";
		
		while(entryInfo!=null)
		{
			// Entry names are resolved against the parent project's folder, so a linked project's
			// files land beside those of the project that links it.
			projectFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + plStrFolder + "\\" + entryInfo.getName());
			
			// Entries whose resolved path falls outside the project folder are logged and never
			// written, although reading continues with the next entry.
			uncompressEntry=isInsideFolder(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + plStrFolder), projectFileName);
			if(!uncompressEntry)
			{
				appendLog("Invalid file name \"" + entryInfo.getName() + "\" in project file \"" + fullProjectFileName + "\"");
			}
			
			// Keep the key of the existing project database before it gets replaced
			if(uncompressEntry && CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KPR") && CUtil.fileExists(projectFileName))
			{
				// Must run before this same entry is written at the uncompressEntry step, or the
				// old key would be read from the new file.
				localDb = new SqliteDatabase();
				if(localDb.openDatabase(projectFileName, "", 1000, false, true))
				{
					dbQuery = new SqliteResultSet(localDb);
					projectPassword = CUtil.decryptText(CUtil.readMainTableValue(dbQuery, "DB_ENCRYPT_KEY", null), CDadosCarregados.lastHost, true);
					dbQuery.freeResults();
					System.gc();
					localDb.close();
				}
			}
			
			if(uncompressEntry && CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KDB"))
			{
				if(CUtil.fileExists(projectFileName))
				{
					
					// Which of the three import modes applies to an existing .KDB is decided here;
					// an existing .KDB that is kept leaves uncompressKdb false, so the later steps
					// reopen it with the old key.
					switch(importAuto)
					{	
						case 1:
							uncompressEntry=false;
							break;
							
						case 2:
							uncompressKdb=true;
							break;
							
						default:
						{
							// The dialog fills value, which starts at -1. Only 0 selects repair,
							// which writes the packaged .KDB; any other answer keeps the existing
							// file.
							value = new IntHolder(-1);
							CUtil.confirmYesNoBlocking("", "The project " + plStrFile + " already exists. Do you wish to repair it?\nChoose 'No' to replace the project.",
									this , uiHandler, value);
							if(value.value==0)
							{
								uncompressKdb = true;
							}
							else
							{
								uncompressEntry = false;
							}
							break;
						}
					}
				}
			}
			
			// .KIM entries are never extracted, whatever the mode.
			if(CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KIM"))
			{
				uncompressEntry = false;
				
			}
			
			if(uncompressEntry)
			{
				fOut = null;
				try
				{
					fOut = new BufferedOutputStream(new FileOutputStream(projectFileName));
					// ZipInputStream.read stops at the end of the current entry, so this loop
					// copies exactly one entry through the 1 KB buffer.
					while((bytesRead=zipStream.read(buffer))>0)
					{
						fOut.write(buffer, 0, bytesRead);
					}
					fOut.flush();
					fOut.close();
					
				} catch (Exception e) {
					appendLog("Error unzipping file \"" + entryInfo.getName() + "\" from project file \"" + 
							fullProjectFileName + "\"");
					appendLog(e.getMessage());
					// If the FileOutputStream constructor itself failed, fOut is still null; the
					// empty catch absorbs the exception that close then raises.
					try {fOut.close();} catch (Exception e2) {}
					try {zipStream.close();} catch (Exception e2) {}
					hadError = true;
					return;
				}
			}
			
			try {
				entryInfo = zipStream.getNextEntry();
			} catch (Exception e) {
				appendLog("Error reading project file \"" + fullProjectFileName + "\"");
				appendLog(e.getMessage());
				hadError = true;
				// A read failure ends the entry loop, but the project is still opened and built
				// from whatever was extracted.
				break;
			}
		}
		
		try 
		{
			zipStream.close();
		} 
		catch (Exception e2) {
		}
		// With an empty remoteHost no data file is taken for this project; remoteUser holds the
		// package path.
		CDadosCarregados.remoteHost = "";
		CDadosCarregados.remoteUser = fullProjectFileName;
		

		String dbFileName;
		String kprFileName;
		
		
		if(customFolder.equals("")){
			kprFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + plStrFolder + 
	 			"\\" + plStrFile + ".KPR");
			dbFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + plStrFolder +
					"\\" + plStrFile + ".KDB");
			}
		else{
			kprFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + customFolder + 
		 			"\\" + plStrFile + ".KPR");
		    dbFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + customFolder + 
					"\\" + plStrFile + ".KDB");
			}
		
		
		// The definition (.KPR) is opened with an empty password; the data database (.KDB) is
		// opened later with projectPassword.
		projSyncFileDb = new SqliteDatabase();
		localDb = new SqliteDatabase();
		
		if(!projSyncFileDb.openDatabase(kprFileName, "", 1000, false, true))
		{
			appendLog("Error creating project ");
			hadError = true;
			return;
		}
		dbQuery = new SqliteResultSet(projSyncFileDb);
		// newProjectPassword is the key stored in the freshly extracted .KPR.
		newProjectPassword = CUtil.decryptText(CUtil.readMainTableValue(dbQuery, "DB_ENCRYPT_KEY", null), CDadosCarregados.lastHost, true);
		dbQuery.freeResults();
		System.gc();
		
		// A repaired .KDB came from the package, so it already uses the new key.
		if(uncompressKdb) projectPassword=newProjectPassword;
		
		// A new database without a known key gets a default password
		if(projectPassword.equals("") && !CUtil.fileExists(dbFileName))
		{
			projectPassword = "XPTO";
		}
		appendLog("Project " + plStrFile + " created!");
		
		// Example: old .KPR key K1, new key K2, existing .KDB kept. The .KDB opens with K1, tables
		// are rebuilt from the .KPR, then rekey switches it to K2 so it matches the new
		// definition.
		if(createDataBase)
		{
			// In mode 2 without repair, the database and its journal are deleted so openDatabase
			// starts from an empty file.
			if(!uncompressKdb && importAuto==2)
			{
				new File(dbFileName).delete();
				new File(dbFileName+"-journal").delete();
			}
			if(!localDb.openDatabase(dbFileName, projectPassword, 
					1000, false, false))
			{
				appendLog("Error creating project " + plStrFile);
				projSyncFileDb.close();
				hadError = true;
				return;
			}
			if(!dbSync.recreateTables(projSyncFileDb, localDb, false))
			{
				appendLog("Error creating tables for project " + plStrFile);
				// The rekey also runs on the failure path, so the .KDB key still matches the new
				// .KPR even when building the tables fails.
				if(!projectPassword.equals(newProjectPassword)) localDb.rekey(newProjectPassword);
				projSyncFileDb.close();
				localDb.close();
				hadError = true;
				return;
			}

			if(!projectPassword.equals(newProjectPassword)) localDb.rekey(newProjectPassword);		
			localDb.close();
		}
		dbSync.deleteSyncFiles();
		

		dbQuery = new SqliteResultSet(projSyncFileDb);
		String query = "Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'";
		if(!dbQuery.executeSql(query))
		{
			appendLog("Error reading project " + plStrFile + " parameters!");
			projSyncFileDb.close();
			hadError = true;
			return;
		}
		dbQuery.moveFirst();
		
		if(dbQuery.isAtEnd())
		{
			linkedProjectsList="";
		}
		else
		{
			linkedProjectsList = dbQuery.getString(0);
		}
		projSyncFileDb.close();
		
		
		appendLog("Extracting resources...");
		DatabaseSynchronizer.unzipProjectFile(plStrFolder, plStrFile);
		
		
		// The project is recorded before its links are followed, so any link back to it stops at
		// the check at the start of importProject.
		plRefAlreadyImportedProjectsControl.value += plStrFile.toUpperCase() + ";";		
		

		if(linkedProjectsList.length()>0)
		{
			// Entries are separated by char 2; each holds the project file and a required flag separated by char 5
			linkedProjectsListTokens = new CMyToken(linkedProjectsList, String.valueOf((char)2));
			while(linkedProjectsListTokens.HasTokens())
			{
				CMyToken aux = new CMyToken(linkedProjectsListTokens.GetNextToken(), String.valueOf((char)5));
				currentLinkedProject = aux.GetNextToken();
				currentRequiredLinkedProject = aux.GetNextToken();

				if(currentLinkedProject.length()>0)
				{
					// Each entry's name before its first '.' becomes the package name, for example
					// "SUB.KZP" gives "SUB"; any required flag other than 0 makes the link
					// required.
					importProject(plStrFolder, CUtil.fieldAtChar(currentLinkedProject, 0, '.'), 
							plRefAlreadyImportedProjectsControl, dbSync, (CUtil.StringToInt(currentRequiredLinkedProject)==0) ? false : true);
				}

			}
		}
	}
		

	
	
	  /**
	   * Walks the links of a project that is already installed: it reads LINKED_PROJECTS from
	   * plStrFolder/plStrPmt.KPR without unpacking anything for this project itself. Required
	   * links recurse into this method. Optional links are imported with importProject only when a
	   * matching .KZP is waiting in ToPDA; otherwise they are skipped.
	   */
	  void importLinkedProject(String plStrFolder,String plStrPmt, StringHolder plRefAlreadyImportedProjectsControl)
	    {

			String linkedProjectsList, currentLinkedProject, currentRequiredLinkedProject;
			String fullProjectFileName;
			CMyToken linkedProjectsListTokens;
			SqliteDatabase projectDb;
			SqliteResultSet dbQuery;
			DatabaseSynchronizer databaseSynchronizer;

			if(plRefAlreadyImportedProjectsControl.value.indexOf(";" + plStrPmt.toUpperCase() + ";")>=0) return;
			// The .KPR must already exist; if it cannot be opened, hadError is set and none of its
			// links are processed.
			fullProjectFileName = CUtil.toPathWithSeparator(CUtil.toForwardSlashes(plStrFolder),false) + plStrPmt + ".KPR";
			databaseSynchronizer = new DatabaseSynchronizer(this);		;
	
			
			projectDb = new SqliteDatabase();
			if(!projectDb.openDatabase(fullProjectFileName, "", 1000, false, true))
			{
				appendLog("Error opening project " + plStrPmt);
				hadError = true;
				return;
			}
			
			dbQuery = new SqliteResultSet(projectDb);
			String query = "Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'";
			if(!dbQuery.executeSql(query))
			{
				appendLog("Error reading project " + plStrPmt + " parameters!");
				projectDb.close();
				hadError = true;
				return;
			}
			dbQuery.moveFirst();
			
			if(dbQuery.isAtEnd())
			{
				linkedProjectsList="";
			}
			else
			{
				linkedProjectsList = dbQuery.getString(0);
			}
			projectDb.close();
			
			
			appendLog("Extracting resources...");
			DatabaseSynchronizer.unzipProjectFile(CDadosCarregados.serverPort, plStrPmt);
			
			
			// Recorded before recursing, so a chain of required links that loops back ends at the
			// check at the start of this method.
			plRefAlreadyImportedProjectsControl.value += plStrPmt.toUpperCase() + ";";		
			
	
			if(linkedProjectsList.length()>0)
			{
				linkedProjectsListTokens = new CMyToken(linkedProjectsList, String.valueOf((char)2));
				while(linkedProjectsListTokens.HasTokens())
				{
					CMyToken aux = new CMyToken(linkedProjectsListTokens.GetNextToken(), String.valueOf((char)5));
					currentLinkedProject = aux.GetNextToken();
					currentRequiredLinkedProject = aux.GetNextToken();
	
					if(currentLinkedProject.length()>0)
					{

						if((CUtil.StringToInt(currentRequiredLinkedProject)==0) ? false : true )
								importLinkedProject(plStrFolder,CUtil.fieldAtChar(currentLinkedProject, 0, '.'),plRefAlreadyImportedProjectsControl);
						else if(CUtil.fileExists(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CUtil.fieldAtChar(currentLinkedProject, 0, '.') + ".KZP")))
						{
							// Move the pending package into the project folder before importing it
							new File(CUtil.toPathWithSeparator(plStrFolder,false) + CUtil.fieldAtChar(currentLinkedProject, 0, '.')+ ".KZP").delete();
							// A failed move stops the walk at this link and leaves any later
							// entries in the list unprocessed.
							if(!new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\") + CUtil.fieldAtChar(currentLinkedProject, 0, '.')+ ".KZP").renameTo(new File(CUtil.toPathWithSeparator(CUtil.toForwardSlashes(plStrFolder),false) + CUtil.fieldAtChar(currentLinkedProject, 0, '.')+ ".KZP")))
							{
									appendLog("Error moving file to project folder!");
									hadError = true;
									return;								
							}
							importProject(CDadosCarregados.serverPort, CUtil.fieldAtChar(currentLinkedProject, 0, '.'), 
									plRefAlreadyImportedProjectsControl, databaseSynchronizer, (CUtil.StringToInt(currentRequiredLinkedProject)==0) ? false : true);
   							
						}
					}
	
				}
			}
	    }
	
	
	
	/**
	 * Runs on a worker thread. In mode 0 or below it first exchanges data with the server, then
	 * handles every .KZP in toPdaFolder that matches projectCode (all of them when projectCode is
	 * empty). Each package is unpacked into dataFolder/<name>, its database is opened or rebuilt,
	 * a pending ToPDA/<name>.KDF is optionally merged, and then its links go through
	 * importProject. A failing package is logged and the loop moves on to the next one.
	 */
	void synchronize()
	{
		ZipEntry entryInfo;
		ZipInputStream zipStream;
		BufferedOutputStream fOut;
		IntHolder value;
		boolean uncompressEntry;
		hadError = false;
		
		if(!startSync)
		{
			if(importAuto > 0)
			{
			}
			
		}
		else
		{
		}
		// The clear is queued on the same handler before any appendLog post, so the new run's
		// lines come after it and are not wiped.
		uiHandler.post(new Runnable()
		{
			public void run(){
				logLines.clear();
			}
		});
		refreshLog();

		DatabaseSynchronizer dbSync = new DatabaseSynchronizer(this);
		
		appendLog("Initializing Synchronization...");
		

		String projectFileName, projectName, projectPassword, newProjectPassword;
		boolean uncompressKdb=false;
		int i;
		String fullProjectFileName, dbFileName;
		byte[] buffer = new byte[1024];
		int bytesRead;
		String linkedProjectsList, currentLinkedProject, currentRequiredLinkedProject;
		CMyToken linkedProjectsListTokens;
		StringHolder alreadyImportedProjectsControl;
		SqliteDatabase projectDb, projSyncFileDb;
		SqliteResultSet dbQuery;
		File dir=null;
		if(importAuto <= 0)
		{
			// A failed transfer only shows a message; the packages in toPdaFolder are still
			// processed.
			if(!dbSync.transferData(""))
			{
				CUtil.showMessageOnHandler("", "Error synchronizing with server!",this, uiHandler );
			}
		}
		alreadyImportedProjectsControl = new StringHolder(";");
		
		
		dir = new File(toPdaFolder);
		// listFiles returns null when the folder is missing, which skips the loop; File.listFiles
		// gives no ordering guarantee, so packages can be handled in any order.
		File[] files = dir.listFiles();
		
		nextPackage:
		for(i=0;files != null && i<files.length;i++)
		{
			
			
			// Only names ending in ".KZP" in any case are handled, and the last four characters
			// are cut to get the project name, so "ABC.KZP" gives "ABC".
			if(CUtil.rightSubstring(files[i].getName(), 4).equalsIgnoreCase(".KZP"))
			{
				fullProjectFileName = files[i].getAbsolutePath();
				projectName = files[i].getName();
				projectName = CUtil.leftSubstring(projectName, projectName.length()-4);
				if(this.projectCode.equals("") || projectName.equalsIgnoreCase(this.projectCode))
				{
					appendLog("Processing project " + projectName);
					
					
					dir = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + projectName));
					// The return value of mkdir is ignored; a folder that already exists is
					// reused.
					dir.mkdir();
					
					
					
					
					try {
						zipStream = new ZipInputStream(new FileInputStream(fullProjectFileName));
					} catch (Exception e) {
						appendLog("Error opening project file \"" + fullProjectFileName + "\"");
						appendLog(e.getMessage());
						hadError = true;
						continue;
					} 
					
					try {
						entryInfo = zipStream.getNextEntry();
					} catch (Exception e) {
						appendLog("Error reading project file \"" + fullProjectFileName + "\"");
						appendLog(e.getMessage());
						try {zipStream.close();} catch (Exception e2) {}
						hadError = true;
						continue;
					}
					projectPassword = "";
					projectFileName = "";
					newProjectPassword = "";
					// Reset for each package so a repair choice does not carry over to the next
					// project.
					uncompressKdb = false;
					
					while(entryInfo!=null)
					{
						projectFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + projectName + "\\" + entryInfo.getName());
						
						uncompressEntry=isInsideFolder(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + projectName), projectFileName);
						if(!uncompressEntry)
						{
							appendLog("Invalid file name \"" + entryInfo.getName() + "\" in project file \"" + fullProjectFileName + "\"");
						}
					
						// Keep the key of the existing project database before it gets replaced
						if(uncompressEntry && CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KPR") && CUtil.fileExists(projectFileName))
						{
							projectDb = new SqliteDatabase();
							if(projectDb.openDatabase(projectFileName, "", 1000, false, true))
							{
								dbQuery = new SqliteResultSet(projectDb);
								projectPassword = CUtil.decryptText(CUtil.readMainTableValue(dbQuery, "DB_ENCRYPT_KEY", null), CDadosCarregados.lastHost, true);
								dbQuery.freeResults();
								System.gc();
								projectDb.close();
							}
						}
						
						if(uncompressEntry && CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KDB"))
						{
							if(CUtil.fileExists(projectFileName))
							{
								switch(importAuto){
								 case 1:
									 uncompressEntry=false;
									 break;
								 case 2:
									uncompressKdb=true;
									break;
								 default:                                                                                    
									value = new IntHolder(-1);
									CUtil.confirmYesNoBlocking("", "The project " + projectName + " already exists. Do you wish to repair it?\nChoose 'No' to replace the project.",
											this , uiHandler, value);
									if(value.value==0)
									{
										uncompressKdb=true;
									}
									else
									{
										uncompressEntry = false;
									}
								 }
							}
						}
						
						// .KIM entries are never extracted, even when their path is inside the
						// folder.
						if(CUtil.rightSubstring(entryInfo.getName(), 3).equalsIgnoreCase("KIM"))
						{
							uncompressEntry = false;
							
						}
						
						if(uncompressEntry)
						{
							fOut = null;
							try
							{
								fOut = new BufferedOutputStream(new FileOutputStream(projectFileName));
								while((bytesRead=zipStream.read(buffer))>0)
								{
									fOut.write(buffer, 0, bytesRead);
								}
								fOut.flush();
								fOut.close();
								
							} catch (Exception e) {
								appendLog("Error unzipping file \"" + entryInfo.getName() + "\" from project file \"" + 
										fullProjectFileName + "\"");
								appendLog(e.getMessage());
								try {fOut.close();} catch (Exception e2) {}
								try {zipStream.close();} catch (Exception e2) {}
								hadError = true;
								// The label is needed because a plain continue here would restart
								// the entry loop instead of moving on to the next package.
								continue nextPackage;
							}
						}
						
						try {
							entryInfo = zipStream.getNextEntry();
						} catch (Exception e) {
							appendLog("Error reading project file \"" + fullProjectFileName + "\"");
							appendLog(e.getMessage());
							hadError = true;
							break;
						}
					}
					
					try 
					{
						zipStream.close();
					} 
					catch (Exception e2) {
					}
					
					// These shared static fields point at the project's pending data file and the
					// package before integrateSyncFile and deleteSyncFiles run.
					CDadosCarregados.remoteHost = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + 
							"\\ToPDA\\" + projectName) + ".KDF";
					CDadosCarregados.remoteUser = files[i].getAbsolutePath();
					
					String kprFileName;
					
					
					
					
					
					if(customFolder.equals("")){
						
					kprFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + projectName + 
				 			"\\" + projectName + ".KPR");
					dbFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + projectName +
							"\\" + projectName + ".KDB");
					
					
						}
					else{
						kprFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + customFolder + 
					 			"\\" + projectName + ".KPR");
					    dbFileName = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + customFolder + 
								"\\" + projectName + ".KDB");
						
					    
					
											
						
					}
					
					
					
					projSyncFileDb = new SqliteDatabase();
					projectDb = new SqliteDatabase();
					
					if(!projSyncFileDb.openDatabase(kprFileName, "", 1000, false, true))
					{
						appendLog("Error creating project ");
						hadError = true;
						continue;
					}
					dbQuery = new SqliteResultSet(projSyncFileDb);
					newProjectPassword = CUtil.decryptText(CUtil.readMainTableValue(dbQuery, "DB_ENCRYPT_KEY", null), CDadosCarregados.lastHost, true);
					dbQuery.freeResults();
					System.gc();
					
					// Same key rules as importProject: a repaired .KDB already uses the new key;
					// otherwise the key read from the old .KPR opens the existing database before
					// rekeying.
					if(uncompressKdb) projectPassword=newProjectPassword;
					
					// A new database without a known key gets a default password
					if(projectPassword.equals("") && !CUtil.fileExists(dbFileName))
					{
						projectPassword = "XPTO";
					}
					appendLog("Project " + projectName + " created!");
					
					if(createDataBase)
					{     
						if(uncompressKdb==false && this.importAuto==2) {
							new File(dbFileName).delete();
							new File(dbFileName+"-journal").delete();
							
						}
						
						if(!projectDb.openDatabase(dbFileName, projectPassword, 
								1000, false, false))
						{
							appendLog("Error creating project " + projectName);
							projSyncFileDb.close();
							hadError = true;
							continue;
						}
						if(!dbSync.recreateTables(projSyncFileDb, projectDb, false))
						{
							appendLog("Error creating tables for project " + projectName);
							if(!projectPassword.equals(newProjectPassword)) projectDb.rekey(newProjectPassword);
							projSyncFileDb.close();
							projectDb.close();
							hadError = true;
							continue;
						}

						if(!projectPassword.equals(newProjectPassword)) projectDb.rekey(newProjectPassword);
						
						// Data is merged only when the .KDF exists. With importDataAuto the answer
						// is always 1; otherwise the dialog must return 1 to merge.
						if(CUtil.fileExists(CDadosCarregados.remoteHost))
						{
							int answer;
							value = new IntHolder(-1);
							if(importDataAuto)
							{
								answer = 1;
							}
							else
							{
								CUtil.confirmYesNoBlocking("", "Do you wish to import data to this project?", this , uiHandler, value);
								answer = value.value;
							}
							if(answer==1)
							{
								if(!dbSync.integrateSyncFile(projSyncFileDb,projectDb))
								{
									appendLog("Error adding data to project " + projectName);
									projSyncFileDb.close();
									projectDb.close();
									hadError = true;
									continue;
								}
								else
								{
									appendLog("Data added to project " + projectName);
								}
							}
							else
							{
								// Clearing both shared fields before deleteSyncFiles runs means
								// that call sees no data file and no package path for this
								// project.
								CDadosCarregados.remoteHost = "";
								CDadosCarregados.remoteUser = "";
							}
							
						}
						projectDb.close();
					}

					// Runs on every path that reaches it, including when no database was created
					// because createDataBase is false.
					dbSync.deleteSyncFiles();
					

					dbQuery = new SqliteResultSet(projSyncFileDb);
					String query = "Select TERVAL From MFTER Where TERPAR='LINKED_PROJECTS'";
					if(!dbQuery.executeSql(query))
					{
						appendLog("Error reading project " + projectName + " parameters!");
						projSyncFileDb.close();
						hadError = true;
						continue;
					}
					dbQuery.moveFirst();
					
					if(dbQuery.isAtEnd())
					{
						linkedProjectsList="";
					}
					else
					{
						linkedProjectsList = dbQuery.getString(0);
					}
					projSyncFileDb.close();
					
					
					appendLog("Extracting resources...");
					DatabaseSynchronizer.unzipProjectFile(projectName, projectName);
					
					
					// Added before the links are followed, so importProject will not unpack this
					// project again when another project links back to it.
					alreadyImportedProjectsControl.value += projectName.toUpperCase() + ";";		
					

					if(linkedProjectsList.length()>0)
					{
						linkedProjectsListTokens = new CMyToken(linkedProjectsList, String.valueOf((char)2));
						while(linkedProjectsListTokens.HasTokens())
						{
							CMyToken aux = new CMyToken(linkedProjectsListTokens.GetNextToken(), String.valueOf((char)5));
							currentLinkedProject = aux.GetNextToken();
							currentRequiredLinkedProject = aux.GetNextToken();

							if(currentLinkedProject.length()>0)
							{
								importProject(projectName, CUtil.fieldAtChar(currentLinkedProject, 0, '.'), 
										alreadyImportedProjectsControl, dbSync, (CUtil.StringToInt(currentRequiredLinkedProject)==0) ? false : true);
							}

						}
					}
					
				}
			}
		}
		appendLog("Synchronization finished!");
		// Errors recorded inside DatabaseSynchronizer are merged into hadError, which
		// processProjects checks afterwards.
		hadError = hadError || dbSync.errorOccurred;
		
		// Runs even after errors, and it is queued before any finish posted by processProjects.
		uiHandler.post(new Runnable()
		{
			public void run(){
				findViewById(R.id.CSincronizarDlg_ServerLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.CSincronizarDlg_ButtonExit).setEnabled(true);
	    		findViewById(R.id.CSincronizarDlg_ButtonSync).setEnabled(true);
	    		findViewById(R.id.CSincronizarDlg_ButtonImportFromSD).setEnabled(true);
			}
		});
		
		
    }

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
	 * added to the base keeps folder "/d/P1" from matching "/d/P10/x". For example
	 * "/d/P1/../x.KDB" resolves to "/d/x.KDB", which does not start with "/d/P1/", so the result
	 * is false. An IOException also gives false.
	 */
	private static boolean isInsideFolder(String folder, String fileName)
	{
		try
		{
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(fileName).getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Only posts a redraw and a scroll to the last row; it is safe to call from worker threads
	 * because the work runs on the handler's thread.
	 */
	void refreshLog()
	{
		if(logAdapter!=null)
		{
			uiHandler.post(
				new Runnable()
				{
					public void run()
					{
						logAdapter.notifyDataSetChanged();
						logList.setSelection(logAdapter.getCount()-1);
					}
				});
		}
	}
	
	void appendLog(final String plStrMessage)
	{
		// A null message, such as a null e.getMessage(), is dropped. The list is only changed
		// inside the posted runnable so that it stays in step with the adapter on the main thread.
		if(logAdapter!=null && plStrMessage!=null)
		{
			uiHandler.post(
				new Runnable()
				{
					public void run()
					{
						logLines.add(plStrMessage);
						logAdapter.notifyDataSetChanged();
						logList.setSelection(logAdapter.getCount()-1);
					}
				});
		}
	}	
}
