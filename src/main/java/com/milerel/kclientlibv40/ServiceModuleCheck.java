package com.milerel.kclientlibv40;

/**
 * Checks that the service module the service_* script commands drive is installed: the first time it
 * is, the check creates the module in CDadosCarregados.service, which the commands then use; when it
 * isn't, the check names it missing and the commands stop before they touch the module.
 */
public class ServiceModuleCheck {
	public static String check(CMyFormDlg form) {
		if (CDadosCarregados.service == null) {
			try {
				CDadosCarregados.service = new ServiceModule();
			} catch (IllegalStateException e) {
				return "Service module not installed!";
			}
		}
		return "";
	}
}
