/*
 * Receives Firebase push messages and either hands them to the loaded form or, when none is
 * loaded, keeps them in a local SQLite file. Each stored row holds the value of c() as its key,
 * the value of a() as Sender, the whole RemoteMessage parcelled and Base64-encoded, and the
 * storage date and time. Static helpers later list, load, remove or clear those rows, and build a
 * notification from a message. Hand-off to the form goes one message at a time through shared
 * fields in CDadosCarregados.
 */
package com.milerel.kclientlibv40;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pt.soldenix.SmartScan.KClientDlg;
import pt.soldenix.SmartScan.R;

public class MyFcmListenerService extends FirebaseMessagingService
{



	/**
	 * A message is handed over only once pushClient is null. The loop polls every 250 ms until the
	 * previous message has been taken, then publishes this one with enabled set and builds a local
	 * intent named GCM_Message_Received for the form.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{

		// Form not yet loaded?
		if (CDadosCarregados.formDialog==null)
		{
			MyFcmListenerService.storeLostMessage(this.getApplicationContext(), message);
		}
		else
		{
			// Another message is being processed? Stay here until the previous one is processed
			while (CDadosCarregados.pushClient!=null)
			{
				CUtil.sleepMillis(250);
			}

			// Enable processing of messages
			CDadosCarregados.pushClient=message;
			CDadosCarregados.enabled=true;
			Intent anIntent=new Intent("GCM_Message_Received");

			// Setup the broadcast reaction
			LocalBroadcastManager lbm=LocalBroadcastManager.getInstance(CDadosCarregados.formDialog);

			// Send the broadcast
			lbm.a(anIntent);
		}

	}



	// Escape a value for use inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		// Doubles single quotes so the value fits inside quotes, e.g. it's becomes it''s; null
		// becomes the text null, which then sits inside the quotes as a plain string.
		if (value==null)
			return "null";
		return value.replace("'", "''");
	}



	/**
	 * Also stores the app's files directory in CDadosCarregados.dataFolder, from which the other
	 * static helpers build the database path.
	 */
	public static void storeLostMessage(Context ctx, RemoteMessage message)
	{
	SqliteDatabase connection=new SqliteDatabase();
	String dbName;
	SqliteResultSet query;
	String id, sql;
	StringHolder msgDate, msgTime;
	String serialMsg;
	Parcel parcel;

		CDadosCarregados.dataFolder=ctx.getFilesDir().getPath();

		// Open local push database
		dbName=CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\LostPushNotifications.KDB");
		// The path is built with a backslash and then converted by toForwardSlashes; if opening
		// fails, the message is dropped without notice.
		if (!connection.openDatabase(dbName, "", 1000, false, false))
			return;

		// Ensure its structure
		query=new SqliteResultSet(connection);
		sql="Create Table LostMessages(MessageID TEXT, Sender TEXT, Content TEXT, Date TEXT, Time TEXT)";
		// The create statement runs on every call; its result is not checked, so storage continues
		// when the table already exists.
		query.executeSql(sql);

		// Check id
		id=message.c();
		if (id==null)
			id="";
		// A missing or empty id is replaced by the uptime in milliseconds, so the row still gets a
		// key.
		if (id.equals(""))
			id=CUtil.intToString(CUtil.uptimeMillis());

		// Prepare database values
		msgDate=new StringHolder("");
		msgTime=new StringHolder("");
		CUtil.setCurrentDateAndTime(msgDate, msgTime);
		// The whole message is parcelled and Base64-encoded so that loadLostMessage can rebuild it
		// with RemoteMessage.CREATOR.
		parcel=Parcel.obtain();
		message.writeToParcel(parcel, 0);
		serialMsg=Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
		parcel.recycle();

		// Save message to database
		sql="Delete From LostMessages Where MessageID='" + escapeSql(id) + "'";
		// Deleting rows with the same id before inserting keeps one copy per id; a repeated
		// delivery replaces the older row.
		query.executeSql(sql);
		sql="Insert Into LostMessages(MessageID, Sender, Content, Date, Time) Values('" + escapeSql(id) + "', '" + escapeSql(message.a()) + "', '" + serialMsg + "', '" + msgDate.value + "', '" + msgTime.value + "')";
		query.executeSql(sql);

		// Close this connection
		query.freeResults();
		connection.close();

	}



	// This is the default push notification setup
    public static void showNotification(Context context, RemoteMessage message)
    {
    // Returns without showing anything when the message or d() is null. Each value read from d()
    // is applied only when non-null. The value of c() is looked up as a drawable name in this
    // package, and an id of 0 (not found) keeps the icon set at construction.
    Uri soundUri;
    NotificationCompat.Builder builder;
    String notTitle;

		if (message==null)
			return;

		if (message.d()==null)
			return;

		// Result not used
		message.b();

	    // Prepare sound
	    soundUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Prepare notification
	    builder=new NotificationCompat.Builder(context)
                .a(R.drawable.ic_launcher_k)
                .a((CharSequence) "")
                .b("");

		// Set properties
		notTitle=message.d().a();
		if (notTitle!=null)
			builder.a((CharSequence) notTitle);
		notTitle=message.d().b();
		if (notTitle!=null)
			builder.b(notTitle);
		notTitle=message.d().c();
		if (notTitle!=null)
		{
			try
			{
			int smallIconID;

				smallIconID=context.getResources().getIdentifier(notTitle, "drawable", context.getPackageName());
				if (smallIconID>0)
					builder.a(smallIconID);
			}
			catch (Exception e)
			{
			}
		}

		// Only if sound is set, use the default one
		if (message.d().d()!=null)
			builder.setSound(soundUri);

		// Expand the notification and direct to the KClientDlg
		if (message.d().f()!=null)
		{
			try
			{
			Intent resultIntent;
			PendingIntent resultPendingIntent;
				// When f() is non-null, a PendingIntent for KClientDlg is attached, with request
				// code 0 and no flags.
				builder.a(true);
				resultIntent=new Intent(context, KClientDlg.class);
				resultPendingIntent=PendingIntent.getActivity(context, 0, resultIntent, 0);
	    		builder.a(resultPendingIntent);
			}
			catch (Exception e)
			{
			}
		}

        // Build the notification
        Notification n=builder.b();

        // Launch the notification
        NotificationManager notifyMgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // e() is the notify tag with id 0, so a later notification with the same tag replaces this
        // one.
        notifyMgr.notify(message.d().e(), 0, n);
    }



	// Delete lost messages
	public static void clearLostMessages()
	{
	SqliteDatabase connection=new SqliteDatabase();
	String dbName;
	SqliteResultSet query;
	String sql;

		// Open local push database
		dbName=CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\LostPushNotifications.KDB");
		// Returns at once when no message was ever stored, without opening the database.
		if (!CUtil.fileExists(dbName))
			return;

		if (!connection.openDatabase(dbName, "", 1000, false, false))
			return;

		// Remove all messages
		query=new SqliteResultSet(connection);
		sql="Delete From LostMessages";
		query.executeSql(sql);

		// Close this connection
		query.freeResults();
		connection.close();

	}



	// Delete a message from database (message id or 1st message if message is empty)
	public static void removeLostMessage(String id)
	{
	SqliteDatabase connection=new SqliteDatabase();
	String dbName, sql;
	SqliteResultSet query;

		// Open local push database to remove from it the shown notification
		dbName=CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\LostPushNotifications.KDB");
		if (!CUtil.fileExists(dbName))
			return;

		if (!connection.openDatabase(dbName, "", 1000, false, false))
			return;

		query=new SqliteResultSet(connection);
		// An empty id removes the oldest row by RowID, which is the row loadLostMessage returns
		// for an empty id; a non-empty id removes every row with that MessageID.
		if (id.length()==0)
		{
			sql="Select RowID From LostMessages Order By RowID Limit 1";
			if (query.executeSql(sql))
			{
				query.moveFirst();
				if (!query.isAtEnd())
				{
					sql="Delete From LostMessages Where RowID=" + query.getString(0);
					query.executeSql(sql);
				}
			}
		}
		else
		{
			sql="Delete From LostMessages Where MessageID='" + escapeSql(id) + "'";
			query.executeSql(sql);
		}

		query.freeResults();
		connection.close();

	}



	/**
	 * Returns null when the file is missing, cannot be opened, the query fails or finds no row.
	 * Otherwise it fills sender, date and time, and returns the rebuilt message, or null when
	 * Content is empty or cannot be decoded. The holders are filled even if rebuilding fails.
	 */
	public static RemoteMessage loadLostMessage(String id, StringHolder sender, StringHolder msgDate, StringHolder msgTime)
	{
	RemoteMessage notification=null;
	SqliteDatabase connection=new SqliteDatabase();
	String dbName;
	SqliteResultSet query;
	String sql, message;
	byte[] byteArr;
	Parcel parcel;

		// Open local push database
		dbName=CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\LostPushNotifications.KDB");
		if (!CUtil.fileExists(dbName))
			return null;

		if (!connection.openDatabase(dbName, "", 1000, false, false))
			return null;

		query=new SqliteResultSet(connection);

		if (id.length()==0)
		{
			// Get first
			sql="Select MessageID, Sender, Content, Date, Time From LostMessages Order By RowID Limit 1";
			if (!query.executeSql(sql))
			{
				connection.close();
				return null;
			}
		}
		else
		{
			// Get by id
			sql="Select MessageID, Sender, Content, Date, Time From LostMessages Where MessageID='" + escapeSql(id) + "'";
			if (!query.executeSql(sql))
			{
				connection.close();
				return null;
			}
		}
		query.moveFirst();
		if (query.isAtEnd())	// empty
		{
			connection.close();
			query.freeResults();
			return null;
		}

		// Get some info for later use (deleting this message after displaying)
		sender.value=query.getString(1);
		msgDate.value=query.getString(3);
		msgTime.value=query.getString(4);

		// Deserialize the message
		try
		{
			message=query.getString(2);
			if (!message.equals(""))
			{
				byteArr=Base64.decode(message, Base64.DEFAULT);
				if (byteArr!=null && byteArr.length>0)
				{
					parcel=Parcel.obtain();
					parcel.unmarshall(byteArr, 0, byteArr.length);
					// The read position is reset to 0 after unmarshall; otherwise createFromParcel
					// would start at the end of the data.
					parcel.setDataPosition(0);
					notification=RemoteMessage.CREATOR.createFromParcel(parcel);
					try
					{
						parcel.recycle();
					}
					catch (Exception e2)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			notification=null;
		}

		// Close this connection
		query.freeResults();
		connection.close();

		return notification;
	}



	/**
	 * Returns the number of stored rows and joins their MessageIDs in insertion order; ids a and b
	 * with separator ";" give "a;b" and 2. ids is cleared first, so it is empty whenever 0 is
	 * returned.
	 */
	public static int joinLostMessageIds(StringHolder ids, String separator)
	{
	SqliteDatabase connection=new SqliteDatabase();
	String dbName;
	SqliteResultSet query;
	String sql;
	int messageCount;

		ids.value="";

		// Open local push database
		dbName=CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\LostPushNotifications.KDB");
		if (!CUtil.fileExists(dbName))
			return 0;

		if (!connection.openDatabase(dbName, "", 1000, false, false))
			return 0;

		query=new SqliteResultSet(connection);

		// Get all ids
		sql="Select MessageID From LostMessages Order By RowID";
		if (!query.executeSql(sql))
		{
			connection.close();
			return 0;
		}
		query.moveFirst();
		messageCount=0;
		while (!query.isAtEnd())
		{
			if (messageCount>0)
				ids.value=ids.value + separator;
			ids.value=ids.value + query.getString(0);
			messageCount++;
			query.moveNext();
		}

		// Close this connection
		query.freeResults();
		connection.close();

		return messageCount;
   }










}
