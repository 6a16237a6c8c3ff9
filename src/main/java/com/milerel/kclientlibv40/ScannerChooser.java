package com.milerel.kclientlibv40;

import android.os.Build;

/**
 * Chooses and starts the scanner when a project's first form opens: the external scanner the
 * project names in its setting SCANNER_ADDRESS (host:port over TCP, a Bluetooth address, or the
 * path of a serial port), or the scanner app whose broadcast the setting SCANNER_INTENT names (the
 * data in its extra "value"), else the reader of the device's maker. Each one then hands every scan to
 * the form on top through CMyFormDlg.onBarcodeScanned with no target, so the edit field that has
 * the focus takes it. CMyFormDlg.disconnectCurrentScanner releases it when the project closes.
 */
public class ScannerChooser
{
	/**
	 * Runs on a worker: some readers wait for their service. A reader the device lacks shows the
	 * message its class gives; a device of another maker simply has no scanner.
	 */
	static void connect(CMyFormDlg form)
	{
		String address=CUtil.readMainTableValue(new SqliteResultSet(CDadosCarregados.mainDb), "SCANNER_ADDRESS", null);
		String action=CUtil.readMainTableValue(new SqliteResultSet(CDadosCarregados.mainDb), "SCANNER_INTENT", null);
		String maker=Build.MANUFACTURER.toUpperCase();
		String error="";
		int rc;

		if (!address.equals(""))
		{
			BarcodeScanner3 scanner=new BarcodeScanner3();
			if (address.startsWith("/"))
				rc=scanner.connectSerial(address, 9600, 8, 0, "", false, "\r", true, 1);
			else if (CUtil.countOccurrences(address, ":")==5)
				rc=scanner.connectBluetooth(address, "\r", true, 1);
			else
				rc=scanner.connectSocket(CUtil.substringBefore(address, ":"), CUtil.StringToInt(CUtil.substringAfter(address, ":")), "\r", true);
			if (rc==0)
				rc=scanner.startListening("");
			if (rc==0)
				CDadosCarregados.barcodeScanner3=scanner;
			error=scanner.lastError;
		}
		else if (!action.equals(""))
		{
			CDadosCarregados.scanResultReceiver.register(form, action);
			rc=0;
		}
		else if (maker.startsWith("HONEYWELL"))
		{
			rc=CDadosCarregados.honeywellScanner.connect(form);
			if (rc==0)
				rc=CDadosCarregados.honeywellScanner.setContinuousMode(true, "", "");
			error=CDadosCarregados.honeywellScanner.getErrorMessage();
		}
		else if (maker.startsWith("DATALOGIC"))
		{
			BarcodeScanner4 scanner=new BarcodeScanner4();
			rc=scanner.connect(form, form.uiHandler);
			if (rc==0)
				rc=scanner.setScannerEnabled(true);
			if (rc==0)
				CDadosCarregados.barcodeScanner4=scanner;
			error=scanner.errorMessage;
		}
		else if (maker.startsWith("ZEBRA") || maker.startsWith("SYMBOL") || maker.startsWith("MOTOROLA"))
		{
			BarcodeScanner scanner=new BarcodeScanner();
			rc=scanner.initialize(form, "");
			if (rc==0)
				rc=scanner.resumeScanning();
			if (rc==0)
				CDadosCarregados.barcodeScanner=scanner;
			error=scanner.errorMessage;
		}
		else if (maker.startsWith("NEWLAND"))
		{
			rc=CDadosCarregados.newlandScanner.open(form);
			if (rc==0)
				rc=CDadosCarregados.newlandScanner.setPower(true);
			error=CDadosCarregados.newlandScanner.errorMessage;
		}
		else if (maker.startsWith("M3"))
		{
			M3ScannerManager scanner=new M3ScannerManager();
			rc=scanner.connect(form);
			if (rc==0)
				rc=scanner.setScannerPower(true);
			if (rc==0)
				CDadosCarregados.m3Helper=scanner;
			error=scanner.errorMessage;
		}
		else if (maker.startsWith("CIPHERLAB"))
		{
			BarcodeScanner5 scanner=new BarcodeScanner5();
			rc=scanner.connect(form);
			if (rc==0)
				rc=scanner.setEnabled(true);
			if (rc==0)
				CDadosCarregados.barcodeScanner5=scanner;
			error=scanner.errorMessage;
		}
		else if (maker.startsWith("ADLINK"))
		{
			ScanReceiver scanner=new ScanReceiver();
			scanner.register(form);
			scanner.enableForegroundScan(form);
			CDadosCarregados.scanReceiver=scanner;
			rc=0;
		}
		else
		{
			// devices with the device.sdk scan service; any other has no scanner
			if (CDadosCarregados.barcodeScanner2.connect(form)==0)
				CDadosCarregados.barcodeScanner2.setTriggerEnabled(true);
			rc=0;
		}

		if (rc<0)
			CUtil.showSimpleMessage(error, form);
	}
}
