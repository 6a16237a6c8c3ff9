package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.milerel.pcserver.PcServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The report SAMPLE.RPT of the SAMPLE project (SampleProject) printed from the action of page 1's button
 * (the script command printReport) on the printers of MFPRT: its query reads an item of SAMPLE.KDB, the
 * register RVAR(1) holds the order, and the barcode (Code 39) shows the register. The remote print
 * (startSynchronization) draws it on the printer of the PC server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintReportTest extends DeviceForm {
	// FormRunner's numbers of the commands printReport and startSynchronization (remote print)
	static final int PRINT_REPORT = 87;
	static final int PRINT_REMOTE = 88;
	static final String SEP = CDadosCarregados.startMarker;
	// the register RVAR(1) set to the text "ORDER-7"
	static final String ORDER = "RVAR(1)" + CDadosCarregados.recordSeparator + "1" + CDadosCarregados.recordSeparator + "\"ORDER-7\"";

	File folder;
	CMyFormDlg form;

	@Before
	public void printerMessages() {
		folder = new File(tmp.getRoot(), "SAMPLE");
		CDadosCarregados.dataFolder = folder.getPath();
		// the printer's error texts, as the app's start fills them
		CDadosCarregados.fillPrinterMessages();
	}

	@Override
	void sql(String sql) {
		SqliteResultSet q = new SqliteResultSet(project);
		assertTrue(q.lastError, q.executeSql(sql));
	}

	/**
	 * Prints SAMPLE.RPT on printer n from the button's action, to the file toFile when it is not null, and
	 * returns the error message the script reads after it.
	 */
	String print(int printer, String pdfName, String toFile) {
		return run(PRINT_REPORT, "PRT(" + printer + ")", "\"SAMPLE.RPT\"", "\"" + pdfName + "\"", ORDER, "1", "", "\"\"",
				toFile == null ? "0" : "1", "\"" + (toFile == null ? "" : toFile) + "\"", "", "0");
	}

	/**
	 * Runs the command with its parameters from the button's action, then shows the error message the
	 * script reads after it (ERRORMSG) in the label CTRL(1) and returns it.
	 */
	String run(int command, String... params) {
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + command
				+ ", '" + String.join(SEP, params) + "', 2, 2)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SET_TARGET
				+ ", 'CTRL(1)" + SEP + "1" + SEP + "ERRORMSG', 3, 3)");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SET_TARGET
				+ ", 'CTRL(2)" + SEP + "1" + SEP + "\"printed\"', 4, 4)");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", 1);
		intent.putExtra("SUB_PROJECT", "");
		intent.putExtra("FIRST_FORM", true);
		form = Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
		waitForText(-1, "Sample");
		form.controls2.findControl(3).getView().performClick();
		waitForText(2, "printed");
		return text(1);
	}

	String text(int ctrl) {
		return ((TextView) form.controls2.findControl(ctrl).getView()).getText().toString();
	}

	/** Waits, running the main looper, for the form's title (ctrl -1) or a control's text. */
	void waitForText(int ctrl, String text) {
		long end = System.currentTimeMillis() + 60000;
		while (!(ctrl < 0 ? !form.finished && form.getTitle().toString().equals(text) : text(ctrl).equals(text))) {
			assertTrue("timed out waiting for " + text, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void textPrinterWritesTheReportToTheFile() throws Exception {
		File out = new File(tmp.getRoot(), "report.txt");
		assertEquals("", print(1, "", out.getPath()));
		String report = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(report, report.contains("Order        ORDER-7"));
		assertTrue(report, report.contains("Bananas"));
	}

	/** Accepts one connection on a loopback port and keeps what it receives until the printer closes. */
	static class LoopbackPrinter extends Thread {
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		LoopbackPrinter() throws Exception {
			start();
		}

		public void run() {
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; )
					received.write(buf, 0, n);
			} catch (Exception e) {
			}
		}

		String text() throws Exception {
			join(10000);
			server.close();
			return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void textPrinterOnTcpGetsTheReport() throws Exception {
		LoopbackPrinter printer = new LoopbackPrinter();
		sql("UPDATE MFPRT SET PRTCOM = '" + printer.server.getLocalPort() + "' WHERE PRTNUM = 1");
		assertEquals("", print(1, "", null));
		String report = printer.text();
		assertTrue(report, report.contains("Order        ORDER-7"));
		assertTrue(report, report.contains("Bananas"));
	}

	@Test
	public void textPrinterOnASerialPortWritesToItsDevice() throws Exception {
		File device = tmp.newFile("ttyS1");
		sql("UPDATE MFPRT SET PRTCTP = 0, PRTACL = '" + device.getPath() + "' WHERE PRTNUM = 1");
		assertEquals("", print(1, "", null));
		String report = new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(report, report.contains("Order        ORDER-7"));
	}

	@Test
	public void printerThatCannotBeReachedIsTheScriptsError() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		closed.close();
		sql("UPDATE MFPRT SET PRTCOM = '" + closed.getLocalPort() + "' WHERE PRTNUM = 1");
		String error = print(1, "", null);
		assertTrue(error, error.startsWith("Error printing!"));
		assertTrue(error, error.contains("Error connecting the socket!"));
	}

	@Test
	public void pdfFileHoldsThePageWithTheBarcode() throws Exception {
		File pdf = new File(tmp.getRoot(), "report.pdf");
		assertEquals("", print(7, pdf.getPath(), null));
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals(1, document.getNumberOfPages());
			java.awt.image.BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 144);
			assertEquals("ORDER-7", decode(page));
		}
	}

	@Test
	public void escPosPrinterWritesTheReportWithTheBarcodeAsBitImage() throws Exception {
		File out = new File(tmp.getRoot(), "report.bin");
		assertEquals("", print(30, "", out.getPath()));
		String report = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(report, report.startsWith("\u001b@"));
		assertTrue(report, report.contains("Bananas"));
		assertEquals("ORDER-7", decode(bitImage(report)));
	}

	@Test
	public void escPosNativeBarcodeStandsAtTheLeftMargin() throws Exception {
		// a left margin of 5 and the barcode at 10, in the printer's own barcode command
		Files.write(new File(folder, "SAMPLE.RPT").toPath(),
				"<PP 80 60 5 0 0 0>\n<IB 0 1 2 10 -2 60 12 1 2 3 0 0 0 1>\n<EF>\n".getBytes(StandardCharsets.ISO_8859_1));
		File out = new File(tmp.getRoot(), "report.bin");
		assertEquals("", print(30, "", out.getPath()));
		String report = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		// ESC $ at (10 + 5) * 8 = 120 dots, then GS h
		assertTrue(report, report.contains("\u001b$x\0\u001dh"));
	}

	@Test
	public void imageThatIsNoImageIsTheScriptsError() throws Exception {
		Files.write(new File(folder, "NOTE.PNG").toPath(), "not an image".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(folder, "SAMPLE.RPT").toPath(),
				"<PP 80 60 0 0 0 0>\n<IM 0 0 0 0 0>NOTE.PNG</IM>\n<EF>\n".getBytes(StandardCharsets.ISO_8859_1));
		String error = print(30, "", new File(tmp.getRoot(), "report.bin").getPath());
		assertTrue(error, error.contains("Error opening image file for printing!"));
		// the ESC printer that prints whole rendered pages
		sql("INSERT INTO MFPRT (PRTNUM, PRTNOM, PRTPRT) VALUES (27, 'ESC pages', -27)");
		error = print(27, "", null);
		assertTrue(error, error.contains("Unable to load image file!"));
	}

	@Test
	public void internalPrinterPrintsEveryCopyOfAFormWithThePageTotal() throws Exception {
		// two copies, and the page total makes a first pass count the pages
		Files.write(new File(folder, "SAMPLE.RPT").toPath(), "<NI 2>\n<PP 80 60 0 0 0 0>\n<PT L 0 0 10>\n<EF>\n".getBytes(StandardCharsets.ISO_8859_1));
		sql("INSERT INTO MFPRT (PRTNUM, PRTNOM, PRTPRT) VALUES (26, 'Internal', -26)");
		File port = tmp.newFile("printer.bin");
		System.setProperty("jasura.printer", port.getPath());
		try {
			assertEquals("", print(26, "", null));
		} finally {
			System.clearProperty("jasura.printer");
		}
		String printed = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
		// one cut (ESC d 1) a copy
		assertEquals(2, printed.split("\u001bd1", -1).length - 1);
	}

	/**
	 * The 24-dot bands (ESC * 33 n1 n2, three bytes a column, top dot first) one below the other, on white
	 * with room for a reader's quiet zone.
	 */
	static java.awt.image.BufferedImage bitImage(String report) {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1000, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, 0xFFFFFF);
		int band = 0;
		for (int at = report.indexOf("\u001b*!"); at >= 0; at = report.indexOf("\u001b*!", at + 1), band++) {
			int columns = report.charAt(at + 3) + 256 * report.charAt(at + 4);
			for (int i = 0; i < columns * 3; i++)
				for (int bit = 0; bit < 8; bit++)
					if ((report.charAt(at + 5 + i) & (0x80 >> bit)) != 0)
						image.setRGB(40 + i / 3, 40 + band * 24 + (i % 3) * 8 + bit, 0);
		}
		return image;
	}

	@Test
	public void remotePrintDrawsTheReportOnThePcServersPrinter() throws Exception {
		File serverFolder = tmp.newFolder("server");
		PcServer server = new PcServer(serverFolder, "");
		sql("INSERT INTO MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNMPW, SYNENC) VALUES (1, 3, "
				+ server.start(0) + ", 5, 0, 0, '127.0.0.1', '', 0)");
		CDadosCarregados.terminalNumber = "1";
		CDadosCarregados.terminalId = "TERMINAL_1";
		try {
			assertEquals("", run(PRINT_REMOTE, "SYN(1)", "\"SAMPLE.RPT\"", "\"Office\"", ORDER, ""));
		} finally {
			server.stop();
		}
		File[] jobs = new File(serverFolder, "Printers").listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, jobs.length);
		String job = new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(job, job.startsWith("printer Office"));
		assertTrue(job, job.contains(" ORDER-7\r\n"));
		assertTrue(job, job.contains(" Bananas\r\n"));
		assertTrue(job, job.contains("\r\nimage "));
	}

	@Test
	@Config(shadows = PrintReportTest.ShadowPrintManager.class)
	public void androidPrintJobWritesThePagesTheSystemAsksFor() throws Exception {
		assertEquals("", print(18, "", null));
		assertEquals("SAMPLE Document", ShadowPrintManager.jobName);
		// the system lays the job out and has it written to its file
		final int[] pages = {0};
		ShadowPrintManager.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
						pages[0] = info.getPageCount();
					}
				}, null);
		assertEquals(1, pages[0]);
		File pdf = new File(tmp.getRoot(), "job.pdf");
		final boolean[] written = {false};
		ShadowPrintManager.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
				ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE),
				new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = true;
					}
				});
		assertTrue(written[0]);
		try (PDDocument document = Loader.loadPDF(pdf)) {
			assertEquals("ORDER-7", decode(new PDFRenderer(document).renderImageWithDPI(0, 144)));
		}
	}

	/** The print service: keeps the job the app hands it. */
	@Implements(PrintManager.class)
	public static class ShadowPrintManager {
		static String jobName;
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			jobName = name;
			adapter = documentAdapter;
			return null;
		}
	}

	static String decode(java.awt.image.BufferedImage image) throws Exception {
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		com.google.zxing.RGBLuminanceSource source = new com.google.zxing.RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
		return new Code39Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
