package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The form screen on a one-page project made from src/test/resources/form/sample.sql: it opens as
 * KClientDlg opens the first page, shows its controls where the design puts them, runs the
 * button's action, and hands its result back when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CMyFormDlgTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	// FormRunner's number for the command that sets a target to a text (setTargetValue)
	static final int SET_TARGET_VALUE = 30;

	SqliteDatabase project;

	@Before
	public void openSampleProject() throws Exception {
		CDadosCarregados.dataFolder = tmp.getRoot().getPath();
		project = new SqliteDatabase();
		assertTrue(project.openDatabase(new File(tmp.getRoot(), "SAMPLE.KPR").getPath(), "", 1000, false, false));
		SqliteResultSet q = new SqliteResultSet(project);
		InputStream in = getClass().getResourceAsStream("/form/sample.sql");
		for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";\n"))
			if (!sql.trim().equals(""))
				assertTrue(q.lastError, q.executeSql(sql.replaceAll("(?m)^--.*$", "")));
		// the button fills the edit field in
		assertTrue(q.lastError, q.executeSql("INSERT INTO MFACT VALUES (7, 4, 'X1', " + SET_TARGET_VALUE + ", 'CTRL(2)"
				+ CDadosCarregados.startMarker + "\"Filled\"', 1, 1)"));
		CDadosCarregados.mainDb = project;
		CDadosCarregados.serverAddress = tmp.getRoot().getPath();
		CDadosCarregados.serverPort = "SAMPLE";
		CDadosCarregados.lastTimestamp = 1234L;
		// a 320 x 480 design on a screen twice as large, not turned
		CDadosCarregados.menuState = 320;
		CDadosCarregados.runnableCounter = 480;
		CDadosCarregados.scaleX[0] = CDadosCarregados.scaleY[0] = 2.0;
		CDadosCarregados.timeoutSeconds = 1;
		CDadosCarregados.scanMode = 0;
		CDadosCarregados.maxRetries = 1;
		CDadosCarregados.formDialog = CDadosCarregados.secondFormDialog = null;
	}

	@After
	public void closeProject() {
		CDadosCarregados.mainDb = null;
		project.close();
	}

	/** The intent KClientDlg.openProject starts the first page with. */
	Intent firstPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", 7);
		intent.putExtra("SUB_PROJECT", "");
		intent.putExtra("FIRST_FORM", true);
		return intent;
	}

	CMyFormDlg open() {
		final CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, firstPage()).setup().get();
		// the page's own actions (title of plane 0) run on a worker; input is blocked meanwhile
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !form.finished && form.getTitle().toString().equals("New order");
			}
		});
		return form;
	}

	void waitFor(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 10000;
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

	/** The place of a control's view on the page, in pixels. */
	AbsoluteLayout.LayoutParams placeOf(CMyFormDlg form, int id) {
		View view = form.controls2.findControl(id).getView();
		while (view.getParent() != form.controls2.layout)
			view = (View) view.getParent();
		return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void firstPageShowsItsControlsAtTheirPlacesWithTheirTexts() {
		CMyFormDlg form = open();
		assertSame(form, CDadosCarregados.formDialog);
		assertSame(form, CDadosCarregados.secondFormDialog);
		assertEquals(4, form.controls2.controlCount);
		assertEquals("Customer", ((TextView) form.controls2.findControl(1).getView()).getText().toString());
		assertEquals("Fill in", ((TextView) form.controls2.findControl(4).getView()).getText().toString());
		// the combo holds the page's two answers (MFPGR)
		Spinner combo = (Spinner) form.controls2.findControl(3).getView();
		assertTrue(combo.getAdapter().getCount() >= 2);
		// design (10, 150) 120 x 40 at twice the size
		AbsoluteLayout.LayoutParams button = placeOf(form, 4);
		assertEquals(20, button.x);
		assertEquals(300, button.y);
		assertEquals(240, button.width);
		assertEquals(80, button.height);
		assertEquals(100, placeOf(form, 2).y);
	}

	@Test
	public void buttonClickRunsItsActionOnTheEditField() {
		CMyFormDlg form = open();
		final TextView edit = (TextView) form.controls2.findControl(2).getView();
		assertEquals("", edit.getText().toString());
		form.controls2.findControl(4).getView().performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getText().toString().equals("Filled");
			}
		});
	}

	@Test
	public void backKeyClosesThePageWithItsResultForKClientDlg() {
		final CMyFormDlg form = open();
		form.onBackPressed();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals(0, shadowOf(form).getResultCode());
		assertEquals(0, shadowOf(form).getResultIntent().getIntExtra("RESULT_COUNT", -1));
		assertNull(CDadosCarregados.formDialog);
	}

	@Test
	public void resultOfACalledPageReachesTheWaitingCommand() throws Exception {
		final CMyFormDlg form = open();
		form.resultReady = false;
		Thread waiting = new Thread(new Runnable() {
			public void run() {
				synchronized (form.resultLock) {
					while (!form.resultReady)
						try {
							form.resultLock.wait(1000);
						} catch (InterruptedException e) {
						}
				}
			}
		});
		waiting.start();
		Intent result = new Intent().putExtra("RESULT_COUNT", 0);
		form.onActivityResult(2, 8, result);
		waiting.join(5000);
		assertEquals(8, form.lastResultCode);
		assertSame(result, form.resultIntent);
	}
}
