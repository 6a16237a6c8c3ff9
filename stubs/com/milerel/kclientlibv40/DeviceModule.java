package com.milerel.kclientlibv40;

/**
 * The device module (CDadosCarregados.device). DeviceModuleCheck reports it missing in this build, so
 * the commands never reach these calls; each answers that the module is absent.
 */
public class DeviceModule {
	static final String ABSENT = "Device module not installed!";

	String savedName = "";
	int savedNumber;
	int savedOption;

	public String connect(String name, int number) { return ABSENT; }
	public String reconnect(String name, int number, int option) { return ABSENT; }
	public String disconnect() { return ABSENT; }
	public String setNumber(double number) { return ABSENT; }
	public String setOption(CMyFormDlg form, int option) { return ABSENT; }
}
