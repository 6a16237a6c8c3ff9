package com.milerel.kclientlibv40;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * The scanner that ScannerChooser starts with the first form hands each scan to the edit field
 * that has the focus, whose scan event S_(6) then runs: the scanner app's broadcast the project
 * names, the external scanner over TCP, and a vendor SDK (Datalogic, its stand-in reading the
 * labels of a file).
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest extends DeviceForm {

	@After
	public void forgetScans() {
		System.clearProperty("datalogic.scans");
	}

	/** Page 1 open with its edit field focused; the field's scan event writes "Scanned" to the label. */
	CMyFormDlg openFocused() {
		onEvent(2, "S_(6)", "CTRL(1)", "Scanned");
		final CMyFormDlg form = open();
		view(form, 2).requestFocus();
		return form;
	}

	@Test
	public void broadcastScanLandsInTheFocusedField() {
		sql("INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('SCANNER_INTENT', 'Scanner broadcast', 'com.example.SCAN')");
		final Intent scan = new Intent("com.example.SCAN").putExtra("value", "5601234567890");
		CMyFormDlg form = openFocused();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(scan);
			}
		});
		form.sendBroadcast(scan);
		waitForText(form, 2, "5601234567890");
		waitForText(form, 1, "Scanned");
	}

	@Test
	public void externalScannerOverTcpLandsInTheFocusedField() throws Exception {
		ServerSocket scanner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		scanner.setSoTimeout(10000);
		sql("INSERT INTO MFTER (TERPAR, TERDSC, TERVAL) VALUES ('SCANNER_ADDRESS', 'External scanner', '127.0.0.1:" + scanner.getLocalPort() + "')");
		CMyFormDlg form = openFocused();
		Socket link = scanner.accept();
		OutputStream out = link.getOutputStream();
		out.write("A-1234\r".getBytes("US-ASCII"));
		out.flush();
		waitForText(form, 2, "A-1234");
		waitForText(form, 1, "Scanned");
		link.close();
		scanner.close();
	}

	@Test
	public void vendorScannerLandsInTheFocusedField() throws Exception {
		File labels = tmp.newFile("labels.txt");
		Files.write(labels.toPath(), "5601234567890\tEAN13\n".getBytes("US-ASCII"));
		System.setProperty("datalogic.scans", labels.getPath());
		ShadowBuild.setManufacturer("Datalogic");
		CMyFormDlg form = openFocused();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CDadosCarregados.barcodeScanner4 != null;
			}
		});
		// the user presses the scan key
		CDadosCarregados.barcodeScanner4.manager.pressTrigger();
		waitForText(form, 2, "5601234567890");
		waitForText(form, 1, "Scanned");
	}

	@Test
	public void absentReaderSaysSo() {
		ShadowBuild.setManufacturer("Datalogic");
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("Error creating/initializing scanner manager!"));
		assertTrue(CDadosCarregados.barcodeScanner4 == null);
	}
}
