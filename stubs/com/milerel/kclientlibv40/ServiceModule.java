// Stand-in for the service module that the service_* script commands drive (CDadosCarregados.service), a payment
// service served by no registry. The module is absent, and creating it fails (ServiceModuleCheck reports it not
// installed), unless the system property service.module names a file, the service's journal: then it opens and
// closes, writes each call to the journal as a line, and answers every request as a billing stand-in does: refused,
// not paid.
package com.milerel.kclientlibv40;

import java.io.FileWriter;
import java.io.IOException;

public class ServiceModule {
	static final String REFUSED = "Request refused: not paid!";

	private final String path;
	private String opened = null;

	ServiceModule() {
		path = System.getProperty("service.module");
		if (path == null)
			throw new IllegalStateException("Service module not installed!");
	}

	public String open(CMyFormDlg form, String name) {
		opened = name;
		return journal("open " + name);
	}

	public String close(CMyFormDlg form) {
		opened = null;
		return journal("close");
	}

	public String request(CMyFormDlg form, String textTarget, String numberTarget, double amount) {
		return refuse(amount);
	}

	public String requestWithResult(CMyFormDlg form, boolean flag, int option, double amount, String text, StringHolder textResult, DoubleHolder numberResult) {
		return refuse(amount);
	}

	private String refuse(double amount) {
		if (opened == null)
			return "Service not open!";
		String error = journal("request " + amount + " refused");
		return error.equals("") ? REFUSED : error;
	}

	private String journal(String line) {
		try {
			FileWriter out = new FileWriter(path, true);
			out.write(line + "\n");
			out.close();
		} catch (IOException e) {
			return e.getMessage();
		}
		return "";
	}
}
