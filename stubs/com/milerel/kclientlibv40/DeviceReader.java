package com.milerel.kclientlibv40;

/**
 * The reader that the reader_* script commands drive, one at a time in CDadosCarregados.reader. This
 * build has no reader module: open answers that none is available, so the reader stays null and the
 * other commands report "Reader not initialized!".
 */
public class DeviceReader {
	static final String ABSENT = "No reader available on this device!";

	public String open(CMyFormDlg form, String name, int option) { return ABSENT; }
	public String close() { return ""; }
	public String cancel() { return ABSENT; }
	public String configure(String name, boolean flag, String text, int value1, int value2, boolean flag2, String extra1, String extra2) { return ABSENT; }
	public String read(StringHolder data, String terminator, IntHolder length, boolean flag, String text, int value1, int value2, StringHolder extra1, StringHolder extra2) { return ABSENT; }
	public String readData(String name, int mode, int value1, int value2, StringHolder data, String key) { return ABSENT; }
	public String writeData(String name, int mode, int value, String data, String key) { return ABSENT; }
	public String setKeys(String name, String key1, String key2, String key3) { return ABSENT; }
	public String setParameters(String name, String key, int value1, int value2, int value3) { return ABSENT; }
	public String execute(String name, String key) { return ABSENT; }
	public String getStatus(StringHolder text1, IntHolder index1, StringHolder text2, IntHolder index2, StringHolder text3, IntHolder index3, IntHolder value1, IntHolder value2) { return ABSENT; }
	public String setStatus(IntHolder index1, IntHolder index2, IntHolder index3, IntHolder value1, IntHolder value2) { return ABSENT; }
}
