/*
 * Plain record of a code, two strings and an index, starting as 0, empty strings and -1.
 */
package com.milerel.kclientlibv40;

public class CommandContext {
    int code = 0;
    String text = "";
    String extra = "";
    int index = -1;
}
