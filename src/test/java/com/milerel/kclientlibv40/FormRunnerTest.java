/*
 * These tests drive FormRunner over rows built by run() and hand it a Recorder in place of the
 * script engine. Each engine step the Recorder overrides appends a text to calls, so a test
 * compares the order of rows that actually ran. Conditions and loop sources are read straight from
 * the row text, so no evaluation takes place. JUnit builds a new test instance, and so a new
 * engine with an empty calls list, for every test; lastVars and lastCtrl keep what the last
 * setTarget received.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The flow commands of FormRunner over a batch of actions. The engine's condition, loop-source and
 * assignment steps are recorded instead of evaluated, so each test checks which rows run in which
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRunnerTest {
    /**
     * A command number that is not one of FormRunner's flow constants; the handler test shows
     * FormRunner routes it to setTarget, which records the row's bare name.
     */
    static final int SET = 108;

    /** Conditions are their own text ("true"/"false"); a loop source "n" gives n iterations. */
    static class Recorder extends ScriptCommands {
        /**
         * An ordered log shared by every override; run() returns this same list, so two runs in
         * one test add to it.
         */
        List<String> calls = new ArrayList<>();
        TempVars lastVars;
        int lastCtrl;

        Recorder(CMyFormDlg form) {
            super(new Handler(Looper.getMainLooper()), form);
        }

        @Override
        boolean evaluateCondition(String expression, TempVars tempVars) {
            return expression.equals("true");
        }

        @Override
        boolean executeCommand(ScriptCommand comm, ActionCommand action) {
            // The row text is the iteration count, so "2" gives count 2 with index reset to 0; a
            // text that is not a number throws NumberFormatException here.
            action.count = Integer.parseInt(getItemName(comm));
            action.index = 0;
            return true;
        }

        @Override
        boolean runStep(ActionCommand result, TempVars tvars) {
            // The post-increment yields true at index 0 and 1 and false at 2 for count 2, so the
            // body runs twice; with count 0 the first call is already false and the body never
            // runs.
            return result.index++ < result.count;
        }

        @Override
        boolean releaseCommand(ActionCommand item) {
            calls.add("release");
            return true;
        }

        @Override
        void setTarget(ScriptCommand command, int currentCtrl) {
            calls.add(getItemName(command));
            lastVars = getItemVars(command);
            lastCtrl = currentCtrl;
        }

        @Override
        void fillVariableValues(ScriptCommand cmd, StringArrayHolder2 holder) {
            calls.add("return " + getItemName(cmd));
        }

        @Override
        int applyAsetItem(ScriptCommand item, String vnum, int idc, int index) {
            // Logging vnum lets the action test tell GASET's -1 apart from ASET's form id.
            calls.add(getItemName(item) + " in " + vnum);
            return 1;
        }

        @Override
        boolean scheduleTimerItem(ScriptCommand item) {
            calls.add("start " + getItemName(item));
            return true;
        }

        @Override
        boolean cancelTimerItem(ScriptCommand item) {
            calls.add("stop " + getItemName(item));
            return true;
        }

        @Override
        int runItem(ScriptCommand item, boolean repeat) {
            calls.add("run " + getItemName(item));
            return 1;
        }
    }

    /**
     * buildActivity().get() creates the activity without running its lifecycle; the recorder only
     * needs it as the form reference.
     */
    Recorder engine = new Recorder(Robolectric.buildActivity(CMyFormDlg.class).get());

    /** Runs rows given as command number and parameter text pairs. */
    List<String> run(Object... rows) {
        // Rows come in number and text pairs, so integer division drops an odd trailing element.
        int n = rows.length / 2;
        ScriptCommand[] commands = new ScriptCommand[n];
        int[] groups = new int[n];
        for (int i = 0; i < n; i++) {
            groups[i] = (Integer) rows[2 * i];
            commands[i] = new ScriptCommand();
            commands[i].name = (String) rows[2 * i + 1];
            // Codes are 1-based, so each row has a distinct nonzero code.
            commands[i].code = i + 1;
        }
        // The 7 reaches setTarget as currentCtrl; the 0 and null are the key and per-row key
        // arguments that the key test fills in.
        new FormRunner(engine, engine.form, engine.handler, n, commands, groups, 7, 0, null, new TempVars(), null).run(true);
        return engine.calls;
    }

    @Test
    public void ifRunsOneBranchAndNestedBlocksAreSkippedWhole() {
        // Trace: the false IF skips a and ELSE runs b. The true IF runs its nested false IF (c
        // skipped) and d, then skips the whole ELSE, including its nested true IF with e. Finally
        // f runs.
        assertEquals(Arrays.asList("b", "d", "f"), run(
                FormRunner.IF, "false", SET, "a", FormRunner.ELSE, "", SET, "b", FormRunner.END_IF, "",
                FormRunner.IF, "true", FormRunner.IF, "false", SET, "c", FormRunner.END_IF, "", SET, "d",
                FormRunner.ELSE, "", FormRunner.IF, "true", SET, "e", FormRunner.END_IF, "", FormRunner.END_IF, "",
                SET, "f"));
    }

    @Test
    public void forEachRunsItsBodyOncePerStepAndReleasesTheSource() {
        // Loop "2" runs a twice and then releases its source before b runs; loop "0" never runs x
        // but is still released before c.
        assertEquals(Arrays.asList("a", "a", "release", "b", "release", "c"), run(
                FormRunner.FOR_EACH, "2", SET, "a", FormRunner.END_FOR, "", SET, "b",
                FormRunner.FOR_EACH, "0", SET, "x", FormRunner.END_FOR, "", SET, "c"));
    }

    @Test
    public void returnEndsTheRunAndReleasesOpenLoops() {
        // RETURN fires in the first iteration, so b and later iterations never run, and the open
        // loop is released after the return step.
        assertEquals(Arrays.asList("a", "return r", "release"), run(
                FormRunner.FOR_EACH, "3", SET, "a", FormRunner.RETURN, "r", FormRunner.END_FOR, "", SET, "b"));
    }

    @Test
    public void actionSetsTimersAndEventsGoToTheirEngineSteps() {
        // As text, the form id is the vnum expected for ASET rows.
        String formId = String.valueOf(engine.form.formId);
        assertEquals(Arrays.asList("GASET(g) in -1", "ASET(a) in " + formId, "start TIMER(1)", "stop TIMER(1)", "run CTRL(3)"), run(
                FormRunner.ACTION_SET, "GASET(g)", FormRunner.ACTION_SET, "ASET(a)",
                FormRunner.TIMER_START, "TIMER(1)", FormRunner.TIMER_STOP, "TIMER(1)", FormRunner.RUN_EVENT, "CTRL(3)"));
    }

    @Test
    public void aHandlerIsReachedByItsNumberWithTheRunsVariables() {
        run(SET, "a");
        assertEquals(Arrays.asList("a"), engine.calls);
        assertEquals(7, engine.lastCtrl);
        // The TempVars given to the run reaches setTarget with errorState and recordCount already
        // set.
        assertNotNull(engine.lastVars.errorState);
        assertNotNull(engine.lastVars.recordCount);
    }

    @Test
    public void keyActionsRunOnlyTheRowsOfTheirKey() {
        ScriptCommand[] commands = new ScriptCommand[3];
        for (int i = 0; i < 3; i++) {
            commands[i] = new ScriptCommand();
            commands[i].name = "k" + i;
        }
        TempVars vars = new TempVars();
        // Key 66 against row keys {66, 67, 66} matches rows 0 and 2 only, so k1 is skipped.
        new FormRunner(engine, engine.form, engine.handler, 3, commands, new int[] {SET, SET, SET}, 7, 66, new int[] {66, 67, 66}, vars, null).run(true);
        assertEquals(Arrays.asList("k0", "k2"), engine.calls);
        // assertSame shows the caller's TempVars object itself reaches the steps.
        assertSame(vars, engine.lastVars);
    }
}
