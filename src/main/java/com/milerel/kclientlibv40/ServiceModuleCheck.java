package com.milerel.kclientlibv40;

/**
 * Checks that the service module the service_* script commands drive is installed. This build has none,
 * so the check names it missing and the commands stop before they touch CDadosCarregados.service.
 */
public class ServiceModuleCheck {
	public static String check(CMyFormDlg form) {
		return "Service module not installed!";
	}
}
