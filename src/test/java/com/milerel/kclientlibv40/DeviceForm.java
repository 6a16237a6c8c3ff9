package com.milerel.kclientlibv40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SAMPLE project (SampleProject) open as KClientDlg opens it, the shared fixture of the form,
 * script and device tests: its first page shows the label CTRL(1), the edit field CTRL(2), the
 * button CTRL(3) and the combo CTRL(4); page 2 has one control of each type.
 */
public abstract class DeviceForm {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// FormRunner's number of the command that sets a target (ScriptCommands.setTarget)
	static final int SET_TARGET = 108;

	SqliteDatabase project, data;
	ActivityController<CMyFormDlg> controller;

	@Before
	public void openSampleProject() throws Exception {
		// each graphics mode has its own sandbox, where the SQLite driver registers anew
		Class.forName("org.sqlite.JDBC");
		CDadosCarregados.dataFolder = tmp.getRoot().getPath();
		File folder = SampleProject.install("SAMPLE", new File(tmp.getRoot(), "SAMPLE"));
		project = new SqliteDatabase();
		assertTrue(project.openDatabase(new File(folder, "SAMPLE.KPR").getPath(), "", 1000, false, false));
		data = new SqliteDatabase();
		assertTrue(data.openDatabase(new File(folder, "SAMPLE.KDB").getPath(), "", 1000, false, false));
		CDadosCarregados.mainDb = project;
		CDadosCarregados.remoteDb = data;
		CDadosCarregados.serverAddress = folder.getPath();
		CDadosCarregados.serverPort = "SAMPLE";
		CDadosCarregados.lastTimestamp = 1234L;
		// the 240 x 320 design, not turned
		CDadosCarregados.menuState = 240;
		CDadosCarregados.runnableCounter = 320;
		CDadosCarregados.scaleX[0] = CDadosCarregados.scaleY[0] = 1.0;
		CDadosCarregados.scanMode = 0;
		CDadosCarregados.formDialog = CDadosCarregados.secondFormDialog = null;
	}

	@After
	public void closeProject() {
		CMyFormDlg.disconnectCurrentScanner(new ScriptCommand());
		CDadosCarregados.mainDb = CDadosCarregados.remoteDb = null;
		project.close();
		data.close();
	}

	/** Runs SQL on the project, e.g. to add actions (MFACT) or settings (MFTER) before a page opens. */
	void sql(String sql) {
		SqliteResultSet q = new SqliteResultSet(project);
		assertTrue(q.lastError, q.executeSql(sql.replace("|", CDadosCarregados.startMarker)));
	}

	/** Gives a control of page 1 the event with an action that sets target to the text value. */
	void onEvent(int control, String event, String target, String value) {
		sql("UPDATE MFPGD SET PGDEVN = '" + event + "' WHERE PGDIDJ = 1 AND PGDIDC = " + control);
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, " + control + ", '" + event + "', "
				+ SET_TARGET + ", '" + target + "|1|\"" + value + "\"', 1, 90)");
	}

	/** Opens page 1 as the project's first form, as KClientDlg.openProject does. */
	CMyFormDlg open() {
		return open(1);
	}

	/** Opens the page as the project's first form, as KClientDlg.openProject does. */
	CMyFormDlg open(int page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", page);
		intent.putExtra("SUB_PROJECT", "");
		intent.putExtra("FIRST_FORM", true);
		controller = openForm(intent);
		return controller.get();
	}

	/** Starts the form of the intent and waits until it is open for editing. */
	static ActivityController<CMyFormDlg> openForm(Intent intent) {
		ActivityController<CMyFormDlg> started = Robolectric.buildActivity(CMyFormDlg.class, intent).setup();
		final CMyFormDlg form = started.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !form.finished && form.editing;
			}
		});
		return started;
	}

	View controlView(CMyFormDlg form, int control) {
		return form.controls2.findControl(control).getView();
	}

	TextView view(CMyFormDlg form, int control) {
		return (TextView) controlView(form, control);
	}

	/** Waits, running the main looper, until text is the text of the control. */
	void waitForText(final CMyFormDlg form, final int control, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(form, control).getText().toString().equals(text);
			}
		});
	}

	static void waitFor(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!done.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
