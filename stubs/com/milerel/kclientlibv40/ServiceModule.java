package com.milerel.kclientlibv40;

/**
 * The service module (CDadosCarregados.service). ServiceModuleCheck reports it missing in this build,
 * so the commands never reach these calls; each answers that the module is absent.
 */
public class ServiceModule {
	static final String ABSENT = "Service module not installed!";

	public String open(CMyFormDlg form, String name) { return ABSENT; }
	public String close(CMyFormDlg form) { return ABSENT; }
	public String request(CMyFormDlg form, String textTarget, String numberTarget, double amount) { return ABSENT; }
	public String requestWithResult(CMyFormDlg form, boolean flag, int option, double amount, String text, StringHolder textResult, DoubleHolder numberResult) { return ABSENT; }
}
