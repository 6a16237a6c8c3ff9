package com.milerel.kclientlibv40;

/**
 * Holds per-call working state: 100 local variable slots, each with a flag marking whether it
 * holds a string.
 */
public class TempVars
{

	// Local variables
	String[] m_variaveis=new String[100];
	boolean[] m_variaveisString=new boolean[100];

	// Error state
	CommandContext errorState=null;

	// Record count
	IntHolder recordCount=null;

	// Popup
	IntHolder popup=null;

	// Project/command parent prefix
	String subProjectPrefix="";

	// Project variables
	String[] variaveisProject=null;
	boolean[] variaveisStringProject=null;



}
