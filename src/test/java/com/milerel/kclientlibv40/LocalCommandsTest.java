package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import com.milerel.pcserver.PcServer;

/**
 * The local script commands run from the SAMPLE button's click, each group with its result in the
 * script's targets (the edit field CTRL(2), the label CTRL(1)) and its error in ERRORCODE/ERRORMSG;
 * then the rules of the designed expressions.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCommandsTest extends ScriptForm {
	// FormRunner's numbers of the handlers used here
	static final int TABLE = 11, MESSAGES = 16, SYNC_FLAG = 31, ORIENTATION = 60, PARAMETER = 17, SOUND = 21, DEFAULT_LANGUAGE = 51, LANGUAGE = 52,
			CONNECTIVITY = 55, SECURE_FLAG = 99, SERVER_COMMAND = 168, COPY = 28, PASTE = 29, ATTACH = 57, DETACH = 58, DISPLAY = 61,
			JSON_VALUE = 92, SQL = 110, XML_ROOT = 79, JAVASCRIPT = 172, TOUCH = 62, UTILITY = 53, XML_BATCH = 82, SYNCHRONIZE = 12;
	static final int PARSE_PROTOCOL = 129, SET_DATE = 138, XML_CHILDREN = 81, XML_CHILD_NAMES = 179;
	static final int ENCRYPT = 83, DECRYPT = 84;
	// separators inside a parameter: items, and the parts of an item
	static final String ITEM = "\u0004", PART = "\u0005";

	@After
	public void clearFlags() {
		CDadosCarregados.connected = false;
	}

	/** ITEMS of SAMPLE.KDB, one "CODE NAME QTY" line per row. */
	String items() {
		SqliteResultSet q = new SqliteResultSet(data);
		assertTrue(q.lastError, q.executeSql("Select CODE, NAME, QTY From ITEMS Order By CODE"));
		StringBuilder rows = new StringBuilder();
		for (q.moveFirst(); !q.isAtEnd(); q.moveNext())
			rows.append(q.getString(0)).append(' ').append(q.getString(1)).append(' ').append(q.getString(2)).append('\n');
		return rows.toString();
	}

	@Test
	public void tableCommandsInsertAndSelectIntoTargets() {
		// insert: version, 1, table, (column, type, format, value) items, -, escape quotes
		row(TABLE, "1|1|TBL(ITEMS)|COL(CODE)" + PART + "1" + PART + PART + "\"D4\"" + ITEM + "COL(NAME)" + PART + "1" + PART + PART
				+ "\"Dates\"" + ITEM + "COL(QTY)" + PART + "2" + PART + PART + "5|0|1");
		// select: version, 3, table with columns, types, formats, functions and targets, filter, -, assign
		row(TABLE, "1|3|TBL(ITEMS)" + PART + "COL(NAME),COL(QTY)" + PART + "1,2" + PART + "," + PART + "," + PART
				+ "CTRL(2),CTRL(1)|\"CODE = 'D4'\"|0|1");
		// the M_SYN flag of the row: 1 = synchronized (Y)
		row(SYNC_FLAG, "1|TBL(ITEMS)|1|\"CODE = 'D4'\"");
		CMyFormDlg form = clickFor("Dates");
		waitForText(form, 1, "5");
		assertTrue(items(), items().contains("D4 Dates 5\n"));
		SqliteResultSet q = new SqliteResultSet(data);
		assertTrue(q.executeSql("Select M_SYN From ITEMS Where CODE = 'D4'"));
		q.moveFirst();
		assertEquals("Y", q.getString(0));
	}

	@Test
	public void aDeleteWithoutFilterIsRefusedWhenTheSafetyFlagIsSetAndRunsWithATranslatedFilter() {
		CDadosCarregados.connected = true;
		row(SET_TARGET, "CTRL(2)|1|\"A1\"");
		row(TABLE, "1|4|TBL(ITEMS)|");
		row(SET_TARGET, "CTRL(1)|1|ERRORCODE" + op(1, 1, "+") + "\" \"" + op(1, 1, "+") + "ERRORACTIONID");
		// a version 2.4 filter names columns as FIELD(table,column) and values as controls or variables
		row(TABLE, "2.4|4|TBL(ITEMS)|FIELD(ITEMS,CODE) = CTRL(2)");
		row(SET_TARGET, "CTRL(2)|1|\"done \"" + op(1, 1, "+") + "ERRORCODE");
		CMyFormDlg form = clickFor("done 0");
		waitForText(form, 1, "-104 2");
		assertEquals("B2 Bananas 7\nC3 Cherries 20\n", items());
	}

	@Test
	public void sqlOnAProfileReadsAnAttachedFileUntilItIsDetached() throws Exception {
		File other = new File(tmp.getRoot(), "OTHER.db");
		SampleProject.runSql(other, writeSql("Create Table T (V NVARCHAR(10));\nInsert Into T Values ('attached');\n"));
		row(ATTACH, "|OTHER|\"" + other.getPath() + "\"||PRJ()");
		row(SQL, "DBPRF(0)|\"Select V From OTHER.T\"|CTRL(1)||PRJ()");
		row(DETACH, "|OTHER|PRJ()");
		row(SQL, "DBPRF(0)|\"Select V From OTHER.T\"|CTRL(1)||PRJ()");
		row(SET_TARGET, "CTRL(2)|1|ERRORMSG");
		CMyFormDlg form = click();
		waitForText(form, 1, "attached");
		waitFor(() -> view(form, 2).getText().toString().contains("no such table: OTHER.T"));
	}

	File writeSql(String text) throws Exception {
		File f = tmp.newFile();
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void aCommandOfASyncProfileReachesThePcServer() throws Exception {
		PcServer server = new PcServer(tmp.newFolder("server"), "");
		try {
			sql("INSERT INTO MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNMPW, SYNENC) VALUES (1, 3, "
					+ server.start(0) + ", 5, 0, 0, '127.0.0.1', '', 0)");
			// SYN(n), then the command, its arguments, the field list and the wait flag
			row(SERVER_COMMAND, "SYN(1)|\"report.exe\"|\"/q\"|\"A1\"|\"1\"|PRJ()");
			row(SET_TARGET, "CTRL(2)|1|\"sent \"" + op(1, 1, "+") + "ERRORCODE");
			CMyFormDlg form = click();
			waitFor(() -> view(form, 2).getText().toString().startsWith("sent"));
			assertEquals("sent 0", view(form, 2).getText().toString());
			String commands = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "server/Commands.txt").toPath()), "UTF-8");
			assertTrue(commands, commands.contains("report.exe|/q|A1|1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theSynchronisationCommandSendsTheChangedRowsToThePcServer() throws Exception {
		PcServer server = new PcServer(tmp.newFolder("server"), "");
		try {
			assertTrue(new SqliteResultSet(data).executeSql("Update ITEMS Set QTY = 9, M_SYN = 'N' Where CODE = 'B2'"));
			synchroniseThrough(server);
			row(SET_TARGET, "CTRL(2)|1|\"synced \"" + op(1, 1, "+") + "ERRORCODE" + op(1, 1, "+") + "ERRORMSG");
			CMyFormDlg form = click();
			waitFor(() -> view(form, 2).getText().toString().startsWith("synced"));
			assertEquals("synced 0", view(form, 2).getText().toString());
			SqliteResultSet q = new SqliteResultSet(data);
			assertTrue(q.executeSql("Select M_SYN From ITEMS Where CODE = 'B2'"));
			q.moveFirst();
			assertEquals("Y", q.getString(0));
			String sent = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "server/ToPC/SAMPLE.KDF").toPath()), "UTF-8");
			assertTrue(sent, sent.contains("B2\bBananas\b9"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFileOfTheServerForTheDataFolderIsMovedThereBySynchronisation() throws Exception {
		PcServer server = new PcServer(tmp.newFolder("server"), "");
		try {
			new File(tmp.getRoot(), "server/ToPDA").mkdirs();
			java.nio.file.Files.write(new File(tmp.getRoot(), "server/ToPDA/#01NOTES.TXT").toPath(), "new notes".getBytes("UTF-8"));
			synchroniseThrough(server);
			row(SET_TARGET, "CTRL(2)|1|\"synced \"" + op(1, 1, "+") + "ERRORCODE");
			CMyFormDlg form = click();
			waitFor(() -> view(form, 2).getText().toString().startsWith("synced"));
			assertEquals("synced 0", view(form, 2).getText().toString());
			assertEquals("new notes", new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "NOTES.TXT").toPath()), "UTF-8"));
			// moved, not copied: a later synchronisation does not put it back over the data folder's file
			assertTrue(!new File(tmp.getRoot(), "ToPDA/#01NOTES.TXT").exists());
		} finally {
			server.stop();
		}
	}

	/** The button's synchronisation through the PC server stand-in: SYN(1) exports ITEMS through profile 0. */
	private void synchroniseThrough(PcServer server) throws Exception {
		CDadosCarregados.terminalId = "TERMINAL 1";
		CDadosCarregados.terminalNumber = "1";
		new File(tmp.getRoot(), "ToPC").mkdirs();
		new File(tmp.getRoot(), "ToPDA").mkdirs();
		sql("INSERT INTO MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNMPW, SYNENC) VALUES (1, 3, "
				+ server.start(0) + ", 5, 0, 0, '127.0.0.1', '', 0)");
		// the server's data source of ITEMS' profile 0
		sql("INSERT INTO MFODB (ODBIDP, ODBTYP, ODBODB, ODBNUM) VALUES (0, 1, 'Stock', 0)");
		// mode 1 (through the server), SYN(n), cancel on error, the tables to export (table, transaction), to import, project, id
		row(SYNCHRONIZE, "1|SYN(1)|0|ITEMS" + PART + "0||PRJ()|\"\"");
	}

	@Test
	public void aTextEncryptedWithTheUnicodeKeyTypeDecryptsToItself() {
		// buffer mode 0, the key as the designer stores it, key type 1 (Unicode), source, target, flag
		String key = CUtil.encryptText("\"k3y\"", CDadosCarregados.lastHost, true);
		row(ENCRYPT, "0|" + key + "|1|\"Meet at noon\"|TVAR(1)|0");
		row(DECRYPT, "0|" + key + "|1|TVAR(1)|CTRL(2)|0");
		clickFor("Meet at noon");
	}

	@Test
	public void keyPressedAndCommandLineAreReadFromTheirSettings() {
		CDadosCarregados.errorCount = 66;
		CDadosCarregados.tempPath = "-auto";
		row(SET_TARGET, "CTRL(2)|1|COMMANDLINE" + op(1, 1, "+") + "KEYPRESSED");
		clickFor("-auto66");
	}

	@Test
	public void xmlAndJsonCommandsFillTheirTargets() {
		row(XML_ROOT, "\"<order><line/></order>\"|0|CTRL(1)");
		row(JSON_VALUE, "\"{\"qty\": 12, \"name\": \"Apples\"}\"|\"name\"|0|CTRL(2)|TVAR(1)");
		// a loop over a JSON array (type 8): each item into TVAR(2), its type into TVAR(3)
		row(FormRunner.FOR_EACH, "1|8|\"[\"a\", \"b\"]\"|TVAR(2)|TVAR(3)");
		row(SET_TARGET, "CTRL(2)|1|CTRL(2)" + op(1, 1, "+") + "TVAR(2)");
		row(FormRunner.END_FOR, "");
		CMyFormDlg form = clickFor("Applesab");
		waitForText(form, 1, "order");
	}

	@Test
	public void bothChildNameCommandsListEveryChildPastAComment() {
		String xml = "\"<order><line/><!-- gift --><note/></order>\"|0|";
		row(XML_CHILDREN, xml + "CTRL(1)|TVAR(1)|\",\"");
		row(XML_CHILD_NAMES, xml + "CTRL(2)|TVAR(1)|\",\"");
		waitForText(clickFor("line,note"), 1, "line,note");
	}

	@Test
	public void aProtocolDecimalElementLeavesTheNextElement() {
		// 392, 2 decimals, "1250", a separator (44 = ','), then 10 with "LOT7"; the targets are field, identifier pairs
		row(PARSE_PROTOCOL, "\"39221250,10LOT7\"|CTRL(2)" + PART + "392" + ITEM + "CTRL(1)" + PART + "10|44");
		waitForText(clickFor("12.50"), 1, "LOT7");
	}

	@Test
	@Config(shadows = LocalCommandsTest.ShadowClock.class)
	public void theSystemDateIsSetToTheGivenMonth() {
		row(SET_DATE, "\"20240115\"");
		row(SET_TARGET, "CTRL(2)|1|\"set \"" + op(1, 1, "+") + "ERRORCODE");
		clickFor("set 0");
		assertEquals("2024-01-15", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(ShadowClock.time)));
	}

	/** The alarm service: keeps the time the app sets. */
	@Implements(AlarmManager.class)
	public static class ShadowClock extends ShadowAlarmManager {
		static long time;

		@Implementation
		protected void setTime(long millis) {
			time = millis;
		}
	}

	@Test
	public void theXmlImportBatchInsertsARowPerElement() {
		// data, XML, table, case, parent, path, attribute columns, decimal symbol, abort, trim, replace, child elements, defaults
		row(XML_BATCH, "0|\"<items><item code=\"X1\" qty=\"2,5\"><name> Xylo </name></item><item code=\"Y2\" qty=\"4\"><name>Yams</name></item></items>\"|TBL(ITEMS)|0||\"item\"|\"code\""
				+ PART + "1" + PART + "1" + PART + "COL(CODE)" + PART + PART + ITEM + "\"qty\"" + PART + "2" + PART + "2" + PART + "COL(QTY)" + PART + PART
				+ "|\",\"|1|1|0|1" + PART + "\"name\"" + PART + "1" + PART + "1" + PART + "1" + PART + "COL(NAME)" + PART + PART + "|");
		row(SET_TARGET, "CTRL(2)|1|\"done \"" + op(1, 1, "+") + "ERRORCODE");
		clickFor("done 0");
		assertEquals("A1 Apples 12\nB2 Bananas 7\nC3 Cherries 20\nX1 Xylo 2.5\nY2 Yams 4\n", items());
	}

	@Test
	public void theLanguageSwitchMessagesSoundAndWifiState() {
		sql("INSERT INTO MFLBL (LBLIDL, LBLVAL, LBLFLD, LBLIDJ, LBLIDC) VALUES (2, 'Projeto exemplo', 'PGDTXT', 1, 1)");
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		row(LANGUAGE, "2");
		row(DEFAULT_LANGUAGE, "TVAR(1)");
		row(MESSAGES, "1" + PART + "\"Ligando...\"");
		// Wi-Fi (3): 1 on, 2 off
		row(CONNECTIVITY, "3|TVAR(2)");
		row(SOUND, "\"missing.wav\"||1|0");
		row(SET_TARGET, "CTRL(2)|1|TVAR(1)" + op(1, 1, "+") + "\" \"" + op(1, 1, "+") + "ERRORCODE" + op(1, 1, "+") + "\" \""
				+ op(1, 1, "+") + "TVAR(2)");
		clickFor("2 -509 2");
		assertEquals("Ligando...", CDadosCarregados.localMessages[0]);
		SqliteResultSet q = new SqliteResultSet(project);
		assertTrue(q.executeSql("Select PGDTXT From MFPGD Where PGDIDJ = 1 And PGDIDC = 1"));
		q.moveFirst();
		assertEquals("Projeto exemplo", q.getString(0));
		assertEquals("2", CUtil.readMainTableValue(q, "DEF_LANG", null));
	}

	@Test
	public void theSecureLockFlagAndThePatchLevelReachTheirTargets() {
		shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		row(SECURE_FLAG, "CTRL(1)|CTRL(2)");
		waitForText(clickFor(Build.VERSION.SECURITY_PATCH), 1, "1");
	}

	@Test
	public void settingsClipboardAndDisplayCommands() {
		row(PARAMETER, "THOUSAND_SEPARATOR|\"'\"");
		row(COPY, "\"copied\"|0");
		row(PASTE, "CTRL(2)");
		row(DISPLAY, "CTRL(1)|TVAR(1)|||");
		// 2 = landscape (the design is portrait)
		row(ORIENTATION, "2");
		CMyFormDlg form = clickFor("copied");
		waitFor(() -> form.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals("'", CDadosCarregados.thousandsSeparator);
		SqliteResultSet q = new SqliteResultSet(project);
		assertEquals("'", CUtil.readMainTableValue(q, "THOUSAND_SEPARATOR", null));
		waitForText(form, 1, String.valueOf(form.getWindowManager().getDefaultDisplay().getWidth()));
	}

	@Test
	public void javaScriptRunsThroughTheWebViewWithValuesOfTheScript() {
		CDadosCarregados.localConnection = new JsEvaluator(RuntimeEnvironment.getApplication());
		row(JAVASCRIPT, "||CTRL(2)|var a = 2\r\nreturn a * \u00063" + op(1, 1, "+") + "4\u0006||");
		clickFor("14");
	}

	@Test
	public void theTouchPositionInDesignUnitsAndTheDeviceUtilities() {
		// 1 = reboot, which the device refuses, then 3 = keep the screen on
		row(UTILITY, "1");
		row(UTILITY, "3");
		row(TOUCH, "CTRL(1)|CTRL(2)");
		CMyFormDlg form = open();
		int[] at = new int[2];
		form.controls2.layout.getLocationOnScreen(at);
		form.controls2.layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + form.toPixels(100, 1),
				at[1] + form.toPixels(50, 2), 0));
		view(form, 3).performClick();
		waitForText(form, 2, "50");
		waitForText(form, 1, "100");
		assertTrue((form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void operatorsRunLeftToRightWithinALevelAndNestedLevelsFirst() {
		// 2 + (3 * 4) and (2 + 3) * 4, as the designer nests them
		row(SET_TARGET, "CTRL(1)|0|2" + op(1, 1, "+") + "(3" + op(1, 2, "*") + "4)");
		row(SET_TARGET, "CTRL(2)|0|(2" + op(1, 2, "+") + "3)" + op(1, 1, "*") + "4");
		CMyFormDlg form = clickFor("20");
		waitForText(form, 1, "14");
	}

	@Test
	public void dateAndNumberFunctions() {
		String arg = op(2, 1, "");
		// ADDDAYS over a month end in a leap year, DATEDIFF in days, ROUND to one decimal
		row(SET_TARGET, "CTRL(1)|1|ADDDAYS(\"20240228\"" + arg.substring(0, 4) + "2)" + op(1, 1, "+") + "\" \"" + op(1, 1, "+")
				+ "DATEDIFF(\"20240101\"" + arg.substring(0, 4) + "\"20241231\")");
		row(SET_TARGET, "CTRL(2)|0|ROUND(2.25" + arg.substring(0, 4) + "1)");
		CMyFormDlg form = clickFor("2.3");
		waitForText(form, 1, "20240301 365");
	}

	@Test
	public void leftPaddingWithATwoCharacterFillKeepsTheText() {
		String arg = op(2, 1, "").substring(0, 4);
		// COMPLETE(text, fill, length, left, right)
		row(SET_TARGET, "CTRL(2)|1|COMPLETE(\"42\"" + arg + "\"-=\"" + arg + "5" + arg + "1" + arg + "0)");
		clickFor("=-=42");
	}

	@Test
	public void aDivisionByZeroReachesErrorCode() {
		row(SET_TARGET, "CTRL(1)|0|1" + op(1, 1, "/") + "0");
		row(SET_TARGET, "CTRL(2)|1|ERRORCODE" + op(1, 1, "+") + "\" \"" + op(1, 1, "+") + "ERRORMSG");
		CMyFormDlg form = click();
		// the script waits on the message until it is closed
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> view(form, 2).getText().toString().startsWith("-1 Division By Zero"));
	}
}
