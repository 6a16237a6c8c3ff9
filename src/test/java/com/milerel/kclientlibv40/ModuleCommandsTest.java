/*
 * Runs the device, service and reader module commands through CommandForm's chained actions. Each
 * module is present only while its system property names a file: the device and service modules
 * append one line per call to that file, and the reader's property names the file it reads from.
 * Each test sets a property, runs a script and checks the controls against the file's log. The
 * @After method clears every property and module field, so each test starts with no module
 * present.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device, service and reader modules' commands (200-217) from the SAMPLE form's button, each
 * module's stand-in present when its system property names its file.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleCommandsTest extends CommandForm {
	// FormRunner's numbers of the module commands
	static final int DEVICE_DISCONNECT = 201, DEVICE_RECONNECT = 202, DEVICE_CONNECT = 203;
	static final int SERVICE_REQUEST = 204, SERVICE_CLOSE = 205, SERVICE_OPEN = 206;
	static final int READER_OPEN = 207, READER_CLOSE = 208, READER_READ = 210, READER_READ_DATA = 211, READER_WRITE_DATA = 212;

	/**
	 * Clearing the properties and the static module fields keeps one test's module out of the
	 * next; the not-installed test depends on this.
	 */
	@After
	public void forgetModules() {
		System.clearProperty("device.module");
		System.clearProperty("service.module");
		System.clearProperty("reader.data");
		CDadosCarregados.device = null;
		CDadosCarregados.service = null;
		CDadosCarregados.reader = null;
	}

	/**
	 * Reads a module's log file as UTF-8, for comparison with the expected sequence of calls.
	 */
	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void deviceReconnectsToWhatConnectSaved() throws Exception {
		System.setProperty("device.module", new File(tmp.getRoot(), "device.txt").getPath());
		action(DEVICE_CONNECT, text("PINPAD"), "7")
				.action(DEVICE_RECONNECT)
				.show(10, "ERRORCODE")
				.action(DEVICE_DISCONNECT)
				.show(11, "ERRORCODE")
				.run();
		assertEquals("0", out(10));
		assertEquals("0", out(11));
		// RECONNECT takes no fields but logs the same PINPAD and 7 that CONNECT was given,
		// followed by 0. DISCONNECT logs a bare line.
		assertEquals("connect PINPAD 7\nreconnect PINPAD 7 0\ndisconnect\n", file("device.txt"));
	}

	@Test
	public void readerReadsItsDataAndWhatWasWritten() throws Exception {
		// The reader's data holds records ended by CR. The first, CARD-0042, is 9 characters,
		// which is what control 11 must show after READER_READ.
		Files.write(new File(tmp.getRoot(), "reader.txt").toPath(), "CARD-0042\rNEXT\r".getBytes(StandardCharsets.UTF_8));
		System.setProperty("reader.data", new File(tmp.getRoot(), "reader.txt").getPath());
		action(READER_OPEN, text("R1"), "0")
				.action(READER_READ, "CTRL(10)", "CTRL(11)", text(""), "0", text(""), "0", "0", "", "")
				.action(READER_WRITE_DATA, "0", text("B4"), "0", text("Saldo 12"), "0", "")
				.action(READER_READ_DATA, "0", text("B4"), "0", "0", "CTRL(12)", "0", "")
				.action(READER_CLOSE)
				.show(13, "ERRORCODE")
				.run();
		assertEquals("CARD-0042", out(10));
		assertEquals("9", out(11));
		// The text written to B4 comes back through READER_READ_DATA, so a write is visible to
		// later reads on the same reader.
		assertEquals("Saldo 12", out(12));
		assertEquals("0", out(13));
	}

	@Test
	public void serviceRefusesTheRequestAsUnpaid() throws Exception {
		System.setProperty("service.module", new File(tmp.getRoot(), "service.txt").getPath());
		action(SERVICE_OPEN, text("PAY"))
				.action(SERVICE_REQUEST, "CTRL(10)", "CTRL(11)", "12.5", "1", "0", text(""), "0")
				.show(12, "ERRORCODE")
				.show(13, "ERRORMSG")
				.action(SERVICE_CLOSE)
				.show(14, "ERRORCODE")
				.run();
		// The refused request gives ERRORCODE -1 and the module's refusal text. Its own target,
		// control 10, stays empty.
		assertEquals("-1", out(12));
		assertEquals(ServiceModule.REFUSED, out(13));
		assertEquals("", out(10));
		assertEquals("0", out(14));
		// The log shows the amount 12.5 reached the module, and SERVICE_CLOSE still runs and
		// succeeds after the refusal.
		assertEquals("open PAY\nrequest 12.5 refused\nclose\n", file("service.txt"));
	}

	@Test
	public void modulesNotInstalledStopTheCommands() {
		// No module property is set here, so each of the three open commands reports its module
		// missing through ERRORMSG.
		action(DEVICE_CONNECT, text("PINPAD"), "7")
				.show(10, "ERRORMSG")
				.action(SERVICE_OPEN, text("PAY"))
				.show(11, "ERRORMSG")
				.action(READER_OPEN, text("R1"), "0")
				.show(12, "ERRORMSG")
				.run();
		assertEquals("Device module not installed!", out(10));
		assertEquals("Service module not installed!", out(11));
		assertEquals(DeviceReader.ABSENT, out(12));
	}
}
