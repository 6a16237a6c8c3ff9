/*
 * Drives the scripts' e-mail commands through CommandForm: each test chains command numbers and
 * their fields with action, copies ERRORMSG into a control with show, runs the script and reads
 * controls back with out. Two tests start a GreenMail server with SMTP and POP3 on free loopback
 * ports, create accounts, and check what the server received against what the POP3 commands put
 * into the form's controls. One test decodes a header directly through MailMessage. The compose
 * test starts the script without waiting, pumps the main looper until the e-mail app's intent
 * appears, then returns a result so the waiting command can finish.
 */
package com.milerel.kclientlibv40;

import static com.milerel.kclientlibv40.NetworkCommandsTest.password;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The e-mail commands of the scripts, run from the SAMPLE form's button: a message with an
 * attachment sent over an SMTP session and read back over POP3 from a GreenMail server on loopback,
 * and a message handed to the e-mail app, whose result the command waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCommandsTest extends CommandForm {
	// FormRunner's numbers of the e-mail commands
	static final int COMPOSE = 43, CONNECT_SMTP = 44, SEND = 144, CLOSE_SMTP = 145, CONNECT_POP3 = 146, CLOSE_POP3 = 147,
			RETRIEVE = 148, MAILBOX_STATUS = 150, LIST_IDS = 151, DELETE_MESSAGE = 152;
	/**
	 * Recipient lists are built from these: PAIR joins a recipient's type, name and address, and
	 * ITEM separates one recipient from the next.
	 */
	static final String ITEM = CDadosCarregados.fieldSeparator, PAIR = CDadosCarregados.recordSeparator;

	/**
	 * Only the tests that talk to a mail server create this field; the compose test leaves it
	 * null.
	 */
	GreenMail mail;

	@After
	public void stopMail() {
		// The null check lets the compose test finish without a server to stop.
		if (mail != null)
			mail.stop();
	}

	@Test
	public void messageSentOverSmtpIsReadBackOverPop3() throws Exception {
		// Dynamic ports avoid clashes with anything already listening; the chosen ports are read
		// back below and passed to the connect commands.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		// The accounts' logins and passwords must match what CONNECT_SMTP and CONNECT_POP3 send.
		// The passwords are encrypted with password() the same way the designer stores them.
		mail.setUser("ann@localhost", "ann", "annpw");
		mail.setUser("bob@localhost", "bob", "bobpw");
		File attachment = new File(tmp.getRoot(), "order.csv");
		Files.write(attachment.toPath(), "A1;12\r\n".getBytes(StandardCharsets.US_ASCII));
		// RETRIEVE saves the message's attachments into this folder, which is checked afterwards.
		File saved = tmp.newFolder("saved");
		int smtp = mail.getSmtp().getPort(), pop3 = mail.getPop3().getPort();
		// sender name and address, recipients (type, names, addresses), attachments, subject, body
		action(CONNECT_SMTP, text("127.0.0.1"), String.valueOf(smtp), text("ann"), password("annpw"), "0", "0")
				.action(SEND, text("Ann"), text("ann@localhost"), "1" + PAIR + text("Bob") + PAIR + text("bob@localhost"),
						text(attachment.getPath()), text("Order 7"), text("Dear Bob, é à"))
				.show(10, "ERRORMSG")
				.action(CLOSE_SMTP, "")
				.action(CONNECT_POP3, text("127.0.0.1"), String.valueOf(pop3), text("bob"), password("bobpw"), "0", "0")
				// message 1: from, date, subject, body, its unique id, the attachments' names (saved to a folder)
				.action(RETRIEVE, "1", text(""), "CTRL(11)", "CTRL(12)", "CTRL(13)", "CTRL(14)", "CTRL(16)", "CTRL(15)",
						text(saved.getPath()), text(""))
				// the same message found by its unique id
				.action(RETRIEVE, "0", "CTRL(15)", "", "", "CTRL(17)", "", "", "", text(""), text(""))
				.show(18, "ERRORMSG")
				.action(CLOSE_POP3, "")
				.run();
		// An empty error message after SEND means the SMTP session delivered the message.
		assertEquals("", out(10));
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Order 7", received[0].getSubject());
		// The sender is read back in its quoted display-name form.
		assertEquals("\"Ann\" <ann@localhost>", out(11));
		assertTrue(out(12).length() > 0);
		assertEquals("Order 7", out(13));
		// Only the trimmed text is compared, so trailing whitespace in the retrieved body does not
		// fail the test.
		assertEquals("Dear Bob, é à", out(14).trim());
		assertEquals("order.csv", out(16));
		// The attachment keeps its exact bytes, CR LF included, after the trip through SMTP, POP3
		// and the saved folder.
		assertArrayEquals("A1;12\r\n".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(saved, "order.csv").toPath()));
		assertEquals("", out(18));
		// The second RETRIEVE finds the message through the unique id left in control 15. Getting
		// the same subject back shows the lookup by id found message 1.
		assertEquals("Order 7", out(17));
	}

	@Test
	public void pop3MailboxIsCountedListedAndAMessageDeletedByItsId() throws Exception {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		mail.start();
		mail.setUser("bob@localhost", "bob", "bobpw");
		// These messages go straight to the server, so the mailbox holds exactly two before the
		// script connects.
		GreenMailUtil.sendTextEmail("bob@localhost", "ann@localhost", "One", "first", mail.getSmtp().getServerSetup());
		// quoted-printable subject and body
		GreenMailUtil.sendTextEmail("bob@localhost", "ann@localhost", "Pão e água", "Olá, até já", mail.getSmtp().getServerSetup());
		action(CONNECT_POP3, text("127.0.0.1"), String.valueOf(mail.getPop3().getPort()), text("bob"), password("bobpw"), "0", "0")
				.action(MAILBOX_STATUS, "CTRL(10)")
				.action(LIST_IDS, "CTRL(11)", "CTRL(12)", text(";"))
				// the subject, body and id of message 2, then that message deleted by its id
				.action(RETRIEVE, "2", text(""), "", "", "CTRL(15)", "CTRL(16)", "", "CTRL(13)", text(""), text(""))
				.action(DELETE_MESSAGE, "0", "CTRL(13)")
				.show(14, "ERRORMSG")
				.action(CLOSE_POP3, "")
				.run();
		// MAILBOX_STATUS counts both messages, and LIST_IDS reports the same count in control 12.
		assertEquals("2", out(10));
		assertEquals("2", out(12));
		// The ids come back joined by the ";" separator given to LIST_IDS, one per message.
		assertEquals(out(11), 2, out(11).split(";").length);
		// The id RETRIEVE read for message 2 is last in the list, so the list follows message
		// order.
		assertTrue(out(11), out(11).endsWith(";" + out(13)));
		assertEquals("", out(14));
		assertEquals("Pão e água", out(15));
		assertEquals("Olá, até já", out(16).trim());
		// Only the first message remains, so DELETE_MESSAGE removed message 2 by the id in control
		// 13, not by position.
		MimeMessage[] left = mail.getReceivedMessages();
		assertEquals(1, left.length);
		assertEquals("One", left[0].getSubject());
	}

	@Test
	public void subjectWithABadBase64WordKeepsItsText() {
		MailMessage message = new MailMessage();
		// The encoded word's payload, T3JkZ, is five characters long, which is not valid Base64
		// length. The expected subject keeps that payload as plain text and drops the encoded-word
		// wrapper.
		message.message = "Subject: Re: =?UTF-8?B?T3JkZ?= 7\r\n\r\nbody";
		assertEquals("Re: T3JkZ 7", message.getSubject());
	}

	@Test
	public void composedMessageGoesToTheMailAppAndTheCommandWaitsForIt() throws Exception {
		// Two recipients: type 1 becomes the intent's EXTRA_EMAIL and type 2 its EXTRA_CC, as the
		// assertions below check.
		action(COMPOSE, text(""), text(""), "1" + PAIR + text("") + PAIR + text("bob@example.org") + ITEM + "2" + PAIR + text("")
						+ PAIR + text("carl@example.org"), "", text("Order 8"), text("See you"))
				.show(10, "ERRORMSG")
				.start();
		ShadowActivity activity = shadowOf(form);
		ShadowActivity.IntentForResult started = null;
		// Polls for up to 10 seconds. It idles the main looper every 20 ms until the command has
		// launched its activity for a result.
		long end = System.currentTimeMillis() + 10000;
		while (started == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			started = activity.getNextStartedActivityForResult();
			Thread.sleep(20);
		}
		assertNotNull(started);
		assertEquals(16, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		assertEquals("Order 8", started.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "bob@example.org" }, started.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "carl@example.org" }, started.intent.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("", out(19));
		// Delivering RESULT_OK releases the waiting command. waitForDone then lets the script
		// reach its show step, which must find no error.
		activity.receiveResult(started.intent, Activity.RESULT_OK, null);
		waitForDone();
		assertEquals("", out(10));
	}
}
