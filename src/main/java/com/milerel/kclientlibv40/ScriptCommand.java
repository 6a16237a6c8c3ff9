package com.milerel.kclientlibv40;

/**
 * One script action (an MFACT row or an item of a batch): its packed parameter text, its item code
 * (reported as the error location, ERRORACTIONID) and the variables it runs with (null: the form's).
 */
public class ScriptCommand {
	String name;
	int code;
	TempVars vars;
}
