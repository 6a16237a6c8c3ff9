package com.milerel.kclientlibv40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;

/**
 * ScriptForm for the commands that talk to other programs or files: the test's rows run when the
 * button of page 1 is clicked, and their results go to the edit fields CTRL(10) to CTRL(19) that
 * this adds to the page (out(n) reads CTRL(n)); the run's last row writes "done" into CTRL(19).
 */
public abstract class CommandForm extends ScriptForm {
	CMyFormDlg form;

	@Before
	public void addResultFields() {
		for (int i = 10; i < 20; i++)
			sql("INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDFOR, PGDNOM) VALUES (1, " + i
					+ ", 2, 10, " + (145 + 17 * (i - 10)) + ", 220, 16, " + i + ", 'OUT" + i + "')");
	}

	/** Adds a row to the button's click: a command number and its parameters. */
	CommandForm action(int command, String... params) {
		row(command, String.join(CDadosCarregados.startMarker, params));
		return this;
	}

	/** Adds a row that sets CTRL(ctrl) to the value of an expression (e.g. ERRORMSG, "text"). */
	CommandForm show(int ctrl, String expression) {
		return action(SET_TARGET, "CTRL(" + ctrl + ")", "1", expression);
	}

	/** Opens page 1, clicks its button and waits until the rows have run. */
	CommandForm run() {
		start();
		waitForDone();
		return this;
	}

	/** Opens page 1 and clicks its button. */
	CommandForm start() {
		show(19, "\"done\"");
		form = click();
		return this;
	}

	/** Waits, running the main looper, for the end of the rows (network peers may take longer than a page). */
	void waitForDone() {
		long end = System.currentTimeMillis() + 30000;
		while (!out(19).equals("done")) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of CTRL(ctrl). */
	String out(int ctrl) {
		return view(form, ctrl).getText().toString();
	}

	/** A text expression for s (which has no double quote). */
	static String text(String s) {
		return "\"" + s + "\"";
	}
}
