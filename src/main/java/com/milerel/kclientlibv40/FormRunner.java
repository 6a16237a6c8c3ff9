package com.milerel.kclientlibv40;

import android.os.Handler;

/**
 * Runs one batch of actions for ScriptCommands.executeActionItems: the MFACT rows of an event or
 * action set, or a preloaded list of key actions. groups[i] is the command number (MFACT.ACTACT)
 * of commands[i]. Numbers 1 to 10 are the flow commands run here; every number from 11 on calls
 * one handler of ScriptCommands, in the order in which the handlers stand in that class. When
 * group is given, only the rows whose group[i] equals textIndex run.
 */
public class FormRunner {
	static final int IF = 1;			// ACTPAR: a condition
	static final int ELSE = 2;
	static final int END_IF = 3;
	static final int FOR_EACH = 4;		// ACTPAR: version, loop source type 1-8 and its fields (executeCommand)
	static final int END_FOR = 5;
	static final int ACTION_SET = 6;	// ACTPAR: ASET(name) or GASET(name), thread flag, parameters, returns, PRJ()
	static final int TIMER_START = 7;	// ACTPAR: TIMER(n), delay, ASET(name) or GASET(name), repeat flag, PRJ()
	static final int TIMER_STOP = 8;	// ACTPAR: TIMER(n)
	static final int RUN_EVENT = 9;		// ACTPAR: CTRL(n) or the form, event name
	static final int RETURN = 10;		// ACTPAR: the output values of an action set

	ScriptCommands owner;
	CMyFormDlg form;
	Handler handler;
	ScriptCommand[] commands;
	int[] groups;
	int eventType;
	TempVars tempVars;
	StringArrayHolder2 responses;

	// The positions in commands that run, in order
	int[] rows;
	int rowCount = 0;

	public FormRunner(ScriptCommands owner, CMyFormDlg form, Handler h, int count, ScriptCommand[] commands, int[] groups, int eventType, int textIndex, int[] group, TempVars tempVars, StringArrayHolder2 responses) {
		this.owner = owner;
		this.form = form;
		handler = h;
		this.commands = commands;
		this.groups = groups;
		this.eventType = eventType;
		this.responses = responses;

		rows = new int[count];
		for (int i = 0; i < count; i++) {
			if (group == null || group[i] == textIndex)
				rows[rowCount++] = i;
		}

		// An event run gets its own variables: 100 local slots cleared to "" and marked as
		// strings, plus the project variables of the form's prefix. Action sets and timers bring
		// theirs, and every run gets an error state, a record count and a popup result.
		if (tempVars == null) {
			tempVars = new TempVars();
			tempVars.subProjectPrefix = form.tablePrefix;
			StringArrayHolder dv = new StringArrayHolder(null);
			FlagHolder db = new FlagHolder(null);
			CDadosCarregados.getTableVars(form.tablePrefix, dv, db);
			tempVars.variaveisProject = dv.values;
			tempVars.variaveisStringProject = db.flags;
			for (int i = 0; i < 100; i++) {
				tempVars.m_variaveis[i] = "";
				tempVars.m_variaveisString[i] = true;
			}
		}
		if (tempVars.errorState == null)
			tempVars.errorState = new CommandContext();
		if (tempVars.recordCount == null)
			tempVars.recordCount = new IntHolder(0);
		if (tempVars.popup == null)
			tempVars.popup = new IntHolder(0);
		this.tempVars = tempVars;
	}

	/**
	 * Runs the rows in order and returns 1, or the result code (5 to 9) of a form opened with
	 * openFormAndWait, with which this form then closes too. A run stops after RETURN and as soon
	 * as a command closes the form (form.keepAlive). ScriptCommands passes false for timers,
	 * threaded action sets and PRJ_EXEC_MODE 2; the runner itself runs every batch the same way.
	 */
	int run(boolean mainRun) {
		ActionCommand[] loops = new ActionCommand[rowCount];
		int[] loopStart = new int[rowCount];
		int depth = 0;
		int result = 1;
		// A run that starts while the form closes (its X5 event) is not stopped by that
		boolean closing = form.keepAlive;

		for (int p = 0; p < rowCount && (closing || !form.keepAlive); p++) {
			ScriptCommand cmd = commands[rows[p]];
			cmd.vars = tempVars;
			int command = groups[rows[p]];

			if (command == IF) {
				if (!owner.evaluateCondition(owner.getItemName(cmd), tempVars))
					p = skipBlock(p, true);
			} else if (command == ELSE) {
				// Reached only at the end of a branch that ran
				p = skipBlock(p, false);
			} else if (command == FOR_EACH) {
				ActionCommand loop = new ActionCommand();
				loop.sourceName = owner.getItemCode(cmd);
				if (owner.executeCommand(cmd, loop) && owner.runStep(loop, tempVars)) {
					loops[depth] = loop;
					loopStart[depth] = p;
					depth++;
				} else {
					owner.releaseCommand(loop);
					p = skipBlock(p, false);
				}
			} else if (command == END_FOR) {
				if (depth > 0) {
					if (owner.runStep(loops[depth - 1], tempVars)) {
						p = loopStart[depth - 1];
					} else {
						depth--;
						owner.releaseCommand(loops[depth]);
					}
				}
			} else if (command == RETURN) {
				owner.fillVariableValues(cmd, responses);
				break;
			} else if (command != END_IF) {
				int code = runCommand(command, cmd);
				if (code != 0) {
					result = code;
					break;
				}
			}
		}

		while (depth > 0) {
			depth--;
			owner.releaseCommand(loops[depth]);
		}
		return result;
	}

	/**
	 * Returns the position of the ELSE (when toElse) or END_IF / END_FOR that closes the block
	 * opened at p, or the end of the rows when it is missing.
	 */
	int skipBlock(int p, boolean toElse) {
		int level = 0;
		for (int q = p + 1; q < rowCount; q++) {
			int command = groups[rows[q]];
			if (command == IF || command == FOR_EACH) {
				level++;
			} else if (command == END_IF || command == END_FOR) {
				if (level == 0)
					return q;
				level--;
			} else if (command == ELSE && toElse && level == 0) {
				return q;
			}
		}
		return rowCount;
	}

	/**
	 * Runs one command that is not a block command; returns 0, or the result code that ends the
	 * run. Unknown numbers are skipped.
	 */
	int runCommand(int command, ScriptCommand cmd) {
		int code;
		switch (command) {
		case ACTION_SET:
			String name = owner.getItemName(cmd);
			owner.applyAsetItem(cmd, CUtil.leftSubstring(name, 5).equalsIgnoreCase("GASET") ? "-1" : String.valueOf(form.formId), eventType, eventType);
			break;
		case TIMER_START: owner.scheduleTimerItem(cmd); break;
		case TIMER_STOP: owner.cancelTimerItem(cmd); break;
		case RUN_EVENT: owner.runItem(cmd, false); break;
		case 11: owner.executeCommand(cmd); break;
		case 12: owner.createSynonym(cmd); break;
		case 13: owner.closeSocket(cmd); break;
		case 14: owner.writeSocket(cmd); break;
		case 15: owner.readSocket(cmd); break;
		case 16: owner.setDataValues(cmd); break;
		case 17: owner.setProjectParameter(cmd); break;
		case 18: owner.readSyncConfiguration(cmd); break;
		case 19: owner.updateSyncSetting(cmd); break;
		case 20: owner.getSyncSetting(cmd); break;
		case 21: owner.playSound(cmd); break;
		case 22: owner.openFile(cmd); break;
		case 23: owner.readFile(cmd); break;
		case 24: owner.writeFile(cmd); break;
		case 25: owner.closeFile(cmd); break;
		case 26: owner.deleteFile(cmd); break;
		case 27: owner.renameFile(cmd); break;
		case 28: owner.copyToClipboard(cmd); break;
		case 29: owner.pasteFromClipboard(cmd); break;
		case 30: owner.setTargetValue(cmd); break;
		case 31: owner.updateSynchronizedFlag(cmd); break;
		case 32: owner.refreshDisplay(owner.getItemCode(cmd)); break;
		case 33: owner.connectToServer(cmd); break;
		case 34: owner.disconnectServer(owner.getItemCode(cmd)); break;
		case 35: owner.changeRemoteDirectory(cmd); break;
		case 36: owner.downloadFile(cmd); break;
		case 37: owner.uploadFile(cmd); break;
		case 38: owner.checkRemoteFileExists(cmd); break;
		case 39: owner.createRemoteDirectory(cmd); break;
		case 40: owner.deleteFileOrDirectory(cmd); break;
		case 41: owner.renameFile2(cmd); break;
		case 42: owner.selectFiles(cmd); break;
		case 43: owner.sendEmail(cmd); break;
		case 44: owner.connectSmtp(cmd); break;
		case 45: owner.queryToTargets(cmd); break;
		case 46: owner.importFileToTable(cmd); break;
		case 47: owner.exportTableToFile(cmd); break;
		case 48: owner.zipFiles(cmd); break;
		case 49: owner.unzipFile(cmd); break;
		case 50: owner.listZipEntries(cmd); break;
		case 51: owner.readDefaultLanguage(cmd); break;
		case 52: owner.setLanguage(cmd); break;
		case 53: owner.runUtility(cmd); break;
		case 54: owner.setConnectivity(cmd); break;
		case 55: owner.getConnectivityState(cmd); break;
		case 56: owner.releaseResources(owner.getItemCode(cmd)); break;
		case 57: owner.connectSqlite(cmd); break;
		case 58: owner.disconnectSqlite(cmd); break;
		case 59: owner.readFileToTarget(cmd); break;
		case 60: owner.setScreenOrientation(cmd); break;
		case 61: owner.getDisplaySize(cmd); break;
		case 62: owner.getTouchPosition(cmd); break;
		case 63: owner.getWifiSignal(cmd); break;
		case 64: owner.getNetworkAddresses(cmd); break;
		case 65: owner.copyFile(cmd); break;
		case 66: owner.copyFileToFolder(cmd); break;
		case 67: owner.findFiles(cmd); break;
		case 68: owner.checkPathExists(cmd); break;
		case 69: owner.retrieveSyncTargets(cmd); break;
		case 70: owner.retrieveSyncSingleTarget(cmd); break;
		case 71: owner.retrieveSyncAllTargets(cmd); break;
		case 72: owner.writeSyncSettings(cmd); break;
		case 73: owner.retrieveSyncStringTarget(cmd); break;
		case 74: owner.applySyncParameters(cmd); break;
		case 75: owner.startSyncApplication(cmd); break;
		case 76: owner.listRunningApplications(cmd); break;
		case 77: owner.terminateSyncApplication(cmd); break;
		case 78: owner.sendHttpRequest(cmd); break;
		case 79: owner.setTargetFromXml(cmd); break;
		case 80: owner.setTargetFromElement(cmd); break;
		case 81: owner.setTargetFromChildren(cmd); break;
		case 82: owner.parseCommandBatch(cmd); break;
		case 83: owner.handleEncryptCommand(cmd); break;
		case 84: owner.handleDecryptCommand(cmd); break;
		case 85: owner.handleConvertImageCommand(cmd); break;
		case 86: owner.handleImageSizeCommand(cmd); break;
		case 87: owner.printReport(cmd); break;
		case 88: owner.startSynchronization(cmd); break;
		case 89: owner.setDeviceInfo(cmd); break;
		case 90: owner.backupDatabase(cmd); break;
		case 91: owner.restoreDatabase(cmd); break;
		case 92: owner.readJsonValue(cmd); break;
		case 93: owner.readJsonArrayLength(cmd); break;
		case 94: owner.readJsonArrayItem(cmd); break;
		case 95: owner.readJsonObjectKeys(cmd); break;
		case 96: owner.runCommandList(cmd); break;
		case 97: owner.runOperation(cmd); break;
		case 98: owner.storeCertFingerprint(cmd); break;
		case 99: owner.storeSecureFlag(cmd); break;
		case 100:
			code = owner.openFormAndWait(cmd);
			if (code != 0)
				owner.finishWithCode(code, cmd);
			return code;
		case 101: owner.finishStep(true, cmd); break;
		case 102: owner.closeFormWithResult(cmd); break;
		case 103: owner.configureProject(cmd); break;
		case 104: owner.storeAndAdvance(cmd); break;
		case 105: owner.sendKeys(cmd); break;
		case 106: owner.showMessageDialog(cmd); break;
		case 107: owner.delay(cmd); break;
		case 108: owner.setTarget(cmd, eventType); break;
		case 109: owner.executeProcedure(cmd); break;
		case 110: owner.executeQuery(cmd); break;
		case 111: owner.checkProjectUpdate(cmd); break;
		case 112: owner.moveFocus(cmd); break;
		case 113: owner.goFirst(owner.getItemCode(cmd)); break;
		case 114: owner.goLast(owner.getItemCode(cmd)); break;
		case 115: owner.goNext(owner.getItemCode(cmd)); break;
		case 116: owner.goPrevious(owner.getItemCode(cmd)); break;
		case 117: owner.goToPlane(cmd); break;
		case 118: owner.setPageControlsState(cmd); break;
		case 119: owner.updateControl(cmd); break;
		case 120: owner.getControlRowIndex(cmd); break;
		case 121: owner.showProgress(cmd); break;
		case 122: owner.hideProgress(owner.getItemCode(cmd)); break;
		case 123: owner.deleteTableRows(cmd); break;
		case 124: owner.loadPlane(cmd); break;
		case 125: owner.setPlaneControlsState(cmd); break;
		case 126: owner.setControlProperty(cmd); break;
		case 127: owner.writeIniCommand(cmd); break;
		case 128: owner.readIniCommand(cmd); break;
		case 129: owner.parseProtocolCommand(cmd); break;
		case 130: owner.buildMessageCommand(cmd); break;
		case 131: owner.openSocketCommand(cmd); break;
		case 132: owner.connectSocketCommand(cmd); break;
		case 133: owner.createDirectory(cmd); break;
		case 134: owner.listFilesIntoTargets(cmd); break;
		case 135: owner.readFileIntoTarget(cmd); break;
		case 136: owner.writeFileFromTarget(cmd); break;
		case 137: owner.checkFileExists(cmd); break;
		case 138: owner.setSystemDate(cmd); break;
		case 139: owner.setSystemTime(cmd); break;
		case 140: owner.setDatabaseProfileField(cmd); break;
		case 141: owner.getDatabaseProfileField(cmd); break;
		case 142: owner.setPrinterField(cmd); break;
		case 143: owner.getPrinterField(cmd); break;
		case 144: owner.sendEmail2(cmd); break;
		case 145: owner.closeMailSender(owner.getItemCode(cmd)); break;
		case 146: owner.connectSmtp2(cmd); break;
		case 147: owner.disconnectSmtp(owner.getItemCode(cmd)); break;
		case 148: owner.retrieveMessage(cmd); break;
		case 149: owner.retrieveMessagePart(cmd); break;
		case 150: owner.retrieveMailboxStatus(cmd); break;
		case 151: owner.listUniqueIds(cmd); break;
		case 152: owner.deleteMessage(cmd); break;
		case 153: owner.parseMessage(cmd); break;
		case 154: owner.sendSms(cmd); break;
		case 155: owner.startLocationUpdates(cmd); break;
		case 156: owner.getGpsPosition(cmd); break;
		case 157: owner.stopLocationUpdates(cmd); break;
		case 158: owner.calculateDistanceAndBearing(cmd); break;
		case 159: owner.showProgressDialog(cmd); break;
		case 160: owner.getBatteryStatus(cmd); break;
		case 161: owner.getMemoryUsage(cmd); break;
		case 162: owner.beginTransaction(cmd); break;
		case 163: owner.commitTransaction(cmd); break;
		case 164: owner.rollbackTransaction(cmd); break;
		case 165: owner.selectCodeRecord(cmd); break;
		case 166: owner.showSelectedCode(cmd); break;
		case 167: owner.openFile2(cmd); break;
		case 168: owner.runSynchronization(cmd); break;
		case 169: owner.loadSyncSettings(cmd); break;
		case 170: owner.showChoiceDialog(cmd); break;
		case 171: owner.copyFiles(cmd); break;
		case 172: owner.evaluateExpression(cmd); break;
		case 173: owner.toggleSoftInput(cmd); break;
		case 174: owner.enterCriticalSection(cmd); break;
		case 175: owner.leaveCriticalSection(cmd); break;
		case 176: owner.testCriticalSection(cmd); break;
		case 177: owner.performHttpRequest(cmd); break;
		case 178: owner.readXmlElementValue(cmd); break;
		case 179: owner.getXmlChildValues(cmd); break;
		case 180: owner.getXmlAttributeValue(cmd); break;
		case 181: owner.getXmlElementText(cmd); break;
		case 182: owner.getXmlAttributeList(cmd); break;
		case 183: owner.startExport(cmd); break;
		case 184: owner.setThreadPriority(cmd); break;
		case 185: owner.setSetting(cmd); break;
		case 186: owner.rotateImageFile(cmd); break;
		case 187: owner.resizeImageFile(cmd); break;
		case 188: owner.openPort(cmd); break;
		case 189: owner.closePort(cmd); break;
		case 190: owner.writePort(cmd); break;
		case 191: owner.readPort(cmd); break;
		case 192: owner.flushPort(cmd); break;
		case 193: owner.importStructure(cmd); break;
		case 194: owner.initTomTom(cmd); break;
		case 195: owner.navigateToDestination(cmd); break;
		case 196: owner.planRouteToDestination(cmd); break;
		case 197: owner.launchNavApp(cmd); break;
		case 198: owner.getCurrentLocation(cmd); break;
		case 199: owner.saveDataWithTone(cmd); break;
		case 200: owner.device_configure(cmd); break;
		case 201: owner.device_disconnect(cmd); break;
		case 202: owner.device_reconnect(cmd); break;
		case 203: owner.device_connect(cmd); break;
		case 204: owner.service_request(cmd); break;
		case 205: owner.service_close(cmd); break;
		case 206: owner.service_open(cmd); break;
		case 207: owner.reader_open(cmd); break;
		case 208: owner.reader_close(cmd); break;
		case 209: owner.reader_configure(cmd); break;
		case 210: owner.reader_read(cmd); break;
		case 211: owner.reader_read_data(cmd); break;
		case 212: owner.reader_write_data(cmd); break;
		case 213: owner.reader_set_keys(cmd); break;
		case 214: owner.reader_set_parameters(cmd); break;
		case 215: owner.reader_execute(cmd); break;
		case 216: owner.reader_get_status(cmd); break;
		case 217: owner.reader_set_status(cmd); break;
		case 218: owner.startNfc(cmd); break;
		case 219: owner.bondBluetoothDevice(cmd); break;
		case 220: owner.startSensor(cmd); break;
		case 221: owner.connectRfidReader(cmd); break;
		case 222: owner.startRfidInventory(cmd); break;
		case 223: owner.recognizeSpeech(cmd); break;
		case 224: owner.readNfcTagType(cmd); break;
		case 225: owner.readNfcTagId(cmd); break;
		case 226: owner.readNfcBlocks(cmd); break;
		case 227: owner.writeNfcBlocks(cmd); break;
		case 228: owner.writeNfcMessage(cmd); break;
		case 229: owner.pushNfcMessage(cmd); break;
		}
		return 0;
	}
}
