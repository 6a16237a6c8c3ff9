package com.milerel.kclientlibv40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs script commands from a form's action on the SAMPLE project (SampleProject): the test's rows
 * run on page 1 when its button is clicked, after the button's own action, and the results go to
 * the edit fields CTRL(10) to CTRL(19) that this adds to the page (out(n) reads CTRL(n)).
 */
class ActionPage {
	// FormRunner's number of the command that sets a target (setTarget)
	static final int SET_TARGET = 108;
	static final String SEP = CDadosCarregados.startMarker;

	final File folder;
	SqliteDatabase project = new SqliteDatabase();
	SqliteDatabase data = new SqliteDatabase();
	CMyFormDlg form;
	int order = 2;

	ActionPage(File folder) throws Exception {
		this.folder = SampleProject.install("SAMPLE", folder);
		assertTrue(project.openDatabase(new File(folder, "SAMPLE.KPR").getPath(), "", 1000, false, false));
		assertTrue(data.openDatabase(new File(folder, "SAMPLE.KDB").getPath(), "", 1000, false, false));
		for (int i = 10; i < 20; i++)
			sql("INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDFOR, PGDNOM) VALUES (1, "
					+ i + ", 2, 10, " + (145 + 17 * (i - 10)) + ", 220, 16, " + i + ", 'OUT" + i + "')");
		CDadosCarregados.dataFolder = folder.getPath();
		CDadosCarregados.mainDb = project;
		CDadosCarregados.remoteDb = data;
		CDadosCarregados.serverAddress = folder.getPath();
		CDadosCarregados.serverPort = "SAMPLE";
		CDadosCarregados.lastTimestamp = 1234L;
		CDadosCarregados.menuState = 240;
		CDadosCarregados.runnableCounter = 320;
		CDadosCarregados.scaleX[0] = CDadosCarregados.scaleY[0] = 1.0;
		CDadosCarregados.timeoutSeconds = 1;
		CDadosCarregados.scanMode = 0;
		CDadosCarregados.maxRetries = 1;
		CDadosCarregados.formDialog = CDadosCarregados.secondFormDialog = null;
	}

	void sql(String sql) {
		SqliteResultSet q = new SqliteResultSet(project);
		assertTrue(q.lastError, q.executeSql(sql));
	}

	/** Adds a row to the button's action: a command number and its parameters. */
	ActionPage action(int command, String... params) {
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + command
				+ ", '" + String.join(SEP, params).replace("'", "''") + "', " + order + ", " + order + ")");
		order++;
		return this;
	}

	/** Adds a row that sets CTRL(ctrl) to the value of an expression (e.g. ERRORMSG, "text"). */
	ActionPage show(int ctrl, String expression) {
		return action(SET_TARGET, "CTRL(" + ctrl + ")", "1", expression);
	}

	/** Opens page 1, clicks its button and waits until the rows have run. */
	ActionPage run() {
		start();
		waitFor("done", 19);
		return this;
	}

	/** Opens page 1 and clicks its button; waitFor("done", 19) waits for the end of the rows. */
	ActionPage start() {
		show(19, "\"done\"");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", 1);
		intent.putExtra("SUB_PROJECT", "");
		intent.putExtra("FIRST_FORM", true);
		form = Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
		waitFor("Sample", -1);
		form.controls2.findControl(3).getView().performClick();
		return this;
	}

	/** The text of CTRL(ctrl). */
	String out(int ctrl) {
		return ((TextView) form.controls2.findControl(ctrl).getView()).getText().toString();
	}

	/** Waits for the form's title (ctrl -1) or a control's text. */
	void waitFor(String text, int ctrl) {
		long end = System.currentTimeMillis() + 30000;
		while (!(ctrl < 0 ? !form.finished && form.getTitle().toString().equals(text) : out(ctrl).equals(text))) {
			assertTrue("timed out waiting for " + text, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void close() {
		CDadosCarregados.mainDb = null;
		CDadosCarregados.remoteDb = null;
		project.close();
		data.close();
	}

	/** A text expression for s (which has no double quote). */
	static String text(String s) {
		return "\"" + s + "\"";
	}
}
