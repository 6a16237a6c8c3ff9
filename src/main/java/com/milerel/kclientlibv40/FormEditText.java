package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.EditText;

public class FormEditText extends EditText {
    boolean textEditor = true;
    CMyFormDlg dialog = null;

    public FormEditText(CMyFormDlg owner, Context ctx) {
        super(ctx);
        dialog = owner;

        // setShowSoftInputOnFocus exists only from API 21; earlier versions use the touch
        // workaround below.
        if (Build.VERSION.SDK_INT >= 21) {
            // the soft keyboard shows on focus only while the dialog's flag is not set
            this.setShowSoftInputOnFocus(!CDadosCarregados.usesBluetooth);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning false during a touch keeps the system from showing the soft keyboard.
        return textEditor;
    }

    // On Android 21 and later the touch is passed on unchanged; before that, the text editor flag
    // is cleared during the touch while the dialog's flag is set, so no keyboard pops up.
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed and ignored once the dialog is finished.
        if (dialog.finished) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            return super.onTouchEvent(event);
        }

        if (CDadosCarregados.usesBluetooth) {
            textEditor = false;
        }
        boolean result = super.onTouchEvent(event);
        // Restored after every touch, so the flag is cleared only for the duration of that touch.
        textEditor = true;

        return result;
    }
}
