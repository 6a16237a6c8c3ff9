package com.milerel.kclientlibv40;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

/**
 * For storeSecureFlag: whether the device is protected by a secure screen lock (PIN, pattern or
 * password), and the security patch level it runs (Android 6 on).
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

	// The patch level is known from Android 6 on; before it the details are empty.
	String getDetails() {
		return Build.VERSION.SDK_INT >= 23 ? Build.VERSION.SECURITY_PATCH : "";
	}
}
