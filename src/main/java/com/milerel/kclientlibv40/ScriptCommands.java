/*
 * Looks up page actions and action sets in the MFACT table of the main database, turns each row
 * into a ScriptCommand and runs the batch through FormRunner in executeActionItems. Most entry
 * points call suspendUpdates(false) on the caller's thread, then start a worker that calls
 * suspendUpdates(true), runs the actions and ends with resumeUpdates(). Timers live in
 * form.pendingActions as Runnables posted on form.uiHandler. A fired timer builds a fresh
 * ScriptCommands and TempVars to run its action set, and it reschedules itself while its slot
 * still holds the same Runnable. The busy flag, the repeat argument and
 * CDadosCarregados.maxRetries together decide the flag passed to FormRunner.run.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import android.content.Context;
import android.text.ClipboardManager;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;
import org.apache.commons.net.pop3.POP3SClient;
import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SMTPSClient;
import javax.net.ssl.X509TrustManager;
import android.content.Intent;
import java.util.ArrayList;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import java.io.BufferedOutputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import android.net.wifi.WifiInfo;
import android.view.Display;
import java.net.NetworkInterface;
import java.util.Enumeration;
import org.apache.http.conn.util.InetAddressUtils;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import java.util.Iterator;
import android.content.pm.Signature;
import java.security.MessageDigest;
import org.w3c.dom.Attr;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import java.util.concurrent.atomic.AtomicBoolean;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import android.app.AlarmManager;
import java.util.Calendar;
import java.io.Reader;
import java.io.Writer;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import org.w3c.dom.NamedNodeMap;
import android.os.Looper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import android.graphics.Matrix;
import android_serialport_api.SerialPort;

public class ScriptCommands {
	/**
	 * Splits an item name into its ordered fields, such as the target, the thread flag, the
	 * parameters, the returns and PRJ(...) for an ASET item.
	 */
	final static String tokenSeparator = CDadosCarregados.startMarker;

	/**
	 * Splits the parameter and return lists of an ASET item into single entries.
	 */
	final static String itemSeparator = CDadosCarregados.fieldSeparator;

	/**
	 * Splits one parameter entry into its name, its flag ("1" or not) and its value expression.
	 */
	final static String pairSeparator = CDadosCarregados.recordSeparator;
	
	CMyFormDlg form;

	Handler handler;

	ExpressionEvaluator evaluator;
	
	/**
	 * Set to true on the throwaway instances made for threaded action sets and timers; while true,
	 * executeActionItems passes false to FormRunner.run.
	 */
	boolean busy = false;
	
	boolean pending = false;

	public ScriptCommands(Handler h, CMyFormDlg form) {
		handler = h;
		this.form = form;
		busy = false;
		evaluator = new ExpressionEvaluator(form);
	}

	/**
	 * applyAsetItem uses this for parameters whose flag is "1"; evaluateSimple serves every other
	 * value, including timer delays and numeric flags.
	 */
	String evaluateText(String expression, TempVars tempVars) {
		return evaluator.evaluateString(expression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String evaluateSimple(String expression, TempVars tempVars) {
		return evaluator.evaluateTyped(expression, tempVars, 1, 2, null, 0, null, 0);
	}

	boolean evaluateCondition(String expression, TempVars tempVars) {
		return evaluator.evaluateLogical(expression, tempVars, 1, null, 0, null, 0);
	}

	/**
	 * On the worker thread, each targetName[i] is assigned through form.SetTarget with
	 * targetText[i] and useScripts[i] before the actions run, so both arrays must be at least as
	 * long as targetName. The null TempVars makes runPageActions read from form.tablePrefix.
	 */
	boolean runActionsWithTargets(final int eventType, final int id, final String param, final String[] targetName, final String[] targetText, final boolean[] useScripts, final TempVars tempVars) {
		
		final IntHolder result = new IntHolder(1);
		
		// This first call runs on the caller's thread before the worker exists; the worker makes
		// the matching suspendUpdates(true) and resumeUpdates() calls.
		suspendUpdates(false);
		
		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				if (targetName != null) {
					for (int i = 0; i < targetName.length; i++)
						form.SetTarget(targetName[i], targetText[i], true, useScripts[i], tempVars);
				}
				result.value = runPageActions(eventType, id, param, false, null);
				resumeUpdates();
			}
		})).start();
		
		return result.value == 0 ? false : true;
	}

	public boolean runActionAsync(final int eventType, final int id, final String param) {
		
		final IntHolder result = new IntHolder(1);
		
		suspendUpdates(false);
		
		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				result.value = runPageActions(eventType, id, param, false, null);
				resumeUpdates();
			}
		})).start();
		
		return result.value == 0 ? false : true;
	}

	/**
	 * The callback is refreshed on the worker thread after the actions finish and before
	 * resumeUpdates().
	 */
	boolean runActionWithCallback(final int eventType, final int id, final String param, final Refreshable callback) {
		
		final IntHolder result = new IntHolder(1);
		
		suspendUpdates(false);

		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				result.value = runPageActions(eventType, id, param, false, null);
				if (callback != null)
					callback.refresh();
				resumeUpdates();
			}
		})).start();
		
		return result.value == 0 ? false : true;
	}

	/**
	 * The second event runs only if form.keepAlive is still false after the first one completes;
	 * the method always returns true.
	 */
	boolean runActionPair(final int eventType, final int id, final String param1, final String param2) {
		
		suspendUpdates(false);

		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				runPageActions(eventType, id, param1, false, null);
				if (!form.keepAlive)
					runPageActions(eventType, id, param2, false, null);
				resumeUpdates();
			}
		})).start();
		
		return true;
	}

	/**
	 * Runs the post steps in a fixed order on one worker: the forced dialog, the X4 form event,
	 * the disconnect, then the X13 event after a 50 ms pause. Control id -2 selects form-level
	 * events.
	 */
	boolean runFormPostActions() {
		
		suspendUpdates(false);

		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				// Captured before the dialog and the X4 actions, so that if they change
				// form.activeIndex the disconnect is skipped; a nonzero snapshot passes true to
				// disconnectDevice.
				int temp = form.activeIndex;

				if (form.forceDialog) {
					form.handleForcedDialog();
				}
				
				if (form.hasActionX4)
					runPageActions(form.formId, -2, "X4", false, null);
				
				// Only when the active index did not change meanwhile
				if (form.dataReady && (temp == form.activeIndex) && !form.keepAlive) {
					disconnectDevice(temp == 0 ? false : true);
				}

				if (!form.keepAlive && form.hasActionX13) {
					CUtil.sleepMillis(50);
					runPageActions(form.formId, -2, "X13", false, null);
				}
				resumeUpdates();
			}
		})).start();
		
		return true;
	}

	/**
	 * The back step of runFormPostActions: past the first plane it goes back one plane; on the
	 * first plane it closes the form with no return values, and finishStep's keepAlive then keeps
	 * X13 from running.
	 */
	void disconnectDevice(boolean previousPlane) {
		if (previousPlane) {
			goPrevious(0);
			return;
		}
		ScriptCommand close = new ScriptCommand();
		close.name = "";
		finishStep(true, close);
	}

	/**
	 * Does nothing and returns true while form.handlingEvent is set. It runs actions for control
	 * id 0 with param as the event name.
	 */
	boolean runRepeatingAction(final int eventType, final int id, final String param, final int index, final long duration, final String script, final boolean repeat, final TempVars tempVars) {
	
		if (form.handlingEvent)
			return true;
		
		// Read on the caller's thread before the worker starts, so a later scheduleDelayedAction
		// or cancelTimerItem that replaces or nulls the slot makes the comparison after the run
		// fail.
		final Runnable pendingRunnable = form.pendingActions[index];
		suspendUpdates(false);

		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				runPageActions(eventType, id, param, repeat, tempVars);
				resumeUpdates();
				// Reschedule only if the timer was not replaced or cancelled meanwhile
				if (form.pendingActions[index] == pendingRunnable)
					scheduleDelayedAction(index, duration, script, repeat, tempVars.subProjectPrefix);
			}
		})).start();

		return true;
	}
	
	// Run a set of actions on their own thread
	boolean runActionItemsAsync(final int count, final ScriptCommand[] commands, final int[] groups, final int eventType, final int textIndex, final int[] group, final TempVars tempVars) {
		
		final IntHolder result = new IntHolder(1);
		suspendUpdates(false);
		
		(new Thread(new Runnable() {
			public void run() {
				suspendUpdates(true);
				result.value = executeActionItems(count, commands, groups, eventType, textIndex, group, false, tempVars, null);
				resumeUpdates();
			}
		})).start();
		
		return result.value == 0 ? false : true;
	}
	
	/**
	 * Returns 0 when the form is not editing, the query fails or no rows match; otherwise it
	 * returns FormRunner's result. The table prefix comes from pTempVars when given, so prefix
	 * "sub." reads "sub.MFACT"; otherwise it comes from form.tablePrefix. Single quotes in the
	 * event name are doubled before it goes into the SQL.
	 */
	int runPageActions(int idJ, int idC, String evnt, boolean repeat, TempVars pTempVars) {
		
		if (!form.editing)
			return 0;

		String query = "";
		query = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From "
				+ (pTempVars == null ? form.tablePrefix
						: pTempVars.subProjectPrefix) + "MFACT Where ACTIDJ = "
				+ String.valueOf(idJ) + " And ACTIDC = "
				+ String.valueOf(idC) + " And ACTEVN = '" + String.valueOf(evnt).replace("'", "''")
				+ "' COLLATE NOCASE Order By ACTORD Asc";

		SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);

		// Execute the query
		if (!result.executeSql(query)) {
			String message = "Error reading the actions of the" + " page!\r\n"
					+ result.lastError;
			// The message goes through form.uiHandler because this method normally runs on a
			// worker thread.
			CUtil.showMessageOnHandler("", message, form, form.uiHandler);
			// Error state
			result.freeResults();
			return 0;
		}

		int rows = result.getRowCount();
		if (rows == 0) {
			result.freeResults();
			return 0;
		}

		// Create the array to hold the command data
		ScriptCommand commands[] = new ScriptCommand[rows];
		int[] groups = new int[rows];

		int i = 0;
		// Iterate the recordset
		result.moveFirst();
		// Column indexes follow the select list: ACTPAR (1) becomes the item name, ACTIDA (3) the
		// item code and ACTACT (0) the group.
		while (!result.isAtEnd()) {
			// Create one element
			commands[i] = new ScriptCommand();
			commands[i].name = result.getString(1);
			commands[i].code = CUtil.StringToInt(result.getString(3));
			commands[i].vars = null;
			groups[i] = CUtil.StringToInt(result.getString(0));

			result.moveNext();
			i++;
		}

		// The control id idC is passed on as the event type, with text index 0.
		i = executeActionItems(rows, commands, groups, idC, 0, null, repeat, pTempVars, null);
		result.freeResults();
		return i;
	}

	// Create the FormRunner to run the actions
	int executeActionItems(int count, ScriptCommand commands[], int groups[], int eventType, int textIndex, int group[], boolean repeat, TempVars tempVars, StringArrayHolder2 responses) {

		if (!form.editing)
			return 0;

		// Avoid problems if there are no actions.
		if (count == 0)
			return 0;

		form.beginActionRun();
				
		FormRunner m = new FormRunner(this, form, handler, count, commands, groups, eventType, textIndex, group, tempVars, responses);
		
		// Passes false when maxRetries is 2, when repeat is set or when this instance is busy, and
		// true otherwise; a timer instance with busy true always passes false.
		int result = m.run(CDadosCarregados.maxRetries == 2 || repeat || busy ? false : true);
		
		form.endActionRun();
		
		return result;
	}

	String getItemName(ScriptCommand item) {
		return item.name;
	}

	int getItemCode(ScriptCommand item) {
		return item.code;
	}

	TempVars getItemVars(ScriptCommand item) {
		return item.vars;
	}

	/**
	 * Items without their own TempVars fall back to the form's table prefix.
	 */
	String getItemPrefix(ScriptCommand item) {
		return item.vars == null ? form.tablePrefix : item.vars.subProjectPrefix;
	}

	CommandContext getItemErrorState(ScriptCommand item) {
		return item.vars == null ? null : item.vars.errorState;
	}

	/**
	 * The first field is the source name and the second the event. Names starting with CTRL, in
	 * any case, yield a numeric control id cut from the middle of the name; all other names run
	 * form events with control id -2.
	 */
	int runItem(ScriptCommand item, boolean repeat) {
		
		CMyToken parts = new CMyToken(getItemName(item), tokenSeparator);
		String name = parts.GetNextToken();
		String evnt = parts.GetNextToken();

		// Detect Ctrl or Form events
		boolean isctrl = CUtil.leftSubstring(name, 4).equalsIgnoreCase("CTRL");
		int idc = 0;
		if (isctrl)
			idc = CUtil.StringToInt(CUtil.midSubstring(name, 5, name.length() - 6));
		
		// Run the actions on the control or form events
		if (isctrl)
			return runPageActions(form.formId, idc, evnt, false, null);
		
		return runPageActions(form.formId, -2, evnt, false, null);
	}

	/**
	 * vnum "-1" marks a global set, so the target reads GASET(x); any other vnum reads ASET(x).
	 * Either way the result is "P_" plus x in upper case. Fields are read in a fixed order, so
	 * each GetNextToken call consumes the next field.
	 */
	int applyAsetItem(ScriptCommand item, String vnum, int idc, int index) {
		// The data in the item is separated by the tokenSeparator
		CMyToken parts = new CMyToken(getItemName(item), tokenSeparator);
	
		// Detect the target (ASET or GASET)
		final String target = ((vnum.equals("-1") ? "P_"
				+ (CUtil.extractBetween("GASET(", parts.GetNextToken(), ")")) :
					"P_" + (CUtil.extractBetween("ASET(", parts.GetNextToken(), ")")))).toUpperCase();

		// Detect if the actionset runs on its own thread
		boolean updateScreen = CUtil.StringToInt(evaluateSimple(parts.GetNextToken(), getItemVars(item))) == 1;

		// Get the parameters
		String parameters = parts.GetNextToken();

		// Get the output targets
		String returns = parts.GetNextToken();

		// Get the project prefix
		String pst2 = CUtil.extractBetween("PRJ(", parts.GetNextToken(), ")");
	
		// An empty PRJ() keeps the item's own prefix. A PRJ value equal to
		// CDadosCarregados.serverPort gives an empty prefix, and any other value gets a dot
		// appended, so PRJ(sales) becomes "sales.".
		final String projectPrefix = !pst2.equals("") ? (pst2.equals(CDadosCarregados.serverPort) ? "" : pst2 + ".") : getItemPrefix(item);
	
		// The action set gets its own variables: 100 local slots cleared to "" and marked as
		// strings, plus the project variables loaded for projectPrefix.
		final TempVars tempVars = new TempVars();
		tempVars.errorState = null;
		tempVars.recordCount = null;
		tempVars.popup = null;
		tempVars.subProjectPrefix = projectPrefix;
		
		StringArrayHolder dv = new StringArrayHolder(null);
		FlagHolder db = new FlagHolder(null);
		CDadosCarregados.getTableVars(projectPrefix, dv, db);
		tempVars.variaveisProject = dv.values;
		tempVars.variaveisStringProject = db.flags;
	
		for (int i = 0; i < 100; i++) {
			tempVars.m_variaveis[i] = "";
			tempVars.m_variaveisString[i] = true;
		}

		String targetName, targetValue;
		boolean targetFlag;

		// Set the input parameters for the subactions
		if (!parameters.equals("")) {
			// Separate each parameter
			CMyToken parms = new CMyToken(parameters, itemSeparator);
			String param = parms.GetNextToken();
			// The loop stops at the first empty token. Values are evaluated with the calling
			// item's variables but stored into the new tempVars.
			while (!param.equals("")) {
				// Separate the variable name, its flag and its value
				CMyToken varf = new CMyToken(param, pairSeparator);
				targetName = varf.GetNextToken();
				targetFlag = varf.GetNextToken().equals("1");
				// Decide which value to take
				if (targetFlag) {
					targetValue = evaluateText(varf.GetNextToken(), getItemVars(item));
				} else {
					targetValue = evaluateSimple(varf.GetNextToken(), getItemVars(item));
				}
	
				form.SetTarget(targetName, targetValue, true, targetFlag, tempVars);
				param = parms.GetNextToken();
			}
		}
		
		if (!updateScreen) {
			
			StringArrayHolder2 responses = new StringArrayHolder2();
			responses.names = null;
			responses.flags = null;
			responses.count = 0;
	
			// Synchronous path: responses collects the output values the action set produces,
			// which are then copied to the return targets.
			int result = runActionSetOfEvent(target, vnum, index, updateScreen, tempVars, responses);
	
			// Process the output parameters if there are any
			if (!returns.equals("")) {
				// Separate each output target
				CMyToken parms = new CMyToken(returns, itemSeparator);
				int count = 0;
				String param = parms.GetNextToken();
				// Outputs are matched to return targets by position; with three targets and two
				// responses, the third target is set to "" with false as its third argument.
				while (!param.equals("")) {
					if (count < responses.count)
						form.SetTarget(param, responses.names[count], true, responses.flags[count], getItemVars(item));
					else
						form.SetTarget(param, "", false, true, getItemVars(item));
					count++;
					param = parms.GetNextToken();
				}
			}
			return result;

		} else {
			
			// The thread flag doubles as repeat, so the worker's FormRunner.run receives false.
			final boolean repeat = updateScreen;
			
			(new Thread(new Runnable() {
				public void run() {
					// A separate instance carries busy true without affecting this one; output
					// targets are not filled on this path, and the caller gets 0 at once.
					ScriptCommands temp = new ScriptCommands(handler, form);
					temp.busy = true;
					temp.runActionSetOfEvent(target, vnum, index, repeat, tempVars, null);
				}
			})).start();
			
			return 0;
		}
	}

	/**
	 * TIMER(3) selects slot 2; numbers above 10 return false without scheduling. The delay, the
	 * repeat flag and the project prefix are resolved before that check.
	 */
	boolean scheduleTimerItem(ScriptCommand item) {
		// Separate the item elements
		CMyToken parts = new CMyToken(getItemName(item), tokenSeparator);
		
		// Get the timer number
		int index = CUtil.StringToInt(CUtil.extractBetween("TIMER(", parts.GetNextToken(), ")")) - 1;

		// Get the timer delay
		long duration = CUtil.StringToLong(evaluateSimple(parts.GetNextToken(), getItemVars(item)));

		// Get the timer work script
		final String script = parts.GetNextToken();

		// Determine if the timer is repetitive or one-shot
		final boolean repeat = CUtil.StringToInt(evaluateSimple(parts.GetNextToken(), getItemVars(item))) == 1;

		// Get the project prefix
		String pst2 = CUtil.extractBetween("PRJ(", parts.GetNextToken(), ")");
		final String projectPrefix = !pst2.equals("") ? (pst2.equals(CDadosCarregados.serverPort) ? "" : pst2 + ".") : getItemPrefix(item);

		if (index > 9)
			return false;
		
		return scheduleDelayedAction(index, duration, script, repeat, projectPrefix);
	}
	
	/**
	 * Any callback already posted for the slot is removed first, so a slot never has two pending
	 * posts from here. Returns the result of postDelayed.
	 */
	boolean scheduleDelayedAction(final int index, final long duration, final String script, final boolean repeat, final String projectPrefix) {
	
		if (form.pendingActions[index] != null)
			form.uiHandler.removeCallbacks(form.pendingActions[index]);
		
		form.pendingActions[index] = new Runnable() {
			public void run() {
				String targetID;
				int eventType;
				
				// The runnable runs on form.uiHandler's thread; a GASET script uses event type -1
				// for global sets, and any other script uses the current form id.
				if (CUtil.leftSubstring(script, 5).equalsIgnoreCase("GASET")) {
					targetID = "P_" + CUtil.extractBetween("GASET(", script, ")");
					eventType = -1;
				} else {
					eventType = form.formId;
					targetID = "P_" + CUtil.extractBetween("ASET(", script, ")");
				}
			
				final TempVars tempVars;
			
				tempVars = new TempVars();
				tempVars.errorState = null;
				tempVars.recordCount = null;
				tempVars.popup = null;
				tempVars.subProjectPrefix = projectPrefix;
				
				StringArrayHolder dv = new StringArrayHolder(null);
				FlagHolder db = new FlagHolder(null);
				CDadosCarregados.getTableVars(projectPrefix, dv, db);
				tempVars.variaveisProject = dv.values;
				tempVars.variaveisStringProject = db.flags;
			
				for (int i = 0; i < 100; i++) {
					tempVars.m_variaveis[i] = "";
					tempVars.m_variaveisString[i] = true;
				}
			
				// busy follows the repeat flag, and runRepeatingAction posts the next run through
				// scheduleDelayedAction when the slot is unchanged.
				ScriptCommands temp = new ScriptCommands(handler, form);
				temp.busy = repeat;
				temp.runRepeatingAction(eventType, 0, targetID, index, duration, script, repeat, tempVars);
			}
		};
		
		return form.uiHandler.postDelayed(form.pendingActions[index], duration);
	}
	
	/**
	 * Clearing the slot also stops a running timer action from rescheduling, because
	 * runRepeatingAction then finds a different Runnable in the slot.
	 */
	boolean cancelTimerItem(ScriptCommand item) {
		int index = CUtil.StringToInt(CUtil.extractBetween("TIMER(", getItemName(item), ")")) - 1;
		if (index > 9)
			return false;
		
		if (form.pendingActions[index] != null)
			form.uiHandler.removeCallbacks(form.pendingActions[index]);			
		form.pendingActions[index] = null;

		return true;
	}
	
	/**
	 * Selects rows by ACTIDJ and event name only, with the prefix always taken from tempVars, so
	 * tempVars must not be null. Results are freed before the actions run, and responses is
	 * forwarded so FormRunner can fill outputs.
	 */
	int runActionSetOfEvent(String name, String vnum, int textIndex, boolean repeat, TempVars tempVars, StringArrayHolder2 responses) {
	
		String query = "Select ACTACT, ACTPAR, ACTORD, ACTIDA From "
				+ tempVars.subProjectPrefix + "MFACT Where ACTIDJ = "
				+ vnum + " And ACTEVN = '" + String.valueOf(name).replace("'", "''")
				+ "' COLLATE NOCASE Order By ACTORD Asc";
	
		SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);
	
		// Execute the query
		if (!result.executeSql(query)) {
			String message = "Error reading the actions of the"
					+ " actionset!\r\n" + result.lastError;
			CUtil.showMessageOnHandler("", message, form, form.uiHandler);
			// Error state
			result.freeResults();
			return 0;
		}
	
		result.moveFirst();
	
		// Create the array to hold the command data
		int rows = result.getRowCount();
		if (rows == 0) {
			result.freeResults();
			return 0;
		}
		ScriptCommand commands[] = new ScriptCommand[rows];
		int[] groups = new int[rows];
	
		int i = 0;
	
		// Iterate the rowset
		while (!result.isAtEnd()) {
			// Create one element
	
			commands[i] = new ScriptCommand();
			commands[i].name = result.getString(1);
			commands[i].code = CUtil.StringToInt(result.getString(3));
			commands[i].vars = null;
			groups[i] = CUtil.StringToInt(result.getString(0));
	
			result.moveNext();
			i++;
		}
		result.freeResults();
	
		// Use the helper to run the actions
		return executeActionItems(rows, commands, groups, textIndex, 0, null, repeat, tempVars, responses);
	}	
	
	/**
	 * For types 3 and 4, a synchronous payload holds an open SqliteResultSet whose results are freed
	 * first. The payload is always cleared and the method always returns true.
	 */
	boolean releaseCommand(ActionCommand item) {
		if (item.typeB == 2) {
			if (item.payload != null) {
				item.payload = null;
			}
		} else {
			if (item.typeB == 3
					|| item.typeB == 4) {
				// Synchronous results hold an open query that must be freed
				if (item.local) {
					if (item.payload != null) {
						((SqliteResultSet) item.payload).freeResults();
						item.payload = null;
					}
				} else {
					if (item.payload != null)
						item.payload = null;
				}
			} else {
				if (item.typeB != 5
						&& item.typeB != 6
						&& item.typeB != 7) {
					int type = item.typeB;
				}
			}
		}
		item.payload = null;
		return true;
	}	

	boolean executeCommand(ScriptCommand comm, ActionCommand action) {
		DelimitedTokenizer tokenizer = new DelimitedTokenizer(getItemName(comm));
		tokenizer.setDelimiter(tokenSeparator);
		String version = tokenizer.nextToken();
		int type = CUtil.StringToInt(tokenizer.nextToken());
		action.count = 0;
		action.index = 0;

		if(type == 2) { // SP command
			int i;
			String name = tokenizer.nextToken(); // name of stored procedure
			name = CUtil.extractBetween("SPRC(", name, ")");
			tokenizer.nextToken(); // not used
			String arguments = tokenizer.nextToken(); // procedure arguments
			String columns2 = tokenizer.nextToken(); // columns to be created from the returned columns
			boolean unparsed = false; // if argument values are not formatted by their patterns
			String flag = tokenizer.nextToken();
			i = CUtil.StringToInt(flag);
			if(i == 1)
				unparsed = true;
			boolean escape = false;
			flag = tokenizer.nextToken();
			i = CUtil.StringToInt(flag);
			if(i == 1)
				escape = true;
			tokenizer.nextToken(); // not used
			String prj = tokenizer.nextToken(); // project definition
			prj = CUtil.extractBetween("PRJ(", prj, ")");

			// try to resolve the prefix ("")
			String prefix = "";
			if(prj.equals("")) {
				prefix = getItemPrefix(comm);  // same project as current script is
			} else {
				if(prj.equals(CDadosCarregados.serverPort))
					prefix = "";
				else
					prefix = prj + ".";
			}

			// parse names list
			String[] names = null; // stores names from list ([index])
			String[] types = null; // stores types from list ([index])
			String[] cols = null; // stores columns from list ([index])
			int numNames = 0;
			if(!columns2.equals("")) {
				// get number of names
				int index = 0;
				numNames = 1;
				do {
					index = columns2.indexOf(itemSeparator, index + 1);
					if (index != -1) {
						numNames++;
					}
				} while (index != -1);

				names = new String[numNames];
				types = new String[numNames];
				cols = new String[numNames];

				// store all names
				index = 0;
				CMyToken tn = new CMyToken(columns2, itemSeparator);
				while (tn.HasTokens()) {
					CMyToken tn1 = new CMyToken(tn.GetNextToken(), pairSeparator);
					names[index] = tn1.GetNextToken();
					types[index] = tn1.GetNextToken();
					cols[index] = tn1.GetNextToken();
					index++;
				}
			}

			boolean params = !arguments.equals("");	  // arguments passed in script command
			DatabaseConnection dbsession = new DatabaseConnection();
			boolean success = dbsession.loadConfigByProcedure(prefix, name, true);
			if(!success) {
				// error loading configuration information
			    CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						 "1.299", comm.code);
			} else {
				// now try to execute the actual sp
				String sqlstatement = "";
				if (dbsession.useAuthQuery)
					sqlstatement = "{CALL " + dbsession.schemaPrefix + "\"" + dbsession.procedureName + "\" ";
				else
			    	sqlstatement = "{CALL " + dbsession.schemaPrefix + dbsession.procedureName + " ";

				if (params) {  // some params specified
					int ctdparams = CUtil.countOccurrences(arguments, itemSeparator) + 1;
					int paramDataType[] = new int[ctdparams];
					String paramName[] = new String[ctdparams];
					String paramValue[] = new String[ctdparams];

					// get parameter data types and values from the parameters passed in the command
					CMyToken prms = new CMyToken(arguments, itemSeparator);
					int paramIndex = 0;
					while (prms.HasTokens()) {
						String strToken = prms.GetNextToken();
						CMyToken tk = new CMyToken(strToken, pairSeparator);
						paramDataType[paramIndex] = CUtil.StringToInt(tk.GetNextToken());
						paramName[paramIndex] = tk.GetNextToken();
						paramValue[paramIndex] = tk.GetNextToken();

						if ((paramDataType[paramIndex] == 2) || (paramDataType[paramIndex] == 3)) {
							paramValue[paramIndex] = evaluateSimple(paramValue[paramIndex], getItemVars(comm));
						} else {
							// format values that have a pattern
							if ((unparsed == false) && ((paramDataType[paramIndex] == 3) && !paramName[paramIndex].equals(""))) {
								// date
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else if ((unparsed == false) && ((paramDataType[paramIndex] == 4) && !paramName[paramIndex].equals(""))) {
								// date/time
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else if ((unparsed == false) && ((paramDataType[paramIndex] == 8) && !paramName[paramIndex].equals(""))) {
								if (escape) {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (') and escape existing quotes, so it runs correctly
									{
										paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
									}
								} else {
									paramValue[paramIndex] = CUtil.formatDateTimeByPattern(evaluateText(paramValue[paramIndex], getItemVars(comm)), paramName[paramIndex]);
									if (paramName[paramIndex].indexOf('(') >= 0 && paramName[paramIndex].indexOf(')') >= 0) {
										if (paramValue[paramIndex].equals(""))
											paramValue[paramIndex] = "null";
										else  // running a SQL function instead of quoting
											paramValue[paramIndex] = paramValue[paramIndex];
									} else  // simply add quotes (')
										paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								}
							} else {
								paramValue[paramIndex] = evaluateText(paramValue[paramIndex], getItemVars(comm));
								if (escape == true) {
									// simply add quotes (') and escape existing quotes
									paramValue[paramIndex] = paramValue[paramIndex].replace("'", "''");
									paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
								} else // simply add quotes (')
									paramValue[paramIndex] = "'" + paramValue[paramIndex] + "'";
							}
						}
						paramIndex++;
					}
				 	// now add all parameters
					if(ctdparams > 0)
						sqlstatement += "(";
					for (i = 0; i < ctdparams; i++) {
						if (i == 0)
							sqlstatement += paramValue[i];
						else
							sqlstatement += ", " + paramValue[i];
					}
					if(ctdparams > 0)
						sqlstatement += ")";
				}
				sqlstatement = sqlstatement + "}";
				// run command, if it fails, log results
				if (!dbsession.execute(sqlstatement)) {
					// error executing SQL command
					CDadosCarregados.setResult(getItemErrorState(comm), -203, "Error executing a procedure in a remote database!\r\n" +
						dbsession.errorMessage, "1.302", comm.code);
				} else {
					String resultingTypes = "";
					String readyToSendCols = "";
					String readyToSendAlias = "";
					for(i = 0; i < numNames; i++) {
						// column names, first one
						if(i == 0) {
							readyToSendCols = cols[i];
							readyToSendAlias = names[i];
							// column types, first one
							if(unparsed == true)
								resultingTypes = "";
							else
								resultingTypes = types[i];
						} else { // rest of column names, separated by itemSeparator
							readyToSendCols = readyToSendCols + itemSeparator + cols[i] ;
							readyToSendAlias = readyToSendAlias + itemSeparator + names[i];
							// column types, rest of them, separated by itemSeparator
							if (unparsed == true)
								resultingTypes = resultingTypes + itemSeparator;
							else
								resultingTypes = resultingTypes + itemSeparator + types[i];
						}
					}

					action.typeB = 2;
					action.payload = dbsession.getCursor();
					action.count = dbsession.getRowCount();
					action.index = 0;
					action.targetNames = readyToSendCols;
					action.values = readyToSendAlias;
					action.types = resultingTypes;
					action.local = false;
					dbsession.close();
					CDadosCarregados.clearResult(getItemErrorState(comm));
					return(true);
				}
				dbsession.close();
			}
			return(false);
		} else if(type == 3) {	// query command
			String cols = tokenizer.nextToken(); // table definitions
			DatabaseConnection dbsession = new DatabaseConnection();
			// the first table selects the configuration
			String tblName = CUtil.extractBetween("TBL(", CUtil.substringBefore(cols, pairSeparator), ")");
			if(!dbsession.loadConfigByTable(getItemPrefix(comm), "", tblName, true)) {
				// error loading configuration information
				CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						"1.303", comm.code);
				return(false);
			}

			boolean unparsed;
			String cmd;
			String tblColumnNames;
			String tblColumnTypes;
			String tblColumnAliases;
			String tblFrom;
			String tblSQLColumns;
			if(type == 3) {
				cmd = tokenizer.nextToken(); // SQL condition
				String orderby_S = tokenizer.nextToken();
				unparsed = CUtil.StringToLong(orderby_S) == 1L || dbsession.local;

				for (int i = 0; i < cols.length(); i++)
				{
					char ch = cols.charAt(i);
					char chsep = itemSeparator.charAt(0);
				}

				// parse all tables used in the commands, so multiple tables can be supported
				DelimitedTokenizer tblTokenizer = new DelimitedTokenizer(cols);
				tblTokenizer.setDelimiter(itemSeparator);

				tblFrom = "";
				tblColumnNames = "";
				tblColumnAliases = "";
				tblColumnTypes = "";
				tblSQLColumns = "";
				while(tblTokenizer.hasMoreTokens()) {
					DelimitedTokenizer tbl = new DelimitedTokenizer(tblTokenizer.nextToken());
					tbl.setDelimiter(pairSeparator);
					String tblName1 = tbl.nextToken(); // table name
					tblName1 = CUtil.extractBetween("TBL(", tblName1, ")");
					String tblcolumnnames = tbl.nextToken();
					String tblcolumnaliases = tbl.nextToken();
					String tblcolumntypes = tbl.nextToken();
					String tblcolumnsqlorder = tbl.nextToken();
					String tblcolumnsqlnames = tbl.nextToken();
					// now add this table's names to the global variables, for later mapping
					tblcolumnaliases = tblcolumnaliases.replace(',',itemSeparator.charAt(0));
					tblcolumntypes = tblcolumntypes.replace(',',itemSeparator.charAt(0));
					tblcolumnsqlnames = tblcolumnsqlnames.replace(',',itemSeparator.charAt(0));
					if (!tblColumnNames.equals(""))
						tblColumnNames += itemSeparator + tblcolumnsqlnames;
					else
						tblColumnNames = tblcolumnsqlnames;
					if (!tblColumnAliases.equals(""))
						tblColumnAliases += itemSeparator + tblcolumnaliases;
					else
						tblColumnAliases = tblcolumnaliases;
					if (!tblColumnTypes.equals(""))
						tblColumnTypes += itemSeparator + tblcolumntypes;
					else
						tblColumnTypes = tblcolumntypes;

					if (tblFrom.equals("")) {
						if(dbsession.useAuthQuery)
							tblFrom = (dbsession.noLogOn)?(dbsession.schemaPrefix + "\"" +tblName1+"\"(nolock)"):(dbsession.schemaPrefix + "\"" +tblName1+"\"");
						else
							tblFrom = (dbsession.noLogOn)?(dbsession.schemaPrefix + tblName1 + "(nolock)"):(dbsession.schemaPrefix + tblName1);
					} else {
						if(dbsession.useAuthQuery)
							tblFrom = (dbsession.noLogOn)?(tblFrom + ", "+dbsession.schemaPrefix+"\""+ tblName1 + "\"(nolock)"):(tblFrom + ", "+ dbsession.schemaPrefix +"\""+ tblName1 + "\"");
						else
							tblFrom = (dbsession.noLogOn)?(tblFrom + ", "+ dbsession.schemaPrefix + tblName1 + "(nolock)"):(tblFrom + ", "+ dbsession.schemaPrefix + tblName1);
					}
					DelimitedTokenizer nms = new DelimitedTokenizer(tblcolumnnames);
					nms.setDelimiter(",");
					DelimitedTokenizer sqlOrder = new DelimitedTokenizer(tblcolumnsqlorder);
					sqlOrder.setDelimiter(",");
					while(nms.hasMoreTokens()) {
						String colName = CUtil.extractBetween("COL(", nms.nextToken(), ")");
						String sqlname = sqlOrder.nextToken();
						if (tblSQLColumns.equals("")) {
							tblSQLColumns += "Select " + sqlname;
							if(dbsession.useAuthQuery) {
								String el = dbsession.schemaPrefix + "\"" + tblName1 + "\"";
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + ".\"" + colName + "\")"; // add table name as prefix
								} else {
									tblSQLColumns += el + ".\"" + colName + "\""; // add table name as prefix
								}
							} else {
								String el = dbsession.schemaPrefix + tblName1;
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + "." + colName + ")"; // add table name as prefix
								} else {
									tblSQLColumns += el + "." + colName; // add table name as prefix
								}
							}
						} else {
							tblSQLColumns += ", " + sqlname;
							if(dbsession.useAuthQuery) {
								String el = dbsession.schemaPrefix + "\"" + tblName1 + "\"";
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + ".\"" + colName + "\")"; // add table name as prefix
								} else {
									tblSQLColumns += el + ".\"" + colName + "\""; // add table name as prefix
								}
							} else {
								String el = dbsession.schemaPrefix + tblName1;
								if(!sqlname.equals("")) {
									tblSQLColumns += "(" + el + "." + colName + ")"; // add table name as prefix
								} else {
									tblSQLColumns += el + "." + colName; // add table name as prefix
								}
							}
						}
					}
				}
			} else {
				cmd = "";
				tblSQLColumns = "";
				tblFrom = "";
				tblColumnNames = "";
				tblColumnAliases = "";
				tblColumnTypes = "";
				unparsed = true;
			}

			// build the SELECT command
			String cmd1;
			if(!cmd.equals("")) {
				if(version.equals("2.4")) {
					// add the tables of FIELD(<table>,...) tokens to the table list
					DelimitedTokenizer dt = new DelimitedTokenizer(cmd);
					dt.setDelimiter(" ");
					dt.blockStart = "FIELD(";
					dt.blockEnd = ")";
					while (dt.hasMoreTokens()) {
						String stk1 = dt.nextToken();
						if (CUtil.leftSubstring(stk1, 5).equalsIgnoreCase("FIELD")) {
							String stk2 = CUtil.midSubstring(stk1, 6, stk1.indexOf(',') - 6);
							String el;
							if (dbsession.useAuthQuery) {
								if (dbsession.noLogOn)
									el = dbsession.schemaPrefix + "\"" + stk2 + "\"(nolock)";
								else
									el = dbsession.schemaPrefix + "\"" + stk2 + "\"";
							} else if (dbsession.noLogOn) {
								el = dbsession.schemaPrefix + stk2 + "(nolock)";
							} else {
								el = dbsession.schemaPrefix + stk2;
							}
							// find if table is included in the table list
							if (tblFrom.indexOf(',') == -1) {
								if (!tblFrom.equalsIgnoreCase(el)) {
									tblFrom = tblFrom + ", " + el;
								}
								continue;
							}
							DelimitedTokenizer fl = new DelimitedTokenizer(tblFrom);
							fl.setDelimiter(",");
							boolean addTable = true;
							while (fl.hasMoreTokens()) {
								String thistable = CUtil.trimLeadingSpaces(fl.nextToken());
								if (thistable.equalsIgnoreCase(el)) {
									// table found, exit loop
									addTable = false;
									break;
								}
							}
							if (addTable == true) {
								tblFrom = tblFrom + ", " + el;
							}
						}
					}
					String base = tblSQLColumns + " From " + tblFrom;
					if (!cmd.equals("")) {
						StringHolder fnsql = new StringHolder(base + " Where ");
						fnsql.value = fnsql.value + evaluator.translateSql(cmd, fnsql, dbsession.useAuthQuery, dbsession.noLogOn, dbsession.schemaPrefix, getItemVars(comm));
						cmd1 = fnsql.value;
						// drop an empty WHERE clause
						if (CUtil.rightSubstring(CUtil.trimTrailingSpaces(cmd1), 6).equalsIgnoreCase(" Where"))
							cmd1 = base;
					} else {
						cmd1 = base;
					}
				} else {
					StringHolder fnsql = new StringHolder(tblSQLColumns + " From " + tblFrom);
					String where = evaluator.evaluateString(cmd, getItemVars(comm), 1, 1, fnsql, dbsession.useAuthQuery, dbsession.noLogOn, dbsession.schemaPrefix,
							null, 0, null, 0);
					if(!where.equals(""))
						cmd1 = fnsql.value + " Where " + where;
					else
						cmd1 = fnsql.value;
				}
			} else {
				cmd1 = tblSQLColumns + " From " + tblFrom;
			}
			// now execute it
			if(!dbsession.execute(cmd1)) {	// error executing query
				CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, "Error executing an SQL query!\r\n" +
					dbsession.errorMessage, "1.307", comm.code);
				dbsession.close();
				return(false);
			}
			action.typeB = 3;
			action.count = dbsession.getRowCount();
			action.columns = dbsession.getColumnCount();
			action.index = 0;
			action.payload = dbsession.getCursor();
			action.targetNames = tblColumnNames;
			action.values = tblColumnAliases;
			if (unparsed == true)
				action.types = "";
			else
				action.types = tblColumnTypes;
			action.local = dbsession.local;
			// record count of the script variables
			getItemVars(comm).recordCount.value = dbsession.getRowCount();

			dbsession.localQuery = null;
			dbsession.close();
		} else if(type == 4) {	// SQL command
			String name1 = tokenizer.nextToken(); // database profile
			String cmd = tokenizer.nextToken(); // SQL command
			String cols = tokenizer.nextToken(); // column names
			tokenizer.nextToken(); // not used
			String prj = tokenizer.nextToken(); // project definition
			name1 = CUtil.extractBetween("DBPRF(", name1, ")");
			prj = CUtil.extractBetween("PRJ(", prj, ")");

			// try to resolve the prefix ("")
			String prefix = "";
			if(prj.equals("")) {
				prefix = getItemPrefix(comm);  // same project as current script is
			} else {
				if(prj.equals(CDadosCarregados.serverPort))
					prefix = "";
				else
					prefix = prj + ".";
			}

			DatabaseConnection dbsession = new DatabaseConnection();
			boolean success = dbsession.loadConfigByTable(prefix, name1, "", true);
			if(!success) {
				// error loading configuration information
			    CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, dbsession.errorMessage,
						 "1.310", comm.code);
			    return(false);
			} else {
				String cmd1 = CUtil.trimLeadingSpaces(evaluateText(cmd, getItemVars(comm)));
				// now execute it
				if(!dbsession.execute(cmd1)) {
					// error executing SQL command
					CDadosCarregados.setResult(getItemErrorState(comm), dbsession.errorCode, "Error executing an SQL query!\r\n" +
						dbsession.errorMessage, "1.314", comm.code);
					dbsession.close();
					return(false);
				} else {
					action.typeB = 4;
					action.payload = dbsession.getCursor();
					action.count = dbsession.getRowCount();
					action.columns = dbsession.getColumnCount();
					action.index = 0;
					action.targetNames = cols;
					action.values = "";
					action.types = "";
					action.local = dbsession.local;
					// record count of the script variables
					getItemVars(comm).recordCount.value = dbsession.getRowCount();

					dbsession.localQuery = null;
					dbsession.close();
				}
			}
		} else if(type == 1) {	// Control Source command
			String ctrl = tokenizer.nextToken(); // control ID
			ctrl = CUtil.extractBetween("CTRL(", ctrl, ")");
			int ctrlID = CUtil.StringToInt(ctrl);
			// find control by ID
			TableControl ctr = null;
			for (int i = 0; i < form.controls2.controlCount; i++) {
				if (form.controls2.controls[i].index == ctrlID) {
					ctr = (TableControl) form.controls2.controls[i];
					break;
				}
			}
			action.typeB = 1;
			action.payload = ctr;
			action.count = ctr.getRowCount();
			if((action.count > 0) && (ctr.hasAggregateRows == true)) {
				action.count -= 2;
			}
			action.targetNames = tokenizer.nextToken();	// control source path
			action.index = 0;
		} else if(type == 7) {	// set value command
			String remote = tokenizer.nextToken(); // set remote (another form) or local (current form)
			String controlname = tokenizer.nextToken(); // control name
			String target; // form name or control name
			if(remote.equals("1"))
				target = evaluateText(tokenizer.nextToken(), getItemVars(comm)); // target
			else
				target = evaluateSimple(tokenizer.nextToken(), getItemVars(comm)); // target
			String cond = tokenizer.nextToken();
			String onScreen = tokenizer.nextToken();

			form.SetTarget(controlname, target, true, (remote.equals("1"))?true:false, getItemVars(comm));
			action.typeB = 7;
			action.count = 2;
			action.columns = 0;
			action.index = 0;
			action.payload = new String("");
			action.argument = onScreen;
			action.targetNames = controlname;
			action.values = remote;
			action.condition = cond;
			action.types = "";
			action.local = true;
		}  else if(type == 8) {	 // Run JSON struct
			String json = tokenizer.nextToken();
			json = evaluateText(json, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			String returnvartype = tokenizer.nextToken();
			JSONArray arr = null;
			Object o = null;
			try {
				JSONTokener tk = new JSONTokener(json);
				o = tk.nextValue();
			} catch(Exception e) {
				CDadosCarregados.setResult(getItemErrorState(comm), -2001, "Error loading JSON!\r\n" +
					CUtil.exceptionText(e), "1.2041", comm.code);
				return false;
			}

			// a JSON null leaves the array empty
			if(o == JSONObject.NULL) {
			} else if (o instanceof JSONArray == false) {
				CDadosCarregados.setResult(getItemErrorState(comm), -2003, "JSON is not an array!", "1.2042", comm.code);
				return false;
			} else {
				try {
					arr = (JSONArray)o;
				} catch(Exception e) {
					arr = null;
				}
			}

			action.typeB = 8;
			action.count = Integer.MAX_VALUE;
			action.index = 0;
			action.payload = arr;
			action.targetNames = returnvar;
			action.values = returnvartype;
			action.local = true;
		} else if(type == 6) {	 // Run XML Doc
			String XML = tokenizer.nextToken(); // XML structure, as text
			XML = evaluateText(XML, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			returnvar = evaluateText(returnvar, getItemVars(comm));
			String returncomm = tokenizer.nextToken();
			boolean returnExecComm = CUtil.StringToInt(evaluateSimple(returncomm, getItemVars(comm))) == 1 ;
			String varlist = tokenizer.nextToken();
			String binds = tokenizer.nextToken();

			// parse the XML string passed into a new DOM doc
			StringHolder sh = new StringHolder("");
			Document doc = CUtil.parseXmlDocument(XML, sh);
			if(doc == null) {
				// error parsing the xml structure
				CDadosCarregados.setResult(getItemErrorState(comm), -1001, "Error loading XML structure!\r\n" +
						sh.value, "1.317", comm.code);
				return false;
			}

			action.typeB = 6;
			action.count = Integer.MAX_VALUE;
			action.columns = 0;
			action.index = 0;
			action.payload = doc;
			action.argument = returnvar;
			action.flagD = returnExecComm;
			action.targetNames = varlist;
			action.attrMap = binds;
			action.values = "";
			action.types = "";
			action.local = true;
		} else if(type == 5) {	 // Run Proc
			String cond = tokenizer.nextToken();
			cond = evaluateText(cond, getItemVars(comm));
			String returnvar = tokenizer.nextToken();
			returnvar = evaluateText(returnvar, getItemVars(comm));
			String argflags = tokenizer.nextToken();

			action.typeB = 5;
			action.count = 1;
			action.columns = 0;
			action.index = 0;
			action.payload = cond;
			action.argument = returnvar;
			action.targetNames = argflags;
			action.values = "";
			action.types = "";
			action.local = true;

		} else {// unknown command, ignore it

		}
		CDadosCarregados.clearResult(getItemErrorState(comm));
		return(true);
	}

	// Builds and runs an insert (1), update (2), select (3) or delete (4) statement.
	boolean executeCommand(ScriptCommand command) {
		CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
		String version = tokens.GetNextToken();
		int commandType = CUtil.StringToInt(tokens.GetNextToken());
		String tables = tokens.GetNextToken();
		DatabaseConnection db = new DatabaseConnection();
		String tableName;
		if (commandType == 3) {
			tableName = CUtil.extractBetween("TBL(", CUtil.substringBefore(tables, pairSeparator), ")");
		} else {
			tableName = CUtil.extractBetween("TBL(", tables, ")");
		}
		if (!db.loadConfigByTable(getItemPrefix(command), "", tableName, true)) {
			CDadosCarregados.setResult(getItemErrorState(command),
					db.errorCode,
					db.errorMessage,
					"1.125",
					command.code
					);
			return false;
		}

		int assignFields;
		String fields;
		String filter;
		int commaTables;
		int markRecno;
		String fieldFormats;
		String fieldTypes;
		String fieldNames;
		String sCMD;
		String sFrom;

		if (commandType == 1 || commandType == 2) {
			fields = tokens.GetNextToken();
			if (commandType == 1) {
				filter = "";
			} else {
				filter = tokens.GetNextToken();
			}
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1 || db.local) {
				commaTables = 1;
			} else {
				commaTables = 0;
			}
			// when set, single quotes in values are escaped
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1) {
				markRecno = 1;
			} else markRecno = 0;
			sCMD = "";
			sFrom = "";
			fieldNames = "";
			fieldTypes = "";
			assignFields = 1;
			fieldFormats = "";
		} else if (commandType == 3) {
			filter = tokens.GetNextToken();
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1 || db.local) {
				commaTables = 1;
			} else {
				commaTables = 0;
			}
			// when set, the targets are assigned even if no record was found
			if (CUtil.StringToInt(tokens.GetNextToken()) == 1) {
				assignFields = 1;
			} else assignFields = 0;

			CMyToken tokens1 = new CMyToken(tables, itemSeparator);

			sFrom = "";
			fieldNames = "";
			fieldTypes = "";
			fieldFormats = "";
			sCMD = "";
			fields = "";
			while (tokens1.HasTokens()) {
				CMyToken tokens2 = new CMyToken(tokens1.GetNextToken(), pairSeparator);
				tables = CUtil.extractBetween("TBL(", tokens2.GetNextToken(), ")");
				fields = tokens2.GetNextToken();
				String fieldType = tokens2.GetNextToken();
				String fieldFormat = tokens2.GetNextToken();
				String fieldFunctions = tokens2.GetNextToken();
				String fieldName = tokens2.GetNextToken();
				if (fieldNames.equals( "" ))
					fieldNames = fieldName;
				else fieldNames += ("," + fieldName);
				if (fieldTypes.equals( "" ))
					fieldTypes = fieldType;
				else fieldTypes += ("," + fieldType);
				if (fieldFormats.equals( "" ))
					fieldFormats = fieldFormat;
				else fieldFormats += ("," + fieldFormat);
				if (sFrom.equals( "" )) {
					if (db.useAuthQuery) {
						if (db.noLogOn) {
							sFrom = db.schemaPrefix + "\"" + tables + "\"" + "(nolock)";
						} else {
							sFrom = db.schemaPrefix + "\"" + tables + "\"";
						}
					} else {
						if (db.noLogOn) {
							sFrom = db.schemaPrefix + tables + "(nolock)";
						} else {
							sFrom = db.schemaPrefix + tables;
						}
					}
				} else {
					if (db.useAuthQuery) {
						if (db.noLogOn) {
							sFrom += (", " + db.schemaPrefix + "\"" + tables + "\"" + "(nolock)");
						} else {
							sFrom += (", " + db.schemaPrefix + "\"" + tables + "\"");
						}
					} else {
						if (db.noLogOn) {
							sFrom += (", " + db.schemaPrefix + tables + "(nolock)");
						} else {
							sFrom += (", " + db.schemaPrefix + tables);
						}
					}
				}
				DelimitedTokenizer columns = new DelimitedTokenizer(fields);
				columns.setDelimiter(",");
				DelimitedTokenizer functions = new DelimitedTokenizer(fieldFunctions);
				functions.setDelimiter(",");
				while (columns.hasMoreTokens()) {
					String column = CUtil.extractBetween("COL(", columns.nextToken(), ")");
					String function = functions.nextToken();
					if (sCMD.equals( "" )) {
						sCMD = "Select " + function;
					} else {
						sCMD += ", " + function;
					}
					String qualifiedColumn;
					if (db.useAuthQuery) {
						qualifiedColumn = db.schemaPrefix + "\"" + tables + "\"" + ".\"" + column + "\"";
					} else {
						qualifiedColumn = db.schemaPrefix + tables + "." + column;
					}
					// a function such as SUM wraps the column
					if (!function.equals( "" )) {
						sCMD += "(" + qualifiedColumn + ")";
					} else {
						sCMD += qualifiedColumn;
					}
				}
			}
			markRecno = 1;
			tableName = tables;
		} else {
			if (commandType == 4) {
				filter = tokens.GetNextToken();
			} else {
				tableName = tables;
				filter = "";
			}
			sCMD = "";
			sFrom = "";
			fields = "";
			fieldNames = "";
			fieldTypes = "";
			fieldFormats = "";
			markRecno = 1;
			assignFields = 1;
			commaTables = 0;
		}

		String newParams;

		if (commandType == 1) {
			String sqlHead;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				sqlHead = "Insert Into " + db.schemaPrefix + "\"" + tableName + "\" (M_SYN, ";
			} else {
				if (db.useAuthQuery) {
					sqlHead = "Insert Into " + db.schemaPrefix + "\"" + tableName + "\" (";
				} else {
					sqlHead = "Insert Into " + db.schemaPrefix + tableName + " (";
				}
			}
			String values;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				values = " Values(" + "'N', ";
			} else {
				values = " Values(";
			}

			CMyToken tokens1 = new CMyToken(fields, itemSeparator);
			String columnList = "";
			boolean insertFirstParam = true;
			while ( tokens1.HasTokens() ) {
				String sTemp = tokens1.GetNextToken();
				if (sTemp.equals( "" ))
					break;
				CMyToken tokens2 = new CMyToken(sTemp, pairSeparator);
				String column = CUtil.extractBetween("COL(", tokens2.GetNextToken(), ")");
				String typeNode = tokens2.GetNextToken();
				String formatNode = tokens2.GetNextToken();
				String valueNode = tokens2.GetNextToken();
				if (insertFirstParam) {
					insertFirstParam = false;
				} else {
					columnList += ", ";
					values += ", ";
				}

				if (db.useAuthQuery) {
					columnList += "\"" + column + "\"";
				} else {
					columnList += column;
				}

				if (typeNode.equals( "2" )) {
					values += evaluateSimple(valueNode, getItemVars(command));
				} else if (commaTables != 1 && typeNode.equals( "3" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					// a format with parentheses is a database function and is not quoted
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "4" ) && !formatNode.equals("")) {
					String temp = CUtil.parseTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "8" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							values += "null";
						} else {
							values += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						values += "'" + temp + "'";
					}
				} else {
					String temp = evaluateText(valueNode, getItemVars(command));
					if (markRecno == 1)
						temp = temp.replace("'", "''");
					values += "'" + temp + "'";
				}
			}
			newParams = sqlHead + columnList + ")" + values + ")";
		} else if (commandType == 2) {
			if (db.useAuthQuery) {
				newParams = "Update  " + db.schemaPrefix + "\"" + tableName + "\"" + " ";
			} else  {
				newParams = "Update  " + db.schemaPrefix + tableName + " ";
			}
			String assignments;
			if (db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE) {
				assignments = " Set " + "M_SYN" + "  = " + "'N'" + ", ";
			} else {
				assignments = " Set ";
			}
			boolean insertFirstParam = true;
			CMyToken tokens1 = new CMyToken(fields, itemSeparator);
			while (tokens1.HasTokens()) {
				String sTemp = tokens1.GetNextToken();
				if (sTemp.equals("")) {
					break;
				}
				CMyToken tokens2 = new CMyToken(sTemp, pairSeparator);
				String column = CUtil.extractBetween("COL(", tokens2.GetNextToken(), ")");
				String typeNode = tokens2.GetNextToken();
				String formatNode = tokens2.GetNextToken();
				String valueNode = tokens2.GetNextToken();
				if (insertFirstParam) {
					insertFirstParam = false;
				} else {
					assignments += ", ";
				}
				if (db.useAuthQuery) {
					assignments += "\"" + column + "\"" + " = ";
				} else {
					assignments += column + " = ";
				}
				if (typeNode.equals( "2" )) {
					assignments += evaluateSimple(valueNode, getItemVars(command));
				} else if (commaTables != 1 && typeNode.equals( "3" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "4" ) && !formatNode.equals("")) {
					String temp = CUtil.parseTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else if (commaTables != 1 && typeNode.equals( "8" ) && !formatNode.equals("")) {
					String temp = CUtil.parseDateTimeByPattern(evaluateText(valueNode, getItemVars(command)), formatNode );
					if (formatNode.indexOf('(') >=0 && formatNode.indexOf(')') >=0) {
						if (temp.equals("")) {
							assignments += "null";
						} else {
							assignments += temp;
						}
					} else {
						if (markRecno == 1)
							temp = temp.replace("'", "''");
						assignments += "'" + temp + "'";
					}
				} else {
					String temp = evaluateText(valueNode, getItemVars(command));
					if (markRecno == 1)
						temp = temp.replace("'", "''");
					assignments += "'" + temp + "'";
				}
			}
			newParams += assignments;
			if (!filter.equals("")) {
				if (version.equals("2.4")) {
					filter = CUtil.trimTrailingSpaces(evaluator.translateSql(filter, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command)));
				} else {
					filter = CUtil.trimTrailingSpaces(evaluator.evaluateString(filter, getItemVars(command), 1, 1, null, db.useAuthQuery, false, db.schemaPrefix, null, 0, null, 0));
				}
				if (!filter.equals(""))
					newParams += (" Where " + filter);
			}
			// an update without a filter is refused when the safety flag is set
			if (filter.equals("")) {
				if (db.local) {
					if (CDadosCarregados.connected) {
						CDadosCarregados.setResult(getItemErrorState(command),
								-104,
								"Error executing an SQL query!\r\n" +
								"This is a safety feature from Tessaro to prevent an update statment offline without a filter!\r\n" +
								"Please contact your software vendor!",
								"1.129",
								command.code
								);
						db.close();
						return false;
					}
				} else if (CDadosCarregados.printing) {
					CDadosCarregados.setResult(getItemErrorState(command),
							-204,
							"Error executing an SQL query!\r\n" +
							"This is a safety feature from Tessaro to prevent an update statment online without a filter!\r\n" +
							"Please contact your software vendor!",
							"1.130",
							command.code
							);
					db.close();
					return false;
				}
			}
		} else {
			if (commandType == 3) {
				if (filter.equals("")) {
					newParams = sCMD + " From " + sFrom;
				} else if (version.equals("2.4")) {
					// add the tables named in FIELD(...) of the filter to the From part
					DelimitedTokenizer words = new DelimitedTokenizer(filter);
					words.setDelimiter(" ");
					words.blockStart = "FIELD(";
					words.blockEnd = ")";

					while (words.hasMoreTokens()) {
						String tempString = words.nextToken();
						if ((CUtil.leftSubstring(tempString, 5)).compareToIgnoreCase("FIELD") == 0) {
							String sTemp = CUtil.midSubstring(tempString, 6, tempString.indexOf(',')-6);
							String qualifiedTable;
							if (db.useAuthQuery) {
								if (db.noLogOn)
									qualifiedTable = db.schemaPrefix + "\"" +  sTemp + "\"" + "(nolock)";
								else
									qualifiedTable = db.schemaPrefix + "\"" +  sTemp + "\"";
							} else {
								if (db.noLogOn)
									qualifiedTable = db.schemaPrefix + sTemp + "(nolock)";
								else
									qualifiedTable = db.schemaPrefix + sTemp;
							}
							if (sFrom.indexOf( ',' ) == -1) {
								if (sFrom.compareToIgnoreCase(qualifiedTable) != 0)
									sFrom += ", " + qualifiedTable;
								continue;
							}
							DelimitedTokenizer fromTables = new DelimitedTokenizer(sFrom);
							fromTables.setDelimiter(",");
							boolean add = true;
							while (fromTables.hasMoreTokens()) {
								if (CUtil.trimSpaces(fromTables.nextToken()).compareToIgnoreCase(qualifiedTable) == 0) {
									add = false;
								}
							}
							if (add)
								sFrom += ", " + qualifiedTable;
						}
					}

					String selectFrom = sCMD + " From " + sFrom;
					if (!filter.equals("")) {
						StringHolder sParams = new StringHolder(selectFrom + " Where ");
						String condition = evaluator.translateSql(filter, sParams, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command) );
						newParams = sParams.value + condition;
						// drop a trailing Where with no condition
						if (CUtil.rightSubstring(CUtil.trimTrailingSpaces(newParams), 6).equalsIgnoreCase(" Where")) {
							newParams = selectFrom;
						}
					} else {
						newParams = selectFrom;
					}
				} else {
					StringHolder sParams = new StringHolder(sCMD + " From " + sFrom);
					String condition = evaluator.evaluateString(filter, getItemVars(command), 1, 1, sParams, db.useAuthQuery, db.noLogOn, db.schemaPrefix, null, 0, null, 0);
					newParams = sParams.value;
					if (!condition.equals(""))
						newParams += (" Where " + condition);
				}
			} else if (commandType != 4) {
				newParams = "";
			} else {
				if (db.useAuthQuery) {
					newParams = "Delete From  " + db.schemaPrefix + "\"" + tableName + "\"" + " ";
				} else  {
					newParams = "Delete From  " + db.schemaPrefix + tableName + " ";
				}
				if (!filter.equals("")) {
					if (version.equals("2.4")) {
						filter = CUtil.trimTrailingSpaces(evaluator.translateSql(filter, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, getItemVars(command) ));
						if (!filter.equals(""))
							newParams += (" Where " + filter);
					} else {
						filter = CUtil.trimTrailingSpaces(evaluator.evaluateString(filter, getItemVars(command), 1, 1, null, db.useAuthQuery, db.noLogOn, db.schemaPrefix, null, 0, null, 0));
						if (!filter.equals(""))
							newParams += (" Where " + filter);
					}
				}
				// a delete without a filter is refused when the safety flag is set
				if (filter.equals("")) {
					if (db.local) {
						if (CDadosCarregados.connected) {
							CDadosCarregados.setResult(getItemErrorState(command),
									-104,
									"Error executing an SQL query!\r\n" +
									"This is a safety feature from Tessaro to prevent a delete statment offline without a filter!\r\n" +
									"Please contact your software vendor!",
									"1.131",
									command.code
									);
							db.close();
							return false;
						}
					} else if (CDadosCarregados.printing) {
						CDadosCarregados.setResult(getItemErrorState(command),
								-204,
								"Error executing an SQL query!\r\n" +
								"This is a safety feature from Tessaro to prevent a delete statment online without a filter!\r\n" +
								"Please contact your software vendor!",
								"1.132",
								command.code
								);
						db.close();
						return false;
					}
				}
			}
		}

		boolean executed = db.execute(newParams);
		if (!executed) {
			CDadosCarregados.setResult(getItemErrorState(command),
					db.errorCode,
					"Error executing an SQL query!\r\n" +
					db.errorMessage,
					"1.133",
					command.code
					);
			db.close();
			return false;
		}

		int curFieldIdx = 0;
		if (commandType == 3) {
			getItemVars(command).recordCount.value = db.getRowCount();
			db.moveFirst();
			// copy the columns of the first record to their targets
			if (assignFields != 0 || !db.isEof()) {
				DelimitedTokenizer fieldNamesTokens = new DelimitedTokenizer(fieldNames);
				fieldNamesTokens.setDelimiter(",");
				DelimitedTokenizer fieldTypesTokens = new DelimitedTokenizer(fieldTypes);
				fieldTypesTokens.setDelimiter(",");
				DelimitedTokenizer fieldFormatTokens = new DelimitedTokenizer(fieldFormats);
				fieldFormatTokens.setDelimiter(",");
				while (fieldNamesTokens.hasMoreTokens()) {
					String fieldName = fieldNamesTokens.nextToken();
					String fieldType = fieldTypesTokens.nextToken();
					String fieldFormat = fieldFormatTokens.nextToken();
					String value = db.getColumn(curFieldIdx);
					String target;
					if (commaTables != 1 && fieldType.equals("3") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateByPattern(value, fieldFormat);
					} else if (commaTables != 1 && fieldType.equals("4") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateTimeByPattern(value, fieldFormat);
					} else if (commaTables != 1 && fieldType.equals("8") && (! fieldFormat.equals(""))) {
						target = CUtil.formatDateTimeByPattern(value, fieldFormat);
					} else {
						target = value;
					}
					form.SetTarget(fieldName, target, !fieldType.equals("0"), !fieldType.equals("2"), getItemVars(command));
					curFieldIdx++;
				}
			}
		}
		db.close();
		CDadosCarregados.clearResult(getItemErrorState(command));
		return executed;
	}

	// Runs a synchronization with the settings of the command.
	void createSynonym(ScriptCommand command) {
		CMyToken tokens;

		int whichSyn;
		String synName;
		boolean cancelOnError;
		String exportSyn;
		String importSyn;
		String prefix;
		String serialSyn;

		tokens = new CMyToken(getItemName(command), tokenSeparator);
		whichSyn = CUtil.StringToInt(tokens.GetNextToken());
		synName = CUtil.extractBetween("SYN(", tokens.GetNextToken(), ")");
		cancelOnError = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
		exportSyn = tokens.GetNextToken();
		importSyn = tokens.GetNextToken();
		prefix = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
		if (!prefix.equals("")) {
			if (!prefix.equals( CDadosCarregados.serverPort ))
				prefix = prefix + ".";
			else {
				prefix = "";
			}
		} else {
			prefix = getItemPrefix(command);
		}

		serialSyn = evaluateText(tokens.GetNextToken(), getItemVars(command));

		ProjectTransfer sync = new ProjectTransfer(form, handler);

		sync.syncNumber = synName;
		sync.syncMode = whichSyn;
		sync.exportList = exportSyn;
		sync.importList = importSyn;
		sync.cancelled = cancelOnError;

		sync.synchronize(prefix, serialSyn);

		if (sync.errorCode != 0) {
			CDadosCarregados.setResult(getItemErrorState(command),
					sync.errorCode,
					sync.errorMessage,
					"1.117;" + sync.errorLocation,
					command.code
					);
		} else {
			CDadosCarregados.clearResult(getItemErrorState(command));
		}
	}

/*
 * Runs script commands that act on numbered socket slots and on project settings. Each method
 * splits the command's item name into tokens and evaluates them against the command's variables.
 * It then records success or an error code and message through CDadosCarregados.setResult or
 * clearResult. Sockets live in the shared static arrays of CDadosCarregados, indexed by slot
 * number minus one, and socketTypes picks the tcpSockets, udpSockets or btSockets array for each
 * slot. Values read back go to form.SetTarget, while project parameters are stored in the main
 * database and copied into static fields.
 */
    // --- Close a socket connection ---

    boolean closeSocket(ScriptCommand b)
    {
        // The first argument has the form SOCK(expr), and only the text between the parentheses is
        // evaluated; SOCK(3) gives 3, which becomes array index 2 after the decrement, and only
        // slots 1 to 10 pass.
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", getItemName(b), ")"), getItemVars(b)));

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.335", b.code);
            return false;
        }

        id--;

        // Shutdown failures on either half are ignored so that close is still attempted; only a
        // failing close reports -705, and the slot is nulled in both cases.
        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                CDadosCarregados.tcpSockets[id].shutdownInput();
            } catch (Exception ignore) {}
            try {
                CDadosCarregados.tcpSockets[id].shutdownOutput();
            } catch (Exception ignore) {}
            try {
                CDadosCarregados.tcpSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing the socket connection!", "1.336", b.code);
                CDadosCarregados.tcpSockets[id] = null;
                return false;
            }
            // socketTypes keeps its value; the null socket is what makes later writes and reads on
            // this slot fail with -706.
            CDadosCarregados.tcpSockets[id] = null;
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            try {
                CDadosCarregados.udpSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing the socket connection!", "1.1653", b.code);
                CDadosCarregados.udpSockets[id] = null;
                return false;
            }
            CDadosCarregados.udpSockets[id] = null;
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                CDadosCarregados.btSockets[id].close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -705, "Error closing Bluetooth port!\r\n" + e.getMessage(), "1.1765", b.code);
            }
            // The Bluetooth slot is cleared even when close throws.
            CDadosCarregados.btSockets[id] = null;
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Write text to a socket ---

    boolean writeSocket(ScriptCommand b)
    {
        // Tokens: socket id, escape flag, text, two unused tokens, target host, target port

        String s;
        // Positional tokens are consumed strictly in order, so the two discarded GetNextToken
        // calls below are needed to reach the host and port tokens.
        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", st.GetNextToken(), ")"), getItemVars(b)));
        // Only an evaluated value of exactly "1" turns escaping on; escapes in the text are then
        // converted by CUtil.unescapeControlChars before sending.
        boolean escape = evaluateSimple(st.GetNextToken(), getItemVars(b)).equals("1");
        String text = evaluateText(st.GetNextToken(), getItemVars(b));
        s = st.GetNextToken();
        s = st.GetNextToken();
        String ip = evaluateText(st.GetNextToken(), getItemVars(b));
        int port = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(b)));

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.337", b.code);
            return false;
        }

        id--;

        // Any type code other than 1, 2 or 3 is reset to 0 in the shared array, which the next
        // check rejects.
        if (CDadosCarregados.socketTypes[id] != 1    && // TCP
            CDadosCarregados.socketTypes[id] != 2    && // UDP
            CDadosCarregados.socketTypes[id] != 3) {    // Bluetooth
            CDadosCarregados.socketTypes[id] = 0;
        }

        // A slot passes only if its type is known and the matching array holds a socket for it.
        if (CDadosCarregados.socketTypes[id] == 0 ||
           (CDadosCarregados.socketTypes[id] == 1 && CDadosCarregados.tcpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 2 && CDadosCarregados.udpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 3 && CDadosCarregados.btSockets[id] == null)) {
            CDadosCarregados.setResult(getItemErrorState(b), -706, "Invalid socket or socket not connected!", "1.338", b.code);
            return false;
        }

        String errorMsg = "";

        if (escape) {
            text = CUtil.unescapeControlChars(text);
        }

        // Empty text returns true without touching the error state, so whatever result was set
        // before stays in place.
        int length = text.length();
        if (length <= 0) {
            return true;
        }

        // The array is built once, and TCP and UDP send its first length bytes, length being the
        // character count of the text after unescaping.
        byte[] sendMessage = CUtil.stringToCharBytes(text);

        OutputStream out;

        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                out = CDadosCarregados.tcpSockets[id].getOutputStream();
            } catch (IOException ioe) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Unable to retrieve socket Output Stream!\r\n" + ioe.getMessage(), "1.1649", b.code);
                return false;
            }

            try {
                out.write(sendMessage, 0, length);
            } catch (Exception e) {
                errorMsg = "Error writing to socket!\r\n" + e.getMessage();
                CDadosCarregados.setResult(getItemErrorState(b), -707, errorMsg, "1.339", b.code);
                return false;
            }
            // A failed flush is ignored; the write itself has already succeeded at this point.
            try {
                out.flush();
            } catch (IOException ignore) {}
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            boolean add_flg = false;

            InetSocketAddress addr = null;

            if (!ip.equals("")) { // use target host for packet address
                byte[] target_ip = new byte[4];
                int pos2, field_ctr = 0;
                int pos = ip.indexOf('.');
                if (pos > 0) {
                    s = CUtil.leftSubstring(ip, pos);
                    if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                        target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                        pos2 = ip.indexOf('.', pos + 1);
                        if (pos2 > 0) {
                            s = CUtil.midSubstring(ip, pos + 1, pos2 - pos - 1);
                            pos = pos2;
                            if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                                pos2 = ip.indexOf('.', pos + 1);
                                if (pos2 > 0) {
                                    s = CUtil.midSubstring(ip, pos + 1, pos2 - pos - 1);
                                    pos = pos2;
                                    if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                        target_ip[field_ctr++] = (byte)CUtil.StringToInt(s);
                                        s = CUtil.substringFrom(ip, pos + 1);
                                        if (!s.equals("") && CUtil.isDigitsOnly(s, s.length()) && CUtil.StringToInt(s) >= 0 && CUtil.StringToInt(s) <= 255) {
                                            target_ip[field_ctr ++] = (byte)CUtil.StringToInt(s);
                                            add_flg = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (add_flg) {
                    try {
                        // getByAddress builds the address from the four raw bytes without any
                        // lookup.
                        addr = new InetSocketAddress(InetAddress.getByAddress(target_ip), port);
                    } catch (UnknownHostException e) {
                        CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1654", b.code);
                        return false;
                    }
                } else {
                    try {
                        // Name resolution also handles any address form the manual parse rejected.
                        addr = new InetSocketAddress(InetAddress.getByName(ip), port);
                    } catch (UnknownHostException e) {
                        CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.332", b.code);
                        return false;
                    }
                }
            } else { // use default packet address
                try {
                    // Without a host, the datagram goes to the address and port the UDP socket is
                    // connected to; for an unconnected socket these are null and -1, the
                    // constructor throws, and -702 is reported.
                    addr = new InetSocketAddress(CDadosCarregados.udpSockets[id].getInetAddress(), CDadosCarregados.udpSockets[id].getPort());
                } catch (Exception e) {
                    CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1655", b.code);
                    return false;
                }
            }

            DatagramPacket sockPacket;
            try {
                sockPacket = new DatagramPacket(sendMessage, length, addr);
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -702, "Unable to create datagram packet!\r\n" + e.getMessage(), "1.1656", b.code);
                return false;
            }
            try {
                // A send failure is only recorded here and turned into the -707 result after the
                // branches.
                CDadosCarregados.udpSockets[id].send(sockPacket);
            } catch (IOException e1) {
                errorMsg = "Error writing to socket!\r\n" + e1.getMessage();
            }
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                out = CDadosCarregados.btSockets[id].getOutputStream();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Port not open or not available\r\n" + e.getMessage(), "1.1762", b.code);
                return false;
            }

            try {
                // The Bluetooth path writes the whole converted array and does not flush.
                out.write(CUtil.stringToCharBytes(text));
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Error writing to port!\r\n" + e.getMessage(), "1.1767", b.code);
                return false;
            }
        }

        // Only the UDP send path sets errorMsg without returning, so this check reports that case.
        if (!errorMsg.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(b), -707, errorMsg, "1.339", b.code);
            return false;
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Read a socket stream ---

    boolean readSocket(ScriptCommand b)
    {
        // Tokens: socket id, escape flag, maximum time (ms), data target, remote IP target, remote port target

        int max_blocks = 8192;
        String data = "";
        long startTime;

        // The third token is the total wait in milliseconds; the last three tokens are target
        // names passed unevaluated to SetTarget.
        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        int id = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("SOCK(", st.GetNextToken(), ")"), getItemVars(b)));
        boolean escape = evaluateSimple(st.GetNextToken(), getItemVars(b)).equals("1");
        int expire_time = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(b)));
        String var = st.GetNextToken(); // var to display data into
        String ip = st.GetNextToken(); // use IP, if specified, for remote IP address
        String port = st.GetNextToken(); // use port, if specified, for remote port

        if (id < 1 || id > 10) {
            CDadosCarregados.setResult(getItemErrorState(b), -701, "Invalid socket number!", "1.341", b.code);
            return false;
        }

        id--;

        if (CDadosCarregados.socketTypes[id] != 1    && // TCP
            CDadosCarregados.socketTypes[id] != 2    && // UDP
            CDadosCarregados.socketTypes[id] != 3) {    // Bluetooth
            CDadosCarregados.socketTypes[id] = 0;
        }

        if (CDadosCarregados.socketTypes[id] == 0 ||
           (CDadosCarregados.socketTypes[id] == 1 && CDadosCarregados.tcpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 2 && CDadosCarregados.udpSockets[id] == null) ||
           (CDadosCarregados.socketTypes[id] == 3 && CDadosCarregados.btSockets[id] == null)) {
            CDadosCarregados.setResult(getItemErrorState(b), -706, "Invalid socket or socket not connected!", "1.342", b.code);
            return false;
        }

        InputStream in;

        // One 8192-byte buffer is reused for every read; each chunk is converted and appended to
        // data before the next read overwrites it.
        byte[] receiving_buffer = new byte[max_blocks]; // 8kb

        // All three branches measure the expire_time budget from this point.
        startTime = CUtil.uptimeMillis();

        if (CDadosCarregados.socketTypes[id] == 1) { // TCP
            try {
                in = CDadosCarregados.tcpSockets[id].getInputStream();
            } catch (IOException ioe) {
                CDadosCarregados.setResult(getItemErrorState(b), -707, "Unable to retrieve socket Input Stream!\r\n" + ioe.getMessage(), "1.1650", b.code);
                return false;
            }

            int length = 1;
            int retries = 0;
            // Reading continues while nothing has arrived, while the last read returned bytes, or
            // while fewer than two empty reads have happened in a row, and fresh data resets
            // retries to 0. The loop therefore ends after data followed by two consecutive empty
            // reads, such as one chunk and then two 250 ms timeouts, or at the expire_time check
            // at the bottom.
            while ((data.length() == 0 || length > 0) || (retries < 2)) {
                try { // get time available
                    // The socket timeout is the time left in the budget, at least 1 ms because
                    // setSoTimeout(0) would mean no limit. With expire_time 2000 and 1900 ms gone,
                    // the wait is 100 ms. Once data is present the wait is capped at 250 ms, so
                    // the loop ends soon after the peer goes quiet.
                    long time = expire_time - (CUtil.uptimeMillis() - startTime);
                    if (time <= 0) {
                        time = 1; // 1 ms
                    }
                    if (data.equals("")) {
                        CDadosCarregados.tcpSockets[id].setSoTimeout((int) time);
                    } else {
                        CDadosCarregados.tcpSockets[id].setSoTimeout(Math.min(250, (int) time)); // shorter timeout once data has arrived
                    }
                    length = in.read(receiving_buffer, 0, max_blocks);
                    // End of stream before any data is a lost connection; after data it counts as
                    // an empty read, so the collected text is still returned.
                    if (length == -1) {
                        if (data.length() == 0) {
                            CDadosCarregados.setResult(getItemErrorState(b), -710, "Connection lost!\r\nThe connection was closed by the peer!", "1.1431", b.code);
                            return false;
                        }
                        retries++;
                        length = 0;
                    }
                } catch (SocketTimeoutException e) { // socket time out
                    // A timeout only counts as an empty read and never fails the command by
                    // itself.
                    retries++;
                    length = 0;
                } catch (Exception e) { // read error
                    retries++;
                    // Other read errors fail only on the second consecutive failure, and only if
                    // nothing has been received.
                    if (retries > 1 && data.equals("")) {
                        CDadosCarregados.setResult(getItemErrorState(b), -708, "Connection lost or read error!\r\n" + e.getMessage(), "1.1432", b.code);
                        return false;
                    }
                    length = 0;
                }

                if (length > 0) {
                    if (escape) {
                        data = data + CUtil.escapeControlChars(CUtil.bytesToCharsPrefix(receiving_buffer, length), false);
                    } else {
                        data = data + CUtil.bytesToCharsPrefix(receiving_buffer, length);
                    }
                    retries = 0;
                }

                // With expire_time 0 or less this check never fires, so only the retry logic ends
                // the loop.
                if (expire_time > 0 && CUtil.uptimeMillis() - startTime > expire_time) { // time out exceeded
                    break;
                }
            }
        } else if (CDadosCarregados.socketTypes[id] == 2) { // UDP
            DatagramPacket sockPacket;
            sockPacket = new DatagramPacket(receiving_buffer, max_blocks);
            int length = 0;

            try {
                // A single datagram is received per call, and a timeout of 0 makes receive wait
                // without limit. Any IOException, including the timeout, is swallowed and yields
                // empty data rather than an error.
                CDadosCarregados.udpSockets[id].setSoTimeout(expire_time); // time out in ms
                CDadosCarregados.udpSockets[id].receive(sockPacket); // blocking call
                length = sockPacket.getLength();
            } catch (IOException ignore) {}

            if (length > 0) {
                if (escape) {
                    data = data + CUtil.escapeControlChars(CUtil.bytesToCharsPrefix(sockPacket.getData(), length), false);
                } else {
                    data = data + CUtil.bytesToCharsPrefix(sockPacket.getData(), length);
                }

                // The sender's address and port are written only when a datagram arrived and the
                // matching target name was given.
                if (!ip.equals("")) { // set remote IP address in field
                    form.SetTarget(ip, sockPacket.getAddress().getHostAddress(), true, true, getItemVars(b));
                }

                if (!port.equals("")) { // set remote port in field
                    form.SetTarget(port, CUtil.intToString(sockPacket.getPort()), true, false, getItemVars(b));
                }
            } else {
                data = "";
            }
        } else if (CDadosCarregados.socketTypes[id] == 3) { // Bluetooth
            try {
                in = CDadosCarregados.btSockets[id].getInputStream();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(b), -708, "Socket not open or not available\r\n" + e.getMessage(), "1.1763", b.code);
                return false;
            }

            int retries = 0, length = -1;
            // Unlike the TCP loop, these conditions are joined with and, so polling stops at the
            // first empty poll after data has arrived. While nothing has arrived it polls every
            // 100 ms until expire_time runs out, or indefinitely when expire_time is not positive.
            while ((data.length() == 0 || length > 0) && (retries < 2)) {
                try {
                    length = 0;
                    // Checking available() avoids a blocking read, so the time limit comes only
                    // from the elapsed-time check below, not from a socket timeout.
                    if (in.available() > 0) {
                        length = in.read(receiving_buffer, 0, max_blocks);
                    } else {
                        CUtil.sleepMillis(100);
                    }
                } catch (Exception e) {
                    // A first error waits 250 ms and retries, and a second error in a row fails
                    // with -708; data received in between resets the count.
                    retries++;
                    if (retries == 1) {
                        CUtil.sleepMillis(250); // wait once before retrying after a read error
                    } else if (retries > 1) {
                        CDadosCarregados.setResult(getItemErrorState(b), -708, "Error reading from a socket!\r\n" + e.getMessage(), "1.164", b.code);
                        return false;
                    }
                    length = 0;
                }

                if (length > 0) {
                    if (escape) {
                        data = data + CUtil.escapeControlChars(CUtil.bytesToCharsPrefix(receiving_buffer, length), false);
                    } else {
                        data = data + CUtil.bytesToCharsPrefix(receiving_buffer, length);
                    }
                    retries = 0;
                }

                if (expire_time > 0 && CUtil.uptimeMillis() - startTime > expire_time) {
                    break;
                }
            }
        }

        // Every branch ends here, so after a timeout the target is still set, to an empty string.
        form.SetTarget(var, data, true, true, getItemVars(b));
        CDadosCarregados.clearResult(getItemErrorState(b));
        return true;
    }

    // --- Set a collection of data values ---

    void setDataValues(ScriptCommand b)
    {
        // Collection of (local id, value/expression) pairs

        CMyToken st = new CMyToken(getItemName(b), itemSeparator);
        // Each item is an index and an expression separated by pairSeparator, and the
        // text-evaluated expression is stored at index minus one; 3 paired with an expression
        // giving X sets local message 2. No result state is set or cleared.
        while (st.HasTokens()) {
            String vars = st.GetNextToken();
            CMyToken st2 = new CMyToken(vars, pairSeparator);
            int localIndex = CUtil.StringToInt(st2.GetNextToken());
            vars = evaluateText(st2.GetNextToken(), getItemVars(b));
            CDadosCarregados.setLocalMessage(localIndex - 1, vars); // first item on list has id 1
        }
    }

    // --- Set a project parameter ---

    void setProjectParameter(ScriptCommand b)
    {
        // Tokens: parameter name, text / expression to set

        boolean evaluate = false;

        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        String parameter = st.GetNextToken();

        // These four parameters hold numbers and are evaluated with evaluateSimple, while all
        // others go through evaluateText; readSyncConfiguration repeats the same list.
        if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES") ||
            parameter.equalsIgnoreCase("PRJ_IDLE_TIME") ||
            parameter.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY") ||
            parameter.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
            evaluate = true;
        }

        String value;
        if (evaluate) {
            value = evaluateSimple(st.GetNextToken(), getItemVars(b));
        } else {
            value = evaluateText(st.GetNextToken(), getItemVars(b));
        }

        // Ensure the product code can only be set on the main project

        if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE") && !getItemPrefix(b).equals("")) {
            // Reached when the command carries a non-empty prefix; nothing has been saved yet, so
            // the table is unchanged.
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error setting project parameter!\r\nMIS Product Code can only be set in main project!", "1.2343", b.code);
            return;
        }

        // Write the parameter

        SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);

        // The value is saved to the main database first, and the static fields below change only
        // after a successful save.
        if (!CUtil.saveMainTableValue(result, parameter, value, true)) {
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error setting project parameter!\r\n" + result.lastError, "1.1791", b.code);
            return;
        }

        if (parameter.equalsIgnoreCase("MIS_PRODUCT_CODE")) {
            // The product code is read back from the table rather than taken from value, and an
            // empty stored value falls back to "KC40".
            CDadosCarregados.deviceModel = CUtil.readMainTableValue(result, "MIS_PRODUCT_CODE", null);
            if (CDadosCarregados.deviceModel.equals("")) {
                CDadosCarregados.deviceModel = "KC40";
            }
        } else {
            // Any parameter whose upper-cased name starts with PUSH_NOTIFICATION triggers a
            // refresh. The other names copy the new value into their CDadosCarregados field:
            // numeric ones via StringToInt, and the last two as true only for 1.
            if (parameter.toUpperCase().startsWith("PUSH_NOTIFICATION")) {
                CDadosCarregados.secondFormDialog.refreshPushNotifications();
            } else if (parameter.equalsIgnoreCase("DECIMAL_SEPARATOR")) {
                CDadosCarregados.decimalSeparator = value;
            } else if (parameter.equalsIgnoreCase("THOUSAND_SEPARATOR")) {
                CDadosCarregados.thousandsSeparator = value;
            } else if (parameter.equalsIgnoreCase("CURRENCY_SYMBOL")) {
                CDadosCarregados.currencySymbol = value;
            } else if (parameter.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES")) {
                CDadosCarregados.currencyDecimalPlaces = CUtil.StringToInt(value);
            } else if (parameter.equalsIgnoreCase("PRJ_IDLE_TIME")) {
                CDadosCarregados.sessionCount = CUtil.StringToInt(value);
            } else if (parameter.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY")) {
                CDadosCarregados.usesBluetooth = CUtil.StringToInt(value) == 1;
            } else if (parameter.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
                CDadosCarregados.usesTls = CUtil.StringToInt(value) == 1;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(b));
    }

    // --- Read a synchronization configuration ---

    void readSyncConfiguration(ScriptCommand b)
    {
        // Tokens: parameter name, target to set, optional project

        CMyToken st = new CMyToken(getItemName(b), tokenSeparator);
        String key = st.GetNextToken();
        String target = st.GetNextToken();
        // The optional third token has the form PRJ(name), and an absent token leaves project
        // empty.
        String project = CUtil.extractBetween("PRJ(", st.GetNextToken(), ")");

        if (!project.equals("")) {
            // A name equal to CDadosCarregados.serverPort is read as the main project with an
            // empty prefix; any other name gets a trailing dot, so PRJ(sales) passes "sales." to
            // readTableValue.
            if (!project.equals(CDadosCarregados.serverPort)) { // name differs from current project
                project += ".";
            } else { // no prefix means main project
                project = "";
            }
        }

        boolean evaluate = false;

        // These are the same four numeric keys as in setProjectParameter; for them SetTarget gets
        // false as its fourth argument, as readSocket passes for the numeric port.
        if (key.equalsIgnoreCase("CURRENCY_DECIMAL_PLACES") ||
            key.equalsIgnoreCase("PRJ_IDLE_TIME") ||
            key.equalsIgnoreCase("PRJ_KEYBOARD_PREVENT_AUTOMATIC_DISPLAY") ||
            key.equalsIgnoreCase("PRJ_NAVIGATION_BAR_HIDE")) {
            evaluate = true;
        }

        // Read the parameter

        BooleanFlag error = new BooleanFlag(false);
        SqliteResultSet result = new SqliteResultSet(CDadosCarregados.mainDb);
        String value = CUtil.readTableValue(result, key, project, error);

        // readTableValue reports failure through the BooleanFlag rather than the returned string,
        // and on error the target is left unchanged.
        if (error.enabled) {
            CDadosCarregados.setResult(getItemErrorState(b), -1, "Error reading synchronization configuration!\r\n" + result.lastError, "1.1792", b.code);
            return;
        }

        // Set the target value

        form.SetTarget(target, value, true, !evaluate, getItemVars(b));

        CDadosCarregados.clearResult(getItemErrorState(b));
    }

/*
 * Runs script commands that read or change one column of the synchronization table MFSYN, play a
 * beep or a sound file, and open, read, write, close, delete or rename files. Each command splits
 * its parameter text with CMyToken on tokenSeparator and evaluates each token with evaluateText or
 * evaluateSimple against getItemVars. Each one ends with CDadosCarregados.setResult or setResultOk
 * under getItemErrorState. The file commands share ten slots through the parallel arrays
 * CDadosCarregados.openFiles, fileStates and portNames. openFile must fill a slot before readFile,
 * writeFile or closeFile can use it, and the format it stores in fileStates decides how later
 * reads and writes encode characters.
 */
  // Command to update the synchronization settings
  void updateSyncSetting(ScriptCommand commandInfo)
  {
    // Changes one column of the MFSYN row with the given SYNNUM, commits, then opens a new
    // exclusive transaction. The setting number picks the column and whether the value is quoted
    // text or a bare number. Only on full success is a timestamp stored in
    // CDadosCarregados.lastAnswer.
    String syncNumber;
    String project;
    int syncSetting;
    String value;
    boolean isText;
    SqliteResultSet dbQuery;
    String strQuery;
    CMyToken token;
    String prefix;

    // Format  SYN(syncNumber) syncSetting newValue PRJ(projectInitials)

    // create a token reader to parse the command line
    token=new CMyToken(getItemName(commandInfo),tokenSeparator);

    // syncNumber
    syncNumber=CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The value token is kept raw here and evaluated below in the way its setting type needs.
    syncSetting=CUtil.StringToInt(token.GetNextToken());
    value=token.GetNextToken();
    project=CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    // The prefix picks the database. A project equal to currentProject gets no prefix, another
    // project such as "AB" makes the table "AB.MFSYN", and an empty PRJ() falls back to
    // getItemPrefix.
    if (project.equals("") == false)
    {
      // project = currentProject - use the current database
      // otherwise - use specified project

      if (project.equals(CDadosCarregados.serverPort))
        prefix="";
      else
        prefix=project+".";
    }
    else
      // No project specified
      // Use project of the current script
      prefix=getItemPrefix(commandInfo);

    // Numeric settings are evaluated as numbers, the others as text
    if (syncSetting == 1 || syncSetting == 2 || syncSetting == 3 || syncSetting == 4 || syncSetting == 5 || syncSetting == 11
        || syncSetting == 12 || syncSetting == 13 || syncSetting == 15 || syncSetting == 16)
    {
      isText=false;
      value=evaluateSimple(value,getItemVars(commandInfo));
      // Numeric settings are put into the statement unquoted, so an empty result is replaced by
      // "0". Without this the statement would read "...SYNPRT= Where SYNNUM = ...".
      if (value.equals(""))
        value="0";
    }
    else
    {
      // Settings 10 and 14 are kept encrypted. Their value is decrypted with passwordKey,
      // evaluated as text like the other text settings, then encrypted again before it is written.
      if (syncSetting != 10 && syncSetting != 14)
        isText=true;
      else
      {
        // Password
        isText=true;
        value=CUtil.decryptText(value,CDadosCarregados.lastHost,true);
      }

      value=evaluateText(value, getItemVars(commandInfo));

      if (syncSetting == 10 || syncSetting == 14)
        value=CUtil.encryptText(value,CDadosCarregados.lastHost,true);
    }

    // Verify if the line exists
    strQuery="Select SYNDSC From "+prefix+"MFSYN Where SYNNUM = "+syncNumber;
    // This first query only proves that the row exists; the SYNDSC value it reads is never used.
    dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -403, "Error reading synchronization configuration!\r\n"+dbQuery.lastError, "1.435", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // Not found
    dbQuery.moveFirst();
    // An empty result means no row has that SYNNUM, so -404 is reported and no update is tried.
    if (dbQuery.isAtEnd())
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -404, "Synchronization configuration not found on the data base!", "1.436", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // sent update with field and recnum
    strQuery="Update "+prefix+"MFSYN Set "+(syncSetting == 1 ? "SYNPRT"
      : syncSetting == 2 ? "SYNBDR"
      : syncSetting == 3 ? "SYNPAR"
      : syncSetting == 4 ? "SYNDTB"
      : syncSetting == 5 ? "SYNSTB"
      : syncSetting == 6 ? "SYNSRV"
      : syncSetting == 7 ? "SYNNOM"
      : syncSetting == 8 ? "SYNTEL"
      : syncSetting == 9 ? "SYNUSR"
      : syncSetting == 10 ? "SYNPWD"
      : syncSetting == 11 ? "SYNTMO"
      : syncSetting == 12 ? "SYNTNT"
      : syncSetting == 13 ? "SYNTMW"
      : syncSetting == 14 ? "SYNMPW"
      : syncSetting == 15 ? "SYNCMG"
      : syncSetting == 16 ? "SYNENC" : "")
      +"="+(isText ? "'"+value.replace("'", "''")+"'" : value)+" Where SYNNUM = "+syncNumber;

    // Settings 1 to 16 map to their columns in the conditional chain above. Text values are
    // wrapped in single quotes with each quote inside doubled, so it's becomes 'it''s'.
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -103, "Error updating synchronization configuration!\r\n"+dbQuery.lastError, "1.437", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // Terminate the transaction
    if (dbQuery.commitTransaction() == false)
    {
      // Every failure path frees the query before it returns, so the result set is released
      // however the command ends.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -106, "Error commiting transaction!\r\n"+dbQuery.lastError, "1.438", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // Initialize an exclusive transaction
    if (dbQuery.beginExclusiveTransaction() == false)
    {
      // The new exclusive transaction starts only after the commit, so the database is left inside
      // a transaction when the command returns. A failure here is reported even though the update
      // is already committed.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -105, "Error initializing exclusive transaction on project database!\r\n"+dbQuery.lastError, "1.439", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    StringHolder s1;
    StringHolder s2;

    s1=new StringHolder("");
    s2=new StringHolder("");
    // getTimeStamp fills both holders, and their joined values become lastAnswer, set only on this
    // success path.
    CUtil.setCurrentDateAndTime(s1,s2);
    CDadosCarregados.lastAnswer=s1.value+s2.value;

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));

    // Free the query
    dbQuery.freeResults();
  }

  // Command to read the synchronization settings
  void getSyncSetting(ScriptCommand commandInfo)
  {
    // Reads one MFSYN column for the given SYNNUM into a script variable. It uses the same token
    // layout as updateSyncSetting, except that the third token names the target variable and is
    // not evaluated.
    String syncNumber;
    String project;
    int syncSetting;
    String value;
    String resultVar;
    boolean isText;
    SqliteResultSet dbQuery;
    String strQuery;
    CMyToken token;
    String prefix;
    String settingName;

    // Format SYN(syncNumber) syncSetting resultVar PRJ(projectInitials)

    // create a token reader to parse the command line
    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    // syncNumber
    syncNumber=CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    syncSetting=CUtil.StringToInt(token.GetNextToken());
    resultVar=token.GetNextToken();
    project=CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    if (!project.equals(""))
    {
      // project = currentProject - use the current database
      // otherwise - use specified project

      if (project.equals(CDadosCarregados.serverPort))
        prefix="";
      else
        prefix=project+".";
    }
    else
      // No project specified
      // Use project of the current script
      prefix=getItemPrefix(commandInfo);

    // isText goes to SetTarget, so the settings that updateSyncSetting treats as numeric are
    // stored as numbers here too.
    isText=true;

    // Numeric settings
    if (syncSetting == 1 || syncSetting == 2 || syncSetting == 3 || syncSetting == 4 || syncSetting == 5 || syncSetting == 11
        || syncSetting == 12 || syncSetting == 13 || syncSetting == 15 || syncSetting == 16)
      isText=false;

    // Get the setting name
    settingName="";
    // Setting numbers map to the same columns as in updateSyncSetting, and the name chosen is
    // spliced into the select list after SYNDSC.
    if (syncSetting == 1)
      settingName="SYNPRT";
    else if (syncSetting == 2)
      settingName="SYNBDR";
    else if (syncSetting == 3)
      settingName="SYNPAR";
    else if (syncSetting == 4)
      settingName="SYNDTB";
    else if (syncSetting == 5)
      settingName="SYNSTB";
    else if (syncSetting == 6)
      settingName="SYNSRV";
    else if (syncSetting == 7)
      settingName="SYNNOM";
    else if (syncSetting == 8)
      settingName="SYNTEL";
    else if (syncSetting == 9)
      settingName="SYNUSR";
    else if (syncSetting == 10)
      // PASSWORD
      settingName="SYNPWD";
    else if (syncSetting == 11)
      settingName="SYNTMO";
    else if (syncSetting == 12)
      settingName="SYNTNT";
    else if (syncSetting == 13)
      settingName="SYNTMW";
    else if (syncSetting == 14)
      settingName="SYNMPW";
    else if (syncSetting == 15)
      settingName="SYNCMG";
    else if (syncSetting == 16)
      settingName="SYNENC";

    // Verify if the line exists
    strQuery="Select SYNDSC, "+settingName+" From "+prefix+"MFSYN Where SYNNUM = "+syncNumber;
    dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
    // Query errors and a missing row give the same -403 and -404 codes as updateSyncSetting, and
    // the target variable is left unchanged.
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -403, "Error reading synchronization configuration!\r\n"+dbQuery.lastError, "1.1170", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // Not found
    dbQuery.moveFirst();
    if (dbQuery.isAtEnd())
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -404, "Synchronization configuration not found on the data base!", "1.1171", commandInfo.code);
      dbQuery.freeResults();
      return;
    }

    // Get the value
    value=dbQuery.getString(1);
    // Index 1 reads the setting column, because SYNDSC is first in the select list. Settings 10
    // and 14 are stored encrypted and are decrypted before they reach the variable.
    if (syncSetting == 10 || syncSetting == 14)
      value=CUtil.decryptText(value,CDadosCarregados.lastHost,true);

    // Set the result variable
    form.SetTarget(resultVar, value, true, isText, getItemVars(commandInfo));

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));

    dbQuery.freeResults();
  }

  // Command to play a sound file or a tone
  void playSound(ScriptCommand commandInfo)
  {
    // Plays the named sound file, or a system beep when no file name results, nTimes times.
    // CUtil.sleepMillis(timesType) runs between repetitions but not before the first.
    CMyToken token;
    String fileName;
    String soundList;
    String value;
    int timesType;
    int nTimes;

    // Format: file, directory, number of times, pause between plays

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileName=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    soundList=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    value=token.GetNextToken();
    // The repeat count goes through evaluateSimple, so it can be an expression. A count of zero or
    // less plays nothing but still reports success.
    nTimes=CUtil.StringToInt(evaluateSimple(value, getItemVars(commandInfo)));
    value=evaluateSimple(token.GetNextToken(), getItemVars(commandInfo));
    timesType=CUtil.StringToInt(value);

    // The name from CUtil.getFileName is joined to soundList when one is given, otherwise to
    // CDadosCarregados.serverAddress with a "/" between.
    String fn=CUtil.getFileName(fileName);

    if (fn.equals("") == false)
    {
      if (soundList.equals(""))
        fn=CDadosCarregados.serverAddress+"/"+fn;
      else
        fn=CUtil.toPathWithSeparator(soundList,false)+fn;
    }

    // Existence is checked before any playback, so a wrong path gives -509 and never reaches
    // MediaPlayer.
    if (fn.equals("") == false && CUtil.fileExists(fn) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -509, "Sound file not found!", "1.353", commandInfo.code);
      return;
    }

    MediaPlayer player;
    boolean first;

    // first skips the pause before the first play, so n plays have n-1 pauses. For nTimes 3 and
    // timesType 200 the order is beep, sleep(200), beep, sleep(200), beep.
    first=true;

    if (fn.equals(""))
    {
      // play a tone
      int i;
      ToneGenerator tg;

      try
      {
        // ToneGenerator volume runs from 0 to 100, so this is full volume on the system stream.
        // Any exception from building or playing the tone becomes error -1.
        tg=new ToneGenerator(AudioManager.STREAM_SYSTEM,100);

        for (i=0; i<nTimes; i++)
        {
          if (first==false)
            CUtil.sleepMillis(timesType);
          else
            first=false;

          tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        }

        // startTone returns at once, so this short sleep gives the last beep time to sound before
        // release frees the generator.
        CUtil.sleepMillis(50);

        tg.release();
      }
      catch (Exception x)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -1, "Unable to generate tone!\r\n"+x.getMessage(), "1.1891", commandInfo.code);

        return;
      }
    }
    else
    {
      // play the sound from the file specified
      int i;

      // A new MediaPlayer is made for each repetition. start does not block, so the sleep is the
      // only spacing between plays, and a pause shorter than the sound makes the plays overlap.
      for (i=0; i<nTimes; i++)
      {
        if (first==false)
          CUtil.sleepMillis(timesType);
        else
          first=false;

        File fl;

        fl=new File(fn);

        // MediaPlayer.create returns null when it cannot prepare the file. That stops the
        // remaining repetitions with error -1, while players already started keep playing.
        player=MediaPlayer.create(form,Uri.fromFile(fl));

        if (player == null)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -1, "Unable to play sound file!\r\nMediaPlayer not created!", "1.354", commandInfo.code);
          return;
        }

        // release the media player when the audio track has completed.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          // No reference to the player is kept, so releasing it in this callback is the only
          // cleanup each instance gets.
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            mp.release();
          }
        });

        player.start();
      }
    }

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to OPEN FILE
  void openFile(ScriptCommand commandInfo)
  {
    // Opens file slot FILE(n), with n from 1 to 10, on a path in one of three formats and modes.
    // The RandomAccessFile goes into openFiles, the format into fileStates and the path into
    // portNames. A byte-order marker is checked when reading, written when creating, and kept when
    // truncating.
    CMyToken token;
    String fileNumberExp;     // file number (index to array of openFiles)
    int fileNumber;           // 1-based
    String filePath;          // file path (full name)
    int openMode;             // 1 - read only   2 - write (truncate)   3 - read/write and seek at end
    int fileFormat;           // 1 - unicode text
                              // 2 - ANSI file (default)
                              // 3 - UTF-8 text

    String openModeStr;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    filePath=evaluateText(token.GetNextToken(),getItemVars(commandInfo));
    openMode=CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(commandInfo)));
    fileFormat=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(commandInfo)));

    // Any format other than 1 or 3, such as 0, is treated as format 2.
    if (fileFormat!=1 && fileFormat!=3)
      // invalid or default format
      fileFormat=2;

    // compute the path
    filePath=filePath.replace('\\','/');

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp,getItemVars(commandInfo)));

    // Only slots 1 to 10 exist, and this is checked before any change to the filesystem.
    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number <index>
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.391", commandInfo.code);
      return;
    }

    File fl=new File(filePath);

    try
    {
      // getParentFile returns null for a path with no directory part. That exception, like a
      // failed mkdirs, is swallowed, so such problems show up only when the file is opened.
      fl.getParentFile().mkdirs();
    }
    catch (Exception x)
    {
    }

    // convert to zero-based index
    fileNumber--;

    // save the file state
    CDadosCarregados.fileStates[fileNumber]=fileFormat;

    // mode string
    openModeStr="rws";

    // Every mode except 1 opens with "rws", which creates a missing file and writes content and
    // metadata at once. Mode 1 uses "r", which throws if the file is missing. A mode outside 1 to
    // 3 acts as read/write from the start, with no truncation or seek.
    if (openMode==1)
      // read only
      openModeStr="r";

    // Check if the file exists
    boolean alreadyExists=fl.exists();

    // open the file
    try
    {
      // Existence was recorded before this open, because "rws" creates the file and only a new
      // file opened in mode 3 gets a unicode marker.
      CDadosCarregados.openFiles[fileNumber]=new RandomAccessFile(fl,openModeStr);
    }
    catch (Exception e)
    {
      // On failure the slot is cleared, so later reads and writes on this number report -511
      // rather than using a stale handle.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -503, "Error opening file!\r\n"+e.getMessage(), "1.392", commandInfo.code);

      CDadosCarregados.openFiles[fileNumber]=null;
      return;
    }

    // If we are reading then check the first characters
    if (openMode==1)
    {
      if (fileFormat==1)
      {
        // unicode file
        // check for the unicode marker FFFE (the first char will be 0xfeff)

        char ch;
        boolean b;

        b=false;

        ch=0;

        try
        {
          // readChar reads two bytes high byte first. The result goes through swapCharBytes and
          // must equal 0xfeff, as it does when the file starts with bytes FF FE.
          ch=(char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());

          b=true;
        }
        catch (Exception x)
        {
          ch=0;
        }

        // An empty file throws before b is set, so it is accepted as unicode. Only a first
        // character that was read and differs leads to rejection, closing the file and clearing
        // the slot.
        if (b && ch!=0xfeff)
        {
          // The file is not unicode!
          try
          {
            CDadosCarregados.openFiles[fileNumber].close();
          }
          catch (Exception x2)
          {
          }

          CDadosCarregados.openFiles[fileNumber]=null;
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -503, "The file is not unicode!", "1.393", commandInfo.code);

          return;
        }
      }
      else if (fileFormat==3)
      {
        // skip the UTF-8 marker EF BB BF if present (not an error if missing)

        byte[] bytes;
        int r;

        bytes=new byte[3];

        try
        {
          // read can return fewer than 3 or -1 on a short file. Anything other than exactly EF BB
          // BF rewinds to offset 0, so those bytes are read back as text.
          r=CDadosCarregados.openFiles[fileNumber].read(bytes);

          // go back to the beginning unless the whole marker was read
          if (r!=3 || !(bytes[0]==(byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF))
            CDadosCarregados.openFiles[fileNumber].seek(0);
        }
        catch (Exception xf)
        {
          // reset the read position to the beginning
          try
          {
            CDadosCarregados.openFiles[fileNumber].seek(0);
          }
          catch (Exception x)
          {
          }
        }
      }
    }
    else if ((openMode==2 || (openMode==3 && alreadyExists==false)) && fileFormat==1)
    {
      // unicode file - write unicode marker FFFE (the first char will be 0xfeff)
      try
      {
        // The marker is written to mode 2 files and to files that mode 3 has just created. An
        // existing file opened in mode 3 keeps what it already starts with. If the write fails,
        // the file is closed and the slot cleared.
        CDadosCarregados.openFiles[fileNumber].writeChar(CUtil.swapCharBytes(0xfeff));
      }
      catch (Exception z)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception e2)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error writing unicode marker in file!\r\n"+z.getMessage(), "1.394", commandInfo.code);
        return;
      }
    }

    // If we are writing then truncate the file
    if (openMode == 2)
    {
      // Truncation comes after the marker write. For format 1 a length of 2 keeps only the
      // two-byte marker, and the position stays right after it, so writes start there. ANSI and UTF-8
      // files (written with no marker) are cut to empty.
      try
      {
        // truncate file
        if (fileFormat==1)
          // unicode
          CDadosCarregados.openFiles[fileNumber].setLength(2);
        else if (fileFormat==2)
          // ANSI
          CDadosCarregados.openFiles[fileNumber].setLength(0);
        else if (fileFormat==3)
          // UTF-8
          CDadosCarregados.openFiles[fileNumber].setLength(0);
      }
      catch (Exception e)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception ex)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error truncating file!\r\n"+e.getMessage(), "1.1658", commandInfo.code);
        return;
      }
    }
    else
    {
      // Try to position at the end if we are appending

      try
      {
        // Mode 3 seeks to the current length so that writes append, and an empty file needs no
        // seek. Other modes keep the position set above.
        if (openMode==3 && CDadosCarregados.openFiles[fileNumber].length() > 0)
          CDadosCarregados.openFiles[fileNumber].seek(CDadosCarregados.openFiles[fileNumber].length());
      }
      catch (Exception e)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception ex)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error positioning at the end of the file!\r\n"+e.getMessage(), "1.1662", commandInfo.code);
        return;
      }
    }

    // save the path
    CDadosCarregados.portNames[fileNumber]=filePath;

    // The path is saved only after every step has passed, so closeFile can later report which file
    // changed.
    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to READ FILE
  void readFile(ScriptCommand commandInfo)
  {
    // Reads either a fixed number of characters or everything up to a separator string from an
    // open slot. It decodes by the format that openFile stored, then puts the text into the result
    // variable.
    CMyToken token;
    String fileNumberExp;
    String varResultVar;
    String nCharsExpr;
    StringBuilder s;
    String sEqu;
    int fileNumber;
    int i;
    String value;
    int nChars;
    boolean canEscape;

    // Format: FILE(<number>) <varResult> <nChars> <vEqu> <canEscape>
    // when nChars is empty the file is read up to the string vEqu

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    varResultVar=token.GetNextToken();
    nCharsExpr=token.GetNextToken();
    sEqu=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    canEscape=false;

    value = evaluateSimple(token.GetNextToken(), getItemVars(commandInfo));

    // Escaping is on only when the fifth token evaluates to exactly 1.
    if (CUtil.StringToLong(value) == 1)
      canEscape = true;

    // When the count is empty, the separator is unescaped and used to end the read. When a count
    // is given, the separator token is still evaluated but not used.
    if (nCharsExpr.equals("") == false)
      nChars=CUtil.StringToInt(evaluateSimple(nCharsExpr, getItemVars(commandInfo)));
    else
    {
      nChars=0;
      sEqu=CUtil.unescapeControlChars(sEqu);
    }

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.395", commandInfo.code);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    // A slot that closeFile cleared, or that openFile failed to fill, gives -511.
    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.396", commandInfo.code);
      return;
    }

    // With canEscape, characters below 32, '"' and '<' are written as '<' + codeToString(code) +
    // '>', such as a tab as codeToString(9) in angle brackets. All other characters are appended
    // as they are.
    s=new StringBuilder("");

    if (nCharsExpr.equals(""))
    {
      String sOurCmp;
      char c;

      // sOurCmp holds characters that match the start of the separator so far, and i counts them.
      // They join the result only if the match later breaks or the file ends.
      sOurCmp="";
      c=0;

      // read until the separator string is found
      i=0;
      // An empty separator skips the loop entirely, so an empty string is returned with success.
      while (i<sEqu.length())
      {
        try
        {
          // Format 1 reads two-byte characters through swapCharBytes. Format 2 reads one byte per
          // character in the range 0 to 255. Format 3 decodes one UTF-8 character.
          if (CDadosCarregados.fileStates[fileNumber] == 1)
          {
            // unicode file
            c=(char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());
          }
          else if (CDadosCarregados.fileStates[fileNumber] == 2)
          {
            // ANSI file
            c=(char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
          }
          else if (CDadosCarregados.fileStates[fileNumber] == 3)
          {
            // UTF-8 file

            StringHolder str;

            str=new StringHolder("");

            // A false return from readUtf8Chars is an error. An empty result is turned into
            // EOFException so that all three formats share the end-of-file handling below.
            if (CUtil.readUtf8Chars(CDadosCarregados.openFiles[fileNumber], str, 1) == false)
            {
              CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!", "1.1974", commandInfo.code);
              return;
            }
            if (str.value.length() == 0)
              throw new EOFException("");

            c=str.value.charAt(0);
          }
        }
        catch (EOFException x3)
        {
          // At end of file with s still empty, the target is set to "" and -512 is returned, even
          // if sOurCmp holds a partial match. Otherwise the partial match is kept as data and the
          // read ends with success.
          if (s.length() == 0)
          {
            // No characters found
            form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

            // EOF - Returning empty string
            CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.398", commandInfo.code);

            return;
          }
          else
          {
            // Found the end of the file - return what was read
            s.append(sOurCmp);
            break;
          }
        }
        catch (IOException x)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!\r\n"+x.getMessage(), "1.1660", commandInfo.code);
          return;
        }

        // while the characters match the separator keep them apart
        if (sEqu.charAt(i) == c)
        {
          // Example with separator CR LF and input "AB", CR, LF, "C". A and B go to s, then CR and
          // LF build sOurCmp and raise i to 2, and the loop ends. "AB" is returned, the separator
          // is used up and the position is left before C.
          sOurCmp+=c;
          i++;
        }
        else
        {
          // append what was kept apart
          s.append(sOurCmp);

          // append the character either as a char, or as <nn>
          if (canEscape)
            if (c<32 || c=='"' || c=='<')  // If this is an non-graphic character show it as <nn>
              s.append("<"+CUtil.intToString((int)c)+">");
            else
              s.append(String.valueOf((char)c));
          else
            s.append(String.valueOf((char)c));

          // After a mismatch the held characters and the current one have gone to s, and matching
          // restarts at the first separator character.
          sOurCmp="";
          i=0;
        }
      }
    }
    else
    {
      // UTF-8 reads of a fixed count take all characters in one readUtf8Chars call, and an empty
      // result means end of file before any character. escapeString is used here in place of the
      // per-character escaping.
      if (CDadosCarregados.fileStates[fileNumber] == 3)
      {
        // UTF-8
        StringHolder sh=new StringHolder("");
        if (CUtil.readUtf8Chars(CDadosCarregados.openFiles[fileNumber], sh, nChars) == false)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!", "1.1972", commandInfo.code);
          return;
        }

        // check for EOF
        if (sh.value.length()==0)
        {
          // No characters found
          form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

          // EOF - Returning empty string
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.1973", commandInfo.code);

          return;
        }

        if (canEscape)
          s.append(CUtil.escapeControlChars(sh.value, false));
        else
          s.append(sh.value);
      }
      else
      {
        char c2 = 0;

        // Formats 1 and 2 read one character at a time. End of file on the first character gives
        // -512 and an empty target, while a later end of file returns the characters read so far
        // with success. A count of zero or less returns "" with success.
        for (i=0; i<nChars; i++)
        {
          try
          {
            if (CDadosCarregados.fileStates[fileNumber] == 1)
            {
              // unicode
              c2 = (char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());
            }
            else if (CDadosCarregados.fileStates[fileNumber] == 2)
            {
              // ANSI
              c2=(char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
            }
          }
          catch (EOFException x1)
          {
            if (i==0)
            {
              // No characters found
              form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

              // EOF - Returning empty string
              CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.397", commandInfo.code);

              return;
            }
            else
              // return the characters read so far
              break;
          }
          catch (IOException x2)
          {
            // Other I/O errors give -507 and leave the target variable unchanged.
            CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!\r\n"+x2.getMessage(), "1.1659", commandInfo.code);
            return;
          }

          if (canEscape)
            if (c2>=32 && c2!='"' && c2!='<') // If this is a graphic character show in the natural way, not as <nn>
              s.append(String.valueOf((char)c2));
            else
              s.append("<"+CUtil.intToString((int)c2)+">");
          else
            s.append(String.valueOf((char)c2));
        }
      }
    }

    // Set the result variable
    form.SetTarget(varResultVar, s.toString(), true,true, getItemVars(commandInfo));

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to WRITE FILE
  void writeFile(ScriptCommand commandInfo)
  {
    // Writes evaluated text plus a trailing string to an open slot, encoded by the format that
    // openFile stored, at the file's current position.
    CMyToken token;
    String fileNumberExp;     // expression to compute the current file index
    int fileNumber;           // 1-based
    String exp;               // expression with the text to write to the file
    String defaultStr;        // text appended after the expression
    boolean canEscape;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    exp=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    defaultStr=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    // The trailing text is always unescaped, while the main text is unescaped only when the fourth
    // token evaluates to 1.
    defaultStr=CUtil.unescapeControlChars(defaultStr);

    if (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(commandInfo))) == 1)
      canEscape=true;
    else
      canEscape=false;

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.399", commandInfo.code);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.400", commandInfo.code);
      return;
    }

    if (canEscape)
      exp=CUtil.unescapeControlChars(exp);

    // append the defaultStr to the exp
    exp+=defaultStr;

    // Format 1 passes the text through swapStringBytes and writes each character as two bytes,
    // high byte first. Format 2 uses writeBytes, which keeps only the low 8 bits of each
    // character. Format 3 writes the bytes from toUtf8Bytes.
    if (CDadosCarregados.fileStates[fileNumber] == 1)
    {
      // unicode
      try
      {
        CDadosCarregados.openFiles[fileNumber].writeChars(CUtil.swapStringBytes(exp));
      }
      catch (Exception z)
      {
        // A failed write leaves the file open in its slot, so the script can still close it.
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n" + z.getMessage(), "1.401", commandInfo.code);
        return;
      }
    }
    else if (CDadosCarregados.fileStates[fileNumber] == 2)
    {
      // ANSI
      try
      {
        CDadosCarregados.openFiles[fileNumber].writeBytes(exp);
      }
      catch (Exception z)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n"+z.getMessage(), "1.402", commandInfo.code);
        return;
      }
    }
    else if (CDadosCarregados.fileStates[fileNumber] == 3)
    {
      // UTF-8
      try
      {
        byte[] bytes;

        bytes=CUtil.toUtf8Bytes(exp);

        CDadosCarregados.openFiles[fileNumber].write(bytes);
      }
      catch (Exception z)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n"+z.getMessage(), "1.1971", commandInfo.code);
        return;
      }
    }

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to CLOSE FILE
  void closeFile(ScriptCommand commandInfo)
  {
    // The whole item name is the FILE(n) token; closing needs no other parameter.
    String fileNumberExp;     // expression to compute the current file index
    int fileNumber;           // 1-based

    fileNumberExp=CUtil.extractBetween("FILE(", getItemName(commandInfo), ")");

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number <index>
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.403", commandInfo.code);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.404", commandInfo.code);
      return;
    }

    try
    {
      // If close fails, the slot is still cleared so the number can be reused. The saved path
      // stays, and no change is reported.
      CDadosCarregados.openFiles[fileNumber].close();
    }
    catch (IOException z)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -504,"Error closing file!\r\n"+z.getMessage(), "1.405", commandInfo.code);
      CDadosCarregados.openFiles[fileNumber]=null;
      return;
    }
    CDadosCarregados.openFiles[fileNumber]=null;

    // notifyFileChanged reads the saved path, so it must run before the path is cleared below.
    CUtil.scanMediaFile(this.form,CDadosCarregados.portNames[fileNumber]);

    // clear the saved path
    CDadosCarregados.portNames[fileNumber]="";

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to DELETE FILE
  void deleteFile(ScriptCommand commandInfo)
  {
    // Deletes the file or directory at the evaluated path, with backslashes turned into slashes.
    String path;
    boolean b;

    path=evaluateText(getItemName(commandInfo), getItemVars(commandInfo));

    path=path.replace('\\','/');

    File f;

    f=new File(path);

    // File.delete removes a directory only when it is empty. Directory deletion never calls
    // notifyFileChanged, and a missing path fails as "Error deleting file!".
    if (f.isDirectory())
    {
      b=f.delete();
      if (b==false)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -516, "Error deleting directory!", "1.406", commandInfo.code);
        return;
      }
    }
    else
    {
      b=f.delete();
      if (b==false)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -516, "Error deleting file!", "1.407", commandInfo.code);
        return;
      }

      CUtil.scanMediaFile(this.form,path);
    }

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

  // command to RENAME FILE
  void renameFile(ScriptCommand commandInfo)
  {
    CMyToken token;
    String pathBefore;
    String pathAfter;
    boolean error;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    pathBefore=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    pathAfter=evaluateText(token.GetNextToken(), getItemVars(commandInfo));

    pathBefore=pathBefore.replace('\\','/');
    pathAfter=pathAfter.replace('\\','/');

    File f;

    f=new File(pathBefore);

    // renameTo returns true on success, so error holds true when the rename worked. On false, -514
    // is reported with no notifications.
    error=f.renameTo(new File(pathAfter));

    if (error==false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -514, "Error renaming file!", "1.408", commandInfo.code);
      return;
    }

    // Both the old path and the new path are reported as changed, since one has gone and the other
    // has appeared.
    CUtil.scanMediaFile(this.form,pathBefore);

    CUtil.scanMediaFile(this.form,pathAfter);

    CDadosCarregados.clearResult(getItemErrorState(commandInfo));
  }

    void copyToClipboard(final ScriptCommand cmd) {
        final String source;
        int sourceType;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        source = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        sourceType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {

            @Override
            public void refresh() {
                ClipboardManager clipboard =
                        (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    clipboard.setText(source);
                } else {
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1, "Error retrieving clipboard manager service!",
                            "1.1101", cmd.code);
                    return;
                }
            }}
        );
        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    void pasteFromClipboard(final ScriptCommand cmd) {

        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {

            @Override
            public void refresh() {

                String target, value;

                target = getItemName(cmd);

                ClipboardManager clipboard =
                        (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard == null) {
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1, "Error retrieving clipboard manager service!",
                            "1.1108", cmd.code);
                    return;
                }

                CharSequence text = clipboard.getText();

                value = (text != null ? text.toString() : "");

                form.SetTarget(target, value, true, true, getItemVars(cmd));
            }
        });

        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    void setTargetValue(ScriptCommand cmd) {
        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);
        String target = tk.GetNextToken();
        String value = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        value = CUtil.unescapeControlChars(value);

        form.SetTarget(target, value, true, true, getItemVars(cmd));
    }

    void updateSynchronizedFlag(ScriptCommand cmd) {
        String version;
        String tableName;
        String where;
        String flag;

        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.remoteDb);

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        version = tk.GetNextToken();

        tableName = tk.GetNextToken();
        tableName = CUtil.extractBetween("TBL(", tableName, ")");

        flag = tk.GetNextToken();
        where = tk.GetNextToken();

        where = CUtil.trimSpaces(where);

        String sql = "Update " + " \"" + tableName + "\" Set M_SYN  = " + "'";
        sql += (flag.equals("1") ? "Y" : "N") + "' ";

        if (!where.equals("")){
            if (version.equals("2.4")){
                sql += " Where ";
                sql += evaluator.translateSql(where, null, true, false, "", getItemVars(cmd));
            } else {
                String result = evaluateText(where, getItemVars(cmd));

                if (!result.equals("")){
                    sql += " Where " + result;
                }
            }
        }

        if (!query.executeSql(sql)){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -103, "Error executing an SQL query!\r\n" + query.lastError,
                    "1.460", cmd.code);
            query.freeResults();
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(cmd));

        query.freeResults();
    }

    void refreshDisplay(int refreshType) {
        CUtil.refreshForm(form);
    }

    void connectToServer(ScriptCommand cmd) {

        String address;
        int port;
        String username, password;
        int mode;
        int protocol;
        String keyfile, pkeyfile;
        int authMethod;
        String targetForPwChange, newPw;

        FTPSClient ftpsClient = null;

        if (CDadosCarregados.ftpClient != null) {
            try{
                CDadosCarregados.ftpClient.disconnect();
            } catch(Exception ea) {
            }
            CDadosCarregados.ftpClient = null;
        }

        if (CDadosCarregados.sshClient != null) {
            CDadosCarregados.sshClient.Disconnect();
            CDadosCarregados.sshClient.Free();
            CDadosCarregados.sshClient = null;
        }

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        address = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        port = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        username = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        password = evaluateText(CUtil.decryptText(tk.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(cmd));

        mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        protocol = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        keyfile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        authMethod = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        targetForPwChange = tk.GetNextToken();
        newPw = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        try {
            if ((protocol == 2) || (protocol == 3)) {
                ftpsClient = new FTPSClient("SSL", protocol == 3);
                CDadosCarregados.ftpClient = ftpsClient;

                ftpsClient.setTrustManager((X509TrustManager) null);
                ftpsClient.setDefaultTimeout(20000);
                ftpsClient.connect(address, port);
            } else if ((protocol == 4) || (protocol == 5) || (protocol == 6)){
                CDadosCarregados.sshClient = new SSHFTPClient();
                CDadosCarregados.sshClient.Init();

                if (protocol == 5) {
                    pkeyfile = CUtil.toForwardSlashes(keyfile);
                    keyfile = "";
                } else if (protocol == 6) {
                    pkeyfile = "";
                } else {
                    pkeyfile = "";
                    keyfile = "";
                }

                String[] changedPw = {""};

                if (!CDadosCarregados.sshClient.Connect(address, port, username, password, pkeyfile, CUtil.unescapeControlChars(keyfile),
                        (authMethod == 1) ? 1 : 2,
                        changedPw, newPw)){
                    form.SetTarget(targetForPwChange, changedPw[0], true, true, getItemVars(cmd));
                    CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                            CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2235", cmd.code);

                    CDadosCarregados.sshClient.Free();
                    CDadosCarregados.sshClient = null;

                    return;
                }
                form.SetTarget(targetForPwChange, changedPw[0], true, true, getItemVars(cmd));
                CDadosCarregados.sshState = 2;
                CDadosCarregados.clearResult(getItemErrorState(cmd));
                return;

            } else {
                CDadosCarregados.ftpClient = new FTPClient();
                CDadosCarregados.ftpClient.setDefaultTimeout(20000);
                CDadosCarregados.ftpClient.setConnectTimeout(20000);
                CDadosCarregados.ftpClient.setDataTimeout(20000);

                CDadosCarregados.ftpClient.connect(address, port);

                CDadosCarregados.ftpClient.setDataTimeout(20000);
            }

            int reply = CDadosCarregados.ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)){
                try {
                    CDadosCarregados.ftpClient.disconnect();
                } catch(Exception e) { }
                CDadosCarregados.ftpClient = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nFTP server refused connection.",
                        "1.422", cmd.code);
                return;
            }

            if (!CDadosCarregados.ftpClient.login(username, password)){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nLogin error.\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                        "1.1663", cmd.code);

                try{
                    CDadosCarregados.ftpClient.disconnect();
                } catch(Exception e) { }

                CDadosCarregados.ftpClient = null;

                return;
            }

            if ((protocol == 2) || (protocol == 3)) {
                ftpsClient.execPBSZ(0L);

                if (!FTPReply.isPositiveCompletion(reply)){
                    try {
                        ftpsClient.disconnect();
                    } catch(Exception e) { }
                    CDadosCarregados.ftpClient = null;
                    CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                            "Error connecting to FTP server!\r\nFTP server refused PBSZ 0 command.",
                            "1.1940", cmd.code);
                    return;
                }

                ftpsClient.execPROT("P");

                if (!FTPReply.isPositiveCompletion(reply)){
                    try {
                        ftpsClient.disconnect();
                    } catch(Exception e) { }
                    CDadosCarregados.ftpClient = null;
                    CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                            "Error connecting to FTP server!\r\nFTP server refused PROT P command.",
                            "1.1941", cmd.code);
                    return;
                }
            }

            // file type 2 = binary
            if (!CDadosCarregados.ftpClient.setFileType(2)){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                        "Error connecting to FTP server!\r\nError setting transfer type to binary.\r\n" +
                                CDadosCarregados.ftpClient.getReplyString(), "1.1664", cmd.code);

                try {
                    CDadosCarregados.ftpClient.disconnect();
                } catch(Exception e) { }
                CDadosCarregados.ftpClient = null;
                return;
            }

            if (mode == 2){
                CDadosCarregados.ftpClient.enterLocalPassiveMode();
            } else {
                CDadosCarregados.ftpClient.enterLocalActiveMode();
            }
        } catch(Exception eb) {
            CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                    "Error connecting to FTP server!\r\n" + eb.getMessage(),
                    "1.421", cmd.code);

            try {
                CDadosCarregados.ftpClient.disconnect();
            } catch(Exception eb1) { }
            CDadosCarregados.ftpClient = null;
            return;
        }

        String dir;

        try {
            dir = CDadosCarregados.ftpClient.printWorkingDirectory();
        } catch(Exception eb1) {
            CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                    "Error connecting to FTP server!\r\n" + eb1.getMessage(),
                    "1.1191", cmd.code);

            try {
                CDadosCarregados.ftpClient.disconnect();
            } catch(Exception eb2) { }
            CDadosCarregados.ftpClient = null;
            return;
        }

        if (dir == null){
            CDadosCarregados.sshState = 0;    //path style unknown
        } else if (dir.indexOf('\\', 0) >= 0){
            CDadosCarregados.sshState = 1;    //win
        } else if (dir.indexOf('/', 0) >= 0){
            CDadosCarregados.sshState = 2;    //unix
        } else {
            CDadosCarregados.sshState = 0;    //path style unknown
        }

        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    void disconnectServer(int connectionType) {
        if (CDadosCarregados.ftpClient != null){
            try{
                CDadosCarregados.ftpClient.logout();
            } catch (Exception eb1){
            }
            try{
                CDadosCarregados.ftpClient.disconnect();
            } catch (Exception eb2){
            }
            CDadosCarregados.ftpClient = null;
        }

        if (CDadosCarregados.sshClient != null) {
            CDadosCarregados.sshClient.Disconnect();
            CDadosCarregados.sshClient.Free();
            CDadosCarregados.sshClient = null;
        }
    }

    void changeRemoteDirectory(ScriptCommand cmd) {
        String directory;

        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.423", cmd.code);
            return;
        }

        directory = evaluateText(getItemName(cmd), getItemVars(cmd));

        if (CDadosCarregados.sshState == 1) {
            directory = directory.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            directory = directory.replace('\\', '/');
        }

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.ChangeDirectory(directory)){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2236", cmd.code);
                return;
            }
        } else {
            try{
                if (!CDadosCarregados.ftpClient.changeWorkingDirectory(directory)){
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1304, "Error defining current working directory!\r\n" +
                                    CDadosCarregados.ftpClient.getReplyString(),
                            "1.424", cmd.code);
                    return;
                }
            } catch(IOException e){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error defining current working directory!\r\n" + e.getMessage(),
                        "1.1665", cmd.code);
                return;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    void downloadFile(ScriptCommand cmd){
        String remoteFile, localFile, overwrite;
        int asciiMode;
        boolean isAscii;
        String destinationFile;

        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.425", cmd.code);
            return;
        }

        FileOutputStream out;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        remoteFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        localFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        overwrite = evaluateSimple(tk.GetNextToken(), getItemVars(cmd));

        asciiMode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        isAscii = (asciiMode == 2);

        if (CDadosCarregados.sshState == 1) {
            remoteFile = remoteFile.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            remoteFile = remoteFile.replace('\\', '/');
        }

        destinationFile = CUtil.toForwardSlashes(localFile);

        if (!overwrite.equals("1") && (new File(destinationFile)).exists()){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1304, "Destination file already exists!",
                    "1.1666", cmd.code);
            return;
        }

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.GetFile(remoteFile, destinationFile, overwrite.equals("1"))){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2237", cmd.code);
                return;
            }
        } else {
            try{
                out = new FileOutputStream(destinationFile);
            } catch(FileNotFoundException be){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error opening destiation file!\r\n" + be.getMessage(),
                        "1.1667", cmd.code);
                return;
            }

            try{
                CDadosCarregados.ftpClient.setBufferSize(1048576);
            } catch(Exception e){
            }

            try {
                if (isAscii){
                    // file type 0 = ASCII
                    if (!CDadosCarregados.ftpClient.setFileType(0)){
                        CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                                "Error setting ASCII mode!\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                                "1.2328", cmd.code);
                        try {
                            out.close();
                        } catch(Exception e){
                        }
                        File file = new File(destinationFile);
                        file.delete();
                        return;
                    }
                }

                if (!CDadosCarregados.ftpClient.retrieveFile(remoteFile, out)){
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1304, "Error retrieving file from FTP server!\r\n" +
                                    CDadosCarregados.ftpClient.getReplyString(),
                            "1.426", cmd.code);

                    try{
                        out.close();
                    } catch (Exception ea){
                    }
                    File file = new File(destinationFile);
                    file.delete();
                    return;
                }

                if (isAscii){
                    // file type 2 = binary
                    if (!CDadosCarregados.ftpClient.setFileType(2)){
                        CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                                "Error reverting to BINARY mode!\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                                "1.2329", cmd.code);
                        return;
                    }
                }
            } catch (Exception e){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error retrieving file from FTP server!\r\n" + e.getMessage(),
                        "1.1668", cmd.code);

                try{
                    out.close();
                } catch (Exception ea){
                }
                File file = new File(destinationFile);
                file.delete();
                return;
            }

            try{
                out.flush();
                out.close();
            } catch(Exception e){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error closing destination file!\r\n" + e.getMessage(),
                        "1.1669", cmd.code);
                return;
            }
        }

        CUtil.scanMediaFile(this.form, destinationFile);
        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    void uploadFile(ScriptCommand cmd){
        String remoteFile, localFile, overwrite;
        int asciiMode;
        boolean isAscii;

        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.427", cmd.code);
            return;
        }

        FileInputStream in;

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        localFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        remoteFile = evaluateText(tk.GetNextToken(), getItemVars(cmd));

        overwrite = evaluateSimple(tk.GetNextToken(), getItemVars(cmd));

        asciiMode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(cmd)));

        isAscii = (asciiMode == 2);

        if (CDadosCarregados.sshState == 1) {
            remoteFile = remoteFile.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            remoteFile = remoteFile.replace('\\', '/');
        }

        String sourceFile = CUtil.toForwardSlashes(localFile);

        if (CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.PutFile(sourceFile, remoteFile, overwrite.equals("1"))){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2238", cmd.code);
                return;
            }
        } else {
            if (!overwrite.equals("1")){
                CDadosCarregados.clearResult(getItemErrorState(cmd));
                try{
                    FTPFile[] files = CDadosCarregados.ftpClient.listFiles(remoteFile);
                    if ((files != null) && (files.length > 0)){
                        CDadosCarregados.setResult(getItemErrorState(cmd),
                                -1304, "File already exists!",
                                "1.428", cmd.code);
                        return;
                    }
                } catch (Exception ea){
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1304, "Error checking if destination file already exists!\r\n" + ea.getMessage(),
                            "1.1670", cmd.code);
                    return;
                }
            }

            try{
                in = new FileInputStream(sourceFile);
            } catch(Exception be){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error opening source file!\r\n" + be.getMessage(),
                        "1.1671", cmd.code);
                return;
            }

            try{
                CDadosCarregados.ftpClient.setBufferSize(1048576);
            } catch(Exception e){
            }

            try{
                if (isAscii){
                    // file type 0 = ASCII
                    if (!CDadosCarregados.ftpClient.setFileType(0)){
                        CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                                "Error setting ASCII mode!\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                                "1.2330", cmd.code);
                        try{
                            in.close();
                        } catch(Exception e){
                        }
                        return;
                    }
                }

                if (!CDadosCarregados.ftpClient.storeFile(remoteFile, in)){
                    CDadosCarregados.setResult(getItemErrorState(cmd),
                            -1304, "Error sending file to server!\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                            "1.429", cmd.code);
                    try {
                        in.close();
                    } catch(Exception e){
                    }
                    return;
                }

                if (isAscii){
                    // file type 2 = binary
                    if (!CDadosCarregados.ftpClient.setFileType(2)){
                        CDadosCarregados.setResult(getItemErrorState(cmd), -1301,
                                "Error reverting to BINARY mode!\r\n" + CDadosCarregados.ftpClient.getReplyString(),
                                "1.2331", cmd.code);
                        try{
                            in.close();
                        } catch(Exception e){
                        }
                        return;
                    }
                }

            } catch(Exception eb){
                CDadosCarregados.setResult(getItemErrorState(cmd),
                        -1304, "Error sending file to server!\r\n" + eb.getMessage(),
                        "1.1672", cmd.code);
                try {
                    in.close();
                } catch(Exception e){
                }
                return;
            }

            try{
                in.close();
            } catch(Exception e){
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    boolean checkRemoteFileExists(ScriptCommand cmd) {
        String file, target;

        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshClient == null)){
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.430", cmd.code);
            return false;
        }

        CMyToken tk = new CMyToken(getItemName(cmd), tokenSeparator);

        file = evaluateText(tk.GetNextToken(), getItemVars(cmd));
        target = tk.GetNextToken();

        if (CDadosCarregados.sshState == 1) {
            file = file.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            file = file.replace('\\', '/');
        }

        boolean exists;
        FTPFile[] files;

        if (CDadosCarregados.sshClient != null){
            boolean[] ex = new boolean[1];
            if (!CDadosCarregados.sshClient.FileExists(file, ex)){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.1945", cmd.code);
                return false;
            }
            exists = ex[0];
        } else {
            try{
                files = CDadosCarregados.ftpClient.listFiles(file);
            } catch (Exception eb){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        "Error checking if file exists!\r\n" + eb.getMessage(),
                        "1.432", cmd.code);
                return false;
            }

            exists = (files != null) && (files.length > 0);
        }
        form.SetTarget(target, exists ? "1" : "0", false, false, getItemVars(cmd));

        CDadosCarregados.clearResult(getItemErrorState(cmd));
        return true;
    }

    void createRemoteDirectory(ScriptCommand cmd) {
        String directory;

        if ((CDadosCarregados.ftpClient == null) && (CDadosCarregados.sshClient == null)) {
            CDadosCarregados.setResult(getItemErrorState(cmd),
                    -1303, "No active connection!", "1.447", cmd.code);
            return;
        }

        directory = evaluateText(getItemName(cmd), getItemVars(cmd));

        if (CDadosCarregados.sshState == 1) {
            directory = directory.replace('/', '\\');
        } else if (CDadosCarregados.sshState == 2) {
            directory = directory.replace('\\', '/');
        }

        if(CDadosCarregados.sshClient != null){
            if (!CDadosCarregados.sshClient.MyCreateDirectory(directory)){
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        CDadosCarregados.sshClient.GetLastErrorMsg(),
                        "1.2239", cmd.code);
                return;
            }
        } else {
            try {
                if (!CDadosCarregados.ftpClient.makeDirectory(directory)){
                    CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                            "Error creating directory in FTP server!\r\n" +
                                    CDadosCarregados.ftpClient.getReplyString(),
                            "1.448", cmd.code);
                    return;
                }
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(cmd), -1304,
                        "Error creating directory in FTP server!\r\n" + e.getMessage(),
                        "1.1673", cmd.code);
                return;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

/*
 * Implements script commands that act on a remote file connection and on mail: deleting, renaming
 * and listing remote files through either the sshClient or the ftpClient held in
 * CDadosCarregados, composing an e-mail through an Android intent, and opening an SMTP session.
 * Each command reads its parameters from the item name, splits them by tokenSeparator and
 * evaluates them against the item's variables. It then records failure through
 * CDadosCarregados.setResult, or clears the error state through clearResult on success. Whenever
 * sshClient is set it takes precedence over ftpClient. sshState chooses the path separator: 1
 * forces backslashes, 2 forces forward slashes, and any other value leaves paths unchanged.
 */
	/**
	 * Deletes one remote path. Over sshClient a single DeleteFileDirectory call handles both files
	 * and directories; over ftpClient a trailing separator selects the directory branch.
	 * Example: with sshState 2 and no sshClient, "logs\old\" becomes "logs/old/" and takes the
	 * directory branch.
	 */
	void deleteFileOrDirectory(ScriptCommand aItem) {
		
		// Fails only when neither connection exists; either one alone is enough to continue.
		if (CDadosCarregados.ftpClient == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.449", aItem.code);
				return;
			}
		}
		
		// Trimming trailing spaces matters because the endsWith test below would otherwise miss a
		// separator followed by spaces.
		String aFileName = CUtil.trimTrailingSpaces(this.evaluateText(this.getItemName(aItem), this.getItemVars(aItem)));
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
		}
		
		if (CDadosCarregados.sshClient != null) {
			if (!CDadosCarregados.sshClient.DeleteFileDirectory(aFileName)) {
				String error = CDadosCarregados.sshClient.GetLastErrorMsg();
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, error, "1.2240", aItem.code);
				return;
			}
		} else if (CDadosCarregados.sshState == 2 && aFileName.endsWith("/") || CDadosCarregados.sshState != 2 && aFileName.endsWith("\\")) {
			try {
				if (!CDadosCarregados.ftpClient.removeDirectory(aFileName)) {
					// On a false result the detail text comes from ftpClient; a thrown
					// exception gives the same message prefix with the exception text and a
					// different fourth argument.
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing directory in FTP server!\r\n"+CDadosCarregados.ftpClient.getReplyString(), "1.450", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing directory in FTP server!\r\n"+ex.getMessage(), "1.1674", aItem.code);
				return;
			}
		} else {
			try {
				if (!CDadosCarregados.ftpClient.deleteFile(aFileName)) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing file in FTP server!\r\n"+CDadosCarregados.ftpClient.getReplyString(), "1.451", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error removing file in FTP server!\r\n"+ex.getMessage(), "1.1675", aItem.code);
				return;
			}
		}
		// Reached only when the chosen branch succeeded, so the error state is cleared only on
		// success.
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
		
	}

	/**
	 * Takes the old and new paths as the first two tokens and evaluates each. Both names are
	 * converted to the same separator style before the rename, so the pair never mixes separators.
	 * The rename then goes through sshClient when present and through ftpClient otherwise.
	 */
	void renameFile2(ScriptCommand aItem) {
		
		if (CDadosCarregados.ftpClient == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.452", aItem.code);
				return;
			}
		}
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String aNewFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
			aNewFileName = aNewFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
			aNewFileName = aNewFileName.replace('\\', '/');
		}
		
		if (CDadosCarregados.sshClient != null) {
			if (!CDadosCarregados.sshClient.RenameFile(aFileName, aNewFileName)) {
				String error = CDadosCarregados.sshClient.GetLastErrorMsg();
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, error, "1.2241", aItem.code);
				return;
			}
		} else {
			try {
				if (!CDadosCarregados.ftpClient.rename(aFileName, aNewFileName)) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error renaming file in FTP server!\r\n"+CDadosCarregados.ftpClient.getReplyString(), "1.453", aItem.code);
					return;
				}
			} catch (Exception ex) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1304, "Error renaming file in FTP server!\r\n"+ex.getMessage(), "1.1676", aItem.code);
				return;
			}
		}
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
		
	}

	/**
	 * Parameters, in order: a path or mask, a recurse flag (only the value 1 turns it on), the
	 * target for the name list, the target for the count, and the separator. The two target tokens
	 * stay unevaluated because they name where SetTarget writes. Nothing is written when
	 * collectFiles fails, so the error it recorded stands.
	 */
	void selectFiles(ScriptCommand aItem) {
		
		if (CDadosCarregados.ftpClient == null) {
			if (CDadosCarregados.sshClient == null) {
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1303, "No active connection!", "1.774", aItem.code);
				return;
			}
		}				
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aFileName = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		boolean recurse = (CUtil.StringToLong(this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem))) == 1);
		String targetNames = tok.GetNextToken();
		String targetNum = tok.GetNextToken();
	
		// Escapes in the separator are unescaped first; an empty result falls back to a carriage
		// return, the same '\r' split that sendEmail uses for its address and file lists.
		String sep = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		sep = CUtil.unescapeControlChars(sep);
		if (sep.equals("")) {
			sep = "\r";
		}

		// The holders let every level of the recursive collectFiles share one count and one
		// growing list.
		StringHolder nameList = new StringHolder("");
		IntHolder numSelected = new IntHolder(0);		
		
		if (CDadosCarregados.sshState == 1) {
			aFileName = aFileName.replace('/', '\\');
		} else if (CDadosCarregados.sshState == 2) {
			aFileName = aFileName.replace('\\', '/');
		}
		
		if (!this.collectFiles(numSelected, nameList, aFileName, "", recurse, sep, aItem)) {
			return;
		}
		
		this.form.SetTarget(targetNames, nameList.value, true, true, this.getItemVars(aItem));
		
		this.form.SetTarget(targetNum, CUtil.intToString(numSelected.value), true, false, this.getItemVars(aItem));
		
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));
	}

	/**
	 * Appends names to list, each prefixed with prefix and joined by sep, and increments count
	 * once per name. It returns false after recording an error with setResult, and every recursive
	 * call passes that false straight up, so the first error stops the whole walk. The first name
	 * is stored without a leading sep, detected by count reaching 1, so count and list must start
	 * at 0 and "". Example: names a and b with prefix "d/" and sep "\r" give "d/a\rd/b" and count
	 * 2.
	 */
	boolean collectFiles(IntHolder count, StringHolder list, String fileName, String prefix, boolean recurse, String sep, ScriptCommand aItem)	{
		
		if (CDadosCarregados.sshClient != null) {
			
			int x;	
			
			// One-element arrays act as out-parameters: ListFiles fills the '*'-joined name
			// strings and their counts.
			int[] nfiles = new int[1];
			nfiles[0] = 0;
			String[] filelist = new String[1];
			filelist[0] = "";
			
			int[] ndirs = new int[1];
			ndirs[0] = 0;
			String[] dirlist = new String[1];
			dirlist[0] = "";

			if (!CDadosCarregados.sshClient.ListFiles(fileName, dirlist, ndirs, filelist, nfiles, "*")) {
				CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2242", getItemCode(aItem));
				return false;
			}

			// Entries from dirlist are read by position with fieldAtChar on '*' and every one is
			// counted; no mask test is applied on this side.
			for (x=0; x<ndirs[0]; x++) {
				count.value++;
				if (count.value == 1) {
					list.value = prefix+CUtil.fieldAtChar(dirlist[0], x, '*');
				} else {
					list.value = list.value + sep+prefix+CUtil.fieldAtChar(dirlist[0], x, '*');
				}
			}

			if (recurse) {
				String[] subdirlist = new String[1];
				subdirlist[0] = "";
				int[] subndirs = new int[1];
				subndirs[0] = 0;

				if (!CDadosCarregados.sshClient.ListFiles(prefix, filelist, nfiles, subdirlist, subndirs, "*")) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+CDadosCarregados.sshClient.GetLastErrorMsg(), "1.2243", getItemCode(aItem));
					return false;
				}

				for (x=0; x<subndirs[0]; x++) {
					String dirName = CUtil.fieldAtChar(subdirlist[0], x, '*');
					if (dirName != "") {
							int slashChar;
							if (CDadosCarregados.sshState == 2) {
								slashChar = fileName.lastIndexOf('/');
							} else {
								slashChar = fileName.lastIndexOf('\\');
							}
							if (slashChar >= 0) {
								String newFileName;
								String newPrefix;
								if (CDadosCarregados.sshState == 2) {
									newPrefix = prefix+dirName+"/";
									newFileName = CUtil.leftSubstring(fileName, slashChar+1)+dirName+CUtil.substringFrom(fileName, slashChar);
								} else {
									newPrefix = prefix+dirName+"\\";
									newFileName = CUtil.leftSubstring(fileName, slashChar+1)+dirName+CUtil.substringFrom(fileName, slashChar);
								}
								if (!this.collectFiles(count, list, newFileName, newPrefix, recurse, sep, aItem)) {
									return false;
								}
							} else {
								String newFileName;
								String newPrefix;
								if (CDadosCarregados.sshState == 2) {
									newFileName = dirName+"/"+fileName;
									newPrefix = prefix+dirName+"/";
								} else {
									newFileName = dirName+"\\"+fileName;
									newPrefix = prefix+dirName+"\\";
								}
								if (!this.collectFiles(count, list, newFileName, newPrefix, recurse, sep, aItem)) {
									return false;
								}
							}
					}
				}
			}
			
		} else {
			// Lists entries under prefix and keeps those for which isFile() is true and whose getName() name
			// matches the mask. A listing that throws aborts with an error, but a null array is
			// treated as an empty listing.
			FTPFile[] files = null;
			try {
				files = CDadosCarregados.ftpClient.listFiles(prefix);
			} catch (Exception ex) {
				CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing files!\r\n"+ex.getMessage(), "1.772", getItemCode(aItem));
				return false;
			}
			
			// turn the wildcard mask into a regular expression
			String fileMask = fileName.replace("?", ".?");
			// Example: "*.txt" becomes ".*?.txt" and "a?" becomes "a.?"; String.matches needs the
			// whole name to match, so no substring hits are counted.
			fileMask = fileMask.replace("*", ".*?");
			
	        if (files != null) {
				for (int x = 0; x < files.length; x++) {
					if (files[x].isFile() && !files[x].getName().equals(".") && !files[x].getName().equals("..")) {
						// Any exception from matching, such as a mask that is not a valid regular
						// expression, is swallowed and that entry is skipped.
						try {
							if (files[x].getName().matches(fileMask)) {
								count.value++;
								if (count.value == 1) {
									list.value = prefix+files[x].getName();
								} else {
									list.value = list.value + sep+prefix+files[x].getName();
								}
							}
						} catch (Exception ex) {						
						}
					}
				}
	        }
	        // Recursion keeps fileName unchanged and only extends prefix with each subdirectory
	        // name from t(prefix). Skipping "." and ".." keeps the walk from re-entering the
	        // current or parent level.
	        if (recurse) {
				FTPFile[] dirlist = null;
				try {
					dirlist = CDadosCarregados.ftpClient.listDirectories(prefix);
				} catch (Exception ex) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1304, "Error listing directories!\r\n"+ex.getMessage(), "1.773", getItemCode(aItem));
					return false;
				}
	        	if (dirlist != null) {
	        		String nextPrefix;
					for (int x = 0; x < dirlist.length; x++) {
						if (dirlist[x].isDirectory() && !dirlist[x].getName().equals(".") && !dirlist[x].getName().equals("..")) {
							if (CDadosCarregados.sshState == 2) {
								nextPrefix = prefix+dirlist[x].getName()+"/";
							} else {
								nextPrefix = prefix+dirlist[x].getName()+"\\";
							}
							if (!this.collectFiles(count, list, fileName, nextPrefix, recurse, sep, aItem)) {
								return false;
							}
						}
					}
				}
	        }
			
		}
		return true;
	}

	/**
	 * Builds a send intent from recipient groups, attachments, subject and body, runs it on
	 * handler, and blocks until lastErrorCode changes. The third and fourth tokens, the recipient
	 * and attachment groups, are kept raw and evaluated piece by piece inside the callback; the
	 * fifth and sixth are subject and body.
	 */
	void sendEmail(ScriptCommand aItem) {
		
		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String toNames = tok.GetNextToken();
		String attachNames = tok.GetNextToken();
		String aSubject = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		String aBody = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		
		// Reset to 0 before posting because the wait loop below spins until it changes; the
		// callback sets -1 on each of its failures, and the loop ends only when something makes
		// the value non-zero.
		CDadosCarregados.lastErrorCode = 0;
		CUtil.runOnHandlerAndWait(true, this.handler, new Refreshable() {

			@Override
			public void refresh() {
				try {
					toNames.replace('\4', ',').replace('\5', ':');
					attachNames.replace('\4', ',');
					
					Intent emailIntent = new Intent();
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aSubject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, aBody);
					
					int nRecipients = 0;

			        ArrayList<String> toRecipients = new ArrayList<String>();
			        ArrayList<String> ccRecipients = new ArrayList<String>();
			        ArrayList<String> bccRecipients = new ArrayList<String>();
		
					CMyToken tok1 = new CMyToken(toNames, itemSeparator);
					String aRecipientInfo;
					String mode;
					String nameList;
					int iMode;
					int addressIndex;
					CMyToken tok2;
					String emailAddress;

					// Each itemSeparator group holds, split by pairSeparator, a mode, a second
					// field and an address list; an empty group ends the scan. Mode 2 adds to Cc,
					// mode 3 adds to Bcc, and any other value adds to To.
					while (tok1.HasTokens()) {
						aRecipientInfo = tok1.GetNextToken();
						if (aRecipientInfo.equals("")) {
							break;
						} else {
							tok2 = new CMyToken(aRecipientInfo, pairSeparator);
							mode = tok2.GetNextToken();
							iMode = CUtil.StringToInt(evaluateSimple(mode, getItemVars(aItem)));
							
							evaluateText(tok2.GetNextToken(), getItemVars(aItem));
							nameList = tok2.GetNextToken();
							nameList = evaluateText(nameList, getItemVars(aItem));
							if (!nameList.equals("")) {
								// addresses are separated by '\r'
								addressIndex = 0;
								// Addresses are read by index and reading stops at the first empty
								// one, so nothing after an empty entry is added.
								while (true) {
									emailAddress = CUtil.fieldAtChar(nameList, addressIndex, '\r');
									if (emailAddress.equals("")) {
										break;
									} else {
										nRecipients++;
										if (iMode == 2) {
									        ccRecipients.add(emailAddress);
										} else if (iMode == 3) {
									        bccRecipients.add(emailAddress);
										} else {
									        toRecipients.add(emailAddress);
										}
									}
									addressIndex++;
								}
							}
						}
					}
					
					// With no address at all the command fails before the intent is sent, and
					// setting lastErrorCode to -1 releases the waiting thread.
					if (nRecipients == 0) {
						CDadosCarregados.setResult(getItemErrorState(aItem), -1404, "No message recipients found!", "1.2333", aItem.code);
						CDadosCarregados.lastErrorCode = -1;
						return;
					}
					
					if (toRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toRecipients.toArray(new String[0]));
					}
					if (ccRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccRecipients.toArray(new String[0]));
					}
					if (bccRecipients.size() > 0) {
						emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccRecipients.toArray(new String[0]));
					}
					
			        ArrayList<Uri> uris = new ArrayList<Uri>();
			        Uri uri;
					tok2 = new CMyToken(attachNames, itemSeparator);
					String attFileNames;
					int fileIndex;
					String fileName1;
					File fileObj;
					while (tok2.HasTokens()) {
						attFileNames = tok2.GetNextToken();
						attFileNames = evaluateText(attFileNames, getItemVars(aItem));
						if (attFileNames.equals("")) {
							break;
						} else {				
							// file names are separated by '\r'
							fileIndex = 0;
							while (true) {
								// Each attachment name is normalized first. An existing local file
								// gets its Uri from form.getFileUri, falling back to a file Uri
								// when that returns null or throws. A name that is not an existing
								// file is parsed as a Uri exactly as given.
								fileName1 = CUtil.trimSpaces(CUtil.fieldAtChar(attFileNames, fileIndex, '\r'));
								if (fileName1.equals("")) {
									break;
								} else {				
									fileIndex++;
									fileObj = new File(fileName1);
									if (fileObj.exists()) {
										uri = null;
										try {
											uri = ScriptCommands.this.form.getFileUri(fileName1);
											if (uri == null) {
												uri = Uri.fromFile(fileObj);
											}
										} catch (Exception e) {
											uri = Uri.fromFile(fileObj);				
										}
									} else {
										uri = Uri.parse(fileName1);
									}				
									uris.add(uri);
								}				
							}
						}
					}
					
					// Two or more attachments need ACTION_SEND_MULTIPLE with a Uri list, and one
					// needs ACTION_SEND with a single stream. Read permission is granted only when
					// there is a stream to read.
					if (uris.size() > 1) {
						emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					} else if (uris.size() == 1) {
						emailIntent.setAction(Intent.ACTION_SEND);
						emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					} else {
						emailIntent.setAction(Intent.ACTION_SEND);
					}
					
					// Sending itself is left to the app the user picks; the callback sets no
					// success value here.
					ScriptCommands.this.form.startActivityForResult(emailIntent, 16);
					
				} catch (Exception ex) {
					CDadosCarregados.setResult(getItemErrorState(aItem), -1404, "Error sending e-mail!\r\n"+CUtil.exceptionText(ex), "1.2335", aItem.code);
					CDadosCarregados.lastErrorCode = -1;
					return;
				}
			}
		});
		// Polls every 250 ms. -1 means the callback already recorded an error; any other non-zero
		// value falls through to clearing the error state.
		while (CDadosCarregados.lastErrorCode == 0) {
			CUtil.sleepMillis(250);
		}
		if (CDadosCarregados.lastErrorCode == -1) {
			return;
		}

		CDadosCarregados.clearResult(this.getItemErrorState(aItem));

	}

	/**
	 * Opens an SMTP session and stores it in CDadosCarregados.mailSender, replacing any
	 * previous one. The tokens are server, port, user, password, SSL flag and skipAuth flag; each
	 * flag counts as set only when it evaluates to exactly "1". Plain mode with no credentials
	 * uses SMTPClient; with credentials it uses AuthenticatingSMTPClient with a hello and a LOGIN. In SSL mode skipAuth adds a
	 * execTLS() step.
	 */
	void connectSmtp(ScriptCommand aItem) {
		
		// Any previous session gets logout() and disconnect() with their exceptions ignored. The field is then
		// cleared, so a failed connect leaves no stale session behind.
		if (CDadosCarregados.mailSender != null) {
			try {
				CDadosCarregados.mailSender.logout();
			} catch (Exception ex) {
				
			}
			try {
				CDadosCarregados.mailSender.disconnect();
			} catch (Exception ex) {
				
			}
			CDadosCarregados.mailSender = null;
		}

		CMyToken tok = new CMyToken(this.getItemName(aItem), tokenSeparator);
		String aServer = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		int anInt = CUtil.StringToInt(this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)));
		String user = this.evaluateText(tok.GetNextToken(), this.getItemVars(aItem));
		// The password token is decrypted with lastHost as the key before it is evaluated against
		// the item's variables.
		String pwd = this.evaluateText(CUtil.decryptText(tok.GetNextToken(), CDadosCarregados.lastHost, true), this.getItemVars(aItem));
		boolean useSSL = this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)).equals("1");
		boolean skipAuth = this.evaluateSimple(tok.GetNextToken(), this.getItemVars(aItem)).equals("1");
		
		// A port that evaluates to 0 defaults to 25, the standard SMTP port.
		if (anInt == 0) {
			anInt = 25;
		}
		
		SMTPClient smtp = null;

		if (!useSSL) {
			
			try {
				if (user.equals("") && pwd.equals("")) {
					smtp = new SMTPClient();
				} else {
					smtp = new AuthenticatingSMTPClient();
				}
			
				smtp.setDefaultTimeout(10000);				
				smtp.connect(aServer, anInt);

				if (!SMTPReply.isPositiveCompletion(smtp.getReplyCode())) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.getReplyString(), "1.1686", aItem.code);
					smtp.disconnect();
					return;
				}
				if (user.equals("") && pwd.equals("")) {
					if (!smtp.login("localhost")) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.getReplyString(), "1.1687", aItem.code);
						smtp.disconnect();
						return;
					}
				} else {
					// A reply other than 250, the SMTP success code, is treated as a failed hello.
					if (((AuthenticatingSMTPClient)smtp).ehlo("localhost") != 250) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.getReplyString(), "1.1919", aItem.code);
						smtp.disconnect();
						return;
					}
					if (!((AuthenticatingSMTPClient)smtp).auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, user, pwd)) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nLogin error.\r\n"+smtp.getReplyString(), "1.1920", aItem.code);
						smtp.disconnect();
						return;
					}
				}
			} catch (Exception ex1) {
				// Every exception path calls disconnect() on any client already created, ignoring its
				// exceptions, the same cleanup the checked failures perform.
				if (smtp != null) {
					try {
						smtp.disconnect();
					} catch (Exception ex2) {
						
					}
				}
				CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1688", aItem.code);
				return;
			}

		} else {

			// SSL without credentials uses SMTPSClient; here skipAuth adds the execTLS() step after the hello, and
			// no login follows.
			if (user.equals("") && pwd.equals("")) {
				smtp = new SMTPSClient();
				try {
					smtp.setDefaultTimeout(10000);				
					smtp.connect(aServer, anInt);

					if (!SMTPReply.isPositiveCompletion(smtp.getReplyCode())) {
						smtp.disconnect();
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.getReplyString(), "1.1682", aItem.code);
						return;
					}
					if (!smtp.login("localhost")) {
						smtp.disconnect();
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.getReplyString(), "1.1683", aItem.code);
						return;
					}
					if (skipAuth) {
						if (!((SMTPSClient)smtp).execTLS()) {
							smtp.disconnect();
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError in TLS.\r\n"+smtp.getReplyString(), "1.1684", aItem.code);
							return;
						}
					}
				} catch (Exception ex1) {
					if (smtp != null) {
						try {
							smtp.disconnect();
						} catch (Exception ex2) {

						}
					}
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1685", aItem.code);
					return;
				}
			} else {
				try {
					// With credentials, skipAuth picks the no-argument AuthenticatingSMTPClient constructor, and
					// otherwise the ("TLS", true) form; construction errors are reported before
					// any connect attempt.
					if (skipAuth) {
						smtp = new AuthenticatingSMTPClient();
					} else {
						smtp = new AuthenticatingSMTPClient("TLS", true);
					}
				} catch (Exception ex1) {
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.1677", aItem.code);
					return;
				}
				try{
					((AuthenticatingSMTPClient)smtp).setConnectTimeout(15000);
					((AuthenticatingSMTPClient)smtp).setDefaultTimeout(15000);
					((AuthenticatingSMTPClient)smtp).connect(aServer, anInt);

					if (!SMTPReply.isPositiveCompletion(smtp.getReplyCode())) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nSMTP server refused connection.\r\n"+smtp.getReplyString(), "1.1678", aItem.code);
						smtp.disconnect();
						return;
					}

					if (((AuthenticatingSMTPClient)smtp).ehlo("localhost") != 250) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.getReplyString(), "1.1679", aItem.code);
						smtp.disconnect();
						return;
					}

					if (skipAuth) {
						if (!((AuthenticatingSMTPClient)smtp).execTLS()) {
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError in TLS.\r\n"+smtp.getReplyString(), "1.1681", aItem.code);
							smtp.disconnect();
							return;
						}
						// After execTLS() succeeds the hello is sent again, and the LOGIN below runs on
						// both paths.
						if (((AuthenticatingSMTPClient)smtp).ehlo("localhost") != 250) {
							CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nError sending hello.\r\n"+smtp.getReplyString(), "1.1923", aItem.code);
							smtp.disconnect();
							return;
						}
					}
					
					if (!((AuthenticatingSMTPClient)smtp).auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, user, pwd)) {
						CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\nLogin error.\r\n"+smtp.getReplyString(), "1.1680", aItem.code);
						smtp.disconnect();
						return;
					}
				} catch (Exception ex1) {
					if (smtp != null) {
						try {
							smtp.disconnect();
						} catch (Exception ex2) {
						}
					}
					CDadosCarregados.setResult(this.getItemErrorState(aItem), -1401, "Error connecting to the SMTP server!\r\n"+ex1.getMessage(), "1.535", aItem.code);
					return;
				}
			}
		}

		// Reached only when every step succeeded, so ftpConnection only ever holds a session that
		// passed all checks; on any failure it stays null from the reset above.
		CDadosCarregados.mailSender = smtp;
		CDadosCarregados.clearResult(this.getItemErrorState(aItem));

	}

   void queryToTargets( ScriptCommand command ) {
      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Name
      String strInput = evaluateText( cmd.GetNextToken(), getItemVars(command) );
      // Connection timeout
      int nConnTimeout = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Block Size
      int nBlockSize = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Read timeout
      int nReadTimeout = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );

      // Target Names
      String strTargetRecords = cmd.GetNextToken();
      String strTargetData = cmd.GetNextToken();
      String strTargetDataLength = cmd.GetNextToken();

      // Delimiter char
      String strDelimiter = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      if( strDelimiter.equals("") )
         strDelimiter = "\r";

      // Minimum block size of 8
      if( nBlockSize < 8 )
         nBlockSize = 8;
      if( nReadTimeout <= 0 )
         nReadTimeout = 5000;
      com.b.a.c_2 resp = com.b.a.a_2.a( new com.b.a.b_2.a_2().a(strInput).a((long) nReadTimeout).a(nConnTimeout).b(nBlockSize).a(), com.b.a.a_2.a_3.UNIX );
      int nRecordCount = 0;
      if( resp != null )
         nRecordCount = resp.a();

      form.SetTarget( strTargetRecords, CUtil.intToString(nRecordCount), true, false, getItemVars(command) );
      if( nRecordCount == 0 ) {
         form.SetTarget( strTargetData, "", true, true, getItemVars(command) );
         form.SetTarget( strTargetDataLength, "0", true, false, getItemVars(command) );
      } else {
         float[] values = resp.c();
         String strData = CUtil.intToString( (int) values[0] );
         int nIndex;
         for( nIndex=1; nIndex<nRecordCount; nIndex++ )
            strData += strDelimiter + CUtil.intToString( (int) values[nIndex] );
         form.SetTarget( strTargetData, strData, true, true, getItemVars(command) );
         form.SetTarget( strTargetDataLength, CUtil.intToString((int)resp.b()), true, false, getItemVars(command) );
      }

      CDadosCarregados.clearResult( getItemErrorState(command) );
   }

   void importFileToTable( ScriptCommand command ) {
      int nIndex;

      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Input file name
      String strFileName = CUtil.toForwardSlashes( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Target Table Name
      String strTargetTable = CUtil.extractBetween( "TBL(", cmd.GetNextToken(), ")" );
      // Start of record
      String strStart = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // End of record
      String strEnd = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Column Separator
      String strColumnSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Decimal Separator
      String strDecimalSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Stop on error flag
      boolean bStopOnError = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Trim whitespace flag
      boolean bTrimWhitespaceOnCharColumn = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Columns
      String strColumns = cmd.GetNextToken();
      // Keys
      String strKeys = cmd.GetNextToken();
      // Replace existing rows in the target table
      boolean bReplaceRows = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Delete source file
      boolean bDeleteSource = ( CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );

      int nStartLength = strStart.length();
      int nEndLength = strEnd.length();

      // Calculate total size af the columns
      int nTotalColumnSize = 0;
      if( strEnd.equals("") ) {
         CMyToken colToken = new CMyToken( strColumns, itemSeparator );
         while( colToken.HasTokens() ) {
            String tok = colToken.GetNextToken();

            CMyToken tok2 = new CMyToken( tok, pairSeparator );
            tok2.GetNextToken();  // Column Name
            tok2.GetNextToken();  // Data Type
            nTotalColumnSize += CUtil.StringToInt( tok2.GetNextToken() );  // Num Chars
         }
      }

      DatabaseConnection db = new DatabaseConnection();
      if( !db.loadConfigByTable( getItemPrefix(command), "", strTargetTable, true ) ) {
         CDadosCarregados.setResult( getItemErrorState(command), db.errorCode, "Error reading ODBC configuration from the database!\r\n" + db.errorMessage, "1.856", command.code );
         return;
      }
      // Insert in batches of transactions
      if( db.local ) {
         if( !db.beginTransaction("K_INTERNAL_FileImportToTable") ) {
            CDadosCarregados.setResult( getItemErrorState(command), -105, "Error beggining transaction!\r\n" + db.errorMessage, "1.861", command.code );
            db.close();
            return;
         }
      }
      TextFileReader tfr = new TextFileReader( 10000 );
      if( !tfr.openWithBom( strFileName ) ) {
         CDadosCarregados.setResult( getItemErrorState(command), -503, "Error opening file!", "1.862", command.code );
         if( db.local )
            db.rollbackTransaction("K_INTERNAL_FileImportToTable");
         db.close();
         return;
      }
      new CharHolder('\0');
      CharHolder chChar = new CharHolder('\0');
      boolean bUnicode = tfr.encodingType == 1;
      // Generate sql command
      String strSQLCommand = "";
      if( db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE ) {
         if( db.useAuthQuery ) {
            if( bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(M_SYN,";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(M_SYN,";
         } else {
            if( bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + strTargetTable + "(M_SYN,";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + strTargetTable + "(M_SYN,";
         }
      } else {
         if( db.useAuthQuery ) {
            if( db.local && bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + "\"" + strTargetTable + "\"(";
         } else {
            if( db.local && bReplaceRows )
               strSQLCommand = "Insert Or Replace Into " + db.schemaPrefix + strTargetTable + "(";
            else
               strSQLCommand = "Insert Into " + db.schemaPrefix + strTargetTable + "(";
         }
      }

      int nOutputColumns = CUtil.countOccurrences( strColumns, itemSeparator ) + 1;
      // Columns
      String[] strColumnName = new String[nOutputColumns];
      int[] nColumnType = new int[nOutputColumns];
      int[] nColumnSize = new int[nOutputColumns];
      boolean[] bColumnTrailingSign = new boolean[nOutputColumns];
      int[] nColumnDecimals = new int[nOutputColumns];
      int[] nColumnParService = new int[nOutputColumns];
      String[] strColumnParParams = new String[nOutputColumns];
      // Read columns info
      CMyToken columnToken = new CMyToken( strColumns, itemSeparator );
      for( nIndex=0; columnToken.HasTokens(); nIndex++ ) {
         String tok = columnToken.GetNextToken();
         if( tok.equals("") )
            break;
         CMyToken tokens = new CMyToken( tok, pairSeparator );
         strColumnName[nIndex] = CUtil.extractBetween( "COL(", tokens.GetNextToken(), ")" );
         nColumnType[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         nColumnSize[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         bColumnTrailingSign[nIndex] = ( CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) ) == 1 );
         nColumnDecimals[nIndex] = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
         nColumnParService[nIndex] = CUtil.StringToInt( tokens.GetNextToken() );
         strColumnParParams[nIndex] = evaluateText( tokens.GetNextToken(), getItemVars(command) );
         if( !strColumnName[nIndex].equals("") ) {
            if( db.useAuthQuery )
               strSQLCommand += "\"" + strColumnName[nIndex] + "\"" + ",";
            else
               strSQLCommand += strColumnName[nIndex] + ",";
         }
      }
      int nReadColumns = nIndex;
      // Keys
      int nKeys = CUtil.countOccurrences( strKeys, itemSeparator ) + 1;
      String[] strKeyColumnName = new String[nKeys];
      String[] strKeyValue = new String[nKeys];
      int[] nKeyType = new int[nKeys];
      columnToken = new CMyToken( strKeys, itemSeparator );
      for( nIndex=0; columnToken.HasTokens(); nIndex++ ) {
         String tok = columnToken.GetNextToken();
         if( tok.equals("") )
            break;
         CMyToken tokens = new CMyToken( tok, pairSeparator );
         strKeyColumnName[nIndex] = CUtil.extractBetween( "COL(", tokens.GetNextToken(), ")" );
         strKeyValue[nIndex] = tokens.GetNextToken();
         nKeyType[nIndex] = CUtil.StringToInt( tokens.GetNextToken() );

         if( db.useAuthQuery )
            strSQLCommand += "\"" + strKeyColumnName[nIndex] + "\"" + ",";
         else
            strSQLCommand += strKeyColumnName[nIndex] + ",";
      }
      int nReadKeys = nIndex;
      // Close column definition
      strSQLCommand = CUtil.leftSubstring( strSQLCommand, strSQLCommand.length() - 1 );

      // Input Vars
      int nBytesLeft = 0;
      IntHolder nCurrentInputBytesLength = new IntHolder(1023);
      char[] strInputBytes = new char[nCurrentInputBytesLength.value + 1];

      getItemVars(command).recordCount.value = 0;

      // Number of inserts in the current transaction
      int nPartialTransactions = 0;
      boolean bImportError = false;
      String strErrorMessage = "";
      String strExtraErrorInfo = "";

      // Read lines
      for(;;) {
         if( db.local ) {
            // Commit and restart the transaction every 10000 records
            nPartialTransactions++;
            if( nPartialTransactions > 10000 ) {
               if( !db.commitTransaction("K_INTERNAL_FileImportToTable") ) {
                  CDadosCarregados.setResult( getItemErrorState(command), -106, "Error commiting transaction!\r\n" + db.errorMessage, "1.865", command.code );
                  db.close();
                  return;
               }
               if( !db.beginTransaction("K_INTERNAL_FileImportToTable") ) {
                  CDadosCarregados.setResult( getItemErrorState(command), -105, "Error beggining transaction!\r\n" + db.errorMessage, "1.861", command.code );
                  db.close();
                  return;
               }
               nPartialTransactions = 0;
            }
         }

         nBytesLeft = 0;
         // Initial Tag
         if( !strStart.equals("") ) {
            nBytesLeft = 0;
            boolean bFoundStart = false;
            for(;;) {
               if( !tfr.readChar( chChar ) ) {
                  nBytesLeft = 0;
                  break;
               }
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
               if( nBytesLeft >= nStartLength )
                  if( CUtil.regionMatches( strInputBytes, nBytesLeft - nStartLength, nBytesLeft, strStart, 0, nStartLength ) ) {
                     nBytesLeft = 0;
                     bFoundStart = true;
                     break;
                  }
            }
            if( !bFoundStart )
               break;
         }
         // Final Tag
         if( !strEnd.equals("") ) {
            // Read line
            boolean bFoundEnd = false;
            for(;;) {
               if( !tfr.readChar( chChar ) )
                  break;
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
               if( nBytesLeft >= nEndLength ) {
                  nStart = nBytesLeft - nEndLength;
                  if( CUtil.regionMatches( strInputBytes, nStart, nBytesLeft, strEnd, 0, nEndLength ) ) {
                     nBytesLeft = nStart;
                     bFoundEnd = true;
                     break;
                  }
               }
            }
            // No more lines
            if( !bFoundEnd && ( tfr.isAtEnd() || nBytesLeft == 0 ) )
               break;
         } else {
            boolean bFoundEnd = true;
            // Read specific buffer size
            for( nIndex=0; nIndex<nTotalColumnSize; nIndex++ ) {
               if( !tfr.readChar( chChar ) ) {
                  bFoundEnd = false;
                  break;
               }
               int nStart = nBytesLeft;
               nBytesLeft++;
               strInputBytes = CUtil.ensureCapacity( strInputBytes, nCurrentInputBytesLength, nBytesLeft );
               strInputBytes[nStart] = chChar.value;
            }
            if( !bFoundEnd )
               break;
         }
         // Terminate the record buffer
         strInputBytes[nBytesLeft] = 0;
         // Generate Columns...
         int nCount2 = 0;
         String strInput2;
         StringBuilder strValues;
         if( db.local && db.connectionType != CDadosCarregados.DatabaseType.SQLITE )
            strValues = new StringBuilder("Values('N',");
         else
            strValues = new StringBuilder("Values(");
         for( nIndex=0; nIndex<nReadColumns; nIndex++ ) {
            if( !strColumnSep.equals("") ) {
               // Extract using column separator
               int nFoundAt = -1;
               if( nCount2 >= 0 )
                  nFoundAt = CUtil.indexOf(strInputBytes,nCount2,nBytesLeft,strColumnSep,0);
               if( nFoundAt == -1 ) {
                  if( nCount2 >= 0 && nCount2 < nBytesLeft ) {
                     int nCopyLength = nBytesLeft - nCount2;
                     strInput2 = String.valueOf(strInputBytes,nCount2,nCopyLength);
                  } else
                     strInput2 = "";
                  nCount2 = -1;
               } else {
                  if( nCount2 >= 0 && nCount2 < nFoundAt )
                     strInput2 = String.valueOf(strInputBytes,nCount2,nFoundAt-nCount2);
                  else
                     strInput2 = "";
                  nCount2 = nFoundAt + strColumnSep.length();
               }
            } else {
               // Extract using column fixed width
               int nAddNum = nBytesLeft - nCount2;
               if( nColumnSize[nIndex] <= nAddNum )
                  nAddNum = nColumnSize[nIndex];
               strInput2 = String.valueOf(strInputBytes,nCount2,nAddNum);
               nCount2 += nAddNum;
            }
            if( !strColumnName[nIndex].equals("") ) {
               if( nColumnType[nIndex] == 1 ) {
                  // Trim input
                  if( bTrimWhitespaceOnCharColumn )
                     strInput2 = CUtil.trimSpaces(strInput2);
                  // Input data
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 2 ) {
                  // Input data
                  if( strInput2.equals("") ) {
                    strInput2 = "0";
                  } else {
                    // Parse number
                    if( bColumnTrailingSign[nIndex] ) {
                       // Parse Trailing signed number
                       strInput2 = strInput2.replace( strDecimalSep, "." );
                    } else {
                       // Add decimal point when necessary
                       if( nColumnDecimals[nIndex] > 0 )
                          strInput2 = CUtil.leftSubstring( strInput2, strInput2.length() - nColumnDecimals[nIndex] ) + "." + CUtil.rightSubstring( strInput2, nColumnDecimals[nIndex] );
                    }
                  }
               } else if( nColumnType[nIndex] == 3 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateByPattern( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 4 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateTimeByPattern( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               } else if( nColumnType[nIndex] == 5 ) {
                  // Input data
                  if( !strColumnParParams[nIndex].equals("") )
                     strInput2 = CUtil.parseDateTimeUtc( strInput2, strColumnParParams[nIndex] );
                  if( nColumnSize[nIndex] >= 0 )
                     strInput2 = CUtil.leftSubstring( strInput2, nColumnSize[nIndex] );
               }

               String strInput3 = strInput2.replace("'","''");

               if( ( nColumnParService[nIndex] == 2 || nColumnParService[nIndex] == 3 ) && isNumericLiteral(strInput2) )
                  strValues.append(strInput2.trim()).append(",");
               else
                  strValues.append("'").append(strInput3).append("',");
            }
         }
         // Generate keys
         for( nIndex=0; nIndex<nReadKeys; nIndex++ ) {
            strInput2 = evaluateText( strKeyValue[nIndex], getItemVars(command) );
            if( !strKeyColumnName[nIndex].equals("") ) {
               String strInput3 = strInput2.replace("'","''");
               if( nKeyType[nIndex] == 2 || nKeyType[nIndex] == 3 )
                  strValues.append(strInput3).append(",");
               else
                  strValues.append("'").append(strInput3).append("',");
            }
         }
         // Write Entry to database
         strValues.deleteCharAt(strValues.length() - 1);

         String strSQL2 = strSQLCommand + ") " + strValues.toString() + ")";

         boolean bResult = db.execute( strSQL2 );
         if( !bResult ) {
            if( bStopOnError ) {
               CDadosCarregados.setResult( getItemErrorState(command), db.errorCode, "Error inserting record into database!\r\n" + db.errorMessage + "\r\n" + strSQL2, "1.863", command.code );
               tfr.close2();
               if( db.local )
                  db.commitTransaction("K_INTERNAL_FileImportToTable");
               db.close();
               return;
            } else {
               bImportError = true;
               strErrorMessage += "Error inserting record into database!\r\n" + db.errorMessage + "\r\n" + strSQL2 + "\r\n\r\n";
               strExtraErrorInfo = "1.866";
            }
         }
         // Next record
         getItemVars(command).recordCount.value++;
      }

      // Close file
      tfr.close2();

      if( db.local ) {
         if( !db.commitTransaction("K_INTERNAL_FileImportToTable") ) {
            CDadosCarregados.setResult( getItemErrorState(command), -106, "Error commiting transaction!\r\n" + db.errorMessage, "1.865", command.code );
            db.close();
            return;
         }
      }
      db.close();

      if( !bImportError ) {
         // Delete source file?
         if( bDeleteSource ) {
            File f = new File(strFileName);
            if( !f.delete() ) {
               // Error deleting source file
               CDadosCarregados.setResult( getItemErrorState(command), -513, "Error deleting source file!", "1.1486", command.code );
               return;
            }
         }
         CDadosCarregados.clearResult( getItemErrorState(command) );
      } else {
         // Show Error Message
         CDadosCarregados.setResult( getItemErrorState(command), -103, strErrorMessage, strExtraErrorInfo, command.code );
      }
   }

   private static boolean isNumericLiteral( String value ) {
      return value != null && value.trim().matches( "[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" );
   }

   void exportTableToFile( ScriptCommand command ) {
      CMyToken cmd = new CMyToken( getItemName(command), tokenSeparator );

      // Output file name
      String strFileName = CUtil.toForwardSlashes( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Output format
      int nOutputFormat = CUtil.StringToInt( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) );
      // Sql command
      String strSQLCommand = evaluateText( cmd.GetNextToken(), getItemVars(command) );
      // Custom Parallel DBPRF
      String strCustomDBPRF = CUtil.extractBetween( "DBPRF(", cmd.GetNextToken(), ")" );
      // Start of record
      String strStart = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Row Separator
      String strRowSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Column Separator
      String strColumnSep = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Decimal Replacement
      String strDecimalReplacement = CUtil.unescapeControlChars( evaluateText( cmd.GetNextToken(), getItemVars(command) ) );
      // Output Columns
      String strOutputColumns = cmd.GetNextToken();
      // Replace existing file
      boolean bReplaceFile = ( CUtil.StringToLong( evaluateSimple( cmd.GetNextToken(), getItemVars(command) ) ) == 1 );
      // Custom project
      String strCustomPRJPRF = CUtil.extractBetween( "PRJ(", cmd.GetNextToken(), ")" );
      // Build Correct prj Name
      String strPRJ;
      if( !strCustomPRJPRF.equals("") ) {
         if( strCustomPRJPRF.equals(CDadosCarregados.serverPort) )
            strPRJ = "";
         else
            strPRJ = strCustomPRJPRF + ".";
      } else
         strPRJ = getItemPrefix(command);
      int nRowSeparatorLength = strRowSep.length();
      int nColumnSeparatorLength = strColumnSep.length();

      // Support utf16, utf8 and Ansi only
      if( nOutputFormat != 1 && nOutputFormat != 3 )
         nOutputFormat = 2;

      DatabaseConnection db = new DatabaseConnection();
      if( !db.loadConfigByTable( strPRJ, strCustomDBPRF, "", true ) ) {
         CDadosCarregados.setResult( getItemErrorState(command), db.errorCode, db.errorMessage, "1.868", command.code );
         return;
      }
      // Execute sql
      if( !db.execute( strSQLCommand ) ) {
         // Could not execute the sql
         CDadosCarregados.setResult( getItemErrorState(command), db.errorCode, "Error executing query!\r\n" + db.errorMessage + "\r\n" + strSQLCommand, "1.874", command.code );
         db.close();
         return;
      }
      // Open file
      boolean bFileExists = CUtil.fileExists( strFileName );
      if( bFileExists ) {
         if( bReplaceFile ) {
            // Delete old file
            File f = new File(strFileName);
            if( !f.delete() ) {
               // Error deleting old file
               CDadosCarregados.setResult( getItemErrorState(command), -513, "Error deleting old file!", "1.1485", command.code );
               db.close();
               return;
            }
            bFileExists = false;
         }
      }
      RandomAccessFile fos = null;
      try {
         fos = new RandomAccessFile(strFileName,"rws");
      } catch( Exception ex ) {
         CDadosCarregados.setResult( getItemErrorState(command), -503, "Error opening file!\r\n" + ex.getMessage(), "1.875", command.code );
         db.close();
         return;
      }
      if( nOutputFormat == 1 ) {
         if( !bFileExists ) {
            try {
               fos.writeChar( CUtil.swapCharBytes(0xFEFF) );
            } catch( Exception ex ) {
               try {
                  fos.close();
               } catch( Exception ex2 ) {
               }
               CDadosCarregados.setResult( getItemErrorState(command), -508, "Error writing unicode marker in file!\r\n" + ex.getMessage(), "1.876", command.code );
               db.close();
               return;
            }
         }
      }
      // Position at the end of the file
      try {
         if( bFileExists && !bReplaceFile ) {
            // Position at the end of the file
            if( fos.length() > 0L )
               fos.seek(fos.length());
         }
      } catch( Exception ex ) {
         try {
            fos.close();
         } catch( Exception ex2 ) {
         }
         CDadosCarregados.setResult( getItemErrorState(command), -508, "Error positioning at the end of the file!\r\n" + ex.getMessage(), "1.1635", command.code );
         db.close();
         return;
      }
      new StringHolder("");

      getItemVars(command).recordCount.value = db.getRowCount();
      // Get Records
      int nColumns;
      for( boolean bNextResult = db.moveFirst();bNextResult;bNextResult = db.moveNext() ) {
         nColumns = -1;
         // Output all columns
         CMyToken columnToken = new CMyToken( strOutputColumns, itemSeparator );
         String strTotalOutput = strStart;
         String strOutput = "";
         while( columnToken.HasTokens() ) {
            String tok = columnToken.GetNextToken();
            CMyToken tokens = new CMyToken( tok, pairSeparator );
            nColumns++;
            tokens.GetNextToken();  // Column Name
            // Get output props
            int nColumnDataType = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            int nColumnSize = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            boolean bNegativeNumberAsTrailingChar = ( CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) ) == 1 );
            int nDecimals = CUtil.StringToInt( evaluateSimple( tokens.GetNextToken(), getItemVars(command) ) );
            String strOutputParams = evaluateText( tokens.GetNextToken(), getItemVars(command) );
            // Format field
            strOutput = db.getColumn(nColumns);
            if( nColumnDataType == 3 ) {   // Date
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateByPattern( strOutput, strOutputParams );
            } else if( nColumnDataType == 4 ) {   // DateTime
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateTimeByPattern( strOutput, strOutputParams );
            } else if( nColumnDataType == 5 ) {   // DateTimeUTC
               if( !strOutputParams.equals("") )
                  strOutput = CUtil.formatDateTimeUtc( strOutput, strOutputParams );
            }
            if( nColumnDataType != 2 ) {
               if( nColumnSeparatorLength == 0 ) {
                  if( nColumnSize >= 0 ) {
                     strOutput = CUtil.leftSubstring( strOutput, nColumnSize );
                     while( strOutput.length() < nColumnSize )
                        strOutput += " ";
                  }
               } else {
                  if( nColumnSize >= 0 )
                     strOutput = CUtil.leftSubstring( strOutput, nColumnSize );
               }
            } else if( nColumnDataType == 2 ) {
               int nMaxDigits = nColumnSize;
               // Round if necessary
               if( nDecimals >= 0 ) {
                  if( nColumnSize <= 0 )
                     strOutput = CUtil.formatDecimal( CUtil.StringToDouble(strOutput), 20, nDecimals, true );
                  else
                     strOutput = CUtil.formatDecimal( CUtil.StringToDouble(strOutput), nColumnSize, nDecimals, true );
               }
               if( nColumnSeparatorLength <= 0 && nColumnSize >= 0 ) {
                  String strOutput3 = CUtil.rightSubstring( strOutput, nMaxDigits );
                  int nIndex;
                  boolean bHasDecimalPoint = false;
                  for( nIndex=0; nIndex<strOutput3.length(); nIndex++ )
                     if( strOutput3.charAt(nIndex) == '.' ) {
                        bHasDecimalPoint = true;
                        break;
                     }
                  if( bNegativeNumberAsTrailingChar )
                     strOutput = CUtil.padLeft( strOutput3, nColumnSize );
                  else {
                     if( bHasDecimalPoint )
                        nColumnSize++;
                     strOutput = CUtil.padLeft( strOutput3, nColumnSize );
                  }
               }
               if( bNegativeNumberAsTrailingChar ) {
                  // Number with trailing sign
                  if( !strDecimalReplacement.equals("") )
                     strOutput = strOutput.replace(".",strDecimalReplacement);
               } else {
                  // Unsigned number
                  strOutput = strOutput.replace(".","");
               }
            }
            if( nColumnSeparatorLength > 0 ) {
               if( nColumns > 0 )
                  strTotalOutput += strColumnSep;
            }
            strTotalOutput += strOutput;
         }
         if( nRowSeparatorLength > 0 )
            strTotalOutput += strRowSep;
         // Output line
         int nOutputLength = strTotalOutput.length();
         // Format output data
         if( nOutputFormat == 1 ) {   // UTF16
            try {
               fos.writeChars( CUtil.swapStringBytes(strTotalOutput) );
            } catch( Exception ex ) {
               CDadosCarregados.setResult( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.877", command.code );
               try {
                  fos.close();
               } catch( Exception ex2 ) {
               }
               db.close();
               return;
            }
         } else {
            if( nOutputFormat == 3 ) {   // UTF8
               try {
                  fos.write( CUtil.toUtf8Bytes(strTotalOutput) );
               } catch( Exception ex ) {
                  CDadosCarregados.setResult( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.1976", command.code );
                  try {
                     fos.close();
                  } catch( Exception ex2 ) {
                  }
                  db.close();
                  return;
               }
            } else {
               try {
                  fos.writeBytes( strTotalOutput );
               } catch( Exception ex ) {
                  CDadosCarregados.setResult( getItemErrorState(command), -508, "Error writing to file!\r\n" + strTotalOutput + "\r\n" + ex.getMessage(), "1.878", command.code );
                  try {
                     fos.close();
                  } catch( Exception ex2 ) {
                  }
                  db.close();
                  return;
               }
            }
         }
      }
      // Close database
      db.close();
      // Close file
      try {
         fos.close();
      } catch( Exception ex ) {
      }

      CUtil.scanMediaFile( form, strFileName );

      CDadosCarregados.clearResult( getItemErrorState(command) );
   }

/*
 * Runs script commands for a form: building and extending zip archives, extracting or listing zip
 * entries, reading and switching the interface language stored in the project database,
 * dispatching device utilities, and switching or querying mobile data, Bluetooth and Wifi. Each
 * handler splits the command's item name into arguments with CMyToken on tokenSeparator, evaluates
 * them with the command's variables through evaluateText or evaluateSimple, and then acts. Every
 * handler that completes sets an error or clears the result for the command's error state on
 * CDadosCarregados, so the script can test the outcome. Values meant for the script are written
 * back through form.SetTarget, and form also supplies system services and the application context.
 */
    // Copies every entry of an existing zip file, if there is one, into the new zip stream
    void appendExistingEntries(ZipOutputStream zipOutput, String zipFile) throws IOException {
        // With no existing archive nothing is carried over, and the new archive holds only the
        // files added by zipFiles.
        if (!new File(zipFile).exists()) {
            return;
        }
        byte[] buffer = new byte[1024];
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
        // getNextEntry positions the stream at the next entry's data, and read returns -1 at the
        // end of that entry, so the inner loop copies exactly one entry; only the name is carried
        // over, so the output stream's default compression applies and other metadata of the old
        // entry is not copied.
        for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
            String name = entry.getName();
            zipOutput.putNextEntry(new ZipEntry(name));
            while (true) {
                int read = zipInput.read(buffer);
                if (read <= 0) {
                    break;
                }
                zipOutput.write(buffer, 0, read);
            }
        }
        zipInput.close();
    }

    /**
     * Adds files to a zip while keeping its current entries, by writing a complete new archive to
     * zipFile + ".TMP" and replacing the original only after every step succeeded; the first
     * argument is the zip path, the second the file list. Every failure closes the temporary
     * archive where it can, deletes it, and leaves the original zip in place.
     */
    void zipFiles(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        String fileList = evaluateText(token.GetNextToken(), getItemVars(command));
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        String files = fileList.replace('\\', '/').replace('/', '/');
        ZipOutputStream zipOutput;
        try {
            // Writing to a separate temporary file lets appendExistingEntries still read the
            // original archive while the new one is built.
            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile + ".TMP")));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error creating zip file!\r\n" + e.getMessage(),
                    "1.1111", command.code);
            return;
        }
        try {
            // Old entries are written first, so they come before the newly added files; if a new
            // file has the same name as an old entry, putNextEntry throws a duplicate entry
            // ZipException and the whole command fails with -508.
            appendExistingEntries(zipOutput, zipFile);
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -514,
                    "Error trasnfering old files to new zip file!\r\n" + e.getMessage(), "1.1112", command.code);
            try {
                zipOutput.close();
            } catch (Exception ignored) {}
            new File(zipFile + ".TMP").delete();
            return;
        }
        // The files to add are separated by carriage returns
        CMyToken fileToken = new CMyToken(files, "\r");
        while (fileToken.HasTokens()) {
            String filePath = fileToken.GetNextToken();
            // Empty tokens, such as those produced by a trailing "\r" or by "\r\r", are skipped
            // rather than treated as a missing file.
            if (filePath.equals("")) {
                continue;
            }
            File file = new File(filePath);
            InputStream input = null;
            try {
                input = new FileInputStream(filePath);
                // Only the base name is stored, so "/a/x.txt" and "/b/x.txt" in one list would
                // both become "x.txt" and the second would fail as a duplicate entry.
                ZipEntry entry = new ZipEntry(file.getName());
                // 8 is ZipEntry.DEFLATED, so added files are compressed.
                entry.setMethod(8);
                zipOutput.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    zipOutput.write(buffer, 0, read);
                }
                // closeEntry finishes the compressed data of this entry before the next
                // putNextEntry.
                zipOutput.closeEntry();
                input.close();
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error adding file to zip!\r\n" + e.getMessage(),
                        "1.1113", command.code);
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {}
                }
                try {
                    zipOutput.close();
                } catch (Exception ignored) {}
                new File(zipFile + ".TMP").delete();
                return;
            }
        }
        try {
            // Closing writes the zip's central directory, so a failure here leaves an unusable
            // temporary archive, which is why it is deleted.
            zipOutput.close();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -504, "Error closing zip file!\r\n" + e.getMessage(),
                    "1.1114", command.code);
            new File(zipFile + ".TMP").delete();
            return;
        }
        // The old archive is removed first because File.renameTo does not reliably replace an
        // existing target on every platform.
        new File(zipFile).delete();
        if (!new File(zipFile + ".TMP").renameTo(new File(zipFile))) {
            CDadosCarregados.setResult(getItemErrorState(command), -514, "Error renaming zip file!", "1.1115", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Arguments are the zip path, a 1-based entry index, a name suffix and a destination. An index
     * above zero extracts the entry at that position, otherwise a non-empty suffix extracts the
     * first entry whose name ends with it, and in both cases the destination is the full output
     * file path; with neither, all file entries go into the destination folder.
     */
    void unzipFile(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        int entryIndex = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String entrySuffix = evaluateText(token.GetNextToken(), getItemVars(command));
        String destination = evaluateText(token.GetNextToken(), getItemVars(command));
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        String destinationPath = destination.replace('\\', '/').replace('/', '/');
        byte[] buffer = new byte[1024];
        ZipInputStream zipInput;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipFile));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening zip file!\r\n" + e.getMessage(),
                    "1.1116", command.code);
            return;
        }
        BufferedOutputStream output = null;
        try {
            ZipEntry entry = zipInput.getNextEntry();
            // Without an entry index or name suffix, every file entry is extracted into the destination folder
            boolean extractAll = entryIndex <= 0 && entrySuffix.equals("");
            int position = 0;
            for (; entry != null; entry = zipInput.getNextEntry()) {
                // The position counts every entry, directories included, so index 3 in [dir/,
                // dir/a, dir/b] selects dir/b.
                position++;
                String name = entry.getName();
                boolean matches = extractAll ? !entry.isDirectory()
                        : entryIndex <= 0 ? name.toUpperCase().endsWith(entrySuffix.toUpperCase()) : entryIndex == position;
                if (!matches) {
                    continue;
                }
                String target;
                if (extractAll) {
                    // The separator is '/' unless the name has backslashes and no slashes. For
                    // "sub/dir/file.csv" the last '/' is at 7, so the name becomes "file.csv"; for
                    // "sub\file.csv" the backslash is used instead.
                    int lastSeparator = name.lastIndexOf(name.indexOf('/') >= 0 || name.indexOf('\\') < 0 ? '/' : '\\');
                    if (lastSeparator >= 0) {
                        lastSeparator++;
                        name = CUtil.substringFrom(name, lastSeparator);
                    }
                    // Folder structure inside the archive is flattened, so two entries with the
                    // same base name in different folders write to the same file and the later one
                    // overwrites the earlier.
                    target = CUtil.toPathWithSeparator(destinationPath, false) + name;
                } else {
                    target = destinationPath;
                }
                // FileOutputStream creates or truncates the target but does not create missing
                // folders, so the destination folder must already exist.
                output = new BufferedOutputStream(new FileOutputStream(target));
                while (true) {
                    // On a ZipInputStream, read stops at the end of the current entry, so only
                    // this entry's data is written.
                    int read = zipInput.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.close();
                // Clearing the reference means the cleanup after the catch only closes a stream
                // that is still open.
                output = null;
                CUtil.scanMediaFile(form, target);
                // The index and suffix modes stop at the first matching entry and report success
                // straight away.
                if (!extractAll) {
                    zipInput.close();
                    CDadosCarregados.clearResult(getItemErrorState(command));
                    return;
                }
            }
            zipInput.close();
            // Reaching the end in a single-entry mode means nothing matched, giving -509; in
            // extract-all mode an archive with no file entries still succeeds.
            if (extractAll) {
                CDadosCarregados.clearResult(getItemErrorState(command));
            } else {
                CDadosCarregados.setResult(getItemErrorState(command), -509, "Error unzipping file! File not found!",
                        "1.1117", command.code);
            }
            return;
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -507, "Error unzipping file!\r\n" + e.getMessage(),
                    "1.1118", command.code);
        }
        // Reached only after an exception, so streams left open by the failed step are closed
        // here.
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {}
        }
        try {
            zipInput.close();
        } catch (Exception ignored) {}
    }

    /**
     * Arguments are the zip path, the target for the names, the target for the count and a
     * separator. The two targets are not evaluated: they name where SetTarget writes. All entries
     * are listed, directories included.
     */
    void listZipEntries(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String zipPath = evaluateText(token.GetNextToken(), getItemVars(command));
        String namesTarget = token.GetNextToken();
        String countTarget = token.GetNextToken();
        // The separator passes through CUtil.decodeEscapes, and an empty result falls back to a
        // carriage return, the same separator zipFiles expects in its file list.
        String separator = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(command)));
        if (separator.equals("")) {
            separator = "\r";
        }
        String zipFile = zipPath.replace('\\', '/').replace('/', '/');
        ZipInputStream zipInput;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipFile));
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening zip file!\r\n" + e.getMessage(),
                    "1.1119", command.code);
            return;
        }
        try {
            ZipEntry entry = zipInput.getNextEntry();
            String names = "";
            int count = 0;
            for (; entry != null; entry = zipInput.getNextEntry()) {
                // The first name gets no leading separator: entries a, b/ and b/c with "," give
                // "a,b/,b/c" and a count of 3, while an empty archive gives "" and 0.
                names = ++count == 1 ? entry.getName() : names + separator + entry.getName();
            }
            zipInput.close();
            form.SetTarget(namesTarget, names, true, true, getItemVars(command));
            form.SetTarget(countTarget, CUtil.intToString(count), true, false, getItemVars(command));
            CDadosCarregados.clearResult(getItemErrorState(command));
            return;
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading ZIP file!\r\n" + e.getMessage(),
                    "1.1725", command.code);
            try {
                zipInput.close();
            } catch (Exception ignored) {}
            return;
        }
    }

    /**
     * Reads the DEF_LANG value from MFTER in the main database and writes it to the single target
     * argument; with no such row the script receives "0".
     */
    void readDefaultLanguage(ScriptCommand command) {
        String target = new CMyToken(getItemName(command), tokenSeparator).GetNextToken();
        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!query.executeSql("Select TERVAL From MFTER Where TERPAR='DEF_LANG'")) {
            CDadosCarregados.setResult(getItemErrorState(command), -103,
                    "Error reading default language ID!\r\n" + query.lastError, "1.927", command.code);
            // Results are freed on the error path as well as after success.
            query.freeResults();
            return;
        }
        query.moveFirst();
        String languageId = !query.isAtEnd() ? query.getString(0) : "0";
        form.SetTarget(target, languageId, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
        query.freeResults();
    }

    /**
     * Copies the label texts of one language from MFLBL into the label columns of MFPAG, MFPGD,
     * MFPTD, MFPGR and MFPLN, first in the main database and then in each database named in
     * CDadosCarregados.tableNames. It all runs in one named transaction, and on success DEF_LANG
     * is saved and the language ID becomes the new default.
     */
    void setLanguage(ScriptCommand command) {
        String languageId = evaluateSimple(new CMyToken(getItemName(command), tokenSeparator).GetNextToken(),
                getItemVars(command));
        long languageNumber = CUtil.StringToLong(languageId);
        // Only the numeric value goes into the SQL statements
        languageId = languageNumber <= 0L ? "1" : String.valueOf(languageNumber);
        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        SqliteResultSet update = new SqliteResultSet(CDadosCarregados.mainDb);
        // Every failure path below rolls back this same transaction name, so no database is left
        // half translated.
        if (!query.beginTransaction("_ZK_SetLanguage_KZ_")) {
            CDadosCarregados.setResult(getItemErrorState(command), -105,
                    "Error initializing transaction!\r\n" + query.lastError, "1.918", command.code);
            query.freeResults();
            update.freeResults();
            return;
        }
        // The project database comes first, then every database named in the list, used as a table prefix
        CMyToken databases = new CMyToken(CDadosCarregados.tableNames, ";");
        String nextDatabase;
        // The loop condition runs the first select, the form labels (no control, LBLIDC<=0, and no
        // plane, LBLPLN<0), with the current prefix; if it fails the loop ends and the -415 error
        // after the loop is reported. The prefix is "" first, then "name." for each listed
        // database.
        for (String prefix = ""; query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ From " + prefix + "MFLBL Where LBLIDL="
                + languageId + " And LBLIDJ>0 And LBLIDC<=0 And LBLPLN<0"); prefix = nextDatabase + ".") {
            query.moveFirst();
            while (!query.isAtEnd()) {
                // Doubling single quotes keeps the label inside the SQL string literal, so
                // "O'Neil" is written as 'O''Neil'; LBLFLD names the column to update and LBLIDJ
                // selects the form row.
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPAG Set " + query.getString(1) + "='" + label
                        + "' Where PAGIDJ=" + query.getString(2))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating form labels!\r\n" + update.lastError, "1.920", command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Control labels: rows with a control (LBLIDC>0) that belong to neither a table column
            // nor a fixed value, written to MFPGD by form and control.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR<=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.921", command.code);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPGD Set " + query.getString(1) + "='" + label
                        + "' Where PGDIDJ=" + query.getString(2) + " And PGDIDC=" + query.getString(3))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating control labels!\r\n" + update.lastError, "1.922", command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Table column labels (LBLPTD>0) are written to MFPTD, matched by control ID and
            // column order (PTDORD) rather than by form.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPTD From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD>0 And LBLPGR<=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.923", command.code);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPTD Set " + query.getString(1) + "='" + label
                        + "' Where PTDIDC=" + query.getString(3) + " And PTDORD=" + query.getString(4))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating table columns labels!\r\n" + update.lastError, "1.924", command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Fixed value labels (LBLPGR>0) are written to MFPGR by form, control and position.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLIDC, LBLPGR From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLIDC>0 And LBLPTD<=0 And LBLPGR>0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.925", command.code);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPGR Set " + query.getString(1) + "='" + label
                        + "' Where PGRIDJ=" + query.getString(2) + " And PGRIDC=" + query.getString(3)
                        + " And PGRPOS=" + query.getString(4))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating control fixed values labels!\r\n" + update.lastError, "1.926",
                            command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // Plane titles (LBLPLN>=0) are written to MFPLN, where PLNIDV is matched against
            // LBLPLN.
            if (!query.executeSql("Select LBLVAL, LBLFLD, LBLIDJ, LBLPLN From " + prefix + "MFLBL Where LBLIDL="
                    + languageId + " And LBLIDJ>0 And LBLPLN>=0")) {
                CDadosCarregados.setResult(getItemErrorState(command), -415,
                        "Error reading database language labels!\r\n" + query.lastError, "1.2108", command.code);
                query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                query.freeResults();
                update.freeResults();
                return;
            }
            query.moveFirst();
            while (!query.isAtEnd()) {
                String label = query.getString(0).replace("'", "''");
                if (!update.executeSql("Update " + prefix + "MFPLN Set " + query.getString(1) + "='" + label
                        + "' Where PLNIDJ=" + query.getString(2) + " And PLNIDV=" + query.getString(3))) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating planes titles!\r\n" + update.lastError, "1.2109", command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                query.moveNext();
            }
            // The code treats an empty token as the end of the list: with tableNames "DBA;DBB" the
            // prefixes are "", "DBA." and "DBB.", and then the commit below runs.
            nextDatabase = databases.GetNextToken();
            if (nextDatabase.length() == 0) {
                // DEF_LANG is saved inside the same transaction and only after every database was
                // updated, so readDefaultLanguage sees the new ID only together with the committed
                // labels.
                if (!CUtil.saveMainTableValue(query, "DEF_LANG", languageId, false)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -103,
                            "Error updating default language ID!\r\n" + query.lastError, "1.927", command.code);
                    query.rollbackTransaction("_ZK_SetLanguage_KZ_");
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                // After the named commit, a plain commit and a new exclusive transaction follow,
                // so a successful call returns with the project database inside a fresh exclusive
                // transaction.
                if (!query.commitTransaction("_ZK_SetLanguage_KZ_")) {
                    CDadosCarregados.setResult(getItemErrorState(command), -106,
                            "Error commiting transaction!\r\n" + query.lastError, "1.928", command.code);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                if (!query.commitTransaction()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -106,
                            "Error commiting transaction!\r\n" + query.lastError, "1.929", command.code);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                if (!query.beginExclusiveTransaction()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -105,
                            "Error initializing exclusive transaction on project database!\r\n" + query.lastError,
                            "1.930", command.code);
                    query.freeResults();
                    update.freeResults();
                    return;
                }
                CDadosCarregados.gpsStatus = languageId;
                CDadosCarregados.clearResult(getItemErrorState(command));
                query.freeResults();
                update.freeResults();
                return;
            }
        }
        // Reached only when the first select of an iteration fails.
        CDadosCarregados.setResult(getItemErrorState(command), -415,
                "Error reading database language labels!\r\n" + query.lastError, "1.919", command.code);
        query.rollbackTransaction("_ZK_SetLanguage_KZ_");
        query.freeResults();
        update.freeResults();
    }

    /**
     * The whole item name is evaluated as one number, and values 1 to 5 each call a different
     * CUtil routine with the form; any other value does nothing and neither sets nor clears the
     * error state.
     */
    void runUtility(ScriptCommand command) {
        int action = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));
        if (action == 1) {
            CUtil.rebootDevice(form);
        } else if (action == 2) {
            CUtil.probePowerManagerA(form);
        } else if (action == 3) {
            CUtil.reserveContext(form);
        } else if (action == 4) {
            CUtil.probePowerManagerB(form);
        } else if (action == 5) {
            CUtil.probePowerManagerC(form);
        }
    }

    // Target 1 is mobile data, 2 is Bluetooth, anything else is Wifi; a state of 1 enables it
    void setConnectivity(ScriptCommand command) {
        // Arguments are the connection to change and the wanted state; any state other than 1
        // disables it.
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int target = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int state = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        if (target == 1) {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager telephonyManager = (TelephonyManager) form.getSystemService("phone");
            if (telephonyManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Telephony service!", "1.1063",
                        command.code);
                return;
            }
            try {
                // Mobile data is switched through reflection: the non-public getITelephony method
                // of the TelephonyManager returns an internal telephony object, whose
                // enableDataConnectivity or disableDataConnectivity method is then called. If
                // either method is missing or denied, the catch below reports -1.
                Method getTelephony = Class.forName(telephonyManager.getClass().getName())
                        .getDeclaredMethod("getITelephony");
                getTelephony.setAccessible(true);
                Object telephony = getTelephony.invoke(telephonyManager);
                // The method is looked up on the runtime class of the returned object, not on a
                // declared interface.
                Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
                Method connectivityMethod;
                if (state == 1) {
                    connectivityMethod = telephonyClass.getDeclaredMethod("enableDataConnectivity");
                } else {
                    connectivityMethod = telephonyClass.getDeclaredMethod("disableDataConnectivity");
                }
                connectivityMethod.setAccessible(true);
                connectivityMethod.invoke(telephony);
            } catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error changing MobileData state!", "1.1064",
                        command.code);
                return;
            }
        } else if (target == 2) {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Bluetooth Adapter instance!",
                        "1.1065", command.code);
                return;
            }
            if (state == 1) {
                // enable and disable return true when the change was started; the adapter finishes
                // it in the background, so the state may not have changed yet when the result is
                // cleared.
                if (!bluetoothAdapter.enable()) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Error enabling Bluetooth!", "1.1066",
                            command.code);
                    return;
                }
            } else if (!bluetoothAdapter.disable()) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error disabling Bluetooth!", "1.1067",
                        command.code);
                return;
            }
        } else {
            // "wifi" is the value of Context.WIFI_SERVICE, requested from the application context.
            WifiManager wifiManager = (WifiManager) form.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Wifi service!", "1.1068",
                        command.code);
                return;
            }
            if (!wifiManager.setWifiEnabled(state == 1)) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error changing Wifi state!", "1.1726",
                        command.code);
                return;
            }
        }
        // Reached only when the selected branch succeeded; every failure returns earlier with -1.
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    // Writes "1" when the connection is enabled and "2" otherwise
    void getConnectivityState(ScriptCommand command) {
        // Arguments are the connection to query (1 mobile data, 2 Bluetooth, anything else Wifi)
        // and the target that receives the state.
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int source = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String target = token.GetNextToken();
        // state stays "2" unless a branch finds the connection enabled.
        String enabledValue = "1";
        String state = "2";
        if (source == 1) {
            TelephonyManager telephonyManager = (TelephonyManager) form.getSystemService("phone");
            if (telephonyManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Telephony service!", "1.1069",
                        command.code);
                return;
            }
            // 2 is TelephonyManager.DATA_CONNECTED, so mobile data reads "1" only while a data
            // connection is up, not merely when it is allowed.
            if (telephonyManager.getDataState() != 2) {
                enabledValue = "2";
            }
            state = enabledValue;
        } else if (source != 2) {
            WifiManager wifiManager = (WifiManager) form.getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Wifi service!", "1.1071",
                        command.code);
                return;
            }
            if (wifiManager.isWifiEnabled()) {
                state = enabledValue;
            }
        } else {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving Bluetooth Adapter instance!",
                        "1.1070", command.code);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                enabledValue = "2";
            }
            state = enabledValue;
        }
        // The target is written only when the needed service or adapter was found; otherwise the
        // method returned with an error first.
        form.SetTarget(target, state, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Resets the shared kConfigSettings in CDadosCarregados whatever id is passed.
     */
    void releaseResources(int id) {
        CDadosCarregados.kConfigSettings.releaseAll();
    }

/*
 * Runs individual script commands for a form: attaching and detaching SQLite databases, hashing
 * files or text, screen orientation, display and touch queries, Wi-Fi and network details, and
 * file transfers through a sync engine. Each command method splits its item's name into positional
 * tokens with tokenSeparator, then evaluates text and numeric arguments against the item's
 * variables. Tokens that name output variables are kept unevaluated and written back through
 * form.SetTarget. Methods that can fail record a negative code and message with
 * CDadosCarregados.setResult and return at once; on success they call clearResult, so the error
 * state always reflects the latest command.
 */
    /**
     * Tokens are, in order: profile name, alias, file path, password and project. An empty profile
     * name attaches a file directly to the remote database by alias; otherwise the named
     * connection profile is read from the MFODB table in the main database and attached through
     * CDadosCarregados.attachDatabase.
     */
    void connectSqlite(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String dbName, dbAlias, dbPath, dbPwd, projectsTable, sProjectNum;
        SqliteResultSet dbQuery;
        dbName=vars.GetNextToken();
        dbAlias=evaluateText(vars.GetNextToken(),getItemVars(item));
        dbPath=evaluateText(vars.GetNextToken(),getItemVars(item));
        dbPwd=vars.GetNextToken();
        // A token such as "PRJ(5)" yields "5" and a table prefix of "5."; if the number equals
        // CDadosCarregados.serverPort the prefix is empty, and with no PRJ token the item's own
        // prefix is used.
        sProjectNum=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");

        if(!sProjectNum.equals(""))
        {
            if(sProjectNum.equals(CDadosCarregados.serverPort))
            {
                projectsTable="";
            }
            else
            {
                projectsTable=sProjectNum+".";
            }
        }
        else
        {
            projectsTable=getItemPrefix(item);
        }

        // Only the direct-attach path decrypts the password, with lastHost as key, and then
        // evaluates it. The profile path instead turns "DBPRF(3)" into the profile id "3", with an
        // empty result falling back to "0".
        if(dbName.equals(""))
        {
            dbPwd=evaluateText(CUtil.decryptText(dbPwd, CDadosCarregados.lastHost, true),getItemVars(item));
        }
        else
        {
            sProjectNum=CUtil.extractBetween("DBPRF(", dbName, ")");
            sProjectNum=evaluateSimple(sProjectNum,getItemVars(item));
            if(sProjectNum.equals(""))
            {
                sProjectNum="0";
            }
        }
        dbPath=CUtil.toForwardSlashes(dbPath);

        // Direct attach needs both an alias and a file path; either one missing ends with code -6
        // before the database is touched.
        if(dbName.equals(""))
        {
            if(dbAlias.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error connecting to SQLite Database\r\nNo database name specified!",
                    "1.1074", item.code);
                return;
            }
            if(dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error connecting to SQLite Database\r\nNo database file specified!",
                    "1.1075", item.code);
                return;
            }
            dbQuery=new SqliteResultSet(CDadosCarregados.remoteDb);

            // Without a password the statement has no KEY clause, e.g. alias X and path a.db give:
            // Attach Database "a.db" As X.
            if(dbPwd.equals(""))
                dbName="Attach Database \"" + dbPath +  "\" As " + dbAlias;
            else
                if(CUtil.leftSubstring(dbPwd,4).equals("MSS:"))
                {
                    String s;
                    // A password starting "MSS:" is checked as an admin password for the file,
                    // using the text after the prefix. A non-empty return is an error message, and
                    // on success the shared CDadosCarregados.databaseKey is attached instead of
                    // the typed password.
                    s=CDadosCarregados.verifyMssAdminPassword(dbPath, CUtil.substringFrom(dbPwd,4));
                    if(!s.equals(""))
                    {
                        CDadosCarregados.setResult(getItemErrorState(item), -109,s, "1.1076",
                            item.code);
                        dbQuery.freeResults();
                        return;
                    }
                    dbName="Attach Database \"" + dbPath + "\" As " + dbAlias + " KEY '" + CDadosCarregados.databaseKey + "'";
                }
                else
                    dbName="Attach Database \"" + dbPath + "\" As " + dbAlias + " KEY '" + dbPwd + "'";

            // The result set is closed on every exit from here on, whether the attach succeeds or
            // fails.
            if(!dbQuery.executeSql(dbName))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -101,"Error connecting to SQLite Database\r\nError attaching database \"" +
                    dbAlias + "\" with file \"" + dbPath + "\"!" + "\r\n" + dbQuery.lastError,
                    "1.1077", item.code);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }
        else
        {
            dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
            // With prefix "5." and profile 3 this runs against 5.MFODB with ODBIDP=3; only the
            // first row is used.
            if(!dbQuery.executeSql("Select ODBODB, ODBDBN, ODBPTH, ODBOPW From " + projectsTable + "MFODB Where ODBIDP=" + sProjectNum))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -401,"Error connecting to SQLite Database\r\n" +
                    "Error reading connection profile!" + "\r\n" + dbQuery.lastError,
                    "1.1078", item.code);
                dbQuery.freeResults();
                return;
            }
            dbQuery.moveFirst();
            if(dbQuery.isAtEnd())
            {
                CDadosCarregados.setResult(getItemErrorState(item), -402,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile was not found!",
                    "1.1079", item.code);
                dbQuery.freeResults();
                return;
            }
            // A non-empty first column marks a profile that is not native SQLite access, so it is
            // refused. The name and file columns must both be non-empty.
            if(!dbQuery.getString(0).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile is not a SQLite native access!",
                    "1.1080", item.code);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(1).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile does not have a database name configured!",
                    "1.1081", item.code);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(2).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error connecting to SQLite Database" +
                    "!\r\nThe specified database connection profile does not have a database file configured!",
                    "1.1082", item.code);
                dbQuery.freeResults();
                return;
            }
            // The stored password is decrypted with lastHost before use. attachDatabase returns an
            // empty string on success and error text otherwise, which becomes the -101 message.
            dbPwd=CUtil.decryptText(dbQuery.getString(3), CDadosCarregados.lastHost, true);
            dbPath=CDadosCarregados.attachDatabase(dbQuery.getString(1), dbQuery.getString(2), dbPwd);

            if(!dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -101,"Error connecting to SQLite Database\r\n" + dbPath,"1.1083", item.code);
                dbQuery.freeResults();
                return;
            }

            dbQuery.freeResults();
        }

        // Reached only when every check passed, so the error state is cleared.
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Mirrors connectSqlite: with no profile name it detaches the alias from the remote database.
     * Otherwise it looks up the profile and detaches by the profile's database name; no path,
     * password or file is needed.
     */
    void disconnectSqlite(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String dbName,dbAlias, dbPath, projectsTable, sProjectNum;
        SqliteResultSet dbQuery;
        dbName=vars.GetNextToken();
        dbAlias=evaluateText(vars.GetNextToken(),getItemVars(item));

        // Same project-prefix rule as connectSqlite: PRJ equal to serverPort gives no prefix,
        // another number gives "n.", and no token gives the item prefix.
        sProjectNum=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sProjectNum.equals(""))
        {
            if(sProjectNum.equals(CDadosCarregados.serverPort))
            {
                projectsTable="";
            }
            else
            {
                projectsTable=sProjectNum+".";
            }
        }
        else
        {
            projectsTable=getItemPrefix(item);
        }

        // The direct branch never reads the profile id, so "0" is only a placeholder; the profile
        // branch takes it from DBPRF(...) and also defaults to "0".
        if(dbName.equals(""))
        {
            sProjectNum="0";
        }
        else
        {
            sProjectNum=CUtil.extractBetween("DBPRF(", dbName, ")");
            sProjectNum=evaluateSimple(sProjectNum,getItemVars(item));
            if(sProjectNum.equals(""))
            {
                sProjectNum="0";
            }
        }

        if(dbName.equals(""))
        {
            if(dbAlias.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -6,"Error disconnecting from SQLite Database\r\nNo database name specified!",
                        "1.1084", item.code);
                return;
            }
            // The alias is placed straight into the DETACH statement; a failure is reported with
            // code -102 and SQLite's last error.
            dbQuery=new SqliteResultSet(CDadosCarregados.remoteDb);
            if(!dbQuery.executeSql("Detach Database " + dbAlias))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -102,"Error disconnecting from SQLite Database\r\nError detaching database \"" +
                        dbAlias + "\"!" + "\r\n" + dbQuery.lastError,
                        "1.1085", item.code);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }
        else
        {
            dbQuery=new SqliteResultSet(CDadosCarregados.mainDb);
            if(!dbQuery.executeSql("Select ODBODB, ODBDBN From " + projectsTable + "MFODB Where ODBIDP=" + sProjectNum))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -401,"Error disconnecting from SQLite Database!\r\n" + dbQuery.lastError,
                        "1.1086", item.code);
                dbQuery.freeResults();
                return;
            }
            dbQuery.moveFirst();
            if(dbQuery.isAtEnd())
            {
                CDadosCarregados.setResult(getItemErrorState(item), -402,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile was not found!",
                        "1.1087", item.code);
                dbQuery.freeResults();
                return;
            }
            if(!dbQuery.getString(0).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile is not a SQLite native access!",
                        "1.1088", item.code);
                dbQuery.freeResults();
                return;
            }
            if(dbQuery.getString(1).equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -110,"Error disconnecting from SQLite Database" +
                        "!\r\nThe specified database connection profile does not have a database name configured!",
                        "1.1089", item.code);
                dbQuery.freeResults();
                return;
            }
            // detachDatabase follows the same convention as attachDatabase: an empty string means
            // success, and any other text is the error message.
            dbPath=CDadosCarregados.detachDatabase(dbQuery.getString(1));
            if(!dbPath.equals(""))
            {
                CDadosCarregados.setResult(getItemErrorState(item), -102,"Error disconnecting from SQLite Database\r\n" + dbPath,
                        "1.1090", item.code);
                dbQuery.freeResults();
                return;
            }
            dbQuery.freeResults();
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Computes a hex digest of either a file or a literal string and stores it in the target
     * variable. nAction selects the algorithm: 1 CRC32, 2 MD5, 3 SHA-256, 4 HMAC-SHA256 with
     * cipherKey, 5 cipher checksum with cipherKey and cipherKeySize. Any other action yields an
     * empty string.
     */
    void readFileToTarget(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        int nValue, nAction, bom;
        int cipherKeySize;
        String filename,targetVar,cipherKey,  s;
        byte[] data;
        // Numeric arguments go through evaluateSimple and StringToInt, while the file name or text
        // and the key go through evaluateText. The target token stays a raw variable name.
        nAction=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        nValue=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bom=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        filename=evaluateText(vars.GetNextToken(),getItemVars(item));
        targetVar=vars.GetNextToken();

        cipherKey=evaluateText(vars.GetNextToken(),getItemVars(item));
        cipherKeySize=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));

        // nValue 1 treats the fourth argument as a path; any other value hashes that argument's
        // text itself.
        if(nValue==1)
        {
            //  Hash from file
            filename=filename.replace('\\','/').replace('/','/');
            if(nAction==1)
            {
                s=CUtil.crc32OfFile(filename);
            }
            else
                if(nAction==2)
                {
                    s=CUtil.md5OfFile(filename);
                }
                else
                    if(nAction==3)
                    {
                        s=CUtil.sha256OfFile(filename);
                    }
                    else
                    if(nAction==4)
                    {
                        s=CUtil.hmacSha256OfFile(filename, cipherKey);
                    }
                else
                    if(nAction==5)
                    {
                        s=CUtil.cipherFileChecksumHex(filename, cipherKey, cipherKeySize);
                    }
                else
                    s="";
        }
        else
        {   //  Hash from string
            // With bom 1 the text is prefixed with U+FEFF and encoded little-endian, so "A" hashes
            // as FF FE 41 00. Otherwise CUtil.stringToCharBytes is used.
            if(bom==1)
                data=CUtil.stringToUtf16LeBytes(String.valueOf(((char)0xFEFF))+filename);
            else
                data=CUtil.stringToCharBytes(filename);
            // A null encoding is replaced by an empty array, so the digest of empty input is
            // produced instead of a null dereference.
            if(data==null)
                data=new byte[0];
            if(nAction==1)
            {
                s=CUtil.crc32Hex(data,data.length);
            }
            else
                if(nAction==2)
                {
                    s=CUtil.md5Hex(data,data.length);
                }
                else
                    if(nAction==3)
                    {
                        s=CUtil.sha256Hex(data,data.length);
                    }
                else
                    if(nAction==4)
                    {
                        s=CUtil.hmacSha256Hex(data,data.length, cipherKey);
                    }
            else
                    if(nAction==5)
                    {
                        s=CUtil.cipherChecksumHex(data,data.length, cipherKey, cipherKeySize);
                    }
                else
                    s="";
        }
        // No error state is set or cleared here; an unknown action silently writes an empty
        // string.
        form.SetTarget(targetVar,s,true,true,getItemVars(item));
    }

    /**
     * Orientation must be changed on the handler's thread, so the work is wrapped in a Refreshable
     * and the caller blocks until it has run.
     */
    void setScreenOrientation(final ScriptCommand item)
    {
        Refreshable r=new Refreshable()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void refresh()
            {
                int value;
                Display display;
                String sVar = getItemName(item);
                // The item name itself is the single numeric argument: 2, 3 and 4 select specific
                // orientations, and any other value selects the default.
                value=CUtil.StringToInt(evaluateSimple(sVar,getItemVars(item)));
                try
                {
                    display   = form.getWindowManager().getDefaultDisplay();
                    // Two mappings exist, depending on whether CDadosCarregados.menuState is below
                    // runnableCounter. In this one, 2 gives Android's landscape (0), 3 reverse
                    // portrait (9), 4 reverse landscape (8), and the default is portrait (1).
                    if(CDadosCarregados.menuState<CDadosCarregados.runnableCounter)
                    {
                        if(value==2)
                        {
                            form.setRequestedOrientation(0);
                        }
                        else
                          if(value==3)
                          {
                              form.setRequestedOrientation(9);
                          }
                          else
                            if(value==4)
                            {
                                form.setRequestedOrientation(8);
                            }
                          else
                              form.setRequestedOrientation(1);
                    }
                    else
                    {
                        // The mapping is swapped: 2 gives portrait, 3 reverse landscape, 4 reverse
                        // portrait, and the default is landscape.
                        if(value==2)
                        {
                            form.setRequestedOrientation(1);
                        }
                        else
                          if(value==3)
                          {
                              form.setRequestedOrientation(8);
                          }
                          else
                            if(value==4)
                            {
                                form.setRequestedOrientation(9);
                            }
                          else
                              form.setRequestedOrientation(0);
                    }
                }
                catch(Exception e)
                {
                }
            }
        };
        // Any exception inside refresh is swallowed, so the command never reports failure.
        CUtil.runOnHandlerAndWait(true, handler, r);
    }

    /**
     * Writes the default display's width and height in pixels into the first two target variables.
     * Display.getWidth and getHeight are the deprecated Android calls.
     */
    void getDisplaySize(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        Display display ;
        int width;
        int height;
        String widthVar, heightVar, xdpiVar, ydpiVar, densityVar;

        widthVar=vars.GetNextToken();
        heightVar=vars.GetNextToken();
        xdpiVar=vars.GetNextToken();
        ydpiVar=vars.GetNextToken();
        densityVar=vars.GetNextToken();

        display   = form.getWindowManager().getDefaultDisplay();
        width=display.getWidth();
        height=display.getHeight();

        form.SetTarget(widthVar,CUtil.intToString(width),true,false,getItemVars(item));
        form.SetTarget(heightVar,CUtil.intToString(height),true,false,getItemVars(item));
        form.SetTarget(xdpiVar,CUtil.intToString(CDadosCarregados.selectedIndex),true,false,getItemVars(item));
        form.SetTarget(ydpiVar,CUtil.intToString(CDadosCarregados.statusBarHeight),true,false,getItemVars(item));

    }

    /**
     * Converts the last recorded raw touch into form coordinates. The main view's screen origin is
     * subtracted first, then each axis is scaled with screenToForm (1 for x, 2 for y). For
     * example, raw (300,500) with the view at (0,80) becomes (300,420) before scaling.
     */
    void getTouchPosition(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        int left, top;
        String xVar, yVar;
        left=0;
        top=0;
        xVar=vars.GetNextToken();
        yVar=vars.GetNextToken();
        // With no touch recorded yet, both outputs are 0.
        if(CDadosCarregados.lastMotionEvent!=null)
        {
            left=(int)CDadosCarregados.lastMotionEvent.getRawX();
            top=(int)CDadosCarregados.lastMotionEvent.getRawY();
            int[] location={0,0};
            form.controls2.layout.getLocationOnScreen(location);
            left-=location[0];
            top-=location[1];
            left=form.fromPixels(left,1);
            top=form.fromPixels(top,2);
        }
        else
        {
            left=0;
            top=0;
        }
        form.SetTarget(xVar,CUtil.intToString(left),true,false,getItemVars(item));
        form.SetTarget(yVar,CUtil.intToString(top),true,false,getItemVars(item));

    }

    /**
     * Reads the current Wi-Fi RSSI in dBm and maps it to a 0–5 bar level. A missing service or any
     * exception sets code -1 and returns before any target is written.
     */
    @SuppressWarnings("deprecation")
	void getWifiSignal(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String rssiVar, powerVar;
        rssiVar=vars.GetNextToken();
        powerVar=vars.GetNextToken();

        int dBm=0;
        int power=0;
        try
        {
            WifiManager  wifiManager = (WifiManager) form.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if(wifiManager==null)
            {
                CDadosCarregados.setResult(getItemErrorState(item), -1, "Error retrieving Wifi service!",
                    "1.1391", item.code);
                return;
            }
            WifiInfo info =wifiManager.getConnectionInfo();
            dBm=info.getRssi();
        }
        catch(Exception e)
        {
            CDadosCarregados.setResult(getItemErrorState(item), -1, "Error retrieving Wifi service information!\r\n" + CUtil.exceptionText(e),
                "1.1392", item.code);
            return;
        }
        WifiManager.calculateSignalLevel(dBm,6);    //  Get power between 0 and 5
        // Thresholds are open-ended on the low side: -85 gives 1, -81 gives 2, -75 gives 2, -70
        // gives 3, -60 gives 4 and -50 gives 5. Anything below -90, or 0 and above, gives 0.
        if(dBm>=-90)
        {
            if(dBm<-81)
                power=1;
            else
            if(dBm<-71)
                power=2;
            else
            if(dBm<-67)
                power=3;
            else
            if(dBm<-57)
                power=4;
            else
            if(dBm<0)
                power=5;
            else
                power=0;
        }
        else
            power=0;
        form.SetTarget(rssiVar,CUtil.intToString(dBm),true,false,getItemVars(item));
        form.SetTarget(powerVar,CUtil.intToString(power),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Builds two parallel delimited lists, one entry per network interface: an IP address and a
     * colon-separated hardware address. It also writes the interface count.
     */
    void getNetworkAddresses(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String macs,names,countVar, delimiter;
        macs=vars.GetNextToken();
        names=vars.GetNextToken();
        countVar=vars.GetNextToken();
        // Escape sequences in the delimiter are unescaped first; an empty delimiter falls back to
        // a carriage return.
        delimiter=CUtil.unescapeControlChars(evaluateText(vars.GetNextToken(),getItemVars(item)));
        if(delimiter.equals(""))
            delimiter="\r";
        String sMac="";
        String sName="";
        String sTmp;
        String sHw;
        int count=0;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                sTmp="";
                // Stops at the first IPv4 address; if an interface has none, the last address
                // enumerated (IPv6) is kept, and an interface with no addresses contributes an
                // empty entry.
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    sTmp = inetAddress.getHostAddress().toString();
                    if(InetAddressUtils.isIPv4Address(sTmp))
                        break;

                }
                // A failure reading one interface's hardware address leaves that entry empty
                // instead of aborting the whole list.
                try
                {sHw=CUtil.bytesToHex(intf.getHardwareAddress(),":");}
                catch(Exception ex)
                {sHw="";}
                // The delimiter goes before every entry except the first, so two interfaces with
                // "," give "a,b" and both lists always have count entries.
                if(count>0)
                {
                    sName += delimiter;
                    sMac += delimiter;
                }
                sName += sTmp;
                sMac += sHw;
                count++;
            }
        }
        catch(Exception ex)
        {
            CDadosCarregados.setResult(getItemErrorState(item), -5,"Error retrieving network interfaces list!\r\n" + ex.getMessage(),
                "1.1492", item.code); 
            return;
        }
        // Any failure while enumerating interfaces returns earlier with code -5, so no target is
        // written with a partial list.
        form.SetTarget(macs,sMac,true,true,getItemVars(item));
        form.SetTarget(names,sName,true,true,getItemVars(item));
        form.SetTarget(countVar,CUtil.intToString(count),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Uploads a local file to a remote path through a ProjectTransfer configured from the SYN(...) sync
     * name. Tokens are, in order: sync, source, destination, action, logError, cancel flag and
     * project.
     */
    void copyFile(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, sPathOrig, sPathDest, sUser;
        int action, logError, bCancel;
        ProjectTransfer engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        sPathDest=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bCancel=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        // Here the PRJ value becomes a user or table prefix: serverPort gives "", another value
        // gains a trailing ".", and an absent token uses the item prefix.
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        if(sPathOrig.equals(""))
        {
            CDadosCarregados.setResult(getItemErrorState(item), -6, "Source file name is empty!",
                "1.792", item.code);
            return;
        }
        // Only the source is converted to forward slashes; the destination keeps its separators.
        sPathOrig=CUtil.toForwardSlashes(sPathOrig);
        File f=new File(sPathOrig);
        // A destination ending in a backslash is treated as a folder, and the source file name is
        // appended, e.g. "C:/a/b.txt" to "srv\" gives "srv\b.txt".
        if(sPathDest.endsWith("\\"))
        {
            sPathDest+=f.getName();
        }
        // The engine gets the sync name and an initial cancelled flag before the transfer; on
        // failure its code and message are reported, with its error location appended after ";".
        engine=new ProjectTransfer(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(bCancel==1);
        if(!engine.uploadFile(sPathOrig,sPathDest,action,(logError==1),sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.793" +";" + engine.errorLocation, item.code);
        }
        else
        {
            CDadosCarregados.clearResult(getItemErrorState(item));
        }
    }

    /**
     * Downloads a remote file to a local path, with the same token layout and prefix rules as
     * copyFile.
     */
    void copyFileToFolder(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, sPathOrig, sPathDest, sUser;
        int action, logError, bCancel;
        ProjectTransfer engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        sPathDest=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        bCancel=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        if(sPathOrig.equals(""))
        {
            CDadosCarregados.setResult(getItemErrorState(item), -6, "Source file name is empty!",
                "1.794", item.code);
            return;
        }
        // The destination is normalised to forward slashes, so a folder is recognised by a
        // trailing "/".
        sPathDest=CUtil.toForwardSlashes(sPathDest);
        // The file name is the part of the source after its last backslash, e.g. "dir\x.txt" into
        // "/sdcard/" gives "/sdcard/x.txt"; a source with no backslash is appended whole.
        if(sPathDest.endsWith("/"))
        {
            int n=sPathOrig.lastIndexOf("\\");
            if(n<0)
                sPathDest+=sPathOrig;
            else
                sPathDest+=CUtil.substringFrom(sPathOrig,n+1);
        }

        engine=new ProjectTransfer(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(bCancel==1);
        if(!engine.downloadFile(sPathOrig,sPathDest,action,(logError==1),sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.795" +";" + engine.errorLocation, item.code);
        }
        else
        {
            // After a successful download the file is passed to CUtil.scanMediaFile with the form,
            // before the error state is cleared.
            CUtil.scanMediaFile(form, sPathDest);
            CDadosCarregados.clearResult(getItemErrorState(item));
        }
    }

    /**
     * Lists remote files matching a pattern through a ProjectTransfer and writes the delimited list and
     * the count into optional target variables.
     */
    void findFiles(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName,sPathOrig, fileList, sFileCount, delimiter, sUser;
        int action, logError;
        ProjectTransfer engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        sPathOrig=evaluateText(vars.GetNextToken(),getItemVars(item));
        action=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        fileList=vars.GetNextToken();
        sFileCount=vars.GetNextToken();
        delimiter=CUtil.unescapeControlChars(evaluateText(vars.GetNextToken(),getItemVars(item)));
        if(delimiter.equals(""))
        {
            delimiter="\r";
        }

        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));
        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");
        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        // An empty path lists "*.*", and a path ending in a backslash gets "*.*" appended, e.g.
        // "docs\" becomes "docs\*.*".
        if(sPathOrig.equals(""))
        {
            sPathOrig="*.*";
        }
        else
        {
         if(sPathOrig.endsWith("\\"))
            {
                sPathOrig += "*.*";
            }
        }

        engine=new ProjectTransfer(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(logError==1);
        // listFiles fills these holders with the listing text and the number of entries; a false
        // return is reported with the engine's error details.
        StringHolder result = new StringHolder("");
        IntHolder nCount=new IntHolder(0);
        if(!engine.queryRows(sPathOrig,(action==1),result,nCount,
                      sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                            "1.796" +";" + engine.errorLocation, item.code);
            return;
        }
        // Every "*" in the returned listing is replaced by the delimiter, which defaults to a
        // carriage return when empty.
        result.value=result.value.replace("*", delimiter);
        // Either output may be left blank in the command, and a blank target is simply not
        // written.
        if(!fileList.equals(""))
            form.SetTarget(fileList,result.value,true,true,getItemVars(item));
        if(!sFileCount.equals(""))
        {
            form.SetTarget(sFileCount,CUtil.intToString(nCount.value),true,false,getItemVars(item));
        }
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Asks a ProjectTransfer whether its configured remote item exists and stores "1" or "0" in the
     * target variable. A failed check reports the engine's error and leaves the target untouched.
     */
    void checkPathExists(ScriptCommand item)
    {
        CMyToken vars=new CMyToken(getItemName(item),tokenSeparator);
        String sName, fileExists, sUser;
        int logError;
        ProjectTransfer engine;
        sName=CUtil.extractBetween("SYN(", vars.GetNextToken(), ")");

        fileExists=vars.GetNextToken();
        logError=CUtil.StringToInt(evaluateSimple(vars.GetNextToken(),getItemVars(item)));

        sUser=CUtil.extractBetween("PRJ(",vars.GetNextToken(), ")");

        if(!sUser.equals(""))
        {
            if(sUser.equals(CDadosCarregados.serverPort))
            {
                sUser="";
            }
            else
                sUser += ".";
        }
        else
        {
            sUser=getItemPrefix(item);
        }

        engine=new ProjectTransfer(form,handler);
        engine.syncNumber=sName;
        engine.cancelled=(logError==1);
        BooleanFlag bResult = new BooleanFlag(false);
        if(!engine.checkExists(bResult, sUser))
        {
            CDadosCarregados.setResult(getItemErrorState(item), engine.errorCode, engine.errorMessage,
                "1.1097" +";" + engine.errorLocation, item.code);
            return;
        }
        form.SetTarget(fileExists,(bResult.enabled?"1":"0"),true,false,getItemVars(item));
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

/*
 * Runs synchronization script commands: each method splits the command's item name on the field
 * separator into positional arguments, evaluates some of them against the item's variables, and
 * resolves a table prefix from an optional projection. The engine methods then create a ProjectTransfer
 * sharing this object's form and handler, call one receive, write or apply operation, and copy its
 * out-holders into form targets. The application methods instead read one MFSYN configuration row
 * and pass its columns to a ServerConnection to start, list or terminate a remote application.
 * Every path ends by clearing the item's error state on success or setting it with a code, message
 * and location on failure.
 */
  /**
   * Separator used to split every command's argument string, so no single argument can contain it;
   * it is the same value as the loaded-data field separator.
   */
  static final String fieldTokenSeparator = CDadosCarregados.fieldSeparator;

  /**
   * Arguments in order: sync number, structure target, string-data target, int-data target,
   * record-count target, row separator, cancellable flag, projection. The received structure and
   * data go to the four targets, and the item's error state reflects whether receiveData
   * succeeded.
   */
  void retrieveSyncTargets(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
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
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    // A fresh engine per command, so no engine state carries over between commands; only form and
    // handler are shared.
    ProjectTransfer engine = new ProjectTransfer(form,handler);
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
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1098"+engine.errorLocation,command.code);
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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The table name is decoded with the shared decode key before being evaluated against the
    // item's variables.
    String TableName = evaluateText(CUtil.decryptText(token.GetNextToken(),CDadosCarregados.lastHost, true),getItemVars(command));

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
      if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    ProjectTransfer engine = new ProjectTransfer(form,handler);
    engine.syncNumber = SynNumber;
    // Always set to true for this command, unlike retrieveSyncTargets where the script chooses.
    engine.cancelled = true;

    StringHolder sourcedata = new StringHolder("");
    IntHolder records = new IntHolder(0);

    if (!engine.receiveTable(TableName,sourcedata,records,ProjSel))
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1447;"+engine.errorLocation,command.code);
      // Returning here leaves the error state just set and skips the success-clearing at the end.
      return;
      }

    // Here the field separator, not "\r", is what gets replaced, so with the default separator
    // each separator in the table data becomes "\r".
    sourcedata.value = sourcedata.value.replace(String.valueOf(fieldTokenSeparator), RowSeparator);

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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // Decoded with the shared key and then evaluated, the same treatment the table name gets in
    // retrieveSyncSingleTarget.
    String Additional = evaluateText(CUtil.decryptText(token.GetNextToken(),CDadosCarregados.lastHost, true),getItemVars(command));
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
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    ProjectTransfer engine = new ProjectTransfer(form,handler);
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
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1448;"+engine.errorLocation,command.code);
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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);

    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The setting name is decoded with the shared key before evaluation; the value is only
    // evaluated.
    String SettingName = evaluateText(CUtil.decryptText(token.GetNextToken(),CDadosCarregados.lastHost, true),getItemVars(command));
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
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    ProjectTransfer engine = new ProjectTransfer(form,handler);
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
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1449;"+engine.errorLocation,command.code);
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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String SourceName = evaluateText(CUtil.decryptText(token.GetNextToken(),CDadosCarregados.lastHost, true),getItemVars(command));
    String DefaultData = evaluateText(token.GetNextToken(),getItemVars(command));
    String KeyItemName = token.GetNextToken();
    String ScriptItemName = token.GetNextToken();
    String RecordsOut = token.GetNextToken();
    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {
      if (ProjSel.equals(CDadosCarregados.serverPort))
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

    ProjectTransfer engine = new ProjectTransfer(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;
    IntHolder records = new IntHolder(0);

    // The default data is passed along with the query; only the record count comes back through a
    // holder.
    if (!engine.receiveString(SourceName,DefaultData,type,QueryString,records,ProjSel)) 
      {
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.1450;"+engine.errorLocation,command.code);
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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String expParameters = evaluateText(token.GetNextToken(),getItemVars(command));
    String expValues = evaluateText(token.GetNextToken(),getItemVars(command));

    // Direction is evaluated, parsed to an int and passed to applyParameters as is.
    int Direction = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));
    CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.serverPort))
         ProjSel = "";
       else
          ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    ProjectTransfer engine = new ProjectTransfer(form,handler);
    engine.syncNumber = SynNumber;
    engine.cancelled = true;

    // Success and failure both go through this single if/else, so there is no early return.
    if (!engine.applyParameters(expParameters,expValues,Direction,ProjSel))
      CDadosCarregados.setResult(getItemErrorState(command),engine.errorCode,engine.errorMessage,"1.600;"+engine.errorLocation,command.code);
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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String Options = evaluateText(token.GetNextToken(),getItemVars(command));
    String Instances = evaluateText(token.GetNextToken(),getItemVars(command));

    int WaitToEnd = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));
    int Timeout = CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String StringOut = token.GetNextToken();

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
    // The fourteen columns are read back by position, so getString(0) to getString(13) follow this
    // select list, SYNTIP to SYNENC. The table is qualified with the projection prefix, and the
    // sync number is appended to the query text.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      // On a query error the query is closed here, because the common close at the end is skipped
      // by the return.
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.590",command.code);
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
      String encryptkey = CUtil.decryptText(q.getString(12),CDadosCarregados.lastHost, true);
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
                                CUtil.StringToInt(CDadosCarregados.terminalNumber),
                                CDadosCarregados.terminalId,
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
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error executing application!\r\n"+Output.value,"1.592",command.code);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.591",command.code);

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
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String Filter = evaluateText(token.GetNextToken(),getItemVars(command));

    String StringOut = token.GetNextToken();

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
    // Same column list and positional reads as in startSyncApplication; only the error locations
    // differ.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.596",command.code);
      q.freeResults();
      return;
      }
    if (q.moveNext())
      {
      String BaudRate = CUtil.StringToInt(q.getString(3)) == 2? "EVEN" : CUtil.StringToInt(q.getString(3)) == 3?"ODD":"NONE";
      int BytesLength = CUtil.StringToInt(q.getString(4)) == 1?7:8;
      String encryptkey = CUtil.decryptText(q.getString(12),CDadosCarregados.lastHost, true);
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
                                CUtil.StringToInt(CDadosCarregados.terminalNumber),
                                CDadosCarregados.terminalId,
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
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error listing running applications!\r\n"+Output.value,"1.598",command.code);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.597",command.code);

    q.freeResults();
    }

  /**
   * Arguments in order: sync number, instance id, one further evaluated number, projection. The
   * configuration row is read and the given instance is terminated, with only the error state
   * reporting the outcome.
   */
  void terminateSyncApplication(ScriptCommand command)
    {
    CMyToken token = new CMyToken(getItemName(command),fieldTokenSeparator);
    String SynNumber = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    String InstanceID = evaluateText(token.GetNextToken(),getItemVars(command));

    CUtil.StringToLong(evaluateSimple(token.GetNextToken(),getItemVars(command)));

    String ProjSel = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    //an explicit projection gives the table prefix, none falls back to the item's own prefix
    if (!ProjSel.equals(""))
      {if (ProjSel.equals(CDadosCarregados.serverPort))
        ProjSel = "";
      else
        ProjSel = ProjSel+".";
      }
    else
      ProjSel = getItemPrefix(command);

    //read the synchronization configuration
    SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
    // Same configuration query as the two methods above; on failure the query is closed before
    // returning.
    if (!q.executeSql("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + ProjSel + "MFSYN Where SYNNUM = " + SynNumber))
      {
      CDadosCarregados.setResult(getItemErrorState(command),-403,"Error reading synchronization configuration!","1.593",command.code);
      q.freeResults();
      return;
      }

    if (q.moveNext())
      {
      String BaudRate = CUtil.StringToInt(q.getString(3)) == 2? "EVEN" : CUtil.StringToInt(q.getString(3)) == 3?"ODD":"NONE";
      int BytesLength = CUtil.StringToInt(q.getString(4)) == 1?7:8;
      String encryptkey = CUtil.decryptText(q.getString(12),CDadosCarregados.lastHost, true);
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
                                CUtil.StringToInt(CDadosCarregados.terminalNumber),
                                CDadosCarregados.terminalId,
                                InstanceID,
                                Output
                                );
      // Success writes no target here; the output text is used only to build the failure message.
      if (result==0)
        CDadosCarregados.clearResult(getItemErrorState(command));
      else
        CDadosCarregados.setResult(getItemErrorState(command),-206,CUtil.intToString(result)+":Error terminating application!\r\n"+Output.value,"1.595",command.code);
      }
    else
      CDadosCarregados.setResult(getItemErrorState(command),-404,"Synchronization configuration not found on the data base!","1.594",command.code);

    q.freeResults();
    }

/*
 * Reads an HTTP request description from a script command's item string, evaluates each field
 * against the command's variables, and then sends the request one of two ways. If a sync number is
 * given, the request goes to a ProjectTransfer. Otherwise it is run directly with an Apache HttpClient,
 * optionally with a PKCS12 client certificate and certificate or key pinning. Both ways produce a
 * body, a header block, a status code and a reason, which are written to form targets. The
 * command's error state is then set or cleared from the outcome.
 */
    /**
     * Sends an HTTP request.
     */
    void sendHttpRequest(ScriptCommand sc) {

        int port;
        String host, path;

        // Fields are consumed strictly in order from this one tokenizer: host, path, port, send
        // mode, user, password, method, headers, body, data target, sync, sync action, headers
        // target, status target, reason target, raise flag, timeout, custom client flag, project,
        // certificate path, certificate password, pinned certificates, pinned keys. Moving or
        // removing any GetNextToken call shifts every later field.
        CMyToken token = new CMyToken(getItemName(sc), tokenSeparator);
        String url = token.GetNextToken();
        boolean https = false;

        host = evaluateText(url, getItemVars(sc));

        path = evaluateText(token.GetNextToken(), getItemVars(sc));
        // A port of 0 means none was given and is replaced by a scheme default just below.
        port = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        
        // Determines whether we're using HTTPS:
        // If it starts with https:// we consider HTTPS.
        // If no port was specified, set the default port depending on whether it's HTTP or HTTPS.
        if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
            https = true;

            if (port == 0) {
                port = 443;
            }
        } else if (port == 0) {
            port = 80;
        }

        int sendDataMode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String username = evaluateText(token.GetNextToken(), getItemVars(sc));
        // The password is held encrypted in the item string and is decrypted with
        // CDadosCarregados.lastHost before variable evaluation; the certificate password below is
        // handled the same way.
        String plainTextPassword = evaluateText(CUtil.decryptText(token.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(sc));
        int method = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String headers = evaluateText(token.GetNextToken(), getItemVars(sc));
        String sentData = evaluateText(token.GetNextToken(), getItemVars(sc));
        
        // A trailing CRLF is trimmed because the header loop stops at the first empty field, so an
        // appended Accept line after a blank line would otherwise be dropped.
        if (headers.endsWith("\r\n")) {
        	headers = CUtil.leftSubstring(headers, headers.length() - 2);
        }

        // Target fields are taken raw, without evaluation, because they name destinations for
        // SetTarget rather than values.
        String targetData = token.GetNextToken();
        // Sync number
        int syncNumber = CUtil.StringToInt(CUtil.extractBetween("SYN(", token.GetNextToken(), ")"));
        int syncAction = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String targetHeaders = token.GetNextToken();
        String targetStatusCode = token.GetNextToken();
        String targetReason = token.GetNextToken();
        // Flags like this one are true only when the evaluated value is exactly 1.
        boolean raiseOnError = CUtil.StringToLong(evaluateSimple(token.GetNextToken(), getItemVars(sc))) == 1;
        int timeout = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        boolean useCustomHttpClient = CUtil.StringToLong(evaluateSimple(token.GetNextToken(), getItemVars(sc))) == 1;
        // The field has the form PRJ(name); the resulting prefix is passed only to the sync
        // engine.
        String sPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String targetPrefix;

        // Project
        if (sPrj.equals("")) {
            // An empty project uses the command's own prefix, one equal to
            // CDadosCarregados.serverPort uses no prefix, and any other name becomes "name." so
            // "PRJ(Sales)" gives "Sales.".
            targetPrefix = getItemPrefix(sc);
        } else if (sPrj.equals(CDadosCarregados.serverPort)) {
            targetPrefix = "";
        } else {
            targetPrefix = sPrj + ".";
        }

        String certPath = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(sc)));

        String certPassword = evaluateText(CUtil.decryptText(token.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(sc));

        // Fingerprints are normalised by removing colons and uppercasing, so "ab:cd" becomes
        // "ABCD".
        String pinnedCerts = evaluateText(token.GetNextToken(), getItemVars(sc)).replace(":", "").toUpperCase();
        String pinnedKeys = evaluateText(token.GetNextToken(), getItemVars(sc)).replace(":", "").toUpperCase();

        // If we're using TLS, set the appropriate flag.
        if (!pinnedCerts.equals("") || !pinnedKeys.equals("")) {
            https = true;
        }

        String responseData = "";
        String responseHeaders = "";
        int statusCode;
        String reason;
        
        // Gets the method.
        String sMethod;

        // Numeric codes map to verbs; any unlisted value, including 0 and 1, falls through to GET,
        // and -2 clears the error state and returns without sending anything.
        if (method == 2) {
            sMethod = "POST";
        } else if (method == 3) {
            sMethod = "PUT";
        } else if (method == 4) {
        	sMethod = "DELETE";
        } else if (method == 5) {
        	sMethod = "PATCH";
        } else if (method == 6) {
        	sMethod = "HEAD";
        } else if (method == 7) {
        	sMethod = "CONNECT";
        } else if (method == 8) {
        	sMethod = "OPTIONS";
        } else if (method == 9) {
        	sMethod = "TRACE";
        } else if (method == -2) {
        	CDadosCarregados.clearResult(getItemErrorState(sc));
        	return;
        } else {
            sMethod = "GET";
        }

        // CONNECT is not supported.
        if (method == 7) {
        	// CONNECT is rejected here, before any certificate loading or network work.
        	CDadosCarregados.setResult(getItemErrorState(sc), -10, "HTTP CONNECT request is not support in this Kalipso client!", "1.2129", sc.code);
        	return;
        }
        
        // Removes http / https:// if they are included in the host.
        if (CUtil.leftSubstring(host, 7).equalsIgnoreCase("http://")) {
            // The scheme is stripped so host, port and path can be composed; whether HTTPS applies
            // was already decided above.
            host = CUtil.substringFrom(host, 7);
        } else if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
            host = CUtil.substringFrom(host, 8);
        }

        // Removes final bar from host.
        if (CUtil.rightSubstring(host, 1).equals("/")) {
            host = CUtil.leftSubstring(host, host.length() - 1);
        }

        // Removes the initial bar from path, if present.
        if (CUtil.leftSubstring(path, 1).equals("/")) {
            path = CUtil.substringFrom(path, 1);
        }

        // Builds the complete URL.
        String finalUrl;
        // Only port 80 is left out of the URL; for example host "h", port 443 and path "a" give
        // "h:443/a", while port 80 gives "h/a".
        if (port == 80) {
            finalUrl = host + "/" + path;
        } else {
            finalUrl = host + ":" + CUtil.intToString(port) + "/" + path;
        }

        // Sync?
        if (syncNumber > 0) {
            // Sends the request to the sync engine.
            String sHost = host;

            // Removes http / https:// from host.
            if (CUtil.leftSubstring(sHost, 7).equalsIgnoreCase("http://")) {
                sHost = CUtil.substringFrom(sHost, 7);
            } else if (CUtil.leftSubstring(sHost, 8).equalsIgnoreCase("https://")) {
                sHost = CUtil.substringFrom(sHost, 8);
            }

            // The engine takes the sync number as text, and a sync action of 1 marks it as
            // cancelled.
            ProjectTransfer engine = new ProjectTransfer(form, handler);
            engine.syncNumber = CUtil.intToString(syncNumber);
            engine.cancelled = (syncAction == 1);

            // Holders that receive the response.
            StringHolder dataHolder = new StringHolder("");
            StringHolder headersHolder = new StringHolder("");
            IntHolder statusHolder = new IntHolder(0);
            StringHolder reasonHolder = new StringHolder("");

            // The send mode is remapped for the engine: 2 stays 2, 3 becomes 0, 4 becomes 3, and
            // every other value, including 1 and 5, becomes 1.
            if (!engine.sendUpdateCommand(sHost, path, port, username, plainTextPassword, sMethod, headers, sentData,
            		sendDataMode == 2 ? 2 : (sendDataMode == 3 ? 0 : (sendDataMode == 4 ? 3 : 1)),
            							  https, timeout, dataHolder, headersHolder, statusHolder, reasonHolder, targetPrefix)) {
                // On failure the engine's own code and message are recorded, and its error
                // location is appended after a fixed prefix.
                CDadosCarregados.setResult(getItemErrorState(sc), engine.errorCode, engine.errorMessage, "1.917;" + engine.errorLocation, sc.code);
                return;
            }

            // The holders were filled by the engine and are copied out so both paths share the
            // target-setting code below.
            responseData = dataHolder.value;
            responseHeaders = headersHolder.value;
            statusCode = statusHolder.value;
            reason = reasonHolder.value;
        } else {        	

            HttpEntity entity;

            String sChave = certPassword;

            // The keystore is loaded once here only to check the path and password, so a bad
            // certificate ends the command with an error before any client is built.
            if (!certPath.equals("")) {
                KeyStore keyStore;
                FileInputStream fis;
                
                // Checks whether the certificate can be read at all.
                try {
                    keyStore = KeyStore.getInstance("PKCS12");
                    fis = new FileInputStream(certPath);
                    try { keyStore.load(fis, sChave.toCharArray()); } finally { fis.close(); }
                } catch (Exception e) {
                	CDadosCarregados.setResult(getItemErrorState(sc), -507, "Error loading client certificate!\r\n" + e.getMessage(), "1.2336", sc.code);
                	return;
                }
            }

            // If it already starts with http:// or https://, don't add any.
            if (!CUtil.leftSubstring(finalUrl, 7).equalsIgnoreCase("http://") && !CUtil.leftSubstring(finalUrl, 8).equalsIgnoreCase("https://")) {
                // Adds the https:// protocol if needed.
                if (https) {
                    finalUrl = "https://" + finalUrl;
                } else {
                    finalUrl = "http://" + finalUrl;
                }
            }

            // Creates the HTTP client.
            HttpClient client;

            SSLSocketFactory sslSocketFactory = null;

            // A zero timeout keeps the library default; otherwise it becomes the socket read
            // timeout in milliseconds, for either client type.
            if (useCustomHttpClient) {
                if (timeout == 0) {
                    client = new PinnedHttpClient(form, certPath, certPassword, pinnedCerts, pinnedKeys);
                } else {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, timeout);
                    client = new PinnedHttpClient(form, certPath, certPassword, pinnedCerts, pinnedKeys, params);
                }
            } else {
                if (timeout == 0) {
                    client = new DefaultHttpClient();
                } else {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, timeout);
                    client = new DefaultHttpClient(params);
                }

                // The ssl socket factory is necessary for pinning or adding a client certificate.

                if (!certPath.equals("")) {
                    KeyStore keyStore;
                    FileInputStream fis;

                    // Loads the certificate.
                    try {
                        keyStore = KeyStore.getInstance("PKCS12");
                        fis = new FileInputStream(certPath);
                        try { keyStore.load(fis, sChave.toCharArray()); } finally { fis.close(); }

                        sslSocketFactory = new SSLSocketFactory(keyStore, sChave);
                        Scheme sch = new Scheme("https", sslSocketFactory, 443);

                        client.getConnectionManager().getSchemeRegistry().register(sch);
                    } catch (Exception e1) {
                        // Errors are ignored here.
                    }
                }

                // Pinned certificates?
                if (!pinnedCerts.equals("") || !pinnedKeys.equals("")) {
                    // If we loaded the ssl socket factory for a client certificate, use that one rather than the standard.
                    if (sslSocketFactory == null) {
                        // Without a client certificate, the registry's existing https factory is
                        // reused so pinning still applies.
                        sslSocketFactory = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
                    }

                    // Sets a specific host name verifier on the SSLSocketFactory that provides the pinned certificates' hashes.
                    sslSocketFactory.setHostnameVerifier(new PinningHostnameVerifier(sslSocketFactory.getHostnameVerifier(), pinnedCerts, pinnedKeys));
                }
            }

            // The request method.
            HttpUriRequest httpRequest;

            // Pipe characters are percent-encoded for the request URI.
            finalUrl = finalUrl.replace("|", "%7C");

            try {
	            if (method == 2) {
	                httpRequest = new HttpPost(finalUrl);
	            } else if (method == 3) {
	                httpRequest = new HttpPut(finalUrl);
	            } else if (method == 4) {
	            	// A DELETE with a body needs HttpDeleteWithBody, because the library's
	            	// HttpDelete cannot carry an entity.
	            	if (sentData.length() > 0) {
	            		httpRequest = new HttpDeleteWithBody(finalUrl);
	            	} else {
	            		httpRequest = new HttpDelete(finalUrl);
	            	}
	            } else if (method == 5) {
	                httpRequest = new HttpPatch(finalUrl);
	            } else if (method == 6) {
	                httpRequest = new HttpHead(finalUrl);
	            } else if (method == 7) {
	                httpRequest = new HttpPost(finalUrl);
	            } else if (method == 8) {
	                httpRequest = new HttpOptions(finalUrl);
	            } else if (method == 9) {
	                httpRequest = new HttpTrace(finalUrl);
	            } else {
	                httpRequest = new HttpGet(finalUrl);
	            }
            } catch (Exception e) {
            	CDadosCarregados.setResult(getItemErrorState(sc), -1901, "Error creating request!\r\n" + e.getMessage(), "1.912", sc.code);
            	return;
            }

            // Adds the user-supplied headers.
            // Makes sure that the Accept: header exists.
            if (headers.equals("")) {
                headers = "Accept: */*";
            } else if (headers.toUpperCase().indexOf("ACCEPT:") < 0) {
                headers = headers + "\r\n" + "Accept: */*";
            }

            if (!headers.equals("")) {
                int i = 0;

                // Headers are split on CRLF and each is parsed as a raw "Name: value" line;
                // setHeader replaces earlier headers of the same name, so for duplicates the last
                // one wins.
                String header = CUtil.fieldAtString(headers, i, "\r\n");
                while (!header.equals("")) {

                    // Sets the header on the request.
                    CharArrayBuffer charBuffer = new CharArrayBuffer(header.length());
                    charBuffer.append(header);
                    httpRequest.setHeader(new BufferedHeader(charBuffer));

                    ++i;
                    header = CUtil.fieldAtString(headers, i, "\r\n");
                }
            }

            // A User-Agent is added only in debug logging mode, and only when the user supplied
            // none.
            if (CDadosCarregados.debugLog) {
                if (headers.toUpperCase().indexOf("USER-AGENT:") < 0) {
                    httpRequest.setHeader("User-Agent", "Kalipso");
                }
            }

            // Sets the credentials, if needed.
            if (!username.equals("") || !plainTextPassword.equals("")) {
                CredentialsProvider cp = new BasicCredentialsProvider();

                String domain = "";

                // The part before the backslash becomes the user and the part after it becomes the
                // domain, so "name\dom" gives user "name" and domain "dom".
                if (username.contains("\\")) {
                    String user = CUtil.substringBefore(username, "\\");
                    domain = CUtil.substringAfter(username, "\\");

                    username = user;
                }

                // NT credentials are offered for any host and realm, with an empty workstation
                // name.
                cp.setCredentials(AuthScope.ANY, new NTCredentials(username, plainTextPassword, "", domain));
                ((DefaultHttpClient) client).setCredentialsProvider(cp);
            }

            // Adds the user-supplied data, if needed.
            if (method == 2 || method == 3 || (method == 4 && sentData.length() > 0) || method == 5 || method == 7) {
                // The send mode picks the body encoding: 2 is UTF-7, 3 is Latin-1, 4 is a
                // StringEntity with the library's default charset, 5 uses stringToCharBytes, and
                // anything else is UTF-8. The response is decoded using the same mode.
                if (sendDataMode == 2) {
                    entity = new ByteArrayEntity(CUtil.toUtf7Bytes(sentData));
                } else if (sendDataMode == 3) {
                    entity = new ByteArrayEntity(CUtil.toLatin1Bytes(sentData));
                } else if (sendDataMode == 4) {
                    try {
                        entity = new StringEntity(sentData);
                    } catch (UnsupportedEncodingException e) {
                    	CDadosCarregados.setResult(getItemErrorState(sc), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.913", sc.code);
                    	return;
                    }
                } else if (sendDataMode == 5) {
                    entity = new ByteArrayEntity(CUtil.stringToCharBytes(sentData));
                } else {
                    entity = new ByteArrayEntity(CUtil.toUtf8Bytes(sentData));
                }

                // The cast follows the request class chosen for the same method code above.
                if (method == 2) {
                    ((HttpPost) httpRequest).setEntity(entity);
                } else if (method == 3) {
                    ((HttpPut) httpRequest).setEntity(entity);
                } else if (method == 4) {
                	((HttpDeleteWithBody) httpRequest).setEntity(entity);
                } else if (method == 5) {
                    ((HttpPatch) httpRequest).setEntity(entity);
                } else if (method == 7) {
                    ((HttpPost) httpRequest).setEntity(entity);
                }
            }

            HttpResponse response;

            try {
                // When the response has no entity, responseData stays as the empty string.
                response = client.execute(httpRequest);
                entity = response.getEntity();

                if (entity != null) {
                    if (sendDataMode == 2) {
                        responseData = CUtil.decodeBytesWithCharset(EntityUtils.toByteArray(entity), "UTF-7");
                    } else if (sendDataMode == 3) {
                        responseData = CUtil.decodeBytesWithCharset(EntityUtils.toByteArray(entity), "ISO-8859-1");
                    } else if (sendDataMode == 4) {
                    	byte entityBytes[] = EntityUtils.toByteArray(entity);
                        // In mode 4 the response bytes are decoded as UTF-16LE over the whole
                        // array.
                        responseData = CUtil.decodeUtf16LeRange(entityBytes, 0, entityBytes.length);
                    } else if (sendDataMode == 5) {
                        byte entityBytes[] = EntityUtils.toByteArray(entity);
                        responseData = CUtil.bytesToCharsPrefix(entityBytes, entityBytes.length);
                    } else {
                        responseData = CUtil.decodeUtf8(EntityUtils.toByteArray(entity));
                    }
                }

                // Extracts server headers.
                Header[] headersReceived = response.getAllHeaders();

                // The header text is the status line followed by each received header, each on its
                // own CRLF-separated line.
                responseHeaders = response.getStatusLine().toString();
                for (int i = 0; i < headersReceived.length; i++) {
                    responseHeaders = responseHeaders + "\r\n" + headersReceived[i].toString();
                }

                statusCode = response.getStatusLine().getStatusCode();
                reason = response.getStatusLine().getReasonPhrase();
            } catch (Exception e1) {
            	// Exceptions and Errors are caught separately, so each records its own error
            	// location code.
            	CDadosCarregados.setResult(getItemErrorState(sc), -1903, "Error executing request!\r\n" + e1.getMessage(), "1.914", sc.code);
            	return;
            } catch (Error e1) {
            	CDadosCarregados.setResult(getItemErrorState(sc), -1903, "Error executing request!\r\n" + e1.getMessage(), "1.915", sc.code);
            	return;
            }
        }

        // Sets the received response.
        form.SetTarget(targetData, responseData, true, true, getItemVars(sc));
        form.SetTarget(targetHeaders, responseHeaders, true, true, getItemVars(sc));
        form.SetTarget(targetStatusCode, CUtil.intToString(statusCode), true, false, getItemVars(sc));
        form.SetTarget(targetReason, reason, true, true, getItemVars(sc));

        // Checks whether any error should be raised.
        boolean shouldFail = raiseOnError;

        // The error is raised only when the raise flag is set and the status is outside 200 to
        // 299; for example 404 records "404: Not Found".
        if (shouldFail && (statusCode < 200 || statusCode > 299)) {
            CDadosCarregados.setResult(getItemErrorState(sc), -1904, "Server answered with an error!\r\n" + CUtil.intToString(statusCode) + ": " + reason, "1.1746", sc.code);
            return;
        }
        
        // Reaching this point means the request succeeded or failures were not requested, so any
        // previous error state is cleared.
        CDadosCarregados.clearResult(getItemErrorState(sc));
    }

	// *************************************************************************************************************************
	// * INSTRUÇÕES PARA DEFINIR VALORES DE CAMPOS A PARTIR DE INFORMAÇÕES XML *
	// *************************************************************************************************************************
	void setTargetFromXml(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();

		// process xml string...
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.905", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.906", cmd.code);
			return;
		}
		String result = CUtil.elementTagName(elm, withNameSpaces);

		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}
	void setTargetFromElement(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		String name = evaluateText(token.GetNextToken(), getItemVars(cmd));
		int index = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		boolean attributesIncluded = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();
		// get flag to determine if we should use the text content or all xml content...
		boolean textOnly = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 2);

		// process xml string...
		xml = CUtil.normalizeXml(xml);
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.907", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.908", cmd.code);
			return;
		}
		elm = CUtil.findChildElement(elm, index - 1, name, withNameSpaces, attributesIncluded);
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1003, "Element not found!", "1.909", cmd.code);
			return;
		}
		// get the output data...
		String result = "";
		if (textOnly) {
			result = CUtil.elementText(elm);
		} else {
			result = CUtil.elementToString(elm);
		}

		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}
	void setTargetFromChildren(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();
		String fieldName2 = token.GetNextToken();
		String delimiter = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(cmd)));
		// use default delimiter if none defined...
		if (delimiter.equals("")) {
			delimiter = "\r";
		}
		// process xml string...
		xml = CUtil.normalizeXml(xml);
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.910", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.911", cmd.code);
			return;
		}
		String result = "";
		// get the number of elements in the current structure...
		int count = CUtil.childElementCount(elm);
		if (count > 0) {
			final NodeList children = elm.getChildNodes();
			for(int i=0;i<children.getLength();i++) {
				// just process elements...
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (result.equals("")) {
					result = CUtil.elementTagName((Element)children.item(i), withNameSpaces);
				} else {
					result += delimiter + CUtil.elementTagName((Element)children.item(i), withNameSpaces);
				}
			}
		}
		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		this.form.SetTarget(fieldName2, CUtil.intToString(count), true, false, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	// PROCESS BATCH COMMAND... *************************************************************************************************************************
	void parseCommandBatch(ScriptCommand i) {
		int cnt,cnt2;
		// determine number of commands to be processed...
		cnt = CUtil.countChar(getItemName(i), '\u0001') + 1;
		ScriptCommand[] cmds = new ScriptCommand[cnt];
		CMyToken token = new CMyToken(getItemName(i), String.valueOf('\u0001'));
		cnt2=0;
		while(token.HasTokens()) {
			cmds[cnt2] = new ScriptCommand();
			cmds[cnt2].code = getItemCode(i);
			cmds[cnt2].name = token.GetNextToken();
			cmds[cnt2].vars = getItemVars(i);
			cnt2++;
		}
		// process commands...
		importXmlToTable(cmds, 0, cnt - 1, new Element[10], 0, false, null, null);
	}

/*
 * Runs script commands that encrypt or decrypt files and text, call SoapTransportClient service
 * operations, convert images and read image sizes. Each handler splits the command's name text on
 * tokenSeparator and evaluates the parts against the command's variables. It then does the work,
 * writes any output into a form field through form.SetTarget, and records success or failure in
 * the command's error state with CDadosCarregados.clearResult or setResult. The encrypt and
 * decrypt handlers read their tokens in the same order: mode, an encoded parameter string, key
 * type, source, destination, then a buffer flag. When a file's source and destination are the same
 * path, the result replaces the source through temporary files in CDadosCarregados.dataFolder.
 */
	/**
	 * Either calls a SoapTransportClient operation or encrypts a file or text with NativeDCipher,
	 * depending on the decoded parameter token. When that token equals appVersion followed by ".1"
	 * through ".9", it selects a service operation; any other value is the cipher key. The service
	 * branches never read the sixth token.
	 */
	void handleEncryptCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		// Mode 1 means source and destination are file paths; any other value encrypts the source
		// text into a field.
		int mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String decrypt_params=tk.GetNextToken();
		// The second token is stored encoded and is decoded with CDadosCarregados.lastHost before
		// variables are substituted, so both the operation comparison and the key use the decoded,
		// evaluated text.
		decrypt_params=CUtil.decryptText(decrypt_params, CDadosCarregados.lastHost, true);
		decrypt_params=evaluateText(decrypt_params, getItemVars(item));
		int keyType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		boolean forceUnicode;
		// Only key type 1 turns on Unicode handling; 0 or any other number uses plain character
		// bytes.
		if (keyType==1) forceUnicode=true; else forceUnicode=false;
		String sourceField=evaluateText(tk.GetNextToken(), getItemVars(item));
		// Left unevaluated because it is normally a field name for SetTarget; only file mode and
		// signature verification evaluate it.
		String destField=tk.GetNextToken();
		if (decrypt_params.equals(CDadosCarregados.appVersion+".1"))
		{ // Sign Data
			CDadosCarregados.clearResult(getItemErrorState(item));
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// The value returned by signData is written to the destination field.
			form.SetTarget(destField, soapHelper.signData(sourceField), true, true, getItemVars(item));
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".2"))
		{ // Verify Sign
			// For verification the destination token holds the expected signature, so it is
			// evaluated as text rather than used as a field name.
			String signature = evaluateText(destField, getItemVars(item));
			if (new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "").verifySignature(sourceField, signature))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, "Error signing document!", "0", item.code);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".3"))
		{ // Submit Document
			// sourceField packs the submission arguments as fields separated by the '\b'
			// character. Field 0 is a path turned to forward slashes, fields 1 and 2 go to the
			// client constructor, fields 3 to 5 are passed as text and field 6 as a number.
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, CUtil.toForwardSlashes(CUtil.fieldAtChar(sourceField, 0, '\b')), CUtil.fieldAtChar(sourceField, 1, '\b'), CUtil.fieldAtChar(sourceField, 2, '\b'));
			StringHolder errorMessage = new StringHolder("");
			String submissionID = soapHelper.submitTransportDocument(CUtil.fieldAtChar(sourceField, 3, '\b'), CUtil.fieldAtChar(sourceField, 4, '\b'), CUtil.fieldAtChar(sourceField, 5, '\b'), CUtil.StringToInt(CUtil.fieldAtChar(sourceField, 6, '\b')), errorMessage);
			// An empty submission ID means failure, and the text the client put into errorMessage
			// becomes the reported error.
			if (submissionID.equals(""))
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage.value, "1.1825", item.code);
			}
			else
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
				form.SetTarget(destField, submissionID, true, true, getItemVars(item));
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".4"))
		{ // Get Country Code
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			String country_code = soapHelper.getCountryCode();
			// An empty answer from the service falls back to "PT", so the destination field never
			// receives a blank code.
			if (country_code.equals("")) country_code="PT";
			CDadosCarregados.clearResult(getItemErrorState(item));
			form.SetTarget(destField, country_code, true, true, getItemVars(item));
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".5"))
		{ // Login
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// Fields 0 and 1 of the '\b'-separated source are the two login arguments; an empty
			// returned string means success.
			String errorMessage = soapHelper.login(CUtil.fieldAtChar(sourceField, 0, '\b'),CUtil.fieldAtChar(sourceField, 1, '\b'));
			if (errorMessage.equals(""))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.code);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".6"))
		{ // ChangeUserPassword
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// Same protocol as login: two '\b'-separated arguments, and an empty returned string
			// for success.
			String errorMessage = soapHelper.changeUserPassword(CUtil.fieldAtChar(sourceField, 0, '\b'),CUtil.fieldAtChar(sourceField, 1, '\b'));
			if (errorMessage.equals(""))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.code);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".7"))
		{ // Encrypt Text
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			StringHolder encryptedText = new StringHolder("");
			// Only field 0 of the source is sent; the encrypted text comes back through the holder
			// and is written only when no error message is returned.
			String errorMessage = soapHelper.encryptText(CUtil.fieldAtChar(sourceField, 0, '\b'), encryptedText);
			if (errorMessage.equals(""))
			{
				form.SetTarget(destField, encryptedText.value, true, true, getItemVars(item));
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.code);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".8"))
		{ // Decrypt Text
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			StringHolder decryptedText = new StringHolder("");
			// Mirrors the encrypt-text branch, with the decrypted text returned through the
			// holder.
			String errorMessage = soapHelper.decryptText(CUtil.fieldAtChar(sourceField, 0, '\b'), decryptedText);
			if (errorMessage.equals(""))
			{
				form.SetTarget(destField, decryptedText.value, true, true, getItemVars(item));
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.code);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".9"))
		{ // Get User Key
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// The returned key is written as it is, and the result is cleared whatever the value.
			String user_key = soapHelper.getUserKey();
			form.SetTarget(destField, user_key, true, true, getItemVars(item));
			CDadosCarregados.clearResult(getItemErrorState(item));
		}
		else
		{
			// Plain Encrypt operation
			boolean bEncryptRefreshBufferData;
			int encrypt_result, encrypt_result_memory_size;
			// One-element array so the native call can report how many bytes of the output buffer
			// it filled.
			int[] newEncryptedResult_memory_size = new int[1];
			if (mode==1)
			{
				// In file mode both paths use forward slashes, and the destination is evaluated
				// because it is a path rather than a field name.
				sourceField=CUtil.toForwardSlashes(sourceField); 
				destField=CUtil.toForwardSlashes(evaluateText(destField, getItemVars(item)));
			}
			// Value 1 sets the flag passed to the native calls; in buffer mode it also triples the
			// output buffer.
			int mode2 = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
			if (mode2 == 1) bEncryptRefreshBufferData=true; else bEncryptRefreshBufferData=false;
			// Passed unchanged to every native call in this method.
			int[] userAccessMatrix = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // placeholder cipher matrix
			// The key is taken from the parameters, limited to 32 characters
			String tempText=decrypt_params;
			// Example: a 40-character key is cut to its first 32 characters; a shorter key is used
			// as it is.
			if (tempText.length() > 32) tempText = CUtil.leftSubstring(tempText, 32);
			StringHolder YY=new StringHolder("");
			StringHolder H=new StringHolder(""); CUtil.setCurrentDateAndTimeMillis(YY,H);				
			// Names are built from the current date and time, e.g. dataFolder followed by "/Temp_"
			// and the two time parts once backslashes become forward slashes. The Temp2_ name
			// holds the original file during an in-place swap.
			String temp_file_dest_name = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp_"+YY.value+H.value);
			String temp_file_dest_name2 = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp2_"+YY.value+H.value);
			if (mode==1)
			{
				// Different paths let the native code write the destination directly; identical
				// paths take the else branch through a temporary file.
				if (!sourceField.equals(destField))
					encrypt_result=NativeDCipher.EncryptFile(sourceField, destField, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
				else {
					// Encrypt to a temporary file and swap it in place of the source
					encrypt_result=NativeDCipher.EncryptFile(sourceField, temp_file_dest_name, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
					// The swap runs only after a successful encrypt: move the original to Temp2,
					// move the encrypted Temp file to the original name, then delete Temp2. A
					// failed encrypt falls through to the result mapping below.
					if (encrypt_result==0) {
						File sourceFile = new File(sourceField);
						File tempFile = new File(temp_file_dest_name);
						File tempFile2 = new File(temp_file_dest_name2);
						// If the original cannot be moved aside, the source is untouched and only
						// the encrypted Temp file is left.
						if (!sourceFile.renameTo(tempFile2)) {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+sourceField+"\" to \""+temp_file_dest_name2+"\"!","1.1022", item.code);
							return;
						}
						if (!tempFile.renameTo(sourceFile)) {
							// Tries to move the original back from Temp2; the longer message,
							// which names the Temp2 file, is used only when this restore also
							// fails.
							if (!tempFile2.renameTo(sourceFile)) {
								CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!\r\nThe original file was renamed to \""+temp_file_dest_name2+"\".","1.1023", item.code);
							}
							else {
								CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!","1.1024", item.code);
							}
							return;
						}
						else {
							// The source path already holds the encrypted data here, so a failed
							// delete only leaves the original copy under the Temp2 name.
							if (!tempFile2.delete()) {
								CDadosCarregados.setResult(getItemErrorState(item), -513, "Error encrypting file!\r\nError deleting temporary source file \""+temp_file_dest_name2+"\"!","1.1025", item.code);
								return;
							}				  
						}
					}
				}
				// Native return codes: 0 is success, 1 to 4 and 7 to 9 get specific messages and
				// error numbers, and any other code, such as 5 or 6, gets the generic message.
				if (encrypt_result==0) CDadosCarregados.clearResult(getItemErrorState(item));
				else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error encrypting file!\r\nCan't open the source file!","1.1026", item.code);
				else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error encrypting file!\r\nCan't create the new file!","1.1027", item.code);
				else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1028", item.code);
				else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1029", item.code);
				else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nError in encryption/decryption process!","1.1030", item.code);
				else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error encrypting file!\r\nError allocating memory to buffers!","1.1031", item.code);
				else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nUser signature doesn't match!","1.1032", item.code);
				else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!", "1.1033", item.code);
			}							
			else
			{
				byte[] sourceUtf8;
				int sourceUtf8Len;
				if (forceUnicode)
				{
					// A byte order mark marks the text as Unicode for decryption
					sourceUtf8=CUtil.stringToUtf16LeBytes(String.valueOf('\uFEFF')+sourceField);
					sourceUtf8Len=sourceUtf8.length;
				}
				else {
					sourceUtf8 = CUtil.stringToCharBytes(sourceField);
					sourceUtf8Len=sourceUtf8.length;
				}
				// Output capacity is the input length plus 50, tripled when the flag is set; for 6
				// input bytes that is 56 bytes, or 168 with the flag.
				if (bEncryptRefreshBufferData) encrypt_result_memory_size = (sourceUtf8Len+50)*3;
				else encrypt_result_memory_size = sourceUtf8Len+50;
				
				byte[] newEncryptedResult = new byte[encrypt_result_memory_size];
				// The encrypted bytes go into newEncryptedResult, and the first element of
				// newEncryptedResult_memory_size receives the count produced.
				encrypt_result=NativeDCipher.EncryptToFileOrBuffer(sourceUtf8, sourceUtf8Len, tempText, userAccessMatrix, null, newEncryptedResult, newEncryptedResult_memory_size, bEncryptRefreshBufferData, true);
				if (encrypt_result==0)
				{
					// Only the reported number of bytes is turned into characters, so unused
					// capacity at the end of the buffer is dropped.
					form.SetTarget(destField, CUtil.bytesToCharsPrefix(newEncryptedResult, newEncryptedResult_memory_size[0]), true, true, getItemVars(item));
					CDadosCarregados.clearResult(getItemErrorState(item));
				}
				else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error encrypting buffer!\r\nCan't open the source file!","1.1034", item.code);
				else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error encrypting buffer!\r\nCan't create the new file!","1.1035", item.code);
				else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1036", item.code);
				else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1037", item.code);
				else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nError in encryption/decryption process!","1.1038", item.code);
				else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error encrypting buffer!\r\nError allocating memory to buffers!","1.1039", item.code);
				else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nUser signature doesn't match!","1.1040", item.code);
				else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!", "1.1041", item.code);
			}
		}
	}

	/**
	 * Decrypts a file or a field value with NativeDCipher, reading tokens in the same order as the
	 * encrypt handler. It has no service operations: the decoded second token is always the key.
	 * Results and error codes mirror the encrypt side, with their own message texts.
	 */
	void handleDecryptCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		int mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String decrypt_params=tk.GetNextToken();
		// Decoded with lastHost and then evaluated, exactly as in the encrypt handler, so a key
		// given the same way matches on both sides.
		decrypt_params=CUtil.decryptText(decrypt_params, CDadosCarregados.lastHost, true);
		decrypt_params=evaluateText(decrypt_params, getItemVars(item));
		int keyType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		boolean forceUnicode;
		if (keyType==1) forceUnicode=true; else forceUnicode=false;
		String sourceField=evaluateText(tk.GetNextToken(), getItemVars(item));
		String destField=tk.GetNextToken();
		boolean bEncryptRefreshBufferData;
		int encrypt_result, encrypt_result_memory_size;
		if (mode==1)
		{
			sourceField=CUtil.toForwardSlashes(sourceField); 
			destField=CUtil.toForwardSlashes(evaluateText(destField, getItemVars(item)));
		}
		// Value 1 sets the flag passed to every native decrypt call; unlike encryption, it does
		// not change the buffer size here.
		int mode2 = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		if (mode2 == 1) bEncryptRefreshBufferData=true; else bEncryptRefreshBufferData=false;
		int[] userAccessMatrix = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // placeholder cipher matrix
		// The key is taken from the parameters, limited to 32 characters
		String tempText=decrypt_params;
		// Uses the same 32-character limit as encryption, so a longer key keeps the same first 32
		// characters on both sides.
		if (tempText.length() > 32) tempText = CUtil.leftSubstring(tempText, 32);
		StringHolder YY=new StringHolder("");
		StringHolder H=new StringHolder(""); CUtil.setCurrentDateAndTimeMillis(YY,H);				
		String temp_file_dest_name = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp_"+YY.value+H.value);
		String temp_file_dest_name2 = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp2_"+YY.value+H.value);
		if (mode==1)
		{
			if (!sourceField.equals(destField))
				encrypt_result=NativeDCipher.DecryptFile(sourceField, destField, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
			else {
				// Decrypt to a temporary file and swap it in place of the source
				encrypt_result=NativeDCipher.DecryptFile(sourceField, temp_file_dest_name, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
				// Same three-step swap as encryption: original to Temp2, decrypted Temp file to
				// the original name, then Temp2 deleted.
				if (encrypt_result==0) {
					File sourceFile = new File(sourceField);
					File tempFile = new File(temp_file_dest_name);
					File tempFile2 = new File(temp_file_dest_name2);
					if (!sourceFile.renameTo(tempFile2)) {
						CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+sourceField+"\" to \""+temp_file_dest_name2+"\"!","1.1042", item.code);
						return;
					}
					if (!tempFile.renameTo(sourceFile)) {
						// Tries to restore the original; the longer message, which names the Temp2
						// file, is used only when this restore fails.
						if (!tempFile2.renameTo(sourceFile)) {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!\r\nThe original file was renamed to \""+temp_file_dest_name2+"\".","1.1043", item.code);
						}
						else {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!","1.1044", item.code);
						}
						return;
					}
					else {
						if (!tempFile2.delete()) {
							CDadosCarregados.setResult(getItemErrorState(item), -513, "Error decrypting file!\r\nError deleting temporary source file \""+temp_file_dest_name2+"\"!","1.1045", item.code);
							return;
						}				  
					}
				}
			}
			// Same return-code mapping as encryption: 0 clears the result, known codes get
			// specific messages, and others get the generic one.
			if (encrypt_result==0) CDadosCarregados.clearResult(getItemErrorState(item));
			else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error decrypting file!\r\nCan't open the source file!","1.1046", item.code);
			else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error decrypting file!\r\nCan't create the new file!","1.1047", item.code);
			else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1048", item.code);
			else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1049", item.code);
			else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nError in encryption/decryption process!","1.1050", item.code);
			else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error decrypting file!\r\nError allocating memory to buffers!","1.1051", item.code);
			else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nUser signature doesn't match!","1.1052", item.code);
			else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!", "1.1053", item.code);
		}							
		else
		{
			byte[] sourceToDecrypt;
			int sourceToDecryptLen;
			// Iremos decifrar no buffer e dar a string de resultado diretamente!
			String decryptedResult;
			int[] decryptedResult_memory_size = new int[1];
			// The character count of the source text serves as both the input length and the
			// output buffer capacity.
			sourceToDecryptLen = sourceField.length();
			// An empty source skips the native call and writes an empty string to the destination
			// with a cleared result.
			if (sourceToDecryptLen > 0)
			{
				sourceToDecrypt=CUtil.stringToCharBytes(sourceField);
				encrypt_result_memory_size=sourceToDecryptLen;
				byte[] decryptedResultBytes = new byte[encrypt_result_memory_size];
				// On success the first element of decryptedResult_memory_size holds how many bytes
				// of decryptedResultBytes are valid.
				encrypt_result=NativeDCipher.DecryptFromFileOrBuffer(tempText, userAccessMatrix, null, sourceToDecrypt, sourceToDecryptLen, decryptedResultBytes, decryptedResult_memory_size, bEncryptRefreshBufferData, true);
				if (encrypt_result!=0)
				{
					if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error decrypting buffer!\r\nCan't open the source file!","1.1054", item.code);
					else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error decrypting buffer!\r\nCan't create the new file!","1.1055", item.code);
					else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1056", item.code);
					else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1057", item.code);
					else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nError in encryption/decryption process!","1.1058", item.code);
					else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error decrypting buffer!\r\nError allocating memory to buffers!","1.1059", item.code);
					else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nUser signature doesn't match!","1.1060", item.code);
					else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!", "1.1061", item.code);
					
					// On failure the destination field is left unchanged.
					return;
				}
				else {
					if (forceUnicode)
					{
						// Text starting with a byte order mark is Unicode; otherwise fall back to plain chars
						decryptedResult = CUtil.decodeUtf16LeRange(decryptedResultBytes, 0, decryptedResult_memory_size[0]);
						if (decryptedResult.length() > 0)
						{
							// Without a leading mark the same valid bytes are read again as plain
							// characters.
							if (decryptedResult.charAt(0) != '\uFEFF')
							{
								decryptedResult = CUtil.bytesToCharsPrefix(decryptedResultBytes, decryptedResult_memory_size[0]);
							}
							else decryptedResult=CUtil.substringFrom(decryptedResult, 1);
						}
					}
					else {
						// A key type other than 1 always reads the valid bytes as plain
						// characters.
						decryptedResult = CUtil.bytesToCharsPrefix(decryptedResultBytes, decryptedResult_memory_size[0]);
					}
	
				}
			}
			else decryptedResult="";
			
			// Reached on success and for empty input; the field is set before the result is
			// cleared.
			form.SetTarget(destField, decryptedResult, true, true, getItemVars(item));
			CDadosCarregados.clearResult(getItemErrorState(item));
		}
	}

	/**
	 * Loads an image file and writes it in a format chosen by number or by the destination's
	 * ending. Tokens give the source path, one evaluated number, the destination path, the format
	 * and the quality. Only after a successful save is CUtil.scanMediaFile called for the
	 * destination and the result cleared.
	 */
	void handleConvertImageCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		String source_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String dest_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		int format=CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		int quality=CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item))); //1..100
		try {
			// Quality outside 1 to 100, such as 0 or 150, becomes 100.
			if (quality<1 || quality>100) quality=100;
			Bitmap bm;
			try {
				// decodeStream returns null rather than throwing for data it cannot decode, so
				// only failures such as a missing file reach the catch below.
				bm = BitmapFactory.decodeStream( new FileInputStream(source_file) );
				if (CDadosCarregados.debugLog)
				{
					// EXIF-based rotation is applied only when CDadosCarregados.debugLog is true
					// and a bitmap was decoded.
					if (bm != null) bm = CUtil.rotateBitmapByExif(bm, source_file);
				}
			} catch (Exception e) {
				CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n"+e.getMessage(),"1.603", item.code);
				return;
			}
			try {
				// Formats 1 to 5 are BMP, JPG, GIF, PCX and PNG; any other number picks the format
				// from the destination's ending, ignoring case. Example: "photo.Jpeg" ends in
				// "JPEG" and gives 2, while "scan.tif" matches nothing and gives 1.
				if (format < 1 || format > 5)
				{
					if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("JPG") || CUtil.rightSubstring(dest_file, 4).equalsIgnoreCase("JPEG")) format=2; // JPG
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("GIF")) format=3; // GIF
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("PCX")) format=4; // PCX
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("PNG")) format=5; // PNG
					else format=1; // BMP
				}
				File destFile = new File(dest_file);
				if (format==1)
				{ // BMP
					CUtil.saveBitmapAsBmp(bm, dest_file, false, false);
				}
				else if (format==2)
				{ // JPG
					destFile.createNewFile();
					FileOutputStream out = new FileOutputStream(destFile);
					// A null bitmap makes compress throw a NullPointerException, which the catch
					// below reports as a save failure.
					bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.flush();
					out.close();
				}
				else if (format==3)
				{ // GIF
		        	// GIF output is rejected with its own error, and the method returns before
		        	// scanMediaFile.
		        	CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n"+"Unsupported file format GIF on Android!","1.1755", item.code);
					return;
				}
				else if (format==4)
				{ // PCX
					CUtil.saveBitmapAsPcx(bm, dest_file);
				}
				else if (format==5)
				{ // PNG
					destFile.createNewFile();
					FileOutputStream out = new FileOutputStream(destFile);
					// Android ignores the quality value for PNG because the format is lossless.
					bm.compress(Bitmap.CompressFormat.PNG, quality, out);
					out.flush();
					out.close();
				}
			} catch (Exception e) {
		        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n"+e.getMessage(),"1.602", item.code);
				return;
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so the inner catches miss it; this
			// outer catch covers decoding, rotation and saving.
			CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n"+e.getMessage(),"1.1759", item.code);
			return;
		}
		// Reached only when the image was saved without error.
		CUtil.scanMediaFile(form, dest_file);
		CDadosCarregados.clearResult(getItemErrorState(item));
	}

	/**
	 * Reads an image's width and height without decoding its pixels and writes them into two
	 * fields. Tokens are the source path, one evaluated number, and the x and y destination field
	 * names. When debugLog is on, an EXIF rotation of 90 or 270 degrees swaps the two values.
	 */
	void handleImageSizeCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		String source_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String dest_xfield=tk.GetNextToken();
		String dest_yfield=tk.GetNextToken();
		try {
			// Only the image bounds are decoded
			BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns
			// no bitmap, so even large images need little memory.
			bitMapOption.inJustDecodeBounds = true;
			boolean doInvertXY=false;
			try {
				// As in conversion, only failures such as a missing file are caught here; data
				// that cannot be decoded raises no exception.
				BitmapFactory.decodeStream( new FileInputStream(source_file), null, bitMapOption );
			} catch (Exception e) {
				CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n"+e.getMessage(),"1.604", item.code);
				return;
			}
			try {
				// The EXIF orientation is read only when debugLog is true, matching the rotation
				// in image conversion; any failure while reading it is ignored and leaves the
				// sizes unswapped.
				if (CDadosCarregados.debugLog)
				{
					ExifInterface exif_in = new ExifInterface(source_file);
					int orientation = exif_in.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					// Rotated by 90 or 270 degrees: width and height are swapped
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
						doInvertXY=true;
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			if (doInvertXY)
			{
				// Example: a 4000 by 3000 photo tagged as rotated 90 degrees reports x as 3000 and
				// y as 4000.
				form.SetTarget(dest_xfield, CUtil.intToString(bitMapOption.outHeight), true, false, getItemVars(item));
				form.SetTarget(dest_yfield, CUtil.intToString(bitMapOption.outWidth), true, false, getItemVars(item));
			}
			else {
				form.SetTarget(dest_xfield, CUtil.intToString(bitMapOption.outWidth), true, false, getItemVars(item));
				form.SetTarget(dest_yfield, CUtil.intToString(bitMapOption.outHeight), true, false, getItemVars(item));
			}
		} catch (OutOfMemoryError e) {
			CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n"+e.getMessage(),"1.1758", item.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(item));
	}

    boolean printReport(ScriptCommand command) {
        boolean simpleMode;
        PdfFormRenderer printer = new PdfFormRenderer(CDadosCarregados.dataFolder, false, null, form);
        String rvarPrefix;
        String fieldValue;
        if (CUtil.countOccurrences(getItemName(command), tokenSeparator) == 14) {
            simpleMode = true;
        } else {
            simpleMode = false;
        }
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String field0 = "";
        String field1 = "";
        String field2 = "";
        String field3 = "";
        String printerNumber = CUtil.extractBetween("PRT(", tokens.GetNextToken(), ")");
        String printerPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        StringHolder errorText = new StringHolder(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        if (!simpleMode) {
            CMyToken parser = new CMyToken(tokens.GetNextToken(), itemSeparator);
            while (true) {
                if (!parser.HasTokens()) {
                    break;
                }
                rvarPrefix = parser.GetNextToken();
                if (rvarPrefix.equals("")) {
                    break;
                }
                CMyToken pairTokens = new CMyToken(rvarPrefix, pairSeparator);
                int fieldIndex = CUtil.StringToInt(CUtil.extractBetween("RVAR(", pairTokens.GetNextToken(), ")"));
                rvarPrefix = pairTokens.GetNextToken();
                if (rvarPrefix.equals("1")) {
                    fieldValue = evaluateText(pairTokens.GetNextToken(), getItemVars(command));
                } else {
                    fieldValue = evaluateSimple(pairTokens.GetNextToken(), getItemVars(command));
                }
                if (fieldIndex >= 0 && fieldIndex < 100) {
                    printer.fieldLabels[fieldIndex] = fieldValue;
                }
                if (fieldIndex == 0) {
                    field0 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 1) {
                    field1 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 2) {
                    field2 = printer.fieldLabels[fieldIndex];
                } else if (fieldIndex == 3) {
                    field3 = printer.fieldLabels[fieldIndex];
                }
            }
        } else {
            for (int index = 0; index < 10; index++) {
                if (tokens.HasTokens()) {
                    printer.fieldLabels[index] = evaluateText(tokens.GetNextToken(), getItemVars(command));
                } else {
                    printer.fieldLabels[index] = "";
                }
                if (index == 0) {
                    field0 = printer.fieldLabels[index];
                } else if (index == 1) {
                    field1 = printer.fieldLabels[index];
                } else if (index == 2) {
                    field2 = printer.fieldLabels[index];
                } else if (index == 3) {
                    field3 = printer.fieldLabels[index];
                }
            }
        }
        CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        String fileLabel = evaluateText(CUtil.decryptText(tokens.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(command));
        String printTitle = evaluateText(tokens.GetNextToken(), getItemVars(command));
        int printMode = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        boolean sendToFile = printMode == 1;
        String filePath = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        if (!projectToken.equals("")) {
            rvarPrefix = projectToken.equals(CDadosCarregados.serverPort) ? "" : projectToken + ".";
        } else {
            rvarPrefix = getItemPrefix(command);
        }
        boolean debugMode = tokens.GetNextToken().equals("1");
        if (!CDadosCarregados.debugLog) {
            debugMode = false;
        }
        printer.debugMode = debugMode;
        if (!sendToFile) {
            filePath = "";
        } else if (filePath.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nSelected print to file option but the file name was not specifyed.", "1.1451", command.code);
            return false;
        }
        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        String sql = "Select PRTPRT, PRTCTP, PRTCOM, PRTBDR, PRTDTB, PRTSTB, PRTPAR, PRTSRV, PRTTMW, PRTMIS, PRTACL From " + rvarPrefix + "MFPRT Where PRTNUM = " + printerNumber;
        if (!query.executeSql(sql)) {
            CUtil.showSimpleMessage("Error reading printer configuration!", form);
            return false;
        }
        query.moveFirst();
        if (query.isAtEnd()) {
            CUtil.showSimpleMessage("Printer configuration not found!", form);
            return false;
        }
        CDadosCarregados.printerType = CUtil.StringToInt(query.getString(0));
        CDadosCarregados.printerParity = CUtil.StringToInt(query.getString(6));
        CDadosCarregados.printerStopBits = CUtil.StringToInt(query.getString(5));
        CDadosCarregados.printerDataBits = CUtil.StringToInt(query.getString(4));
        CDadosCarregados.printerBaudRateCode = CUtil.StringToInt(query.getString(3));
        CDadosCarregados.printerPortNumber = CUtil.StringToInt(query.getString(2));
        CDadosCarregados.printerPortType = CUtil.StringToInt(query.getString(1));
        CDadosCarregados.printerPort = query.getString(2);
        CDadosCarregados.printerAddress = query.getString(7);
        CDadosCarregados.printerWaitMillis = CUtil.StringToInt(query.getString(8));
        CDadosCarregados.printerMaxImageBytes = CUtil.StringToInt(query.getString(9));
        CDadosCarregados.printerPortName = CUtil.fieldAtChar(query.getString(10), 0, '\u0002');
        fieldValue = CUtil.toForwardSlashes(printerPath);
        String finalFilePath = CUtil.toForwardSlashes(filePath);
        if (fieldValue.indexOf('/') < 0) {
            fieldValue = CDadosCarregados.dataFolder + "/" + fieldValue;
        }
        fileLabel.equals("");
        printer.printDocument(fieldValue, field0, field1, field2, field3, errorText, false, false, printTitle, finalFilePath);
        if (printer.pendingText.equals("")) {
            CUtil.scanMediaFile(form, errorText.value);
            CUtil.scanMediaFile(form, finalFilePath);
            CDadosCarregados.clearResult(getItemErrorState(command));
            return true;
        }
        CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nPrint engine message:\r\n" + printer.pendingText, "1.146", command.code);
        return true;
    }

    void startSynchronization(ScriptCommand command) {
        CUtil.countOccurrences(getItemName(command), tokenSeparator);
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String printTitle = "";
        String varPrefix = "";
        String itemList = "";
        String projectId = "";
        String syncCode = CUtil.extractBetween("SYN(", tokens.GetNextToken(), ")");
        String pdfPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        printTitle = evaluateText(tokens.GetNextToken(), getItemVars(command));
        itemList = tokens.GetNextToken();
        projectId = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        if (!projectId.equals("")) {
            varPrefix = projectId.equals(CDadosCarregados.serverPort) ? "" : projectId + ".";
        } else {
            varPrefix = getItemPrefix(command);
        }
        String resolvedPdf = pdfPath;
        if (pdfPath.indexOf('/') < 0) {
            resolvedPdf = CDadosCarregados.dataFolder + "/" + pdfPath;
        }
        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.mainDb);
        String sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From " + varPrefix + "MFSYN Where SYNNUM = " + syncCode;
        if (!query.executeSql(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!", "1.1487", command.code);
            return;
        }
        if (!query.moveFirst()) {
            CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.1488", command.code);
            return;
        }
        String parityName = "NONE";
        if (CUtil.StringToInt(query.getString(3)) == 2) {
            parityName = "EVEN";
        } else if (CUtil.StringToInt(query.getString(3)) == 3) {
            parityName = "ODD";
        }
        int dataBits = CUtil.StringToInt(query.getString(4)) == 1 ? 7 : 8;
        String password = CUtil.decryptText(query.getString(12), CDadosCarregados.lastHost, true);
        ServerConnection connection = new ServerConnection();
        StringHolder errorText = new StringHolder("");
        int openCode = connection.openDatabaseConnection(CUtil.StringToInt(query.getString(0)), CUtil.StringToInt(query.getString(1)), query.getString(10), query.getString(11), CUtil.StringToInt(query.getString(7)), CUtil.StringToInt(query.getString(8)), CUtil.StringToInt(query.getString(9)), password, CUtil.StringToInt(query.getString(13)) == 1, CUtil.StringToInt(query.getString(2)), parityName, dataBits, CUtil.StringToInt(query.getString(5)), "", "KC40", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId, CDadosCarregados.terminalPassword, errorText);
        query.freeResults();
        if (openCode != 0) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, "" + CUtil.intToString(openCode) + ":Error connetcting tom MISCommunicator!\r\n" + errorText.value, "1.1489", command.code);
            return;
        }
        PdfFormRenderer printer = new PdfFormRenderer(CDadosCarregados.dataFolder, false, connection, form);
        CMyToken parser = new CMyToken(itemList, itemSeparator);
        while (true) {
            if (!parser.HasTokens()) {
                break;
            }
            String nextItem = parser.GetNextToken();
            if (nextItem.equals("")) {
                break;
            }
            CMyToken pairTokens = new CMyToken(nextItem, pairSeparator);
            int fieldIndex = CUtil.StringToInt(CUtil.extractBetween("RVAR(", pairTokens.GetNextToken(), ")"));
            nextItem = pairTokens.GetNextToken();
            String value2 = nextItem.equals("1") ? evaluateText(pairTokens.GetNextToken(), getItemVars(command)) : evaluateSimple(pairTokens.GetNextToken(), getItemVars(command));
            if (fieldIndex >= 0 && fieldIndex < 100) {
                printer.fieldLabels[fieldIndex] = value2;
            }
        }
        printer.printDocument(resolvedPdf, "", "", "", "", null, false, false, printTitle, "");
        connection.sendReset();
        if (printer.pendingText.equals("")) {
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.setResult(getItemErrorState(command), -3, "Error printing!\r\nPrint engine message:\r\n" + printer.pendingText, "1.1490", command.code);
        }
    }

    void setDeviceInfo(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String sdkVersionVar = tokens.GetNextToken();
        String versionCodeVar = tokens.GetNextToken();
        String targetMajorVar = tokens.GetNextToken();
        String targetMinorVar = tokens.GetNextToken();
        String cpuTypeVar = tokens.GetNextToken();
        String manufacturerVar = tokens.GetNextToken();
        String modelVar = tokens.GetNextToken();
        String serialVar = tokens.GetNextToken();
        form.SetTarget(sdkVersionVar, CUtil.intToString(1000 + Build.VERSION.SDK_INT), true, false, getItemVars(command));
        int split1 = Build.VERSION.RELEASE.indexOf('.');
        String major = "0";
        String minor = "0";
        String release;
        if (split1 >= 0) {
            release = CUtil.leftSubstring(Build.VERSION.RELEASE, split1);
            int split2 = Build.VERSION.RELEASE.indexOf('.', split1 + 1);
            if (split2 >= 0) {
                major = CUtil.midSubstring(Build.VERSION.RELEASE, split1 + 1, (split2 - split1) - 1);
                minor = CUtil.substringFrom(Build.VERSION.RELEASE, split2 + 1);
            } else {
                major = CUtil.substringFrom(Build.VERSION.RELEASE, split1 + 1);
            }
        } else {
            release = Build.VERSION.RELEASE;
        }
        form.SetTarget(versionCodeVar, release, true, false, getItemVars(command));
        form.SetTarget(targetMajorVar, major, true, false, getItemVars(command));
        form.SetTarget(targetMinorVar, minor, true, false, getItemVars(command));
        boolean serialFailed = true;
        String cpuCode;
        if (Build.CPU_ABI.indexOf("arm64") >= 0) {
            cpuCode = "1005";
        } else if (Build.CPU_ABI.indexOf("arm") >= 0) {
            cpuCode = "1001";
        } else if (Build.CPU_ABI.indexOf("mips") >= 0) {
            cpuCode = "1002";
        } else if (Build.CPU_ABI.indexOf("x64") >= 0 || (Build.CPU_ABI.indexOf("x86") >= 0 && Build.CPU_ABI.indexOf("64") >= 0)) {
            cpuCode = "1004";
        } else if (Build.CPU_ABI.indexOf("x86") >= 0) {
            cpuCode = "1003";
        } else {
            cpuCode = "0";
        }
        form.SetTarget(cpuTypeVar, cpuCode, true, false, getItemVars(command));
        form.SetTarget(manufacturerVar, Build.MANUFACTURER, true, true, getItemVars(command));
        form.SetTarget(modelVar, Build.MODEL, true, true, getItemVars(command));
        if (!serialVar.equals("")) {
            if (Build.VERSION.SDK_INT < 26) {
                form.SetTarget(serialVar, Build.SERIAL, true, true, getItemVars(command));
            } else {
                if (form.hasPermission("android.permission.READ_PHONE_STATE")) {
                    try {
                        form.SetTarget(serialVar, Build.getSerial(), true, true, getItemVars(command));
                        serialFailed = false;
                    } catch (SecurityException e) {
                    }
                }
                if (serialFailed) {
                    CDadosCarregados.setResult(getItemErrorState(command), -3, "User did not give permission to read phone state!", "1.1490", command.code);
                    return;
                }
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void backupDatabase(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        boolean isBackup = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        if (!isBackup) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid parameter received in \"BackupType\"!", "1.1809", command.code);
            return;
        }
        String dbPrefix = CUtil.extractBetween("DBPRF(", tokens.GetNextToken(), ")");
        String backupPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        String prefix = projectToken.equals("") ? getItemPrefix(command) : (projectToken.equals(CDadosCarregados.serverPort) ? "" : projectToken + ".");
        DatabaseConnection database = new DatabaseConnection();
        if (!database.loadConfigByTable(prefix, dbPrefix, "", false)) {
            CDadosCarregados.setResult(getItemErrorState(command), database.errorCode, "Error reading ODBC configuration from the database!\r\n" + database.errorMessage, "1.1810", command.code);
            return;
        }
        if (!database.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Backup is only for local SQlite databases!", "1.1812", command.code);
            return;
        }
        String password = "";
        boolean encrypted = false;
        if ((!dbPrefix.equals("") && !dbPrefix.equals("0")) && !dbPrefix.equals("-1")) {
            encrypted = true;
            password = database.password;
        }
        if (!CDadosCarregados.remoteDb.backupDatabase(database.databaseName, backupPath, true, false, encrypted, password)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error making database backup!", "1.1814", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    void restoreDatabase(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        boolean isBackup = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        if (!isBackup) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid parameter received in \"BackupType\"!", "1.1815", command.code);
            return;
        }
        String dbPrefix = CUtil.extractBetween("DBPRF(", tokens.GetNextToken(), ")");
        String backupPath = CUtil.toForwardSlashes(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        String projectToken = CUtil.extractBetween("PRJ(", tokens.GetNextToken(), ")");
        String prefix = projectToken.equals("") ? getItemPrefix(command) : (projectToken.equals(CDadosCarregados.serverPort) ? "" : projectToken + ".");
        DatabaseConnection database = new DatabaseConnection();
        if (!database.loadConfigByTable(prefix, dbPrefix, "", false)) {
            CDadosCarregados.setResult(getItemErrorState(command), database.errorCode, "Error reading ODBC configuration from the database!\r\n" + database.errorMessage, "1.1816", command.code);
            return;
        }
        if (!database.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Backup is only for local SQlite databases!", "1.1818", command.code);
            return;
        }
        String password = "";
        boolean encrypted = false;
        if ((!dbPrefix.equals("") && !dbPrefix.equals("0")) && !dbPrefix.equals("-1")) {
            encrypted = true;
            password = database.password;
        }
        if (!CDadosCarregados.remoteDb.backupDatabase(database.databaseName, backupPath, false, true, encrypted, password)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error restoring database backup!", "1.1820", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    public void readJsonValue(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String key = evaluateText(tokens.GetNextToken(), getItemVars(command));
        boolean trimLabel = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command))) == 1;
        String valueVar = tokens.GetNextToken();
        String typeVar = tokens.GetNextToken();
        Object defaultValue = null;
        try {
            defaultValue = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2031", command.code);
            return;
        }
        Object matchValue = null;
        if (defaultValue == JSONObject.NULL) {
            matchValue = null;
        } else if (!(defaultValue instanceof JSONObject)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2005, "JSON is not an object!", "1.2040", command.code);
            return;
        } else {
            matchValue = CUtil.findJsonChild((JSONObject) defaultValue, 0, key, trimLabel);
        }
        if (matchValue == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -2002, "Item not found!", "1.2032", command.code);
            return;
        }
        IntHolder typeOut = new IntHolder(0);
        String valueText = CUtil.jsonToString(matchValue, typeOut);
        form.SetTarget(valueVar, valueText, true, typeOut.value != 2 && typeOut.value != 5, getItemVars(command));
        form.SetTarget(typeVar, CUtil.intToString(typeOut.value), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonArrayLength(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String lengthVar = tokens.GetNextToken();
        Object root = null;
        int length = 0;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2033", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            length = 0;
        } else if (!(root instanceof JSONArray)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2003, "JSON is not an array!", "1.2034", command.code);
            return;
        } else {
            length = ((JSONArray) root).length();
        }
        form.SetTarget(lengthVar, CUtil.intToString(length), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonArrayItem(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        int index = CUtil.StringToInt(evaluateSimple(tokens.GetNextToken(), getItemVars(command)));
        String valueVar = tokens.GetNextToken();
        String typeVar = tokens.GetNextToken();
        Object root = null;
        Object item = null;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2035", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            item = null;
        } else if (!(root instanceof JSONArray)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2003, "JSON is not an array!", "1.2036", command.code);
            return;
        } else {
            try {
                item = ((JSONArray) root).get(index - 1);
            } catch (Exception e) {
            }
        }
        if (item == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -2004, "Index out of bounds!", "1.2037", command.code);
            return;
        }
        IntHolder typeOut = new IntHolder(0);
        String valueText = CUtil.jsonToString(item, typeOut);
        form.SetTarget(valueVar, valueText, true, typeOut.value != 2 && typeOut.value != 5, getItemVars(command));
        form.SetTarget(typeVar, CUtil.intToString(typeOut.value), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void readJsonObjectKeys(ScriptCommand command) {
        CMyToken tokens = new CMyToken(getItemName(command), tokenSeparator);
        String path = evaluateText(tokens.GetNextToken(), getItemVars(command));
        String listVar = tokens.GetNextToken();
        String countVar = tokens.GetNextToken();
        String separator = CUtil.unescapeControlChars(evaluateText(tokens.GetNextToken(), getItemVars(command)));
        if (separator.length() == 0) {
            separator = "\r";
        }
        Object root = null;
        String result = "";
        int count = 0;
        try {
            root = new JSONTokener(path).nextValue();
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -2001, "Error loading JSON!\r\n" + CUtil.exceptionText(e), "1.2038", command.code);
            return;
        }
        if (root == JSONObject.NULL) {
            result = "";
            count = 0;
        } else if (!(root instanceof JSONObject)) {
            CDadosCarregados.setResult(getItemErrorState(command), -2005, "JSON is not an object!", "1.2039", command.code);
            return;
        } else {
            JSONObject object = (JSONObject) root;
            for (Iterator<String> keyIterator = object.keys(); keyIterator.hasNext(); count++) {
                String nextKey = keyIterator.next();
                result = count == 0 ? nextKey : (result + separator) + nextKey;
            }
        }
        form.SetTarget(listVar, result, true, true, getItemVars(command));
        form.SetTarget(countVar, CUtil.intToString(count), true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void runCommandList(ScriptCommand command) {
        int commandCount = CUtil.countChar(getItemName(command), '\u0001') + 1;
        ScriptCommand[] items = new ScriptCommand[commandCount];
        CMyToken tokens = new CMyToken(getItemName(command), String.valueOf('\u0001'));
        int scanIndex = 0;
        while (tokens.HasTokens()) {
            ScriptCommand item = new ScriptCommand();
            item.code = getItemCode(command);
            item.name = tokens.GetNextToken();
            item.vars = getItemVars(command);
            items[scanIndex] = item;
            scanIndex++;
        }
        Object[] loopStack = new Object[10];
        importLevel(items, 0, commandCount - 1, loopStack, 0, false, null, null);
    }

/*
 * Runs three script commands against the shared state in CDadosCarregados: a numbered operation
 * dispatcher over rfidReader, a SHA-256 fingerprint of the app's signing certificates, and a
 * SecurityChecker run through the handler. Each command splits its item name into positional
 * tokens with tokenSeparator and reads them in a fixed order. Numeric arguments are evaluated with
 * the command's variables, while output target names are used as written. Each command then writes
 * results into form targets and either records an error with setResult and returns early, or ends
 * with clearResult.
 */
    void runOperation(ScriptCommand command) {
        // Every operation needs rfidReader, so a missing one fails with -912 before any token is
        // read.
        if (CDadosCarregados.rfidReader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1951", command.code);
            return;
        }
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        // The first token selects the operation: 1 configure, 2 query by id, 3 query status, 4 set
        // flag, 5 query flag; any other value ends with -915.
        int operation = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        if (operation == 1) {
            int port = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
            boolean state = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) != 0;
            String error = CDadosCarregados.rfidReader.setGpoState(port, state);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -915, error, "1.1952", command.code);
                return;
            }
        } else if (operation == 2) {
            int id = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
            // Output target names are taken verbatim, not passed through evaluateSimple like the
            // numeric arguments.
            String item1 = token.GetNextToken();
            String item2 = token.GetNextToken();
            BooleanFlag loaded = new BooleanFlag(false);
            IntHolder reading = new IntHolder(0);
            // An empty returned string means success; loaded and reading are filled through the
            // holder objects.
            String error = CDadosCarregados.rfidReader.readGpiState(id, loaded, reading);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -915, error, "1.1953", command.code);
                return;
            }
            form.SetTarget(item1, CUtil.booleanToFlag(loaded.enabled), true, false, getItemVars(command));
            form.SetTarget(item2, CUtil.intToString(reading.value), true, false, getItemVars(command));
        } else if (operation == 3) {
            String item1 = token.GetNextToken();
            String item2 = token.GetNextToken();
            IntHolder gpiStates = new IntHolder(0);
            IntHolder gpoStates = new IntHolder(0);
            String error = CDadosCarregados.rfidReader.readGpoState(gpiStates, gpoStates);
            if (!error.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -915, error, "1.1954", command.code);
                return;
            }
            form.SetTarget(item1, CUtil.intToString(gpiStates.value), true, false, getItemVars(command));
            form.SetTarget(item2, CUtil.intToString(gpoStates.value), true, false, getItemVars(command));
        } else if (operation == 4) {
            int port = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
            boolean state = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) != 0;
            String errorText = CDadosCarregados.rfidReader.setGpiState(port, state);
            if (!errorText.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -915, errorText, "1.1955", command.code);
                return;
            }
        } else if (operation == 5) {
            int port = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
            String item4 = token.GetNextToken();
            BooleanFlag enabled = new BooleanFlag(false);
            String errorText = CDadosCarregados.rfidReader.readGpiPort(port, enabled);
            if (!errorText.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -915, errorText, "1.1956", command.code);
                return;
            }
            form.SetTarget(item4, CUtil.booleanToFlag(enabled.enabled), true, false, getItemVars(command));
        } else {
            CDadosCarregados.setResult(getItemErrorState(command), -915, "Invalid operation type (" + CUtil.intToString(operation) + ") specifyed!", "1.1957", command.code);
            return;
        }
        // Reached only when the chosen operation succeeded; every failure path returns right after
        // setResult, so its error is kept.
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void storeCertFingerprint(ScriptCommand b_) {
        CMyToken localFound = new CMyToken(getItemName(b_), tokenSeparator);
        String s1 = localFound.GetNextToken();
        String s2 = "";
        try {
            android.content.pm.PackageInfo pi = form.getPackageManager().getPackageInfo(form.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            // An empty signature array is reported as its own -1 error instead of producing an
            // empty fingerprint.
            if (signatures.length == 0) {
                CDadosCarregados.setResult(getItemErrorState(b_), -1, "No App signing certificate found!", "1.2338", b_.code);
                return;
            }
            // One SHA-256 fingerprint per certificate, as colon-separated upper-case hex, separated by "\r"
            for (Signature sig : signatures) {
                byte[] cert = sig.toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA256").digest(cert);
                StringBuilder sb = new StringBuilder(digest.length * 2);
                byte[] arrayOfByte2 = digest;
                // Integer.toHexString sign-extends a byte: -102 gives "ffffff9a", which is cut to
                // its last two characters, "9A", and 5 gives "5", which is padded to "05". The
                // result looks like "0A:FF:…", with 32 pairs per certificate.
                for (int i = 0; i < arrayOfByte2.length; i++) {
                    String hex = Integer.toHexString(arrayOfByte2[i]);
                    int startPos = hex.length();
                    if (startPos == 1) {
                        hex = "0" + hex;
                    }
                    if (startPos > 2) {
                        hex = hex.substring(startPos - 2, startPos);
                    }
                    sb.append(hex.toUpperCase());
                    if (i < arrayOfByte2.length - 1) sb.append(':');
                }
                // Fingerprints of several certificates are joined with "\r", with no leading or
                // trailing separator.
                if (!s2.equals("")) s2 += "\r";
                s2 += sb.toString();
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(b_), -1, "Error calculating certificate fingerprint!\r\n" + CUtil.exceptionText(e), "1.2339", b_.code);
            return;
        }
        form.SetTarget(s1, s2, true, true, getItemVars(b_));
        CDadosCarregados.clearResult(getItemErrorState(b_));
    }

    void storeSecureFlag(final ScriptCommand b) {
        CMyToken localFound = new CMyToken(getItemName(b), tokenSeparator);
        final String item1 = localFound.GetNextToken();
        final String item2 = localFound.GetNextToken();
        // The check and both SetTarget calls run inside the task given to the handler; clearResult
        // is called only after runOnHandlerAndWait returns.
        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {

            @Override
            public void refresh() {
                SecurityChecker sc = new SecurityChecker(form);
                boolean l = sc.check();
                // Details are stored only when check() returns true; otherwise item1 gets "0" and
                // item2 an empty string.
                String cs = l ? sc.getDetails() : "";
                form.SetTarget(item1, l ? "1" : "0", true, false,
                        getItemVars(b));
                form.SetTarget(item2, cs, true, true,
                        getItemVars(b));
            }
        });
        CDadosCarregados.clearResult(getItemErrorState(b));
    }

    boolean runStep(ActionCommand result, TempVars tvars) {
        if (result == null) return false;
        if (result.payload == null) return false;
        if (result.index >= result.count) return false;

        if (result.typeB == 1) {
            final TableControl table = (TableControl) result.payload;
            table.setSelectedRow(result.index, false, false);
            // Update UI

            CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
                public void refresh() {
                    final GridAdapter adapter = ((GridAdapter) table.rowList.getAdapter());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    table.rowList.setSelection(result.index);
                }
            });
            form.SetTarget(result.targetNames, CUtil.intToString(result.index + 1), true, false, tvars);
        } else if (result.typeB == 2) {
            CMyToken target = new CMyToken(result.targetNames, itemSeparator);
            CMyToken targetTyp = new CMyToken(result.values, itemSeparator);
            CMyToken targetFmt = new CMyToken(result.types, itemSeparator);
            int ix = 0;
            while (target.HasTokens()) {
                String targetV = CUtil.fieldAtChar(((String[]) result.payload)[result.index], ix, '\u0005');
                String targetT = targetTyp.GetNextToken();
                String targetF = targetFmt.GetNextToken();

                if (targetT.equals("3") && !targetF.equals("")) {
                    targetV = CUtil.parseDateByPattern(targetV, targetF);
                } else if (targetT.equals("4") && !targetF.equals("")) {
                    targetV = CUtil.parseTimeByPattern(targetV, targetF);
                } else if (targetT.equals("8") && !targetF.equals("")) {
                    targetV = CUtil.parseDateTimeByPattern(targetV, targetF);
                }

                String dest = target.GetNextToken();

                form.SetTarget(dest, targetV, !targetT.equals("0"), !(targetT.equals("2") || targetT.equals("3")), tvars);
                ix++;
            }
        } else if ((result.typeB == 3) || (result.typeB == 4)) {
            CMyToken target = new CMyToken(result.targetNames, itemSeparator);
            CMyToken targetTyp = new CMyToken(result.values, itemSeparator);
            CMyToken targetFmt = new CMyToken(result.types, itemSeparator);
            int ix = 0;
            while (target.HasTokens()) {
                String targetV;
                if (result.local) {
                    SqliteResultSet sQuery = (SqliteResultSet) result.payload;
                    if ((sQuery == null) || (!sQuery.moveTo(result.index))) {
                        targetV = "";
                    } else {
                        targetV = sQuery.getString(ix);
                    }
                } else {
                    String[] data = (String[]) result.payload;
                    targetV = CUtil.fieldAtChar(data[result.index], ix, '\u0005');
                }
                String targetT;
                String dest = target.GetNextToken();
                if (dest.indexOf(pairSeparator) >= 0)
                    dest = CUtil.leftSubstring(dest, dest.indexOf(pairSeparator));

                if (result.typeB == 3) {
                    targetT = targetTyp.GetNextToken();
                    String targetF = targetFmt.GetNextToken();
                    if (targetT.equals("3") && !targetF.equals("")) {
                        targetV = CUtil.parseDateByPattern(targetV, targetF);
                    } else if (targetT.equals("4") && !targetF.equals("")) {
                        targetV = CUtil.parseTimeByPattern(targetV, targetF);
                    } else if (targetT.equals("8") && !targetF.equals("")) {
                        targetV = CUtil.parseDateTimeByPattern(targetV, targetF);
                    }
                } else {
                    targetT = "1";
                }
                form.SetTarget(dest, targetV, !targetT.equals("0"), !(targetT.equals("2") || targetT.equals("3")), tvars);
                ix++;
            }
        } else if (result.typeB == 5) {
            String sourceV = (String) result.payload;
            int parsePos = sourceV.indexOf(result.argument);
            if (parsePos < 0) {
                form.SetTarget(result.targetNames, sourceV, true, true, tvars);
                result.payload = "";
                result.index = 1;
            } else {
                form.SetTarget(result.targetNames, CUtil.leftSubstring(sourceV, parsePos), true, true, tvars);
                result.payload = CUtil.substringFrom(sourceV, parsePos + result.argument.length());
            }
            return true;
        } else if (result.typeB == 6) {
            Document xml = (Document) result.payload;
            Element baseElement = xml.getDocumentElement();
            if (baseElement == null) {
                CDadosCarregados.setResult(tvars.errorState, -1002, "Error loading root element from XML structure!", "1.318", result.sourceName);
                result.index = result.count;
                return false;
            }
            Element element = CUtil.findChildElement(baseElement, result.index, result.argument, result.flagD, true);
            if (element == null) {
                result.index = result.count;
                return false;
            }
            String txt = CUtil.elementText(element);
            form.SetTarget(result.targetNames, txt, true, true, tvars);
            // Parse attributes if present
            if (!result.attrMap.equals("")) {
                CMyToken tok = new CMyToken(result.attrMap, itemSeparator);
                String cpTok;
                while (tok.HasTokens()) {
                    cpTok = tok.GetNextToken();
                    if (cpTok.equals("")) continue;
                    CMyToken dTok = new CMyToken(cpTok, pairSeparator);
                    String attName = evaluateText(dTok.GetNextToken(), tvars);
                    String varName = dTok.GetNextToken();

                    if (attName.equals("") || varName.equals("")) continue;

                    Attr attribute = CUtil.findAttribute(element, attName);
                    if (attribute == null) {
                        form.SetTarget(varName, "", true, true, tvars);
                    } else {
                        String attVal = CUtil.attributeValue(attribute);
                        form.SetTarget(varName, attVal, true, true, tvars);
                    }
                }
            }
        } else if (result.typeB == 8) {
            JSONArray parsedJSON = (JSONArray) result.payload;

            if (parsedJSON == null) {
                result.index = result.count;
                return false;
            }

            Object curObject = null;

            try {
                curObject = parsedJSON.get(result.index);
            } catch (Exception e) {
            }

            if (curObject == null) {
                result.index = result.count;
                return false;
            }

            IntHolder typeHolder = new IntHolder(0);
            String val = CUtil.jsonToString(curObject, typeHolder);

            form.SetTarget(result.targetNames, val, true, (typeHolder.value != 2) && (typeHolder.value != 5), tvars);
            form.SetTarget(result.values, CUtil.intToString(typeHolder.value), true, false, tvars);

        } else if (result.typeB == 7) {

            if (result.index > 0) {
                if (result.values.equals("1")) {
                    String uiMsg = evaluateText(result.argument, tvars);
                    form.SetTarget(result.targetNames, uiMsg, true, true, tvars);
                } else {
                    String uiMsg = evaluateSimple(result.argument, tvars);
                    form.SetTarget(result.targetNames, uiMsg, true, false, tvars);
                }
            } else {
                result.index++;
            }

            if (evaluateCondition(result.condition, tvars))
                return true;
            else {
                return false;
            }
        }
        result.index++;
        return true;
    }

    int openFormAndWait(ScriptCommand cmd) {
        CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
        String formName = token.GetNextToken();
        String varsParams = token.GetNextToken();
        String varsReturn = token.GetNextToken();
        String rawPlane = token.GetNextToken();
        String nplane = evaluateSimple((CUtil.leftSubstring(rawPlane, 6).compareToIgnoreCase("PLANE(") == 0) ? CUtil.extractBetween("PLANE(", rawPlane, ")") : rawPlane, getItemVars(cmd));
        int inplane = CUtil.StringToInt(nplane);

        String sSubPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String subPrj;
        if (sSubPrj.length() > 0) {
            if (sSubPrj.equals(CDadosCarregados.serverPort)) subPrj = "";
            else subPrj = sSubPrj + ".";
        } else {
            subPrj = getItemPrefix(cmd);
        }

        int pagidj = CUtil.StringToInt(CUtil.extractBetween("FORM(", formName, ")"));
        String sql = "Select PAGFSC From " + subPrj + "MFPAG Where PAGIDJ = " + String.valueOf(pagidj);
        SqliteResultSet sQuery = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!sQuery.executeSql(sql)) {
            CUtil.showSimpleMessage("Error reading the form parameters from database!\r\n" + sQuery.lastError, form);
            sQuery.freeResults();
            return 0;
        }

        sQuery.moveFirst();

        boolean isFullScreen = (sQuery.isAtEnd()) || (CUtil.StringToInt(sQuery.getString(0)) == 1);
        sQuery.freeResults();

        Intent ni;
        if (isFullScreen)
            ni = new Intent(form, CMyFormDlg.class);
        else
            ni = new Intent(form, CMyFormDlgTransparent.class);

        ni.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
        ni.putExtra("PAGIDJ", pagidj);
        ni.putExtra("START_PLANE", inplane);
        ni.putExtra("SUB_PROJECT", subPrj);

        if (!varsParams.equals("")) {
            // Parse parameter definitions
            String[] varValues = new String[100];
            boolean[] forceString = new boolean[100];
            for (int jx = 0; jx < 100; jx++) {
                varValues[jx] = null;
            }
            CMyToken tvp = new CMyToken(varsParams, itemSeparator);
            String curToken = tvp.GetNextToken();
            while (!curToken.equals("")) {
                CMyToken cp = new CMyToken(curToken, pairSeparator);
                int varIdx = CUtil.StringToInt(CUtil.extractBetween("LVAR(", cp.GetNextToken(), ")"));
                boolean inString = cp.GetNextToken().equals("1");
                forceString[varIdx] = inString;
                if (inString)
                    varValues[varIdx] = evaluateText(cp.GetNextToken(), getItemVars(cmd));
                else
                    varValues[varIdx] = evaluateSimple(cp.GetNextToken(), getItemVars(cmd));
                curToken = tvp.GetNextToken();
            }

            ni.putExtra("VARS_VALUES", varValues);
            ni.putExtra("VARS_IS_STRING", forceString);
        }

        form.lastResultCode = 0;
        form.resultIntent = null;
        form.resultReady = false;

        Runnable startAction = new Runnable() {
            public void run() {
                try {
                    form.startActivityForResult(ni, 2);
                } catch (Exception e) {
                    CUtil.showSimpleMessage(e.getMessage(), form);
                    // Release lock
                    form.resultReady = true;
                    synchronized (form.resultLock) {
                        form.resultLock.notify();
                    }
                }
            }
        };
        handler.post(startAction);

        // Wait for the invoked Activity to finish
        while (!form.resultReady) {
            synchronized (form.resultLock) {
                try {
                    form.resultLock.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        int resultCode = form.lastResultCode;

        String[] resultValues = null;
        boolean[] resultTyp = null;
        Intent lastResult;
        int resultCount = 0;
        if ((lastResult = form.resultIntent) != null) {
            resultCount = lastResult.getIntExtra("RESULT_COUNT", 0);
            if (resultCount > 0) {
                resultValues = lastResult.getStringArrayExtra("RESULT_VALUES");
                resultTyp = lastResult.getBooleanArrayExtra("RESULT_IS_STRING");
            }
        }
        if (!varsReturn.equals("")) {
            // Assign returned values to return variables
            CMyToken tvp = new CMyToken(varsReturn, itemSeparator);
            String curToken = tvp.GetNextToken();
            int ix = 0;
            while (!curToken.equals("")) {
                if (ix >= resultCount) form.SetTarget(curToken, "", false, true, getItemVars(cmd));
                else {
                    form.SetTarget(curToken, resultValues[ix], true, resultTyp[ix], getItemVars(cmd));
                }
                curToken = tvp.GetNextToken();
                ix++;
            }
        }

        if (resultCode == 10) {
            if ((CUtil.StringToInt(CDadosCarregados.nextFormId) != this.form.formId) || (!CDadosCarregados.nextSubProject.equals(this.form.tablePrefix))) {
                final int copyCount = resultCount;
                final boolean[] copyBoolean = resultTyp;
                final String[] copyArr = resultValues;
                CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
                    public void refresh() {
                        resumeUpdates();
                        hideProgress(0);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("RESULT_COUNT", copyCount);
                        if (copyCount > 0) {
                            resultIntent.putExtra("RESULT_VALUES", copyArr);
                            resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                        }

                        if (form.pendingAction != null) {
                            form.uiHandler.removeCallbacks(form.pendingAction);
                            form.pendingAction = null;
                        }
                        form.setResult(10, resultIntent);
                        form.handlingEvent = true;
                        form.closeDialog();
                        form.finish();

                    }
                });
            }
        } else if ((resultCode == 5) || (resultCode == 6) || (resultCode == 7) || (resultCode == 8) || (resultCode == 9) || (resultCode == 10)) {
            return resultCode;
        }
        return 0;
    }

    void finishStep(boolean host, ScriptCommand cmd) {
        form.stopPolling();
        for (int jx = 0; jx < form.controls2.tableCount; jx++) {
            form.controls2.tableControls[jx].cancelRequested = true;
            if (form.controls2.tableControls[jx].fetching)
                form.controls2.tableControls[jx].waitWhileFetching();
        }

        form.controls2.finishAll();

        form.keepAlive = true;
        boolean[] uResultTyp = null;
        String[] uResultArr = null;
        int uResultCount = 0;
        if (!getItemName(cmd).equals("")) {
            CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
            String sRet = token.GetNextToken();
            if (!sRet.equals("")) {
                CMyToken sTok = new CMyToken(sRet, itemSeparator);
                String sRetTok = sTok.GetNextToken();
                while (!sRetTok.equals(""))
                {
                    uResultCount++;
                    sRetTok = sTok.GetNextToken();
                }

                if (uResultCount > 0) {
                    uResultArr = new String[uResultCount];
                    uResultTyp = new boolean[uResultCount];
                    sTok = new CMyToken(sRet, itemSeparator);

                    sRetTok = sTok.GetNextToken();
                    int curCount = 0;
                    while (!sRetTok.equals(""))
                    {
                        CMyToken dTok = new CMyToken(sRetTok, pairSeparator);
                        boolean isString = dTok.GetNextToken().equals("1");
                        uResultTyp[curCount] = isString;
                        if (isString) uResultArr[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                        else uResultArr[curCount] = evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                        sRetTok = sTok.GetNextToken();
                        curCount++;
                    }
                }
            }
        }
        if (form.hasActionX5) {
            runPageActions(form.formId, -2, "X5", false, null);
        }

        if (host) {
            final int copyCount = uResultCount;
            final boolean[] copyBoolean = uResultTyp;
            final String[] copyArr = uResultArr;
            CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
                // Runs in UI handler
                public void refresh() {
                    resumeUpdates();
                    hideProgress(0);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("RESULT_COUNT", copyCount);
                    if (copyCount > 0) {
                        resultIntent.putExtra("RESULT_VALUES", copyArr);
                        resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                    }

                    if (form.pendingAction != null) {
                        form.uiHandler.removeCallbacks(form.pendingAction);
                        form.pendingAction = null;
                    }
                    form.setResult(0, resultIntent);
                    form.handlingEvent = true;
                    form.closeDialog();
                    form.finish();
                }
            });
        }
    }

    void closeFormWithResult(ScriptCommand cmd) {
        form.stopPolling();

        CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
        String sResultForm = CUtil.extractBetween("FORM(", token.GetNextToken(), ")");
        sResultForm = evaluateSimple(sResultForm, getItemVars(cmd));
        String varsReturn = token.GetNextToken();
        String sSubPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String subPrj;
        if (sSubPrj.length() > 0) {
            if (sSubPrj.equals(CDadosCarregados.serverPort)) subPrj = "";
            else subPrj = sSubPrj + ".";
        } else {
            subPrj = getItemPrefix(cmd);
        }

        boolean[] uResultTyp = null;
        String[] uResultArr = null;
        int uResultCount = 0;

        if (!varsReturn.equals("")) {
            CMyToken sTok = new CMyToken(varsReturn, itemSeparator);
            String sRetTok = sTok.GetNextToken();
            while (!sRetTok.equals(""))
            {
                uResultCount++;
                sRetTok = sTok.GetNextToken();
            }

            if (uResultCount > 0) {
                uResultArr = new String[uResultCount];
                uResultTyp = new boolean[uResultCount];
                sTok = new CMyToken(varsReturn, itemSeparator);

                sRetTok = sTok.GetNextToken();
                int curCount = 0;
                while (!sRetTok.equals(""))
                {
                    CMyToken dTok = new CMyToken(sRetTok, pairSeparator);
                    boolean isString = dTok.GetNextToken().equals("1");
                    uResultTyp[curCount] = isString;
                    if (isString) uResultArr[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                    else uResultArr[curCount] = evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                    sRetTok = sTok.GetNextToken();
                    curCount++;
                }
            }
        }

        ScriptCommand dummyC = new ScriptCommand();
        dummyC.code = 0;
        dummyC.name = "";
        dummyC.vars = null;

        CDadosCarregados.nextSubProject = subPrj;
        CDadosCarregados.nextFormId = sResultForm;
        finishStep(false, dummyC);

        final int copyCount = uResultCount;
        final boolean[] copyBoolean = uResultTyp;
        final String[] copyArr = uResultArr;
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
            // Runs in UI handler
            public void refresh() {
                resumeUpdates();
                hideProgress(0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("RESULT_COUNT", copyCount);
                if (copyCount > 0) {
                    resultIntent.putExtra("RESULT_VALUES", copyArr);
                    resultIntent.putExtra("RESULT_IS_STRING", copyBoolean);
                }

                if (form.pendingAction != null) {
                    form.uiHandler.removeCallbacks(form.pendingAction);
                    form.pendingAction = null;
                }

                form.setResult(10, resultIntent);
                form.handlingEvent = true;
                form.closeDialog();
                form.finish();

            }
        });
    }

    void fillVariableValues(ScriptCommand cmd, StringArrayHolder2 holder) {
        if (!getItemName(cmd).equals("")) {
            CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
            String sRet = token.GetNextToken();
            if (!sRet.equals("")) {
                if (holder == null) return;
                holder.count = 0;

                CMyToken sTok = new CMyToken(sRet, itemSeparator);
                String sRetTok = sTok.GetNextToken();
                while (!sRetTok.equals(""))
                {
                    holder.count++;
                    sRetTok = sTok.GetNextToken();
                }

                if (holder.count > 0) {
                    holder.names = new String[holder.count];
                    holder.flags = new boolean[holder.count];
                    sTok = new CMyToken(sRet, itemSeparator);

                    sRetTok = sTok.GetNextToken();
                    int curCount = 0;
                    while (!sRetTok.equals(""))
                    {
                        CMyToken dTok = new CMyToken(sRetTok, pairSeparator);
                        boolean isString = dTok.GetNextToken().equals("1");
                        holder.flags[curCount] = isString; // is string
                        if (isString) holder.names[curCount] = evaluateText(dTok.GetNextToken(), getItemVars(cmd));
                        else holder.names[curCount]= evaluateSimple(dTok.GetNextToken(), getItemVars(cmd));
                        sRetTok = sTok.GetNextToken();
                        curCount++;
                    }
                }
            }
        }
    }

    void finishWithCode(final int code, final ScriptCommand cmd) {
        if (form != CDadosCarregados.formDialog) {
            CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
                public void refresh() {
                    (new CommandSender(new Handler(), CDadosCarregados.formDialog)).finishWithCode(code, cmd);
                }
            });
            return;
        }

        ScriptCommand dummyC = new ScriptCommand();
        dummyC.code = 0;
        dummyC.name = "";
        dummyC.vars = null;

        finishStep(false, dummyC);

        // Update UI
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
            // Runs in UI handler
            public void refresh() {
                resumeUpdates();
                hideProgress(0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("RESULT_COUNT", 0);

                if (form.pendingAction != null) {
                    form.uiHandler.removeCallbacks(form.pendingAction);
                    form.pendingAction = null;
                }

                form.setResult(code, resultIntent);
                form.handlingEvent = true;
                form.closeDialog();
                form.finish();

            }
        });
    }

    void configureProject(ScriptCommand cmd)
    {
        CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
        String projectFolder = evaluateText(token.GetNextToken(),getItemVars(cmd));
        int fileSystem=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)));
        boolean external=(fileSystem==1);

        boolean connectToRemoteDb=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)))==1;;
        if (external) {
            CDadosCarregados.rootFolder = CDadosCarregados.rootFolder + tokenSeparator + CDadosCarregados.serverPort;
        }
        CDadosCarregados.rootFolder=CDadosCarregados.rootFolder+tokenSeparator+projectFolder;
        CDadosCarregados.clearResult(getItemErrorState(cmd));
        CDadosCarregados.useRemote = connectToRemoteDb;
        if (!connectToRemoteDb) {
            // Clear all variables
            for (int ix = 0; ix < 1000; ix++) {
                CDadosCarregados.setVariable(null, null, ix, "", true, true, getItemPrefix(cmd));
            }
        }
        finishWithCode(8, cmd);
    }

    void storeAndAdvance(ScriptCommand cmd)
    {
        CDadosCarregados.outputFolder=evaluateText(getItemName(cmd),getItemVars(cmd));
        finishWithCode(9,cmd);
    }

// Script command handlers: sending key presses, showing message dialogs, delays, setting form
// targets, and running stored procedures and queries.
	void sendKeys(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        boolean unescape = (evaluateSimple(st.GetNextToken(), getItemVars(command)).equals("1"));
        String keys = evaluateText(st.GetNextToken(), getItemVars(command));
        String text = evaluateText(st.GetNextToken(), getItemVars(command));
        int special = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));

        if (unescape) {
            keys = CUtil.unescapeControlChars(keys);
            text = CUtil.unescapeControlChars(text);
        }

        View focused;
        try {
            focused = CDadosCarregados.formDialog.getWindow().getCurrentFocus();
        }
        catch (Exception ex) {
            // no window available
            return;
        }

        if (focused == null && special == 3)
            focused = CDadosCarregados.formDialog.getWindow().getDecorView();

        if (focused == null)
            return;

        BaseInputConnection connection = new BaseInputConnection(focused, false);

        for (int c = 0; c < text.length(); c++) {
            if (special == 3)
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, text.charAt(c), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            else
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyCodeTable.lookupKey(text.charAt(c)), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));

        }

        if (special == 2) {
            connection.sendKeyEvent(new KeyEvent(0, keys, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
        }
        else
            for (int i = 0; i < keys.length(); i++) {
                int keyCode;
                if (special == 3)
                    keyCode = keys.charAt(i);
                else
                    keyCode = KeyCodeTable.reverseLookup(keys.charAt(i));
                if (keyCode == 0)
                    continue;

                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            }

        for (int c = text.length() - 1; c >= 0; c--) {
            if (special == 3)
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, text.charAt(c), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));
            else
                connection.sendKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyCodeTable.lookupKey(text.charAt(c)), 0, 0, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY));

        }
    }

    /**
     * Shows a message dialog and stores the number of the pressed button.
     * @param command Command
     */
	void showMessageDialog(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String title = evaluateText(st.GetNextToken(), getItemVars(command));
        String msg = evaluateText(st.GetNextToken(), getItemVars(command));
        int icon = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        int buttons = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        int defaultButton = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        String dest = st.GetNextToken();

        final AlertDialog.Builder builder = new AlertDialog.Builder(CDadosCarregados.formDialog, CDadosCarregados.dialogTheme);

        if (icon == 1)
            builder.setIcon(0);
        else if (icon == 2)
            builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        else if (icon == 3)
            builder.setIcon(android.R.drawable.ic_menu_help);
        else if (icon == 4)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        else if (icon == 5)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else
            builder.setIcon(android.R.drawable.ic_dialog_info);

        if (title.equals("") && icon != 1)
            builder.setTitle(" ");
        else
            builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        final IntHolder result = new IntHolder(0);

        if (!(buttons == 2 || buttons == 3 || buttons == 4 || buttons == 5 || buttons == 6))
            buttons = 1;

        final Object lock = new Object();
        final AtomicBoolean done = new AtomicBoolean(false);

        final int defaultIndex = defaultButton;
        final int finalKeyMode = (defaultIndex == 1 ? 1 : (defaultIndex == 2 ? 2 : (defaultIndex == 3 || defaultIndex == 4 ? 3 : (defaultIndex == 5 ? 2 : ((defaultIndex == 6 || defaultIndex == 7) ? 1 : 0)))));

        if (buttons == 1 || buttons == 3)
            builder.setPositiveButton(CDadosCarregados.localMessages[48], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 1;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2)
            builder.setNegativeButton(CDadosCarregados.localMessages[49], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 2;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 3 || buttons == 4 || buttons == 6)
            builder.setNeutralButton(CDadosCarregados.localMessages[50], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 3;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2)
            builder.setNeutralButton(CDadosCarregados.localMessages[51], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 4;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 5 || buttons == 6)
            builder.setNegativeButton(CDadosCarregados.localMessages[52], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 5;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 2 || buttons == 4)
            builder.setPositiveButton(CDadosCarregados.localMessages[53], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 6;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        if (buttons == 5 || buttons == 6)
            builder.setPositiveButton(CDadosCarregados.localMessages[54], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    result.value = 7;
                    done.set(true);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

        done.set(false);
        handler.post(new Runnable() {
            public void run() {

                final AlertDialog dialog = builder.create();

                if(CDadosCarregados.usesTls)
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                if (finalKeyMode == 0) { // no default button
                    dialog.show();
                }
                else { // Enter presses the default button
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey (DialogInterface di, int keyCode, KeyEvent event)
                        {
                            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                                Button b;
                                if (finalKeyMode == 2)
                                    b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                else if (finalKeyMode == 3)
                                    b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                else
                                    b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                                if (b != null)
                                    b.callOnClick();
                            }

                            return false;
                        }
                    });

                    dialog.show();
                }

                if(CDadosCarregados.usesTls) {
                    dialog.getWindow().getDecorView().setSystemUiVisibility(
                            form.getWindow().getDecorView().getSystemUiVisibility());

                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                }

            }
        });

        while (!done.get()) {
            synchronized (lock) {
                try {
                    lock.wait(1000);
                }
                catch (InterruptedException ex) {
                }
            }
        }

        form.SetTarget(dest, CUtil.intToString(result.value), true, false, getItemVars(command));
    }

    /**
     * Waits for the given number of milliseconds.
     * @param command Command
     */
	void delay(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        int delay = CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command)));
        boolean precise;
        precise = (CUtil.StringToInt(evaluateSimple(st.GetNextToken(), getItemVars(command))) == 1);
        if (!precise) {
            CUtil.sleepMillis(delay);
            return;
        }
        long startTime = CUtil.uptimeMillis();
        long granulation;
        if (delay < 10)
            granulation = 5;
        else if (delay < 100)
            granulation = 10;
        else if (delay < 1000)
            granulation = 100;
        else
            granulation = 250;
        while (true) {
            long timeLeft = CUtil.uptimeMillis();
            if (timeLeft < startTime) // clock went backwards
                break;
            timeLeft = timeLeft - startTime;
            if (timeLeft >= delay)
                break;
            if (timeLeft + granulation > delay) { // sleep only the remaining time
                CUtil.sleepMillis((int) (delay - timeLeft));
                break;
            }
            else {
                CUtil.sleepMillis((int) granulation);
            }
        }
    }

    /**
     * Sets one or more targets to the given value.
     * @param command Command
     */
	void setTarget(ScriptCommand command, int currentCtrl) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String target = st.GetNextToken();
        boolean eval = (st.GetNextToken().compareToIgnoreCase("1") == 0);
        String expr = st.GetNextToken();
        String val;
        if (eval)
            val = evaluateText(expr, getItemVars(command));
        else
            val = evaluateSimple(expr, getItemVars(command));

        if (!target.contains(itemSeparator)) {
            if (target.equalsIgnoreCase("CURRENTCTRL"))
                target = "CTRL(" + CUtil.intToString(currentCtrl) + ")";
            form.SetTarget(target, val, true, eval, getItemVars(command));
        }
        else {
            CMyToken multiStToken = new CMyToken(target, itemSeparator);
            String nextToken = multiStToken.GetNextToken();
            while (!nextToken.equals("")) {
                if (nextToken.equalsIgnoreCase("CURRENTCTRL"))
                    nextToken = "CTRL(" + CUtil.intToString(currentCtrl) + ")";
                form.SetTarget(nextToken, val, true, eval, getItemVars(command));
                nextToken = multiStToken.GetNextToken();
            }
        }

    }

    /**
     * Executes a stored procedure in a remote database.
     * @param command Command
     * @return True if success
     */
	boolean executeProcedure(ScriptCommand command) {

        CMyToken st = new CMyToken(getItemName(command), tokenSeparator);
        String procName = CUtil.extractBetween("SPRC(", st.GetNextToken(), ")");
        // unused field
        st.GetNextToken();
        String params = st.GetNextToken();
        String dest = st.GetNextToken();
        int rawValues = (CUtil.StringToInt(st.GetNextToken())==1 ? 1 : 0);
        int partialFiltering = (CUtil.StringToInt(st.GetNextToken())==1 ? 1 : 0);
        boolean alwaysFetch = (CUtil.StringToInt(st.GetNextToken())==1);
        String dbPrefix = CUtil.extractBetween("PRJ(", st.GetNextToken(), ")");

        String prefix;
        if (!dbPrefix.equals(""))
            if (dbPrefix.equals(CDadosCarregados.serverPort))
                prefix = "";
            else
                prefix = dbPrefix+".";
        else
            prefix = getItemPrefix(command);

        int count;
        String[] destFld;
        String[] formats;
        String[] destTypes;

        boolean hasResults = !dest.equals("");
        if (hasResults) {
            count = 1;
            int pos = 0;
            while (true) {
                pos = dest.indexOf(itemSeparator, pos+1);
                if (pos == -1)
                    break;
                count++;
            }

            destFld = new String[count];
            formats = new String[count];
            destTypes = new String[count];

            CMyToken outStToken = new CMyToken(dest, itemSeparator);
            int index = 0;
            while (outStToken.HasTokens()) {
                CMyToken fldStToken = new CMyToken(outStToken.GetNextToken(), pairSeparator);
                destTypes[index] = fldStToken.GetNextToken();
                formats[index] = fldStToken.GetNextToken();
                destFld[index] = fldStToken.GetNextToken();
                index++;
            }

        }
        else {
            destFld = null;
            formats = null;
            destTypes = null;
            count = 0;
        }

        boolean hasParams = !params.equals("");

        // locate procedure link
        String newSql;
        int paramCount;

        DatabaseConnection db = new DatabaseConnection();
        if (!db.loadConfigByProcedure(prefix, procName, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, db.errorMessage, "1.142", command.code);
            db.close();
            return false;
        }

        if (db.useAuthQuery)
            newSql = "{CALL "+db.schemaPrefix+"\""+db.procedureName+"\" ";
        else
            newSql = "{CALL "+db.schemaPrefix+db.procedureName+" ";

        if (hasParams) {
            paramCount = CUtil.countChar(params, (char)4) + 1;

            int[] paramTypes = new int[paramCount];
            String[] paramNames = new String[paramCount];
            String[] paramValues = new String[paramCount];

            CMyToken paramSt = new CMyToken(params, itemSeparator);
            int index = 0;
            while (paramSt.HasTokens()) {
                CMyToken paramStToken = new CMyToken(paramSt.GetNextToken(), pairSeparator);
                paramTypes[index] = CUtil.StringToInt(paramStToken.GetNextToken());
                paramNames[index] = paramStToken.GetNextToken();
                paramValues[index] = paramStToken.GetNextToken();

                if(paramTypes[index] == 2)
                    paramValues[index] = evaluateSimple(paramValues[index], getItemVars(command));
                else if(rawValues == 0 && paramTypes[index] == 3 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else if(rawValues == 0 && paramTypes[index] == 4 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateTimeByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else if(rawValues == 0 && paramTypes[index] == 8 && !paramNames[index].equals("")) {
                    paramValues[index] = CUtil.formatDateTimeByPattern(evaluateText(paramValues[index], getItemVars(command)), paramNames[index]);

                    if(paramNames[index].indexOf('(') >= 0 && paramNames[index].indexOf(')') >= 0) {

                        if(paramValues[index].equals(""))
                            paramValues[index] = "null";
                        else
                            paramValues[index] = paramValues[index];

                    }
                    else {

                        if(partialFiltering != 0)
                            paramValues[index] = paramValues[index].replace("'", "''");

                        paramValues[index] = "'"+paramValues[index]+"'";
                    }

                }
                else {
                    paramValues[index] = evaluateText(paramValues[index], getItemVars(command));

                    if(partialFiltering != 0)
                        paramValues[index] = paramValues[index].replace("'", "''");

                    paramValues[index] = "'"+paramValues[index]+"'";
                }

                index++;
            }

            // formatting parameters
            if (paramCount > 0)
                newSql = newSql + "(";
            for (int halfIndex = 0; halfIndex < paramCount; halfIndex++) {
                if (halfIndex == 0)
                    newSql = newSql + paramValues[halfIndex];
                else
                    newSql = newSql + ", "+paramValues[halfIndex];
            }
            if (paramCount > 0)
                newSql = newSql + ")";

        }

        newSql = newSql + "}";

        // executing procedure
        if (!db.execute(newSql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -203, "Error executing a procedure in a remote database!\r\n"+db.errorMessage, "1.145", command.code);
            db.close();
            return false;
        }

        // getting results
        getItemVars(command).recordCount.value = db.getRowCount();
        if(alwaysFetch || getItemVars(command).recordCount.value > 0) {
            String value;
            for (int i = 0; i < count; i++) {
                if((getItemVars(command).recordCount.value > 0))
                    value = db.getColumn(i);
                else
                    value = "";

                if(rawValues == 0 && destTypes[i].equals("3") && !formats[i].equals(""))
                    value = CUtil.parseDateByPattern(value, formats[i]);
                else if(rawValues == 0 && destTypes[i].equals("4") && !formats[i].equals(""))
                    value = CUtil.parseTimeByPattern(value, formats[i]);
                else if(rawValues == 0 && destTypes[i].equals("8") && !formats[i].equals(""))
                    value = CUtil.parseDateTimeByPattern(value, formats[i]);

                form.SetTarget(destFld[i], value, !destTypes[i].equals("0"), !destTypes[i].equals("2"), getItemVars(command));
            }
        }

        db.close();
        CDadosCarregados.clearResult(getItemErrorState(command));

        return true;
    }

    /**
     * Executes an SQL query and stores the columns of the result.
     * @param command Command
     * @return True if success
     */
	boolean executeQuery(ScriptCommand command) {

        DelimitedTokenizer st = new DelimitedTokenizer(getItemName(command));
        st.setDelimiter(tokenSeparator);
        String dbPrefix = CUtil.extractBetween("DBPRF(", st.nextToken(), ")");
        String query = st.nextToken();
        String dest = st.nextToken();
        long testMode = CUtil.StringToLong(st.nextToken());
        int i = 0;
        boolean fetchAnyway = (testMode == 1);
        String projectPrefix = CUtil.extractBetween("PRJ(", st.nextToken(), ")");

        String prefix;
        if (!projectPrefix.equals(""))
            if (projectPrefix.equals(CDadosCarregados.serverPort))
                prefix = "";
            else
                prefix = projectPrefix + ".";
        else
            prefix = getItemPrefix(command);

        DatabaseConnection db = new DatabaseConnection();
        if (!db.loadConfigByTable(prefix, dbPrefix, "", true)) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, db.errorMessage, "1.170", command.code);
            return false;
        }

        if (!db.execute(CUtil.trimLeadingSpaces(evaluateText(query, getItemVars(command))))) {
            CDadosCarregados.setResult(getItemErrorState(command), db.errorCode, "Error executing an SQL query!\r\n" + db.errorMessage, "1.174", command.code);
            db.close();
            return false;
        }

        getItemVars(command).recordCount.value = db.getRowCount();
        db.moveFirst();
        if (fetchAnyway || !db.isEof()) {
            CMyToken st2 = new CMyToken(dest, itemSeparator);
            while (st2.HasTokens()) {
                String nextToken = st2.GetNextToken();
                if (!nextToken.equals("")) {
                    // only the part before the pair separator is used
                    if (nextToken.indexOf(pairSeparator) >= 0)
                        nextToken = CUtil.leftSubstring(nextToken, nextToken.indexOf(pairSeparator));

                    form.SetTarget(nextToken, db.getColumn(i), false, true, getItemVars(command));
                    i++;
                }
            }
        }

        db.close();
        CDadosCarregados.clearResult(getItemErrorState(command));

        return true;
    }

/*
 * Runs script commands against a form (CMyFormDlg): project update checks and downloads, page and
 * plane navigation, control state changes, the busy indicator, the progress dialog and local table
 * row deletion. Most commands read their parameters from the command's item name, split on
 * tokenSeparator by a CMyToken and consumed in a fixed order. Each parameter is then passed
 * through evaluateSimple or evaluateText with the command's variables. Outcomes are reported
 * through CDadosCarregados.setResult or clearResult on the command's error state. Dialog and title
 * work is posted to handler and waited for, so callers continue only after the UI has changed.
 */
    /**
     * Parameters are read in this order: mode, SYN(..), silent, cancel flag, PRJ(..), question
     * mode, download rule, and the two output targets. Returns true only when a KZP package is
     * ready in ToPDA and finishWithCode has been called. It returns false after an error, after a
     * mode 3 version query, or when nothing is pending.
     */
    boolean checkProjectUpdate(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(token.GetNextToken());
        String synch = CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
        int silent = CUtil.StringToInt(token.GetNextToken());
        boolean cancelCheck = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String serverTemp = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String prefix;
        // An empty PRJ(..) keeps the command's own prefix, and a value equal to serverPort means
        // no prefix. Any other value becomes a database prefix, so PRJ(ABC) gives "ABC.".
        if (!serverTemp.equals("")) {
            if (serverTemp.equals(CDadosCarregados.serverPort)) {
                prefix = "";
            } else {
                prefix = serverTemp + ".";
            }
        } else {
            prefix = getItemPrefix(command);
        }
        int questionMode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int allowDownload = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String currentVersionOut = token.GetNextToken();
        String availableVersionOut = token.GetNextToken();
        SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
        // Outside mode 3, an update is refused while a sync is running if any synchronized table
        // still has offline rows. Every database attached to mainDb is scanned for this.
        if (mode != 3) {
            if (CDadosCarregados.syncRunning) {
                SqliteResultSet q2 = new SqliteResultSet(CDadosCarregados.remoteDb);
                SqliteResultSet q3 = new SqliteResultSet(CDadosCarregados.mainDb);
                if (!q3.executeSql("PRAGMA database_list", true)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -417, "Error reading project configuration from the database!\r\n" + q3.lastError, "1.2110", command.code);
                    return false;
                }
                q3.moveFirst();
                while (!q3.isAtEnd()) {
                    String prefix2 = "";
                    String dbName = q3.getString(1);
                    if (!dbName.equalsIgnoreCase("main")) {
                        prefix2 = dbName + ".";
                    }
                    if (!q.executeSql("Select TABTAB, ODBNUM From " + prefix2 + "MFTAB, " + prefix2 + "MFODB Where TABIDP = ODBIDP And ODBTYP<>" + CUtil.intToString(3))) {
                        CDadosCarregados.setResult(getItemErrorState(command), -406, "Error reading ODBC configuration from the database!\r\n" + q.lastError, "1.2111", command.code);
                        return false;
                    }
                    q.moveFirst();
                    while (!q.isAtEnd()) {
                        // Only tables whose ODBNUM is "-1" are checked. One remote row with
                        // M_SYN='N' is enough to stop the update with an error.
                        if (q.getString(1).equalsIgnoreCase("-1")) {
                            String tableName = q.getString(0);
                            if (!q2.executeSql("Select * From \"" + tableName + "\" Where M_SYN='N' Limit 1")) {
                                CDadosCarregados.setResult(getItemErrorState(command), -103, "Error reading table \"" + tableName + "\" data!\r\n" + q2.lastError, "1.2112", command.code);
                                return false;
                            }
                            if (!q2.isAtEnd()) {
                                CDadosCarregados.setResult(getItemErrorState(command), -111, "Error updating project!\r\nThis is a safety feature from Kalipso to prevent a project update when there is unsynchronized offline data!\r\nPlease contact your software vendor!", "1.2113", command.code);
                                return false;
                            }
                        }
                        q.moveNext();
                    }
                    q3.moveNext();
                }
            }
        }
        // Mode 2 skips every server query and goes straight to the check for a package file
        // already in ToPDA. Mode 3 only reports versions, and other modes download a package.
        if (mode != 2) {
            if (mode != 3) {
                String fName;
                ProjectTransfer ds = new ProjectTransfer(form, handler);
                ds.syncNumber = synch;
                ds.cancelled = cancelCheck;
                StringHolder sh = new StringHolder("");
                IntHolder ih = new IntHolder(0);
                // With question mode 2, the package name starts with a backslash, and under
                // download rule 3 it is fetched with no version check. With any other rule, the
                // server's KPV version file is downloaded first and compared with PRJ_VERSION in
                // the main table. An empty fName means nothing to download.
                if (questionMode == 2) {
                    if (allowDownload == 3) {
                        fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                    } else {
                        fName = "\\" + CDadosCarregados.serverPort + ".KPV";
                        if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                            CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2114;" + ds.errorLocation, command.code);
                            return false;
                        }
                        // queryRows returns the number of matching server files in ih. If it finds
                        // none, no version file exists and nothing is downloaded.
                        if (ih.value <= 0) {
                            fName = "";
                        } else {
                            if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV"), 1, questionMode != 2, prefix)) {
                                CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2115;" + ds.errorLocation, command.code);
                                return false;
                            }
                            IntHolder len = new IntHolder(0);
                            byte[] b8 = CUtil.readFileBytes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV", len);
                            String serverVersion;
                            if (b8 == null) {
                                serverVersion = "";
                            } else {
                                serverVersion = CUtil.decodeUtf8WithBom(b8, len.value);
                            }
                            if (!serverVersion.equals("")) {
                                String localVersion = CUtil.readMainTableValue(q, "PRJ_VERSION", null);
                                if (allowDownload == 2) {
                                    if (!localVersion.equals(serverVersion)) {
                                        // only a newer server version is downloaded
                                        boolean newer = false;
                                        // Parts are compared as integers, left to right, only for
                                        // as many parts as the local version has. For local "1.2"
                                        // and server "1.10", part 1 gives 10 > 2, so it counts as
                                        // newer. For local "1.2" and server "1.2.1", no compared
                                        // part differs, so nothing is downloaded.
                                        for (int i = 0; i <= CUtil.countChar(localVersion, '.'); i++) {
                                            if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) < CUtil.StringToInt(CUtil.fieldAtChar(localVersion, i, '.'))) {
                                                break;
                                            }
                                            if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) > CUtil.StringToInt(CUtil.fieldAtChar(localVersion, i, '.'))) {
                                                newer = true;
                                                break;
                                            }
                                        }
                                        if (newer) {
                                            fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                                        } else {
                                            fName = "";
                                        }
                                    } else {
                                        fName = "";
                                    }
                                } else {
                                    // Under any rule other than 2, any difference from the local
                                    // version triggers a download, even to a lower server version.
                                    if (localVersion.equals(serverVersion)) {
                                        fName = "";
                                    } else {
                                        fName = "\\" + CDadosCarregados.serverPort + ".KZP";
                                    }
                                }
                            } else {
                                fName = "";
                            }
                        }
                    }
                } else {
                    // Outside question mode 2, the package is always requested, and its name has
                    // no leading backslash.
                    fName = CDadosCarregados.serverPort + ".KZP";
                }
                // The package is downloaded into ToPDA only when the server reports at least one
                // match. An empty result is not an error and falls through to the local file
                // check.
                if (!fName.equals("")) {
                    if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                        CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.118;" + ds.errorLocation, command.code);
                        return false;
                    }
                    if (ih.value > 0) {
                        if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KZP"), 1, questionMode != 2, prefix)) {
                            CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.119;" + ds.errorLocation, command.code);
                            return false;
                        }
                    }
                }
            } else {
                ProjectTransfer ds = new ProjectTransfer(form, handler);
                ds.syncNumber = synch;
                ds.cancelled = cancelCheck;
                StringHolder sh = new StringHolder("");
                IntHolder ih = new IntHolder(0);
                // Mode 3 downloads only the version file. It writes the server version to the
                // first output target and a comparison code to the second, then returns false
                // without installing anything.
                String fName = "\\" + CDadosCarregados.serverPort + ".KPV";
                if (!ds.queryRows(fName, false, sh, ih, prefix)) {
                    CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2116;" + ds.errorLocation, command.code);
                    return false;
                }
                String serverVersion;
                if (ih.value > 0) {
                    if (!ds.downloadFile(fName, CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV"), 1, questionMode != 2, prefix)) {
                        CDadosCarregados.setResult(getItemErrorState(command), ds.errorCode, ds.errorMessage, "1.2117;" + ds.errorLocation, command.code);
                        return false;
                    }
                    IntHolder len = new IntHolder(0);
                    byte[] b8 = CUtil.readFileBytes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KPV", len);
                    if (b8 == null) {
                        serverVersion = "";
                    } else {
                        serverVersion = CUtil.decodeUtf8WithBom(b8, len.value);
                    }
                } else {
                    serverVersion = "";
                }
                if (serverVersion.equals("")) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "No version found on server", "1.2118", command.code);
                    return false;
                }
                form.SetTarget(currentVersionOut, serverVersion, true, true, getItemVars(command));
                String currentVersion = CUtil.readMainTableValue(q, "PRJ_VERSION", null);
                String out = "2";
                // The loop runs over the longer of the two part counts. "1" means the server
                // version is lower, "3" means higher, and "2" means every compared part is equal.
                // For server "2.0" and current "1.9", part 0 gives 2 > 1, so the code is "3".
                for (int i = 0; i <= Math.max(CUtil.countChar(serverVersion, '.'), CUtil.countChar(currentVersion, '.')); i++) {
                    if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) < CUtil.StringToInt(CUtil.fieldAtChar(currentVersion, i, '.'))) {
                        out = "1";
                        break;
                    }
                    if (CUtil.StringToInt(CUtil.fieldAtChar(serverVersion, i, '.')) > CUtil.StringToInt(CUtil.fieldAtChar(currentVersion, i, '.'))) {
                        out = "3";
                        break;
                    }
                }
                form.SetTarget(availableVersionOut, out, true, false, getItemVars(command));
                CDadosCarregados.clearResult(getItemErrorState(command));
                return false;
            }
        }
        // Both the upper and lower case extensions are tried. If either package exists, the code
        // at the end finishes the command.
        if (!CUtil.fileExists(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".KZP"))) {
            if (!CUtil.fileExists(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA\\" + CDadosCarregados.serverPort + ".kzp"))) {
                BooleanFlag pf = new BooleanFlag(false);
                String projectList = CUtil.readMainTableValue(q, "LINKED_PROJECTS", pf);
                // With no package for this project, linked projects are considered when
                // LINKED_PROJECTS is non-empty and the flag returned with it is not set. Any file
                // in ToPDA matching the KZP pattern then finishes the command the same way.
                if (!pf.enabled && !projectList.equals("")) {
                    File[] files = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA")).listFiles();
                    // If ToPDA cannot be listed, the method returns true without clearing the
                    // result or calling finishWithCode.
                    if (files == null) {
                        return true;
                    }
                    // Turns the wildcard pattern into a regex, replacing "*" with ".*?" and "?"
                    // with ".?". String.matches must match the whole file name.
                    String strRegExp = "*.KZP".replace("?", ".?").replace("*", ".*?");
                    boolean found = false;
                    for (int i = 0; i < files.length; i++) {
                        String name = files[i].getName();
                        if (!name.equals(".") && !name.equals("..")) {
                            try {
                                if (name.matches(strRegExp) && !files[i].isDirectory()) {
                                    found = true;
                                    break;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (!found) {
                        CDadosCarregados.clearResult(getItemErrorState(command));
                        return false;
                    } else {
                        CDadosCarregados.clearResult(getItemErrorState(command));
                        if (silent == 2) {
                            finishWithCode(7, command);
                        } else {
                            finishWithCode(6, command);
                        }
                        return true;
                    }
                } else {
                    CDadosCarregados.clearResult(getItemErrorState(command));
                    return false;
                }
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
        // silent value 2 selects finish code 7, and every other value selects 6.
        if (silent == 2) {
            finishWithCode(7, command);
        } else {
            finishWithCode(6, command);
        }
        return true;
    }
    /**
     * Item "1" or "2" is passed as the focus mode with no control. Anything else is read as
     * CTRL(n) and passed as mode 3 with control n.
     */
    void moveFocus(ScriptCommand command) {
        String searchFor;
        searchFor = getItemName(command);
        if (!searchFor.equals("1") && !searchFor.equals("2")) {
            form.moveFocus(3, CUtil.StringToInt(CUtil.extractBetween("CTRL(", searchFor, ")")));
        } else {
            form.moveFocus(CUtil.StringToInt(searchFor), 0);
        }
    }
    /**
     * Reads the title from MFPLN for the active plane (PLNIDV) and form (PLNIDJ), using the form's
     * table prefix. If no row or an empty title comes back, the current page name is used. A
     * failed query leaves the title unchanged and runs no page actions.
     */
    public void updateTitle(final boolean updatePage) {
        String sql = "Select PLNTIT From " + form.tablePrefix + "MFPLN Where PLNIDV=" + CUtil.intToString(form.activeIndex) + " And PLNIDJ = " + form.formId;
        SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
        final boolean cont = q.executeSql(sql);
        if (!cont) return;
        q.moveFirst();
        String title = "";
        if (!q.isAtEnd()) {
            title = q.getString(0);
        }
        if (title.equals(""))
            title = form.currentPageName;
        final String finalTitle = title;
        // Waits for the UI thread so the title is set before any page actions run below.
        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
            @Override
            public void refresh() {
                form.setTitle(finalTitle);
            }});
       // Page actions run only when asked and once the form's data is loaded.
       if (updatePage && form.dataReady)
           runPageActions(form.formId, -2, "S_(14)", false, (TempVars) null);
    }
    /**
     * All four navigation methods keep activeIndex within 0..form.counter. They hide the old
     * plane's controls before showing the new ones, then refresh the title and page actions. The
     * flags argument is not read.
     */
    void goFirst(int flags) {
        if (form.activeIndex == 0) return;
        int old = form.activeIndex;
        form.activeIndex = 0;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goLast(int flags) {
        if (form.activeIndex == form.counter) return;
        int old = form.activeIndex;
        form.activeIndex = form.counter;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goNext(int flags) {
        // Returns at the last plane, so goNext never moves past counter. When it does move, the
        // index is incremented first, which makes the old plane activeIndex - 1.
        if (form.activeIndex == form.counter) return;
        form.activeIndex++;
        form.hideGroupControls(form.activeIndex - 1);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    void goPrevious(int flags) {
        if (form.activeIndex == 0) return;
        form.activeIndex--;
        form.hideGroupControls(form.activeIndex + 1);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    /**
     * The destination is either PLANE(expr) or a bare expression, and both are evaluated to a
     * plane number. Unlike goFirst and the others, the number is not checked against counter
     * before it is applied.
     */
    void goToPlane(ScriptCommand command) {
        String destination = CUtil.trimSpaces(getItemName(command));
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        if (form.activeIndex == n) return;
        int old = form.activeIndex;
        form.activeIndex = n;
        form.hideGroupControls(old);
        form.showGroupControls(form.activeIndex);
        updateTitle(true);
    }
    /**
     * Three parameters are read: which state, set or clear (1 means set), and a final state for
     * the refresh. The state is applied to every control in controls2, and refreshPageControls
     * then reports through the command's error state.
     */
    void setPageControlsState(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        form.setPageControlsState(set, what, 0, 0, form.controls2);
        form.refreshPageControls(getItemErrorState(command), finalState, command.code, form.controls2);
    }
    /**
     * Six parameters in order: CTRL(id), which state, set flag, final state, control id and
     * rsEntry. The first is not evaluated, and all but the first go through evaluateSimple.
     */
    void updateControl(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String idText = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int controlID = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int rsEntry = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        form.updateControl(CUtil.StringToInt(idText), what, set, finalState, controlID, rsEntry, command);
    }
    /**
     * Looks up the row index of control n in controls2 and writes it as text to the variable named
     * by the second parameter.
     */
    void getControlRowIndex(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String idText = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        int nID = CUtil.StringToInt(idText);
        String target = token.GetNextToken();
        int rst = form.findRowIndex(nID, form.controls2);
        form.SetTarget(target, CUtil.intToString(rst), true, false, getItemVars(command));
    }
    /**
     * A start that throws leaves pending false, so stop, pause and resume will then ignore the
     * indicator.
     */
    void startBusyIndicator() {
        try {
            form.busyIndicator.start();
            pending = true;
        } catch (Exception ignored) {
        }
    }
    void stopBusyIndicator() {
        if (pending) {
            form.busyIndicator.stop();
            pending = false;
        }
    }
    /**
     * Stops the indicator but keeps pending set, so resumeBusyIndicator can restart it later.
     */
    void pauseBusyIndicator() {
        if (pending) form.busyIndicator.stop();
    }
    void resumeBusyIndicator() {
        if (pending)
            try {
                form.busyIndicator.start();
            } catch (Exception ignored) {
            }
    }
    /**
     * The indicator starts only when bTimestamp is true. resumeUpdates stops it only if it was actually
     * started.
     */
    void suspendUpdates(boolean bTimestamp) {
        if (busy) return;
        if (bTimestamp) startBusyIndicator();
        form.finished = true;
    }
    void resumeUpdates() {
        if (busy) return;
        form.finished = false;
        stopBusyIndicator();
    }
    /**
     * Reads seventeen parameters. The title is the sixth and the message the twelfth. The dialog
     * is updated on the UI thread before the method returns.
     */
    void showProgress(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        // only the title and the message are used, the other parameters are still evaluated
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateSimple(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        final String title = evaluateText(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        evaluateText(token.GetNextToken(), getItemVars(command));
        final String message = evaluateText(token.GetNextToken(), getItemVars(command));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        evaluateText(token.GetNextToken(), getItemVars(command));
        CUtil.runOnHandlerAndWait(true, this.handler, new Refreshable() {
                @Override
                public void refresh() {
                    // An open dialog is reused, and only its title and message change.
                    if (form.progressDialog != null) {
                        form.progressDialog.setTitle(title);
                        form.progressDialog.setMessage(message);
                    } else {
                        // When stretchY is set, the dialog is built by hand and marked not
                        // focusable, so its window does not take input focus. Otherwise the
                        // standard indeterminate, non-cancelable ProgressDialog.show is used.
                        if (CDadosCarregados.usesTls) {
                            form.progressDialog = new ProgressDialog(form);
                            form.progressDialog.setTitle(title);
                            form.progressDialog.setMessage(message);
                            form.progressDialog.setIndeterminate(true);
                            form.progressDialog.setCancelable(false);
                            form.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            form.progressDialog.show();
                        } else {
                            form.progressDialog = ProgressDialog.show(form, title, message, true, false);
                        }
                    }
                }});
    }
    /**
     * The outer null check avoids posting when no dialog is open. The inner check runs on the UI
     * thread, where the field may have changed since. The flags argument is not read.
     */
    void hideProgress(int flags) {
        if (form.progressDialog != null) {
            CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
                @Override
                public void refresh() {
                    if (form.progressDialog != null) {
                        form.progressDialog.dismiss();
                        form.progressDialog = null;
                    }
                }

            });
        }
    }
    /**
     * Parameters: format version, TBL(name), deletion mode and an optional filter. With format
     * "2.4" the filter is translated as SQL, and otherwise it is evaluated as a string expression.
     * The result becomes the WHERE clause.
     */
    void deleteTableRows(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String version = token.GetNextToken();
        String name = CUtil.extractBetween("TBL(", token.GetNextToken(), ")");
        String eq = token.GetNextToken(),
                selection = "";
        int mode = CUtil.StringToInt(evaluateSimple(eq, getItemVars(command)));
        String filter = token.GetNextToken();
        if (!filter.equals("")) {
            if (version.equals("2.4"))
                selection = evaluator.translateSql(filter, null, true, false, "", getItemVars(command));
            else
                selection = evaluator.evaluateString(filter, getItemVars(command), 1, 1,
                    null, true, false, "", null, 0, null, 0);
        }
        // Connection settings come from the table's configuration. Only a local database is
        // allowed, and the connection is closed on every path after it is opened.
        DatabaseConnection dbn = new DatabaseConnection();
        if (!dbn.loadConfigByTable(getItemPrefix(command), "", name, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), dbn.errorCode, dbn.errorMessage,
                "1.113", command.code);
            return;
        }
        if (!dbn.local) {
            CDadosCarregados.setResult(getItemErrorState(command), -205, "Operation not allowed on remote database!",
                "1.114", command.code);
            dbn.close();
            return;
        }
        String sql;
        // Mode 2 keeps only rows with M_SYN='Y', mode 3 only rows with M_SYN='N', and any other
        // mode deletes all matches. For example, table Orders with filter ID=5 and mode 2 gives
        // Delete From "Orders" Where ID=5 And M_SYN = 'Y'.
        if (selection.equals("")) {
            sql = "Delete From \"" + name + "\" ";
            if (mode == 2)
                sql += " Where M_SYN = 'Y'";
            else if (mode == 3)
                sql += " Where M_SYN = 'N'";
        } else {
            sql = "Delete From \"" + name + "\" Where " + selection;
            if (mode == 2)
                sql += " And M_SYN = 'Y'";
            else if (mode == 3)
                sql += " And M_SYN = 'N'";
        }
        if (!dbn.execute(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), dbn.errorCode,
                    "Error deleting table " + name + "\n" + dbn.errorMessage,
                    "1.115", command.code);
            dbn.close();
            return;
        }
        dbn.close();
        int i;
        // Only the first form table with this name is reloaded. Its cursor goes back to the old
        // position, or to the first row if that position no longer exists. A failed reload returns
        // without clearing the result.
        for (i = 0; i < form.controls2.tableCount; i++) {
            if (form.controls2.tableControls[i].sourceTable.equalsIgnoreCase(name)) {
                int old = form.controls2.tableControls[i].getSelectedRow();
                if (!form.reloadTable(i, command))
                    return;
                if (old >= form.controls2.tableControls[i].getRowCount())
                    old = 0;
                form.controls2.tableControls[i].setSelectedRow(old, false, false);
                break;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
    /**
     * Takes PLANE(expr) or a bare expression like goToPlane, but does not normalize the item
     * first. The plane number goes to form.loadPlane without any check against activeIndex.
     */
    void loadPlane(ScriptCommand command) {
        String destination = getItemName(command);
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        form.loadPlane(n);
    }
    /**
     * The first parameter is the plane, given as PLANE(expr) or an expression. It is read before
     * the state parameters, but the plane is evaluated only after them.
     */
    void setPlaneControlsState(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String destination = token.GetNextToken();
        int what = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean set = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        int finalState = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int n;
        if (CUtil.leftSubstring(destination, 6).equalsIgnoreCase("PLANE(")) {
            destination = evaluateSimple(CUtil.extractBetween("PLANE(", destination, ")"), getItemVars(command));
            n = CUtil.StringToInt(destination);
        } else {
            n = CUtil.StringToInt(evaluateSimple(destination, getItemVars(command)));
        }
        form.setGroupControlsState(n, set, what, 0, 0, form.controls2);
        form.refreshPageControls(getItemErrorState(command), finalState, command.code, form.controls2);
    }
    /**
     * The item has the form CTRL(id), separator, condition, separator, action. The condition is
     * the substring of length 1 just after the first separator. The action is the text after the
     * second separator. Returns false when fewer than two separators are present.
     */
    boolean setControlProperty(ScriptCommand command) {
        String destination, cond, act;
        int p1, p2;
        p1 = getItemName(command).indexOf(tokenSeparator);
        p2 = getItemName(command).indexOf(tokenSeparator, p1 + 1);
        if ((p1 == -1) || (p2 == -1))
            return false;
        destination = CUtil.extractBetween("CTRL(", CUtil.leftSubstring(getItemName(command), p1), ")");
        cond = CUtil.midSubstring(getItemName(command), p1 + 1, 1);
        act = CUtil.rightSubstring(getItemName(command), getItemName(command).length() - p2 - 1);
        return form.setControlProperty(destination, cond, act, form.controls2, getItemVars(command));
    }

/*
 * Runs script commands that read and write INI entries, split and build delimited protocol
 * messages keyed by application identifiers, and open or connect numbered TCP, UDP and Bluetooth
 * sockets. Each method takes a ScriptCommand, splits its argument string with tokenSeparator into
 * positional arguments, evaluates them against the command's variables, and writes results to
 * named targets through form.SetTarget. Failures set an error code, message and location tag on
 * the command's error state through CDadosCarregados; the INI write and socket commands clear that
 * state on success. The socket commands share the static CDadosCarregados socket arrays and
 * socketTypes, indexed 0-9 after converting the script's 1-10 numbers, so a socket stored here is
 * kept in that shared state after the command returns.
 */
    // writeIniCommand - Writes INI section/keyword/value entries to an INI file
    // Returns true if data was successfully written
    // Returns false if an error occurred.  The error is reported through the command's error state.
//    ==================================================================================
    boolean writeIniCommand(ScriptCommand cmd)
    {
        // Arguments are read in order: the filename first, then either section, keyword and value,
        // or a single list whose items each hold section, keyword and value. Each write uses a
        // fresh IniFile pointed at the same path, so nothing is carried over between items.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        // The marker is searched for in the argument string before this method evaluates any part
        // of it.
        int filePos = getItemName(cmd).indexOf(5);   // position of the group marker (char code 5), if any
        // With no marker the single-value branch below runs; with a marker the list branch runs.
        boolean groupForm = filePos < 0;   // true for WRITEINIVALUE form, false for WRITEINIGROUP form
        // The filename is evaluated first and its slashes are converted before it is handed to
        // IniFile, so both branches write to the same normalised path.
        String out = CUtil.toForwardSlashes(evaluateText(tok.GetNextToken(), getItemVars(cmd)));   // filename
        if(groupForm)   // writeIniValue form
        {
            String a = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // section name
            String b = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini keyword
            String c = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini value
            IniFile iniFile = new IniFile();
            iniFile.setFilePath(out);
            // The output encoding flag is copied from CDadosCarregados.ready, so both branches use
            // the same encoding setting.
            iniFile.unicodeOutput = CDadosCarregados.ready;
            boolean result = iniFile.writeIniValue(a, b, c);
            if(!result)   // write operation error...
            {
                // Both branches report -508; only the location tag differs, so the branch that
                // failed can be told apart.
                CDadosCarregados.setResult(getItemErrorState(cmd), -508, "Error writing to INI file!", "1.169", cmd.code);
                return false;
            }
            // A successful write clears any error left on the command's error state.
            CDadosCarregados.clearResult(getItemErrorState(cmd));
            return true;
        }
        // writeIniGroup form
        {
            // The list is taken unevaluated; section, keyword and value are evaluated one at a
            // time below, so text produced by a variable cannot add or split list items.
            String iniStr = tok.GetNextToken();
            CMyToken iniTok = new CMyToken(iniStr, itemSeparator);
            while(iniTok.HasTokens())   // parse each ini field and write to ini file   -- a is section, b is keyword, c is value
            {
                String iniItem = iniTok.GetNextToken();
                // An empty item ends the loop, so a trailing itemSeparator, or an empty entry in
                // the middle, stops processing of every item after it without an error.
                if(iniItem.equals("")) break;
                // An item such as Sec, pairSeparator, Key, pairSeparator, Val yields a = Sec, b =
                // Key, c = Val after evaluation.
                CMyToken itemTok = new CMyToken(iniItem, pairSeparator);
                String a = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // section name
                String b = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini keyword
                String c = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini value
                IniFile iniFile = new IniFile();
                iniFile.setFilePath(out);
                iniFile.unicodeOutput = CDadosCarregados.ready;
                // Items are written one at a time; a failure returns at once, and the items
                // already written stay in the file.
                boolean result = iniFile.writeIniValue(a, b, c);
                if(!result)   // write operation error...
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -508, "Error writing to INI file!", "1.1484", cmd.code);
                    return false;
                }
            }
	        // The file-written notice is sent once, after all items have been written.
	        CUtil.scanMediaFile(form, out);
            CDadosCarregados.clearResult(getItemErrorState(cmd));
            return true;
        }
    }

    // readIniCommand - Reads INI values from an INI file
    // Always returns true
//    ==================================================================================
    boolean readIniCommand(ScriptCommand cmd)
    {
        // Uses the same argument layout as writeIniCommand, with a target name placed before the
        // default value, either as positional arguments or in each list item.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        int filePos = getItemName(cmd).indexOf(5);   // position of the group marker (char code 5), if any
        boolean groupForm = filePos < 0;   // true for readIniValue form, false for readIniGroup form
        String fileName = CUtil.toForwardSlashes(evaluateText(tok.GetNextToken(), getItemVars(cmd)));   // filename
        if(groupForm)   // readIniValue form
        {
            String a = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // section name
            String b = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // ini keyword
            // The target name is kept as written and passed, together with the command's
            // variables, to SetTarget.
            String target = tok.GetNextToken();              // target
            String c = evaluateText(tok.GetNextToken(), getItemVars(cmd));   // default value
            IniFile iniFile = new IniFile();
            iniFile.setFilePath(fileName);
            // No error state is set or cleared in either branch; whatever getIniValue returns for
            // the section, keyword and default c is stored in the target.
            String iniVal = iniFile.getIniValue(a, b, c);
            form.SetTarget(target, iniVal, true, true, getItemVars(cmd));
            return true;
        }
        // readIniGroup form
        {
            String iniStr = tok.GetNextToken();
            CMyToken iniTok = new CMyToken(iniStr, itemSeparator);
            while(iniTok.HasTokens())   // parse each ini field and read the value in from the ini file
            {
                String iniItem = iniTok.GetNextToken();
                // As in the write command, an empty item stops the loop and the remaining items
                // are not read.
                if(iniItem.equals("")) break;
                CMyToken itemTok = new CMyToken(iniItem, pairSeparator);
                String a = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // section name
                String b = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // ini keyword
                String target = itemTok.GetNextToken();              // target
                String c = evaluateText(itemTok.GetNextToken(), getItemVars(cmd));   // default value
                IniFile iniFile = new IniFile();
                iniFile.setFilePath(fileName);
                String iniVal = iniFile.getIniValue(a, b, c);
                // Each item fills its own target, so one command can copy several INI values into
                // several fields.
                form.SetTarget(target, iniVal, true, true, getItemVars(cmd));
            }
            return true;
        }
    }

    // parseProtocolCommand - Parses delimited protocol data into the target fields
    // Returns true if the data was parsed completely
    // Returns false if an unknown application identifier was found
//    ==================================================================================
    boolean parseProtocolCommand(ScriptCommand cmd)
    {
        // First determine the number of fields specified in the target field list (one more than the number
        // of item separators).  The number of target field names determines how large to make the arrays
        // that store the other field info.
        int numTargets = 1;
        // The separator count runs over the whole argument string, not just the target list, so
        // the arrays are at least as large as the list of field/identifier entries.
        int pos = 0;
        for(;;)
        {
            // The search starts at pos + 1, so a separator at index 0 is not counted.
            pos = getItemName(cmd).indexOf(itemSeparator, pos + 1);
            if(pos == -1) break;
            ++numTargets;
        }

        if(numTargets == 0) return false;

        // Create arrays to store other field info...
        String[] targetIDs = new String[numTargets];        // data identifiers
        String[] targetFields = new String[numTargets];     // Field names

        // Parse the command arguments
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        String protocolData = tok.GetNextToken();              // the protocol data string
        String targetListStr = tok.GetNextToken();             // field names and data identifiers
        String sepStr = tok.GetNextToken();                    // the element separator
        int sepVal = CUtil.StringToInt(evaluateSimple(sepStr, getItemVars(cmd)));
        char elementSeparator;
        if(sepVal > 0 && sepVal < 256) elementSeparator = (char)sepVal;
        else elementSeparator = '\u001d';
        
        // The codec receives the separator in use and supplies the identifier lookup and the
        // per-identifier length rules used in the main loop.
        CharCodec charCodec = new CharCodec(elementSeparator);

        // Each entry is a field name, pairSeparator, then an identifier; an entry Qty,
        // pairSeparator, 30 gives targetFields "Qty" and targetIDs "30".
        CMyToken field = new CMyToken(targetListStr, itemSeparator);
        int k = 0;
        while(field.HasTokens())     // parse target list into field array elements
        {
            String tokStr = field.GetNextToken();
            int pos3 = tokStr.indexOf(pairSeparator);
            targetFields[k] = CUtil.leftSubstring(tokStr, pos3);
            targetIDs[k] = CUtil.substringFrom(tokStr, pos3 + 1);
            // Identifiers that start with a digit are used literally; anything else is evaluated,
            // so an identifier can come from a variable.
            if(!Character.isDigit(targetIDs[k].charAt(0)))
            {
                targetIDs[k] = evaluateText(targetIDs[k], getItemVars(cmd));
            }
            ++k;
        }

        // If needed, strip the C9]C1 or ]C1 marker at the start of the data
        if(CUtil.leftSubstring(protocolData, 5).equals("C9]C1"))                     // C9]C1<elem>?
        {
            protocolData = CUtil.substringFrom(protocolData, 5);
        }
        else if(CUtil.leftSubstring(protocolData, 3).equals("]C1"))                // ]C1<elem>?
        {
            protocolData = CUtil.substringFrom(protocolData, 3);
        }
        // Evaluation happens after prefix stripping so the prefix comparison above sees the text
        // as written.
        protocolData = evaluateText(protocolData, getItemVars(cmd));         // convert inline markers to characters, etc.
        BooleanFlag fixedLength = new BooleanFlag(false);   // Set true for fixed-length application identifiers
        IntHolder xLen = new IntHolder(0);                  // Set to fixed length of data for fixed-length AIs
        IntHolder xMax = new IntHolder(0);                  // Set to maximum length of data for variable-length AIs

        // Main loop to parse the protocol string
        while(!protocolData.equals(""))
        {
            // Leading separators are consumed one by one; if only separators remain, the string
            // becomes empty and the method reports success.
            while(protocolData.charAt(0) == elementSeparator)    // Check for empty elements and strip
            {
                protocolData = CUtil.substringFrom(protocolData, 1);            // Strip the separator
                if(protocolData.equals("")) break;
            }
            if(protocolData.equals(""))    // *** Successful completion ***
            {
                return true;
            }

            // getCodeInfo fills these holders, so they are reset for every element to keep values
            // from the previous element out of this one.
            fixedLength.enabled = false;
            xMax.value = 0;
            xLen.value = 0;

            // Look for a known application identifier of 2 to 4 characters
            int code = -1;
            // Identifier lengths 2, 3 and 4 are tried in that order and the shortest known prefix
            // wins, leaving pos2 equal to the matched length. For "3103001250" the codec is asked
            // about "31", then "310"; if "310" is known, pos2 is 3.
            int pos2 = 1;   // actual length of code identifier
            while(code == -1 && (++pos2 <= 4))
            {
                code = charCodec.lookupCode(CUtil.leftSubstring(protocolData, pos2));
            }
            // Returning false here leaves in place any targets already set from earlier elements
            // of the same string.
            if(code == -1) return false;   // bad or unknown application identifier

            String codeStr = CUtil.leftSubstring(protocolData, pos2);             // will hold the application identifier
            String dataStr = CUtil.substringFrom(protocolData, pos2);            // will hold the protocol data

            // Get the length information of the data field
            charCodec.getCodeInfo(code, fixedLength, xLen, xMax);

            // Separate and format data for fixed-point types...
            String actCode;
            // The range test compares strings, not numbers. For "3103001250", the digit after
            // "310" gives dp = 3 and the next six characters "001250" give decLoc = 3, so the
            // value is "001.250" and the rest of the string continues as protocolData.
            if(codeStr.compareToIgnoreCase("310") >= 0 &&   // format data elements with fixed-point data
                    codeStr.compareToIgnoreCase("369") <= 0)
            {
                // Extract number of places to the right of the decimal point
                actCode = CUtil.leftSubstring(dataStr,1);
                dataStr = CUtil.substringFrom(dataStr, 1);
                int dp = CUtil.StringToInt(actCode);
                int decLoc = 6 - dp;
                String value = CUtil.leftSubstring(dataStr, decLoc) + "." + CUtil.midSubstring(dataStr, decLoc, dp);
                protocolData = CUtil.substringFrom(dataStr, 6);
                for(int i=0; i<numTargets; i++)
                {
                    // Only the first three characters of each target id are compared, so ids
                    // "3102" and "310" both receive a "310" element.
                    if(CUtil.leftSubstring(targetIDs[i], 3).equalsIgnoreCase(codeStr))
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                }

                continue;   // continue with next element...
            }

            // Identifiers from "390" to "393" carry a decimal-place digit followed by
            // variable-length data. For dp = 2 and data "12345" ended by a separator, decLoc = 3
            // and the stored value is "123.45".
            if((codeStr.compareToIgnoreCase("390")) >= 0 && (codeStr.compareToIgnoreCase("393") <= 0))
            {
                // Format data elements with fixed-point data
                // Remove the decimal point digit
                actCode = CUtil.leftSubstring(dataStr, 1);
                dataStr = CUtil.substringFrom(dataStr, 1);

                // A separator within the maximum length ends the data early
                int dp = CUtil.StringToInt(actCode);
                int pos4 = dataStr.indexOf(elementSeparator);
                // Using <= accepts a separator sitting exactly at the maximum length as the end of
                // the element.
                if(pos4 != -1 && pos4 <= xMax.value)   // found a premature data element end
                {
                    actCode = CUtil.leftSubstring(dataStr, pos4);
                    String rest = CUtil.substringFrom(dataStr, pos4);
                    // Only a single separator right at the cut point is removed; any further ones
                    // are dropped by the empty-element loop on the next pass.
                    if(rest.indexOf(elementSeparator) == 0) rest = CUtil.substringFrom(rest, 1);  // removes the separator
                    dataStr = rest;
                }
                else   // use the maximum data length
                {
                    actCode = CUtil.leftSubstring(dataStr, xMax.value);
                    dataStr = CUtil.substringFrom(dataStr, xMax.value);
                }
                int decLoc = actCode.length() - dp;
                actCode = CUtil.leftSubstring(actCode, decLoc) + "." + CUtil.midSubstring(actCode, decLoc, dp);
                protocolData = dataStr;
                for(int i=0; i<numTargets; i++)
                {
                    if(CUtil.leftSubstring(targetIDs[i], 3).equalsIgnoreCase(codeStr))
                    {
                        form.SetTarget(targetFields[i], actCode, true, true, getItemVars(cmd));
                    }
                }

                continue;
            }

            // Identifier "703" takes one extra character that becomes part of the id matched
            // against the targets.
            if(codeStr.equalsIgnoreCase("703"))
            {
                // The first data character is appended to the identifier when matching target ids
                actCode = CUtil.leftSubstring(dataStr, 1);
                dataStr = CUtil.substringFrom(dataStr, 1);

                // A separator within the maximum length ends the data early
                String value;
                int pos5 = dataStr.indexOf(elementSeparator);
                // As in the generic variable-length case, a separator within xMax characters ends
                // the value early and is removed.
                if(pos5 != -1 && pos5 <= xMax.value)   // found a premature data element end
                {
                    value = CUtil.leftSubstring(dataStr, pos5);
                    protocolData = CUtil.substringFrom(dataStr, pos5);
                    if(protocolData.indexOf(elementSeparator) == 0) protocolData = CUtil.substringFrom(protocolData, 1);  // removes the separator
                }
                else   // use the maximum data length
                {
                    value = CUtil.leftSubstring(dataStr, xMax.value);
                    protocolData = CUtil.substringFrom(dataStr, xMax.value);
                }
                // A target with id "7031" receives only elements whose extra character is 1, while
                // targets with id "703" or "703y" receive every 703 element; the else ensures a
                // target is set only once per element.
                for(int i=0; i<numTargets; i++)       // *** Special Case ***
                {
                    if(targetIDs[i].equalsIgnoreCase(codeStr + actCode))    // exact match including the extra character?
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                    else if(targetIDs[i].equalsIgnoreCase("703") ||
                            targetIDs[i].equalsIgnoreCase("703y"))    // wildcard '703' or '703y' accepts any value
                    {
                        form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                    }
                }

                continue;
            }

            // ******** Separate other data types...
            String value;
            // No separator is looked for here; exactly xLen characters are taken, and a separator
            // after them is removed by the empty-element loop on the next pass.
            if(fixedLength.enabled)                        // Fixed-length data field?
            {
                value = CUtil.leftSubstring(dataStr, xLen.value);  // Separate out field data
                protocolData = CUtil.substringFrom(dataStr, xLen.value);
            }
            else                                    // Variable-length data field
            {
                // Variable-length data ends at the first separator within xMax characters,
                // otherwise after xMax characters.
                int pos5 = dataStr.indexOf(elementSeparator);
                if(pos5 != -1 && pos5 <= xMax.value)   // found a premature data element end
                {
                    value = CUtil.leftSubstring(dataStr, pos5);
                    String dataLeft = CUtil.substringFrom(dataStr, pos5);
                    if(dataLeft.indexOf(elementSeparator) == 0)   // removes the separator
                        dataLeft = CUtil.substringFrom(dataLeft, 1);
                    protocolData = dataLeft;
                }
                else   // use the maximum data length
                {
                    value = CUtil.leftSubstring(dataStr, xMax.value);
                    protocolData = CUtil.substringFrom(dataStr, xMax.value);
                }
            }

            // Copy the data element into each field whose identifier matches codeStr
            for(int i=0; i<numTargets; i++)
            {
                // The whole id is compared, ignoring case; several targets with the same id all
                // receive the value, and an element with no matching target is parsed and dropped.
                if(targetIDs[i].equalsIgnoreCase(codeStr))
                {
                    form.SetTarget(targetFields[i], value, true, true, getItemVars(cmd));
                }
            }

            // *** End of main loop to parse protocol string ***
        }

        // Reached when the last element used up the string exactly, or when the data was empty
        // after evaluation.
        return true;
    }

    // buildMessageCommand
    //
    // Build protocol message according to user-specified directives.  The resulting data is copied to the
    // editfield specified in the caller's buildField parameter.
    // ==================================================================================
    void buildMessageCommand(ScriptCommand cmd)
    {
        // Arguments are the list of elements to assemble, the name of the field that receives the
        // message, and the element separator code.
        CMyToken tok = new CMyToken(getItemName(cmd), tokenSeparator);
        String fieldList = tok.GetNextToken();
        String buildField = tok.GetNextToken();
        String sepStr = tok.GetNextToken();                    // the element separator
        int sepVal = CUtil.StringToInt(evaluateSimple(sepStr, getItemVars(cmd)));
        char elementSeparator;
        if(sepVal > 0 && sepVal < 256) elementSeparator = (char)sepVal;
        else elementSeparator = '\u001d';
        CharCodec charCodec = new CharCodec(elementSeparator);

        CMyToken tok2 = new CMyToken(fieldList, itemSeparator);
        // One holder is reused for every entry; convertOut sets it for the element it has just
        // converted.
        BooleanFlag usesElemSepr = new BooleanFlag(false);           // set true by convertOut when the element needs a separator
        String entry;
        String sourceData;
        String elemAI;
        String destData;                   // final assembled data string

        destData = "";
        // A separator is written before an element only when the previous non-empty element asked
        // for one, so the message never ends with a separator. With A asking for one and B not,
        // entries A, B, C give A, separator, B, C.
        boolean usedEleSp = false;

        while(tok2.HasTokens())       // The individual fields are separated by itemSeparator's
        {
            entry = tok2.GetNextToken();             // an "elemAI, sourceData, convertMode" triplet
            // Empty entries are skipped with continue, not break, so later entries are still
            // assembled.
            if(entry.equals("")) continue;
            // Fields 0, 1 and 2 of each entry are the element identifier, the source data and the
            // convert mode.
            elemAI = CUtil.fieldAtString(entry, 0, pairSeparator);    // element id is first
            sourceData = CUtil.fieldAtString(entry, 1, pairSeparator);                                        // data is second
            sourceData = evaluateText(sourceData, getItemVars(cmd));

            // We have element ID and data... now convert the data to the desired output format
            int convertMode = CUtil.StringToInt(evaluateSimple(CUtil.fieldAtString(entry, 2, pairSeparator), getItemVars(cmd)));    // 2 is the third item in the pair separated list
            // Conversion runs after the source data is evaluated, so variable values are what get
            // formatted.
            sourceData = charCodec.convertOut(elemAI, sourceData, convertMode, usesElemSepr);

            // A blank result leaves usedEleSp unchanged, so the flag from the last non-empty
            // element decides the separator before the next one.
            if(sourceData.equals("")) continue;      // if blank data, then don't send it

            if(usedEleSp) destData = destData + String.valueOf(elementSeparator);   // previous data item had one
            destData = destData + sourceData;
            usedEleSp = usesElemSepr.enabled;
        }
        // Copy the result into the target field
        form.SetTarget(buildField, destData, true, true, getItemVars(cmd));
    }

    // openSocketCommand - Opens and initalizes a TCP or UDP socket
    //
    // Arguments: <socket#> <port#> <protocol> <timeout> <targetVarName>
    // ==================================================================================
    void openSocketCommand(ScriptCommand cmd)
    {
        // Listens on localPort and, for TCP, blocks until one client connects or the accept wait
        // expires; the accepted connection, not the listener, is stored.
        CMyToken item = new CMyToken(getItemName(cmd), tokenSeparator);
        // A first argument of "SOCK(3)" yields "3", which is evaluated and later stored at index
        // 2.
        String a = CUtil.extractBetween("SOCK(", item.GetNextToken(), ")");                           // GetNextToken is socket id number (1-10)
        int socketNo = CUtil.StringToInt(evaluateSimple(a, getItemVars(cmd)));
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is port
        int localPort = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // isTCP if 1, isUDP if 2
        int protVal = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));
        int timeout = CUtil.StringToInt(a);
        String targetName = item.GetNextToken();
        int protocol;       // 1=TCP, 2=UDP
        int timeout_milliseconds;
        // The range check runs on the script's 1-10 number before the shift to a 0-9 array index.
        if(socketNo < 1 || socketNo > 10)
        {
            CDadosCarregados.setResult(getItemErrorState(cmd), -701, "Invalid socket number!", "1.319", cmd.code);
            return;
        }
        --socketNo;                       // Convert back to 0-9 internal value
        // Any protocol value other than 2 selects TCP.
        protocol = protVal == 2 ? 2 : 1;  // default to TCP
        // The type is recorded before the socket is created, so it reflects the request even when
        // creation fails.
        CDadosCarregados.socketTypes[socketNo] = protocol;   // save the socket type
        if (protocol == 1)  // create and init a TCP socket
        {
            ServerSocket serversock;
            Socket sock;
            try
            {
                serversock = new ServerSocket(localPort);
                // The accept wait is given in seconds: a timeout of 5 becomes 5000 ms, and 0
                // leaves accept without a limit.
                timeout_milliseconds = timeout * 1000;
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.320", cmd.code);
                return;
            }
            try
            {
                serversock.setSoTimeout(timeout_milliseconds);
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket accept timeouts!\r\n" + e.getMessage(), "1.1646", cmd.code);
                try { serversock.close(); } catch(Exception e2) {}   // close the serversock object too
                return;
            }
            try
            {
                // accept blocks the calling thread until a client connects or the wait expires.
                sock = serversock.accept();
            }
            catch(Exception e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error accepting the client socket connection!\r\n" + e.getMessage(), "1.326", cmd.code);
                try { serversock.close(); } catch(Exception e2) {}   // close the server socket object
                return;
            }
            // The listener is closed once a client is accepted, so each call serves exactly one
            // connection.
            try { serversock.close(); } catch(Exception e) {}   // close the server socket object
            try
            {
                // Linger makes close wait up to two seconds for unsent data to go out.
                sock.setSoLinger(true, 2);   // linger up to 2 seconds on close
                sock.setSoTimeout(timeout);
            }
            catch(SocketException e)
            {
                CDadosCarregados.tcpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket timeouts!", "1.322", cmd.code);
                return;
            }
            // The socket is stored only after every setup step has succeeded, so the slot holds
            // either a ready connection or null.
            CDadosCarregados.tcpSockets[socketNo] = sock;

            InetSocketAddress socketAddress = (InetSocketAddress)sock.getRemoteSocketAddress();
            // The client's IP address, as text, is written to the target named in the last
            // argument.
            form.SetTarget(targetName, socketAddress.getAddress().getHostAddress(), true, true, getItemVars(cmd));
        }
        else  // open a UDP socket...
        {
            // The UDP socket is bound to localPort but not connected, so no remote address is
            // fixed here.
            DatagramSocket localUDPSock;
            try
            {
                localUDPSock = new DatagramSocket(localPort);
            }
            catch(Exception e)
            {
                CDadosCarregados.udpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.321", cmd.code);
                return;
            }
            try
            {
                localUDPSock.setSoTimeout(timeout);   // timeout is milliseconds
            }
            catch (SocketException e)
            {
                // The socket is closed before its slot is cleared, so the bound port is released
                // on this failure.
                localUDPSock.close();
                CDadosCarregados.udpSockets[socketNo] = null;
                CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket timeouts!", "1.1657", cmd.code);
                return;
            }

            // Store the datagram socket object
            CDadosCarregados.udpSockets[socketNo] = localUDPSock;
        }

        // Function completed successfully...
        CDadosCarregados.clearResult(getItemErrorState(cmd));
    }

    // connectSocketCommand - Connects the specified socket to the specified target host
    //
    // Arguments: <socket#> <hostname/IP> <port#> <protocol> <timeout>
    // ==================================================================================
    boolean connectSocketCommand(ScriptCommand cmd)
    {
        // Arguments are the socket number, host (IP address, name or Bluetooth MAC), port,
        // protocol and timeout. Any earlier slot contents are replaced, and the new socket is
        // stored only after it has connected.
        CMyToken item = new CMyToken(getItemName(cmd), tokenSeparator);
        String a = CUtil.extractBetween("SOCK(", item.GetNextToken(), ")");                           // GetNextToken is socket id number (1-10)
        int socketNo = CUtil.StringToInt(evaluateSimple(a, getItemVars(cmd)));

        a = evaluateText(item.GetNextToken(), getItemVars(cmd));                   // next token is the host
        String host = a;
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is port
        int port = CUtil.StringToInt(a);
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));                 // next token is protocol
        int protocol = CUtil.StringToInt(a);    // connectionType or messageType (1=tcp, 2=udp, 3=bluetooth)
        a = evaluateSimple(item.GetNextToken(), getItemVars(cmd));
        int timeout = CUtil.StringToInt(a);

        // Any protocol value other than 2 or 3 becomes 1, TCP.
        if(protocol != 2 && protocol != 3) protocol = 1;       // default to TCP connection

        // Make sure the socket number is valid...
        if(socketNo < 1 || socketNo > 10)
        {
            CDadosCarregados.setResult(getItemErrorState(cmd), -701, "Invalid socket number!", "1.328", cmd.code);
            return false;
        }
        --socketNo;                       // Convert back to 0-9internal value

        // The type is recorded before any connection attempt, so it holds the requested type even
        // if connecting fails.
        CDadosCarregados.socketTypes[socketNo] = protocol;   // save the socket type

        // Clear out any 1) Previous socket references. 2) Previous connections
        CDadosCarregados.tcpSockets[socketNo] = null;
        CDadosCarregados.udpSockets[socketNo] = null;

        if(CDadosCarregados.btSockets[socketNo] != null)
        {
            try
            {
                CDadosCarregados.btSockets[socketNo].close();
            }
            catch (Exception e)
            {
                // Ignore exceptions on close
            }
            CDadosCarregados.btSockets[socketNo] = null;
        }

        // Create a Bluetooth socket...
        if(protocol == 3)
        {
            // Try retrieving the handle to the Bluetooth adapter...
            BluetoothAdapter btAdapter = CDadosCarregados.bluetoothAdapter;
            // The adapter is taken from shared state; this method does not obtain one itself.
            if(btAdapter == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error retrieving Bluetooth Adapter instance!", "1.1761", cmd.code);
                return false;
            }

            if(!btAdapter.isEnabled())     // Bluetooth not enabled!
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Bluetooth Adapter is disabled!", "1.1762", cmd.code);
                return false;
            }

            // Validate the MAC Address...convert hyphen separators to colons. Convert to upper case.  Trim spaces.
            String macAddress = host.replace('-', ':').toUpperCase().trim();
            // "00-11-22-aa-bb-cc " becomes "00:11:22:AA:BB:CC", the colon-separated upper-case
            // form that checkBluetoothAddress accepts.
            if(!BluetoothAdapter.checkBluetoothAddress(macAddress))
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Invalid Bluetooth MAC address!", "1.1763", cmd.code);
                return false;
            }

            // Get the Bluetooth device for the given MAC address
            BluetoothDevice btServer = btAdapter.getRemoteDevice(macAddress);
            if(btServer == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting to Bluetooth device!", "1.1764", cmd.code);
                return false;
            }

            // Connect with the Bluetooth device...
            StringHolder errorMessage = new StringHolder("");
            // connectBluetoothSocket reports failure by returning null and filling errorMessage,
            // whose text is appended to the error message.
            BluetoothSocket tmpBTSock = CUtil.connectBluetoothSocket(btAdapter, btServer, CDadosCarregados.sppUuid, errorMessage);
            if(tmpBTSock == null)
            {
                CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting to Bluetooth device!\r\n" + errorMessage.value, "1.1766", cmd.code);
                return false;
            }

            // Save the Bluetooth socket object...
            CDadosCarregados.btSockets[socketNo] = tmpBTSock;
        }
        else
        {
            // Determine the network socket address...
            InetSocketAddress remoteAddress = null;
            // Resolution is skipped only for UDP with an empty host, and remoteAddress then stays
            // null.
            if(protocol == 1 || !host.equals(""))
            {
                // The host is first parsed as an IP address string in standard dotted format. If this fails,
                // the host is looked up by name.

                // Allocate 4-byte array to hold the numeric IP address
                byte[] targetAddr = new byte[4];

                // We will try to parse the host string as follows: We'll search for a '.' character. If
                // present, a numeric substring up to that point must exist and it's value must be within
                // the range 0-255.
                boolean ipAddrFound = true;   // will become false if the string can't possibly be an IPV4 address in standard dotted form
                int pos5 = host.indexOf('.');
                if(pos5 > 0)
                {
                    a = CUtil.leftSubstring(host, pos5);
                    // isDigitsOnly rejects signs and spaces, so the range test only has to check
                    // for values above 255.
                    if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                        ipAddrFound = false;
                    else
                        targetAddr[0] = (byte)CUtil.StringToInt(a);
                }
                else ipAddrFound = false;   // the first set of digits didn't end with a '.' character. This can't be an IPV4 address

                if(ipAddrFound)   // try locating the second octet...
                {
                    int startPos = pos5 + 1;
                    pos5 = host.indexOf('.', startPos);
                    if(pos5 > 0)
                    {
                        a = CUtil.midSubstring(host, startPos, pos5 - startPos);
                        if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                            ipAddrFound = false;
                        else
                            targetAddr[1] = (byte)CUtil.StringToInt(a);
                    }
                    else ipAddrFound = false;   // the second set of digits didn't end with a '.' character. This can't be an IPV4 address
                }

                if(ipAddrFound)   // try locating the third octet...
                {
                    int startPos = pos5 + 1;
                    pos5 = host.indexOf('.', startPos);
                    if(pos5 > 0)
                    {
                        a = CUtil.midSubstring(host, startPos, pos5 - startPos);
                        if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                            ipAddrFound = false;
                        else
                            targetAddr[2] = (byte)CUtil.StringToInt(a);
                    }
                    else ipAddrFound = false;   // the third set of digits didn't end with a '.' character. This can't be an IPV4 address
                }

                if(ipAddrFound)   // locate the last octet...
                {
                    int startPos = pos5 + 1;
                    // The whole remainder is taken as the last octet, so "1.2.3.4.5" fails here
                    // because "4.5" contains a dot.
                    a = CUtil.substringFrom(host, startPos);
                    if(a.equals("") || !CUtil.isDigitsOnly(a, a.length()) || CUtil.StringToInt(a) < 0 || CUtil.StringToInt(a) > 255)
                        ipAddrFound = false;
                    else
                        targetAddr[3] = (byte)CUtil.StringToInt(a);
                }

                if(ipAddrFound)   // build the address from the parsed IPV4 octets...
                {
                    try
                    {
                        // With a four-byte array getByAddress builds an IPv4 address without a
                        // name lookup.
                        InetAddress tempAddress = InetAddress.getByAddress(targetAddr);
                        remoteAddress = new InetSocketAddress(tempAddress, port);
                    }
                    catch (UnknownHostException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1647", cmd.code);
                        return false;
                    }
                }
                else   // Look the host up by name
                {
                    try
                    {
                        // getByName may perform a DNS lookup, which blocks this thread until it
                        // finishes.
                        InetAddress tempAddress = InetAddress.getByName(host);
                        remoteAddress = new InetSocketAddress(tempAddress, port);
                    }
                    catch (UnknownHostException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Unable to connect to host!\r\n" + e.getMessage(), "1.1648", cmd.code);
                        return false;
                    }
                }

            }

            // Make the connection...TCP or UDP
            if (protocol == 1)  // connect a TCP socket
            {
                Socket clientSocket = new Socket();
                try
                {
                    // The connect wait is given in seconds: 10 gives a 10000 ms limit, and 0 or
                    // less uses connect with no limit.
                    if(timeout > 0)         // remember that timeout is in seconds
                        clientSocket.connect(remoteAddress, timeout*1000);
                    else
                        clientSocket.connect(remoteAddress);
                }
                catch(Exception e)
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting the socket!\r\n" + e.getMessage(), "1.333", cmd.code);
                    return false;
                }
                // Linger and read timeout are set only when a positive timeout was given.
                if(timeout > 0)
                {
                    try
                    {
                        clientSocket.setSoLinger(true, 2);   // linger up to 2 seconds on close
                        clientSocket.setSoTimeout(timeout);
                    }
                    catch(SocketException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket!\r\n" + e.getMessage(), "1.334", cmd.code);
                        // The connected socket is closed before returning so a half-configured
                        // socket is never left open or stored.
                        try { clientSocket.close(); } catch(Exception e2) {}   // close the client socket object
                        return false;
                    }
                }
                // The slot is filled only after the connect and setup steps have succeeded.
                CDadosCarregados.tcpSockets[socketNo] = clientSocket;
            }
            else  // It's a UDP connection...
            {
                DatagramSocket localUDPSock;
                try
                {
                    // The no-argument constructor binds the socket to any free local port.
                    localUDPSock = new DatagramSocket();
                }
                catch(Exception e)
                {
                    CDadosCarregados.udpSockets[socketNo] = null;
                    CDadosCarregados.setResult(getItemErrorState(cmd), -702, "Error creating/binding the socket!\r\n" + e.getMessage(), "1.330", cmd.code);
                    return false;
                }
                try
                {
                    // Connecting a datagram socket fixes its peer, so it then sends to and
                    // receives from remoteAddress only.
                    localUDPSock.connect(remoteAddress);
                }
                catch(Exception e)
                {
                    CDadosCarregados.setResult(getItemErrorState(cmd), -703, "Error connecting the socket!", "1.1651", cmd.code);
                    return false;
                }
                if(timeout > 0)
                {
                    try
                    {
                        // The timeout is given in seconds: 4 becomes 4000 ms.
                        localUDPSock.setSoTimeout(timeout * 1000);     // timeout is in milliseconds
                    }
                    catch (SocketException e)
                    {
                        CDadosCarregados.setResult(getItemErrorState(cmd), -704, "Error configuring the socket!", "1.1652", cmd.code);
                        localUDPSock.close();
                        return false;
                    }
                }

                // Store the datagram socket object
                CDadosCarregados.udpSockets[socketNo] = localUDPSock;
            }
        }

        // Function completed successfully...
        CDadosCarregados.clearResult(getItemErrorState(cmd));
        // Reached only after a socket of the requested type has been stored and the error state
        // cleared.
        return true;
    }

    void createDirectory(ScriptCommand command) {
        String directory = evaluateText(getItemName(command), getItemVars(command));
        directory = directory.replace('\\', '/');
        File dir = new File(directory);
        boolean ok = dir.mkdirs();
        if (!ok)
            CDadosCarregados.setResult(getItemErrorState(command), -515, "Error creating directory!", "1.446", command.code);
        else
            CDadosCarregados.clearResult(getItemErrorState(command));
    }

    boolean collectFileNames(IntHolder commandCount, StringHolder commands,
                             String filenameMask, String prefix,
                             int option, String separator, int level)
    {
        String path, mask = filenameMask;
        int i = filenameMask.lastIndexOf('/');
        if (i  < 0) {
            path = "";
        } else {
            path = CUtil.leftSubstring(filenameMask, i);
            mask = CUtil.substringFrom(filenameMask, i + 1);
        }

        // list the files
        File dirInfo = new File(path);
        File[] list = dirInfo.listFiles(new WildcardFilenameFilter(mask));
        if (list == null)
            return true;

        // SAVE FILENAMES
        for (int f = 0;  f < list.length;  f++) {

            // check filename
            String s = list[f].getName();
            if (s.equals(".") || s.equals(".."))
                continue;

            // file/directory?
            boolean fileNameValid;
            try {
                fileNameValid = false;
                if (list[f].isDirectory()) {
                    if (option == 3 || option == 4)
                        fileNameValid = true;
                } else {
                    if (option != 3 && option != 4)
                        fileNameValid = true;
                }
           }
            catch (Exception e) {
                fileNameValid = false;
            }
            if (!fileNameValid)
                continue;

            commandCount.value++;
            if (commandCount.value == 1)
                commands.value = prefix + s;
            else
                commands.value += separator + prefix + s;
        }

        // LIST SUBDIRECTORIES?
        if (option != 2  &&  option != 4) {
            for (int f = 0;  f < list.length;  f++) {
                String s = list[f].getName();
                if (s.equals(".") || s.equals(".."))
                    continue;
                if (!list[f].isDirectory())
                    continue;

                if (!collectFileNames(commandCount, commands, path + "/" + s + "/" + mask, prefix + s + "/",
                        option, separator, level))
                    return false;
            }
        }

        return true;
    }

    void listFilesIntoTargets(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);
        String directory = evaluateText(args.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        String commandCountTarget = args.GetNextToken();
        String commandsTarget = args.GetNextToken();
        String separator = CUtil.unescapeControlChars(evaluateText(args.GetNextToken(), getItemVars(command)));
        IntHolder commandCount = new IntHolder(0);
        StringHolder commands = new StringHolder("");
        if (separator.equals(""))
            separator = "\r";

        directory = directory.replace('\\', '/');
        if (directory.endsWith("/"))
            directory = directory + "*";

        // collect the actual file names into the final string
        boolean done = collectFileNames(commandCount, commands, directory, "", option, separator, command.code);
        if (!done)
            return;

        // build the final list
        commands.value = commands.value.replace('/', '\\');

        // fill in target variables
        form.SetTarget(commandCountTarget, commands.value, true, true, getItemVars(command));
        form.SetTarget(commandsTarget, CUtil.intToString(commandCount.value), true, false, getItemVars(command));

        // done, run next command
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void readFileIntoTarget(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);
        String filename = evaluateText(args.GetNextToken(), getItemVars(command));
        String fileTarget = args.GetNextToken();
        int mode = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        boolean encoded = (CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command))) == 1);

        // file mode
        if (mode != 1  &&  mode != 3)
            mode = 2;

        // open the file
        filename = filename.replace('\\', '/');
        long remain = CUtil.fileLength(filename);
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(filename, "r");
        }
        catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1538", command.code);
            return;
        }

        // unicode mode
        String value = "";
        if (mode == 1) {

            // read the unicode marker
            try {
                char c = (char)CUtil.swapCharBytes(f.readChar());
                if (c != (char)0xFEFF) {
                    try { f.close(); } catch (Exception ignored) { }
                    CDadosCarregados.setResult(getItemErrorState(command), -503, "The file is not unicode!", "1.1539", command.code);
                    return;
                }
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1888", command.code);
                return;
            }
            remain -= 2;

            // read the rest of the file
            if (remain > 1) {
                char[] charArray = new char[(int)remain / 2];
                for (int i = 0;  i < charArray.length;  i++) {
                    try {
                        charArray[i] = (char)CUtil.swapCharBytes(f.readChar());
                    }
                    catch (Exception e) {
                        try { f.close(); } catch (Exception ignored) { }
                        CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1540", command.code);
                        return;
                    }
                }
                value = String.valueOf(charArray);
            }
        }

        // binary
        else if (mode == 2) {
            int mRemain = (int)remain;
            byte[] bin = new byte[mRemain];
            try {
                f.readFully(bin, 0, mRemain);
            } catch (Exception e) {
                try {f.close(); } catch (Exception ignored) { }
                CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1661", command.code);
                return;
            }
            value = CUtil.bytesToCharsPrefix(bin, mRemain);
        }

        // utf8
        if (mode == 3) {

            // read the utf8 marker
            boolean ok = false;
            try {
                byte[] utf8 = new byte[3];
                if (f.read(utf8) == 3) {
                    if (utf8[0] == (byte)0xEF  &&  utf8[1] == (byte)0xBB  &&  utf8[2] == (byte)0xBF) {
                        ok = true;
                    }
                }
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1967", command.code);
                return;
            }
            if (!ok)
                try { f.seek(0L); } catch (Exception ignored) { }
            else
                remain -= 3;

            // read the rest of the file
            if (remain > 1) {
                int mRemain = (int)remain;
                byte[] bin = new byte[mRemain];
                try {
                    f.readFully(bin, 0, mRemain);
                } catch (Exception e) {
                    try {f.close(); } catch (Exception ignored) { }
                    CDadosCarregados.setResult(getItemErrorState(command), -507, "Error reading data from file!\r\n" + e.getMessage(), "1.1968", command.code);
                    return;
                }
                value = CUtil.decodeUtf8WithBom(bin, mRemain);
            }
        }

        // done
        try { f.close(); } catch (Exception ignored) { }
        if (encoded)
            value = CUtil.escapeControlChars(value, false);

        // fill in target variables
        form.SetTarget(fileTarget, value, true, true, getItemVars(command));

        // run next command
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void writeFileFromTarget(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);
        String filename = evaluateText(args.GetNextToken(), getItemVars(command));
        String fileSource = evaluateText(args.GetNextToken(), getItemVars(command));
        int mode = CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command)));
        boolean encoded = (CUtil.StringToInt(evaluateSimple(args.GetNextToken(), getItemVars(command))) == 1);

        // file mode
        if (mode != 1  &&  mode != 3)
            mode = 2;

        // create a new, empty file
        filename = CUtil.toForwardSlashes(filename);
        File file = new File(filename);
        try { file.getParentFile().mkdirs(); }  catch (Exception ignored) { }
        try { file.delete(); } catch (Exception ignored) { }
        RandomAccessFile f;
        try {
            f = new RandomAccessFile(filename, "rws");
        }
        catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -503, "Error opening file!\r\n" + e.getMessage(), "1.1541", command.code);
            return;
        }

        // encode?
        if (encoded)
            fileSource = CUtil.unescapeControlChars(fileSource);

        // unicode?
        if (mode == 1) {

            // save the unicode marker
            try {
                f.writeChar(CUtil.swapCharBytes(0xFEFF));
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error writing unicode marker in file!\r\n" + e.getMessage(), "1.1542", command.code);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }

            // unicode
            try {
                f.writeChars(CUtil.swapStringBytes(fileSource));
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1543", command.code);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // binary
        else if (mode == 2) {
            try {

                f.writeBytes(fileSource);
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1544", command.code);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // utf8
        else if (mode == 3) {
            try {
                f.write(CUtil.toUtf8Bytes(fileSource));
            }
            catch (Exception e) {
                CDadosCarregados.setResult(getItemErrorState(command), -508, "Error writing data to file!\r\n" + e.getMessage(), "1.1966", command.code);
                try { f.close(); } catch (Exception ignored2) { }
                return;
            }
        }

        // done
        try { f.close(); } catch (Exception ignored) { }

        CUtil.scanMediaFile(form, filename);

        //done
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void checkFileExists(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);
        String filename = CUtil.toForwardSlashes(evaluateText(args.GetNextToken(), getItemVars(command)));
        String target = args.GetNextToken();
        File file = new File(filename);
        boolean foundFile = file.exists();
        String value;
        if (foundFile)
            value = "1";
        else
            value = "0";
        form.SetTarget(target, value, false, false, getItemVars(command));
    }

    void setSystemDate(ScriptCommand command) {
        String dateYYYYMMDD = evaluateText(getItemName(command), getItemVars(command));
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(CUtil.StringToInt(CUtil.leftSubstring(dateYYYYMMDD, 4)),
                         CUtil.StringToInt(CUtil.midSubstring(dateYYYYMMDD, 4, 2)) - 1,
                         CUtil.StringToInt(CUtil.midSubstring(dateYYYYMMDD, 6, 2)));
            AlarmManager aManager = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
            if (aManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.433", command.code);
                return;
            }
            aManager.setTime(calendar.getTimeInMillis());
        }
        catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Error setting system date!\r\n" + e.getMessage(), "1.1748", command.code);
            return;
        }

        //done
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void setSystemTime(ScriptCommand command) {
        String timeHHMMSS = evaluateText(getItemName(command), getItemVars(command));
        timeHHMMSS = CUtil.leftSubstring(timeHHMMSS + "000000", 6);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, CUtil.StringToInt(CUtil.leftSubstring(timeHHMMSS, 2)));
            calendar.set(Calendar.MINUTE, CUtil.StringToInt(CUtil.midSubstring(timeHHMMSS, 2, 2)));
            calendar.set(Calendar.SECOND, CUtil.StringToInt(CUtil.midSubstring(timeHHMMSS, 4, 2)));
            AlarmManager aManager = (AlarmManager) form.getSystemService(Context.ALARM_SERVICE);
            if (aManager == null) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error retrieving AlarmManager from ALARM_SERVICE!", "1.434", command.code);
                return;
            }
            aManager.setTime(calendar.getTimeInMillis());
        }
        catch (Exception e) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Error setting system time!\r\n" + e.getMessage(), "1.1749", command.code);
            return;
        }

        //done
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void setDatabaseProfileField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);

        // retrieve info from the command structure
        String profileNumber = CUtil.extractBetween("DBPRF(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String value = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");

        String projectNamespace;
        if (!projectName.equals(""))
            if (projectName.equals(CDadosCarregados.serverPort))
                projectNamespace = "";
            else
                projectNamespace = projectName + ".";
        else
            projectNamespace = getItemPrefix(command);

        // decryption
        if (field == 3 || field == 8) {
            value = CUtil.decryptText(value, CDadosCarregados.lastHost, true);
        }

        // parse value
        value = evaluateText(value, getItemVars(command));

        // encryption
        if (field == 3 || field == 8)
            value = CUtil.encryptText(value, CDadosCarregados.lastHost, true);

        // synonym
        if (field == 10)
            value = CUtil.extractBetween("SYN(", value, ")");

        String cmd = "Select ODBNOM From " + projectNamespace + "MFODB Where ODBIDP = " + profileNumber;
        SqliteResultSet dbquery = new SqliteResultSet(CDadosCarregados.mainDb);

        // check that the profile exists
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.setResult(getItemErrorState(command), -401, "Error reading data base connection profile configuration!\r\n" + dbquery.lastError, "1.454",command.code);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.setResult(getItemErrorState(command), -402, "Data base connection profile configuration not found!", "1.455",command.code);
            dbquery.freeResults();
            return;
        }

        //Field selection
        String sql;
        String fieldName = "";
        if (field == 1)
            fieldName = "ODBODB";
        else if (field == 2)
            fieldName = "ODBOUS";
        else if (field == 3)
            fieldName = "ODBOPW";
        else if (field == 4)
            fieldName = "ODBDBN";
        else if (field == 5)
            fieldName = "ODBPTH";
        else if (field == 6)
            fieldName = "ODBPRF";
        else if (field == 7)
            fieldName = "ODBPRT";
        else if (field == 8)
            fieldName = "ODBCST";
        else if (field == 9)
            fieldName = "ODBTYP";
        else if (field == 10)
            fieldName = "ODBNUM";
        else if (field == 11)
            fieldName = "ODBOLP";

        else {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid Parameter Specified!", "1.456",command.code);
            return;
        }

        //------------- OBJECT EXISTS ----------

        //Object exists, update data.
        if (field == 1 && value.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid Parameter Specified! ODBC Name / Server can't be set to empty!", "1.1276", command.code);
            dbquery.freeResults();
            return;
        }

        //Do the update
        sql = "Update " + projectNamespace + "MFODB Set " + fieldName + "='" + escapeSqlLiteral(value) + "' Where ODBIDP = " + profileNumber;
        if (!dbquery.executeSql(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error updating data base connection profile configuration!\r\n" + dbquery.lastError, "1.457", command.code);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.commitTransaction()) {
            CDadosCarregados.setResult(getItemErrorState(command), -106, "Error commiting transaction!\r\n" + dbquery.lastError, "1.458", command.code);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.beginExclusiveTransaction()) {
            CDadosCarregados.setResult(getItemErrorState(command), -105, "Error initializing exclusive transaction on project database!\r\n" + dbquery.lastError, "1.459", command.code);
            dbquery.freeResults();
            return;
        }

        // store the problems reported by the integrity check
        StringHolder badProjectsHolder = new StringHolder("");
        StringHolder badCommConfigsHolder = new StringHolder("");
        CUtil.checkIntegrity(badProjectsHolder, badCommConfigsHolder);
        CDadosCarregados.integrityErrors = badProjectsHolder.value + badCommConfigsHolder.value;
        CDadosCarregados.clearResult(getItemErrorState(command));
        dbquery.freeResults();

    }

    void getDatabaseProfileField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);

        // retrieve info from the command structure
        String profileNumber = CUtil.extractBetween("DBPRF(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String target = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");

        String projectNamespace = "";
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.serverPort))
                projectNamespace = projectName + ".";
        } else
            projectNamespace = getItemPrefix(command);

        //Field selection
        String fieldName = "";
        if (field == 1)
            fieldName = "ODBODB";
        else if (field == 2)
            fieldName = "ODBOUS";
        else if (field == 3)
            fieldName = "ODBOPW";
        else if (field == 4)
            fieldName = "ODBDBN";
        else if (field == 5)
            fieldName = "ODBPTH";
        else if (field == 6)
            fieldName = "ODBPRF";
        else if (field == 7)
            fieldName = "ODBPRT";
        else if (field == 8)
            fieldName = "ODBCST";
        else if (field == 9)
            fieldName = "ODBTYP";
        else if (field == 10)
            fieldName = "ODBNUM";
        else if (field == 11)
            fieldName = "ODBOLP";

        else {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid Parameter Specified!", "1.1172",command.code);
            return;
        }

        //------------- READ FIELD ----------

        String cmd = "Select ODBNOM, " + fieldName + " From " + projectNamespace + "MFODB Where ODBIDP = " + profileNumber;
        SqliteResultSet dbquery = new SqliteResultSet(CDadosCarregados.mainDb);

        //Read the object information
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.setResult(getItemErrorState(command), -401, "Error reading data base connection profile configuration!\r\n" + dbquery.lastError, "1.1173", command.code);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.setResult(getItemErrorState(command), -402, "Data base connection profile configuration not found!", "1.455", command.code);
            dbquery.freeResults();
            return;
        }

        //Read the outcoming value
        String value = dbquery.getString(1);
        if (field == 3 || field == 8) {
            value = CUtil.decryptText(value, CDadosCarregados.lastHost, true);
        }

        form.SetTarget(target, value, true, true, getItemVars(command));

        CDadosCarregados.clearResult(getItemErrorState(command));
        dbquery.freeResults();
    }

    void setPrinterField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);

        // retrieve info from the command structure
        String prtNumber = CUtil.extractBetween("PRT(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String value = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");

        String projectNamespace;
        if (!projectName.equals(""))
            if (projectName.equals(CDadosCarregados.serverPort))
                projectNamespace = "";
            else
                projectNamespace = projectName + ".";
        else
            projectNamespace = getItemPrefix(command);

        // parse value
        if (field == 6 || field == 17)
            value = evaluateText(value, getItemVars(command));
        else {
            value = evaluateSimple(value, getItemVars(command));
            if (value.equals(""))
                value = "0";
        }

        String cmd = "Select PRTNOM From " + projectNamespace + "MFPRT Where PRTNUM = " + prtNumber;
        SqliteResultSet dbquery = new SqliteResultSet(CDadosCarregados.mainDb);

        // check that the printer exists
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.setResult(getItemErrorState(command), -413, "Error reading printer configuration!\r\n" + dbquery.lastError, "1.509", command.code);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.setResult(getItemErrorState(command), -414, "Printer configuration not found on the data base!", "1.510", command.code);
            dbquery.freeResults();
            return;
        }

        //Field selection
        String sql;
        String fieldName = "";

        if (field == 14)
            fieldName = "PRTPRT";
        else if (field == 15)
            fieldName = "PRTCTP";
        else if (field == 1)
            fieldName = "PRTCOM";
        else if (field == 2)
            fieldName = "PRTBDR";
        else if (field == 4)
            fieldName = "PRTDTB";
        else if (field == 5)
            fieldName = "PRTSTB";
        else if (field == 3)
            fieldName = "PRTPAR";
        else if (field == 13)
            fieldName = "PRTTMW";
        else if (field == 6)
            fieldName = "PRTSRV";
        else if (field == 16)
            fieldName = "PRTMIS";
        else if (field == 17)
            fieldName = "PRTACL";

        //------------- OBJECT EXISTS ----------

        //Object exists, update data.

        if (field == 14 || field == 6) {
            value = "'" + escapeSqlLiteral(value) + "'";
        }
        else if (field == 17) {
            value = "SetString(PRTACL,0,'" + escapeSqlLiteral(value) + "',2)";
        }

        //Do the update
        sql = "Update " + projectNamespace + "MFPRT Set " + fieldName + "=" + value + " Where PRTNUM = " + prtNumber;
        if (!dbquery.executeSql(sql)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, "Error updating printer configuration!\r\n" + dbquery.lastError, "1.511", command.code);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.commitTransaction()) {
            CDadosCarregados.setResult(getItemErrorState(command), -106, "Error commiting transaction!\r\n" + dbquery.lastError, "1.512", command.code);
            dbquery.freeResults();
            return;
        }
        if (!dbquery.beginExclusiveTransaction()) {
            CDadosCarregados.setResult(getItemErrorState(command), -105, "Error initializing exclusive transaction on project database!\r\n" + dbquery.lastError, "1.513", command.code);
            dbquery.freeResults();
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
        dbquery.freeResults();

    }

    private static String escapeSqlLiteral(String text) {
        return text == null ? "" : text.replace("'", "''");
    }

    void getPrinterField(ScriptCommand command) {
        CMyToken args = new CMyToken(getItemName(command), fieldTokenSeparator);

        // retrieve info from the command structure
        String prtNumber = CUtil.extractBetween("PRT(", args.GetNextToken(), ")");
        int field = CUtil.StringToInt(args.GetNextToken());
        String target = args.GetNextToken();
        String projectName = CUtil.extractBetween("PRJ(", args.GetNextToken(), ")");

        String projectNamespace = "";
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.serverPort))
                projectNamespace = projectName + ".";
        } else
            projectNamespace = getItemPrefix(command);

        boolean toLeftPadd = true;
        if (field == 6 || field == 17)
            toLeftPadd = false;

        String cmd = "";

        String fieldName = "";

        if (field == 14)
            fieldName = "PRTPRT";
        else if (field == 15)
            fieldName = "PRTCTP";
        else if (field == 1)
            fieldName = "PRTCOM";
        else if (field == 2)
            fieldName = "PRTBDR";
        else if (field == 4)
            fieldName = "PRTDTB";
        else if (field == 5)
            fieldName = "PRTSTB";
        else if (field == 3)
            fieldName = "PRTPAR";
        else if (field == 13)
            fieldName = "PRTTMW";
        else if (field == 6)
            fieldName = "PRTSRV";
        else if (field == 16)
            fieldName = "PRTMIS";
        else if (field == 17)
            fieldName = "ExtractString(PRTACL,0,2)";

        cmd = "Select PRTNOM, " + fieldName + " From " + projectNamespace + "MFPRT Where PRTNUM = " + prtNumber;

        SqliteResultSet dbquery = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!dbquery.executeSql(cmd)) {
            CDadosCarregados.setResult(getItemErrorState(command), -413, "Error reading printer configuration!\r\n" + dbquery.lastError, "1.1174", command.code);
            dbquery.freeResults();
            return;
        }
        dbquery.moveFirst();
        if (dbquery.isAtEnd()) {
            CDadosCarregados.setResult(getItemErrorState(command), -414, "Printer configuration not found on the data base!", "1.1175", command.code);
            dbquery.freeResults();
            return;
        }

        //Read the outcoming value
        String value = dbquery.getString(1);

        form.SetTarget(target, value, true, !toLeftPadd, getItemVars(command));

        CDadosCarregados.clearResult(getItemErrorState(command));
        dbquery.freeResults();

    }

    void sendEmail2(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String senderName = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String senderAddress = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String receiversString = Tok.GetNextToken(); //receivers
        String attachmentsString = Tok.GetNextToken(); //attachments
        String subject = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String body = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        // The results of these replacements are discarded
        receiversString.replace('\u0004', ',').replace('\u0005', ':');
        attachmentsString.replace('\u0004', ',');

        if (CDadosCarregados.mailSender == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                    "Not connected!", "1.536", command.code);
            return;
        }

        MailMessage2 mm = new MailMessage2();
        Writer wr = null;

        try {
            if (!CDadosCarregados.mailSender.setSender(senderAddress)) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                        "Error sending e-mail!\r\n" +
                                "Error setting sender address!\r\n" +
                                CDadosCarregados.mailSender.getReplyString(),
                                "1.1689", command.code);
                return;
            }
            mm.setFrom(senderName, senderAddress);
            CMyToken T = new CMyToken(receiversString, itemSeparator);
            int receiverCount = 0;
            while (T.HasTokens()) {
                String recStr = T.GetNextToken();
                if (recStr.equals("")) {
                    break;
                }

                CMyToken Rec = new CMyToken(recStr, pairSeparator);
                int recipientType = CUtil.StringToInt(this.evaluateSimple(Rec.GetNextToken(), this.getItemVars(command)));
                String recipientName = this.evaluateText(Rec.GetNextToken(), this.getItemVars(command));
                //recipientName is the list of recipient names. Each name is separated by \ r
                String recipientAddress = this.evaluateText(Rec.GetNextToken(), this.getItemVars(command));
                //recipientAddress is the list of recipient addresses. Each address is separated by \ r

                if (recipientAddress.equals("")) {
                    continue;
                }

                String addr = "";
                for (int i = 0; (addr = CUtil.fieldAtChar(recipientAddress, i, (char) 13)).equals("") == false; i++) { //(char) 13 -> \ r

                    if (CDadosCarregados.mailSender.addRecipient(addr) == false) {
                        CDadosCarregados.setResult(this.getItemErrorState(command), -1402,
                                "Error sending e-mail!\r\n" +
                                        "Error setting recipient address!\r\n" +
                                        CDadosCarregados.mailSender.getReplyString(),
                                        "1.1690", command.code);
                        return;
                    }

                    String Curr = CUtil.fieldAtChar(recipientName, i, (char) 13);
                    switch (recipientType) {
                        case 2: // carbon copy
                            mm.addCc(Curr, addr);
                            break;
                        default: // to
                            mm.addTo(Curr,addr);
                    }
                    receiverCount++;
                }
            }
            if (receiverCount == 0) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1404,
                        "No message recipients found!", "1.537", command.code);

                return;
            }

            mm.setSubject(subject);
            mm.setBody(body);

            T = new CMyToken(attachmentsString, itemSeparator);
            while (T.HasTokens()) {
                String attchFiles = this.evaluateText(T.GetNextToken(), this.getItemVars(command));
                if (attchFiles.equals("")) {
                    break;
                }
                String attchFile = "";
                for (int i = 0; (attchFile = CUtil.toForwardSlashes(CUtil.fieldAtChar(attchFiles, i, (char) 13))).equals("") == false; i++) {
                    mm.addAttachment(attchFile);
                }
            }

            wr = CDadosCarregados.mailSender.sendMessageData();

            if (wr == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                "Error executing DATA command.\r\n" +
                                CDadosCarregados.mailSender.getReplyString(),
                                "1.1691", command.code);
                return;
            }
            String errorText = mm.writeTo(wr);
            wr.close();
            // Already closed, so a later error does not close it again
            wr = null;
            if (errorText.equals("") == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                "Error executing DATA command.\r\n" +
                                errorText, "1.1692", command.code);
                CDadosCarregados.mailSender.reset();
                return;
            }
            if (CDadosCarregados.mailSender.completePendingCommand() == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1403,
                        "Error sending e-mail!\r\n" +
                                CDadosCarregados.mailSender.getReplyString(),
                                "1.538", command.code);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1404,
                    "Error sending e-mail!\r\n" +
                            e.getMessage(),
                            "1.1693", command.code);
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e2) {
                }
            }
            return;
        }

        //Success
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void closeMailSender(int lineNum) {
        if (CDadosCarregados.mailSender != null) {
            try {
                CDadosCarregados.mailSender.logout();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailSender.disconnect();
            } catch (Exception e) {

            }
            CDadosCarregados.mailSender = null;
        }
    }

    void connectSmtp2(ScriptCommand command) {
        if (((CDadosCarregados.mailReceiver !=null))) {
            try {
                CDadosCarregados.mailReceiver.logout();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailReceiver.disconnect();
            } catch (Exception e) {

            }
            CDadosCarregados.mailReceiver = null;
        }

        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String mailServer = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        int port = CUtil.StringToInt(this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)));

        String userName = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        String password = this.evaluateText(CUtil.decryptText(Tok.GetNextToken(), CDadosCarregados.lastHost, true),
                this.getItemVars(command));

        boolean secure = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)).equals("1");

        // Evaluated, but the result is not used
        this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command)).equals("1");

        if (port == 0) {
            if (secure) {
                port = 995;
            } else {
                port = 110;
            }
        }

        if (secure) {
            POP3SClient pr = new POP3SClient(true);
            try {
                pr.setDefaultTimeout(10000);
                pr.connect(mailServer, port);
            } catch (Exception e) {
                try {
                    pr.disconnect();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.539", command.code);
                return;
            }
            try {
                if (pr.login(userName, password) == false) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                            "Error connecting to the SMTP server!\r\n" +
                                    "Login error.\r\n" +
                                    pr.getReplyString(),
                                    "1.1695", command.code);
                    pr.disconnect();
                    return;
                }
            } catch (Exception e) {
                try {
                    pr.disconnect();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1696", command.code);
                return;
            }
            CDadosCarregados.mailReceiver = pr;
        } else {
            POP3Client pr = new POP3Client();
            try {
                pr.setDefaultTimeout(10000);
                pr.connect(mailServer, port);
            } catch (Exception e) {
                try {
                    pr.disconnect();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1697", command.code);
                return;
            }
            try {
                if (pr.login(userName, password) == false) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                            "Error connecting to the SMTP server!\r\n" +
                                    "Login error.\r\n" +
                                    pr.getReplyString(),
                                    "1.1698", command.code);
                    pr.disconnect();
                    return;
                }
            } catch (Exception e) {
                try {
                    pr.disconnect();
                } catch (Exception e2) {
                }
                CDadosCarregados.setResult(this.getItemErrorState(command), -1401,
                        "Error connecting to the SMTP server!\r\n" +
                                e.getMessage(), "1.1699", command.code);
                return;
            }

            CDadosCarregados.mailReceiver = pr;
        }
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void disconnectSmtp(int lineNum) {
        if (CDadosCarregados.mailReceiver != null) {
            try {
                CDadosCarregados.mailReceiver.logout();
            } catch (Exception e) {

            }
            try {
                CDadosCarregados.mailReceiver.disconnect();
            } catch (Exception e) {

            }
            CDadosCarregados.mailReceiver = null;
        }
    }

    void retrieveMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken(); // subject
        String sender = Tok.GetNextToken(); // sender
        String uniqueVar = Tok.GetNextToken(); // uniqueVar
        String bodyVar = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        bodyVar = CUtil.toForwardSlashes(bodyVar);
        String emlFile = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        emlFile = CUtil.toForwardSlashes(emlFile);

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.540", command.code);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            POP3MessageInfo uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.listUniqueIdentifiers();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                e.getMessage(),
                                "1.1709", command.code);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.getReplyString(),
                                "1.1710", command.code);
                return;
            }
            // Find message that matches the id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].identifier.equals(uniqueId)) {
                    messageNum = CUtil.intToString(uids[i].number);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1711", command.code);
                return;
            }
        }

        Reader rd;
        try {
            rd = CDadosCarregados.mailReceiver.retrieveMessage(CUtil.StringToInt(messageNum));
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            e.getMessage(),
                            "1.1712", command.code);
            return;
        }

        if (rd == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            CDadosCarregados.mailReceiver.getReplyString(),
                            "1.541", command.code);
            return;
        }

        MailMessage mm = new MailMessage();
        String errorText = mm.readFrom(rd);
        try {
            rd.close();
        } catch (Exception e) {

        }
        if (errorText.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error parsing message!\r\n" +
                            errorText,
                            "1.1713", command.code);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        StringHolder body = new StringHolder("");
        form.SetTarget(subject, mm.getBody((StringHolder) body, bodyVar), true, true, getItemVars(command));
        if (uniqueVar.equals("") == false) {
            if (uniqueId.equals("") == false) {
                form.SetTarget(uniqueVar, uniqueId, true, true, getItemVars(command));
            } else {
                POP3MessageInfo ret = null;
                try {
                    ret = CDadosCarregados.mailReceiver.listUniqueIdentifier(CUtil.StringToInt(messageNum));
                } catch (Exception e) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText,
                                    "1.1714", command.code);
                    return;
                }
                if (ret == null) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText,
                                    "1.1715", command.code);
                    return;
                }
                form.SetTarget(uniqueVar, ret.identifier, true, true, getItemVars(command));
            }
        }
        form.SetTarget(sender, body.value, true, true, getItemVars(command));

        if (emlFile.equals("") == false) {
            errorText = mm.saveMessageToFile(emlFile);

            if (errorText.equals("") == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        errorText,
                        "1.1716", command.code);
                return;
            }
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void retrieveMessagePart(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken(); // subject
        String uniqueVar = Tok.GetNextToken(); // uniqueVar
        String partNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.1236", command.code);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            POP3MessageInfo uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.listUniqueIdentifiers();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                e.getMessage(),
                                "1.1702", command.code);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.getReplyString(), "1.1703", command.code);
                return;
            }
            // Locate message that corresponds to unique id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].identifier.equals(uniqueId)) {
                    messageNum = CUtil.intToString(uids[i].number);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1704", command.code);
                return;
            }
        }

        Reader rd;
        try {
            rd = CDadosCarregados.mailReceiver.retrieveMessageTop(CUtil.StringToInt(messageNum), CUtil.StringToInt(partNum));
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            e.getMessage(), "1.1705", command.code);
            return;
        }

        if (rd == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving message!\r\n" +
                            CDadosCarregados.mailReceiver.getReplyString(), "1.1237", command.code);
            return;
        }

        MailMessage mm = new MailMessage();
        String errorText = mm.readFrom(rd);
        try {
            rd.close();
        } catch (Exception e) {

        }
        if (errorText.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error parsing message!\r\n" +
                            errorText,
                            "1.1706", command.code);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        form.SetTarget(subject, mm.getBody(null, ""), true, true, getItemVars(command));
        if (uniqueVar.equals("") == false) {
            if (uniqueId.equals("") == false) {
                form.SetTarget(uniqueVar, uniqueId, true, true, getItemVars(command));
            } else {
                POP3MessageInfo ret = null;
                try {
                    ret = CDadosCarregados.mailReceiver.listUniqueIdentifier(CUtil.StringToInt(messageNum));
                } catch (Exception e) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText, "1.1707", command.code);
                    return;
                }
                if (ret == null) {
                    CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                            "Error reading message unique identifier!\r\n" +
                                    errorText, "1.1708", command.code);
                    return;
                }
                form.SetTarget(uniqueVar, ret.identifier, true, true, getItemVars(command));
            }
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void retrieveMailboxStatus(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String numReceived = Tok.GetNextToken();

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.542", command.code);
            return;
        }

        POP3MessageInfo info = null;
        try {
            info = CDadosCarregados.mailReceiver.status();
        } catch (IOException e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving mailbox status!\r\n" + e.getMessage(),
                    "1.1700", command.code);
            return;
        }

        if (info == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving mailbox status!\r\n" +
                            CDadosCarregados.mailReceiver.getReplyString(),
                            "1.543", command.code);
            return;
        }

        form.SetTarget(numReceived, CUtil.intToString(info.number), true, false, getItemVars(command));
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void listUniqueIds(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String uniqueVar = Tok.GetNextToken();
        String numReceived = Tok.GetNextToken();
        String separator = CUtil.unescapeControlChars(this.evaluateText(Tok.GetNextToken(), this.getItemVars(command)));
        if (separator.equals("") == true) {
            separator = "\r";
        }

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.1238", command.code);
            return;
        }

        POP3MessageInfo uids[] = null;
        try {
            uids = CDadosCarregados.mailReceiver.listUniqueIdentifiers();
        } catch (IOException e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving messages unique id list!\r\n" +
                            e.getMessage(),
                            "1.1701", command.code);
            return;
        }

        if (uids == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error retrieving messages unique id list!\r\n" +
                            CDadosCarregados.mailReceiver.getReplyString(), "1.1239", command.code);
            return;
        }
        //Construct string
        String uniqueIds = "";
        int numIds = uids.length;
        for (int i = 0; i < numIds; i++) {
            if (i == 0) {
                uniqueIds = uids[i].identifier;
            } else {
                uniqueIds = uniqueIds + separator + uids[i].identifier;
            }
        }

        form.SetTarget(uniqueVar, uniqueIds, true, true, getItemVars(command));
        form.SetTarget(numReceived, CUtil.intToString(numIds), true, false, getItemVars(command));
        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void deleteMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String messageNum = this.evaluateSimple(Tok.GetNextToken(), this.getItemVars(command));
        String uniqueId = this.evaluateText(Tok.GetNextToken(), this.getItemVars(command));

        if (CDadosCarregados.mailReceiver == null) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1502,
                    "Not connected!", "1.544", command.code);
            return;
        }

        // Look up the message number by unique id
        if (uniqueId.equals("") == false) {
            POP3MessageInfo uids[] = null;
            try {
                uids = CDadosCarregados.mailReceiver.listUniqueIdentifiers();
            } catch (IOException e) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" + e.getMessage(),
                        "1.1717", command.code);
                return;
            }

            if (uids == null) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error retrieving messages unique id list!\r\n" +
                                CDadosCarregados.mailReceiver.getReplyString(),
                                "1.1718", command.code);
                return;
            }

            // Find message that matches the id
            messageNum = "";
            for (int i = 0; i < uids.length; i++) {
                if (uids[i].identifier.equals(uniqueId)) {
                    messageNum = CUtil.intToString(uids[i].number);
                    break;
                }
            }
            if (messageNum.equals("") == true) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Message with Unique ID \"" + uniqueId + "\" not found!",
                        "1.1719", command.code);
                return;
            }
        }

        try {
            if (CDadosCarregados.mailReceiver.deleteMessage(CUtil.StringToInt(messageNum)) == false) {
                CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                        "Error deleting message!\r\n" +
                                CDadosCarregados.mailReceiver.getReplyString(), "1.545", command.code);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503,
                    "Error deleting message!\r\n" +
                            e.getMessage(), "1.1720", command.code);
            return;
        }

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

    void parseMessage(ScriptCommand command) {
        CMyToken Tok = new CMyToken(this.getItemName(command), tokenSeparator);

        String emlFile = CUtil.toForwardSlashes(this.evaluateText(Tok.GetNextToken(),
                this.getItemVars(command)));
        String sendTo = Tok.GetNextToken(); // sendTo
        String sendCC = Tok.GetNextToken(); // sendCC
        String sendBCC = Tok.GetNextToken(); // sendBCC
        String subject = Tok.GetNextToken();
        String subjectVar = Tok.GetNextToken();
        String bodyVar = CUtil.toForwardSlashes(this.evaluateText(Tok.GetNextToken(),
                this.getItemVars(command)));

        MailMessage mm = new MailMessage();
        String error = mm.loadMessageFromFile(emlFile);
        if (error.equals("") == false) {
            CDadosCarregados.setResult(this.getItemErrorState(command), -1503, error,
                    "1.599", command.code);
            return;
        }

        form.SetTarget(sendTo, mm.getFrom(), true, true, getItemVars(command));
        form.SetTarget(sendCC, mm.getDate(), true, true, getItemVars(command));
        form.SetTarget(sendBCC, mm.getSubject(), true, true, getItemVars(command));
        StringHolder body = new StringHolder("");
        form.SetTarget(subject, mm.getBody((StringHolder) body, bodyVar), true, true, getItemVars(command));
        form.SetTarget(subjectVar, body.value, true, true, getItemVars(command));

        CDadosCarregados.clearResult(this.getItemErrorState(command));
    }

/*
 * Carries out script commands that reach the device and the data layer: sending SMS, starting,
 * reading and stopping location updates, great-circle distance and bearing, a busy dialog, battery
 * and memory readings, remote database transactions and the terminal code. Each command packs its
 * arguments into the item name, split by tokenSeparator, and reads them in a fixed order. Some
 * tokens are evaluated as expressions; others are the names of script targets that form.SetTarget
 * writes. Most commands report through CDadosCarregados.setResult or clearResult on the command's
 * error state. Location commands share state in static CDadosCarregados fields, so
 * startLocationUpdates must run before getGpsPosition, and stopLocationUpdates clears that state
 * again.
 */
// Runs script commands for SMS, location, progress dialog, battery, memory and
// database transaction handling.
    // ---- Comunicacao ----------------------------------------------------------------------------------
    void sendSms(ScriptCommand command) {
        // Reads the number, an encoding token and the message, in that order. With SEND_SMS
        // permission it sends directly and blocks until every part reports back. Without it, it
        // hands off to a messaging app. Success clears the error state; any failure sets it to -1
        // with the reason appended.
        int waitCount = 0;
        final BroadcastReceiver smsStatusReceiver;
        boolean useSdk;

        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String number = evaluateText(t.GetNextToken(), getItemVars(command));
        int encoding = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String message = evaluateText(t.GetNextToken(), getItemVars(command));

        // The permission decides between sending directly and only opening a compose screen, which
        // needs no permission.
        useSdk = form.hasPermission(android.Manifest.permission.SEND_SMS);

        try {
            if (useSdk) {
                PendingIntent pendingIntentSms = PendingIntent.getBroadcast(form, 0, new Intent("SMS_SENT"), 0);
                // scanReceiver is a single slot that other receivers also use. Whatever is there
                // is unregistered and replaced, and the slot is emptied after the wait.
                if (form.scanReceiver != null) {
                    try {
                        form.unregisterReceiver(form.scanReceiver);
                    } catch (Exception ignored) {
                    }
                }
                // Counts OK reports per part; -1 marks a failure report and -2 a timeout. It is
                // atomic because the receiver writes it while this thread polls it.
                final AtomicInteger partsSent = new AtomicInteger(0);
                final StringHolder result = new StringHolder("");
                smsStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each sent part fires one SMS_SENT broadcast. Any non-OK code stores a
                        // reason and sets the count to -1, which ends the polling loop below.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                partsSent.incrementAndGet();
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                result.value = "Generic failure!";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                result.value = "No service.";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                result.value = "Null PDU.";
                                partsSent.set(-1);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                result.value = "Radio off.";
                                partsSent.set(-1);
                                break;
                            default:
                                result.value = "Unspecifyed error.";
                                partsSent.set(-1);
                        }
                    }
                };
                form.scanReceiver = smsStatusReceiver;
                form.registerReceiver(smsStatusReceiver, new IntentFilter("SMS_SENT"));
                SmsManager smsManager = SmsManager.getDefault();
                final int partLength;
                // A message that fits in ASCII may be up to 160 characters in one part; any other
                // character lowers that to 70. For example, 100 plain ASCII letters go as one
                // part, but 100 characters that include "ç" are split.
                if (StandardCharsets.US_ASCII.newEncoder().canEncode(message)) {
                    partLength = 160;
                } else {
                    partLength = 70;
                }
                // Stays 1 for the single-part send, so the loop waits for exactly one report.
                int partCount = 1;
                if ((message.length() <= partLength)) {
                    smsManager.sendTextMessage(number, null, message, pendingIntentSms, null);
                } else {
                    // split the message.
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    partCount = parts.size();
                    ArrayList<PendingIntent> intentList = new ArrayList<PendingIntent>();
                    for (int i = 0; i < partCount; i++) {
                        // All parts report through the same SMS_SENT action, so the receiver
                        // cannot tell them apart and only counts them.
                        intentList.add(PendingIntent.getBroadcast(form, 0, new Intent("SMS_SENT"), 0));
                    }
                    smsManager.sendMultipartTextMessage(number, null, parts, intentList, null);
                }
                // Polls every 200 ms. waitCount passes 100 only after 100 sleeps, about 20
                // seconds, and then a timeout is recorded. The receiver was registered without a
                // Handler, so Android delivers its broadcasts on the main thread; this blocking
                // loop needs to run on another thread to see them.
                while (partsSent.get() > -1 && partsSent.get() < partCount) {
                    waitCount++;
                    if (waitCount > 100) {
                        result.value = "Timeout waiting for SMS sent result!";
                        partsSent.set(-2);
                        break;
                    }
                    CUtil.sleepMillis(200);
                }
                // The receiver is removed whatever the outcome, and unregister errors are ignored
                // so they cannot mask the send result.
                try {
                    form.unregisterReceiver(form.scanReceiver);
                    form.scanReceiver = null;
                } catch (Exception ex) {
                }
                // A negative count is either a failure code or the timeout. It becomes an
                // exception so the catch below reports it with the common prefix.
                if (partsSent.get() < 0) {
                    throw new Exception(result.value);
                }
            } else {
                // Nothing is sent here: the user finishes in the messaging app, and the result is
                // cleared as soon as that activity starts.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + number));
                if (!number.equals("")) {
                    intent.putExtra("address", number);
                }
                intent.putExtra("sms_body", message);
                form.startActivity(intent);
            }
        } catch (Exception ex) {
            // Any exception from intents, registration or sending is reported as -1, with its
            // message after a fixed prefix.
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Unable to send SMS!\r\n" + ex.getMessage(), "1.613", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
    // ---- GPS ------------------------------------------------------------------------------------------
    void startLocationUpdates(final ScriptCommand command) {
        // Token order is: minimum time, three target tokens that are evaluated but not used,
        // minimum distance, provider type, then location type. The location type selects the mode:
        // 1 is GPS with an NMEA parser, 2 is network and 3 is both. Values outside 1..3 fall back
        // to 1, so 0 or 7 both give GPS.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        final int minTime = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        final String latitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final String longitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final String altitudeTarget = evaluateSimple(t.GetNextToken(), getItemVars(command)); // Nao usado
        final int minDistance = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        final String providerType = evaluateText(t.GetNextToken(), getItemVars(command));
        int tempType = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));

        if ((tempType < 1) || (tempType > 3)) {
            tempType = 1;
        }
        final int locationType = tempType;

        // Without fine location permission it returns -20 before any shared location state
        // changes.
        if (!form.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            CDadosCarregados.setResult(getItemErrorState(command), -20, "User did not give permission to access location!", "1.2254", command.code);
            return;
        }

        // The mode is stored before the providers are set up, so it keeps the new value even when
        // setup below fails.
        CDadosCarregados.locationMode = locationType;
        // Registration runs through the handler. The task sets the command's result itself,
        // because it cannot return it to this method.
        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
            public void refresh() {
                LocationManager myLocationManager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
                LocationTracker tempListenerGpsA;
                LocationTracker tempListenerGpsB;
                GpsNmeaParser tempListenerNMEA;
                if (myLocationManager == null) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "LOCATION_SERVICE service not found!", "1.553", command.code);
                    return;
                }
                tempListenerGpsA = null;
                tempListenerGpsB = null;
                tempListenerNMEA = null;

                // GPS mode and the combined mode both register the NMEA parser and a tracker on
                // the GPS provider, with a fixed 100 ms and 0 m. Only pure GPS mode fails on a
                // disabled GPS, because the combined mode can still use the network.
                if ((CDadosCarregados.locationMode == 1) || (CDadosCarregados.locationMode == 3)) {
                    tempListenerGpsA = new LocationTracker();
                    tempListenerNMEA = new GpsNmeaParser();
                    try {
                        tempListenerNMEA.addTo(myLocationManager);
                        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0.0f, tempListenerGpsA);
                        if (CDadosCarregados.locationMode == 1) {
                            if (!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS is disabled!", "1.554", command.code);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "Error connecting to GPS provider!\r\n" + ex.getMessage(), "1.555", command.code);
                        return;
                    }
                }

                // The network tracker is registered the same way. Only pure network mode fails
                // when that provider is disabled.
                if ((CDadosCarregados.locationMode == 2) || (CDadosCarregados.locationMode == 3)) {
                    tempListenerGpsB = new LocationTracker();
                    try {
                        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0.0f, tempListenerGpsB);
                        if (CDadosCarregados.locationMode == 2) {
                            if (!myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                CDadosCarregados.setResult(getItemErrorState(command), -1, "Network location is disabled!", "1.2021", command.code);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "Error connecting to GPS provider!\r\n" + ex.getMessage(), "1.555", command.code);
                        return;
                    }
                }

                // Combined mode fails only when both providers are off. For example, GPS off with
                // network on still succeeds.
                if (CDadosCarregados.locationMode == 3) {
                    if ((!myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                        CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS and network location are disabled!", "1.2022", command.code);
                        return;
                    }
                }
                // The shared fields are set only after every check passes. getGpsPosition and
                // stopLocationUpdates read them; a null locationManager means not started.
                CDadosCarregados.locationManager = myLocationManager;
                CDadosCarregados.gpsTracker = tempListenerGpsA;
                CDadosCarregados.networkTracker = tempListenerGpsB;
                CDadosCarregados.nmeaParser = tempListenerNMEA;
                CDadosCarregados.clearResult(getItemErrorState(command));
            }
        });
    }

    void getGpsPosition(ScriptCommand command) {
        // Only the first and ninth tokens are evaluated, as numbers; the ninth is the timeout in
        // seconds. The rest are script target names, taken as written, that receive the position,
        // satellite data, fix result and accuracy.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        int maxSeconds = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String latitude = t.GetNextToken();
        String longitude = t.GetNextToken();
        String altitude = t.GetNextToken();
        String heading = t.GetNextToken();
        String speed = t.GetNextToken();
        String satUsePRN = t.GetNextToken();
        String satUseAzim = t.GetNextToken();
        String satUseElev = t.GetNextToken();
        int timeout = CUtil.StringToInt(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String satCapPRN = t.GetNextToken();
        String satCapAzim = t.GetNextToken();
        String satCapElev = t.GetNextToken();
        String fixResult = t.GetNextToken();
        String accuracy = t.GetNextToken();

        // ---- Parameters for return ----
        StringHolder retLatitude = new StringHolder("");
        StringHolder retLongitude = new StringHolder("");
        StringHolder retAltitude = new StringHolder("");
        StringHolder retHeading = new StringHolder("");
        StringHolder retSpeed = new StringHolder("");
        StringHolder retSatPrn = new StringHolder("");
        StringHolder retSatAzimuth = new StringHolder("");
        StringHolder retSatElevation = new StringHolder("");
        StringHolder retSatSnr = new StringHolder("");
        StringHolder retSatUse = new StringHolder("");
        StringHolder retSatCount = new StringHolder("");
        StringHolder retAccuracy = new StringHolder("");

        int result;

        // Requires a successful startLocationUpdates and no stopLocationUpdates since then.
        if (CDadosCarregados.locationManager == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Call GPSConnect first!", "1.1722", command.code);
            return;
        }

        // Checks again, at read time, that the chosen provider is still enabled. Combined mode is
        // not checked here.
        try {
            if (CDadosCarregados.locationMode == 1) {
                if (!CDadosCarregados.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "GPS is disabled!", "1.1723", command.code);
                    return;
                }
            } else if (CDadosCarregados.locationMode == 2) {
                if (!CDadosCarregados.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Network location is disabled!", "1.2021", command.code);
                    return;
                }
            }
        } catch (Exception ex) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Error checking for GPS provider status!", "1.1724", command.code);
            return;
        }

        // If all six satellite targets are empty, a plain wait on the GPS tracker is enough.
        // Otherwise the NMEA parser is used, because it also fills the satellite fields. The
        // timeout is converted to milliseconds, so 30 becomes 30000.
        if (CDadosCarregados.locationMode == 1) {
            if ((satUsePRN.equals("")) && (satUseAzim.equals("")) && (satUseElev.equals("")) && (satCapPRN.equals("")) && (satCapAzim.equals("")) && (satCapElev.equals(""))) {
                result = CDadosCarregados.gpsTracker.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, null, "");
            } else {
                result = CDadosCarregados.nmeaParser.waitForFix(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retSatPrn, retSatAzimuth, retSatElevation, retSatSnr, retSatUse, retSatCount, retAccuracy, null);
            }
            // In GPS mode a result of 2 is reported as 1, so fixResult never shows 2 for this
            // mode.
            if (result == 2) {
                result = 1;
            }
        } else if (CDadosCarregados.locationMode == 2) {
            // Network positions carry no satellite data, so those fields are emptied before the
            // targets are written.
            retSatPrn.value = "";
            retSatAzimuth.value = "";
            retSatElevation.value = "";
            retSatSnr.value = "";
            retSatUse.value = "";
            retSatCount.value = "";
            result = CDadosCarregados.networkTracker.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, null, LocationManager.NETWORK_PROVIDER);
        } else {
            if ((satUsePRN.equals("")) && (satUseAzim.equals("")) && (satUseElev.equals("")) && (satCapPRN.equals("")) && (satCapAzim.equals("")) && (satCapElev.equals(""))) {
                // Combined mode passes the network tracker and provider name along with the GPS
                // source, so either one can supply the position.
                result = CDadosCarregados.gpsTracker.waitForLocation(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retAccuracy, CDadosCarregados.networkTracker, LocationManager.NETWORK_PROVIDER);
            } else {
                result = CDadosCarregados.nmeaParser.waitForFix(timeout * 1000, retLatitude, retLongitude, retAltitude, retHeading, retSpeed, retSatPrn, retSatAzimuth, retSatElevation, retSatSnr, retSatUse, retSatCount, retAccuracy, CDadosCarregados.networkTracker);
            }
        }

        if (result == 0) { // Timeout waiting for fix
            // After a timeout, only the four satellite-related targets are written, from whatever
            // was collected; the position targets keep their old values. The error state is then
            // set to -1. If getGpsStatus works, satCapPRN is overwritten with the maximum
            // satellite count, and any failure there is ignored.
            form.SetTarget(satUseElev, retSatSnr.value, true, true, getItemVars(command));
            form.SetTarget(satCapPRN, retSatElevation.value, true, true, getItemVars(command));
            form.SetTarget(satCapAzim, retSatUse.value, true, true, getItemVars(command));
            form.SetTarget(satCapElev, retSatCount.value, true, true, getItemVars(command));
            CDadosCarregados.setResult(getItemErrorState(command), -1, "Timeout waiting for GPS coordinates!", "1.557", command.code);
            try {
                 GpsStatus locationGps = CDadosCarregados.locationManager.getGpsStatus(null);
                 form.SetTarget(satCapPRN, CUtil.intToString(locationGps.getMaxSatellites()), true, true, getItemVars(command));
            } catch (Exception ignored) {
            }
            return;
        }

        // After a fix, every target is written, including the numeric result, and the error state
        // is cleared.
        form.SetTarget(latitude, retLatitude.value, true, false, getItemVars(command));
        form.SetTarget(longitude, retLongitude.value, true, false, getItemVars(command));
        form.SetTarget(altitude, retAltitude.value, true, true, getItemVars(command));
        form.SetTarget(heading, retHeading.value, true, true, getItemVars(command));
        form.SetTarget(speed, retSpeed.value, true, false, getItemVars(command));
        form.SetTarget(satUsePRN, retSatPrn.value, false, true, getItemVars(command));
        form.SetTarget(satUseAzim, retSatAzimuth.value, false, true, getItemVars(command));
        form.SetTarget(satUseElev, retSatSnr.value, true, true, getItemVars(command));
        form.SetTarget(satCapPRN, retSatElevation.value, true, true, getItemVars(command));
        form.SetTarget(satCapAzim, retSatUse.value, true, true, getItemVars(command));
        form.SetTarget(satCapElev, retSatCount.value, true, true, getItemVars(command));
        form.SetTarget(fixResult, CUtil.intToString(result), true, false, getItemVars(command));
        form.SetTarget(accuracy, retAccuracy.value, true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Removes each listener that exists and nulls all four shared fields, so a later
     * getGpsPosition asks for a new start. When nothing was started, it only clears the result.
     * locationMode is left as it was.
     */
    void stopLocationUpdates(ScriptCommand command) {
        if (CDadosCarregados.locationManager != null) {
            try {
                if (CDadosCarregados.gpsTracker != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.gpsTracker);
                }
                if (CDadosCarregados.nmeaParser != null) {
                    CDadosCarregados.nmeaParser.removeFrom(CDadosCarregados.locationManager);
                }
                if (CDadosCarregados.networkTracker != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.networkTracker);
                }
                CDadosCarregados.nmeaParser = null;
                CDadosCarregados.gpsTracker = null;
                CDadosCarregados.networkTracker = null;
                CDadosCarregados.locationManager = null;
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error removing location listener!\r\n" + ex.getMessage(), "1.558", getItemCode(command));
                return;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void calculateDistanceAndBearing(ScriptCommand command) {
        // Reads longitude before latitude for each point, then two target names for distance and
        // bearing. It never sets or clears the command's error state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        double lon1 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lat1 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lon2 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        double lat2 = CUtil.StringToDouble(evaluateSimple(t.GetNextToken(), getItemVars(command)));
        String distance = t.GetNextToken();
        String bearing = t.GetNextToken();

        // Inputs are divided by gpsDistance before conversion to radians. For example, with a
        // divisor of 100000, 3812345 becomes 38.12345 degrees.
        lon1 /= CDadosCarregados.gpsDistance;
        lat1 /= CDadosCarregados.gpsDistance;
        lon2 /= CDadosCarregados.gpsDistance;
        lat2 /= CDadosCarregados.gpsDistance;

        lon1 = lon1 * Math.PI / 180; lat1 = lat1 * Math.PI / 180;
        lon2 = lon2 * Math.PI / 180; lat2 = lat2 * Math.PI / 180;
        double p1;
        // d1 is the cosine of the central angle between the two points, from the spherical law of
        // cosines.
        double d1 = ( Math.sin(lat1) * Math.sin (lat2) + Math.cos(lat1) * Math.cos (lat2) *  Math.cos (lon1 - lon2));
        double d;
        // c1 and p1 form acos(d1) out of atan, as atan(-x/sqrt(1-x*x)) + π/2. With d1 = 0, p1 =
        // π/2. For identical points d1 = 1: c1 is -Infinity, atan gives -π/2, and p1 is 0.
        double c1 = (0 - d1) / Math.sqrt(-d1 * d1 + 1);
        p1 = Math.atan(c1) + (Math.atan(1) * 2);

        // Scales the central angle in radians by a fixed chain of factors and then by 1000. The
        // result is written with 5 decimals, and p1 = 0 gives 0.
        d = p1 * 3437.74677 * 1.1508 * 1.6093470878864446 * 1000;
        form.SetTarget(distance, CUtil.DoubleToString(d, 15, 5), true, false, getItemVars(command));

        // a1, a2 and a repeat the d1, c1 and p1 steps, so a is the same central angle.
        double a1 = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2);
        double a2 = (0 - a1) / Math.sqrt(-a1 * a1 + 1);
        double a = Math.atan(a2) + (Math.atan(1) * 2);
        // b1 is the cosine of the initial course. When sin(lon2 - lon1) is positive (the second
        // point lies east, longitudes being positive to the east) the bearing is acos(b1);
        // otherwise it is 2π minus that. The bearing is then converted to degrees. For
        // example, due north along one meridian gives b1 = 1, acos 0, and a bearing of 360.
        double b1 = ( Math.sin(lat2) - (Math.sin (lat1) * Math.cos(a)) ) / (Math.cos(lat1) * Math.sin(a) );
        double b;
        if (Math.sin(lon2 - lon1) > 0) {
            b = Math.atan((0 - b1) / Math.sqrt(-b1 * b1 + 1)) + (Math.atan(1) * 2);
        } else {
            b = (2 * Math.PI) - ((Math.atan((0 - b1) / Math.sqrt(-b1 * b1 + 1)) + (Math.atan(1) * 2)));
        }
        b = +(b * 180) / Math.PI;
        form.SetTarget(bearing, CUtil.DoubleToString(b, 15, 5), true, false, getItemVars(command));
    }
    // ---- Messages -------------------------------------------------------------------------------------
    void showProgressDialog(final ScriptCommand command) {
        // Mode 1 shows an indeterminate, non-cancelable dialog with an empty title and message;
        // any other value only hides it. An existing dialog is always dismissed first, so repeated
        // shows replace one another rather than stack.
        final int mode = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));

        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
            public void refresh() {
                if (form.progressDialog != null) {
                    form.progressDialog.dismiss();
                    form.progressDialog = null;
                }
                if (mode == 1) {
                    // This branch builds the dialog by hand so FLAG_NOT_FOCUSABLE can be set
                    // before show, which keeps the dialog window from taking input focus.
                    if (CDadosCarregados.usesTls) {
                        form.progressDialog = new ProgressDialog(form);
                        form.progressDialog.setTitle("");
                        form.progressDialog.setMessage("");
                        form.progressDialog.setIndeterminate(true);
                        form.progressDialog.setCancelable(false);
                        form.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        form.progressDialog.show();
                    } else {
                        form.progressDialog = ProgressDialog.show(form, "", "", true, false);
                    }
                } else {
                    if (form.progressDialog != null) {
                        form.progressDialog.dismiss();
                        form.progressDialog = null;
                    }
                }
            }
        });
    }
    // ---- Functions ------------------------------------------------------------------------------------
    void getBatteryStatus(ScriptCommand command) {
        int plugged, status, level, scale, percent;
        String technology, temperature, voltage;

        // Consumes all 17 tokens but uses only positions 1, 2, 3, 6, 11 and 12 as targets; the
        // skipped reads keep later positions aligned. It never sets or clears the command's error
        // state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String retStatus1 = t.GetNextToken();
        String retStatus2 = t.GetNextToken();
        String retLevel = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        String retVoltage = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        String retTemperature = t.GetNextToken();
        String retTechnology = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for this sticky action just returns the last battery
        // broadcast, without keeping a registration.
        Intent batteryStatus = form.registerReceiver(null, ifilter);
        level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percentage: level 45 with scale 100 gives 45, and level 150 with scale 200 gives
        // 75, truncated toward zero.
        percent = (level * 100) / scale;

        // How are we charging?
        plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Power source code: 1 for AC, 2 for USB, 0 on battery, and -1 for any other source.
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            form.SetTarget(retStatus1, "1", true, false, getItemVars(command));
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            form.SetTarget(retStatus1, "2", true, false, getItemVars(command));
        } else if (plugged == 0) {
            form.SetTarget(retStatus1, "0", true, false, getItemVars(command));
        } else {
            form.SetTarget(retStatus1, "-1", true, false, getItemVars(command));
        }

        // Charge state by battery presence, charging status and charge level.
        if (!batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            form.SetTarget(retStatus2, "128", true, false, getItemVars(command));
        } else if ((status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) == BatteryManager.BATTERY_STATUS_CHARGING) {
            // Charging codes by level are 7 up to 10%, 6 up to 50% and 5 above that, or 4 when the
            // percent is negative. A battery that is absent reports 128 instead. For example, 30%
            // while charging gives "6".
            if (percent < 0) {
                form.SetTarget(retStatus2, "4", true, false, getItemVars(command));
            } else if (percent <= 10) {
                form.SetTarget(retStatus2, "7", true, false, getItemVars(command));
            } else if (percent <= 50) {
                form.SetTarget(retStatus2, "6", true, false, getItemVars(command));
            } else {
                form.SetTarget(retStatus2, "5", true, false, getItemVars(command));
            }
        } else {
            // Codes when not charging are 3 up to 10%, 2 up to 50% and 1 above that, or -1 when
            // the percent is negative. For example, 30% gives "2".
            if (percent < 0) {
                form.SetTarget(retStatus2, "-1", true, false, getItemVars(command));
            } else if (percent <= 10) {
                form.SetTarget(retStatus2, "3", true, false, getItemVars(command));
            } else if (percent <= 50) {
                form.SetTarget(retStatus2, "2", true, false, getItemVars(command));
            } else {
                form.SetTarget(retStatus2, "1", true, false, getItemVars(command));
            }
        }

        form.SetTarget(retLevel, CUtil.intToString(percent), true, false, getItemVars(command));

        // Voltage and temperature are written as the raw integers from the broadcast, or -1 when
        // the extra is missing.
        voltage = CUtil.intToString(batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        form.SetTarget(retVoltage, voltage, true, false, getItemVars(command));

        temperature = CUtil.intToString(batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
        form.SetTarget(retTemperature, temperature, true, false, getItemVars(command));

        technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        // A missing technology string is reported as "-1", to match the other missing fields.
        if (technology == null) {
            technology = "-1";
        }
        form.SetTarget(retTechnology, technology, true, true, getItemVars(command));
    }

    void getMemoryUsage(ScriptCommand command) {
        // Consumes seven tokens and uses only the first three: the used percentage, total memory
        // and available memory in bytes. For example, 4000000000 total with 1000000000 available
        // writes 75 for used, with no decimals. It never sets or clears the command's error state.
        CMyToken t = new CMyToken(getItemName(command), tokenSeparator);
        String retUsedPercent = t.GetNextToken();
        String retTotal = t.GetNextToken();
        String retFree = t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();
        t.GetNextToken();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) form.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        form.SetTarget(retUsedPercent, CUtil.DoubleToString(((double) (mi.totalMem - mi.availMem) / (double) mi.totalMem) * 100d,15,0), true, false, getItemVars(command));
        form.SetTarget(retTotal, CUtil.intToString(mi.totalMem), true, false, getItemVars(command));
        form.SetTarget(retFree, CUtil.intToString(mi.availMem), true, false, getItemVars(command));
    }
    // ---- DbHandler ------------------------------------------------------------------------------------
    void beginTransaction(ScriptCommand command) {
        // Evaluates the item name as the connection name and begins a transaction through a fresh
        // SqliteResultSet on remoteDb. Failure sets -105 with the query's last error.
        String connection = evaluateText(getItemName(command), getItemVars(command));

        // Nothing is kept here between begin, commit and rollback; only the connection name links
        // a begin to its later end.
        SqliteResultSet myQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
        if (!myQuery.beginTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -105, "Error in begin transaction!\n" + myQuery.lastError, "1.775", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        // Results are freed after both success and failure.
        myQuery.freeResults();
    }

    /**
     * Same pattern as beginTransaction for commit, with failure code -106.
     */
    void commitTransaction(ScriptCommand command) {
        String connection = evaluateText(getItemName(command), getItemVars(command));

        SqliteResultSet myQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
        if (!myQuery.commitTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -106, "Error in commit transaction!\n" + myQuery.lastError, "1.776", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        myQuery.freeResults();
    }

    /**
     * Same pattern for rollback, with failure code -107.
     */
    void rollbackTransaction(ScriptCommand command) {
        String connection = evaluateText(getItemName(command), getItemVars(command));

        SqliteResultSet myQuery = new SqliteResultSet(CDadosCarregados.remoteDb);
        if (!myQuery.rollbackTransaction(connection)) {
            CDadosCarregados.setResult(getItemErrorState(command), -107, "Error in rollback transaction!\n" + myQuery.lastError, "1.777", command.code);
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        myQuery.freeResults();
    }
    // ---- Set/Get --------------------------------------------------------------------------------------
    void selectCodeRecord(ScriptCommand command) {
        // Evaluates the item name as the terminal code and stores it under "COD" in the main table
        // of configDb.
        String code = evaluateSimple(getItemName(command), getItemVars(command));

        SqliteResultSet query = new SqliteResultSet(CDadosCarregados.configDb);
        if (!CUtil.saveMainTableValue(query, "COD", code, true)) {
            CDadosCarregados.setResult(getItemErrorState(command), -103, query.lastError, "1.797", command.code);
        } else {
            // The in-memory terminal number changes only after the save succeeds, so it stays
            // equal to the stored value.
            CDadosCarregados.terminalNumber = code;
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
        query.freeResults();
    }

    /**
     * Writes the current terminal number to the target named by the item name. An empty name does
     * nothing, and this method never sets or clears the command's error state.
     */
    void showSelectedCode(ScriptCommand command) {
        if (!getItemName(command).equals("")) {
            form.SetTarget(getItemName(command), CDadosCarregados.terminalNumber, true, true, getItemVars(command));
        }
    }

/*
 * Runs individual script commands for a form: opening files through Android intents, synchronizing
 * with a server, showing a choice list, copying files, evaluating script expressions, toggling the
 * soft keyboard and handling numbered critical sections. Each command method parses its packed
 * arguments from the command's name, evaluates them against the command's variables, and does the
 * work. It then either clears the command's error state or stores an error code and message
 * through CDadosCarregados. UI work is posted to the shared handler, and the calling thread waits
 * for it or polls for the result.
 */
    /**
     * Opens a path or URI with an external app; the arguments are path, MIME type and verb, and
     * each is evaluated as text first.
     */
    void openFile2(ScriptCommand command) {

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        String path = CUtil.toForwardSlashes(evaluateText(myArgs.GetNextToken(), getItemVars(command)));
        String mimetype = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        String verb = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        evaluateText(myArgs.GetNextToken(), getItemVars(command));

        // An empty verb or OPEN becomes ACTION_VIEW, EDIT becomes ACTION_EDIT and FIND becomes
        // ACTION_SEARCH; any other verb is passed through unchanged as the intent action.
        if (verb.equals(""))
            verb = Intent.ACTION_VIEW;
        else {
            if (verb.equalsIgnoreCase("EDIT"))
                verb = Intent.ACTION_EDIT;
            else if (verb.equalsIgnoreCase("FIND"))
                verb = Intent.ACTION_SEARCH;
            else if (verb.equalsIgnoreCase("OPEN"))
                verb = Intent.ACTION_VIEW;
        }

        try {
            File f = new File(path);
            Intent startIntent = new Intent(verb);

            // With no MIME type given, it is looked up from the text after the last dot, so
            // "/sdcard/docs/report.PDF" gives "PDF". If that finds nothing, the lookup is retried
            // with "pdf".
            if (mimetype.equals(""))   // check if mimetype must be set
            {
                String extension = "";
                int extensionStartIndex = path.lastIndexOf(".");
                if (extensionStartIndex >= 0) {
                    extension = CUtil.substringFrom(path, extensionStartIndex + 1);
                }

                if (!extension.equals("")) {
                    // only if there's an extension
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimetype == null) {
                        extension = extension.toLowerCase();  // try lower case extension
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                } else
                    mimetype = "";

            }

            // The MIME lookup returns null for unknown extensions; an empty string here means the
            // intent carries only data and no type.
            if (mimetype == null)
                mimetype = "";

            Uri URI = null;
            // A path to an existing file becomes a file URI, while anything else, such as a web
            // link, is parsed as a URI string.
            if (f.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        URI = form.getFileUri(path);
                    } catch (Exception e) {
                    }
                }
                if (URI == null)
                    URI = Uri.fromFile(f);
            } else {
                URI = Uri.parse(path);
            }

            if (!mimetype.equals(""))
                startIntent.setDataAndType(URI, mimetype);
            else
                startIntent.setData(URI);

            // The new-task flag lets the target activity start in its own task, and the read grant
            // lets the receiving app open a content URI.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // new task
            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            form.startActivity(startIntent);
        } catch (Exception e) {
            // Any exception while building or starting the intent, including no app to handle it,
            // ends the command with code -4 and the exception text.
            CDadosCarregados.setResult(getItemErrorState(command), -4, "Error executing shell command!\r\n" + e.toString(), "1.1442", command.code);
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Loads synchronization settings number SYN(n) from the MFSYN table and runs a synchronization
     * with them. The table, where clause, field list and wait flag come from the command
     * arguments.
     */
    void runSynchronization(ScriptCommand command) {
        String tableNumber;
        String tableToUse;
        String whereClause;
        String fieldsList;
        String waitAnswer;
        String tableName;
        String parityString = "";
        String passwordText;
        boolean b;

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        tableNumber = CUtil.extractBetween("SYN(", myArgs.GetNextToken(), ")");
        tableToUse = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        whereClause = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        fieldsList = evaluateText(myArgs.GetNextToken(), getItemVars(command));
        waitAnswer = evaluateText(myArgs.GetNextToken(), getItemVars(command));

        // The table prefix comes from PRJ(x): when it is empty the command's item prefix is used,
        // when it equals CDadosCarregados.serverPort no prefix is used, and otherwise x plus a dot
        // is used, for example "P1" gives "P1.MFSYN".
        tableName = CUtil.extractBetween("PRJ(", myArgs.GetNextToken(), ")");
        if (tableName.equals(""))
            tableName = getItemPrefix(command);
        else {
            if (tableName.equals(CDadosCarregados.serverPort))
                tableName = "";
            else
                tableName += ".";
        }

        SqliteResultSet recSet = new SqliteResultSet(CDadosCarregados.mainDb);
        // Column order matters, since the values below are read by index: 0 SYNTIP, 1 SYNPRT, 2
        // SYNBDR, 3 SYNPAR, 4 SYNDTB, 5 SYNSTB, 7 SYNTMO, 8 SYNTNT, 9 SYNTMW, 10 SYNSRV, 11
        // SYNTEL, 12 SYNMPW, 13 SYNENC.
        String strSql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNTEL, SYNMPW, SYNENC From ";
        if (!recSet.executeSql(strSql + tableName + "MFSYN Where SYNNUM = " + tableNumber)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!", "1.1443", command.code);
            recSet.freeResults();
            return;
        }
        // A query that runs but returns no row is reported separately, as -404, from a failed
        // query, which is -403; both exits release the result set.
        if (!recSet.moveFirst()) {
            CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.1444", command.code);
            recSet.freeResults();
            return;
        }

        // Parity code 2 maps to EVEN and 3 to ODD; any other value, including an empty or
        // non-numeric one, becomes NONE.
        if ((CUtil.StringToInt(recSet.getString(3))) == 2)
            parityString = "EVEN"; // EVEN
        else if ((CUtil.StringToInt(recSet.getString(3))) == 3)
            parityString = "ODD"; // ODD
        else
            parityString = "NONE"; // NONE

        // The stored password in column 12 is decrypted with CDadosCarregados.lastHost before use,
        // and the flag from column 13 is true only for the value 1.
        passwordText = CUtil.decryptText(recSet.getString(12), CDadosCarregados.lastHost, true);
        b = (CUtil.StringToInt(recSet.getString(13)) == 1);

        ServerConnection SyncConn = new ServerConnection();
        StringHolder errorStr = new StringHolder("");

        // The data-bits argument is 7 when SYNDTB is 1 and 8 for any other value. The result set
        // stays open until after this call because its columns are read inline here.
        int synErr = SyncConn.sendFieldsCommand(CUtil.StringToInt(recSet.getString(0)), CUtil.StringToInt(recSet.getString(1)), recSet.getString(10), recSet.getString(11),
                CUtil.StringToInt(recSet.getString(7)), CUtil.StringToInt(recSet.getString(8)), CUtil.StringToInt(recSet.getString(9)),
                passwordText, b, CUtil.StringToInt(recSet.getString(2)), parityString,
                CUtil.StringToInt(recSet.getString(4)) == 1 ? 7 : 8, CUtil.StringToInt(recSet.getString(5)), "",
                CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId,
                tableToUse, whereClause, fieldsList, waitAnswer, errorStr);

        // A non-zero synchronize code is prefixed to the message, so code 12 with detail "timeout"
        // reads "12:Error executing shell command!" followed by a line break and "timeout".
        if (synErr != 0) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, CUtil.intToString(synErr) + ":Error executing shell command!\r\n" + errorStr.value, "1.1445", command.code);
            recSet.freeResults();
            return;
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
        recSet.freeResults();
    }

    /**
     * Reads synchronization settings SYN(n) and queries the server with them. The returned text is
     * split into the two variables named in the second and third arguments.
     */
    void loadSyncSettings(ScriptCommand command) {

        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        String tableNumber = CUtil.extractBetween("SYN(", myArgs.GetNextToken(), ")");
        String hostAndPortVar = myArgs.GetNextToken();
        String serverAndPortVar = myArgs.GetNextToken();
        String tableName = CUtil.extractBetween("PRJ(", myArgs.GetNextToken(), ")");

        // Uses the same PRJ() prefix rule as runSynchronization: empty means the item prefix,
        // serverPort means no prefix, and anything else gets a trailing dot.
        if (tableName.equals(""))
            tableName = getItemPrefix(command);
        else {
            if (tableName.equals(CDadosCarregados.serverPort))
                tableName = "";
            else
                tableName += ".";
        }

        StringHolder errorStr = new StringHolder("");
        // Column order differs from runSynchronization: 0 SYNDSC is selected but not passed on, 1
        // is the type, 2 the port, 3 the server, 4 SYNTEL, 5 to 7 the timeouts, 8 baud, 9 parity,
        // 10 data bits, 11 stop bits, 12 password and 13 SYNENC.
        String recSetText = "Select SYNDSC, SYNTIP, SYNPRT, SYNSRV, SYNTEL, SYNTMO, SYNTNT, SYNTMW, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNMPW, SYNENC From ";
        String recSetText2 = tableName + "MFSYN Where SYNNUM = " + tableNumber;
        String statementList = recSetText + recSetText2;
        String parityString;

        SqliteResultSet recSet = new SqliteResultSet(CDadosCarregados.mainDb);
        if (!recSet.executeSql(statementList)) {
            CDadosCarregados.setResult(getItemErrorState(command), -403, "Error reading synchronization configuration!\r\n" + recSet.lastError, "1.443", command.code);
            recSet.freeResults();
            return;
        } else {
            // The empty-table check uses isAtEnd after moveFirst, rather than moveFirst's return
            // value, to detect a missing row.
            recSet.moveFirst();
            if (recSet.isAtEnd()) {
                CDadosCarregados.setResult(getItemErrorState(command), -404, "Synchronization configuration not found on the data base!", "1.444", command.code);
                recSet.freeResults();
                return;
            }
        }

        ConnectionPool SyncPool = new ConnectionPool();
        String synErr;

        int data = CUtil.StringToInt(recSet.getString(8));
        // Parity arrives as its stored code: "1" becomes NONE, "2" EVEN and "3" ODD. Any other
        // text is passed to queryServer unchanged.
        parityString = recSet.getString(9); // parity

        if (parityString.equals("1"))
            parityString = "NONE";
        else if (parityString.equals("2"))
            parityString = "EVEN";
        else if (parityString.equals("3"))
            parityString = "ODD";

        synErr = SyncPool.queryServer(CUtil.StringToInt(recSet.getString(1)), CUtil.StringToInt(recSet.getString(2)),
                recSet.getString(3), recSet.getString(4), CUtil.StringToInt(recSet.getString(5)),
                CUtil.StringToInt(recSet.getString(6)), CUtil.StringToInt(recSet.getString(7)),
                CUtil.decryptText(recSet.getString(12),
                        CDadosCarregados.lastHost, true), CUtil.StringToInt(recSet.getString(13)) == 1,
                data, parityString, (CUtil.StringToInt(recSet.getString(10)) == 1) ? 7 : 8,
                CUtil.StringToInt(recSet.getString(11)), "", CUtil.StringToInt(CDadosCarregados.terminalNumber), CDadosCarregados.terminalId, errorStr);

        // queryServer reports failure as a non-empty message string and success as an empty one;
        // the useful answer comes back in errorStr.
        if (!synErr.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -206, synErr, "1.445", command.code);
            recSet.freeResults();
            return;
        }

        // the returned value is split at position 8 into the two target variables
        form.SetTarget(hostAndPortVar, CUtil.leftSubstring(errorStr.value, 8), false, false, getItemVars(command));
        // For a returned value "ABCDEFGHIJ" the first variable receives "ABCDEFGH" and the second
        // receives "IJ"; a value of 8 characters or fewer leaves the second empty.
        form.SetTarget(serverAndPortVar, CUtil.substringFrom(errorStr.value, 8), false, false, getItemVars(command));

        CDadosCarregados.clearResult(getItemErrorState(command));
        recSet.freeResults();
    }

    /**
     * Shows a list dialog and blocks the calling thread until the user picks an item or cancels.
     * It returns the 1-based index of the chosen item, or 0 when cancelled.
     */
    int showChoiceDialog(ScriptCommand command) {
        final ScriptCommand lCommand = command;
        int count, i;
        String temp;

        // -1 marks a pending choice; the click and cancel listeners overwrite it from the handler
        // thread, which ends the polling loop below.
        getItemVars(command).popup.value = -1;

        temp = getItemName(command);
        count = CUtil.countOccurrences(temp, itemSeparator) + 1;

        final String[] itemList;
        final CharSequence[] iList;

        // A name with no item separator is one expression whose value lists the items separated by
        // carriage returns. Otherwise each separated part is evaluated on its own.
        if (count == 1) {
            // a single expression holding the items separated by line breaks
            temp = evaluateText(temp, getItemVars(command));
            // The array is sized for the worst case of one item per line; empty lines are skipped,
            // so count can end smaller than the array length.
            itemList = new String[CUtil.countChar(temp, '\r') + 1];
            count = 0;
            DelimitedTokenizer st = new DelimitedTokenizer(temp);
            st.setDelimiter("\r");
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp.equals("")) continue;
                itemList[count] = temp;
                count++;
            }
        } else {
            itemList = new String[count];
            count = 0;
            DelimitedTokenizer st = new DelimitedTokenizer(temp);
            st.setDelimiter(itemSeparator);
            while (st.hasMoreTokens()) {
                // Each entry may be an expression, and entries that evaluate to empty text are
                // left out of the list.
                temp = evaluateText(st.nextToken(), getItemVars(command)); // can be an expression
                if (temp.equals("")) continue;
                itemList[count] = temp;
                count++;
            }
        }

        // Copies only the filled entries, so a list like "A", "", "B" shows two items and tapping
        // "B" returns 2.
        iList = new CharSequence[count];
        for (i = 0; i < iList.length; i++)
            iList[i] = itemList[i];

        // Dialogs must be built and shown on the handler's thread; this thread then waits by
        // polling the selection.
        CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
            @Override
            public void refresh() {
                AlertDialog.Builder builder = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
                builder.setItems(iList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getItemVars(lCommand).popup.value = (which + 1);
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(true);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getItemVars(lCommand).popup.value = 0;
                    }
                });
                // When CDadosCarregados.usesTls is set, the dialog is shown without focus so its window does
                // not disturb the form's system UI state. The form's visibility flags are then
                // copied onto the dialog and focus is restored.
                if (CDadosCarregados.usesTls)
                    alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alert.show();
                if (CDadosCarregados.usesTls) {
                    alert.getWindow().getDecorView().setSystemUiVisibility(form.getWindow().getDecorView().getSystemUiVisibility());
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
        });

        // Polls every 250 ms, and has no timeout: the call returns only after a click or a cancel
        // sets the selection to 0 or more.
        while (getItemVars(command).popup.value < 0)
            CUtil.sleepMillis(250);

        return getItemVars(command).popup.value;
    }

    /**
     * Copies one file, a whole directory tree, or the files matching a wildcard. The name holds
     * the source and destination expressions separated by tokenSeparator and ends with "1" when
     * existing files may be overwritten.
     */
    boolean copyFiles(ScriptCommand command) {
        boolean overwrite;
        String source;
        int startPos, i;

        startPos = getItemName(command).indexOf(tokenSeparator, 0);
        i = getItemName(command).indexOf(tokenSeparator, startPos + 1);

        String sourceExpression = CUtil.leftSubstring(getItemName(command), startPos);
        String destExpression = CUtil.midSubstring(getItemName(command), startPos + 1, (i - startPos - 1));
        // Only the last character of the name decides overwriting, and every copy helper receives
        // its inverse as failIfExists.
        overwrite = CUtil.rightSubstring(getItemName(command), 1).equals("1");

        sourceExpression = evaluateText(sourceExpression, getItemVars(command));
        destExpression = evaluateText(destExpression, getItemVars(command));

        source = CUtil.toForwardSlashes(sourceExpression);
        destExpression = CUtil.toForwardSlashes(destExpression);

        if (source.endsWith("/")) {
            // copy all files and subdirectories below
            if (!copyDirectory(source, CUtil.toPathWithSeparator(destExpression, false), !overwrite, true, command))
                return false;
        }
        else {
            if (source.indexOf('*') >= 0) {
                // copy all files matching the base path
                if (!copyFilesMatching(source, CUtil.toPathWithSeparator(destExpression, false), !overwrite, command))
                    return false;
            }
            else {
                // copy only the requested file
                StringHolder errors = new StringHolder("");
                if (!CUtil.copyFile(source, destExpression, !overwrite, errors, form)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -501, errors.value, "1.121", command.code);
                    return false;
                }
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(command));
        return true;
    }

    /**
     * Recursively copies every file and subdirectory of sourcePath into destPath, creating
     * destPath first. It stops at the first failed file, with the error already set on the
     * command.
     */
    boolean copyDirectory(String sourcePath, String destPath, boolean failIfExists, boolean goDeep, ScriptCommand command) {
        int i;

        if (goDeep) {
            i = -1;
            do {
                i = destPath.indexOf('/', i + 1);
            }
            while (i >= 0);
        }

        if (goDeep)
            sourcePath = CUtil.toPathWithSeparator(sourcePath, false);

        // Both paths get a trailing separator so that child names can be appended directly, as
        // destPath plus the entry name.
        destPath = CUtil.toPathWithSeparator(destPath, false);

        File src = new File(sourcePath);
        File dest = new File(destPath);

        dest.mkdirs();
        dest.mkdir();

        // listFiles returns null when the source cannot be listed, so the source must name an
        // existing, readable directory.
        File[] flist = src.listFiles();

        for (i = 0; i < flist.length; i++) {
            if (flist[i].getName().equals(".")) continue;
            if (flist[i].getName().equals("..")) continue;

            if (flist[i].isDirectory()) {
                // Skips the destination itself when it lies inside the source; without this,
                // copying "/a/" into "/a/b/" would keep descending into its own copies.
                if (!flist[i].getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
                    // skip the destination directory itself
                    if (!copyDirectory(CUtil.toPathWithSeparator(flist[i].getAbsolutePath(), false),
                            CUtil.toPathWithSeparator(destPath + flist[i].getName(), false), failIfExists, true, command))
                        return false;
                }
            }
            else {
                StringHolder errors = new StringHolder("");
                if (!CUtil.copyFile(flist[i].getAbsolutePath(), (destPath + flist[i].getName()), failIfExists, errors, form)) {
                    CDadosCarregados.setResult(getItemErrorState(command), -501, "Error copying file!\r\n" + errors.value, "1.120", getItemCode(command));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies the entries of the source's parent directory whose absolute paths match the wildcard
     * pattern. Matching directories are copied recursively.
     */
    boolean copyFilesMatching(String sourcePath, String destPath, boolean failIfExists, ScriptCommand command) {
        int i;

        // get base path of sourcePath
        i = -1;
        int l = 0;
        do {
            l = i + 1;
            i = sourcePath.indexOf('/', l);
        }
        while (i != -1);

        String basePath = CUtil.leftSubstring(sourcePath, l);
        i = -1;
        do
            i = destPath.indexOf('/', i + 1);
        while (i != -1);

        destPath = CUtil.toPathWithSeparator(destPath, false);

        File dest = new File(destPath);

        dest.mkdirs();
        dest.mkdir();

        // turn the wildcard pattern into a regular expression
        sourcePath = sourcePath.replace("?", ".?");
        // "?" becomes ".?" and "*" becomes a lazy ".*?"; String.matches must match the whole
        // absolute path of an entry, not just its name.
        sourcePath = sourcePath.replace("*", ".*?");
        File[] flist = new File(basePath).listFiles();

        for (i = 0; i < flist.length; i++) {
            if (flist[i].getName().equals(".")) continue;
            if (flist[i].getName().equals("..")) continue;

            if (flist[i].getAbsolutePath().matches(sourcePath)) {
                if (flist[i].isDirectory()) {
                    // As in copyDirectory, a matching directory that is the destination itself is
                    // not copied into itself.
                    if (!flist[i].getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
                        // skip the destination directory itself
                        if (!copyDirectory(CUtil.toPathWithSeparator(flist[i].getAbsolutePath(),false),
                                CUtil.toPathWithSeparator(destPath + flist[i].getName(),false), failIfExists, true, command))
                            return false;
                    }
                }
                else {
                    StringHolder errors = new StringHolder("");
                    if (!CUtil.copyFile(flist[i].getAbsolutePath(), (destPath + flist[i].getName()), failIfExists, errors, form)) {
                        CDadosCarregados.setResult(getItemErrorState(command), -501, "Error copying file!\r\n" + errors.value, "1.123", getItemCode(command));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds a script from the fourth argument, runs it on the shared local connection, and stores
     * the result in the variable named by the third argument. The first, second and fifth
     * arguments are read but not used here.
     */
    boolean evaluateExpression(ScriptCommand command) {
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        myArgs.GetNextToken();
        myArgs.GetNextToken();
        String varName = myArgs.GetNextToken();
        String srcExpression = myArgs.GetNextToken();
        myArgs.GetNextToken();

        char ch = 6;
        int curPos, nextPos;

        // evaluate all terms delimited by char 6
        curPos = srcExpression.indexOf(ch);
        nextPos = srcExpression.indexOf(ch, curPos + 1);

        while (curPos != -1 && nextPos != -1) {
            String temp = CUtil.midSubstring(srcExpression, curPos + 1, (nextPos - curPos - 1));

            temp = evaluateSimple(temp, getItemVars(command));
            temp = CUtil.leftSubstring(srcExpression, curPos) + temp + CUtil.substringFrom(srcExpression, nextPos + 1);
            srcExpression = temp;

            curPos = srcExpression.indexOf(ch);
            nextPos = srcExpression.indexOf(ch, curPos + 1);
        }

        // replace all terms delimited by char 5 with quoted string values
        ch = 5;
        curPos = srcExpression.indexOf(ch);
        nextPos = srcExpression.indexOf(ch, curPos + 1);

        while (curPos != -1 && nextPos != -1) {
            String temp = CUtil.midSubstring(srcExpression, curPos + 1, (nextPos - curPos - 1));

            temp = evaluateText(temp, getItemVars(command));
            temp = CUtil.leftSubstring(srcExpression, curPos) + '\"' + temp + '\"' + CUtil.substringFrom(srcExpression, nextPos + 1);
            srcExpression = temp;

            curPos = srcExpression.indexOf(ch);
            nextPos = srcExpression.indexOf(ch, curPos + 1);
        }

        StringBuilder sb = new StringBuilder(srcExpression.length());

        // Splits the script into trimmed lines and keeps the last non-empty one apart, so that it
        // can be emitted once as the return statement; each line is appended only when the next
        // line is reached.
        curPos = srcExpression.indexOf("\r\n");
        String lastLine = "";
        String curLine = "";

        while (curPos >= 0) {
            sb.append("\r\n" + curLine);
            curLine = CUtil.leftSubstring(srcExpression, curPos);
            curLine = CUtil.trimSpaces(curLine);
            srcExpression = CUtil.substringFrom(srcExpression, curPos + 2);
            if (!curLine.equals(""))
                lastLine = curLine;
            curPos = srcExpression.indexOf("\r\n");
        }
        if (!srcExpression.equals("")) {
            sb.append("\r\n" + curLine);
            lastLine = CUtil.trimSpaces(srcExpression);
        }

        // The final statement gets "return " unless it already starts with it, so "x = 1" then "x
        // + 1" becomes the body "x = 1" followed by "return x + 1".
        if (CUtil.leftSubstring(lastLine, 7).equalsIgnoreCase("return ")) {
            sb.append("\r\n" + lastLine);
        } else
            sb.append("\r\nreturn " + lastLine);

        String source = sb.toString() + "\r\n";

        StringHolder result = new StringHolder("");
        StringHolder errors = new StringHolder("");
        boolean rc;

        // The local connection is shared by every caller, so scripts run on it one at a time under
        // its monitor.
        synchronized (CDadosCarregados.localConnection) {
            rc = CDadosCarregados.localConnection.evaluate(source, handler, result, errors);
        }

        if (rc) {
            // On failure the target variable keeps its old value and the command error state gets
            // code -1 with the engine's error text.
            form.SetTarget(varName, result.value, false, true, getItemVars(command));
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else
            CDadosCarregados.setResult(getItemErrorState(command), -1, errors.value, "1.2030", command.code);

        return rc;
    }

    /**
     * Shows the soft keyboard when the name evaluates to 1 and hides it otherwise; the work runs
     * on the handler thread while the caller waits.
     */
    void toggleSoftInput(final ScriptCommand command) {
        CUtil.runOnHandlerAndWait(true, handler, new Refreshable() {
            @Override
            public void refresh() {
                int showIt = CUtil.StringToInt(evaluateSimple(getItemName(command), getItemVars(command)));
                InputMethodManager imm = (InputMethodManager) form.getSystemService(Context.INPUT_METHOD_SERVICE);

                try {
                    if (showIt == 1)
                        imm.showSoftInput(form.getCurrentFocus(), 0);
                    else {
                        // Hiding needs the focused view's window token, so with no focused view
                        // nothing is hidden, yet the result is still cleared.
                        if (form.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(form.getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    CDadosCarregados.setResult(getItemErrorState(command), -1, "Error " + ((showIt == 1) ? "showing" : "hidding") + " the software based input panel!\r\n" +
                            e.getMessage(), "1.767", command.code);
                    return;
                }

                CDadosCarregados.clearResult(getItemErrorState(command));
            }
        });
    }

    /**
     * Waits up to the given timeout to enter critical section CRIT_SEC(n), where n runs from 1 to
     * 10 and is stored in CDadosCarregados.sessions at index n - 1.
     */
    void enterCriticalSection(ScriptCommand command) {
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", myArgs.GetNextToken(), ")"), getItemVars(command)));
        long timeout = CUtil.StringToLong(evaluateSimple(myArgs.GetNextToken(), getItemVars(command)));

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.882", command.code);
            return;
        }
        critSection--;  // ZERO based

        // The owner recorded is the current thread when busy is set and the handler's looper
        // thread otherwise. leaveCriticalSection must run with the same busy state, or the leave
        // names a different owner.
        if (busy) {
            if (!CDadosCarregados.sessions[critSection].enter(Thread.currentThread(), timeout)) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error entering critical section or timeout expired!", "1.883", command.code);
                return;
            }
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            if (!(CDadosCarregados.sessions[critSection].enter(handler.getLooper().getThread(), timeout))) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, "Error entering critical section or timeout expired!", "1.1741", command.code);
                return;
            }
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Leaves critical section CRIT_SEC(n); unlike enter, the whole name is the section expression,
     * and no timeout follows.
     */
    void leaveCriticalSection(ScriptCommand command) {
        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", getItemName(command), ")"), getItemVars(command)));

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.884", command.code);
            return;
        }
        critSection--;  // ZERO based

        // The owner is chosen with the same busy rule used on entry, and the result is always
        // cleared, whatever leave does for a non-owner.
        if (busy) {
            CDadosCarregados.sessions[critSection].leave(Thread.currentThread());
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.sessions[critSection].leave(handler.getLooper().getThread());
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Tries to take critical section CRIT_SEC(n) without waiting and writes "1" to the named
     * variable if it was taken, or "0" if not.
     */
    void testCriticalSection(ScriptCommand command) {
        boolean rc;
        CMyToken myArgs = new CMyToken(getItemName(command), tokenSeparator); // name is arguments string

        int critSection = CUtil.StringToInt(evaluateSimple(CUtil.extractBetween("CRIT_SEC(", myArgs.GetNextToken(), ")"), getItemVars(command)));
        String varName = myArgs.GetNextToken();

        if (critSection < 1 || critSection > 10) {
            CDadosCarregados.setResult(getItemErrorState(command), -6, "Invalid critical section ID!", "1.886", command.code);
            return;
        }
        critSection--;  // ZERO based

        if (busy)
            rc = CDadosCarregados.sessions[critSection].tryEnter(Thread.currentThread());
        else
            rc = CDadosCarregados.sessions[critSection].tryEnter(handler.getLooper().getThread());

        // A busy section is not an error: the command result is cleared either way, and only the
        // variable tells whether the section was taken.
        if (rc)
            form.SetTarget(varName, "1", true, false, getItemVars(command));
        else
            form.SetTarget(varName, "0", true, false, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

/*
 * Runs script commands that send an HTTP request or read values out of an XML string, and writes
 * the results into form variables. Each method splits the command's item name into positional
 * tokens and evaluates them against the item's variables. It then does the work and stores each
 * result with form.SetTarget. It ends by calling reportSuccess, or by calling reportError and
 * returning early. performHttpRequest either runs the request itself through an Apache HttpClient
 * or hands it to a ProjectTransfer. It then maps the XML reply onto fields with the same DOM helpers
 * the smaller XML methods use.
 */
/**
 * Holds no request state between calls: every method rebuilds its parameters from the
 * ScriptCommand it receives, so the only shared objects are the form, the handler and the flags
 * below.
 */
    //region [HTTP REQUEST COMMANDS]
    void performHttpRequest (ScriptCommand mySCMD) {

        // Tokens are consumed strictly in order, so the bare GetNextToken calls skip fields this
        // method does not read. Adding or removing any read shifts every later field.
        CMyToken httpToken = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract communication parameters from decoded text
        httpToken.GetNextToken();
        // A method value of 2 selects GET; any other value selects POST, both here and when the
        // request object is built.
        int method = CUtil.StringToInt(httpToken.GetNextToken());
        httpToken.GetNextToken();
        String address = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        int port = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));

        boolean isHTTPS = false;
        if (CUtil.leftSubstring(address, 8).equalsIgnoreCase("https://")) {
            isHTTPS = true;
            if (port == 0) port = 443;
        } else {
            if (port == 0) port = 80;
        }

        int messageType = CUtil.StringToInt(httpToken.GetNextToken());
        String userName = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        // The stored password is decrypted before variable evaluation, so the decrypted text may
        // itself contain expressions to expand.
        String password = evaluateText(CUtil.decryptText(httpToken.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(mySCMD));
        String headers = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        String body = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        String xmlMapping = httpToken.GetNextToken();
        String responseContent = httpToken.GetNextToken();
        String errorResponseContent = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        httpToken.GetNextToken();
        httpToken.GetNextToken();
        httpToken.GetNextToken();
        // The token has the form "SYN(n)". A value of zero or less runs the request directly in
        // this method, and a positive value routes it through ProjectTransfer.
        int syncOperation = CUtil.StringToInt(CUtil.extractBetween("SYN(", httpToken.GetNextToken(), ")"));
        int syncWait = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));
        String responseHeaders = httpToken.GetNextToken();
        String responseStatusCode = httpToken.GetNextToken();
        String responseStatusText = httpToken.GetNextToken();

        // Only an evaluated value of exactly 1 enables the 2xx status check after the response is
        // stored; any other value disables it.
        int integrityCheck = (CUtil.StringToLong(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD))) == 1) ? 1 : 0;
        int httpTimeout = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));
        // As with the status check, only exactly 1 selects a PinnedHttpClient in place of a
        // DefaultHttpClient with its registered schemes.
        int dontUseConnectionPool = (CUtil.StringToLong(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD))) == 1) ? 1 : 0;

        String projectName = CUtil.extractBetween("PRJ(", httpToken.GetNextToken(), ")");
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.serverPort)) {
                String projectPrefix = projectName + ".";
            }
        } else {
            getItemPrefix(mySCMD);
        }

        // Project prefix handed to the sync engine
        String syncProject = CUtil.extractBetween("PRJ(", httpToken.GetNextToken(), ")");
        String syncPrefix;
        // For example, "PRJ(sales)" gives the prefix "sales.". A project equal to
        // CDadosCarregados.serverPort gives an empty prefix, and an empty token falls back to the
        // item's own prefix.
        if (!syncProject.equals("")) {
            if (!syncProject.equals(CDadosCarregados.serverPort)) syncPrefix = syncProject + ".";
            else syncPrefix = "";
        } else {
            syncPrefix = getItemPrefix(mySCMD);
        }

        // Backslashes are turned into forward slashes before the path is opened as a PKCS12 file.
        String clientCertPath = CUtil.toForwardSlashes(evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)));
        String clientCertPassword = evaluateText(CUtil.decryptText(httpToken.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(mySCMD));

        // Colons are removed and letters upper-cased so fingerprints compare in one form. For
        // example, "ab:cd:ef" becomes "ABCDEF".
        String allowedCertificates = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)).replace(":", "").toUpperCase();
        String allowedPublicKeys = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)).replace(":", "").toUpperCase();

        // Certificate or public key pinning forces HTTPS
        if (!allowedCertificates.equals("")) isHTTPS = true;
        if (!allowedPublicKeys.equals("")) isHTTPS = true;

        String requestMethod;
        if (method == 2) {
            requestMethod = "GET";
        } else {
            requestMethod = "POST";
        }

        // Strip HTTP/HTTPS marks
        if (CUtil.leftSubstring(address, 7).equalsIgnoreCase("http://")) {
            address = CUtil.substringFrom(address, 7);
        } else if (CUtil.leftSubstring(address, 8).equalsIgnoreCase("https://")) {
            address = CUtil.substringFrom(address, 8);
        }

        // Strip URI from host
        int slashPos = address.indexOf('/');
        String host;
        String uri;
        if (slashPos < 0) {
            host = address; uri = "";
        } else {
            host = CUtil.leftSubstring(address, slashPos);
            uri = CUtil.substringFrom(address, slashPos);
        }

        // Strip trailing / from host or  leading / from URI
        if (CUtil.rightSubstring(host, 1).equals("/")) host = CUtil.leftSubstring(host, host.length() - 1);
        // A split uri always starts with the slash it was cut at. Removing it here keeps the url
        // below from getting a double slash.
        if (CUtil.leftSubstring(uri, 1).equals("/")) uri = CUtil.substringFrom(uri, 1);

        // Ensure host:port/uri format
        String url;
        // Only port 80 is left out of the url, so an https request on 443 still carries it. For
        // example, host "h", uri "svc" and port 443 give "h:443/svc".
        if (port == 80) {
            url = host + "/" + uri;
        } else {
            url = host + ":" + CUtil.intToString(port) + "/" + uri;
        }

        // Result data
        int httpStatusCode;
        String httpResponse;
        String httpStatusText;
        String httpResponseHeaders;
        String rootText;

        // Reads the port from the address's scheme, because the final scheme is chosen below.
        if (syncOperation <= 0) {
            // ASYNC HTTP REQUEST THREAD

            // Test client certificate if specified
            if (!clientCertPath.equals("")) {
                try {
                    // The client certificate is opened once here only to fail early. A missing
                    // file or wrong password reports -507 before any client or request is built.
                    KeyStore myKS = KeyStore.getInstance("PKCS12");
                    FileInputStream fis = new FileInputStream(clientCertPath);
                    try { myKS.load(fis, clientCertPassword.toCharArray()); } finally { fis.close(); }
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(mySCMD), -507, "Error loading client certificate!\r\n" + ex.getMessage(), "1.2337", mySCMD.code); return;
                }
            }

            // Format URL to final form
            if (!(CUtil.leftSubstring(url, 7).equalsIgnoreCase("http://") || (CUtil.leftSubstring(url, 8).equalsIgnoreCase("https://")))) {
                if (isHTTPS) url = "https://" + url; else url = "http://" + url;
            }

            // Create HTTP client
            HttpClient httpClient;
            // The pinned client receives the certificate and pin settings directly. The pooled
            // branch below instead attaches them to the https scheme of a DefaultHttpClient.
            if (dontUseConnectionPool != 0) {
                // Create pinned connection not using pool
                if (httpTimeout == 0) {
                    httpClient = new PinnedHttpClient(this.form, clientCertPath, clientCertPassword, allowedCertificates, allowedPublicKeys);
                } else {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    // The timeout is the socket read timeout in milliseconds. A value of 0 skips
                    // the parameters and keeps the library defaults.
                    HttpConnectionParams.setSoTimeout(httpParameters, httpTimeout);
                    httpClient = new PinnedHttpClient(form, clientCertPath, clientCertPassword, allowedCertificates, allowedPublicKeys, httpParameters);
                }
            } else {
                // Create connection using pooled connection manager

                // Create default HTTP client
                if (httpTimeout == 0) {
                    httpClient = new DefaultHttpClient();
                } else {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(httpParameters, httpTimeout);
                    httpClient = new DefaultHttpClient(httpParameters);
                }

                // Use our socket factory, if necessary
                SSLSocketFactory sslSocketFactory = null;
                if (!clientCertPath.equals("")) {
                    try {
                        KeyStore myKS = KeyStore.getInstance("PKCS12");
                        FileInputStream fis = new FileInputStream(clientCertPath);
                        try { myKS.load(fis, clientCertPassword.toCharArray()); } finally { fis.close(); }
                        sslSocketFactory = new SSLSocketFactory(myKS, clientCertPassword);
                        // Registers the client-certificate socket factory for "https" with 443 as
                        // the scheme's default port.
                        Scheme sch = new Scheme("https", sslSocketFactory, 443);
                        httpClient.getConnectionManager().getSchemeRegistry().register(sch);
                    } catch (Exception ignore) {}
                }
                if (!allowedCertificates.equals("") || !allowedPublicKeys.equals("")) {
                    // Without a client certificate, the factory already registered for https is
                    // fetched so that its hostname verifier can be wrapped with the pin check.
                    if (sslSocketFactory == null) {
                        Scheme scheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
                        sslSocketFactory = (SSLSocketFactory) scheme.getSocketFactory();
                    }
                    sslSocketFactory.setHostnameVerifier(new PinningHostnameVerifier(sslSocketFactory.getHostnameVerifier(), allowedCertificates, allowedPublicKeys));
                }
            }

            // Apply URL-encoding rules to pipes in URL
            String requestUrl = url.replace("|", "%7C");

            // Create HTTP POST/GET request
            HttpUriRequest httpRequest;
            // A malformed URL surfaces as an exception from the request constructor and is
            // reported as -1901.
            try {
                if (method == 2) {
                    httpRequest = new HttpGet(requestUrl);
                } else {
                    httpRequest = new HttpPost(requestUrl);
                }
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(mySCMD), -1901, "Error creating request!\r\n" + ex.getMessage(), "1.887", mySCMD.code);
                return;
            }

            // Add headers to request, if any
            if (!headers.equals("")) {
                // Headers are CRLF-separated "Name: value" lines. The loop stops at the first
                // empty field, so a blank line ends the list, and setHeader lets a later line
                // replace an earlier one with the same name.
                String headerLine = CUtil.fieldAtString(headers, 0, "\r\n");
                int headerIndex = 0;
                while (headerLine.equals("") == false) {
                    CharArrayBuffer hbuf = new CharArrayBuffer(headerLine.length());
                    hbuf.append(headerLine);
                    httpRequest.setHeader(new BufferedHeader(hbuf));
                    headerIndex++; headerLine = CUtil.fieldAtString(headers, headerIndex, "\r\n");
                }
            }

            // Add user-agent, if necessary
            if (CDadosCarregados.debugLog == true) {
                // A default User-Agent is added only in debug-log mode, and only when the script's
                // headers do not already contain one, matched case-insensitively.
                if (headers.toUpperCase().indexOf("USER-AGENT:") < 0) {
                    httpRequest.setHeader("User-Agent", "Kalipso");
                }
            }

            // Add authorization, if necessary
            if (!(userName.equals("") && password.equals(""))) {

                CredentialsProvider credProvider = new BasicCredentialsProvider();

                String userDomain = "";
                String userNameOnly = userName;
                // The text before the backslash becomes the user name and the text after it the
                // domain. For example, "name\DOM" gives user "name" and domain "DOM".
                // AuthScope.ANY offers these credentials to any host and realm.
                if (userName.contains("\\")) {
                    userNameOnly = CUtil.substringBefore(userName, "\\");
                    userDomain = CUtil.substringAfter(userName, "\\");
                }

                credProvider.setCredentials(AuthScope.ANY, new NTCredentials(userNameOnly, password, "", userDomain));
                ((DefaultHttpClient) httpClient).setCredentialsProvider(credProvider);
            }

            // Add body as content of HTTP POST, if necessary
            if (method != 2) {

                HttpEntity httpEntity = null;
                // Message types pick the body encoding: 2 is UTF-7, 3 is Latin, 4 is a
                // StringEntity with the library's default charset and text/plain type, 5 uses
                // stringToCharBytes, and anything else is UTF-8. The byte-array entities carry no
                // content type unless the headers supply one.
                if (messageType == 2) {
                    httpEntity = new ByteArrayEntity(CUtil.toUtf7Bytes(body));
                } else if (messageType == 3) {
                    httpEntity = new ByteArrayEntity(CUtil.toLatin1Bytes(body));
                } else if (messageType == 4) {
                    try {
                        httpEntity = new StringEntity(body);
                    } catch (UnsupportedEncodingException e) {
                        CDadosCarregados.setResult(getItemErrorState(mySCMD), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.888", mySCMD.code);
                        return;
                    }
                } else if (messageType == 5) {
                    httpEntity = new ByteArrayEntity(CUtil.stringToCharBytes(body));
                } else {
                    httpEntity = new ByteArrayEntity(CUtil.toUtf8Bytes(body));
                }
                ((HttpPost) httpRequest).setEntity(httpEntity);
            }

            try {
                // Execute request and extract response content
                HttpResponse response = httpClient.execute(httpRequest);
                // The response body is always decoded as UTF-8, whatever charset the server
                // declares.
                httpResponse = CUtil.decodeUtf8(EntityUtils.toByteArray(response.getEntity()));
                Header list[] = response.getAllHeaders();
                // The header text starts with the status line, followed by each response header on
                // its own CRLF-separated line.
                httpResponseHeaders = response.getStatusLine().toString();
                for (int headerIndex = 0; headerIndex < list.length; headerIndex++) {
                    httpResponseHeaders += "\r\n" + list[headerIndex].toString();
                }
                httpStatusCode = response.getStatusLine().getStatusCode();
                httpStatusText = response.getStatusLine().getReasonPhrase();
                rootText = "";
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(mySCMD), -1903, "Error executing request!\r\n" + CUtil.exceptionText(ex), "1.889", mySCMD.code); return;
            } catch (Error ex) {
                CDadosCarregados.setResult(getItemErrorState(mySCMD), -1903, "Error executing request!\r\n" + ex.getMessage(), "1.890", mySCMD.code); return;
            }

        } else {
            // SYNC HTTP REQUEST THREAD

            // Strip HTTP/HTTPS marks
            String syncHost = host;
            // The scheme is stripped once more so that ProjectTransfer receives a bare host. The scheme
            // choice travels separately as isHTTPS.
            if (CUtil.leftSubstring(host, 7).equalsIgnoreCase("http://")) {
                syncHost = CUtil.substringFrom(host, 7);
            } else if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
                syncHost = CUtil.substringFrom(host, 8);
            }

            ProjectTransfer myQ = new ProjectTransfer(this.form, this.handler);

            // Initialize sync thread flags
            myQ.syncNumber = CUtil.intToString(syncOperation);
            if (syncWait == 1) {
                // ProjectTransfer is told to wait for the answer only when syncWait evaluates to
                // exactly 1.
                myQ.cancelled = true;
            } else {
                myQ.cancelled = false;
            }

            // Send synchronized request
            StringHolder outContent = new StringHolder("");
            StringHolder outHeaders = new StringHolder("");
            IntHolder outStatusCode = new IntHolder(0);
            StringHolder outStatusText = new StringHolder("");
            rootText = "";
            if (myQ.sendUpdateCommand(syncHost, uri, port, userName, password, requestMethod, headers, body, 1, isHTTPS, httpTimeout, outContent, outHeaders, outStatusCode, outStatusText, syncPrefix)) {
                httpResponse = outContent.value;
                httpResponseHeaders = outHeaders.value;
                httpStatusCode = outStatusCode.value;
                httpStatusText = outStatusText.value;
            } else {
                // A failure reports the engine's own error number and text, with its error data
                // appended after "1.892;".
                CDadosCarregados.setResult(getItemErrorState(mySCMD), myQ.errorCode, myQ.errorMessage, "1.892;" + myQ.errorLocation , mySCMD.code); return;
            }
        }

        // If we get here, service DID respond; extract response content to target variable
        this.form.SetTarget(responseContent, httpResponse, true, true, getItemVars(mySCMD));
        this.form.SetTarget(responseHeaders, httpResponseHeaders, true, true, getItemVars(mySCMD));
        this.form.SetTarget(responseStatusCode, CUtil.intToString(httpStatusCode), true, false, getItemVars(mySCMD));
        this.form.SetTarget(responseStatusText, httpStatusText, true, true, getItemVars(mySCMD));

        // If request failed and we are to stop on error, do that now
        if (integrityCheck != 0) {
            // Only statuses 200 to 299 pass. For example, a 404 reply is reported as -1904 with
            // "404: " followed by the reason phrase.
            if (httpStatusCode < 200 || httpStatusCode > 299) {
                CDadosCarregados.setResult(getItemErrorState(mySCMD), -1904, "Server answered with an error!\r\n" + CUtil.intToString(httpStatusCode) + ": " + httpStatusText, "1.1747", mySCMD.code); return;
            }
        }

        // Evaluate mapping for response content, if any
        if (!xmlMapping.equals("")) {

            // Load XML document into a DOM structure
            StringHolder parseError = new StringHolder("");
            // The mapping is applied only to a body that parses as XML. A parse failure reports
            // -1001 with the parser's message and maps nothing.
            Document document = CUtil.parseXmlDocument(httpResponse, parseError);
            if (document == null) {
                CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.1742", mySCMD.code);
                return;
            }

            // Load root element
            Element rootElement = document.getDocumentElement();

            int childCount;
            // Methods 2 and 3 skip the SOAP envelope search and always go on to the mapping. For
            // other methods, the search descends through first child elements until it reaches a
            // tag named Envelope or an element with no child elements.
            if (method == 2 || method == 3) {
                // No SOAP envelope is searched for on these methods
                childCount = 1;
            } else {
                // Find starting point on SOAP (requires Envelope tag)
                String tagName = CUtil.elementTagName(rootElement, true);
                while (!tagName.equalsIgnoreCase("Envelope") && CUtil.childElementCount(rootElement) != 0) {
                    rootElement = CUtil.firstChildElement(rootElement);
                    tagName = CUtil.elementTagName(rootElement, true);
                }

                // Take node list from root child
                childCount = rootElement.getChildNodes().getLength();
            }

            // Proceed if response element is valid
            if (childCount > 0) {

                // Search for listed locations
                CMyToken myC1 = new CMyToken(xmlMapping, itemSeparator);
                // Each entry names an element path, a target field and a text flag. Entries are
                // handled independently, so one path that is not found only sends the default text
                // to its own field.
                while (myC1.HasTokens() == true) {
                    // Take next location (element path, target field and text flag)
                    CMyToken myC2 = new CMyToken(myC1.GetNextToken(), pairSeparator);
                    String elementIdentifier = myC2.GetNextToken();
                    String targetField = myC2.GetNextToken();
                    int textFlag = CUtil.StringToInt(myC2.GetNextToken());

                    // Locate node requested (traverses iterated child nodes if necessary)
                    Element element = rootElement;
                    boolean useInitNode = true;
                    // Path steps are comma-separated, each in the form "KIND(name);n". For
                    // example, "WS_PARN(Item);2" looks for the child named Item with zero-based
                    // index 1.
                    CMyToken myC3 = new CMyToken(elementIdentifier, ",");
                    while (myC3.HasTokens() == true) {
                        String step = myC3.GetNextToken();
                        // rootText keeps the last step read, which decides below how the found
                        // element is turned into text.
                        rootText = CUtil.substringBefore(step, ";");
                        int index = CUtil.StringToInt(CUtil.substringAfter(step, ";")) - 1;

                        // An attribute step ends the walk, leaving the element reached so far as
                        // the element whose attribute is read.
                        if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_ATTN")) break;
                        String t;
                        // WS_PARNC must be tested before WS_PARN, because "WS_PARN" is a prefix of
                        // "WS_PARNC" and would also match it.
                        if (CUtil.leftSubstring(rootText, 8).equalsIgnoreCase("WS_PARNC")) {
                            t = CUtil.extractBetween("WS_PARNC(", rootText, ")");
                        } else if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_PARN")) {
                            t = CUtil.extractBetween("WS_PARN(", rootText, ")");
                        } else break;

                        // On methods 2 and 3 the first step may name the root element itself
                        if (useInitNode == true && (method == 2 || method == 3)) {
                            // If the first step names the root element itself, the walk stays on
                            // the root instead of searching its children for that name.
                            if (!t.equals(CUtil.elementTagName(element, true))) {
                                element = CUtil.findChildElement(element, index, t, true, false);
                            }
                            useInitNode = false;
                        } else {
                            useInitNode = false;
                            element = CUtil.findChildElement(element, index, t, true, false);
                        }

                        // A step that finds nothing stops the walk, and the null element sends the
                        // default text to the field.
                        if (element == null) break;

                    }

                    // Extract content from selected node
                    if (element == null) {
                        // For elements not found, pass supplied default string
                        this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                    } else {
                        // The kind of the last step picks the output: WS_ATTN gives an attribute
                        // value, WS_PARNC uses elementText, and WS_PARN uses elementToString. An
                        // unrecognised step gives the default text.
                        if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_ATTN")) {
                            Attr attribute = CUtil.findAttribute(element, CUtil.extractBetween("WS_ATTN(", rootText, ")"));
                            if (attribute == null) {
                                this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                            } else {
                                this.form.SetTarget(targetField, CUtil.attributeValue(attribute), true, textFlag == 1, getItemVars(mySCMD));
                            }
                        } else if (CUtil.leftSubstring(rootText, 8).equalsIgnoreCase("WS_PARNC")) {
                            this.form.SetTarget(targetField, CUtil.elementText(element), true, textFlag == 1, getItemVars(mySCMD));

                        } else if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_PARN")) {
                            this.form.SetTarget(targetField, CUtil.elementToString(element), true, textFlag == 1, getItemVars(mySCMD));
                        } else {
                            this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                        }
                    }
                }
            }
        }
        // Success is reported even when some mapped fields received the default text.
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }
    //endregion

    //region [UTILITIES]
    void readXmlElementValue (ScriptCommand mySCMD) {
        // Tokens in order are: XML text, element name, one-based index, case flag, sub-element
        // flag, target field and output mode.
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String elementIdentifier = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        int elementIndex = CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD)));
        boolean caseSensitive = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        boolean searchSubElements = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        String dataField = myC1.GetNextToken();
        // Only an output mode of 2 stores the element's text; any other value stores the element
        // serialised by elementToString.
        boolean asXMLText = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 2);

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.893", mySCMD.code);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.894", mySCMD.code);
            return;
        }

        // Locate given element
        Element element = CUtil.findChildElement(rootElement, elementIndex - 1, elementIdentifier, caseSensitive, searchSubElements);
        if (element == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1003, "Element not found!", "1.895", mySCMD.code);
            return;
        }

        // Extract data to variable
        String t;
        if (asXMLText == true) {
            t = CUtil.elementText(element);
        } else {
            t = CUtil.elementToString(element);
        }
        this.form.SetTarget(dataField, t, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }

    void getXmlChildValues (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        boolean returnFullTag = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        String dataField = myC1.GetNextToken();
        String countField = myC1.GetNextToken();
        // Control-character escapes in the separator are expanded first, and an empty result falls
        // back to a carriage return.
        String separator = CUtil.unescapeControlChars(evaluateText(myC1.GetNextToken(), getItemVars(mySCMD)));
        if (separator.equals("")) separator = "\r";

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.896", mySCMD.code);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.897", mySCMD.code);
            return;
        }

        // Grab number of children on this node
        int childCount = CUtil.childElementCount(rootElement);

        // If node has sub-nodes, extract children element names
        String result;
        if (childCount > 0) {
            NodeList list = rootElement.getChildNodes();
            result = "";
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Element.ELEMENT_NODE) {
                    // Names are joined with the separator and no leading separator. For example,
                    // children a, b and c with separator "," give "a,b,c".
                    if (result.equals("")) {
                        result = CUtil.elementTagName((Element) list.item(i), returnFullTag);
                    } else {
                        result += separator + CUtil.elementTagName((Element) list.item(i), returnFullTag);
                    }
                }
            }
        } else {
            result = "";
        }

        // Update result fields
        this.form.SetTarget(dataField, result, true, true, getItemVars(mySCMD));
        this.form.SetTarget(countField, CUtil.intToString(childCount), true, false, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }

    void getXmlAttributeValue (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        // The attribute is looked up only on the root element. A missing attribute reports -1004
        // and leaves the field unchanged.
        String attributeName = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.898", mySCMD.code);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.899", mySCMD.code);
            return;
        }

        // Extract attribute
        Attr attribute = CUtil.findAttribute(rootElement, attributeName);
        if (attribute == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1004, "Attribute not found!", "1.900", mySCMD.code);
            return;
        }
        String s = CUtil.attributeValue(attribute);

        // Update result field
        this.form.SetTarget(dataField, s, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }

    void getXmlElementText (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.901", mySCMD.code);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.902", mySCMD.code);
            return;
        }

        // Get root element's text
        String s = CUtil.elementText(rootElement);

        // Update result field
        this.form.SetTarget(dataField, s, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }

    void getXmlAttributeList (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();
        String countField = myC1.GetNextToken();
        // As in getXmlChildValues, an empty separator becomes a carriage return after escapes are
        // expanded.
        String separator = CUtil.unescapeControlChars(evaluateText(myC1.GetNextToken(), getItemVars(mySCMD)));
        if (separator.equals("")) separator = "\r";

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1001, parseError.value, "1.903", mySCMD.code);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.setResult(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.904", mySCMD.code);
            return;
        }

        // Grab attributes on root node
        int attributeCount = rootElement.getAttributes().getLength();

        // Generate attribute list on root node
        String result;
        if (attributeCount > 0) {

            NamedNodeMap list = rootElement.getAttributes();
            result = "";
            for (int i = 0; i < attributeCount; i++) {
                // Names are joined without a leading separator. For example, attributes id and
                // type with separator ";" give "id;type" and a count of 2.
                if (result.equals("")) {
                    result = CUtil.attributeName((Attr) list.item(i));
                } else {
                    result += separator + CUtil.attributeName((Attr) list.item(i));
                }
            }

        } else {
            result = "";
        }

        // Update result fields
        this.form.SetTarget(dataField, result, true, true, getItemVars(mySCMD));
        this.form.SetTarget(countField, CUtil.intToString(attributeCount), true, false, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.clearResult(getItemErrorState(mySCMD));
    }
    //endregion

    /**
     * Recursive method which imports the contents of an XML document into a database table.
     * Child rows may run the import of another script item, which either writes its own rows
     * or appends its columns and values to the current row.
     *
     * @param scripts              list of script items
     * @param index                index of the item to run
     * @param numberOfScripts      the highest valid index within the list of script items
     * @param documentPathElements current element at each nesting level
     * @param level                nesting level, 0 for the outermost import
     * @param useAuthQuery         true to quote table and column names
     * @param concatenatedFields   receives the column list when no destination table is given, or null
     * @param concatenatedValues   receives the value list when no destination table is given, or null
     * @return true for success, or false for an error; the error is stored in the item's error state
     */
    boolean importXmlToTable(ScriptCommand []scripts,int index,int numberOfScripts,org.w3c.dom.Element []documentPathElements,int level,boolean useAuthQuery,StringHolder concatenatedFields,StringHolder concatenatedValues)
    {
      // Read the item's arguments
      CMyToken zToken=new CMyToken(getItemName(scripts[index]),CommandSender.tokenSeparator);
      int nSourceType=CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index]))); // 1=file, otherwise XML data
      String zSourceData=evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]));  // File name, or XML data
      String zDestination=CUtil.extractBetween("TBL(",zToken.GetNextToken(),")"); // Destination table, empty when only concatenating
      boolean bCaseSensitive=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1); // 1=case sensitive, default=not
      String zParentPath=zToken.GetNextToken(); // Path to the parent element
      String zPath=evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]));  // Path of the elements to import
      String zColumns=zToken.GetNextToken();  // Attribute columns: name, type, value kind, destination, precision and format
      String zDecimalSymbol=CUtil.unescapeControlChars(evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]))); // Decimal separator
      boolean bErrorAbort=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1);  // 1=abort on error, 0=continue on error and collect all error messages into result text
      boolean bTrim=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1);  // 1=trim text data, 0=no
      boolean bReplace=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1); // 0=insert 1=insert or replace
      String zAttributes=zToken.GetNextToken();
      String zDefaults=zToken.GetNextToken();

      if(level>=10)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Too many sublevels in export structure!\r\n","1.1498",scripts[index].code);
        return(false);
      }

      // Obtain XML source
      String zDocumentData=null;
      if(level>0)
        zDocumentData=CUtil.elementText(documentPathElements[level]);
      else
      {
        if(nSourceType==1) // File
        {
          String zFileName=CUtil.toForwardSlashes(zSourceData);
          int nSize=(int)CUtil.fileLength(zFileName);  // Byte length of the file

          int nEncoding=2;  // ANSI
          if(CUtil.isUtf16File(zFileName))
            nEncoding=1;    // UTF16
          else if(CUtil.isUtf8File(zFileName))
            nEncoding=3;    // UTF8

          if(nEncoding==1) // UTF16
          {
            int nLength=(nSize/2-1);  // Without byte-order marker
            char []zBuffer=new char[nLength];
            if(nLength>0)
            {
              try
              {
                RandomAccessFile rFile=new RandomAccessFile(zFileName,"r");
                rFile.skipBytes(2); // Skip byte-order marker
                for(int xLoop=0;xLoop<nLength;xLoop++)
                {
                  char z=rFile.readChar();
                  zBuffer[xLoop]=(char)CUtil.swapCharBytes(z);
                }
                rFile.close();
              }
              catch(Exception e)
              {
                // error reading file
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1500",scripts[index].code);
                return(false);
              }
              zDocumentData=String.valueOf(zBuffer);
            }
            else
              zDocumentData="";
          }
          else if(nEncoding==3) // UTF8
          {
            int nLength=(nSize-3);  // Without byte-order marker
            byte []zBuffer=new byte[nLength];
            try
            {
              RandomAccessFile rFile=new RandomAccessFile(zFileName,"r");
              rFile.skipBytes(3);             // Skip byte-order marker
              rFile.read(zBuffer,0,nLength);
              rFile.close();
            }
            catch(Exception e)
            {
              // error reading file
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1980",scripts[index].code);
              return(false);
            }
            zDocumentData=CUtil.decodeUtf8(zBuffer);
          }
          else // ANSI
          {
            byte []zBuffer=new byte[nSize];
            try
            {
              FileInputStream rFile=new FileInputStream(zFileName);
              rFile.read(zBuffer,0,nSize);
              rFile.close();
            }
            catch(Exception e)
            {
              // error reading file
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1501",scripts[index].code);
              return(false);
            }
            zDocumentData=CUtil.bytesToCharsPrefix(zBuffer,nSize);
          }
        }
        else    // Data has been passed by memory variable
          zDocumentData=evaluateText(zSourceData,getItemVars(scripts[index]));
      }

      // Create database connection
      DatabaseConnection database=new DatabaseConnection();
      if(!database.loadConfigByTable(getItemPrefix(scripts[index]),"",zDestination,true))
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),database.errorCode,database.errorMessage,"1.1502",scripts[index].code);
        return(false);
      }

      if(!zDestination.equals(""))
      {
        if(database.local && level==0)
        {
          if(!database.beginTransaction("K_INTERNAL_XMLImportToTable"))
          {
            CDadosCarregados.setResult(getItemErrorState(scripts[index]),-105,"Error begining transaction!\r\n"+database.errorMessage,"1.1507",scripts[index].code);
            database.close();
            return(false);
          }
        }

        useAuthQuery=database.useAuthQuery; // Quote names as the connection requires
      }

      zDocumentData=CUtil.normalizeXml(zDocumentData);

      // Compile XML document
      StringHolder zError=new StringHolder("");
      Document document=CUtil.parseXmlDocument(zDocumentData,zError);
      if(document==null)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1001,zError.value,"1.1508",scripts[index].code);
        if(database.local && level==0)
          database.commitTransaction("K_INTERNAL_XMLImportToTable");
        database.close();
        return(false);
      }

      // Obtain root element
      Element root=document.getDocumentElement();
      if(root==null)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1002,"Error loading root element from XML structure!","1.1509",scripts[index].code);
        if(database.local && level==0)
          database.commitTransaction("K_INTERNAL_XMLImportToTable");
        database.close();
        return(false);
      }

      String zRecordSeparator=String.valueOf('\u0004');
      String zColumnSeparator=String.valueOf('\u0005');
      String zAttributeSeparator=String.valueOf('\u0007');

      // Descend to the parent element
      if(!zParentPath.equals(""))
      {
        CMyToken zNodes2=new CMyToken(zParentPath,zRecordSeparator);
        while(zNodes2.HasTokens())
        {
          String zTemp2=evaluateText(zNodes2.GetNextToken(),getItemVars(scripts[index]));

          if(!zTemp2.equals(""))
          {
            root=CUtil.findChildElement(root,0,zTemp2,bCaseSensitive,false);
            if(root==null)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1003,"Parent element \""+zTemp2+"\"not found!","1.1510",scripts[index].code);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }
          }
        }
      }

      // Count fields
      int m_nFields=CUtil.countOccurrences(zColumns,zRecordSeparator)+1;

      // Allocate fields
      String []m_zFieldNames=new String[m_nFields];
      int []m_nFieldTypes=new int[m_nFields];
      int []m_nFieldSources=new int[m_nFields];
      String []m_zFieldDestinations=new String[m_nFields];
      int []m_nFieldPrecision=new int[m_nFields];
      String []m_zFieldFormat=new String[m_nFields];

      // Parse fields
      CMyToken zTokens=new CMyToken(zColumns,zRecordSeparator);
      int nColumns=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_zFieldNames[nColumns]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));
          m_nFieldTypes[nColumns]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nFieldSources[nColumns]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zFieldDestinations[nColumns]=zTemp.GetNextToken();
          m_nFieldPrecision[nColumns]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zFieldFormat[nColumns]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          nColumns++;
          continue;
        }
        break;
      }

      // Count children
      int m_nChildren=CUtil.countOccurrences(zAttributes,zRecordSeparator)+1;

      // Allocate children
      int []m_nChildSources=new int[m_nChildren];
      String []m_zChildPaths=new String[m_nChildren];
      int []m_nChildAttributes=new int[m_nChildren];
      int []m_nChildTypes=new int[m_nChildren];
      int []m_nChildRoles=new int[m_nChildren];
      String []m_zChildClabel=new String[m_nChildren];
      int []m_nChildPrecision=new int[m_nChildren];
      String []m_zChildFormat=new String[m_nChildren];

      // Parse children
      zTokens=new CMyToken(zAttributes,zRecordSeparator);
      int nChildren=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_nChildSources[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zChildPaths[nChildren]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));
          m_nChildAttributes[nChildren]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_nChildTypes[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nChildRoles[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zChildClabel[nChildren]=zTemp.GetNextToken();
          m_nChildPrecision[nChildren]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zChildFormat[nChildren]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          if(m_nChildAttributes[nChildren]>0)
            m_nChildAttributes[nChildren]--;

          nChildren++;
          continue;
        }
        break;
      }

      // Count defaults
      int m_nDefaults=CUtil.countOccurrences(zDefaults,zRecordSeparator)+1;

      // Allocate defaults
      int []m_nDefaultSources=new int[m_nDefaults];
      int []m_nDefaultLevels=new int[m_nDefaults];
      String []m_zDefaultPaths=new String[m_nDefaults];
      int []m_nDefaultAttributes=new int[m_nDefaults];
      int []m_nDefaultTypes=new int[m_nDefaults];
      int []m_nDefaultRoles=new int[m_nDefaults];
      String []m_zDefaultClabel=new String[m_nDefaults];
      int []m_nDefaultPrecision=new int[m_nDefaults];
      String []m_zDefaultFormat=new String[m_nDefaults];

      // Parse defaults
      zTokens=new CMyToken(zDefaults,zRecordSeparator);
      int nDefaults=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_nDefaultSources[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nDefaultLevels[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken())-1;  // Parse 1-based table index as 0-based
          m_zDefaultPaths[nDefaults]=zTemp.GetNextToken();
          m_nDefaultAttributes[nDefaults]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_nDefaultTypes[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nDefaultRoles[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zDefaultClabel[nDefaults]=zTemp.GetNextToken();
          m_nDefaultPrecision[nDefaults]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zDefaultFormat[nDefaults]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          if(m_nDefaultAttributes[nDefaults]>0)
            m_nDefaultAttributes[nDefaults]--;

          nDefaults++;
          continue;
        }
        break;
      }

      // Declare variables for execution
      int nErrorResult=0;
      String zErrorString="";
      String zSql2="";

      // Iterate elements
      IntHolder nDepth=new IntHolder(0);
      IntHolder nSegments=new IntHolder(0);
      String zExpression2="";
      int xLoop=0;
      Element start=(zPath.equals("")?root:CUtil.findElementByPath(root,0,zPath,bCaseSensitive,false,nDepth,nSegments));
      String zValue2="",zColumn2="";
      String zColumnList2="",zValueList2="";
      for(;start!=null;)
      {
        documentPathElements[level]=start;

        // If no destination has been specified (concatenating fields and values) then skip creating SQL
        if(!zDestination.equals(""))
        {
          // Start constructing SQL statement
          if(database.local && database.connectionType!=CDadosCarregados.DatabaseType.SQLITE)
          {
            if(useAuthQuery)
            {
              if(bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+"\""+zDestination+"\"(M_SYN,";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+"\""+zDestination+"\"(M_SYN,";
            }
            else
            {
              if(bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+zDestination+"(M_SYN,";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+zDestination+"(M_SYN,";
            }

            zValueList2="Values('N',";
          }
          else
          {
            if(useAuthQuery)
            {
              if(database.local && bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+"\""+zDestination+"\"(";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+"\""+zDestination+"\"(";
            }
            else
            {
              if(database.local && bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+zDestination+"(";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+zDestination+"(";
            }

            zValueList2="Values(";
          }
        }
        else
        {
          zColumnList2="";
          zValueList2="";
        }

        // Read table fields
        for(int xLoop2=0;xLoop2<nColumns;xLoop2++)
        {
          if(m_zFieldNames[xLoop2].equals(""))
          {
            zValue2="";
            continue;
          }

          // Skip empty column destination
          zColumn2=CUtil.extractBetween("COL(",m_zFieldDestinations[xLoop2],")");
          if(zColumn2.equals(""))
          {
            zValue2="";
            continue;
          }

          Attr attr=CUtil.findAttribute(start,m_zFieldNames[xLoop2]);
          String zFieldData=(attr!=null)?CUtil.attributeValue(attr):"";

          if(m_nFieldTypes[xLoop2]==1)  // Text
          {
            if(bTrim)
              zFieldData=CUtil.trimSpaces(zFieldData);

            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);  // Limit text length
          }
          else if(m_nFieldTypes[xLoop2]==2)  // Number
          {
            if(zFieldData.equals(""))
              zFieldData="0";
            else if(!zDecimalSymbol.equals(""))
              zFieldData=zFieldData.replace(zDecimalSymbol,".");
          }
          else if(m_nFieldTypes[xLoop2]==3)  // Date
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseDateByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }
          else if(m_nFieldTypes[xLoop2]==4)  // Time
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseTimeByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }
          else if(m_nFieldTypes[xLoop2]==5)  // Date/Time
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseDateTimeByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }

          // Quote data
          zValue2=zFieldData.replace("'","''");

          // Append value to column and value list
          if(useAuthQuery)
            zColumnList2=zColumnList2+"\""+zColumn2+"\",";
          else
            zColumnList2=zColumnList2+zColumn2+",";

          if(m_nFieldSources[xLoop2]==2||m_nFieldSources[xLoop2]==3) // Unquoted value
            zValueList2=zValueList2+numericLiteral(zValue2)+",";
          else    // Text
            zValueList2=zValueList2+"'"+zValue2+"',";
        }

        // Read child elements
        Element childNode=null;
        for(int xLoop2=0;xLoop2<nChildren;xLoop2++)
        {
          if(m_nChildSources[xLoop2]==1) // Element text
          {
            childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode==null)
              zValue2="";
            else
            {
              zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
              if(zColumn2.equals(""))
                zValue2="";
              else
                zValue2=CUtil.elementText(childNode);
            }
          }
          else if(m_nChildSources[xLoop2]==2)   // Attribute of the last child element
          {
            if(childNode==null)
              zValue2="";
            else
            {
              zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
              if(zColumn2.equals(""))
                zValue2="";
              else
              {
                Attr attr=CUtil.findAttribute(childNode,m_zChildPaths[xLoop2]);
                zValue2=(attr!=null)?CUtil.attributeValue(attr):"";
              }
            }
          }
          else if(m_nChildSources[xLoop2]==3)   // Row imported by another item
          {
            if(m_zChildPaths[xLoop2].equals(""))
              childNode=start;
            else
              childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode!=null)
            {
              int nChildLevel=level+1;
              documentPathElements[nChildLevel]=childNode;

              int nAction=CUtil.StringToInt(m_zChildClabel[xLoop2])-1;
              if(nAction<0||nAction>numberOfScripts)
              {
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing action!\r\nAction index "+zValue2+" out of bounds."+zErrorString,"1.1511",scripts[index].code);
                if(database.local && level==0)  // Don't execute recursive transactions
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              if(!importXmlToTable(scripts,nAction,numberOfScripts,documentPathElements,nChildLevel,useAuthQuery,null,null))
              {
                if(database.local && level==0) // Don't execute recursive transactions
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }
            }
          }
          else if(m_nChildSources[xLoop2]==4)   // Row concatenation
          {
            childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode!=null)
            {
              int nChildLevel=level+1;
              documentPathElements[nChildLevel]=childNode;

              int nAction=CUtil.StringToInt(m_zChildClabel[xLoop2])-1;
              if(nAction<0||nAction>numberOfScripts)
              {
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing action!\r\nAction index "+zValue2+" out of bounds."+zErrorString,"1.1516",scripts[index].code);
                if(database.local && level==0)
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              StringHolder sFields=new StringHolder(zColumnList2);
              StringHolder sValues=new StringHolder(zValueList2);
              if(!importXmlToTable(scripts,nAction,numberOfScripts,documentPathElements,nChildLevel,useAuthQuery,sFields,sValues))
              {
                if(database.local && level==0)
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              zColumnList2=sFields.value;
              zValueList2=sValues.value;
            }
          }
          else if(m_nChildSources[xLoop2]==5)   // Text of the current element
          {
            zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
            if(start!=null)
              zValue2=CUtil.elementText(start);
            else
              zValue2="";
          }

          if((m_nChildSources[xLoop2]==1||m_nChildSources[xLoop2]==2||m_nChildSources[xLoop2]==5)&&!zColumn2.equals(""))
          {
            // Format data
            if(m_nChildTypes[xLoop2]==1)  // Text
            {
              if(bTrim)
                zValue2=CUtil.trimSpaces(zValue2);

              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);  // Limit text length
            }
            else if(m_nChildTypes[xLoop2]==2)   // Number
            {
              if(zValue2.equals(""))
                zValue2="0";
              else if(!zDecimalSymbol.equals(""))
                zValue2=zValue2.replace(zDecimalSymbol,".");
            }
            else if(m_nChildTypes[xLoop2]==3)  // Date
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }
            else if(m_nChildTypes[xLoop2]==4)  // Time
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseTimeByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }
            else if(m_nChildTypes[xLoop2]==5)  // Date/Time
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateTimeByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }

            // Quote data
            zValue2=zValue2.replace("'","''");

            // Append value to column and value list
            if(useAuthQuery)
              zColumnList2=zColumnList2+"\""+zColumn2+"\",";
            else
              zColumnList2=zColumnList2+zColumn2+",";

            if(m_nChildRoles[xLoop2]==2||m_nChildRoles[xLoop2]==3)
              zValueList2=zValueList2+numericLiteral(zValue2)+",";
            else
              zValueList2=zValueList2+"'"+zValue2+"',";
          }
        }

        // Read defaults
        for(int xLoop2=0;xLoop2<nDefaults;xLoop2++)
        {
          // Obtain expression data
          if(m_nDefaultSources[xLoop2]==1)  // Expression
          {
            if(m_nDefaultTypes[xLoop2]==2)
              zValue2=evaluateSimple(m_zDefaultPaths[xLoop2],getItemVars(scripts[index]));
            else
              zValue2=evaluateText(m_zDefaultPaths[xLoop2],getItemVars(scripts[index]));
          }
          else if(m_nDefaultSources[xLoop2]==2)  // Element path
          {
            if(m_nDefaultLevels[xLoop2]<0||m_nDefaultLevels[xLoop2]>level)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing default element!\r\nTable index "+CUtil.intToString(m_nDefaultLevels[xLoop2])+" out of bounds."+zErrorString,"1.1517",scripts[index].code);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }

            // Walk the path from the element of the referenced level
            Element defaultNode=documentPathElements[m_nDefaultLevels[xLoop2]];
            int nRepeat=m_nDefaultAttributes[xLoop2];
            CMyToken zToken2=new CMyToken(m_zDefaultPaths[xLoop2],zAttributeSeparator);
            while(zToken2.HasTokens())
            {
              String z=zToken2.GetNextToken();

              // Path part with periods: follow each dotted name
              if(z.indexOf('.')>=0)
              {
                DelimitedTokenizer zToken3=new DelimitedTokenizer(z);
                zToken3.setDelimiter(".");
                zToken3.blockStart="\"";
                zToken3.blockEnd="\"";

                String zTemp3=evaluateText(zToken3.nextToken(),getItemVars(scripts[index]));
                while(!zTemp3.equals(""))
                {
                  defaultNode=CUtil.findChildElement(defaultNode,nRepeat,zTemp3,bCaseSensitive,false);
                  if(defaultNode==null)
                    break;

                  zTemp3=evaluateText(zToken3.nextToken(),getItemVars(scripts[index]));
                }

                if(defaultNode==null)
                  break;
              }
              else
              {
                String zTemp3=evaluateText(z,getItemVars(scripts[index]));
                if(!zTemp3.equals(""))
                {
                  defaultNode=CUtil.findChildElement(defaultNode,nRepeat,zTemp3,bCaseSensitive,false);
                  if(defaultNode==null)
                    break;
                }
              }

              nRepeat=0;
            }

            // If element found with specified name, get text node
            if(defaultNode!=null)
              zValue2=CUtil.elementText(defaultNode);
            else
              zValue2="";
          }

          // Output value to column and value list
          zColumn2=CUtil.extractBetween("COL(",m_zDefaultClabel[xLoop2],")");
          if(!zColumn2.equals(""))
          {
            // Format data
            if(m_nDefaultTypes[xLoop2]==1)  // Text
            {
              if(bTrim)
                zValue2=CUtil.trimSpaces(zValue2);

              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);  // Limit text length
            }
            else if(m_nDefaultTypes[xLoop2]==2)   // Number
            {
              if(zValue2.equals(""))
                zValue2="0";
              else if(!zDecimalSymbol.equals(""))
                zValue2=zValue2.replace(zDecimalSymbol,".");
            }
            else if(m_nDefaultTypes[xLoop2]==3)  // Date
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }
            else if(m_nDefaultTypes[xLoop2]==4)  // Time
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseTimeByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }
            else if(m_nDefaultTypes[xLoop2]==5)  // Date/Time
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateTimeByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }

            // Quote data
            zValue2=zValue2.replace("'","''");

            // Append value to column and value list
            if(useAuthQuery)
              zColumnList2=zColumnList2+"\""+zColumn2+"\",";
            else
              zColumnList2=zColumnList2+zColumn2+",";

            if(m_nDefaultRoles[xLoop2]==2||m_nDefaultRoles[xLoop2]==3)  // Unquoted value
              zValueList2=zValueList2+(m_nDefaultSources[xLoop2]==1?zValue2:numericLiteral(zValue2))+",";
            else
              zValueList2=zValueList2+"'"+zValue2+"',";
          }
        }

        if(!zDestination.equals(""))
        {
          // Complete SQL statement
          zSql2=CUtil.leftSubstring(zColumnList2,zColumnList2.length()-1)+") "+CUtil.leftSubstring(zValueList2,zValueList2.length()-1)+")";

          // Execute insert statement
          if(!database.execute(zSql2))
          {
            if(bErrorAbort)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),database.errorCode,"Error inserting record into database!\r\n"+database.errorMessage+"\r\n"+zSql2,"1.1518",scripts[index].code);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }

            // Collect the error and continue
            nErrorResult=database.errorCode;
            zErrorString=zErrorString+"Error inserting record into database!\r\n"+database.errorMessage+"\r\n"+zSql2+"\r\n\r\n";
            zExpression2="1.1519";
          }
        }
        else
        {
          // Append value lists for the calling import
          if(concatenatedFields!=null)
            concatenatedFields.value+=zColumnList2;
          if(concatenatedValues!=null)
            concatenatedValues.value+=zValueList2;
        }

        xLoop++;

        if(zPath.equals("")) // If requesting root element then do not iterate
          break;

        start=CUtil.findElementByPath(root,xLoop,zPath,bCaseSensitive,false,nDepth,nSegments);
      }

      // Commit database transaction
      if(database.local && level==0 && !database.commitTransaction("K_INTERNAL_XMLImportToTable"))
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-106,"Error commiting transaction!\r\n"+database.errorMessage+"\r\n"+zSql2,"1.1522",scripts[index].code);
        database.close();
        return(false);
      }

      database.close();

      if(nErrorResult==0)
      {
        CDadosCarregados.clearResult(getItemErrorState(scripts[index]));
        return(true);
      }

      CDadosCarregados.setResult(getItemErrorState(scripts[index]),nErrorResult,zErrorString,zExpression2,scripts[index].code);
      return(false);
    }

    /**
     * Returns a value read from the document as an unquoted number when it is a numeric literal,
     * otherwise as a quoted text literal. The value must already have its single quotes doubled.
     */
    private static String numericLiteral(String zValue)
    {
      if(zValue.matches("\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?\\s*"))
        return(zValue);
      return("'"+zValue+"'");
    }

	void startExport(ScriptCommand command)
	{
		int partCount=CUtil.countChar(getItemName(command),'\u0001')+1;
		ScriptCommand[] parts=new ScriptCommand[partCount];
		int x=0;

		CMyToken tok=new CMyToken(getItemName(command),String.valueOf('\u0001'));

		while (tok.HasTokens())
		{
			parts[x]=new ScriptCommand();
			
			parts[x].code=getItemCode(command);
			parts[x].name=tok.GetNextToken();
			parts[x].vars=getItemVars(command);
			
			x++;
		}

		ArgEntry[] args=new ArgEntry[10];

		for (x=0;x<10;x++)
		{
			args[x]=new ArgEntry();
			args[x].payload=null;
		}

		exportLevel(parts,0,partCount-1,args,0,null);
	}

	boolean exportLevel(ScriptCommand[] commands,int startPos,int maxPos,ArgEntry[] arguments,int level,StringHolder staticOutput)
	{
		String data1,data2,data3;
		int intdata1;
		CMyToken tok;
		String exportString="";

		tok=new CMyToken(getItemName(commands[startPos]),tokenSeparator);

		int outputType=CUtil.StringToInt(evaluator.evaluateTyped(tok.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level,null,0));
		int oldsc=CUtil.StringToInt(evaluator.evaluateTyped(tok.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level,null,0));
		String filePath=tok.GetNextToken();
		String sqlQuery=evaluator.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		String dbPrefixCode=CUtil.extractBetween("DBPRF(",tok.GetNextToken(),")");

		String exportHeader=evaluator.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);

		String rootNodeName=evaluator.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		
		String attributeList=tok.GetNextToken();

		String exportFooter=evaluator.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);

		String decimalSeparator=evaluator.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		
		String nodeSpecList=tok.GetNextToken();	
		
		data1=CUtil.extractBetween("PRJ(",tok.GetNextToken(),")");
		String projectCode;
		if (!data1.equals(""))
		{
			if (data1.equals(CDadosCarregados.serverPort))
				projectCode="";
			else
				projectCode=data1+".";
		}
		else
			projectCode=getItemPrefix(commands[startPos]);
		
		//file encoding: 1 = unicode, 3 = utf-8, anything else latin
		if ((oldsc!=1)&&(oldsc!=3))
			oldsc=2;		

		if (level>=10)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Too many sublevels in export structure!","1.1496",commands[startPos].code);
			return false;
		}
		
		String queryError="";

		if (!sqlQuery.equals(""))
		{
			queryError=CUtil.executeQuery(arguments[level],CUtil.StringToInt(dbPrefixCode),sqlQuery,projectCode);

			if (!queryError.equals(""))
			{
				CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error executing sql query!\r\n"+queryError,"1.1495",commands[startPos].code);
				return false;
			}
			CUtil.moveFirst(arguments[level]);
		}
		
		//ok we have a valid entry in arguments with a query result set (or we didn't need one)
		//now we create a new xml document that we will use throughout the export

		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=null;

		try
		{
			builder=factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException exPce)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1001,"Error creating XML document!\r\n"+exPce.getMessage(),"1.1745",commands[startPos].code);
			return false;
		}

		Document doc=builder.newDocument();

		try
		{
			Element rootNode=null;

			if (!rootNodeName.equals(""))
				rootNode=doc.createElement(rootNodeName);

			//record and field separators of the attribute and node lists
			String recordSeparator=String.valueOf('\u0004');
			String fieldSeparator=String.valueOf('\u0005');
			tok=new CMyToken(attributeList,recordSeparator);

			//attributes of the root node, as name/value pairs
			while (tok.HasTokens())
			{
				data3=tok.GetNextToken();
				
				if (!data3.equals(""))
				{
					CMyToken tok2=new CMyToken(data3,fieldSeparator);

					String attrName=evaluator.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						
					String attrValue=evaluator.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);

					if (!attrName.equals(""))
						rootNode.setAttribute(attrName,attrValue);
				}
			}

			data1="";
			Element lastNewNode=null;

			//one pass per row of the query result, or a single pass without a query
			while ((!arguments[level].enabled)||(sqlQuery.equals("")))
			{
				tok=new CMyToken(nodeSpecList,recordSeparator);

				String remains="";

				while (tok.HasTokens())
				{
					data2=tok.GetNextToken();
					if (!data2.equals(""))
					{
						CMyToken tok2=new CMyToken(data2,fieldSeparator);

						int nodeType=CUtil.StringToInt(tok2.GetNextToken());
						data2=evaluator.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

						int dataType=CUtil.StringToInt(tok2.GetNextToken());
						data3=tok2.GetNextToken();
						intdata1=CUtil.StringToInt(evaluator.evaluateTyped(tok2.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level+1,null,0));		
						String formatMask=evaluator.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

						if ((nodeType!=2)&&(lastNewNode!=null))
						{
							remains+=CUtil.replaceElementContent(lastNewNode,exportString);
							exportString="";
							lastNewNode=null;
						}

						if ((nodeType==1)||(nodeType==2))
						{
							if (dataType==2)
								data3=evaluator.evaluateTyped(data3,getItemVars(commands[startPos]),1,2,arguments,level+1,null,0);
							else
								data3=evaluator.evaluateString(data3,getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

							if (dataType==3)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateByPattern(data3,formatMask);
							}
							else if (dataType==4)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateTimeByPattern(data3,formatMask);
							}
							else if (dataType==5)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateTimeByPattern(data3,formatMask);
							}

							if (dataType!=2)
							{
								if (intdata1>=0)
									data3=CUtil.leftSubstring(data3,intdata1);
							}
							else if ((dataType==2)&&(!decimalSeparator.equals("")))
								data3=data3.replace(".",decimalSeparator);
						}

						if (nodeType==1)
						{
							lastNewNode=doc.createElement(data2);							
							lastNewNode.appendChild(doc.createTextNode(data3));
						}
						else if (nodeType==2)
							lastNewNode.setAttribute(data2,data3);
						else if (nodeType==3)
						{
							lastNewNode=doc.createElement(data2);														

							int validPos=CUtil.StringToInt(data3)-1; //make it 0 based
							if ((validPos>=0)&&(validPos<=maxPos))
							{
								StringHolder sh=new StringHolder(data3);
								if (!exportLevel(commands,validPos,maxPos,arguments,level+1,sh))
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((SqliteResultSet)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;

									return false;
								}

								//the sub export becomes the content of the new node
								exportString=sh.value;
							}
							else 
							{
								CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error parsing action!\r\nAction index "+data3+" out of bounds."+queryError,"1.1497",commands[startPos].code);

								if (arguments[level].payload!=null)
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((SqliteResultSet)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;
								}

								return false;
							}
						}
						else if (nodeType==4)
						{
							lastNewNode=doc.createElement(data2);							
							int validPos=CUtil.StringToInt(data3)-1; //make it 0 based

							if ((validPos>=0)&&(validPos<=maxPos))
							{
								StringHolder sh=new StringHolder(data3);									
								if (!exportLevel(commands,validPos,maxPos,arguments,level,sh))
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((SqliteResultSet)arguments[level].payload).freeResults();

									arguments[level].payload=null;

									return false;
								}
								exportString=sh.value;
							}
							else 
							{
								CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error parsing action!\r\nAction index "+data3+" out of bounds."+queryError,"1.1497",commands[startPos].code);

								if (arguments[level].payload!=null)
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((SqliteResultSet)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;
								}

								return false;
							}
						}
					}
				}

				if (lastNewNode!=null)
				{
					remains+=CUtil.replaceElementContent(lastNewNode,exportString);
					exportString="";
					lastNewNode=null;
				}					

				if (rootNodeName.equals(""))
					data1+=remains;
				else 
					data1+=(CUtil.replaceElementContent(rootNode,remains));

				if (sqlQuery.equals(""))
					break;

				CUtil.moveNext(arguments[level]);
			}

			if (!sqlQuery.equals(""))
			{
				if (!arguments[level].visible)
					if (arguments[level].payload!=null)
						((SqliteResultSet)arguments[level].payload).freeResults();

				arguments[level].payload=null;
			}
		}
		catch (Exception exf)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1001,"Error creating XML document!\r\n"+exf.getMessage(),"1.1745",commands[startPos].code);
			return false;
		}

		String exportData=exportHeader+data1+exportFooter;

		if (staticOutput!=null)
			staticOutput.value=exportData;
		else
		{
			//1 = save to a file, otherwise hand the data to the form target
			if (outputType==1)
			{
				filePath=CUtil.toForwardSlashes(evaluator.evaluateString(filePath,getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0));
				File fileOut;
				FileOutputStream outs;

				try
				{
					fileOut=new File(filePath);
					fileOut.delete();
				}
				catch (Exception exf)
				{
					//ignore errors, file may not exist;
				}
				
				if (oldsc==1)
				{
					RandomAccessFile raf = null;  
					
					try
					{
						raf = new RandomAccessFile(filePath,"rws");
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1512",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.writeChar(CUtil.swapCharBytes(0xFEFF));
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing unicode marker in file!\r\n"+exf.getMessage(),"1.1513",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.writeChars(CUtil.swapStringBytes(exportData));
						raf.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1514",commands[startPos].code);
						try
						{
							raf.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				else if (oldsc==3)
				{
					RandomAccessFile raf = null;  
					
					try
					{
						raf = new RandomAccessFile(filePath,"rws");
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1979",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.write(CUtil.toUtf8Bytes(exportData));
						raf.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1978",commands[startPos].code);
						try
						{
							raf.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				else
				{
					try
					{
						outs=new FileOutputStream(filePath,false);
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1744",commands[startPos].code);
						return false;
					}
					
					try
					{
						outs.write(CUtil.toLatin1Bytes(exportData));
						outs.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1515",commands[startPos].code);
						try
						{
							outs.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				
				CUtil.scanMediaFile(form,filePath);
			}
			else
				form.SetTarget(filePath,exportData,true,true,getItemVars(commands[startPos]));

			CDadosCarregados.clearResult(getItemErrorState(commands[startPos]));
		}

		return true;
	}

	void setThreadPriority(ScriptCommand command)
	{
		String item;

		item=evaluateSimple(getItemName(command),getItemVars(command));
		int newPriority=(5-(CUtil.StringToInt(item)-4));

		try
		{
			Thread.currentThread().setPriority(newPriority);
		}
		catch (IllegalArgumentException ex)
		{
			CDadosCarregados.setResult(getItemErrorState(command),-1,"Error setting thread priority!\r\n"+ex.getMessage(),"1.1378",command.code);
			return;
		}

		if (!busy)
		{
			try
			{
				Looper.getMainLooper().getThread().setPriority(newPriority);
			}
			catch (IllegalArgumentException ex)
			{
				CDadosCarregados.setResult(getItemErrorState(command),-1,"Error setting main thread priority!\r\n"+ex.getMessage(),"1.1379",command.code);
				return;
			}
		}

		CDadosCarregados.clearResult(getItemErrorState(command));
	}

	void setSetting(ScriptCommand command)
	{
		String name;
		String value;
		int index;
		CMyToken tok;
		String target=getItemName(command);

		tok=new CMyToken(target,tokenSeparator);

		name=evaluateText(tok.GetNextToken(),getItemVars(command));

		value=evaluateText(tok.GetNextToken(),getItemVars(command));

		if (CDadosCarregados.currentSlot>=CDadosCarregados.slotCount)
		{
			if (!value.equals(""))
			{
				CDadosCarregados.slotCount=CDadosCarregados.slotCount*2;
			}
		}

		String[] tmp1=new String[CDadosCarregados.slotCount];
		String[] tmp2=new String[CDadosCarregados.slotCount];

		if (value.equals(""))
		{
			//erase
			int x2=0;

			for (index=0;index<CDadosCarregados.currentSlot;index++)
			{
				if (!CDadosCarregados.fieldNames[index].equals(name))
				{
					tmp1[x2]=CDadosCarregados.fieldNames[index];
					tmp2[x2]=CDadosCarregados.fieldValues[index];
					x2++;
				}
			}

			CDadosCarregados.currentSlot=x2;
		}
		else
		{
			boolean found=false;
			int x2=0;

			for (index=0;index<CDadosCarregados.currentSlot;index++)
			{
				if (CDadosCarregados.fieldNames[index].equals(name))
				{
					tmp1[x2]=name;
					tmp2[x2]=value;
					x2++;
					found=true;
				}
				else
				{
					tmp1[x2]=CDadosCarregados.fieldNames[index];
					tmp2[x2]=CDadosCarregados.fieldValues[index];
					x2++;
				}
			}

			if (!found)
			{
				tmp1[x2]=name;
				tmp2[x2]=value;
				x2++;
			}

			CDadosCarregados.currentSlot=x2;
		}

		CDadosCarregados.fieldNames=tmp1;
		CDadosCarregados.fieldValues=tmp2;
	}

/*
 * Runs script commands that rotate or resize image files and that open, close, write, read and
 * flush serial or Bluetooth ports. Each method splits the item's name text into parameter tokens
 * at tokenSeparator, evaluates each token against the item's variables in a fixed order, validates
 * the values, then acts. Any failure records a negative code and message through
 * CDadosCarregados.setResult and returns early, and success ends with clearResult. The port
 * methods share the static arrays CDadosCarregados.bluetoothSockets and serialPorts, indexed by
 * port number, so openPort must fill a slot before writePort, readPort, flushPort or closePort can
 * find a stream there.
 */
    /**
     * Tokens are read in this order: source file, source format (ignored), destination file,
     * destination format, rotation in degrees, and quality. The image is decoded, turned with a
     * Matrix, and saved. Error codes: -14 load, -16 rotate, -15 save or GIF, -5 out of memory.
     */
    void rotateImageFile(ScriptCommand item) {
        int destFormat;
        double degrees;
        int i;
        Bitmap origImg;
        Bitmap resultImg;
        Matrix mat;
        File outFile;
        FileOutputStream stream;
        int jpgQuality;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        String sourceFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Source format (not used)
        String destFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        destFormat = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        degrees = CUtil.StringToDouble(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        i = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        try {
            // Quality outside 1..100 is forced to 100, so both 0 and 150 become 100.
            if ((i <= 0) || (i > 100))
                i = 100;
            jpgQuality = i;

            origImg = null;

            // Load the source image file:
            try {
                // BitmapFactory returns null for data it cannot decode instead of throwing. A null
                // result is passed on here, so getWidth in the rotation block then throws, and
                // that is reported under -16.
                Bitmap decodedImg = BitmapFactory.decodeStream(new FileInputStream(sourceFilename));
                // EXIF-based orientation is applied only when CDadosCarregados.debugLog is set and
                // decoding produced a bitmap.
                if ((CDadosCarregados.debugLog) && (decodedImg != null))
                    decodedImg = CUtil.rotateBitmapByExif(decodedImg, sourceFilename);
                origImg = decodedImg;
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n" + ex.getMessage(), "1.881", item.code);
                return;
            }

            // Rotate the image:
            try {
                mat = new Matrix();
                // createBitmap with a matrix sizes the output to the bounds of the transformed
                // image. A 400x300 bitmap rotated 90 degrees becomes 300x400, and 45 degrees gives
                // a larger canvas with empty corners. Passing true enables filtering.
                mat.postRotate((float) degrees);
                resultImg = Bitmap.createBitmap(origImg, 0, 0, origImg.getWidth(), origImg.getHeight(), mat, true);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -16, "Error rotating image!\r\n" + ex.getMessage(), "1.879", item.code);
                return;
            }

            // Save the image as the specified destination format:
            try {
                outFile = new File(destFilename);
                // A code outside 1..5 is inferred from the file extension, ignoring case. "a.jpeg"
                // gives 2, "a.PNG" gives 5, and ".bmp", any other extension or no extension gives
                // 1 (BMP).
                if ((destFormat < 1) || (destFormat > 5)) {
                    if ((CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("JPG")) || (CUtil.rightSubstring(destFilename, 4).equalsIgnoreCase("JPEG")))
                        destFormat = 2;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("GIF"))
                        destFormat = 3;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PCX"))
                        destFormat = 4;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PNG"))
                        destFormat = 5;
                    else
                        destFormat = 1;
                }

                // The codes mean 1 BMP, 2 JPEG, 3 GIF (rejected), 4 PCX, 5 PNG.
                switch (destFormat) {
                    case 1:
                        CUtil.saveBitmapAsBmp(resultImg, destFilename, false, false); // Save as BMP
                        break;
                    case 2:
                        // createNewFile only returns false when the file already exists.
                        // FileOutputStream then truncates it, so an existing destination is
                        // overwritten.
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.JPEG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                    case 3:
                        // GIF is refused before any file is written, with the same -15 code used
                        // for save failures.
                        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", item.code);
                        return;
                    case 4:
                        CUtil.saveBitmapAsPcx(resultImg, destFilename); // Save as PCX
                        break;
                    case 5:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        // PNG is lossless, and Android ignores the quality argument for this
                        // format.
                        resultImg.compress(Bitmap.CompressFormat.PNG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                }
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.880", item.code);
                return;
            }
        } catch (OutOfMemoryError ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n" + ex.getMessage(), "1.1757", item.code);
            return;
        }

        // Reached only when every stage succeeded and a format other than GIF was written.
        CUtil.scanMediaFile(form, destFilename);
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens are read in this order: source, source format (ignored), destination, destination
     * format, scale percentage, width, height, quality. A non-empty scale token overrides the
     * explicit width and height. Error codes match rotateImageFile: -14, -16, -15 and -5.
     */
    void resizeImageFile(ScriptCommand item) {
        int destFormat;
        String sourceFilename;
        String destFilename;
        int i;
        Bitmap origImg;
        Bitmap resultImg;
        File outFile;
        FileOutputStream stream;
        int jpgQuality;
        int newWidth;
        int newHeight;
        double suggestedScale;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        sourceFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Source format (not used)
        destFilename = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(item)));
        destFormat = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        suggestedScale = 100;
        // The scale token is kept raw so that its emptiness can choose the sizing mode. It is
        // evaluated only after the width, height and quality tokens have been consumed, which
        // keeps the token order intact.
        String strAux = token.GetNextToken();
        newWidth = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        newHeight = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        i = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        if (!strAux.equals(""))
            suggestedScale = CUtil.StringToDouble(evaluateSimple(strAux, getItemVars(item)));
        try {
            if ((i <= 0) || (i > 100))
                i = 100;
            jpgQuality = i;

            origImg = null;

            // Load the source image file:
            Exception loadError = null;
            try {
                Bitmap decodedImg = BitmapFactory.decodeStream(new FileInputStream(sourceFilename));
                if ((CDadosCarregados.debugLog) && (decodedImg != null))
                    decodedImg = CUtil.rotateBitmapByExif(decodedImg, sourceFilename);
                origImg = decodedImg;
            } catch (Exception ex2) {
                loadError = ex2;
            }
            // Unlike rotateImageFile, both an exception and a null decode are reported here as
            // -14. The exception text is appended only when an exception occurred.
            if (origImg == null) {
                // strAux is reused for the message suffix. This branch always returns, so the
                // reuse never reaches the scale-mode check below.
                strAux = "";
                if (loadError != null)
                    strAux = "\r\n" + loadError.getMessage();
                CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!" + strAux, "1.607", item.code);
                return;
            }

            // Determine image dimensions:
            if (!strAux.equals("")) {
                // The percentage is applied to the real dimensions and the cast truncates. A
                // 640x480 image at 50 gives 320x240, and at 33 gives 211x158.
                newWidth = (int) (((double) origImg.getWidth()) * suggestedScale / 100);
                newHeight = (int) (((double) origImg.getHeight()) * suggestedScale / 100);
            }

            // Scale the image:
            try {
                // createScaledBitmap throws IllegalArgumentException when a width or height is 0
                // or less. This happens, for example, with scale 1 on a 50-pixel image or with an
                // omitted width, and it is reported as -16.
                resultImg = Bitmap.createScaledBitmap(origImg, newWidth, newHeight, true);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -16, "Error resizing image!\r\n" + ex.getMessage(), "1.605", item.code);
                return;
            }

            // Save the image as the specified destination format:
            try {
                outFile = new File(destFilename);
                // Same extension-based format inference as in rotateImageFile, for example
                // "out.pcx" gives 4.
                if ((destFormat < 1) || (destFormat > 5)) {
                    if ((CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("JPG")) || (CUtil.rightSubstring(destFilename, 4).equalsIgnoreCase("JPEG")))
                        destFormat = 2;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("GIF"))
                        destFormat = 3;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PCX"))
                        destFormat = 4;
                    else if (CUtil.rightSubstring(destFilename, 3).equalsIgnoreCase("PNG"))
                        destFormat = 5;
                    else
                        destFormat = 1;
                }

                switch (destFormat) {
                    case 1:
                        CUtil.saveBitmapAsBmp(resultImg, destFilename, false, false); // Save as BMP
                        break;
                    case 2:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.JPEG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                    case 3:
                        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!", "1.1755", item.code);
                        return;
                    case 4:
                        CUtil.saveBitmapAsPcx(resultImg, destFilename); // Save as PCX
                        break;
                    case 5:
                        outFile.createNewFile();
                        stream = new FileOutputStream(outFile);
                        resultImg.compress(Bitmap.CompressFormat.PNG, jpgQuality, stream);
                        stream.flush();
                        stream.close();
                        break;
                }
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n" + ex.getMessage(), "1.606", item.code);
                return;
            }
        } catch (OutOfMemoryError ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n" + ex.getMessage(), "1.1760", item.code);
            return;
        }

        CUtil.scanMediaFile(form, destFilename);
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, rate code, data bits, unused, parity, unused, a skipped token, then
     * address. An address with five colons opens a Bluetooth SPP socket. Otherwise the address is
     * a serial device path. The connection is stored in the slot for the port number, replacing
     * any earlier one.
     */
    void openPort(ScriptCommand item) {
        int rate;
        int baudRate;
        int isLpt;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        int portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        // A negative number selects an LPT port by its absolute value, so -3 means LPT 3. LPT and
        // COM numbers index the same array slots, so LPT 3 and COM 3 share slot 3.
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            // The slot arrays are indexed directly by portNum, so these ranges keep the index at
            // 0..9 for LPT and 0..39 for COM.
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.525", item.code);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.148", item.code);
                return;
            }
        }
        rate = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        // Rate codes 1..15 map to the listed baud rates, for example 7 gives 9600 and 13 gives
        // 115200. LPT ignores the code entirely, and any other COM code is rejected with -601.
        if (isLpt == 1)
            baudRate = 0; // Not necessary for LPT ports
        else if (rate == 1)
            baudRate = 110;
        else if (rate == 2)
            baudRate = 300;
        else if (rate == 3)
            baudRate = 600;
        else if (rate == 4)
            baudRate = 1200;
        else if (rate == 5)
            baudRate = 2400;
        else if (rate == 6)
            baudRate = 4800;
        else if (rate == 7)
            baudRate = 9600;
        else if (rate == 8)
            baudRate = 14400;
        else if (rate == 9)
            baudRate = 19200;
        else if (rate == 10)
            baudRate = 38400;
        else if (rate == 11)
            baudRate = 56000;
        else if (rate == 12)
            baudRate = 57600;
        else if (rate == 13)
            baudRate = 115200;
        else if (rate == 14)
            baudRate = 128000;
        else if (rate == 15)
            baudRate = 256000;
        else {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid baud rate specified!", "1.149", item.code);
            return;
        }
        // Data bits are compared as raw text, so only "1" or "2" pass ("01" fails). LPT skips the
        // check, and the value is not used otherwise.
        String strTemp = evaluateSimple(token.GetNextToken(), getItemVars(item));
        if ((isLpt == 0) && (!strTemp.equals("1")) && (!strTemp.equals("2"))) {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid data bits specified!", "1.150", item.code);
            return;
        }
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Evaluated but not used
        strTemp = evaluateSimple(token.GetNextToken(), getItemVars(item));
        // Parity accepts only the text "1", "2" or "3" for COM ports and is otherwise only
        // validated.
        if ((isLpt == 0) && (!strTemp.equals("1")) && (!strTemp.equals("2")) && (!strTemp.equals("3"))) {
            CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid parity specified!", "1.151", item.code);
            return;
        }
        CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item))); // Evaluated but not used
        // The token is consumed without evaluation only to keep the address in the right position.
        token.GetNextToken(); // Skipped
        String portAddr = evaluateText(token.GetNextToken(), getItemVars(item));
        // Exactly five colons, as in "00:11:22:33:44:55", choose Bluetooth. An address written
        // only with hyphens has no colons and takes the serial branch. The hyphen replacement
        // below therefore only affects strings that already contain five colons.
        if (CUtil.countChar(portAddr, ':') == 5) {
            // The old socket is closed and the slot cleared before reconnecting, and close errors
            // are ignored. If the new connection then fails, the slot stays empty.
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    CDadosCarregados.bluetoothSockets[portNum].close();
                } catch (Exception ex) {
                }
                CDadosCarregados.bluetoothSockets[portNum] = null;
            }
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Error retrieving Bluetooth Adapter instance!", "1.1761", item.code);
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Bluetooth Adapter is disabled!", "1.1762", item.code);
                return;
            }
            // checkBluetoothAddress accepts only uppercase hex, which is why the address is
            // uppercased first.
            portAddr = portAddr.toUpperCase().replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(portAddr)) {
                CDadosCarregados.setResult(getItemErrorState(item), -603, "Invalid Bluetooth MAC address!", "1.1763", item.code);
                return;
            }
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(portAddr);
            if (bluetoothDevice == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -602, "Error connecting to Bluetooth device!", "1.1764", item.code);
                return;
            }
            StringHolder errStr = new StringHolder("");
            // On a null result, errStr.value supplies the detail text appended to the -703
            // message.
            BluetoothSocket hSocket = CUtil.connectBluetoothSocket(bluetoothAdapter, bluetoothDevice, CDadosCarregados.sppUuid, errStr);
            if (hSocket == null) {
                CDadosCarregados.setResult(getItemErrorState(item), -703, "Error connecting to Bluetooth device!\r\n" + errStr.value, "1.152", item.code);
                return;
            } else
                CDadosCarregados.bluetoothSockets[portNum] = hSocket;
        } else {
            // An empty address lets CUtil.findSerialPortName derive the device path from the port
            // number.
            if (portAddr.equals("")) {
                // Determine port address:
                portAddr = CUtil.findSerialPortName(portNum);
            }
            // Serial communication port:
            if (CDadosCarregados.serialPorts[portNum] != null) {
                // Any previous serial port in the slot is closed and dropped first, and close
                // errors are ignored.
                try {
                    CDadosCarregados.serialPorts[portNum].close();
                } catch (Exception ex) {
                }
                CDadosCarregados.serialPorts[portNum] = null;
            }
            SerialPort sp;
            try {
                // A failure to open reports -602 with the device path and exception text, and
                // leaves the slot empty.
                sp = new SerialPort(new File(portAddr), baudRate, 0);
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -602, "Error opening port " + portAddr + "!\r\n" + CUtil.exceptionText(ex), "1.152", item.code);
                return;
            }
            // The serial path does not touch bluetoothSockets. If a socket is already stored in
            // the same slot, the read, write and flush commands still use it first.
            CDadosCarregados.serialPorts[portNum] = sp;
        }
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Takes the whole item name as one evaluated port number, with no token splitting, and uses
     * the same LPT/COM sign and range rules as openPort. If nothing is open in the slot, it
     * reports -605.
     */
    void closePort(ScriptCommand item) {
        int isLpt;

        int portNum = CUtil.StringToInt(evaluateSimple(getItemName(item), getItemVars(item)));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.526", item.code);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.155", item.code);
                return;
            }
        }
        try {
            // Only one connection is closed per call. When both slots hold an entry, the Bluetooth
            // socket is closed and the serial port stays open.
            if (CDadosCarregados.bluetoothSockets[portNum] != null)
                CDadosCarregados.bluetoothSockets[portNum].close();
            else if (CDadosCarregados.serialPorts[portNum] != null) {
                CDadosCarregados.serialPorts[portNum].close();
                CDadosCarregados.serialPorts[portNum] = null;
            } else {
                CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.157", item.code);
                return;
            }
        } catch (Exception ex) {
            CDadosCarregados.setResult(getItemErrorState(item), -604, "Error closing port!\r\n" + ex.getMessage(), "1.156", item.code);
            return;
        }
        // The Bluetooth slot is cleared only after a close without exception. After a failed close
        // (-604) the entry remains in place.
        CDadosCarregados.bluetoothSockets[portNum] = null;
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, escape flag ("1" turns escape sequences into control characters through
     * CDadosCarregados' helper CUtil.unescapeControlChars), and text. The text is evaluated and
     * unescaped before the port is validated.
     */
    void writePort(ScriptCommand item) {
        int portNum;
        String params;
        int isLpt;
        OutputStream port = null;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        boolean displayAsHex = evaluateSimple(token.GetNextToken(), getItemVars(item)).equals("1");
        params = evaluateText(token.GetNextToken(), getItemVars(item));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (displayAsHex)
            params = CUtil.unescapeControlChars(params);
        // LPT numbers pass the range check, but no stream is looked up for them, so they always
        // end at the "Port not open!" result below.
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.527", item.code);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.158", item.code);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2043", item.code);
                    return;
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2044", item.code);
                    return;
                }
            }
        }

        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.159", item.code);
            return;
        }

        // Empty text writes nothing but still counts as success. The stream is not flushed here,
        // because flushPort does that separately.
        if (params.length() > 0) {
            try {
                port.write(CUtil.stringToCharBytes(params));
            } catch (Exception ex) {
                CDadosCarregados.setResult(getItemErrorState(item), -606, "Error writing to port!\r\n" + ex.getMessage(), "1.160", item.code);
                return;
            }
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Tokens: port number, hex flag, timeout in milliseconds, and the target variable name, which
     * is used raw without evaluation. The method polls the input stream, gathers one burst of data
     * into text, and stores it in the variable, even when the text is empty.
     */
    void readPort(ScriptCommand item) {
        int portNum;
        int timeOutMillis;
        long timeBefore;
        InputStream port = null;
        String text;
        String varName;
        String finalData;
        int i, errNum;
        int isLpt;

        CMyToken token = new CMyToken(getItemName(item), tokenSeparator);
        portNum = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        boolean displayAsHex = evaluateSimple(token.GetNextToken(), getItemVars(item)).equals("1");
        timeOutMillis = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(item)));
        varName = token.GetNextToken();
        if (portNum < 0) {
            portNum *= -1;
            isLpt = 1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.528", item.code);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.162", item.code);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getInputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2045", item.code);
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getInputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2046", item.code);
                }
            }
        }

        // Null is also seen here when getInputStream threw above, because those catch blocks do
        // not return. The later setResult then replaces their message.
        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.163", item.code);
            return;
        }

        timeBefore = CUtil.uptimeMillis();

        // Each read takes at most 8192 bytes, and larger bursts are gathered over several loop
        // passes.
        byte[] b = new byte[8192]; // Prepares buffer for COM response receipt
        text = "";
        i = 1;
        errNum = 0;
        // The loop waits until the first data arrives, then keeps reading while each pass returns
        // bytes, and stops at the first empty poll. For example, 20 bytes followed by silence ends
        // after one 100 ms idle poll. With a timeout of 0 or less and no data, it waits with no
        // limit.
        while (((text.equals("")) || (i > 0)) && (errNum < 2)) {
            try {
                if (port.available() > 0) {
                    i = port.read(b, 0, 8192);
                } else {
                    // If no response, wait 100ms:
                    CUtil.sleepMillis(100);
                    i = 0;
                }
            } catch (Exception ex) {
                // errNum counts consecutive read errors and is reset whenever data arrives. The
                // first error sleeps 250 ms and retries, and a second in a row returns -607
                // without setting the variable.
                if (++errNum == 1) {
                    // First read error: wait and retry
                    CUtil.sleepMillis(250);
                } else
                if (errNum > 1) {
                    CDadosCarregados.setResult(getItemErrorState(item), -607, "Error reading from a COM port!\r\n" + ex.getMessage(), "1.164", item.code);
                    return;
                }
                // Setting i to 0 means that an error after some text was already gathered ends the
                // loop with that text kept.
                i = 0;
            }
            if (i > 0) {
                if (displayAsHex) {
                    // Adds buffer contents to variable, encoding control characters to escape format:
                    text += CUtil.escapeControlChars(CUtil.bytesToCharsPrefix(b, i), false);
                } else {
                    // Adds buffer contents directly to variable:
                    text += CUtil.bytesToCharsPrefix(b, i);
                }
                errNum = 0;
            }
            // The timeout runs from before the first poll and is checked after each pass, so it
            // can overshoot by up to one sleep or read, about 100 ms.
            if ((timeOutMillis > 0) && (CUtil.uptimeMillis() - timeBefore > timeOutMillis))
                break;
        }

        // Saves string into the variable:
        finalData = text;
        // An empty result from a timeout still assigns "" and clears the result, so running out of
        // time is not reported as an error.
        form.SetTarget(varName, finalData, true, true, getItemVars(item));

        // Finishes:
        CDadosCarregados.clearResult(getItemErrorState(item));
    }

    /**
     * Takes the whole item name as the port number, like closePort, and looks up the output
     * stream, Bluetooth first, the same way writePort does. LPT numbers always end with -605.
     */
    void flushPort(ScriptCommand item) {
        int isLpt;
        OutputStream port = null;

        int portNum = CUtil.StringToInt(evaluateSimple(getItemName(item), getItemVars(item)));
        if (portNum < 0) {
            isLpt = 1;
            portNum *= -1;
        } else
            isLpt = 0;
        if (isLpt == 1) {
            if ((portNum < 0) || (portNum > 9)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid LPT port specified!", "1.529", item.code);
                return;
            }
        } else {
            if ((portNum < 0) || (portNum > 39)) {
                CDadosCarregados.setResult(getItemErrorState(item), -601, "Invalid COM port specified!", "1.165", item.code);
                return;
            }
            if (CDadosCarregados.bluetoothSockets[portNum] != null) {
                try {
                    port = CDadosCarregados.bluetoothSockets[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2047", item.code);
                    return;
                }
            } else if (CDadosCarregados.serialPorts[portNum] != null) {
                try {
                    port = CDadosCarregados.serialPorts[portNum].getOutputStream();
                } catch (Exception ex) {
                    CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open or not available\r\n" + ex.getMessage(), "1.2048", item.code);
                    return;
                }
            }
        }

        if (port == null) {
            CDadosCarregados.setResult(getItemErrorState(item), -605, "Port not open!", "1.166", item.code);
            return;
        }

        try {
            // An IOException from flush is swallowed, and the command still reports success.
            port.flush();
        } catch (IOException ignored) {
        }

        CDadosCarregados.clearResult(getItemErrorState(item));
    }

	boolean importLevel( ScriptCommand commands[], int commandIndex, int maxCommandIndex, Object parents[], int level, boolean noPrefix, StringHolder fieldListHolder, StringHolder valueListHolder )
	{
		String dbSourceType;
		String source;
		String localTable;
		String sqlPrefixParam;
		String itemDelim;
		String decimalDelim;
		boolean stopOnError;
		boolean trimParam;
		boolean insertOrReplace;
		String parentItem;
		String listItem;
		String fieldList;
		String defList;
		String src;
		IntHolder valueType;
		int fileFormat;
		int sourceLen;
		Object item;
		String fieldValue;
		String paramsStr;
		String fieldDelim;
		String values;
		Object obj;
		String errorLog;
		String errorRef;
		String SQL;
		String paramDelim;
		CMyToken params1;
		CMyToken params;
		String subLvlIndexStr;
		int subLvlIndex;
		int fieldListLength;
		int defListLength;
		CMyToken defParams1;
		CMyToken defParams;
		int tableIndex;
		int defItemNameSrc;
		String defItem;
		String contentsAsStr;
		int errorCode;
		int arrayIndex;
		DatabaseConnection oDbSession;
		boolean needTrans;
		Object itemObj;

		paramsStr = getItemName( commands[ commandIndex ] );
		params1 = new CMyToken( paramsStr, tokenSeparator );

		dbSourceType = String.valueOf( CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) );
		source = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
		sqlPrefixParam = "";
		localTable = CUtil.extractBetween( "TBL(", params1.GetNextToken(), ")" );
		parentItem = params1.GetNextToken();
		listItem = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
		decimalDelim = CUtil.unescapeControlChars( evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
		stopOnError = (CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1);
		trimParam = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1;
		insertOrReplace = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) ) == 1;
		fieldList = params1.GetNextToken();
		defList = params1.GetNextToken();

		if( level >= 10 )
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Too many sublevels in import structure!\r\n", "1.2130", commands[ commandIndex ].code );
			return false;
		}

		valueType = new IntHolder( 0 );

		if( level > 0 )
		{
			src = CUtil.jsonToString( parents[ level ], valueType );
		}
		else if( dbSourceType.equals( "1" ) )
		{
			// Source is a file: read it according to its encoding
			source = CUtil.toForwardSlashes( source );
			sourceLen = (int) CUtil.fileLength( source );

			if( CUtil.isUtf16File( source ) )
			{
				fileFormat = 1;
			}
			else if( CUtil.isUtf8File( source ) )
			{
				fileFormat = 3;
			}
			else
			{
				fileFormat = 2;
			}

			if( fileFormat == 1 )
			{
				// Two byte characters after a two byte header
				char char_[] = new char[ sourceLen / 2 - 1 ];

				if( char_.length > 0 )
				{
					try
					{
						RandomAccessFile raf = new RandomAccessFile( source, "r" );
						raf.skipBytes( 2 );

						for( int u=0; u < char_.length; u++ )
						{
							char_[ u ] = (char) CUtil.swapCharBytes( raf.readChar() );
						}

						raf.close();
					}
					catch( Exception e )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2132", commands[ commandIndex ].code );

						return false;
					}

					src = String.valueOf( char_ );
				}
				else
				{
					src = "";
				}
			}
			else if( fileFormat == 3 )
			{
				// Bytes after a three byte header
				byte char_[] = new byte[ sourceLen - 3 ];

				try
				{
					RandomAccessFile raf = new RandomAccessFile( source, "r" );
					raf.skipBytes( 3 );
					raf.read( char_, 0, char_.length );
					raf.close();
				}
				catch( Exception e )
				{
					CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2133", commands[ commandIndex ].code );

					return false;
				}

				src = CUtil.decodeUtf8( char_ );
			}
			else
			{
				byte b[] = new byte[ sourceLen ];

				try
				{
					FileInputStream fis = new FileInputStream( source );
					fis.read( b, 0, b.length );
					fis.close();
				}
				catch( Exception e )
				{
					CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -507, "Error reading source file!\r\n" + e.getMessage(), "1.2134", commands[ commandIndex ].code );

					return false;
				}

				src = CUtil.bytesToCharsPrefix( b, b.length );
			}
		}
		else
		{
			src = evaluateText( source, getItemVars( commands[ commandIndex ] ) );
		}

		oDbSession = new DatabaseConnection();

		if( !oDbSession.loadConfigByTable( getItemPrefix( commands[ commandIndex ] ), sqlPrefixParam, localTable, true ) )
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), oDbSession.errorCode, oDbSession.errorMessage, "1.2135", commands[ commandIndex ].code );
			return false;
		}

		needTrans = (oDbSession.local && level == 0);

		if( needTrans )
		{
			if( !oDbSession.beginTransaction( "K_INTERNAL_JSONImportToTable" ) )
			{
				CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -105, "Error beggining transaction!\r\n" + oDbSession.errorMessage, "1.2136", commands[ commandIndex ].code );
				oDbSession.close();
				return false;
			}
		}

		if( !localTable.equals( "" ) )
		{
			noPrefix = oDbSession.useAuthQuery;
		}

		if( level != 0 && src.equals( "" ) )
		{
			src = "null";
		}

		try
		{
			item = new JSONTokener( src ).nextValue();
		}
		catch( Exception e )
		{
			contentsAsStr = CUtil.exceptionText( e );
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -2001, "Error loading JSON structure!\r\n" + contentsAsStr, "1.2137", commands[ commandIndex ].code );
			if( needTrans )
			{
				oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
			}
			oDbSession.close();
			return false;
		}

		// Separators used inside the command parameters
		paramDelim = String.valueOf( '\u0004' );
		fieldDelim = String.valueOf( '\u0005' );
		itemDelim = String.valueOf( '\u0007' );

		if( !parentItem.equals( "" ) )
		{
			params1 = new CMyToken( parentItem, paramDelim );

			while( params1.HasTokens() )
			{
				parentItem = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

				if( !parentItem.equals( "" ) )
				{
					item = CUtil.findJsonChild( item, 0, parentItem, false );

					if( item == null )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -2002, "Parent item \"" + parentItem + "\"not found!", "1.2139", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();
						return false;
					}
				}
			}
		}

		fieldListLength = CUtil.countOccurrences( fieldList, paramDelim ) + 1;
		int fieldEntryType[] = new int[ fieldListLength ];
		String fieldEntryName[] = new String[ fieldListLength ];
		int fieldEntryColNameSrc[] = new int[ fieldListLength ];
		int fieldEntryConvType[] = new int[ fieldListLength ];
		int fieldEntryQuoting[] = new int[ fieldListLength ];
		String fieldEntryColData[] = new String[ fieldListLength ];
		int fieldEntryMaxLength[] = new int[ fieldListLength ];
		String fieldEntryDateFormat[] = new String[ fieldListLength ];

		params = new CMyToken( fieldList, paramDelim );

		int fieldListIndex = 0;
		while( params.HasTokens() )
		{
			paramsStr = params.GetNextToken();

			if( paramsStr.equals( "" ) )
			{
				continue;
			}

			params1 = new CMyToken( paramsStr, fieldDelim );

			fieldEntryType[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryName[ fieldListIndex ] = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );
			fieldEntryColNameSrc[ fieldListIndex ] = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			fieldEntryConvType[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryQuoting[ fieldListIndex ] = CUtil.StringToInt( params1.GetNextToken() );
			fieldEntryColData[ fieldListIndex ] = params1.GetNextToken();
			fieldEntryMaxLength[ fieldListIndex ] = CUtil.StringToInt( evaluateSimple( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			fieldEntryDateFormat[ fieldListIndex ] = evaluateText( params1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

			if( fieldEntryColNameSrc[ fieldListIndex ] > 0 )
			{
				fieldEntryColNameSrc[ fieldListIndex ]--;
			}

			fieldListIndex++;
		}

		defListLength = CUtil.countOccurrences( defList, paramDelim ) + 1;
		int defEntryType[] = new int[ defListLength ];
		int defEntryTableIndex[] = new int[ defListLength ];
		String defEntryColData[] = new String[ defListLength ];
		int defEntryColNameSrc[] = new int[ defListLength ];
		int defEntryConvType[] = new int[ defListLength ];
		int defEntryQuoting[] = new int[ defListLength ];
		String defEntryName[] = new String[ defListLength ];
		int defEntryMaxLength[] = new int[ defListLength ];
		String defEntryDateFormat[] = new String[ defListLength ];

		defParams = new CMyToken( defList, paramDelim );

		int defListIndex = 0;
		while( defParams.HasTokens() )
		{
			paramsStr = defParams.GetNextToken();

			if( paramsStr.equals( "" ) )
			{
				continue;
			}

			defParams1 = new CMyToken( paramsStr, fieldDelim );

			defEntryType[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryTableIndex[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() ) - 1;
			defEntryColData[ defListIndex ] = defParams1.GetNextToken();
			defEntryColNameSrc[ defListIndex ] = CUtil.StringToInt( evaluateSimple( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			defEntryConvType[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryQuoting[ defListIndex ] = CUtil.StringToInt( defParams1.GetNextToken() );
			defEntryName[ defListIndex ] = defParams1.GetNextToken();
			defEntryMaxLength[ defListIndex ] = CUtil.StringToInt( evaluateSimple( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) ) );
			defEntryDateFormat[ defListIndex ] = evaluateText( defParams1.GetNextToken(), getItemVars( commands[ commandIndex ] ) );

			if( defEntryColNameSrc[ defListIndex ] > 0 )
			{
				defEntryColNameSrc[ defListIndex ]--;
			}

			defListIndex++;
		}

		if( !listItem.equals( "" ) )
		{
			item = CUtil.findJsonChild( item, 0, listItem, false );
		}

		if( item == JSONObject.NULL )
		{
			obj = null;
		}
		else if( !(item instanceof JSONArray) )
		{
			obj = item;
		}
		else
		{
			try
			{
				obj = ((JSONArray)item).get( 0 );
			}
			catch( Exception e )
			{
				obj = null;
			}
		}

		errorLog = "";
		errorRef = "";
		arrayIndex = 0;
		errorCode = 0;
		String column_ = "";

		while( obj != null )
		{
			parents[ level ] = obj;

			if( !localTable.equals( "" ) )
			{
				if( oDbSession.local && oDbSession.connectionType != CDadosCarregados.DatabaseType.SQLITE )
				{
					if( noPrefix )
					{
						if( insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + "\"" + localTable + "\"(M_SYN,";
					}
					else
					{
						if( insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + localTable + "(M_SYN,";
					}

					values = "Values('N',";
				}
				else
				{
					if( noPrefix )
					{
						if( oDbSession.local && insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + "\"" + localTable + "\"(";
					}
					else
					{
						if( oDbSession.local && insertOrReplace )
						{
							SQL = "Insert Or Replace Into ";
						}
						else
						{
							SQL = "Insert Into ";
						}

						SQL += oDbSession.schemaPrefix + localTable + "(";
					}

					values = "Values(";
				}
			}
			else
			{
				SQL = "";
				values = "";
			}

			for( int u=0; u < fieldListIndex; u++ )
			{
				if( fieldEntryType[ u ] == 1 )
				{
					itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );

					if( itemObj != null )
					{
						column_ = CUtil.extractBetween( "COL(", fieldEntryColData[ u ], ")" );

						if( !column_.equals( "" ) )
						{
							fieldValue = CUtil.jsonToString( itemObj, valueType );
						}
						else
						{
							fieldValue = "";
						}
					}
					else
					{
						column_ = "";
						fieldValue = "";
					}
				}
				else if( fieldEntryType[ u ] == 3 )
				{
					// Sub level that writes its own records
					column_ = "";
					fieldValue = "";

					if( fieldEntryName[ u ].equals( "" ) )
					{
						itemObj = obj;
					}
					else
					{
						itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );
					}

					if( itemObj != null )
					{
						parents[ level + 1 ] = itemObj;
						subLvlIndexStr = fieldEntryColData[ u ];
						subLvlIndex = CUtil.StringToInt( subLvlIndexStr ) - 1;

						if( subLvlIndex < 0 || subLvlIndex > maxCommandIndex )
						{
							CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing action!\r\nAction index  out of bounds." + errorLog, "1.2140", commands[ commandIndex ].code );
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						if( !importLevel( commands, subLvlIndex, maxCommandIndex, parents, level + 1, noPrefix, null, null ) )
						{
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}
					}
				}
				else if( fieldEntryType[ u ] == 4 )
				{
					// Sub level whose columns and values are added to this record
					itemObj = CUtil.findJsonChild( obj, fieldEntryColNameSrc[ u ], fieldEntryName[ u ], false );

					if( itemObj != null )
					{
						parents[ level + 1 ] = itemObj;
						subLvlIndexStr = fieldEntryColData[ u ];
						subLvlIndex = CUtil.StringToInt( subLvlIndexStr ) - 1;

						if( subLvlIndex < 0 || subLvlIndex > maxCommandIndex )
						{
							CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing action!\r\nAction index  out of bounds." + errorLog, "1.2141", commands[ commandIndex ].code );
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						StringHolder fieldsHolder = new StringHolder( SQL );
						StringHolder valuesHolder = new StringHolder( values );

						if( !importLevel( commands, subLvlIndex, maxCommandIndex, parents, level + 1, noPrefix, fieldsHolder, valuesHolder ) )
						{
							if( needTrans )
							{
								oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
							}
							oDbSession.close();

							return false;
						}

						SQL = fieldsHolder.value;
						values = valuesHolder.value;

						column_ = "";
						fieldValue = "";
					}
					else
					{
						column_ = "";
						fieldValue = "";
					}
				}
				else if( fieldEntryType[ u ] == 5 )
				{
					column_ = CUtil.extractBetween( "COL(", fieldEntryColData[ u ], ")" );

					if( obj != null )
					{
						fieldValue = CUtil.jsonToString( obj, valueType );
					}
					else
					{
						fieldValue = "";
					}
				}
				else
				{
					column_ = "";
					fieldValue = "";
				}

				if( (fieldEntryType[ u ] == 1 || fieldEntryType[ u ] == 2 || fieldEntryType[ u ] == 5) && !column_.equals( "" ) )
				{
					if( fieldEntryConvType[ u ] == 1 )
					{
						if( trimParam )
						{
							fieldValue = CUtil.trimSpaces( fieldValue );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}
					else if( fieldEntryConvType[ u ] == 2 )
					{
						if( fieldValue.equals( "" ) )
						{
							fieldValue = "0";
						}
						else if( !decimalDelim.equals( "" ) )
						{
							fieldValue = fieldValue.replace( decimalDelim, "." );
						}
					}
					else if( fieldEntryConvType[ u ] == 3 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseDateByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}

					else if( fieldEntryConvType[ u ] == 4 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseTimeByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}
					else if( fieldEntryConvType[ u ] == 5 )
					{
						if( !fieldEntryDateFormat[ u ].equals( "" ) )
						{
							fieldValue = CUtil.parseDateTimeByPattern( fieldValue, fieldEntryDateFormat[ u ] );
						}

						if( fieldEntryMaxLength[ u ] > 0 )
						{
							fieldValue = CUtil.leftSubstring( fieldValue, fieldEntryMaxLength[ u ] );
						}
					}

					fieldValue = fieldValue.replace( "'", "''" );

					if( noPrefix )
					{
						SQL += "\"" + column_ + "\",";
					}
					else
					{
						SQL += column_ + ",";
					}

					if( fieldEntryQuoting[ u ] == 2 || fieldEntryQuoting[ u ] == 3 )
					{
						values += fieldValue + ",";
					}
					else
					{
						values += "'" + fieldValue + "',";
					}
				}
			}

			String defItemValue;

			for( int u=0; u < defListIndex; u++ )
			{
				if( defEntryType[ u ] == 1 )
				{
					if( defEntryConvType[ u ] == 2 )
					{
						defItemValue = evaluateSimple( defEntryColData[ u ], getItemVars( commands[ commandIndex ] ) );
					}
					else
					{
						defItemValue = evaluateText( defEntryColData[ u ], getItemVars( commands[ commandIndex ] ) );
					}
				}
				else if( defEntryType[ u ] == 2 )
				{
					tableIndex = defEntryTableIndex[ u ];

					if( tableIndex < 0 || tableIndex > level )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -1, "Error parsing default item!\r\nTable index " + CUtil.intToString( tableIndex ) + " out of bounds." + errorLog, "1.2142", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();

						return false;
					}

					itemObj = parents[ tableIndex ];
					defItemNameSrc = defEntryColNameSrc[ u ];
					params1 = new CMyToken( defEntryColData[ u ], itemDelim );

					while( params1.HasTokens() )
					{
						defItem = params1.GetNextToken();

						if( defItem.indexOf( '.' ) >= 0 )
						{
							// Dotted path, parts may be enclosed in double quotes
							DelimitedTokenizer pathTokens = new DelimitedTokenizer( defItem );
							pathTokens.setDelimiter( "." );
							pathTokens.blockStart = "\"";
							pathTokens.blockEnd = "\"";

							paramsStr = evaluateText( pathTokens.nextToken(), getItemVars( commands[ commandIndex ] ) );

							while( !paramsStr.equals( "" ) )
							{
								itemObj = CUtil.findJsonChild( itemObj, defItemNameSrc, paramsStr, false );

								if( itemObj == null )
								{
									break;
								}

								paramsStr = evaluateText( pathTokens.nextToken(), getItemVars( commands[ commandIndex ] ) );
							}

							if( itemObj == null )
							{
								break;
							}
						}
						else
						{
							paramsStr = evaluateText( defItem, getItemVars( commands[ commandIndex ] ) );

							if( !paramsStr.equals( "" ) )
							{
								itemObj = CUtil.findJsonChild( itemObj, defItemNameSrc, paramsStr, false );

								if( itemObj == null )
								{
									break;
								}
							}
						}

						defItemNameSrc = 0;
					}

					if( itemObj != null )
					{
						defItemValue = CUtil.jsonToString( itemObj, valueType );
					}
					else
					{
						defItemValue = "";
					}
				}
				else
				{
					defItemValue = "";
				}

				String defColumn = CUtil.extractBetween( "COL(", defEntryName[ u ], ")" );

				if( !defColumn.equals( "" ) )
				{
					if( defEntryConvType[ u ] == 1 )
					{
						if( trimParam )
						{
							defItemValue = CUtil.trimSpaces( defItemValue );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 2 )
					{
						if( defItemValue.equals( "" ) )
						{
							defItemValue = "0";
						}
						else if( !decimalDelim.equals( "" ) )
						{
							defItemValue = defItemValue.replace( decimalDelim, "." );
						}
					}
					else if( defEntryConvType[ u ] == 3 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseDateByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 4 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseTimeByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}
					else if( defEntryConvType[ u ] == 5 )
					{
						if( !defEntryDateFormat[ u ].equals( "" ) )
						{
							defItemValue = CUtil.parseDateTimeByPattern( defItemValue, defEntryDateFormat[ u ] );
						}

						if( defEntryMaxLength[ u ] > 0 )
						{
							defItemValue = CUtil.leftSubstring( defItemValue, defEntryMaxLength[ u ] );
						}
					}

					defItemValue = defItemValue.replace( "'", "''" );

					if( noPrefix )
					{
						SQL += "\"" + defColumn + "\",";
					}
					else
					{
						SQL += defColumn + ",";
					}

					if( defEntryQuoting[ u ] == 2 || defEntryQuoting[ u ] == 3 )
					{
						values += defItemValue + ",";
					}
					else
					{
						values += "'" + defItemValue + "',";
					}
				}
			}

			if( !localTable.equals( "" ) )
			{
				// Drop the trailing commas and close both lists
				SQL = CUtil.leftSubstring( SQL, SQL.length() - 1 );
				values = CUtil.leftSubstring( values, values.length() - 1 );

				SQL += ") " + values + ")";

				if( !oDbSession.execute( SQL ) )
				{
					if( stopOnError )
					{
						CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -103, "Error inserting record into database!\r\n" + oDbSession.errorMessage + "\r\n" + SQL, "1.2143", commands[ commandIndex ].code );
						if( needTrans )
						{
							oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" );
						}
						oDbSession.close();

						return false;
					}

					errorLog += "Error inserting record into database!\r\n" + oDbSession.errorMessage + "\r\n" + SQL + "\r\n\r\n";
					errorRef = "1.2145";
					errorCode = -103;
				}
			}
			else
			{
				if( fieldListHolder != null )
				{
					fieldListHolder.value = fieldListHolder.value + SQL;
				}

				if( valueListHolder != null )
				{
					valueListHolder.value = valueListHolder.value + values;
				}
			}

			arrayIndex++;

			if( item == JSONObject.NULL || !(item instanceof JSONArray) )
			{
				break;
			}
			else
			{
				try
				{
					obj = ((JSONArray)item).get( arrayIndex );
				}
				catch( Exception e )
				{
					obj = null;
				}
			}
		}

		if( needTrans )
		{
			if( !oDbSession.commitTransaction( "K_INTERNAL_JSONImportToTable" ) )
			{
				CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), -106, "Error commiting transaction!\r\n" + oDbSession.errorMessage, "1.2144", commands[ commandIndex ].code );
				oDbSession.close();

				return false;
			}
		}

		oDbSession.close();

		if( errorCode == 0 )
		{
			CDadosCarregados.clearResult( getItemErrorState( commands[ commandIndex ] ) );
			return true;
		}
		else
		{
			CDadosCarregados.setResult( getItemErrorState( commands[ commandIndex ] ), errorCode, errorLog, errorRef, commands[ commandIndex ].code );
			return false;
		}
	}

	public void importStructure( ScriptCommand command )
	{
		int commandCount = CUtil.countChar( getItemName( command ), '\u0001' ) + 1;
		ScriptCommand commands[] = new ScriptCommand[ commandCount ];

		CMyToken params = new CMyToken( getItemName( command ), String.valueOf( '\u0001' ) );
		int commandIndex = 0;

		while( params.HasTokens() )
		{
			commands[ commandIndex ] = new ScriptCommand();
			commands[ commandIndex ].code = getItemCode( command );
			commands[ commandIndex ].name = params.GetNextToken();
			commands[ commandIndex ].vars = getItemVars( command );

			commandIndex++;
		}

		ArgEntry entries[] = new ArgEntry[ 10 ];

		for( int u=0; u < 10; u++ )
		{
			entries[ u ] = new ArgEntry();
			entries[ u ].payload = null;
		}

		exportJsonStructure( commands, 0, commandCount - 1, entries, 0, null );
	}

/*
 * Turns script command definitions into actions: JSON export, navigation-app commands and speech
 * output. Each public entry point splits the command's definition string on tokenSeparator and
 * evaluates the tokens through evaluator in a fixed order. It then reports exactly one success or
 * error through CDadosCarregados, except for nested export calls, which only hand their text back.
 * The JSON export recurses through other actions and walks database records held in the args
 * cursor array, one slot per nesting level. The navigation commands share the client stored in
 * CDadosCarregados.navAppClient, so initTomTom must run before any of them.
 */
// Builds exported JSON structures and handles the TomTom navigation and speech commands.
	/**
	 * Renders one export action as JSON text. argIndex is the nesting level and selects the args
	 * cursor for this level's query. A non-null output receives the text and nothing is written or
	 * reported; with null output the text goes to a file or a form target, and success is
	 * reported. Returns false after reporting an error.
	 */
	boolean exportJsonStructure(ScriptCommand[] actions, int actIndex, int numActions, ArgEntry[] args, int argIndex, StringHolder output) {
		CMyToken c, items, parts;
		int outputMode, fileFormat, jsonMode;
		String target, query, dbProfile, header, arrayName, footer, itemsDef, project, prefix;
		String result, itemSeparator, fieldSeparator, pending, records, body, fields;
		String item, name, value, format;
		int type, index, valueType, decimals, dataType;
		String outbuffer, datastring;
		StringHolder childOutput;

		// Definition tokens in order: output mode, file format, target, query, database profile,
		// header, array name, JSON mode, footer, item definitions, project.
		c=new CMyToken(getItemName(actions[actIndex]), tokenSeparator);

		outputMode=CUtil.StringToInt(evaluator.evaluateTyped(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		fileFormat=CUtil.StringToInt(evaluator.evaluateTyped(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		target=c.GetNextToken();
		query=evaluator.evaluateString(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		dbProfile=CUtil.extractBetween("DBPRF(", c.GetNextToken(), ")");
		header=evaluator.evaluateString(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		arrayName=evaluator.evaluateString(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		jsonMode=CUtil.StringToInt(evaluator.evaluateTyped(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex, null, 0));
		footer=evaluator.evaluateString(c.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0);
		itemsDef=c.GetNextToken();
		project=CUtil.extractBetween("PRJ(", c.GetNextToken(), ")");
		// A project equal to CDadosCarregados.serverPort gets no prefix, any other project "P"
		// gives "P.", and with no project the action's own prefix is used.
		if(!project.equals("")) {
			if(project.equals(CDadosCarregados.serverPort)) {
				prefix="";
			}
			else {
				prefix=project + ".";
			}
		}
		else {
			prefix=getItemPrefix(actions[actIndex]);
		}
		// File formats: 1 is UTF-16 with a byte order mark, 3 uses CUtil.toEncodedBytes, and every
		// other value becomes 2, written with CUtil.toAnsiBytes.
		if((fileFormat!=1) && (fileFormat!=3)) {
			fileFormat=2;
		}

		// Each nested level uses argIndex+1, so this caps nesting at levels 0 to 9 and stops
		// runaway recursion between actions that reference each other.
		if(argIndex>=10) {
			CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-1,"Too many sublevels in export structure!","1.2146",actions[actIndex].code);
			return false;
		}

		if(!query.equals("")) {
			// A non-empty return string is the error text. On success the records sit in
			// args[argIndex], and moveFirst positions the cursor on the first one.
			result=CUtil.executeQuery(args[argIndex],CUtil.StringToInt(dbProfile),query,prefix);
			if(!result.equals("")) {
				CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-1,"Error executing sql query!\r\n" + result,"1.2147",actions[actIndex].code);
				return false;
			}

			CUtil.moveFirst(args[argIndex]);
		}
		else {
			result="";
		}

		// Token separators...
		itemSeparator=String.valueOf((char) 4);
		// Control characters 4 and 5 split the item list and the fields inside each item, so they
		// cannot appear inside item text.
		fieldSeparator=String.valueOf((char) 5);
		// pending holds the rendered pair of the latest item, not yet joined to fields. records
		// collects the rendered bodies of every record.
		pending="";
		records="";
		// One pass per record when a query is given, a single pass otherwise
		while(true) {
			// With a query, the loop ends once the cursor's enabled flag is set by moveFirst or
			// moveNext, and it is checked before each record is rendered. An empty result set
			// therefore yields an empty body.
			if(args[argIndex].enabled && (!query.equals(""))) {
				body=records;
				break;
			}

			// Item fields in order: type, name, value type, value, decimals, format, data type.
			// Names and values are evaluated with level argIndex+1.
			items=new CMyToken(itemsDef, itemSeparator);
			fields="";
			while(items.HasTokens()) {
				item=items.GetNextToken();
				if(item.equals("")) {
					continue;
				}

				parts=new CMyToken(item, fieldSeparator);

				type=CUtil.StringToInt(parts.GetNextToken());
				name=evaluator.evaluateString(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
				valueType=CUtil.StringToInt(parts.GetNextToken());
				value=parts.GetNextToken();
				decimals=CUtil.StringToInt(evaluator.evaluateTyped(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 2, args, argIndex+1, null, 0));
				format=evaluator.evaluateString(parts.GetNextToken(), getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
				dataType=CUtil.StringToInt(parts.GetNextToken());

				// Each rendered pair is joined to fields only when the next item starts, and the
				// last one is joined after the loop. Example: items a=1 and b=2 leave fields
				// "\"a\":1" and pending "\"b\":2", which become the body "\"a\":1,\"b\":2".
				if(!pending.equals("")) {
					if(!fields.equals("")) {
						pending=fields + "," + pending;
					}
					fields=pending;
				}

				if(type==1) {	// Value
					// Value type 2 is evaluated as a number and all others as text. Types 3, 4 and
					// 5 are then reformatted when a format is given, and decimals >= 0 are applied
					// to every type except 2.
					if(!value.equals("")) {
						if(valueType==2) {
							value=evaluator.evaluateTyped(value, getItemVars(actions[actIndex]), 1, 2, args, argIndex+1, null, 0);
						}
						else {
							value=evaluator.evaluateString(value, getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex+1, null, 0);
						}
						// Apply format...
						if(valueType==3) {	// DATE
							if(!format.equals("")) {
								value=CUtil.formatDateByPattern(value,format);
							}
						}
						else if(valueType==4) {	// TIME
							if(!format.equals("")) {
								value=CUtil.formatDateTimeByPattern(value,format);
							}
						}
						else if(valueType==5) {	// TIMESTAMP
							if(!format.equals("")) {
								value=CUtil.formatDateTimeByPattern(value,format);
							}
						}

						// Decimals
						if((valueType!=2) && (decimals>=0)) {
							value=CUtil.setDecimals(value, decimals);
						}
					}
					else {
						// An empty value is forced to data type 6 and is therefore rendered as the
						// JSON literal null.
						dataType=6;
					}

					// Data type: 2 is written as is
					if(dataType!=2) {
						if(dataType==5) {	// BOOLEAN
							// Example: "Yes" and "1" give true, "no" gives false, and "7" falls
							// through to StringToInt, which is non-zero, so it gives true.
							if(value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("1")) {
								value="true";
							}
							else if(value.equalsIgnoreCase("FALSE") || value.equalsIgnoreCase("NO") || value.equalsIgnoreCase("0")) {
								value="false";
							}
							else {
								if(CUtil.StringToInt(value)!=0) {
									value="true";
								}
								else {
									value="false";
								}
							}
						}
						else if(dataType==6) {	// NULL
							value="null";
						}
						else {	// STRING
							value="\"" + CUtil.escapeJson(value) + "\"";
						}
					}
				}
				else if(type==3) {	// Nested structure from another action, one level down
					// The value is a 1-based action number, so "3" selects actions[2]. On a bad
					// index this level's cursor payload is dropped, and query results are freed
					// only when the cursor is not visible.
					index=CUtil.StringToInt(value)-1;	// 1..num actions
					if((index<0) || (index>numActions)) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-1,"Error parsing action!\r\nAction index " + value + " out of bounds." + result,"1.2148",actions[actIndex].code);
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((SqliteResultSet) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					childOutput=new StringHolder(value);
					// Runs the child one level down so its own query uses the next cursor and
					// leaves the current record in place. The non-null holder makes the child
					// return its text instead of writing it.
					if(!exportJsonStructure(actions, index, numActions, args, argIndex+1, childOutput)) {
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((SqliteResultSet) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					value=childOutput.value;
				}
				else if(type==4) {	// Nested structure from another action, same level
					index=CUtil.StringToInt(value)-1;	// 1..num actions
					if((index<0) || (index>numActions)) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-1,"Error parsing action!\r\nAction index " + value + " out of bounds." + result,"1.2149",actions[actIndex].code);
						if(args[argIndex].payload!=null) {
							if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
								((SqliteResultSet) args[argIndex].payload).freeResults();
							}
							args[argIndex].payload=null;
						}
						return false;
					}
					childOutput=new StringHolder(value);
					// The child reuses the same cursor slot, args[argIndex], as this action.
					if(!exportJsonStructure(actions, index, numActions, args, argIndex, childOutput)) {
						if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
							((SqliteResultSet) args[argIndex].payload).freeResults();
						}
						args[argIndex].payload=null;
						return false;
					}
					value=childOutput.value;
				}

				// name => value
				if(jsonMode==2) {	// values only
					pending=value;
				}
				else {
					pending="\"" + CUtil.escapeJson(name) + "\":" + value;
				}
			}

			// Closes one record by joining fields with the last pending pair. pending is reset so
			// the next record starts empty.
			body=pending;
			if(!body.equals("")) {
				if(!fields.equals("")) {
					body=fields + "," + body;
				}
				pending="";
			}
			else {
				pending=body;
				body=fields;
			}

			// Mode 1 wraps each record in braces, and mode 2 joins the bare value lists. Any other
			// mode stops after the first record and emits a single object.
			if(jsonMode==1) {	// ARRAY of objects
				if(records.equals("")) {
					records="{" + body + "}";
				}
				else {
					records=records + ",{" + body + "}";
				}
			}
			else {
				if(jsonMode!=2) {	// single object
					break;
				}
				if(records.equals("")) {
					records=body;
				}
				else {
					records=records + "," + body;
				}
			}

			// Without a query the items are rendered once, against the current context.
			if(query.equals("")) {
				body=records;
				break;
			}
			// Read next record...
			CUtil.moveNext(args[argIndex]);
		}

		// Modes 1 and 2 yield an array, with "[]" when empty, and other modes yield an object or
		// null. Example: mode 1 with records a=1 and a=2 gives [{"a":1},{"a":2}].
		if(jsonMode==1) {
			if(body.equals("")) {
				outbuffer="[]";
			}
			else {
				outbuffer="[" + body + "]";
			}
		}
		else if(jsonMode==2) {
			if(body.equals("")) {
				outbuffer="[]";
			}
			else {
				outbuffer="[" + body + "]";
			}
		}
		else {
			if(body.equals("")) {
				outbuffer="null";
			}
			else {
				outbuffer="{" + body + "}";
			}
		}

		// A non-empty array name turns the result into a "name":value member, ready to sit inside
		// a parent object.
		if(!arrayName.equals("")) {
			outbuffer="\"" + CUtil.escapeJson(arrayName) + "\":" + outbuffer;
		}

		// Releases this level's result set once all records have been read, so a nested level does
		// not keep its query open.
		if((!query.equals("")) && (args[argIndex].payload!=null)) {
			if((!args[argIndex].visible) && (args[argIndex].payload!=null)) {	// not visible
				((SqliteResultSet) args[argIndex].payload).freeResults();
			}
			args[argIndex].payload=null;
		}

		// Header and footer
		datastring=header + outbuffer + footer;

		if(output!=null) {
			output.value=datastring;
		}
		else {
			if(outputMode==1) {	// FILE
				// The target is evaluated as a path only in file mode; form mode passes the raw
				// target token to SetTarget.
				result=CUtil.toForwardSlashes(evaluator.evaluateString(target, getItemVars(actions[actIndex]), 1, 1, null, true, false, "", args, argIndex, null, 0));

				try {
					// Deleting first matters because RandomAccessFile does not truncate an
					// existing file, so a shorter export would leave old bytes at the end.
					// Failures are ignored here and surface when the file is opened.
					new File(result).delete();
				}
				catch(Exception e) {
				}

				if(fileFormat==1) {
					// Unicode file
					RandomAccessFile randFile;

					// Create file...
					try {
						randFile=new RandomAccessFile(result,"rws");
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2150",actions[actIndex].code);
						return false;
					}

					try {
						// writeChar and writeChars write each char as two big-endian bytes, so the
						// file starts with the FE FF byte order mark.
						randFile.writeChar(CUtil.swapCharBytes(0xFEFF));	// Add Byte Order Mark
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-508,"Error writing unicode marker in file!\r\n" + e.getMessage(),"1.2151",actions[actIndex].code);
						return false;
					}

					try {
						randFile.writeChars(CUtil.swapStringBytes(datastring));
						randFile.close();
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2152",actions[actIndex].code);
						try {
							randFile.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}
				else if(fileFormat==3) {
					RandomAccessFile randFile;

					// Create file...
					try {
						randFile=new RandomAccessFile(result,"rws");
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2153",actions[actIndex].code);
						return false;
					}

					try {
						randFile.write(CUtil.toUtf8Bytes(datastring));
						randFile.close();
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2155",actions[actIndex].code);
						try {
							randFile.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}
				else {	// ANSI
					FileOutputStream osw;

					// Create file...
					try {
						// With append false the stream truncates any existing file.
						osw=new FileOutputStream(result,false);	// overwrite
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-503,"Error opening file!\r\n" + e.getMessage(),"1.2156",actions[actIndex].code);
						return false;
					}

					try {
						osw.write(CUtil.toLatin1Bytes(datastring));
						osw.close();
					}
					catch(Exception e) {
						CDadosCarregados.setResult(getItemErrorState(actions[actIndex]),-508,"Error writing to file!\r\n" + e.getMessage(),"1.2157",actions[actIndex].code);
						try {
							osw.close();
						}
						catch(Exception e2) {
						}
						return false;
					}
				}

				// Passes the written file to CUtil.scanMediaFile with the form.
				CUtil.scanMediaFile(form, result);
			}
			else {
				// Without file output, the JSON text is stored into the form target named by the
				// target token.
				form.SetTarget(target, datastring, true, true, getItemVars(actions[actIndex]));
			}

			CDadosCarregados.clearResult(getItemErrorState(actions[actIndex]));
		}
		
		return true;
	}
	
	// *** NAVIGATION

	public void initTomTom(ScriptCommand cmd) {
		try {
			com.d.navclient.NavAppClient tracker;
			tracker=com.d.navclient.NavAppClient.NavAppClientFactory.create(form, new com.d.navclient.NavAppListener() {});
			if(tracker==null) {
				throw new Exception("Error initializing TomTom API!\r\nNull Nav App Client handler was returned!");
			}
			CDadosCarregados.navAppClient=tracker;
		}
		catch(Exception e) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.549",getItemCode(cmd));
			return;
		}

		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * The first token selects the destination kind: 2 is an address given as country, city, road
	 * and number; 3 is number, city and country; anything else is coordinates plus a name. The
	 * destination is handed to the client, and then the navigation app is launched.
	 */
	public void navigateToDestination(ScriptCommand cmd) {
		CMyToken c;
		int type;
		String address, road, civic, city, country;
		double latitude, longitude;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		try {
			com.d.navclient.GeoPoint destination;

			if(CDadosCarregados.navAppClient==null) {
				throw new Exception("TomTom not initialized!");
			}

			if(type==2) {
				// Address
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				road=evaluateText(c.GetNextToken(), getItemVars(cmd));
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				// Builds "road city number, country". Example: "High St", "Leeds", "5", "UK" gives
				// "High St Leeds 5, UK".
				if(road.length()!=0) {
					address=road + " ";
				}
				if(city.length()!=0) {
					address=address + city;
				}
				if(civic.length()!=0) {
					address=address + " " + civic;
				}
				if(country.length()!=0) {
					address=address + ", " + country;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				// The search request runs on the handler's thread. This thread then polls
				// result.value every 100 ms, up to 300 times, about 30 seconds.
				CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
					@Override
					public void refresh() {
						CDadosCarregados.navAppClient.getSearch().searchPlaces(searchText,1,new com.d.navclient.GeoPoint.GeoPointCallback() {
							@Override
							public void onPlaces(java.util.List<com.d.navclient.GeoPoint> places) {
								if (!places.isEmpty())
									located.value = places.get(0);
								result.value = 1;
							}
						});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				// A null location at this point is reported as "destination not found".
				destination=(com.d.navclient.GeoPoint)located.value;

			}
			else if(type==3) {
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				// Builds "country  city, number", with two spaces when both country and city are
				// set. Example: "PT", "Porto", "10" gives "PT  Porto, 10".
				if(country.length()!=0) {
					address=country + " ";
				}
				if(city.length()!=0) {
					address=address + " " + city;
				}
				if(civic.length()!=0) {
					address=address + ", " + civic;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
					@Override
					public void refresh() {
						CDadosCarregados.navAppClient.getSearch().searchPlaces(
								searchText,
								1,
								new com.d.navclient.GeoPoint.GeoPointCallback() {
							@Override
							public void onPlaces(java.util.List<com.d.navclient.GeoPoint> places) {
								if (!places.isEmpty())
									located.value = places.get(0);
								result.value = 1;
							}
						});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.navclient.GeoPoint)located.value;

			}
			else {
				// Coordinates
				latitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				longitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				// Destination name
				address=evaluateText(c.GetNextToken(), getItemVars(cmd));

				destination=CDadosCarregados.navAppClient.createPoint(longitude, latitude);
			}

			if(destination==null) {
				throw new Exception("Specified destination not found!");
			}

			CDadosCarregados.navAppClient.getRouter().calculateRoute(
					destination,
					new com.d.navclient.NavRoute.RouteCallback() {}
			);

			  // launch TomTom Nav App...
			  Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			  if (intent == null) {
				  throw new Exception("No intent found to start navapp!");
			  }

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.441",cmd.code);
			return;
		}

		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Follows the same token layout and destination lookup as navigateToDestination, except that
	 * coordinate mode reads no name token. The destination is then passed through navAppClient.b() with
	 * an empty string before the app is launched.
	 */
	public void planRouteToDestination(ScriptCommand cmd) {
		CMyToken c;
		int type;
		String address, road, civic, city, country;
		double latitude, longitude;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		try {
			com.d.navclient.GeoPoint destination;

			if(CDadosCarregados.navAppClient==null) {
				throw new Exception("TomTom not initialized!");
			}

			if(type==2) {
				// Address
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				road=evaluateText(c.GetNextToken(), getItemVars(cmd));
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				if(road.length()!=0) {
					address=road + " ";
				}
				if(city.length()!=0) {
					address=address + city;
				}
				if(civic.length()!=0) {
					address=address + " " + civic;
				}
				if(country.length()!=0) {
					address=address + ", " + country;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
					@Override
					public void refresh() {
						CDadosCarregados.navAppClient.getSearch().searchPlaces(searchText,1,new com.d.navclient.GeoPoint.GeoPointCallback() {
							@Override
							public void onPlaces(java.util.List<com.d.navclient.GeoPoint> places) {
								if (!places.isEmpty())
									located.value = places.get(0);
								result.value = 1;
							}
						});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.navclient.GeoPoint)located.value;

			}
			else if(type==3) {
				civic=evaluateText(c.GetNextToken(), getItemVars(cmd));
				city=evaluateText(c.GetNextToken(), getItemVars(cmd));
				country=evaluateText(c.GetNextToken(), getItemVars(cmd));

				address="";
				if(country.length()!=0) {
					address=country + " ";
				}
				if(city.length()!=0) {
					address=address + " " + city;
				}
				if(civic.length()!=0) {
					address=address + ", " + civic;
				}

				timeout=0;
				final IntHolder result=new IntHolder(0);
				final ObjectHolder located;	// Destination location...
				located=new ObjectHolder(null);
				final String searchText = address;
				CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
					@Override
					public void refresh() {
						CDadosCarregados.navAppClient.getSearch().searchPlaces(
								searchText,
								1,
								new com.d.navclient.GeoPoint.GeoPointCallback() {
							@Override
							public void onPlaces(java.util.List<com.d.navclient.GeoPoint> places) {
								if (!places.isEmpty())
									located.value = places.get(0);
								result.value = 1;
							}
						});
					}
				});

				while((timeout<300) && (result.value==0)) {	// 30 seconds...
					CUtil.sleepMillis(100);
					timeout++;
				}

				destination=(com.d.navclient.GeoPoint)located.value;

			}
			else {
				// Coordinates
				latitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;
				longitude=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))/CDadosCarregados.gpsDistance;

				destination=CDadosCarregados.navAppClient.createPoint(longitude, latitude);
			}

			if(destination==null) {
				throw new Exception("Specified destination not found!");
			}

			CDadosCarregados.navAppClient.getRequests().calculateRoute(destination,"",new com.d.navclient.NavAppRequests.RequestCallback() {});

			// launch TomTom Nav App...
			Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			if (intent == null) {
				throw new Exception("No intent found to start navapp!");
			}

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.442",cmd.code);
			return;
		}

		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Requires an initialized client even though only the app is started.
	 */
	public void launchNavApp(ScriptCommand cmd) {
		try {
			if(CDadosCarregados.navAppClient==null) {
				throw new Exception("TomTom not initialized!");
			}

			// launch TomTom Nav App...
			Intent intent = form.getPackageManager().getLaunchIntentForPackage("com.tomtom.navpad.navapp");

			if (intent == null) {
				throw new Exception("No intent found to start navapp!");
			}

			form.startActivity(intent);
		}
		catch(Exception e) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.551",cmd.code);
			return;
		}

		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Tokens in order: latitude target, longitude target, and a third expression. The position is
	 * requested on the handler thread and polled for up to about 30 seconds.
	 */
	public void getCurrentLocation(ScriptCommand cmd) {
		CMyToken c;
		String latfield, lonfield;
		int timeout;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		latfield=c.GetNextToken();
		lonfield=c.GetNextToken();
		evaluateSimple(c.GetNextToken(), getItemVars(cmd));

		try {
			com.d.navclient.GeoPoint point;

			if(CDadosCarregados.navAppClient==null) {
				throw new Exception("TomTom not initialized!");
			}

			timeout=0;
			final IntHolder result=new IntHolder(0);
			final ObjectHolder located;
			located=new ObjectHolder(null);
			CUtil.runOnHandlerAndWait(false, handler, new Refreshable() {
				@Override
				public void refresh() {
					CDadosCarregados.navAppClient.getRequests().subscribe(
							new com.d.navclient.GeoPoint.GeoPointListener() {
								@Override
								public void onLocation(com.d.navclient.GeoPoint point) {
									located.value = point;
									result.value = 1;
								}
							}
					);
				}
			});

			while((timeout<300) && (result.value==0)) {	// 30 seconds...
				CUtil.sleepMillis(100);
				timeout++;
			}

			point=(com.d.navclient.GeoPoint)located.value;

			if(point==null) {
				throw new Exception("Unable to determine current location!");
			}

			// Multiplying by CDadosCarregados.gpsDistance converts back to the scale the
			// navigation commands divide out. b() feeds the latitude target and a() the longitude
			// target.
			String latitude=CUtil.DoubleToString(point.getLongitude()*CDadosCarregados.gpsDistance, 15, 8);
			String longitude=CUtil.DoubleToString(point.getLatitude()*CDadosCarregados.gpsDistance, 15, 8);

			form.SetTarget(latfield, latitude, true, false, getItemVars(cmd));
			form.SetTarget(lonfield, longitude, true, false, getItemVars(cmd));

			CDadosCarregados.clearResult(getItemErrorState(cmd));

		}
		catch(Exception e) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1, CUtil.exceptionText(e),"1.551",cmd.code);
			return;
		}

	}

	// *** SOUNDS

	public void saveDataWithTone(ScriptCommand cmd) {
		CMyToken c;
		String errorMsg;
		boolean beep, playTone, toneRequested;
		String message;
		int mode, beeptone;
		String destination;

		c=new CMyToken(getItemName(cmd), tokenSeparator);
		message=evaluateText(c.GetNextToken(), getItemVars(cmd));	// Message to be played/saved
		// Mode: 2 saves to a file
		mode=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		beeptone=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		playTone=false;
		if(beeptone==1) {
			beep=true;
		}
		else {
			beep=false;
		}
		toneRequested=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;
		// destination filename/path
		destination=CUtil.toForwardSlashes(evaluateText(c.GetNextToken(), getItemVars(cmd)));

		// The tone is only played when the first option is set too
		if(beep) {
			// The tone applies only when the beep flag is 1 as well; a tone flag alone is ignored.
			playTone=toneRequested;
		}

		errorMsg=SpeechSynthesizer.initialize(form, CDadosCarregados.secondFormDialog);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2158",cmd.code);
			return;
		}

		// Mode 2 writes the spoken message to the destination file with no beep or tone. Every
		// other mode speaks it aloud.
		if(mode==2) {	// file... no beep!
			errorMsg=CDadosCarregados.speechSynthesizer.synthesizeToFile(message, destination);
			if(!errorMsg.equals("")) {
				CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2245",cmd.code);
				return;
			}
		}
		else {	// play message...
			errorMsg=CDadosCarregados.speechSynthesizer.speak(message, beep, playTone);
			if(!errorMsg.equals("")) {
				CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2159",cmd.code);
				return;
			}
			if (playTone) {
				// The tone starts after speak returns. The ToneGenerator constructor takes a
				// stream type and a volume.
				ToneGenerator toneG = new ToneGenerator(1, 100);
				toneG.startTone(24);
			}
		}

		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	// *** NFC AND BLUETOOTH

	/**
	 * Starts the NFC reader for the form. The token is the target that receives each NDEF message
	 * a tag brings, in hex (taken as written); a tag fires N_(1) and each of its messages N_(3) on
	 * the form that defines them.
	 */
	public void startNfc(ScriptCommand cmd) {
		String target=new CMyToken(getItemName(cmd), tokenSeparator).GetNextToken();
		String errorMsg;

		errorMsg=nfcReader().enableNfc(form, target);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2300",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/** The NFC reader of startNfc and the commands below; until startNfc it answers that it is not connected. */
	private NfcTagManager nfcReader() {
		if(CDadosCarregados.nfcTagManager==null) {
			CDadosCarregados.nfcTagManager=new NfcTagManager();
		}
		return CDadosCarregados.nfcTagManager;
	}

	/**
	 * Reads the type of the tag last seen (1 Mifare Classic, 2 Mifare Ultralight, 3 ISO15693)
	 * into the target the token gives (taken as written).
	 */
	public void readNfcTagType(ScriptCommand cmd) {
		String target=new CMyToken(getItemName(cmd), tokenSeparator).GetNextToken();
		IntHolder type=new IntHolder(0);

		String errorMsg=nfcReader().detectTagType(type);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2307",cmd.code);
			return;
		}
		form.SetTarget(target, CUtil.intToString(type.value), true, false, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Reads the id of the tag last seen, in hex. Tokens: the tag type (as readNfcTagType gives
	 * it), the target (taken as written).
	 */
	public void readNfcTagId(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		int type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		String target=c.GetNextToken();
		StringHolder id=new StringHolder("");

		String errorMsg=nfcReader().readTagId(type, id);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2308",cmd.code);
			return;
		}
		form.SetTarget(target, id.value, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Reads blocks of the tag last seen, in hex. Tokens: the tag type, the first block (page for
	 * Mifare Ultralight), the number of bytes, the target (taken as written).
	 */
	public void readNfcBlocks(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		int type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		int block=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		int size=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		String target=c.GetNextToken();
		StringHolder data=new StringHolder("");

		String errorMsg=nfcReader().readBlocks(type, block, size, data);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2309",cmd.code);
			return;
		}
		form.SetTarget(target, data.value, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Writes blocks of the tag last seen. Tokens: the tag type, the first block (page for Mifare
	 * Ultralight), the text to write (a byte a character).
	 */
	public void writeNfcBlocks(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		int type=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		int block=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		String value=evaluateText(c.GetNextToken(), getItemVars(cmd));

		String errorMsg=nfcReader().writeBlocks(type, block, value);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2310",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Writes an NDEF message to the tag present and to each tag seen after it, until another
	 * write or push. Tokens: the message in hex ("" only locks), 1 to lock the tag after writing. Each
	 * write fires N_(4) on the form that defines it.
	 */
	public void writeNfcMessage(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		String message=evaluateText(c.GetNextToken(), getItemVars(cmd));
		boolean lock=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;

		String errorMsg=nfcReader().writeTagMessage(message.equals("") ? null : message, lock);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2311",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Offers an NDEF message (hex, the token) to the devices that come near; each push fires
	 * N_(4) on the form that defines it. The error is the one the system answers.
	 */
	public void pushNfcMessage(ScriptCommand cmd) {
		String message=evaluateText(new CMyToken(getItemName(cmd), tokenSeparator).GetNextToken(), getItemVars(cmd));

		String errorMsg=nfcReader().pushMessage(message);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2312",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Starts or stops a sensor. Tokens: the sensor (1 accelerometer, 2 gyroscope, 3 magnetometer,
	 * 4 orientation, 5 proximity, 6 ambient temperature, 7 light, 8 pressure, 9 humidity, 10
	 * activity, 11 pedometer), the period in milliseconds (0 stops it), 1 to average the readings
	 * of a period (or to let one through per period, for the magnetometer and orientation), the
	 * accelerometer's gravity filter factor, then the targets of its values (taken as written):
	 * x, y, z (and dx, dy, dz for the accelerometer), or the one value. Each reading fires A_(n)
	 * on the form that defines it.
	 */
	public void startSensor(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		SensorMonitor.SensorKind kind=SensorMonitor.toSensorKind(CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd))));
		int period=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		boolean averaging=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;
		double alpha=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		String[] t=new String[6];
		for(int i=0; i<6; i++) {
			t[i]=c.GetNextToken();
		}
		String errorMsg;

		if(CDadosCarregados.sensorMonitor==null) {
			CDadosCarregados.sensorMonitor=new SensorMonitor();
		}
		SensorMonitor sensors=CDadosCarregados.sensorMonitor;
		switch(kind) {
		case Accelerometer: errorMsg=period==0 ? sensors.stopAccelerometer() : sensors.startAccelerometer(form, period, averaging, alpha, t[0], t[1], t[2], t[3], t[4], t[5]); break;
		case Gyroscope: errorMsg=period==0 ? sensors.stopGyroscope() : sensors.startGyroscope(form, period, averaging, t[0], t[1], t[2]); break;
		case Magnetic: errorMsg=period==0 ? sensors.stopMagnetometer() : sensors.startMagnetometer(form, period, averaging, t[0], t[1], t[2]); break;
		case Orientation: errorMsg=period==0 ? sensors.stopOrientation() : sensors.startOrientation(form, period, averaging, t[1], t[2], t[0]); break;
		case Proximity: errorMsg=period==0 ? sensors.stopProximity() : sensors.startProximity(form, period, t[0]); break;
		case AmbientTemperature: errorMsg=period==0 ? sensors.stopAmbientTemperature() : sensors.startAmbientTemperature(form, period, t[0]); break;
		case Light: errorMsg=period==0 ? sensors.stopLight() : sensors.startLight(form, period, t[0]); break;
		case AtmosphericPressure: errorMsg=period==0 ? sensors.stopAtmosphericPressure() : sensors.startAtmosphericPressure(form, period, t[0]); break;
		case RelativeHumidity: errorMsg=period==0 ? sensors.stopRelativeHumidity() : sensors.startRelativeHumidity(form, period, t[0]); break;
		case Activity: errorMsg=period==0 ? sensors.stopActivityRecognition() : sensors.startActivityRecognition(form, period, t[0], t[1]); break;
		case Pedometer: errorMsg=period==0 ? sensors.stopPedometer() : sensors.startPedometer(form, period, t[0]); break;
		default: errorMsg="Unknown sensor!";
		}
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2302",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Connects the RFID reader. Tokens: its Bluetooth address ("" takes the first reader found)
	 * and its port (0 keeps the reader's own).
	 */
	public void connectRfidReader(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		String address=evaluateText(c.GetNextToken(), getItemVars(cmd));
		int port=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		if(CDadosCarregados.rfidReader==null) {
			CDadosCarregados.rfidReader=new RfidReaderHelper();
		}
		String errorMsg=CDadosCarregados.rfidReader.connect(form, address, port);
		if(!errorMsg.equals("")) {
			CDadosCarregados.rfidReader=null;
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2303",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Starts the RFID inventory. Tokens: the targets of each tag's id, RSSI and antenna (taken as
	 * written), 1 to report each tag once, then a filter on the EPC: its hex pattern, its bit
	 * offset and its bit count ("" for none). Each tag fires S_(12) on the form that defines it.
	 */
	public void startRfidInventory(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		String tagTarget=c.GetNextToken();
		String rssiTarget=c.GetNextToken();
		String antennaTarget=c.GetNextToken();
		boolean unique=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;
		String filter=evaluateText(c.GetNextToken(), getItemVars(cmd));
		int offset=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		int bits=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));

		if(CDadosCarregados.rfidReader==null) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-912,"Not connected to a reader!","1.2304",cmd.code);
			return;
		}
		String errorMsg=CDadosCarregados.rfidReader.startInventory(tagTarget, !filter.equals(""), filter, offset, bits, unique, rssiTarget, antennaTarget);
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2305",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Recognizes one phrase. Tokens: 1 to ask the system's recognition screen (else the
	 * recognizer listens in the background), the timeout in seconds, the minimum confidence in
	 * percent, the prompt, then the targets of the text and of its confidence (taken as written).
	 */
	public void recognizeSpeech(ScriptCommand cmd) {
		CMyToken c=new CMyToken(getItemName(cmd), tokenSeparator);
		boolean immediately=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)))==1;
		int timeout=CUtil.StringToInt(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		double minimum=CUtil.StringToDouble(evaluateSimple(c.GetNextToken(), getItemVars(cmd)));
		String prompt=evaluateText(c.GetNextToken(), getItemVars(cmd));
		String textTarget=c.GetNextToken();
		String confidenceTarget=c.GetNextToken();
		StringHolder text=new StringHolder("");
		DoubleHolder confidence=new DoubleHolder(0.0);

		String errorMsg=SpeechRecognition.initialize(form);
		if(errorMsg.equals("")) {
			errorMsg=CDadosCarregados.speechRecognition.recognizeOnce(form, immediately, timeout, minimum, prompt, text, confidence);
		}
		if(!errorMsg.equals("")) {
			CDadosCarregados.setResult(getItemErrorState(cmd),-1,errorMsg,"1.2306",cmd.code);
			return;
		}
		form.SetTarget(textTarget, text.value, true, true, getItemVars(cmd));
		form.SetTarget(confidenceTarget, CUtil.DoubleToString(confidence.value, 12, 2), true, false, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	/**
	 * Bonds the Bluetooth device whose address the token gives and waits for the bond to be made
	 * or refused.
	 */
	public void bondBluetoothDevice(ScriptCommand cmd) {
		String address=evaluateText(new CMyToken(getItemName(cmd), tokenSeparator).GetNextToken(), getItemVars(cmd));

		if(CDadosCarregados.bluetoothBondHelper==null) {
			CDadosCarregados.bluetoothBondHelper=new BluetoothHelper();
		}
		int rc=CDadosCarregados.bluetoothBondHelper.bondDevice(address);
		if(rc<0) {
			CDadosCarregados.setResult(getItemErrorState(cmd),rc,CDadosCarregados.bluetoothBondHelper.errorMessage,"1.2301",cmd.code);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

/*
 * Runs script commands against three resources kept in static fields of CDadosCarregados: a
 * device, a service and a single open reader. Each method splits the command's name string into
 * fields at tokenSeparator, evaluates the fields that are expressions against the command's
 * variables, and then calls the resource. Resource calls return an empty string on success; any
 * other string is treated as the error message. The outcome goes to CDadosCarregados.CommandDone,
 * or to CommandError with a numeric code and a location tag. Values read back are written to the
 * form through SetTarget, and every reader command except reader_open and reader_close fails until
 * reader_open has stored a reader.
 */
/**
 * Instances carry the form that receives output values; the device, service and reader they drive
 * are shared static state, so all instances act on the same resources.
 */
    /**
     * Takes two optional fields, a number expression and an option expression; an empty field
     * leaves that setting untouched. The number is applied before the option, so if the option
     * call fails the new number stays applied.
     */
    public void device_configure(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String numberExpr = token.GetNextToken();
        String optionExpr = token.GetNextToken();

        // The module check runs before either expression is evaluated, unlike device_connect,
        // which evaluates its fields first.
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2160", command.code);
            return;
        }
        if (!numberExpr.equals("")) {
            String value = evaluateSimple(numberExpr, getItemVars(command));
            // The evaluated text is converted with StringToDouble, while the option below goes
            // through StringToInt.
            String result = CDadosCarregados.device.setNumber(CUtil.StringToDouble(value));
            if (!result.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2161", command.code);
                return;
            }
        }
        if (!optionExpr.equals("")) {
            String value = evaluateSimple(optionExpr, getItemVars(command));
            String result = CDadosCarregados.device.setOption(form, CUtil.StringToInt(value));
            if (!result.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2162", command.code);
                return;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Takes no fields from the command; it only checks the module and disconnects.
     */
    public void device_disconnect(ScriptCommand command) {
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2163", command.code);
            return;
        }
        String result = CDadosCarregados.device.disconnect();
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2164", getItemCode(command));
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Takes no fields and reuses the name, number and option saved on the device, so it depends on
     * an earlier connection having filled savedName.
     */
    public void device_reconnect(ScriptCommand command) {
        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2165", command.code);
            return;
        }
        // nothing was connected before
        if (CDadosCarregados.device.savedName.equals("")) {
            // Neither CommandDone nor CommandError is called on this path.
            return;
        }
        String result = CDadosCarregados.device.reconnect(CDadosCarregados.device.savedName,
                CDadosCarregados.device.savedNumber, CDadosCarregados.device.savedOption);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2168", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * The first field is evaluated as text to give the name and the second as an integer to give
     * the number. Both are evaluated before the module check, so evaluation runs even when the
     * check then fails.
     */
    public void device_connect(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int number = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        String error = DeviceModuleCheck.check(form, CDadosCarregados.deviceModuleConfig);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2166", command.code);
            return;
        }
        String result = CDadosCarregados.device.connect(name, number);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2167", getItemCode(command));
        } else {
            CDadosCarregados.clearResult(getItemErrorState(command));
        }
    }

    /**
     * Reads seven fields in a fixed order: text target, number target, amount, mode, flag, text
     * and option. The two targets are variable names taken literally and not evaluated. Mode 1
     * gets results back through holders and writes them here; any other mode passes the target
     * names to the service's request method instead.
     */
    public void service_request(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String textTarget = token.GetNextToken();
        String numberTarget = token.GetNextToken();
        double amount = CUtil.StringToDouble(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        // The flag is true only when the field evaluates to exactly 1; an evaluated 2, for
        // example, gives false.
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2197", command.code);
            return;
        }
        if (mode == 1) {
            // Output holders filled by requestWithResult. Their starting values of "" and 0.0 are
            // what gets written if the call succeeds without setting them.
            StringHolder textResult = new StringHolder("");
            DoubleHolder numberResult = new DoubleHolder(0.0);
            String result = CDadosCarregados.service.requestWithResult(form, flag, option, amount, text,
                    textResult, numberResult);
            if (!result.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2198", command.code);
                return;
            }
            form.SetTarget(textTarget, textResult.value, true, true, null);
            // The numeric result is turned into text with DoubleToString(value, 12, 2) before it
            // reaches the target.
            form.SetTarget(numberTarget, CUtil.DoubleToString(numberResult.value, 12, 2), true, true, null);
        } else {
            // Only the amount and the two target names go to request, so flag, text and option
            // affect only the mode 1 path.
            String result = CDadosCarregados.service.request(form, textTarget, numberTarget, amount);
            if (!result.equals("")) {
                CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2199", command.code);
                return;
            }
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Takes no fields from the command.
     */
    public void service_close(ScriptCommand command) {
        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2200", command.code);
            return;
        }
        String result = CDadosCarregados.service.close(form);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2201", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    public void service_open(ScriptCommand command) {
        // Only the first field is read and evaluated as text to give the service name; any further
        // fields are ignored.
        String name = evaluateText(new CMyToken(getItemName(command), tokenSeparator).GetNextToken(),
                getItemVars(command));

        String error = ServiceModuleCheck.check(form);
        if (!error.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, error, "1.2202", command.code);
            return;
        }
        String result = CDadosCarregados.service.open(form, name);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -1, result, "1.2203", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Only one reader exists at a time, held in CDadosCarregados.reader. Fields are the name as
     * text and an integer option.
     */
    void reader_open(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int option = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        // close any reader left open
        if (CDadosCarregados.reader != null) {
            // The close result is ignored and the reference is cleared before the new open, so if
            // the new open fails no reader is left at all.
            CDadosCarregados.reader.close();
            CDadosCarregados.reader = null;
        }
        DeviceReader newReader = new DeviceReader();
        String result = newReader.open(form, name, option);
        if (result.equals("")) {
            // The new reader is published only after open returns an empty string, so other
            // commands never see a half-opened reader.
            CDadosCarregados.reader = newReader;
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.setResult(getItemErrorState(command), -910, result, "1.1793", command.code);
        }
    }

    /**
     * A missing reader counts as success, so closing twice reports done both times.
     */
    void reader_close(ScriptCommand command) {
        String result;
        if (CDadosCarregados.reader != null) {
            result = CDadosCarregados.reader.close();
        } else {
            result = "";
        }
        if (result.equals("")) {
            // The reference is cleared only on success; after a failed close the old reader stays
            // in place for later commands.
            CDadosCarregados.reader = null;
            CDadosCarregados.clearResult(getItemErrorState(command));
        } else {
            CDadosCarregados.setResult(getItemErrorState(command), -911, result, "1.1794", getItemCode(command));
        }
    }

    /**
     * Reads nine fields: mode, name, flag, text, two integers, a second flag and two extras. The
     * name and the two extras are passed literally, while the rest are evaluated. Every field is
     * evaluated before the reader check, so a missing reader is reported only after evaluation.
     */
    void reader_configure(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = token.GetNextToken();
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        boolean flag2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String extra1 = token.GetNextToken();
        String extra2 = token.GetNextToken();

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1982", command.code);
            return;
        }
        String result;
        // Mode 2 cancels the reader and ignores every other field; any other mode value configures
        // it.
        if (mode == 2) {
            result = CDadosCarregados.reader.cancel();
        } else {
            result = CDadosCarregados.reader.configure(name, flag, text, value1, value2, flag2, extra1, extra2);
        }
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -915, result, "1.1983", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    void reader_read(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String dataTarget = token.GetNextToken();
        String lengthTarget = token.GetNextToken();
        // The terminator field is evaluated as text and then escape-decoded, so a script can give
        // sequences such as a line feed in escaped form.
        String decoded = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(command)));
        // carriage return is the default terminator
        String terminator = decoded.equals("") ? "\r" : decoded;
        // Fields after the terminator are flag, text, two integers and two optional extra target
        // names, which are taken literally.
        boolean flag = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command))) == 1;
        String text = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String extraTarget1 = token.GetNextToken();
        String extraTarget2 = token.GetNextToken();

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1795", command.code);
            return;
        }
        StringHolder data = new StringHolder("");
        StringHolder extra1 = new StringHolder("");
        StringHolder extra2 = new StringHolder("");
        IntHolder length = new IntHolder(0);
        DeviceReader reader = CDadosCarregados.reader;
        // An extra output is requested only when a target is named for it. For example,
        // extraTarget1 "X" with an empty extraTarget2 passes the extra1 holder and null, so read
        // fills only the first extra value.
        boolean noExtra1 = extraTarget1.equals("");
        StringHolder extra2Arg = null;
        StringHolder extra1Arg = noExtra1 ? null : extra1;
        if (!extraTarget2.equals("")) {
            extra2Arg = extra2;
        }
        // read fills data and length through the holders and extra1Arg and extra2Arg when they are
        // not null.
        String result = reader.read(data, terminator, length, flag, text, value1, value2, extra1Arg, extra2Arg);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -903, result, "1.1796", command.code);
            return;
        }
        // The length is written before the data. Its fourth SetTarget argument is false, where
        // every text write passes true.
        form.SetTarget(lengthTarget, CUtil.intToString(length.value), true, false, getItemVars(command));
        form.SetTarget(dataTarget, data.value, true, true, getItemVars(command));
        if (!extraTarget1.equals("")) {
            form.SetTarget(extraTarget1, extra1.value, true, true, getItemVars(command));
        }
        if (!extraTarget2.equals("")) {
            form.SetTarget(extraTarget2, extra2.value, true, true, getItemVars(command));
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Reads seven fields: mode, name, two integers, a literal data target, a convert flag and a
     * key expression.
     */
    void reader_read_data(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String dataTarget = token.GetNextToken();
        int convert = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String keyExpr = token.GetNextToken();
        // A non-empty key has CDadosCarregados.lastHost replaced through ReplaceMarker before it is
        // evaluated; an empty key is passed on as the empty string.
        String key = !keyExpr.equals("")
                ? evaluateSimple(CUtil.decryptText(keyExpr, CDadosCarregados.lastHost, true), getItemVars(command))
                : keyExpr;

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1797", command.code);
            return;
        }
        StringHolder data = new StringHolder("");
        String result = CDadosCarregados.reader.readData(name, mode, value1, value2, data, key);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -903, result, "1.1798", command.code);
            return;
        }
        // Only a convert value of exactly 1 runs ConvertData(value, false) on the result; any
        // other value writes the data exactly as read.
        if (convert == 1) {
            data.value = CUtil.escapeControlChars(data.value, false);
        }
        form.SetTarget(dataTarget, data.value, true, true, getItemVars(command));
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Reads six fields: mode, name, an integer, data text, a decode flag and a key expression. The
     * key gets the same marker replacement and evaluation as in reader_read_data.
     */
    void reader_write_data(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        int mode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        int value = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String data = evaluateText(token.GetNextToken(), getItemVars(command));
        int decode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        String key = token.GetNextToken();
        if (!key.equals("")) {
            key = evaluateSimple(CUtil.decryptText(key, CDadosCarregados.lastHost, true), getItemVars(command));
        }
        // With decode equal to 1 the data is escape-decoded before writing, as reader_read does
        // for its terminator; otherwise it is written as evaluated.
        String dataToWrite = decode == 1 ? CUtil.unescapeControlChars(data) : data;

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1799", command.code);
            return;
        }
        String result = CDadosCarregados.reader.writeData(name, mode, value, dataToWrite, key);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -904, result, "1.1800", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Takes a name and three key expressions. Each key is optional; an empty one is passed as the
     * empty string, and a non-empty one has the marker replaced and is then evaluated.
     */
    void reader_set_keys(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String key1 = token.GetNextToken();
        if (!key1.equals("")) {
            key1 = evaluateSimple(CUtil.decryptText(key1, CDadosCarregados.lastHost, true), getItemVars(command));
        }
        String key2 = token.GetNextToken();
        if (!key2.equals("")) {
            key2 = evaluateSimple(CUtil.decryptText(key2, CDadosCarregados.lastHost, true), getItemVars(command));
        }
        String key3 = token.GetNextToken();
        if (!key3.equals("")) {
            key3 = evaluateSimple(CUtil.decryptText(key3, CDadosCarregados.lastHost, true), getItemVars(command));
        }

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1801", command.code);
            return;
        }
        String result = CDadosCarregados.reader.setKeys(name, key1, key2, key3);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -904, result, "1.1802", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * The key is the second field and is resolved before the three integer fields that follow it,
     * using the same marker replacement rule as the other reader key fields.
     */
    void reader_set_parameters(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String keyExpr = token.GetNextToken();
        String key = !keyExpr.equals("")
                ? evaluateSimple(CUtil.decryptText(keyExpr, CDadosCarregados.lastHost, true), getItemVars(command))
                : keyExpr;
        int value1 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value2 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));
        int value3 = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(command)));

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1803", command.code);
            return;
        }
        String result = CDadosCarregados.reader.setParameters(name, key, value1, value2, value3);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -904, result, "1.1804", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Takes a name and one optional key expression, resolved like the other reader keys, and runs
     * the named operation on the reader.
     */
    void reader_execute(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String name = evaluateText(token.GetNextToken(), getItemVars(command));
        String key = token.GetNextToken();
        if (!key.equals("")) {
            key = evaluateSimple(CUtil.decryptText(key, CDadosCarregados.lastHost, true), getItemVars(command));
        }

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1805", command.code);
            return;
        }
        String result = CDadosCarregados.reader.execute(name, key);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -904, result, "1.1806", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Reads eight target names: three pairs of text and index, then two plain values. Every field
     * is a variable name taken literally and not an expression.
     */
    void reader_get_status(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String textTarget1 = token.GetNextToken();
        String indexTarget1 = token.GetNextToken();
        String textTarget2 = token.GetNextToken();
        String indexTarget2 = token.GetNextToken();
        String textTarget3 = token.GetNextToken();
        String indexTarget3 = token.GetNextToken();
        String valueTarget1 = token.GetNextToken();
        String valueTarget2 = token.GetNextToken();
        StringHolder text1 = new StringHolder("");
        IntHolder index1 = new IntHolder(0);
        StringHolder text2 = new StringHolder("");
        IntHolder index2 = new IntHolder(0);
        StringHolder text3 = new StringHolder("");
        IntHolder index3 = new IntHolder(0);
        IntHolder value1 = new IntHolder(0);
        IntHolder value2 = new IntHolder(0);

        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1905", command.code);
            return;
        }
        // only request the values that have a target
        String result = CDadosCarregados.reader.getStatus(textTarget1.equals("") ? null : text1,
                indexTarget1.equals("") ? null : index1,
                textTarget2.equals("") ? null : text2, indexTarget2.equals("") ? null : index2,
                textTarget3.equals("") ? null : text3,
                indexTarget3.equals("") ? null : index3, valueTarget1.equals("") ? null : value1,
                valueTarget2.equals("") ? null : value2);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -905, result, "1.1906", command.code);
            return;
        }
        // indexes are shown one-based
        if (!textTarget1.equals("")) {
            form.SetTarget(textTarget1, text1.value, true, true, getItemVars(command));
        }
        if (!indexTarget1.equals("")) {
            // The reader reports a zero-based index, so a reported 0 is written as "1".
            form.SetTarget(indexTarget1, CUtil.intToString(index1.value + 1), true, false, getItemVars(command));
        }
        if (!textTarget2.equals("")) {
            form.SetTarget(textTarget2, text2.value, true, true, getItemVars(command));
        }
        if (!indexTarget2.equals("")) {
            form.SetTarget(indexTarget2, CUtil.intToString(index2.value + 1), true, false, getItemVars(command));
        }
        if (!textTarget3.equals("")) {
            form.SetTarget(textTarget3, text3.value, true, true, getItemVars(command));
        }
        if (!indexTarget3.equals("")) {
            form.SetTarget(indexTarget3, CUtil.intToString(index3.value + 1), true, false, getItemVars(command));
        }
        if (!valueTarget1.equals("")) {
            // Plain values are written unchanged, with no one-based adjustment.
            form.SetTarget(valueTarget1, CUtil.intToString(value1.value), true, false, getItemVars(command));
        }
        if (!valueTarget2.equals("")) {
            form.SetTarget(valueTarget2, CUtil.intToString(value2.value), true, false, getItemVars(command));
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }

    /**
     * Mirrors reader_get_status: five optional expressions give three indexes and two values, and
     * only the fields that are given are passed on.
     */
    void reader_set_status(ScriptCommand command) {
        CMyToken token = new CMyToken(getItemName(command), tokenSeparator);
        String indexExpr1 = token.GetNextToken();
        String indexExpr2 = token.GetNextToken();
        String indexExpr3 = token.GetNextToken();
        String valueExpr1 = token.GetNextToken();
        String valueExpr2 = token.GetNextToken();

        // indexes are given one-based
        IntHolder index1 = new IntHolder(0);
        if (!indexExpr1.equals("")) {
            // The script's one-based index becomes zero-based and is clamped at 0. For example, 3
            // becomes 2, while 0 or -5 becomes 0.
            index1.value = CUtil.StringToInt(evaluateSimple(indexExpr1, getItemVars(command))) - 1;
            if (index1.value < 0) {
                index1.value = 0;
            }
        }
        IntHolder index2 = new IntHolder(0);
        if (!indexExpr2.equals("")) {
            index2.value = CUtil.StringToInt(evaluateSimple(indexExpr2, getItemVars(command))) - 1;
            if (index2.value < 0) {
                index2.value = 0;
            }
        }
        IntHolder index3 = new IntHolder(0);
        if (!indexExpr3.equals("")) {
            index3.value = CUtil.StringToInt(evaluateSimple(indexExpr3, getItemVars(command))) - 1;
            if (index3.value < 0) {
                index3.value = 0;
            }
        }
        IntHolder value1 = new IntHolder(0);
        if (!valueExpr1.equals("")) {
            // Values are passed unchanged; only indexes are shifted.
            value1.value = CUtil.StringToInt(evaluateSimple(valueExpr1, getItemVars(command)));
        }
        IntHolder value2 = new IntHolder(0);
        if (!valueExpr2.equals("")) {
            value2.value = CUtil.StringToInt(evaluateSimple(valueExpr2, getItemVars(command)));
        }

        // All expressions are already evaluated at this point, so a missing reader is reported
        // only after evaluation has run.
        if (CDadosCarregados.reader == null) {
            CDadosCarregados.setResult(getItemErrorState(command), -912, "Reader not initialized!", "1.1907", command.code);
            return;
        }
        // An empty expression passes null rather than the holder's default 0, so setStatus can
        // tell an omitted field from an index or value of 0.
        String result = CDadosCarregados.reader.setStatus(indexExpr1.equals("") ? null : index1,
                indexExpr2.equals("") ? null : index2,
                indexExpr3.equals("") ? null : index3, valueExpr1.equals("") ? null : value1,
                valueExpr2.equals("") ? null : value2);
        if (!result.equals("")) {
            CDadosCarregados.setResult(getItemErrorState(command), -905, result, "1.1908", command.code);
            return;
        }
        CDadosCarregados.clearResult(getItemErrorState(command));
    }
}
