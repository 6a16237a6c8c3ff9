// Stand-in for the reader module that the reader_* script commands drive, one at a time in CDadosCarregados.reader
// (outside code, served by no registry). No reader is available, so open fails and the reader stays null, unless the
// system property reader.data names a file of the data the reader reads: then each read takes the file's next text
// up to the terminator, the reader keeps what writeData writes under its name for readData, and the status calls
// answer what it holds (its name, the text configured, the operation executed, the indexes and values set).
package com.milerel.kclientlibv40;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

public class DeviceReader {
	static final String ABSENT = "No reader available on this device!";

	private Reader input;
	private String name = "", configured = "", executed = "";
	private final HashMap<String, String> blocks = new HashMap<String, String>();
	private final int[] status = new int[5];

	public String open(CMyFormDlg form, String name, int option) {
		String path = System.getProperty("reader.data");
		if (path == null)
			return ABSENT;
		try {
			input = new FileReader(path);
		} catch (IOException e) {
			return e.getMessage();
		}
		this.name = name;
		return "";
	}

	public String close() {
		try {
			input.close();
		} catch (IOException e) {
			return e.getMessage();
		}
		return "";
	}

	public String cancel() { return ""; }

	public String configure(String name, boolean flag, String text, int value1, int value2, boolean flag2, String extra1, String extra2) {
		configured = text;
		return "";
	}

	public String read(StringHolder data, String terminator, IntHolder length, boolean flag, String text, int value1, int value2, StringHolder extra1, StringHolder extra2) {
		StringBuilder read = new StringBuilder();
		try {
			int c;
			while (read.indexOf(terminator) < 0 && (c = input.read()) >= 0)
				read.append((char) c);
		} catch (IOException e) {
			return e.getMessage();
		}
		if (read.length() == 0)
			return "No data read!";
		int end = read.indexOf(terminator);
		data.value = end < 0 ? read.toString() : read.substring(0, end);
		length.value = data.value.length();
		return "";
	}

	public String readData(String name, int mode, int value1, int value2, StringHolder data, String key) {
		if (!blocks.containsKey(name))
			return "No data in " + name + "!";
		data.value = blocks.get(name);
		return "";
	}

	public String writeData(String name, int mode, int value, String data, String key) {
		blocks.put(name, data);
		return "";
	}

	public String setKeys(String name, String key1, String key2, String key3) { return ""; }
	public String setParameters(String name, String key, int value1, int value2, int value3) { return ""; }

	public String execute(String name, String key) {
		executed = name;
		return "";
	}

	public String getStatus(StringHolder text1, IntHolder index1, StringHolder text2, IntHolder index2, StringHolder text3, IntHolder index3, IntHolder value1, IntHolder value2) {
		if (text1 != null)
			text1.value = name;
		if (text2 != null)
			text2.value = configured;
		if (text3 != null)
			text3.value = executed;
		IntHolder[] held = { index1, index2, index3, value1, value2 };
		for (int i = 0; i < held.length; i++)
			if (held[i] != null)
				held[i].value = status[i];
		return "";
	}

	public String setStatus(IntHolder index1, IntHolder index2, IntHolder index3, IntHolder value1, IntHolder value2) {
		IntHolder[] given = { index1, index2, index3, value1, value2 };
		for (int i = 0; i < given.length; i++)
			if (given[i] != null)
				status[i] = given[i].value;
		return "";
	}
}
