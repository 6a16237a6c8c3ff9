package com.milerel.kclientlibv40;

/**
 * Checks that the device module the device_* script commands drive is installed. This build has none,
 * so the check names it missing and the commands stop before they touch CDadosCarregados.device.
 */
public class DeviceModuleCheck {
	public static String check(CMyFormDlg form, String config) {
		return "Device module not installed!";
	}
}
