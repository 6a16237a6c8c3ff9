package com.milerel.kclientlibv40;

import org.junit.Before;

/**
 * The SAMPLE project open with its data database SAMPLE.KDB as the local profile, and the rows of
 * the button's click (CTRL(3), X1) made by each test: row() adds one, click() opens page 1 and
 * clicks. In parameters '|' stands for the parameter separator; OP gives an operator of a designed
 * expression (char 17, its group and level around it).
 */
public abstract class ScriptForm extends DeviceForm {
	int order = 0;

	@Before
	public void clearClick() {
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
	}

	/** An operator of group 1 (numbers, text), 2 (function arguments), 3 (comparisons) at a level. */
	static String op(int group, int level, String operator) {
		String mark = "\u0011" + group + "0" + level;
		return mark + operator + mark;
	}

	/** Adds a row to the button's click; its action id (ERRORACTIONID) is its order. */
	void row(int command, String parameters) {
		order++;
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + command + ", '"
				+ parameters.replace("'", "''") + "', " + order + ", " + order + ")");
	}

	CMyFormDlg click() {
		CMyFormDlg form = open();
		view(form, 3).performClick();
		return form;
	}

	/** Clicks and waits until the edit field CTRL(2) holds text. */
	CMyFormDlg clickFor(String text) {
		CMyFormDlg form = click();
		waitForText(form, 2, text);
		return form;
	}
}
