/*
 * Starts the client and opens one project at a time. The generic client package shows a grid of
 * installed projects. Any other package works out its project from its own name and then either
 * imports the bundled project, when the .KPT header has changed, or opens it directly. Opening a
 * project unpacks it, opens the .KPR project database and the .KDB data database, attaches linked
 * sub-projects, copies many settings into static CDadosCarregados fields and starts the splash
 * screen or the first form. The choice of project passes through rootFolder, where a caller
 * appends startMarker plus a name that openProject later splits off. onActivityResult carries the
 * chain on from forms (request 1), import or sync (request 3) and the splash screen (request 9).
 */
package pt.soldenix.SmartScan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.squareup.picasso.t;
import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CMyToken;
import com.milerel.kclientlibv40.CSincronizarDlg;
import com.milerel.kclientlibv40.CSplashInicioDlg;
import com.milerel.kclientlibv40.CUtil;
import com.milerel.kclientlibv40.ConnectionPool;
import com.milerel.kclientlibv40.NativeSqlite3;
import com.milerel.kclientlibv40.ProjectListAdapter;
import com.milerel.kclientlibv40.DatabaseSynchronizer;
import com.milerel.kclientlibv40.Refreshable;
import com.milerel.kclientlibv40.ScriptCommands;
import com.milerel.kclientlibv40.ServerConnection;
import com.milerel.kclientlibv40.SqliteDatabase;
import com.milerel.kclientlibv40.SqliteResultSet;
import com.milerel.kclientlibv40.StringHolder;
import com.milerel.kclientlibv40.SyncConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Launcher activity that shares nearly all of its state through static CDadosCarregados fields, so
 * later forms and dialogs read what it sets here.
 */
public class KClientDlg extends Activity {

	/**
	 * Created on the thread that builds the activity, which is the main thread;
	 * runOnHandlerAndWait uses it to run importProject and openProject.
	 */
	final Handler handler = new Handler( );
	
	/**
	 * Clears the static reference so that code reading kClientDialog sees null once this activity
	 * is destroyed.
	 */
	@Override
	public void onDestroy( )
	{
		super.onDestroy( );
		
		CDadosCarregados.kClientDialog = null;
	}
	
	/**
	 * Does one of three things: hands a VIEW URI to a form that is already open and finishes;
	 * shows the project grid for the generic package; or imports or opens the single project that
	 * a project-specific package names. Every exit that fails leaves the content view visible so
	 * the user is not left with a blank window.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Set before any other step, so the static reference also exists on the early return paths
		// below.
		CDadosCarregados.kClientDialog = this;
		String appPackage  = getPackageName( );

		super.onCreate( savedInstanceState );
				
		// Lifts StrictMode thread checks, so the file copies, database opens and downloads that
		// later run on the main thread do not raise policy violations.
		StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder( ).permitAll( ).build( ) );

		Intent i = getIntent( );
		
		// debuggable builds must carry the expected signing certificate
		if( (this.getApplicationInfo( ).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
		{
			try
			{
				// Only debuggable builds reach this check. On a mismatch the method returns
				// without finishing, so the activity stays open with nothing loaded. Any exception
				// during the lookup is ignored and startup goes on.
				PackageInfo pi = this.getPackageManager( ).getPackageInfo( this.getPackageName( ), PackageManager.GET_SIGNATURES );
				if( pi.signatures[0].hashCode( ) != 889276096 )
				{
					CUtil.showSimpleMessage( "Unable to start APP (KError 834)!", this );
					return;
				}
			}
			catch( Exception e )
			{
			}
		}
		
		// A form from an earlier launch is still active, so this instance only relays: it brings
		// the task forward, hands on any opened data and finishes.
		if( CDadosCarregados.formDialog != null )
		{
			// a form is already open: bring the app to front and forward the opened data to the active form
			Intent appIntent = this.getPackageManager( ).getLaunchIntentForPackage( appPackage );
			// The package's own launch intent brings the task that already runs the form back to
			// the front.
			this.startActivity( appIntent );
			if( Intent.ACTION_VIEW.equals( i.getAction( ) ) )
			{
	            Uri data = i.getData( );
	            if( data != null )
	            {
	            	// The URI is stored in the shared tempPath before any action runs.
	            	CDadosCarregados.tempPath = data.toString( );
	            	CMyFormDlg currentDialog = null;
					
					// The first form that has an X24 action wins. secondFormDialog is checked only
					// when it is open.
					if( CDadosCarregados.formDialog.hasActionX24 )
						currentDialog = CDadosCarregados.formDialog;
					else
					if( CDadosCarregados.secondFormDialog != null && CDadosCarregados.secondFormDialog.hasActionX24 )
						currentDialog = CDadosCarregados.secondFormDialog;
					
					// If neither form has an X24 action, the URI stays in tempPath and no action
					// runs.
					if( currentDialog != null )
					{
						ScriptCommands sc = new ScriptCommands( new Handler( ), currentDialog );
						// The action is queued through a new Handler on the main thread and runs
						// asynchronously, so finish() below does not wait for it.
						sc.runActionAsync( currentDialog.formId, -2, "X24" );
					}
	            }
			}
			// This relay instance finishes in every case of this branch, whether or not an action
			// was started.
			this.finish( );
			return;
		}
		
		// lastTimestamp is later passed to the first form as the m_lauchTimeStamp extra;
		// connectionStep stores the id of the current thread.
		CDadosCarregados.lastTimestamp = CUtil.currentTimestamp( );
		CDadosCarregados.connectionStep = android.os.Process.myTid ( );

		// Only the generic package inflates this layout. Project-specific packages work with
		// android.R.id.content and never show the grid.
		if( appPackage.equalsIgnoreCase( "com.milerel.kclientv40" ) )
			setContentView( R.layout.main );

		CDadosCarregados.m_androidMainActivity = this;

		// Must run before openProject, because the lastHost value it stores is used there to
		// decrypt the data-database key.
		loadNativeLibrary( );
		
		// Motorola ET1 devices
		if( Build.MANUFACTURER.toUpperCase( ).indexOf( "MOTOROLA" )>= 0 && Build.MODEL.equalsIgnoreCase( "ET1" ) )
			CDadosCarregados.closing = true;

		// Density of the display, for example 3.0 on a 480 dpi screen.
		CDadosCarregados.scaleFactor = getResources( ).getDisplayMetrics( ).density;

		// Default only; openProject replaces it with the project's APP_RESIZE value and keeps 1 or
		// 2, using 3 otherwise.
		CDadosCarregados.timeoutSeconds = 3;

		// The app's private files directory. Project folders, ToPDA and ToPC all live under it,
		// and isInsideDataFolder uses it as the base for its checks.
		CDadosCarregados.dataFolder = getApplicationContext( ).getFilesDir( ).getPath( );

		CDadosCarregados.currentActivity = KClientDlg.this;

		CDadosCarregados.configVersion = CUtil.buildDeviceId( "3.0.0" );
		// Built as the character 0x06, then the length of configVersion as a 3-wide number, then
		// configVersion itself, then the version text. For example, a 20-character configVersion
		// gives 0x06, "020", the 20 characters, then the version.
		CDadosCarregados.terminalId = String.valueOf( (char) 0x06 ) + CUtil.padNumber( CDadosCarregados.configVersion.length( ), 3 ) + CDadosCarregados.configVersion + "V4.0.0 2019-07-25";

		// New pool for this launch; onActivityResult calls releaseAll on it each time a form
		// closes.
		CDadosCarregados.kConfigSettings = new ConnectionPool( );
		CDadosCarregados.initDisplay( KClientDlg.this );

		// Resets the 1000 variable slots to empty. The same reset runs again after a form closes
		// with a result code other than 0 or 8.
		for ( int c = 0; c < 1000; c++ )
			CDadosCarregados.setVariable( null, null, c, "", true, true, "" );

		// Generic package: wire up the grid and its buttons, then act on any COMMANDLINE extra.
		if( appPackage.equalsIgnoreCase( "com.milerel.kclientv40" ) )
		{
			populateProjectGrid ();

			( (TextView) findViewById( R.id.projectVersionLabel ) ).setText( "V4.0.0 2019-07-25" );

			// Exit closes only this activity; any form it started has already returned by the time
			// the grid is visible again.
			findViewById( R.id.exitButton ).
			setOnClickListener( new View.OnClickListener( )
			{
				public void onClick( View v )
				{
					KClientDlg.this.finish( );
				}
			} );

			final Activity activity = this;
			// Starts a sync with no project selected. Request code 3 makes onActivityResult
			// rebuild the grid, and since no marker was appended, openProject then returns without
			// opening anything.
			findViewById( R.id.project_SyncronizeButton ).
			setOnClickListener( new View.OnClickListener( )
			{
				public void onClick( View v )
				{
					// Sets the default model code before the sync dialog reads deviceModel.
					CDadosCarregados.deviceModel = "KC40";

					try
					{
						Intent kSyncIntent = new Intent( activity, CSincronizarDlg.class );
						kSyncIntent.putExtra( "m_importAuto", 0 );
						kSyncIntent.putExtra( "m_importDataAuto", false );
						kSyncIntent.putExtra( "m_createDataBase", true );
					
						KClientDlg.this.startActivityForResult( kSyncIntent, 3 );
					}
					catch( Exception e )
					{
						CUtil.showSimpleMessage( e.getMessage( ), activity );
					}
				}
			} );

			( (GridView) findViewById( R.id.projectGridView ) ).
			setOnItemClickListener( new GridView.OnItemClickListener( )
			{
				// A tap opens the project straight away. useRemote false means the 1000 variable
				// slots are reset after a form closes with a result code other than 0 or 8.
				public void onItemClick( AdapterView<?> parent, View v, int position, long id )
				{
					String projectName = parent.getItemAtPosition( position ).toString( );
					// openProject reads the name back from the text after the last startMarker.
					CDadosCarregados.rootFolder += CDadosCarregados.startMarker + projectName;
					CDadosCarregados.useRemote = false;
				
					openProject( );
				}
			} );

			( (GridView) findViewById( R.id.projectGridView ) ).
			setOnItemLongClickListener( new GridView.OnItemLongClickListener( )
			{
				// A long press offers a launcher shortcut. Returning true consumes the event, so
				// the tap listener does not also open the project.
				public boolean onItemLongClick( AdapterView<?> parent, View v, int position, long id )
				{
					final String itemName = parent.getItemAtPosition( position ).toString( );

					// Uses the shared dialogTheme so the dialog looks like the rest of the app.
					AlertDialog.Builder builder = new AlertDialog.Builder( KClientDlg.this, CDadosCarregados.dialogTheme );
					builder.setIcon( android.R.drawable.ic_menu_help );
					builder.setTitle( "Create shortcut?" );
					builder.setCancelable( true );
					builder.setPositiveButton( "Yes", new DialogInterface.OnClickListener( )
					{
						public void onClick( DialogInterface dialog, int which )
						{
							createShortcut( itemName );
						}
					} );

					builder.setNegativeButton( "No", new DialogInterface.OnClickListener( )
					{
						public void onClick( DialogInterface dialog, int which )
						{
						}
					} );
					builder.show( );

					return true;
				}
			} );

			CDadosCarregados.useRemote = false;
			// COMMANDLINE comes from shortcuts made by createShortcut or from the restart that
			// follows result code 9; a missing extra becomes "".
			CDadosCarregados.tempPath = i.getStringExtra( "COMMANDLINE" );
			if( CDadosCarregados.tempPath == null )
				CDadosCarregados.tempPath = "";

			if( !CDadosCarregados.tempPath.equals( "" ) )
			{
				// A leading "1 ", "2 " or "5 " marks a space-separated import command whose field
				// 0 is the source type and field 1 the project name. Any other text is a project
				// name with an optional "?" suffix.
				if( CDadosCarregados.tempPath.startsWith( "1 " ) ||
					CDadosCarregados.tempPath.startsWith( "2 " ) ||
					CDadosCarregados.tempPath.startsWith( "5 " ) )
				{
					// The import runs through the handler, after the listeners above are already
					// in place.
					CUtil.runOnHandlerAndWait( false, this.handler, new Refreshable( )
					{
						public void refresh( )
						{
							importProject( );
						}
					} );
				}
				else
				{
					CDadosCarregados.tempPath = CUtil.trimSpaces( CDadosCarregados.tempPath );

					// For example, "SHOP?x=1" gives f = "SHOP", and a plain "SHOP" stays as it is.
					int pos = CDadosCarregados.tempPath.indexOf( '?' );
					String f = (pos >= 0) ? CUtil.leftSubstring( CDadosCarregados.tempPath, pos ) : CDadosCarregados.tempPath;
					// The name must resolve to a direct child of dataFolder; otherwise the
					// activity finishes without opening anything.
					if( !isInsideDataFolder( f ) )
					{
						this.finish( );
						return;
					}
					// Only the part before "?" goes into rootFolder. tempPath keeps the full
					// trimmed text, and openProject finishes the activity on its empty-rootFolder
					// path whenever tempPath is not empty.
					CDadosCarregados.rootFolder += CDadosCarregados.startMarker + f;

					CUtil.runOnHandlerAndWait( false, this.handler, new Refreshable( )
					{
						public void refresh( )
						{
							openProject( );
						}
					} );
				}
			}
			else
			{
				// Without a command line, a VIEW URI is only kept in tempPath; nothing opens until
				// the user taps a project.
				final Uri data = i.getData( );
				if( data != null )
					CDadosCarregados.tempPath = data.toString( );
			}
		}
		else
		{
			// Project-specific package: the content stays hidden while the import or open runs,
			// and failure paths make it visible again.
			findViewById( android.R.id.content ).setVisibility( View.INVISIBLE );

			// Takes field 2, counting from 0, of the dot-separated package name; for example,
			// "a.b.SHOP" gives "SHOP".
			String projectName = CUtil.fieldAtChar( appPackage, 2, '.' );
			
			// updatePrj decides between a full import from the assets and opening the project
			// already installed.
			boolean updatePrj = false;
			int    readByteCount = 0;
			byte[]    readByteArr = new byte[ 128 ];
			String oldContentPrj = "";
			String newContentPrj = "";

			try
			{
				// compare the installed project's .KPT with the one bundled in the assets

				// read outputPath\\ProjectCode\\ProjectCode.KPT - begin
				FileInputStream kPrjFile = new FileInputStream( CUtil.toPathWithSeparator( CDadosCarregados.dataFolder, false ) + projectName + "/" + projectName + ".KPT" );
				// Only the first 128 bytes of each .KPT are read and compared. A single read may
				// return fewer bytes, and it returns -1 on an empty file, which leaves the text
				// empty.
				readByteCount = kPrjFile.read( readByteArr, 0, readByteArr.length );
				kPrjFile.close( );

				if( readByteCount > 0 )
					oldContentPrj = CUtil.bytesToCharsPrefix( readByteArr, readByteCount );
				else
					oldContentPrj = "";
				// read outputPath\\ProjectCode\\ProjectCode.KPT - end

				// read Assets\\ProjectCode.KPT - begin
				InputStream kPrjAsset = this.getAssets( ).open( projectName + ".KPT" );
				// The update runs when the installed prefix is empty or differs from the prefix of
				// the bundled asset.
				readByteCount = kPrjAsset.read( readByteArr, 0, readByteArr.length );
				kPrjAsset.close( );

				if( readByteCount > 0 )
					newContentPrj = CUtil.bytesToCharsPrefix( readByteArr, readByteCount );
				else
					newContentPrj = "";
				// read Assets\\ProjectCode.KPT - end

				updatePrj = oldContentPrj.equals( "" ) || !newContentPrj.equals( oldContentPrj );
			}
			catch( Exception e )
			{
				// Any failure, such as a missing installed .KPT on first run, forces the import.
				updatePrj = true;
			}

			if( updatePrj )
			{
				// errorMsg collects the reason copyStream reports on failure.
				StringHolder errorMsg = new StringHolder( "" );
				InputStream  kzpAsset = null;
				FileOutputStream kzpFile  = null;
				
				// copy the .KZP file from the assets to outputPath\\ToPDA\\ - begin
				try
				{
					kzpAsset = this.getAssets( ).open( projectName + ".KZP" );

					// The backslash path is turned into "/ToPDA/SHOP.KZP" under dataFolder by
					// toForwardSlashes.
					String kzpName = "\\ToPDA\\" + projectName + ".KZP";
					kzpFile = new FileOutputStream( CUtil.toForwardSlashes( CDadosCarregados.dataFolder + kzpName ) );
				}
				catch( Exception e )
				{
					// If only the asset opened before the failure, it is closed here before the
					// error is shown.
					if( kzpAsset != null )
					{
						try { kzpAsset.close( ); } catch( IOException ce ) {}
					}
					CUtil.showSimpleMessage( e.getMessage( ), this );
					findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
					return;
				}

				// On a failed copy, the message from errorMsg is shown and the import is dropped.
				if( !CUtil.copyStream( kzpAsset, kzpFile, errorMsg ) )
				{
					CUtil.showSimpleMessage( errorMsg.value, this );
					findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
					return;
				}
				// copy the .KZP file from the assets to outputPath\\ToPDA\\ - end

	            Uri data = i.getData( );
	            // The VIEW URI is recorded before the import, so it is available once the project
	            // opens.
	            if( data != null )
	            	CDadosCarregados.tempPath = data.toString( );

				// import project - start the import dialog
				CDadosCarregados.rootFolder += CDadosCarregados.startMarker + projectName;

				// importAuto 1 with importDataAuto true. The result arrives as request 3, which
				// writes the bundled .KPT over the installed one, so the next start sees matching
				// headers and skips the import.
				try
				{
					Intent kSyncIntent = new Intent( this, CSincronizarDlg.class );
					kSyncIntent.putExtra( "m_importAuto", 1 );
					kSyncIntent.putExtra( "m_importDataAuto", true );
					kSyncIntent.putExtra( "m_createDataBase", true );

					startActivityForResult( kSyncIntent, 3 );
				}
				catch( Exception e )
				{
					CUtil.showSimpleMessage( e.getMessage( ), this );
				}
			}
			else
			{
	            // No update is needed: keep any VIEW URI and open the installed project through
	            // the handler.
	            Uri data = i.getData( );
	            if( data != null )
	            	CDadosCarregados.tempPath = data.toString( );

				// open project
				CDadosCarregados.rootFolder += CDadosCarregados.startMarker + projectName;

				CUtil.runOnHandlerAndWait( false, this.handler, new Refreshable( )
				{
					public void refresh( )
					{
						openProject( );
					}
				} );
			}
		}
	}

	/**
	 * Makes sure the project unpacks, then asks the launcher for a shortcut that restarts this
	 * activity with COMMANDLINE set to the project name.
	 */
	private void createShortcut( final String filePath )
	{
		String shortName = filePath;

		// An empty result means success; any other text is an error message, which is shown, and
		// no shortcut is made.
		String result = DatabaseSynchronizer.unzipProjectFile( shortName, shortName );
		if( !result.equals( "" ) )
		{
			CUtil.showSimpleMessage( result, this );
			return;
		}

		// onCreate routes this COMMANDLINE through the plain-name branch unless the name starts
		// with one of the import prefixes.
		Intent launchIntent = new Intent( getApplicationContext( ), KClientDlg.class );
		launchIntent.putExtra( "COMMANDLINE", shortName );

		Intent shortcutIntent = new Intent( );
		shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, launchIntent );
		shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, shortName );

		// The icon file is 1000 inside the project's .KIU folder, the same file
		// populateProjectGrid shows in the grid.
		File imgFile = new File( CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\" + shortName + "\\" + shortName + ".KIU\\" + "1000" ) );
		if( imgFile.exists( ) )
		{
			Bitmap iconBitmap = null;

			try
			{
				iconBitmap = BitmapFactory.decodeFile( imgFile.getAbsolutePath( ) );
				// decodeFile returns null for an unreadable image, and the scaling call then
				// throws. The empty catch leaves iconBitmap null, so the default launcher icon is
				// used.
				iconBitmap = Bitmap.createScaledBitmap( iconBitmap, 64, 64, true );
			}
			catch( Exception e ){};

			if( iconBitmap != null )
				shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON, iconBitmap );
			else
				shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext( this, R.drawable.ic_launcher_k ) );
		}
		else
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext( this, R.drawable.ic_launcher_k ) );

		// Uses the launcher's INSTALL_SHORTCUT broadcast action; whether a shortcut appears
		// depends on the launcher that receives it.
		shortcutIntent.setAction( "com.android.launcher.action.INSTALL_SHORTCUT" );
		sendBroadcast( shortcutIntent );
	}

	/**
	 * Returns true only when the name resolves, after canonicalization, to a direct child of
	 * dataFolder. For example, "SHOP" passes, while "../x" and "a/b" fail because their parent is
	 * not the base. An IOException gives false.
	 */
	private boolean isInsideDataFolder( String name )
	{
		try
		{
			File base = new File( CDadosCarregados.dataFolder ).getCanonicalFile( );
			File target = new File( base, CUtil.toForwardSlashes( name ) ).getCanonicalFile( );
			return base.equals( target.getParentFile( ) );
		}
		catch( IOException e )
		{
			return false;
		}
	}

	/**
	 * Fetches a project package by the command in tempPath, then starts the sync dialog to import
	 * it. Type 1 downloads from a server, types 2 and 5 copy from external storage, and any other
	 * type goes straight to the dialog.
	 */
	private void importProject( )
	{
		// Field 1, the project name, has to pass the same folder check as a plain command line;
		// otherwise nothing happens.
		if( !isInsideDataFolder( CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) ) )
			return;

		int sourceType = CUtil.StringToInt( CUtil.fieldAtChar( CDadosCarregados.tempPath, 0, ' ' ) );

		int importSubProjects;
		String localFilePath;

		int downloadResult = 0;

		// For type 1, fields 2 to 7 of the command configure the SyncConnection: field 2 as text,
		// fields 3, 4 and 5 as numbers, field 7 as text, and field 6 as a flag that is true only
		// for "1".
		if( sourceType == 1 )
		{
			// kzpName is the name on the server; localFilePath is where the file lands under
			// ToPDA.
			String kzpName = "\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KZP";
			localFilePath = CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPDA\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KZP" );

			// Spaces in terminalId become underscores, for example "A B" becomes "A_B".
			String terminalId = CDadosCarregados.terminalId.replace( ' ', '_' );

			SyncConnection syncServer = new SyncConnection( null, 3, CUtil.StringToInt( CUtil.fieldAtChar( CDadosCarregados.tempPath, 3, ' ' ) ),
							CUtil.fieldAtChar( CDadosCarregados.tempPath, 2, ' ' ), "", CUtil.StringToInt( CUtil.fieldAtChar( CDadosCarregados.tempPath, 4, ' ' ) ),
							CUtil.StringToInt( CUtil.fieldAtChar( CDadosCarregados.tempPath, 5, ' ' ) ), 0, 0, "", 0, 0, "X",
							CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPDA" ), CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPC" ),
							CDadosCarregados.deviceModel, CUtil.StringToInt( CDadosCarregados.terminalNumber ), terminalId, CDadosCarregados.cbdConfigValue, CDadosCarregados.syncMode, true,
							CUtil.fieldAtChar( CDadosCarregados.tempPath, 7, ' ' ), CUtil.fieldAtChar( CDadosCarregados.tempPath, 6, ' ' ).equals( "1" ), "" );

			// Any non-zero result shows lastError, and the check at the end of the method then
			// stops the import.
			downloadResult = syncServer.downloadFile( kzpName, localFilePath, 1, true );
			if( downloadResult != 0 )
				CUtil.showSimpleMessage( syncServer.lastError, this );

			importSubProjects = 1;
		}
		else
		if( sourceType == 2 || sourceType == 5 )
		{
			StringHolder infoMessage = new StringHolder( "" );

			try
			{
				// Types 2 and 5 first try the app's own external "storage" folder. After a
				// successful copy the source file is deleted.
				String kzpFullName = CUtil.toForwardSlashes( this.getApplicationContext( ).getExternalFilesDir( "storage" ).toString( ) + "\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KZP" );
				localFilePath = CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPDA\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KZP" );

				boolean externalStorageOk = true;

				if( !CUtil.copyFile( kzpFullName, localFilePath, false, infoMessage, this ) )
				{
					// fall back to the app folder on the shared external storage
					try
					{
						// Fallback path built from the EXTERNAL_STORAGE variable. If it equals the
						// folder already tried, a second attempt would be pointless, so the first
						// error is reported instead.
						String externalStorage = CUtil.toPathWithSeparator( System.getenv( "EXTERNAL_STORAGE" ), false ) + "Android/data/com.milerel.kclientv40/files/storage";
						if( this.getApplicationContext( ).getExternalFilesDir( "storage" ).toString( ).equals( externalStorage ) )
						{
							externalStorageOk = false;
							CUtil.showSimpleMessage( infoMessage.value, this );
						}
						else
						{
							StringHolder infoMessage2 = new StringHolder( "" );
							
							// Second attempt. On failure both messages are shown; on success that
							// source file is deleted.
							kzpFullName = CUtil.toForwardSlashes( externalStorage + "\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KZP" );
							if( !CUtil.copyFile( kzpFullName, localFilePath, false, infoMessage2, this ) )
							{
								externalStorageOk = false;
								CUtil.showSimpleMessage( infoMessage.value, this );
								CUtil.showSimpleMessage( infoMessage2.value, this );
							}
							else
								(new File( kzpFullName )).delete( );
						}
					}
					catch( Exception e )
					{
						externalStorageOk = false;
						CUtil.showSimpleMessage( infoMessage.value, this );
					}
				}
				else
					(new File( kzpFullName )).delete( );
				
				// Only a failure to copy the .KZP stops the import here.
				if( externalStorageOk )
					downloadResult = 0;
				else
					downloadResult = -1;
			}
			catch( Exception e )
			{
				CUtil.showSimpleMessage( "Error importing project file!\r\n" + e.getMessage( ), this );
				
				downloadResult = -1;
			}

			// also import the .KDF file - begin
			try
			{
				// The .KDF copy is optional: a false result from copyFile is silent and only
				// deletes nothing, while an exception shows a message and sets -1.
				String kzpFullName = CUtil.toForwardSlashes( this.getApplicationContext( ).getExternalFilesDir( "storage" ).toString( ) + "\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KDF" );
				localFilePath = CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPDA\\" + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' ) + ".KDF" );

				if( CUtil.copyFile( kzpFullName, localFilePath, false, infoMessage, this ) )
					(new File( kzpFullName )).delete( );
			}
			catch( Exception e )
			{
				CUtil.showSimpleMessage( "Error importing project file!\r\n" + e.getMessage( ), this );
				
				downloadResult = -1;
			}
			// also import the .KDF file - end

			importSubProjects = (sourceType == 5) ? 2 : 1;
		}
		else
			importSubProjects = 1;

		// Stops before touching rootFolder, so a failed import leaves no project selected.
		if( downloadResult != 0 )
			return;

		CDadosCarregados.rootFolder += CDadosCarregados.startMarker + CUtil.fieldAtChar( CDadosCarregados.tempPath, 1, ' ' );

		try
		{
			Intent kSyncIntent = new Intent( KClientDlg.this, CSincronizarDlg.class );
			// importAuto is 2 for source type 5 and 1 for all other types.
			kSyncIntent.putExtra( "m_importAuto", importSubProjects );
			kSyncIntent.putExtra( "m_importDataAuto", true );
			kSyncIntent.putExtra( "m_createDataBase", true );

			// Request code 3: once the dialog ends, onActivityResult calls openProject, which
			// finds the name appended just above.
			KClientDlg.this.startActivityForResult( kSyncIntent, 3 );
		}
		catch( Exception e )
		{
			CUtil.showSimpleMessage( e.getMessage( ), this );
		}
	}

	/**
	 * Reads values from NativeSqlite3 into static fields; the library load may fail without
	 * stopping startup.
	 */
	private void loadNativeLibrary( )
	{
		// NativeSqlite3 is Java over sqlite-jdbc, so a build without the native library starts as well.
		try
		{
			// An UnsatisfiedLinkError is swallowed, so startup goes on whether or not the library
			// loaded.
			System.loadLibrary( "NativeSqlite3" );
		}
		catch( UnsatisfiedLinkError e )
		{
		}

		// Each index fills one static field; lastHost is later the input for decrypting
		// DB_ENCRYPT_KEY in openProject.
		CDadosCarregados.lastHost   = NativeSqlite3.sqlite3MyField1( 1 );
		CDadosCarregados.databaseKey= NativeSqlite3.sqlite3MyField1( 3);
		CDadosCarregados.deviceId   = NativeSqlite3.sqlite3MyField1( 4 );
		SyncConnection.sessionKey   = NativeSqlite3.sqlite3MyField1( 5 );
		// ServerConnection.defaultText gets the same value as sessionKey.
		ServerConnection.defaultText = SyncConnection.sessionKey;
		CDadosCarregados.appVersion = NativeSqlite3.sqlite3MyField1( 101 );
	}

	/**
	 * True for large and extra-large layouts; the size bits are masked and compared as numbers.
	 */
	public boolean isLargeScreen( )
	{
		return (this.getResources( ).getConfiguration( ).screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Fills the grid with every folder under dataFolder that holds a .KPR file with the folder's
	 * own name.
	 */
	private void populateProjectGrid( )
	{
		GridView projectGrid = (GridView)findViewById( R.id.projectGridView );
		
		Display display = getWindowManager( ).getDefaultDisplay( );

		DisplayMetrics metrics = new DisplayMetrics( );
		display.getMetrics( metrics );
		float scaleDensity = getResources( ).getDisplayMetrics( ).density;

		// Columns equal the width in dp divided by 120 on large screens or 80 otherwise. For
		// example, 1080 px at density 3 is 360 dp, which gives 4 columns on a normal screen.
		projectGrid.setNumColumns( (int) (metrics.widthPixels / scaleDensity / (isLargeScreen( ) ? 120f : 80f)) );

		File dir = new File( CDadosCarregados.dataFolder );
		File[] subborns = dir.listFiles( );

		// The first pass counts the projects so the two arrays below can be sized exactly.
		int totalProjects = 0;
		for( File f : subborns )
			if( f.isDirectory( ) && new File( f.getPath( ) + "/" + f.getName( ) + ".KPR" ).exists( ) )
				totalProjects++;

		String[] mNameKeys = new String[totalProjects];
		String[] mImageIds = new String[totalProjects];

		// The second pass fills parallel arrays of names and icon paths, using "" when a project
		// has no icon. The order follows listFiles.
		int projectIndex = 0;
		for( File f : subborns )
		{
			if( f.isDirectory( ) && new File( f.getPath( ) + "/" + f.getName( ) + ".KPR" ).exists( ) )
			{
				mNameKeys[projectIndex] = f.getName( );

				File dirIcon = new File( f.getPath( ) + "/" + f.getName( ) + ".KIU/1000" ); // project icon
				if( dirIcon.exists( ) )
					mImageIds[projectIndex] = dirIcon.getAbsolutePath( );
				else
					mImageIds[projectIndex] = "";

				projectIndex++;
			}
		}

	    // The adapter gets the icon and name arrays index by index.
	    ProjectListAdapter adapter = new ProjectListAdapter( this, mImageIds, mNameKeys );
	    projectGrid.setAdapter( adapter );
	}

	/**
	 * Attaches the projects listed under LINKED_PROJECTS, and recursively their own links, to both
	 * open databases. Each is attached under its own name as alias, and each alias is recorded in
	 * tableNames and pendingCount. attachedList holds ";NAME;" entries in upper case and stops
	 * cycles. Returns false after showing a message on the first failure.
	 */
	boolean attachSubProjects( SqliteDatabase mainPrj, SqliteDatabase mainDb, String parentPrefix, StringHolder attachedList )
	{
	    // parentPrefix is "" for the main project and "NAME." for nested calls, so each level
	    // reads the MFTER table of the attached schema that owns it.
	    SqliteResultSet sql = new SqliteResultSet( mainPrj );
	
	    if( !sql.executeSql("Select TERVAL From " + parentPrefix + "MFTER Where TERPAR='LINKED_PROJECTS'") )
	    {
	        CUtil.showSimpleMessage("Error reading project properties!", this);
	        return false;
	    }
	
	    sql.moveFirst( );
	    
	    String list;
	    if( !sql.isAtEnd( ) )
	    {
	    	list = sql.getString( 0 );
	    }
	    else
        	list = "";
	    
	    // Only the call that starts with pendingCount 0, the top-level call from openProject,
	    // allocates the variable tables. Nested calls run after at least one attach, so they skip
	    // it.
	    boolean doIt = (CDadosCarregados.pendingCount == 0);

	    if( list.length( ) > 0 )
	    {
	    	// SQLite refuses ATTACH inside a transaction, so the top level commits before
	    	// attaching and begins an exclusive transaction again afterwards.
	    	if( parentPrefix.length( ) == 0 )
    	    {
		        if( !sql.commitTransaction( ) )
		        {
		            CUtil.showSimpleMessage( "Error commiting exclusive transaction!", this );
		            return false;
		        }
    	    }
	    	
		    // Entries are separated by 0x02; each entry holds a name and a must-exist flag
		    // separated by 0x05.
		    CMyToken lines = new CMyToken( list, String.valueOf( (char) 0x02 ) );
		    while( lines.HasTokens( ) )
		    {
		        CMyToken charArr = new CMyToken( lines.GetNextToken( ), String.valueOf( (char)0x05 ) );
		        
		        String charValue = charArr.GetNextToken( );
		        boolean mustExist = (CUtil.StringToInt( charArr.GetNextToken( ) ) != 0);
		
		        // Only the part before the first dot is used, so "SUB.KPR" gives "SUB". An empty
		        // name is skipped.
		        String fit = CUtil.fieldAtChar( charValue, 0, '.' );
		        if( fit.length( ) > 0 )
		        {
		        	// skip projects already attached (prevents recursion for shared projects)
		        	String fitUpper = fit.toUpperCase( );
		        	
		        	// The match ignores case, and openProject seeds the main project into
		        	// attachedList, so a link back to any attached project is skipped.
		        	if( attachedList.value.indexOf( ";" + fitUpper + ";" ) >= 0 )
		        		continue;
		        	
		        	// Sub-projects are looked up in the main project's folder, serverAddress.
		        	String sub_prj = CDadosCarregados.serverAddress + "/" + fit + ".KPR";
		            
		            if( CUtil.fileExists( sub_prj ) )
		            {
		            	String sub_db = CDadosCarregados.serverAddress + "/" + fit + ".KDB";
		                
		                if( !sql.executeSql("Attach '" + sub_prj + "' As " + fit) )
		                {
		                    CUtil.showSimpleMessage("Error attaching sub project!", this);
		                    return false;
		                }
		
		                SqliteResultSet sqlDb = new SqliteResultSet( mainDb );
		                // The sub-project's .KDB is attached under the same alias on the data
		                // database, so the two connections stay parallel.
		                if( !sqlDb.executeSql("Attach '" + sub_db + "' As " + fit) )
		                {
		                    CUtil.showSimpleMessage("Error attaching sub project database!", this);
		                    return false;
		                }
	
		                // tableNames is a ";"-separated list in attach order. If the main project
		                // links A and B, and A links C, the list is "A;C;B".
		                if( CDadosCarregados.pendingCount > 0 )
		                    CDadosCarregados.tableNames += ";";
		
		                CDadosCarregados.tableNames += fit;
		                           
		                CDadosCarregados.pendingCount++;
	
		                attachedList.value = attachedList.value + fitUpper + ";";
	                	
		                // Recursion happens before the next sibling is attached, which gives the
		                // depth-first order shown above.
		                if( !attachSubProjects( mainPrj, mainDb, fit + ".", attachedList ) )
		                	return false;
		            }
		            else
		            if( mustExist )
		            {
		                CUtil.showSimpleMessage("Error attaching sub project!" + (char)(13) + (char)(10) + "File \"" + sub_prj + "\" not found!", this);
		                return false;
		            }
		        }
		    }
	    	// Only reached when the list is not empty, matching the commit at the start.
	    	if( parentPrefix.length( ) == 0 )
    	    {
		        if( !sql.beginExclusiveTransaction( ) )
		        {
		            CUtil.showSimpleMessage( "Error starting exclusive transaction!", this );
		            return false;
		        }
    	    }
	    }

	    // One row of 1000 empty, flagged slots for each attached sub-project. If nothing is
	    // attached, both arrays have length 0.
	    if( doIt )
	    {
		    CDadosCarregados.tableVarStrings = new String[ CDadosCarregados.pendingCount ][];
		    CDadosCarregados.tableVarFlags   = new boolean[ CDadosCarregados.pendingCount ][];
	        for( int t = 0; t<CDadosCarregados.pendingCount; ++t )
	        {
	        	CDadosCarregados.tableVarStrings[t] = new String[ 1000 ];
	        	CDadosCarregados.tableVarFlags[t] = new boolean[ 1000 ];
	        	
	            for( int n=0; n<1000; ++n )
	            {
	            	CDadosCarregados.tableVarStrings[t][n] = "";
	            	CDadosCarregados.tableVarFlags[t][n] = true;
	            }
	        }
	    }
	
	    return true;
	}
	
	/**
	 * Undoes attachSubProjects: it drops the variable tables and detaches every alias in
	 * tableNames from both databases. Detach results are ignored and the method returns true.
	 */
	boolean detachSubProjects(SqliteDatabase mainPrj, SqliteDatabase mainDb)
	{
		// With nothing attached, the variable tables are left as they are.
		if( CDadosCarregados.pendingCount == 0 )
			return true;

		if( CDadosCarregados.tableVarStrings != null )
		{
			CDadosCarregados.tableVarStrings = null;
			CDadosCarregados.tableVarFlags = null;
		}
		
		SqliteResultSet sql = new SqliteResultSet( mainPrj );

		SqliteResultSet sqlDb = new SqliteResultSet( mainDb );

		// The index into tableNames follows the attach order.
		for( int i=0; i < CDadosCarregados.pendingCount; i++ )
		{
			sql.executeSql( "Detach " + CUtil.fieldAtChar( CDadosCarregados.tableNames, i, ';' ) );
			sqlDb.executeSql( "Detach " + CUtil.fieldAtChar( CDadosCarregados.tableNames, i, ';' ) );
		}

		// The counters are cleared so the next attachSubProjects call starts from scratch.
		CDadosCarregados.pendingCount = 0;
		CDadosCarregados.tableNames = "";

		return true;
	}

	/**
	 * Consumes the last marked name in rootFolder, opens that project's databases, loads its
	 * settings and starts the splash screen or the first form. Failures show a message, close
	 * whatever was opened and show the content again.
	 */
	void openProject( )
	{
		CDadosCarregados.deviceModel = "KC40";

		int pos;

		// With nothing to open, the activity finishes if it was started with a command line or by
		// a project-specific package; otherwise the grid stays on screen.
		if( CDadosCarregados.rootFolder.equals( "" ) )
		{
			if( !CDadosCarregados.tempPath.equals( "" ) )
				this.finish( );

			if( !this.getPackageName( ).equalsIgnoreCase( "com.milerel.kclientv40" ) )
				this.finish( );
			
			return;
		}

		pos = CDadosCarregados.rootFolder.lastIndexOf( CDadosCarregados.startMarker );
		if( pos < 0 )
			return;

		// Any exception from this call is ignored, so opening goes on.
		try {
	        com.squareup.picasso.w.a( t.b( ) );
		}
		catch(Exception e)
		{}

		CDadosCarregados.clearShareCache( this );

		// Takes the text from one character past the marker, so this relies on startMarker being a
		// single character. For example, marker followed by "SHOP" gives serverPort "SHOP".
		CDadosCarregados.serverPort = CUtil.substringFrom( CDadosCarregados.rootFolder, pos + 1 );

		// The project folder, dataFolder/SHOP; attachSubProjects looks for sub-project files there
		// too.
		CDadosCarregados.serverAddress = CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\" + CDadosCarregados.serverPort );
		// Truncating rootFolder uses up one name, so each appended name is opened only once.
		CDadosCarregados.rootFolder = CUtil.leftSubstring( CDadosCarregados.rootFolder, pos );
		
		CDadosCarregados.lastAnswer = "";
		
		// On an unpack error the content is shown again and the method returns without a message
		// of its own.
		String result = DatabaseSynchronizer.unzipProjectFile( CDadosCarregados.serverPort, CDadosCarregados.serverPort );
		if( !result.equals( "" ) )
		{
			findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
			return;
		}

		CDadosCarregados.clearResult( CDadosCarregados.lastResult );

		SqliteDatabase libMainPrj = new SqliteDatabase( );
		// The .KPR opens with an empty key; the data database below gets the decrypted one.
		if( !libMainPrj.openDatabase( CUtil.toForwardSlashes(CDadosCarregados.serverAddress + "\\" + CDadosCarregados.serverPort + ".KPR"), "", 1000, true, true ) )
		{
			CUtil.showSimpleMessage( "Error connecting to project database!" + (char)(13) + (char)(10) + libMainPrj.password, this );
			
			findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
			return;
		}

		SqliteResultSet sql = new SqliteResultSet( libMainPrj );

		// Reads data encryption key
		String substitute = CUtil.readMainTableValue( sql, "DB_ENCRYPT_KEY", null );
		// The .KDB key is DB_ENCRYPT_KEY decrypted with the lastHost value loaded by
		// loadNativeLibrary.
		String dataKey = CUtil.decryptText( substitute, CDadosCarregados.lastHost, true );

		// debugLog is true only for KVERSION values that start with "4.1.".
		CDadosCarregados.debugLog = CUtil.readMainTableValue( sql, "KVERSION", null ).startsWith( "4.1." );
		
		// A KEDITION of "B" calls isBasicEditionAllowed, which always returns false, so such
		// projects stop here.
		if( CUtil.readMainTableValue( sql, "KEDITION", null ).equals( "B" ) )
			if( !isBasicEditionAllowed( ) )
			{
				CUtil.showSimpleMessage( "Error validating basic edition license!" + (char)0x0D + (char)0x0A + "Basic Edition is currently only available for Unitech HT650!", this );

				sql.freeResults( );

				findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
				return;
			}

		SqliteDatabase libMainDb = new SqliteDatabase( );
		if( !libMainDb.openDatabase( CUtil.toForwardSlashes( CDadosCarregados.serverAddress + "\\" + CDadosCarregados.serverPort + ".KDB" ), dataKey, 1000, false, false ) )
		{
			CUtil.showSimpleMessage( "Error connecting to data database!" + (char) (13) + (char) (10) + libMainDb.password, this );
			sql.freeResults( );
			libMainPrj.close( );
			findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
			return;
		}

		// Seeded with the main project, for example ";SHOP;", so no link can attach it a second
		// time.
		StringHolder attached = new StringHolder( ";" +CDadosCarregados.serverPort + ";" );
		attached.value = attached.value.toUpperCase( );
		
		// attach all sub projects
		CDadosCarregados.pendingCount = 0;
		CDadosCarregados.tableNames = "";

		// pendingCount was just reset to 0, which makes this top-level call the one that allocates
		// the variable tables.
		if( !attachSubProjects( libMainPrj, libMainDb, "", attached ) )
		{
			sql.freeResults( );
			libMainPrj.close( );
			libMainDb.close( );
			findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
			return;
		}

		// DEF_LANG is stored in gpsStatus and falls back to "1" unless it parses to a positive
		// number.
		CDadosCarregados.gpsStatus = CUtil.readMainTableValue(sql, "DEF_LANG", null);
		if( CUtil.StringToLong( CDadosCarregados.gpsStatus ) <= 0 )
			CDadosCarregados.gpsStatus = "1";

		CDadosCarregados.demoMode = false;
		CDadosCarregados.sessionActive = false;
		// The project must have a PRJIDF row; if it does not, everything opened so far is detached
		// and closed.
		if( !sql.executeSql( "Select PRJIDF From MFPRJ" ) )
		{
			CUtil.showSimpleMessage("Error reading project identifier!", this);
			sql.freeResults( );
			detachSubProjects(libMainPrj, libMainDb);
			libMainPrj.close();
			libMainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		sql.moveFirst();
		if( sql.isAtEnd( ) )
		{
			CUtil.showSimpleMessage("Error reading project identifier!", this);
			sql.freeResults( );
			detachSubProjects(libMainPrj, libMainDb);
			libMainPrj.close();
			libMainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}

		String projectKey = sql.getString( 0 );
		// Four characters of value 4. A key that starts with them is refused with the expiry
		// message.
		String demoCode = "aaaa".replace( 'a', (char) 4 );
		if( CUtil.leftSubstring( projectKey, 4 ).equalsIgnoreCase( demoCode ) )
		{
			CUtil.showSimpleMessage( "The license for this project has expired. If you want to continue using Kalipso you need to buy a license.\r\nMore info at: http://www.vendor.example", this );
			sql.freeResults( );
			detachSubProjects( libMainPrj, libMainDb );
			libMainPrj.close( );
			libMainDb.close( );
			findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
			return;
		}

		// A key whose first character alone is 4, and not the first four, marks the session
		// active.
		if( (projectKey ).charAt( 0 ) == (char)4 )
			CDadosCarregados.sessionActive = true;

		// read the first form of the project
		if( !sql.executeSql("Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, " +
				"PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, " +
				"PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR From MFPAG Where PAGFPG = 1"))
		{
			CUtil.showSimpleMessage("Error reading the first page from the Data Base!", this);
			sql.freeResults( );
			detachSubProjects(libMainPrj, libMainDb);
			libMainPrj.close();
			libMainDb.close();
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);
			return;
		}
		sql.moveFirst( );
		if( !sql.isAtEnd( ) )
		{
			// From here on the two databases belong to the static fields and stay open after this
			// method returns; the form-closed path detaches them.
			CDadosCarregados.mainDb = libMainPrj;
			CDadosCarregados.remoteDb = libMainDb;

			CDadosCarregados.attachedDatabases = "";

			// Clears temporary HTML pages left in the project folder.
			deleteTempHtmlFiles( CDadosCarregados.serverAddress );

			SqliteResultSet sqlTmp = new SqliteResultSet(libMainPrj);

			// An empty GLOBAL_KEYWORD_STATE counts as true; any other value is true when it is
			// non-zero.
			String varValue = CUtil.readMainTableValue( sqlTmp, "GLOBAL_KEYWORD_STATE", null );
			if( varValue.equals( "" ) )
				CDadosCarregados.fileTransferDone = true;
			else
				CDadosCarregados.fileTransferDone = CUtil.StringToInt( varValue ) != 0;

			// maxRetries keeps the value 1 and becomes 2 for anything else; likewise queryCount
			// keeps 1 or 3, and comPort turns 0 into 2.
			CDadosCarregados.maxRetries = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "PRJ_EXEC_MODE", null ) );
			if( CDadosCarregados.maxRetries != 1 )
				CDadosCarregados.maxRetries = 2;

			if( CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "SQL_INJECTION_OFF", null ) ) == 1 )
				libMainDb.sharedCache = true;
			else
				libMainDb.sharedCache = false;

			if( CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "SQL_INJECTION_ON", null ) ) == 1 )
				CDadosCarregados.sendingEnabled = true;
			else
				CDadosCarregados.sendingEnabled = false;

			if( CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "UPDATE_PRJ_PROTECT_DATA", null ) ) == 1 )
				CDadosCarregados.syncRunning = true;
			else
				CDadosCarregados.syncRunning = false;

			CDadosCarregados.queryCount = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "EVN_KEY", null ) );
			if( CDadosCarregados.queryCount != 1 && CDadosCarregados.queryCount != 3 )
				CDadosCarregados.queryCount = 2;

			// menuState and runnableCounter hold TER_TEDWDT and TER_TEDHGT and act below as the
			// design width and height divisors; pendingFlagsA, from TER_TEDLOB, is taken off the
			// height in the wide-design branch.
			CDadosCarregados.menuState = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "TER_TEDWDT", null ) );
			CDadosCarregados.runnableCounter = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "TER_TEDHGT", null ) );
			CDadosCarregados.pendingFlagsB = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "TER_TEDUPB", null ) );
			CDadosCarregados.pendingFlagsA = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "TER_TEDLOB", null ) );

			CDadosCarregados.scanMode = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "ROT_MOD", null ) );
			CDadosCarregados.defaultIndex = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "TER_TEDRTO", null ) );
			CDadosCarregados.comPort = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "APP_RESIZE_FONT", null ) );
			if( CDadosCarregados.comPort == 0 )
				CDadosCarregados.comPort = 2;

			// bufferOffset becomes 2 only when TER_TEDRTO is -36.
			CDadosCarregados.bufferOffset = 0;

			double screenRatioX, screenRatioY;

			// design is wider than tall
			if ( CDadosCarregados.menuState > CDadosCarregados.runnableCounter )
			{
				// Index 0 of scaleX and scaleY maps the design with the longer screen side along
				// its width, and index 1 is the rotated case.
				boolean isLandscape = false;

				// screenRatioX takes the longer side of the screen
				if ( CDadosCarregados.screenWidth > CDadosCarregados.screenHeight )
				{
					isLandscape = true;
					screenRatioX = CDadosCarregados.screenWidth;
					screenRatioY = CDadosCarregados.screenHeight;
				} else
				{
					screenRatioX = CDadosCarregados.screenHeight;
					screenRatioY = CDadosCarregados.screenWidth;
				}

				// For example, a 320×240 design on a 1080×1920 screen with pendingFlagsA 0 gives
				// scaleX[0] = 1920/320 = 6 and scaleY[0] = 1080/240 = 4.5, then scaleX[1] = 4.5
				// and scaleY[1] = 6. These are double divisions, so a zero divisor gives Infinity
				// instead of an exception.
				CDadosCarregados.scaleX[0] = (screenRatioX) / CDadosCarregados.menuState;
				CDadosCarregados.scaleY[0] = (screenRatioY) / (CDadosCarregados.runnableCounter - (CDadosCarregados.pendingFlagsA));

				CDadosCarregados.scaleX[1] = (screenRatioY) / CDadosCarregados.runnableCounter;
				CDadosCarregados.scaleY[1] = screenRatioX / (CDadosCarregados.menuState - (CDadosCarregados.pendingFlagsA));

				// A TER_TEDRTO of -36 replaces the ratios with the live window size divided by the
				// design size; the 0.9 factor applies when the screen is not landscape.
				if (CDadosCarregados.defaultIndex == -36)
				{
					screenRatioX = this.getWindowManager().getDefaultDisplay().getWidth();
					screenRatioY = this.getWindowManager().getDefaultDisplay().getHeight();
					if (screenRatioX < screenRatioY) 
					{
						screenRatioX = this.getWindowManager().getDefaultDisplay().getHeight();
						screenRatioY = this.getWindowManager().getDefaultDisplay().getWidth();
					}

					screenRatioX /= CDadosCarregados.menuState;
					screenRatioY /= (CDadosCarregados.runnableCounter - (CDadosCarregados.pendingFlagsA));

					if (!isLandscape && screenRatioY != 1.0e0)
						screenRatioY *= 0.90e0;
				}
			} else
			{
				boolean isPortrait = false;

				// screenRatioX takes the shorter side of the screen
				if ( CDadosCarregados.screenWidth > CDadosCarregados.screenHeight )
				{
					screenRatioX = CDadosCarregados.screenHeight;
					screenRatioY = CDadosCarregados.screenWidth;
				} else
				{
					isPortrait = true;
					screenRatioX = CDadosCarregados.screenWidth;
					screenRatioY = CDadosCarregados.screenHeight;
				}

				// For example, a 240×320 design on a 1080×1920 screen gives scaleX[0] = 4.5 and
				// scaleY[0] = 6, then scaleX[1] = 6 and scaleY[1] = 4.5. This branch takes nothing
				// off the height for pendingFlagsA.
				CDadosCarregados.scaleX[0] = (screenRatioX) / CDadosCarregados.menuState;
				CDadosCarregados.scaleY[0] = (screenRatioY) / (CDadosCarregados.runnableCounter);

				CDadosCarregados.scaleX[1] = (screenRatioY) / CDadosCarregados.runnableCounter;
				CDadosCarregados.scaleY[1] = screenRatioX / CDadosCarregados.menuState;

				// Same live-size rule as the wide branch, here with the shorter side as x; the 0.9
				// factor applies when the screen is not portrait.
				if (CDadosCarregados.defaultIndex == -36)
				{
					screenRatioX = this.getWindowManager().getDefaultDisplay().getWidth();
					screenRatioY = this.getWindowManager().getDefaultDisplay().getHeight();
					if (screenRatioX > screenRatioY) 
					{
						screenRatioX = this.getWindowManager().getDefaultDisplay().getHeight();
						screenRatioY = this.getWindowManager().getDefaultDisplay().getWidth();
					}

					screenRatioX /= CDadosCarregados.menuState;
					screenRatioY /= (CDadosCarregados.runnableCounter - (CDadosCarregados.pendingFlagsA));

					if (!isPortrait && screenRatioY != 1.0e0)
						screenRatioY *= 0.90e0;
				}
			}

			// Only 1 and 2 are kept; any other APP_RESIZE value becomes 3.
			CDadosCarregados.timeoutSeconds = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "APP_RESIZE", null ) );
			if (CDadosCarregados.timeoutSeconds != 1 && CDadosCarregados.timeoutSeconds != 2)
				CDadosCarregados.timeoutSeconds = 3;

			CDadosCarregados.zxingMode = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "ZXING_MODE", null ) );

			if( CDadosCarregados.defaultIndex == -36 )
			{
				DisplayMetrics metrics = new DisplayMetrics( );
				this.getWindowManager( ).getDefaultDisplay( ).getMetrics( metrics );
				// Uses the ratios from the -36 branches. For example, ratios 6 and 4.05 with
				// scaledDensity 3 give zoom = 4.05 × 1.2 / 3 = 1.62.
				CDadosCarregados.zoom = Math.min( screenRatioX, screenRatioY ) * 1.2e0 / metrics.scaledDensity;

				CDadosCarregados.bufferOffset = 2;
			}

			// Settings that are true only for the value 1.
			CDadosCarregados.usesTls = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "PRJ_NAVIGATION_BAR_HIDE", null ) ) == 1;
			CDadosCarregados.usesBluetooth = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY", null ) ) == 1;
	
			// Settings that are true for any non-zero value.
			CDadosCarregados.dirty = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "ALFCLR", null ) ) != 0;

			CDadosCarregados.printing = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "BLOCK_DEL_UP_NO_WHERE_ON", null ) ) != 0;
			CDadosCarregados.connected = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "BLOCK_DEL_UP_NO_WHERE_OFF", null ) ) != 0;
			CDadosCarregados.sessionCount = CUtil.StringToInt( CUtil.readMainTableValue( sqlTmp, "PRJ_IDLE_TIME", null ) );

			// Labels for keyboard buttons; a key that is not set gives whatever readMainTableValue
			// returns for it.
			CDadosCarregados.okLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_OK", null );
			CDadosCarregados.cancelLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_CANCEL", null );
			CDadosCarregados.spaceLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_SPACE", null );
			CDadosCarregados.capsLockLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_CAPSLOCK", null );
			CDadosCarregados.shiftLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_SHIFT", null );
			CDadosCarregados.clearLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_CLEAR", null );
			CDadosCarregados.enterLabel = CUtil.readMainTableValue( sqlTmp, "KB_BTN_ENTER", null );

			// reads the GPS unit
			String gpsDistance = CUtil.readMainTableValue( sqlTmp, "GPS_UNIT", null );
			// gpsDistance is 10 to the power of (GPS_UNIT − 1). For example, "3" gives 100, and an
			// empty value gives 10^5, the same as "6".
			if (gpsDistance.equals(""))
				CDadosCarregados.gpsDistance = Math.pow(10e0, 5e0);
			else
				CDadosCarregados.gpsDistance = Math.pow( 10e0, CUtil.StringToDouble( gpsDistance ) - 1e0);

			// An empty MIS_PRODUCT_CODE falls back to the default model code.
			CDadosCarregados.deviceModel = CUtil.readMainTableValue( sqlTmp, "MIS_PRODUCT_CODE", null );
			if (CDadosCarregados.deviceModel.equals(""))
				CDadosCarregados.deviceModel = "KC40";

			// reads the regional settings
			CDadosCarregados.decimalSeparator = CUtil.readMainTableValue( sqlTmp, "DECIMAL_SEPARATOR", null );
			CDadosCarregados.thousandsSeparator = CUtil.readMainTableValue( sqlTmp ,"THOUSAND_SEPARATOR", null );
			CDadosCarregados.currencySymbol = CUtil.readMainTableValue( sqlTmp ,"CURRENCY_SYMBOL", null );
			String sDec = CUtil.readMainTableValue( sqlTmp ,"CURRENCY_DECIMAL_PLACES", null );
			// -1 marks that no currency decimal places are set.
			if (sDec.equals( "" ))
				CDadosCarregados.currencyDecimalPlaces = -1;
			else
				CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt( sDec );
			// set Barcode types
			CDadosCarregados.lastMessage = BarcodeFormat.AZTEC.toString( );
			// Builds a comma-separated list of these 17 ZXing format names, starting
			// "AZTEC,CODABAR,CODE_128".
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.CODABAR.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.CODE_128.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.CODE_39.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.CODE_93.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.DATA_MATRIX.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.EAN_13.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.EAN_8.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.ITF.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.MAXICODE.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.PDF_417.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.QR_CODE.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.RSS_14.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.RSS_EXPANDED.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.UPC_A.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.UPC_E.toString( ));
			CDadosCarregados.lastMessage += ("," + BarcodeFormat.UPC_EAN_EXTENSION.toString( ));

			// read splash file name from main table
			String filenameSplash = CUtil.readMainTableValue( sqlTmp, "PRJ_SPLASH", null );

			// With a splash file, request 9 shows it first, and onActivityResult then runs the
			// first-page query again and starts the form.
			if( !filenameSplash.equals("") )
			{
				try
				{
					findViewById( android.R.id.content ).setVisibility( View.INVISIBLE );

					Intent it = new Intent( this, CSplashInicioDlg.class );
					this.startActivityForResult( it, 9 );
				}
				catch( Exception e )
				{
					findViewById( android.R.id.content ).setVisibility( View.VISIBLE );

					CUtil.showSimpleMessage( e.getMessage( ), this );
				}
			}
			else
			{
				try
				{
					findViewById( android.R.id.content ).setVisibility( View.INVISIBLE );

					// The form gets the launch timestamp, the first page id from column 0
					// (PAGIDJ), an empty SUB_PROJECT and FIRST_FORM true; request code 1 brings
					// its close back to onActivityResult.
					Intent kFormIntent = new Intent( this, CMyFormDlg.class );
					kFormIntent.putExtra( "m_lauchTimeStamp", CDadosCarregados.lastTimestamp );

					int pageId = CUtil.StringToInt( sql.getString( 0 ) );
					kFormIntent.putExtra( "PAGIDJ", CUtil.StringToInt( sql.getString( 0 ) ) );
					kFormIntent.putExtra( "SUB_PROJECT", "" );
					kFormIntent.putExtra( "FIRST_FORM", true );

					this.startActivityForResult( kFormIntent, 1 );
				}
				catch( Exception e )
				{
					findViewById( android.R.id.content ).setVisibility( View.VISIBLE );

					CUtil.showSimpleMessage( e.getMessage( ), this );
				}
			}

			// Results are freed only after the form intent has read column 0; the databases stay
			// open.
			sql.freeResults( );
			sqlTmp.freeResults( );
        }
		else
        {
            // A project with no first page is detached and closed, leaving no project loaded.
            CUtil.showSimpleMessage("There is no first page in the project!", this);
			detachSubProjects(libMainPrj, libMainDb);
			libMainPrj.close();
			libMainDb.close();
		}
	}

	/**
	 * Request 1 means a form closed, 3 means an import or sync ended, and 9 means the splash
	 * screen ended.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		if( requestCode == 1 ) // forms
		{
			findViewById(android.R.id.content).setVisibility(View.VISIBLE);

			// Clearing formDialog makes the next onCreate a normal launch instead of a relay.
			CDadosCarregados.kConfigSettings.releaseAll( );

			CDadosCarregados.formDialog = null;
			
			// Nothing is open, so the same finish rules as an empty rootFolder in openProject
			// apply.
			if( CDadosCarregados.mainDb == null )
			{
				if( !CDadosCarregados.tempPath.equals( "" ) )
					this.finish( );
				if( !this.getPackageName( ).equalsIgnoreCase( "com.milerel.kclientv40" ) )
					this.finish( );
				return;
			}
				
            SqliteResultSet mainPrjSql = new SqliteResultSet( CDadosCarregados.mainDb );
            // Commits any open transaction before detaching. A successful commit clears
            // integrityCheck.
            if( mainPrjSql.commitTransaction( ) )
        		CDadosCarregados.mainDb.integrityCheck = false;
            detachSubProjects(CDadosCarregados.mainDb, CDadosCarregados.remoteDb);
			CDadosCarregados.releaseConnections( );

			// Result codes 0 and 8 keep the 1000 variable slots; other codes reset them unless
			// useRemote is set.
			if( resultCode != 8 && resultCode != 0 )
			{
				if( !CDadosCarregados.useRemote )
					for ( int c = 0; c < 1000; c++ )
						CDadosCarregados.setVariable( null, null, c, "", true, true, "" );
			}
			
			// Codes 6 and 7 start a sync for the current project, with importAuto 1 or 2.
			if( resultCode == 6 || resultCode == 7 )
			{
				try
				{
					Intent kSyncIntent = new Intent( KClientDlg.this, CSincronizarDlg.class );

					if( resultCode == 6 )
						kSyncIntent.putExtra( "m_importAuto", 1 );
					else
						kSyncIntent.putExtra( "m_importAuto", 2 );
				
					kSyncIntent.putExtra( "m_importDataAuto", false );
					kSyncIntent.putExtra( "m_createDataBase", true );
					// Sub-projects are imported only when no .KZP for the project is waiting in
					// ToPDA.
					if( CUtil.fileExists( CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KZP" ) ) )
						kSyncIntent.putExtra( "m_importSubProjects", false );
					else
						kSyncIntent.putExtra( "m_importSubProjects", true );
					kSyncIntent.putExtra( "m_projectCodeToHandle", CDadosCarregados.serverPort );

					this.startActivityForResult( kSyncIntent, 3 );
				}
				catch( Exception e )
				{
					CUtil.showSimpleMessage( e.getMessage( ), this );
				}
				
				// Re-marks the same project, so the request 3 result reopens it through
				// openProject.
				CDadosCarregados.rootFolder += CDadosCarregados.startMarker + CDadosCarregados.serverPort;
				return;
			}
			else
			if( resultCode == 9 )
			{
				// restart this activity with the requested command line
				CDadosCarregados.rootFolder = "";

				// Result 9 restarts this activity with outputFolder as its command line, or with
				// the current project if outputFolder is empty; rootFolder is cleared first.
				if( CDadosCarregados.outputFolder.equals( "" ) )
					CDadosCarregados.outputFolder = CDadosCarregados.serverPort;

				Intent i = new Intent( this, KClientDlg.class );
				i.putExtra( "COMMANDLINE", CDadosCarregados.outputFolder );
				// Cleared so that the next restart does not reuse the value.
				CDadosCarregados.outputFolder = "";

				// finish comes before startActivity, so the new instance replaces this one.
				this.finish( );
				this.startActivity( i );
				return;
			}

            System.gc( );
            
        	// Reopens a project only if rootFolder holds another marked name by now. If rootFolder
        	// is empty, the finish rules apply, and the generic package falls back to the grid.
        	openProject( );
        }
		else
        if( requestCode == 3 ) // import / synchronize
        {
            System.gc( );
                        
            String appPackage  = getPackageName( );
            // After a sync, the generic package rebuilds the grid so newly imported projects
            // appear.
            if( appPackage.equalsIgnoreCase( "com.milerel.kclientv40" ) )
            	populateProjectGrid( );
            else
            {
            	StringHolder errorMsg = new StringHolder( "" );
    			try
    			{
    				String projectName = CUtil.fieldAtChar( appPackage, 2, '.' );
    				
    				// Writes the bundled .KPT over the installed one, so the next start finds
    				// matching headers and opens without importing. Failures are ignored.
    				CUtil.copyStream( this.getAssets( ).open( projectName + ".KPT" ),new FileOutputStream( CUtil.toForwardSlashes( CDadosCarregados.dataFolder + "\\" + projectName + "\\" + projectName + ".KPT" ) ), errorMsg );
    			}
    			catch( Exception e ){};
            }
            
            // Opens the project whose marker was appended before the sync started; with no marker,
            // openProject applies its empty-rootFolder rules.
            CUtil.runOnHandlerAndWait( false, this.handler, new Refreshable( )
            {
            	public void refresh( )
            	{
    				openProject( );
            	}
            } );
        }
		else
        if( requestCode == 9 ) // splash screen
        {
			try
			{
				// Runs the first-page query again on the databases openProject left open.
				SqliteResultSet sql = new SqliteResultSet( CDadosCarregados.mainDb );

				// run the first form on the database
				if (!sql.executeSql("Select PAGIDJ From MFPAG Where PAGFPG = 1"))
				{
					CUtil.showSimpleMessage("Error reading the first page from the Data Base!", this);
					sql.freeResults( );
					detachSubProjects(CDadosCarregados.mainDb, CDadosCarregados.remoteDb);
					CDadosCarregados.mainDb.close();
					CDadosCarregados.remoteDb.close();
					findViewById( android.R.id.content ).setVisibility(View.VISIBLE);
					return;
				}

				sql.moveFirst( );

				// Same extras as the direct launch in openProject.
				Intent kFormIntent = new Intent( this, CMyFormDlg.class );
				kFormIntent.putExtra( "m_lauchTimeStamp", CDadosCarregados.lastTimestamp );
				kFormIntent.putExtra( "PAGIDJ", CUtil.StringToInt( sql.getString( 0 ) ) );
				kFormIntent.putExtra("SUB_PROJECT", "");
				kFormIntent.putExtra("FIRST_FORM", true);

				this.startActivityForResult( kFormIntent, 1 );

				sql.freeResults( );
			}
			catch( Exception e )
			{
				findViewById( android.R.id.content ).setVisibility( View.VISIBLE );
	
				CUtil.showSimpleMessage( e.getMessage( ), this );
			}
        }
    }

	/**
	 * Deletes files, never folders, directly inside the given folder whose names start with
	 * "K_WEB_K_" and end with "_TMP.html".
	 */
	void deleteTempHtmlFiles( String dataFolder )
	{
		File dir = new File( dataFolder );
		File[] subborns = dir.listFiles( );
		// An unreadable or missing folder gives null, so nothing is deleted.
		if( subborns == null )
			return;

	    for( int n=0; n<subborns.length; ++n )
	    {
	    	String subbornName = subborns[n].getName( );
	    	if( subbornName.startsWith( "K_WEB_K_" ) && subbornName.endsWith( "_TMP.html" ) )
	    	{
				File f = new File( CUtil.toPathWithSeparator( dataFolder, false ) + subbornName );
				
				if( !f.isDirectory( ) )
					f.delete( );
	    	}
	    }
	}
	
	/**
	 * Returns false in every case, which makes openProject refuse any project whose KEDITION is
	 * "B".
	 */
	boolean isBasicEditionAllowed( )
	{
		return false;
	}
}
