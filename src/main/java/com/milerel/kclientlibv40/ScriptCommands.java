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

	ExpressionEvaluator helper;
	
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
		helper = new ExpressionEvaluator(form);
	}

	/**
	 * applyAsetItem uses this for parameters whose flag is "1"; evaluateSimple serves every other
	 * value, including timer delays and numeric flags.
	 */
	String evaluateText(String expression, TempVars tempVars) {
		return helper.evaluateString(expression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	String evaluateSimple(String expression, TempVars tempVars) {
		return helper.evaluateTyped(expression, tempVars, 1, 2, null, 0, null, 0);
	}

	boolean evaluateCondition(String expression, TempVars tempVars) {
		return helper.evaluateLogical(expression, tempVars, 1, null, 0, null, 0);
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
	boolean runActionWithCallback(final int eventType, final int id, final String param, final UiTask callback) {
		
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

		DbQuery result = new DbQuery(CDadosCarregados.mainDb);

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
			commands[i].itemName = result.getString(1);
			commands[i].itemCode = CUtil.StringToInt(result.getString(3));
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
		return item.itemName;
	}

	int getItemCode(ScriptCommand item) {
		return item.itemCode;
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

	ErrorState getItemErrorState(ScriptCommand item) {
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
		BooleanArrayHolder db = new BooleanArrayHolder(null);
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
				BooleanArrayHolder db = new BooleanArrayHolder(null);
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
	
		DbQuery result = new DbQuery(CDadosCarregados.mainDb);
	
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
			commands[i].itemName = result.getString(1);
			commands[i].itemCode = CUtil.StringToInt(result.getString(3));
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
	 * For types 3 and 4, a synchronous payload holds an open DbQuery whose results are freed
	 * first. The payload is always cleared and the method always returns true.
	 */
	boolean releaseCommand(CommandResult item) {
		if (item.typeB == 2) {
			if (item.payload != null) {
				item.payload = null;
			}
		} else {
			if (item.typeB == 3
					|| item.typeB == 4) {
				// Synchronous results hold an open query that must be freed
				if (item.synchronous) {
					if (item.payload != null) {
						((DbQuery) item.payload).freeResults();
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
}
