package com.milerel.kclientlibv40;

/**
 * Plain field record with no behaviour; fields default to zero, false or null.
 */
public class ActionCommand
{
  	int typeA;
 	int typeB;
 	Object payload;
 	boolean flagD;
 	String text1;
 	String text2;
 	String text3;
 	int number1;
 	String text4;
 	String text5;
 	String text6;
 	String text7;
 	boolean flag1;
 	boolean flag2;
 	int number2;
 	int number3;
 	int number4;
 	int number5;
 	boolean flag3;
}
