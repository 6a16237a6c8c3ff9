package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

/**
 * The form screen: one page of the project (a MFPAG row) with its controls (the MFPGD rows with
 * that page's PAGIDJ), laid out on an AbsoluteLayout at the design positions scaled to the screen.
 * Started for result by KClientDlg (request 1, the first page) and by the form-open script command
 * (request 2, a page called from another page); it hands back the result codes 0 and 5 to 10.
 * The form that is on top is CDadosCarregados.formDialog, the first page of the project is
 * CDadosCarregados.secondFormDialog.
 */
public class CMyFormDlg extends Activity {

	/**
	 * Which bounds of the controls are in use: 0 the design's own orientation, 1 the other one.
	 */
	int orientation = 0;

	final Handler uiHandler = new Handler();

	/**
	 * "" for the main project, "<sub>." for a page of an attached sub-project, so that
	 * tablePrefix + "MFPGD" names its table.
	 */
	String tablePrefix = "";

	public int formId = 0;

	/**
	 * Set while script actions run; the controls ignore touches and keys meanwhile.
	 */
	boolean finished = false;

	/**
	 * The plane on screen: a control shows when its plane is activeIndex or 0. counter is the
	 * highest plane of the page's controls.
	 */
	int activeIndex = 0;
	int counter = 0;

	KeyEvent lastKeyEvent = null;

	ControlList controls2 = null;

	String currentPageName = "";

	/**
	 * Set once the controls are loaded, editing until the form closes: no action runs on a form
	 * that is not editing.
	 */
	boolean dataReady = false;
	boolean editing = false;

	/**
	 * Set by the steps that close the form, so that timers and events no longer start actions.
	 */
	boolean handlingEvent = false;
	boolean keepAlive = false;

	boolean forceDialog = false;

	/**
	 * Form events the page defines in PAGEVN.
	 */
	public boolean hasActionX4 = false, hasActionX5 = false, hasActionX13 = false, hasActionX24 = false;
	boolean hasSlot9 = false, hasSlot10 = false, autoSend = false, demoMode = false, sessionActive = false, hasVersionV2 = false;

	/**
	 * Script timers: 10 slots posted on uiHandler.
	 */
	Runnable[] pendingActions = new Runnable[10];
	Runnable pendingAction = null;

	/**
	 * Form variables LVAR(0..99) and whether each one holds a text.
	 */
	String[] labels = new String[100];
	boolean[] enabledFlags = new boolean[100];

	/**
	 * The result of a page called with request 2, waited for by the form-open command.
	 */
	final Object resultLock = new Object();
	volatile boolean resultReady = false;
	int lastResultCode = 0;
	Intent resultIntent = null;

	ProgressDialog progressDialog = null;
	AnimationDrawable busyIndicator = null;
	BroadcastReceiver scanReceiver = null;
	BroadcastReceiver pushReceiver = null;
	ValueCallback<Uri[]> fileCallback = null;
	boolean closeItemsOnClear = false;

	/**
	 * Folder of the project's images (RESOURCEID<...> paths of the image controls).
	 */
	String resourceFolder = "";

	String pageEvents = "";
	int actionRuns = 0;
	CMyFormDlg previousForm = null;
	boolean firstForm = false;

	// key actions of the form (MFACT rows of control -2 whose event is a key code)
	int keyActionCount = -1;
	ScriptCommand[] keyActions;
	int[] keyActionTypes;
	int[] keyActionCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// A form recreated by the system after the project was closed has nothing to run on.
		if (CDadosCarregados.mainDb == null || intent.getLongExtra("m_lauchTimeStamp", -1) != CDadosCarregados.lastTimestamp) {
			finish();
			return;
		}
		formId = intent.getIntExtra("PAGIDJ", 0);
		tablePrefix = intent.getStringExtra("SUB_PROJECT");
		if (tablePrefix == null)
			tablePrefix = "";
		firstForm = intent.getBooleanExtra("FIRST_FORM", false);
		activeIndex = intent.getIntExtra("START_PLANE", 0);
		// "" is the main project's images; a sub-project's are beside its .KPR in the project folder
		if (!tablePrefix.equals(""))
			resourceFolder = CDadosCarregados.serverAddress + "/" + CUtil.substringBefore(tablePrefix, ".") + ".KIU";

		String[] values = intent.getStringArrayExtra("VARS_VALUES");
		boolean[] isString = intent.getBooleanArrayExtra("VARS_IS_STRING");
		for (int i = 0; i < 100; i++) {
			labels[i] = "";
			enabledFlags[i] = false;
			if (values != null && values[i] != null) {
				labels[i] = values[i];
				enabledFlags[i] = isString[i];
			}
		}

		previousForm = CDadosCarregados.formDialog;
		CDadosCarregados.formDialog = this;
		if (firstForm || CDadosCarregados.secondFormDialog == null)
			CDadosCarregados.secondFormDialog = this;

		SqliteResultSet page = new SqliteResultSet(CDadosCarregados.mainDb);
		if (!page.executeSql("Select PAGTIT, PAGBCR, PAGEVN, PAGXPS, PAGYPS, PAGWDT, PAGHGT, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGTBR, PAGSBR, PAGVSC, PAGHSC From "
				+ tablePrefix + "MFPAG Where PAGIDJ = " + CUtil.intToString(formId))) {
			CUtil.showSimpleMessage("Error reading the page from the Data Base!\r\n" + page.lastError, this);
			page.freeResults();
			closeDialog();
			finish();
			return;
		}
		page.moveFirst();
		if (page.isAtEnd()) {
			page.freeResults();
			CUtil.showSimpleMessage("The page " + formId + " does not exist in the project!", this);
			closeDialog();
			finish();
			return;
		}
		currentPageName = page.getString(0);
		String backColor = page.getString(1);
		pageEvents = page.getString(2);
		setEvents(pageEvents);
		int[][] area = new int[2][4];
		for (int i = 0; i < 4; i++) {
			area[0][i] = CUtil.StringToInt(page.getString(3 + i));
			area[1][i] = CUtil.StringToInt(page.getString(7 + i));
		}
		boolean titleBar = CUtil.StringToInt(page.getString(11)) == 1;
		boolean statusBar = CUtil.StringToInt(page.getString(12)) == 1;
		boolean scrollV = CUtil.StringToInt(page.getString(13)) == 1;
		boolean scrollH = CUtil.StringToInt(page.getString(14)) == 1;
		page.freeResults();

		if (!titleBar)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!statusBar)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (CDadosCarregados.scanMode == 0)
			setRequestedOrientation(isDesignLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		orientation = layoutIndexFor(getResources().getConfiguration());
		setTitle(currentPageName);

		controls2 = new ControlList();
		String result = controls2.loadPageControls(this, 0, true, null, null);
		if (!result.equals("")) {
			CUtil.showSimpleMessage(result, this);
			closeDialog();
			finish();
			return;
		}
		if (!backColor.equals(""))
			controls2.layout.setBackgroundColor(CUtil.parseArgbColor(backColor));
		else
			controls2.layout.setBackgroundColor(Color.WHITE);

		if (this instanceof CMyFormDlgTransparent) {
			// A page that is not full screen stands at its own place over the page below.
			if (CDadosCarregados.scanMode == 1 || CDadosCarregados.scanMode == 2) {
				area[1][0] = convertX(area[0][0]);
				area[1][1] = convertY(area[0][1]);
				area[1][2] = convertX(area[0][2]);
				area[1][3] = convertY(area[0][3]);
			}
			AbsoluteLayout outer = new AbsoluteLayout(this);
			outer.addView(controls2.layout, new AbsoluteLayout.LayoutParams(toPixels(area[orientation][2], 1), toPixels(area[orientation][3], 2),
					toPixels(area[orientation][0], 1), toPixels(area[orientation][1], 2)));
			setContentView(outer);
		} else {
			// a page larger than the screen scrolls when its flags say so
			View content = controls2.layout;
			if (scrollH) {
				HorizontalScrollView scroll = new HorizontalScrollView(this);
				scroll.addView(content);
				content = scroll;
			}
			if (scrollV) {
				ScrollView scroll = new ScrollView(this);
				scroll.addView(content);
				content = scroll;
			}
			setContentView(content);
		}
		if (CDadosCarregados.usesTls)
			hideNavigationBar();

		editing = true;
		dataReady = true;

		// A push message that arrives while the form is open (MyFcmListenerService) is shown here,
		// and the service's slot is freed for the next one.
		pushReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RemoteMessage message = CDadosCarregados.pushClient;
				CDadosCarregados.pushClient = null;
				MyFcmListenerService.showNotification(CMyFormDlg.this, message);
			}
		};
		registerReceiver(pushReceiver, new IntentFilter("GCM_Message_Received"));

		// On a worker, as the actions run: the data of the lists, tables, grids and charts, then
		// the title and page actions of the plane the page opens on.
		final ScriptCommands commands = new ScriptCommands(uiHandler, this);
		final CMyFormDlg form = this;
		(new Thread(new Runnable() {
			public void run() {
				commands.suspendUpdates(true);
				for (int i = 0; i < controls2.controlCount; i++) {
					String error = loadData(controls2.controls[i], 1);
					controls2.controls[i].sized = true;
					if (!error.equals(""))
						CUtil.showMessageOnHandler("", error, form, uiHandler);
				}
				commands.updateTitle(true);
				commands.resumeUpdates();
				// the project's scanner starts with its first form
				if (firstForm)
					ScannerChooser.connect(form);
			}
		})).start();
	}

	/**
	 * Reads the page's event list (PAGEVN, codes separated by startMarker).
	 */
	void setEvents(String events) {
		CMyToken token = new CMyToken(events, CDadosCarregados.startMarker);
		while (token.HasTokens()) {
			String event = token.GetNextToken();
			if (event.equalsIgnoreCase("X4"))
				hasActionX4 = true;
			else if (event.equalsIgnoreCase("X5"))
				hasActionX5 = true;
			else if (event.equalsIgnoreCase("X13"))
				hasActionX13 = true;
			else if (event.equalsIgnoreCase("X24"))
				hasActionX24 = true;
			else if (event.equalsIgnoreCase("S_(9)"))
				hasSlot9 = true;
			else if (event.equalsIgnoreCase("S_(10)"))
				hasSlot10 = true;
			else if (event.equalsIgnoreCase("S_(12)"))
				autoSend = true;
			else if (event.equalsIgnoreCase("S_(15)"))
				demoMode = true;
			else if (event.equalsIgnoreCase("S_(16)"))
				sessionActive = true;
			else if (event.equalsIgnoreCase("V_(2)"))
				hasVersionV2 = true;
		}
	}

	/**
	 * True when the page's event list names the event key (for example "A_(1)" or "N_(4)").
	 */
	boolean hasEvent(String key) {
		CMyToken token = new CMyToken(pageEvents, CDadosCarregados.startMarker);
		while (token.HasTokens())
			if (token.GetNextToken().equalsIgnoreCase(key))
				return true;
		return false;
	}

	/**
	 * The open form that handles event key: the form on top, else the first page.
	 */
	static CMyFormDlg findFormByKey(String key) {
		CMyFormDlg form = CDadosCarregados.formDialog;
		if (form != null && form.editing && form.hasEvent(key))
			return form;
		form = CDadosCarregados.secondFormDialog;
		if (form != null && form.editing && form.hasEvent(key))
			return form;
		return null;
	}

	boolean isDesignLandscape() {
		return CDadosCarregados.menuState > CDadosCarregados.runnableCounter;
	}

	/**
	 * 0 when the screen stands as the design does (or the project does not rotate), else 1.
	 */
	int layoutIndexFor(Configuration config) {
		if (CDadosCarregados.scanMode == 0)
			return 0;
		boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape == isDesignLandscape() ? 0 : 1;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int index = layoutIndexFor(newConfig);
		if (controls2 != null && index != orientation) {
			orientation = index;
			controls2.invalidateAll();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && CDadosCarregados.usesTls)
			hideNavigationBar();
	}

	void hideNavigationBar() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/**
	 * Design units to pixels on the current layout, axis 1 for x and 2 for y. APP_RESIZE 2 keeps
	 * the design's pixels, 3 keeps the proportions (the smaller factor for both), any other
	 * value stretches each axis to the screen.
	 */
	int toPixels(int value, int axis) {
		if (CDadosCarregados.timeoutSeconds == 2)
			return value;
		double factor;
		if (CDadosCarregados.timeoutSeconds == 3)
			factor = Math.min(CDadosCarregados.scaleX[orientation], CDadosCarregados.scaleY[orientation]);
		else
			factor = axis == 1 ? CDadosCarregados.scaleX[orientation] : CDadosCarregados.scaleY[orientation];
		return (int) Math.round(value * factor);
	}

	int fromPixels(int value, int axis) {
		int unit = toPixels(1000, axis);
		if (unit == 0)
			return 0;
		return (int) Math.round(value * 1000.0 / unit);
	}

	/**
	 * How much taller the turned design is than the design: its height is the design's width.
	 */
	double getScale() {
		if (CDadosCarregados.runnableCounter == 0)
			return 1.0;
		return (double) CDadosCarregados.menuState / CDadosCarregados.runnableCounter;
	}

	/**
	 * A coordinate of the design turned into one of the turned design (layout 1).
	 */
	int convertX(int x) {
		return (int) Math.round(x / getScale());
	}

	int convertY(int y) {
		return (int) Math.round(y * getScale());
	}

	/**
	 * Line widths and other sizes that keep their proportions.
	 */
	int scaleValue(int value) {
		if (CDadosCarregados.timeoutSeconds == 2)
			return value;
		return (int) Math.round(value * Math.min(CDadosCarregados.scaleX[orientation], CDadosCarregados.scaleY[orientation]));
	}

	/**
	 * A font size of the design on the screen; TER_TEDRTO -36 sizes fonts by the zoom.
	 */
	int scaleFontSize(int size) {
		if (CDadosCarregados.defaultIndex == -36)
			return (int) (size * CDadosCarregados.zoom);
		return scaleValue(size);
	}

	/**
	 * Type (TBCTYP) and mask (TBCMSK) of a column of a project table; both holders are left as
	 * they are when the column is not found.
	 */
	void readColumnTypeAndMask(String table, String column, IntHolder type, StringHolder mask) {
		if (table.equals("") || column.equals(""))
			return;
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		if (q.executeSql("Select TBCTYP, TBCMSK From " + tablePrefix + "MFTBC, " + tablePrefix + "MFTAB Where TABTAB = '" + table.replace("'", "''")
				+ "' And TBCIDO = TABIDO And TBCCOL = '" + column.replace("'", "''") + "'")) {
			q.moveFirst();
			if (!q.isAtEnd()) {
				type.value = CUtil.StringToInt(q.getString(0));
				mask.value = q.getString(1);
			}
		}
		q.freeResults();
	}

	String CalculaExpressaoStr(String expression, TempVars tempVars) {
		return new ExpressionEvaluator(this).evaluateString(expression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String CalculaExpressaoNum(String expression, TempVars tempVars) {
		return new ExpressionEvaluator(this).evaluateTyped(expression, tempVars, 1, 2, null, 0, null, 0);
	}

	/**
	 * Writes value to a target: VAR(n) project variable, LVAR(n) form variable, TVAR(n) local
	 * variable of the running actions, CTRL(n) control, or their DYN_ forms whose name is an
	 * expression. updateFlag says whether isString is stored with a variable.
	 */
	void SetTarget(String target, String value, boolean updateFlag, boolean isString, TempVars tempVars) {
		String prefix = tempVars != null ? tempVars.subProjectPrefix : tablePrefix;
		int k;
		if (CUtil.startsWithIgnoreCase(target, "DYN_")) {
			String kind = CUtil.substringBefore(CUtil.substringFrom(target, 4), "(");
			String name = CalculaExpressaoStr(CUtil.extractBetween("DYN_" + kind + "(", target, ")"), tempVars);
			if (kind.equalsIgnoreCase("CTRL"))
				k = controls2.indexOfTag(name);
			else
				k = findVariableIndex(name, kind.equalsIgnoreCase("LVAR"), prefix);
			if (k < 0)
				return;
			target = kind + "(" + k + ")";
		}
		if (CUtil.startsWithIgnoreCase(target, "LVAR(")) {
			CDadosCarregados.setVariable(this, null, CUtil.StringToInt(CUtil.extractBetween("LVAR(", target, ")")), value, updateFlag, isString, "");
		} else if (CUtil.startsWithIgnoreCase(target, "TVAR(")) {
			if (tempVars != null)
				CDadosCarregados.setVariable(null, tempVars, CUtil.StringToInt(CUtil.extractBetween("TVAR(", target, ")")), value, updateFlag, isString, "");
		} else if (CUtil.startsWithIgnoreCase(target, "VAR(")) {
			k = CUtil.StringToInt(CUtil.extractBetween("VAR(", target, ")"));
			if (tempVars != null && tempVars.variaveisProject != null) {
				if (k < 0 || k >= tempVars.variaveisProject.length)
					return;
				tempVars.variaveisProject[k] = value;
				if (updateFlag)
					tempVars.variaveisStringProject[k] = isString;
			} else
				CDadosCarregados.setVariable(null, null, k, value, updateFlag, isString, "");
		} else if (CUtil.startsWithIgnoreCase(target, "CTRL(")) {
			controls2.setControlValue(CUtil.StringToInt(CUtil.extractBetween("CTRL(", target, ")")), value);
		}
	}

	/**
	 * Variables are named by their number: the index of name, or -1.
	 */
	int findVariableIndex(String name, boolean local, String prefix) {
		int k = CUtil.StringToInt(name);
		if (!CUtil.isNumericChars(name, name.length()) || k < 0 || k >= (local ? 100 : 1000))
			return -1;
		return k;
	}

	/**
	 * Variable name as an SQL value: a text quoted, a number as it is (an empty one 0). local
	 * reads the form variables, temporary those of the running actions, else the project ones.
	 */
	String getVariableValue(String name, boolean local, boolean temporary, TempVars tempVars) {
		int k = findVariableIndex(name, local || temporary, tempVars != null ? tempVars.subProjectPrefix : tablePrefix);
		if (k < 0)
			return "";
		String value;
		boolean isString;
		if (local) {
			value = labels[k];
			isString = enabledFlags[k];
		} else if (temporary) {
			if (tempVars == null)
				return "";
			value = tempVars.m_variaveis[k];
			isString = tempVars.m_variaveisString[k];
		} else if (tempVars == null || tempVars.variaveisProject == null) {
			value = CDadosCarregados.defaultVarStrings[k];
			isString = CDadosCarregados.defaultVarFlags[k];
		} else {
			value = tempVars.variaveisProject[k];
			isString = tempVars.variaveisStringProject[k];
		}
		if (value == null)
			value = "";
		if (isString)
			return "'" + value.replace("'", "''") + "'";
		return value.equals("") ? "0" : value;
	}

	/**
	 * Sum of column col of table control id over its rows.
	 */
	double sumControlColumn(String id, int col) {
		ControlItem control = controls2.findControl(CUtil.StringToInt(id));
		double sum = 0;
		if (control instanceof TableControl) {
			TableControl table = (TableControl) control;
			for (int row = 0; row < table.getRowCount(); row++)
				sum += CUtil.StringToDouble(table.getCellText(row, col));
		}
		return sum;
	}

	/**
	 * LOOKUP: true when table has a row whose columns compare to the values as given.
	 */
	boolean lookupMultiService(String table, int count, String[] columns, String[] operators, boolean[] numeric, String[] values, String prefix) {
		DatabaseConnection db = new DatabaseConnection();
		if (!db.loadConfigByTable(prefix, "", table, true))
			return false;
		String sql = "Select Count(*) From \"" + table + "\"";
		for (int i = 0; i < count; i++) {
			sql += (i == 0 ? " Where " : " And ") + "\"" + columns[i] + "\" " + operators[i] + " "
					+ (numeric[i] ? CUtil.DoubleToString(CUtil.StringToDouble(values[i]), 25, 10) : "'" + values[i].replace("'", "''") + "'");
		}
		boolean found = db.execute(sql) && CUtil.StringToInt(db.getColumn(0)) > 0;
		db.close();
		return found;
	}

	/**
	 * The plane of the table or record grid control id: its selected row.
	 */
	int findRowIndex(int id, ControlList list) {
		ControlItem control = list.findControl(id);
		if (control instanceof TableControl)
			return ((TableControl) control).getSelectedRow();
		if (control instanceof RecordGridControl)
			return ((RecordGridControl) control).selectedIndex;
		return -1;
	}

	boolean reloadTable(int i, ScriptCommand command) {
		String error = controls2.tableControls[i].loadRows(0);
		if (!error.equals("")) {
			CDadosCarregados.setResult(command.vars == null ? null : command.vars.errorState, -1, error, "", command.code);
			return false;
		}
		return true;
	}

	/**
	 * applyState on every control of list (setGroupControlsState: of one plane; updateControl:
	 * control id alone).
	 */
	void setPageControlsState(boolean saveNow, int state, int align, int underline, ControlList list) {
		for (int i = 0; i < list.controlCount; i++)
			list.controls[i].applyState(saveNow, state, align, underline);
	}

	void setGroupControlsState(int plane, boolean saveNow, int state, int align, int underline, ControlList list) {
		for (int i = 0; i < list.controlCount; i++)
			if (list.controls[i].type == plane)
				list.controls[i].applyState(saveNow, state, align, underline);
	}

	void updateControl(int id, int state, boolean saveNow, int finalState, int align, int underline, ScriptCommand command) {
		ControlItem control = controls2.findControl(id);
		if (control == null) {
			CDadosCarregados.setResult(command.vars == null ? null : command.vars.errorState, -1, "Control " + id + " not found!", "", command.code);
			return;
		}
		control.applyState(saveNow, state, align, underline);
		ControlList one = new ControlList();
		one.owner = this;
		one.controls = new ControlItem[] { control };
		one.controlCount = 1;
		refreshPageControls(command.vars == null ? null : command.vars.errorState, finalState, command.code, one);
	}

	/**
	 * Loads again the data (answers, rows, series) of the controls of list that a state change
	 * marked (sized false); mode is how tables and grids fill (1 on a worker thread, else at
	 * once). The first error stops it and goes to errorState.
	 */
	void refreshPageControls(CommandContext errorState, int mode, int commandId, ControlList list) {
		for (int i = 0; i < list.controlCount; i++) {
			if (list.controls[i].sized)
				continue;
			String error = loadData(list.controls[i], mode);
			list.controls[i].sized = true;
			if (!error.equals("")) {
				CDadosCarregados.setResult(errorState, -1, error, "", commandId);
				return;
			}
		}
		CDadosCarregados.clearResult(errorState);
	}

	/**
	 * Fills a list, table, grid or chart control from its source; "" or the error.
	 */
	String loadData(ControlItem control, int mode) {
		if (control instanceof ComboField)
			return ((ComboField) control).queryItems();
		if (control instanceof RadioGroupField)
			return ((RadioGroupField) control).loadOptions();
		if (control instanceof ChoiceControl)
			return ((ChoiceControl) control).loadPossibleAnswers();
		if (control instanceof TableControl)
			return ((TableControl) control).loadRows(mode);
		if (control instanceof RecordGridControl)
			return ((RecordGridControl) control).executeQuery(mode);
		if (control instanceof ChartBlock)
			return ((ChartBlock) control).loadData();
		return "";
	}

	/**
	 * Text, value, colours, place... of control id: applyProperty with the property code cond and
	 * the value of the expression act, applied on the UI thread.
	 */
	boolean setControlProperty(String id, final String cond, String act, final ControlList list, TempVars tempVars) {
		final ControlItem control = list.findControl(CUtil.StringToInt(id));
		if (control == null)
			return false;
		final String value = CalculaExpressaoStr(act, tempVars);
		CUtil.runOnHandlerAndWait(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				list.applyProperty(control.index, CUtil.StringToInt(cond), value);
			}
		});
		return true;
	}

	void hideGroupControls(final int plane) {
		CUtil.runOnHandlerAndWait(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				for (int i = 0; i < controls2.controlCount; i++)
					if (controls2.controls[i].type == plane && plane != 0)
						controls2.controls[i].setBordered(false);
				controls2.linkFocusOrder();
			}
		});
	}

	void showGroupControls(final int plane) {
		CUtil.runOnHandlerAndWait(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				for (int i = 0; i < controls2.controlCount; i++)
					if (controls2.controls[i].type == plane)
						controls2.controls[i].setVisible(controls2.controls[i].visible);
				controls2.linkFocusOrder();
			}
		});
	}

	void loadPlane(int plane) {
		int old = activeIndex;
		activeIndex = plane;
		hideGroupControls(old);
		showGroupControls(activeIndex);
	}

	/**
	 * mode 1 the next focusable control, 2 the previous one, 3 control id.
	 */
	void moveFocus(final int mode, final int id) {
		CUtil.runOnHandlerAndWait(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				View current = getCurrentFocus();
				View next = null;
				if (mode == 3) {
					ControlItem control = controls2.findControl(id);
					if (control != null)
						next = control.getView();
				} else if (current != null)
					next = current.focusSearch(mode == 1 ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD);
				if (next != null)
					next.requestFocus();
			}
		});
	}

	/**
	 * Around every run of actions; the back key waits for the runs to end.
	 */
	void beginActionRun() {
		synchronized (this) {
			actionRuns++;
		}
	}

	void endActionRun() {
		synchronized (this) {
			actionRuns--;
		}
	}

	void handleForcedDialog() {
		forceDialog = false;
		CUtil.runOnHandlerAndWait(true, uiHandler, new Refreshable() {
			@Override
			public void refresh() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Stops the script timers.
	 */
	void stopPolling() {
		for (int i = 0; i < pendingActions.length; i++) {
			if (pendingActions[i] != null)
				uiHandler.removeCallbacks(pendingActions[i]);
			pendingActions[i] = null;
		}
	}

	/**
	 * The last step before finish(): nothing more runs on this form, and the form below it is on
	 * top again.
	 */
	void closeDialog() {
		editing = false;
		stopPolling();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (scanReceiver != null) {
			try {
				unregisterReceiver(scanReceiver);
			} catch (Exception e) {
			}
			scanReceiver = null;
		}
		if (pushReceiver != null) {
			unregisterReceiver(pushReceiver);
			pushReceiver = null;
		}
		if (controls2 != null)
			controls2.finishAll();
		if (CDadosCarregados.formDialog == this)
			CDadosCarregados.formDialog = previousForm;
		if (CDadosCarregados.secondFormDialog == this)
			CDadosCarregados.secondFormDialog = null;
	}

	/**
	 * The scanner and the NFC reader deliver to the form in front only.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CDadosCarregados.pauseCommunication();
		if (CDadosCarregados.nfcTagManager != null)
			CDadosCarregados.nfcTagManager.pauseDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CDadosCarregados.resumeCommunication();
		if (CDadosCarregados.nfcTagManager != null)
			CDadosCarregados.nfcTagManager.resumeDispatch(this);
	}

	/**
	 * A tag the NFC reader's foreground dispatch brings to the form.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (CDadosCarregados.nfcTagManager != null && intent.getAction() != null)
			CDadosCarregados.nfcTagManager.handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (editing)
			closeDialog();
		super.onDestroy();
	}

	/**
	 * The back key asks the form to close: the X4 actions run, and the page closes (or goes back
	 * one plane) unless they keep it open.
	 */
	@Override
	public void onBackPressed() {
		if (!editing || finished || handlingEvent || actionRuns > 0)
			return;
		new ScriptCommands(uiHandler, this).runFormPostActions();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK && getCurrentFocus() == null
				&& (CDadosCarregados.queryCount == 1 || CDadosCarregados.queryCount == 3)) {
			lastKeyEvent = event;
			processKey(KeyCodeTable.lookupKey(keyCode));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK && getCurrentFocus() == null
				&& (CDadosCarregados.queryCount == 2 || CDadosCarregados.queryCount == 3)) {
			lastKeyEvent = event;
			processKey(KeyCodeTable.lookupKey(keyCode));
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs the form's actions for key code (KEYPRESSED), as the controls do with theirs.
	 */
	void processKey(int code) {
		if (finished || !editing)
			return;
		if (keyActionCount == -1)
			loadKeyActions();
		CDadosCarregados.errorCount = code;
		for (int k = 0; k < keyActionCount; k++) {
			if (keyActionCodes[k] == code) {
				new ScriptCommands(new Handler(), this).runActionItemsAsync(keyActionCount, keyActions, keyActionTypes, -2, code, keyActionCodes, null);
				return;
			}
		}
	}

	void loadKeyActions() {
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		if (!q.executeSql("Select ACTEVN, ACTACT, ACTPAR, ACTIDA From " + tablePrefix + "MFACT Where ACTIDJ = " + CUtil.intToString(formId)
				+ " And ACTIDC = -2 And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE"
				+ " And ACTEVN Not Like 'S%' COLLATE NOCASE And ACTEVN Not Like 'A%' COLLATE NOCASE And ACTEVN Not Like 'N%' COLLATE NOCASE Order By ACTORD Asc")) {
			q.freeResults();
			return;
		}
		keyActionCount = q.getRowCount();
		keyActions = new ScriptCommand[keyActionCount];
		keyActionTypes = new int[keyActionCount];
		keyActionCodes = new int[keyActionCount];
		int k = 0;
		q.moveFirst();
		while (!q.isAtEnd()) {
			keyActions[k] = new ScriptCommand();
			keyActions[k].name = q.getString(2);
			keyActions[k].code = CUtil.StringToInt(q.getString(3));
			keyActions[k].vars = null;
			keyActionTypes[k] = CUtil.StringToInt(q.getString(1));
			keyActionCodes[k] = CUtil.StringToInt(q.getString(0));
			q.moveNext();
			k++;
		}
		q.freeResults();
	}

	/**
	 * Data a scanner or another reader delivers: data goes to dataTarget and the code of its
	 * symbology to codeTarget (when given); an edit control that is the target and asks for
	 * S_(6) runs it.
	 */
	void onBarcodeScanned(String dataTarget, String data, String codeTarget, String code) {
		if (!editing)
			return;
		// no target given: the edit field that has the focus takes the data
		for (int i = 0; dataTarget.equals("") && i < controls2.controlCount; i++)
			if (controls2.controls[i] instanceof EditControl && ((EditControl) controls2.controls[i]).editText == getWindow().getDecorView().findFocus())
				dataTarget = "CTRL(" + controls2.controls[i].index + ")";
		if (!dataTarget.equals(""))
			SetTarget(dataTarget, data, true, true, null);
		if (!codeTarget.equals(""))
			SetTarget(codeTarget, code, true, false, null);
		if (CUtil.startsWithIgnoreCase(dataTarget, "CTRL(")) {
			int id = CUtil.StringToInt(CUtil.extractBetween("CTRL(", dataTarget, ")"));
			ControlItem control = controls2.findControl(id);
			if (control instanceof EditControl && ((EditControl) control).styleFlagEnabled)
				new ScriptCommands(uiHandler, this).runActionAsync(formId, id, "S_(6)");
		}
	}

	/**
	 * Closes the scanner that a script connected, whichever kind it is.
	 */
	static void disconnectCurrentScanner(ScriptCommand command) {
		int rc = 0;
		if (CDadosCarregados.scanReceiver != null) {
			CDadosCarregados.scanReceiver.unregister();
			CDadosCarregados.scanReceiver = null;
		}
		if (CDadosCarregados.barcodeScanner != null) {
			rc = CDadosCarregados.barcodeScanner.release();
			CDadosCarregados.barcodeScanner = null;
		}
		if (CDadosCarregados.barcodeScanner4 != null) {
			rc = Math.min(rc, CDadosCarregados.barcodeScanner4.disconnect());
			CDadosCarregados.barcodeScanner4 = null;
		}
		if (CDadosCarregados.scannerManager != null) {
			rc = Math.min(rc, CDadosCarregados.scannerManager.disconnect());
			CDadosCarregados.scannerManager = null;
		}
		if (CDadosCarregados.barcodeScanner5 != null) {
			rc = Math.min(rc, CDadosCarregados.barcodeScanner5.release());
			CDadosCarregados.barcodeScanner5 = null;
		}
		if (CDadosCarregados.barcodeScanner3 != null) {
			rc = Math.min(rc, CDadosCarregados.barcodeScanner3.disconnect());
			CDadosCarregados.barcodeScanner3 = null;
		}
		if (CDadosCarregados.m3Helper != null) {
			rc = Math.min(rc, CDadosCarregados.m3Helper.disconnect());
			CDadosCarregados.m3Helper = null;
		}
		if (CDadosCarregados.scanResultReceiver != null)
			CDadosCarregados.scanResultReceiver.unregister();
		if (CDadosCarregados.honeywellScanner != null)
			rc = Math.min(rc, CDadosCarregados.honeywellScanner.disconnect());
		if (CDadosCarregados.barcodeScanner2 != null)
			rc = Math.min(rc, CDadosCarregados.barcodeScanner2.disconnect());
		if (CDadosCarregados.newlandScanner != null)
			CDadosCarregados.newlandScanner.close();
		CommandContext errorState = command.vars == null ? null : command.vars.errorState;
		if (rc < 0)
			CDadosCarregados.setResult(errorState, rc, "Error disconnecting the scanner!", "", command.code);
		else
			CDadosCarregados.clearResult(errorState);
	}

	boolean hasPermission(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	Uri getFileUri(String path) {
		return Uri.fromFile(new File(path));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			// a page called by the form-open command
			lastResultCode = resultCode;
			resultIntent = data;
			resultReady = true;
			synchronized (resultLock) {
				resultLock.notify();
			}
		} else if (requestCode == 14) {
			if (CDadosCarregados.speechRecognition != null)
				CDadosCarregados.speechRecognition.handleResults(data == null || resultCode != RESULT_OK ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS),
						data == null ? null : data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES));
		} else if (requestCode == 16) {
			// the e-mail app is done: the waiting command goes on
			CDadosCarregados.lastErrorCode = 1;
		} else if (requestCode == 17) {
			if (fileCallback != null)
				fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			fileCallback = null;
		} else if (requestCode == 18) {
			// an edit field's on-screen keyboard: OK types its value into the field, Cancel leaves it
			ControlItem control = resultCode == RESULT_OK ? controls2.findControl(data.getIntExtra("PGDIDC", 0)) : null;
			if (control instanceof EditControl)
				((EditControl) control).setKeyboardValue(data);
		}
	}

	/**
	 * After a PUSH_NOTIFICATION project parameter is set: the messages stored while no form was open
	 * are shown as notifications, and each one shown is removed.
	 */
	void refreshPushNotifications() {
		StringHolder ids = new StringHolder("");
		if (MyFcmListenerService.joinLostMessageIds(ids, "\r") == 0)
			return;
		for (String id : ids.value.split("\r")) {
			RemoteMessage message = MyFcmListenerService.loadLostMessage(id, new StringHolder(""), new StringHolder(""), new StringHolder(""));
			if (message != null) {
				MyFcmListenerService.showNotification(this, message);
				MyFcmListenerService.removeLostMessage(id);
			}
		}
	}
}
