package com.milerel.kclientlibv40;
import android.os.Handler;

/**
 * The script engine under the name that most callers use; every member is in ScriptCommands.
 */
public class CommandSender extends ScriptCommands {
    public CommandSender(Handler h, CMyFormDlg form) {
        super(h, form);
    }
}
