// Stand-in for the device module that the device_* script commands drive (CDadosCarregados.device), outside code
// served by no registry. The module is absent, and creating it fails (DeviceModuleCheck reports it not installed),
// unless the system property device.module names a file standing for the device: then each call is written to the
// file as a line, and the module keeps the name, number and option it is given, so a reconnect uses what the last
// connect saved.
package com.milerel.kclientlibv40;

import java.io.FileWriter;
import java.io.IOException;

public class DeviceModule {
	private final String path;

	String savedName = "";
	int savedNumber;
	int savedOption;

	DeviceModule() {
		path = System.getProperty("device.module");
		if (path == null)
			throw new IllegalStateException("Device module not installed!");
	}

	public String connect(String name, int number) {
		savedName = name;
		savedNumber = number;
		return send("connect " + name + " " + number);
	}

	public String reconnect(String name, int number, int option) {
		savedName = name;
		savedNumber = number;
		savedOption = option;
		return send("reconnect " + name + " " + number + " " + option);
	}

	public String disconnect() { return send("disconnect"); }
	public String setNumber(double number) { return send("number " + number); }

	public String setOption(CMyFormDlg form, int option) {
		savedOption = option;
		return send("option " + option);
	}

	private String send(String line) {
		try {
			FileWriter device = new FileWriter(path, true);
			device.write(line + "\n");
			device.close();
		} catch (IOException e) {
			return e.getMessage();
		}
		return "";
	}
}
