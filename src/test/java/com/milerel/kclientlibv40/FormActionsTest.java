package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A control's event runs its MFACT rows through FormRunner on the SAMPLE project: an assignment, an
 * IF with its ELSE, and a loop over the rows of the data table ITEMS (SAMPLE.KDB, the local profile).
 */
@RunWith(RobolectricTestRunner.class)
public class FormActionsTest extends ScriptForm {
	static final String PLUS = op(1, 1, "+");
	static final String EQUALS = op(3, 1, "=");

	@Test
	public void anAssignmentAnIfAndALoopOverATableRunFromTheButton() {
		row(SET_TARGET, "CTRL(2)|1|\"x\"");
		row(FormRunner.IF, "CTRL(2)" + EQUALS + "\"x\"");
		row(SET_TARGET, "CTRL(1)|1|\"yes\"");
		row(FormRunner.ELSE, "");
		row(SET_TARGET, "CTRL(1)|1|\"no\"");
		row(FormRunner.END_IF, "");
		// version, loop type 4 (SQL on a profile), profile, query, targets, -, project
		row(FormRunner.FOR_EACH, "1|4|DBPRF(0)|\"Select NAME From ITEMS Order By CODE\"|TVAR(1)||PRJ()");
		row(SET_TARGET, "CTRL(2)|1|CTRL(2)" + PLUS + "TVAR(1)");
		row(FormRunner.END_FOR, "");
		CMyFormDlg form = click();
		waitForText(form, 2, "xApplesBananasCherries");
		waitForText(form, 1, "yes");
	}

	@Test
	public void theElseBranchRunsWhenTheConditionFails() {
		row(FormRunner.IF, "CTRL(2)" + EQUALS + "\"x\"");
		row(SET_TARGET, "CTRL(1)|1|\"yes\"");
		row(FormRunner.ELSE, "");
		row(SET_TARGET, "CTRL(1)|1|\"no\"");
		row(FormRunner.END_IF, "");
		waitForText(click(), 1, "no");
	}

	@Test
	public void anEmptyLoopSkipsItsBodyAndReturnEndsTheRun() {
		row(FormRunner.FOR_EACH, "1|4|DBPRF(0)|\"Select NAME From ITEMS Where QTY > 100\"|TVAR(1)||PRJ()");
		row(SET_TARGET, "CTRL(1)|1|\"ran\"");
		row(FormRunner.END_FOR, "");
		row(SET_TARGET, "CTRL(2)|1|\"after\"");
		row(FormRunner.RETURN, "");
		row(SET_TARGET, "CTRL(2)|1|\"not reached\"");
		CMyFormDlg form = click();
		waitForText(form, 2, "after");
		assertEquals("Sample project", view(form, 1).getText().toString());
	}

	@Test
	public void anOrdinaryHandlerIsReachedByItsNumberAndItsErrorReachesTheScript() {
		// 110 runs SQL on a profile; a bad table name leaves its error for ERRORCODE
		row(110, "DBPRF(0)|\"Select * From NOTHERE\"||");
		row(SET_TARGET, "CTRL(2)|1|ERRORMSG");
		CMyFormDlg form = click();
		waitFor(() -> view(form, 2).getText().toString().contains("NOTHERE"));
	}

	@Test
	public void setControlPropertyHidesAndShowsAFieldAndTheFormStillAnswersClicks() {
		// 126: CTRL(2), property 1 (visible), its value
		row(126, "CTRL(2)|1|\"0\"");
		CMyFormDlg form = click();
		waitFor(() -> !form.finished && controlView(form, 2).getVisibility() == View.INVISIBLE);
		sql("UPDATE MFACT SET ACTPAR = 'CTRL(2)|1|\"1\"' WHERE ACTIDJ = 1 AND ACTIDC = 3");
		view(form, 3).performClick();
		waitFor(() -> !form.finished && controlView(form, 2).getVisibility() == View.VISIBLE);
	}
}
