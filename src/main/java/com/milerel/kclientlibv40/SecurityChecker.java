package com.milerel.kclientlibv40;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

/**
 * For storeSecureFlag: whether the device is protected by a secure screen lock (PIN, pattern or
 * password), and the security patch level it runs.
 */
public class SecurityChecker {
	CMyFormDlg form;

	public SecurityChecker(CMyFormDlg form) {
		this.form = form;
	}

	boolean check() {
		KeyguardManager keyguard = (KeyguardManager) form.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguard != null && keyguard.isKeyguardSecure();
	}

	String getDetails() {
		return Build.VERSION.SECURITY_PATCH;
	}
}
