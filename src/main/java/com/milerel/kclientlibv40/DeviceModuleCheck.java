package com.milerel.kclientlibv40;

/**
 * Checks that the device module the device_* script commands drive is installed: the first time it
 * is, the check creates the module in CDadosCarregados.device, which the commands then use; when it
 * isn't, the check names it missing and the commands stop before they touch the module.
 */
public class DeviceModuleCheck {
	public static String check(CMyFormDlg form, String config) {
		if (CDadosCarregados.device == null) {
			try {
				CDadosCarregados.device = new DeviceModule();
			} catch (IllegalStateException e) {
				return "Device module not installed!";
			}
		}
		return "";
	}
}
