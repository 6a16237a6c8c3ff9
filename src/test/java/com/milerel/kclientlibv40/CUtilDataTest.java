/*
 * Pins the behaviour of CUtil's static helpers with fixed inputs and known outputs: path
 * separators, file copying and reading, UTF-7 and byte-order conversions, hex, digests and HMAC,
 * the text and block cipher, DOM and JSON look-ups, colour strings, and running work or dialogs
 * through a Handler. The file tests write under a per-test temporary folder. The dialog test
 * blocks a worker thread on a question while the test thread pumps the main looper and answers it.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The file, encoding, checksum, cipher, XML/JSON and dialog rules that transfers, scripts and forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class CUtilDataTest {
	/**
	 * Gives each test a fresh folder, which JUnit deletes afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathsGetOneSeparatorOfTheirKind() {
		assertEquals("/data/ToPDA/P.KZP", CUtil.toForwardSlashes("\\data\\ToPDA\\P.KZP"));
		assertEquals("/data/", CUtil.toPathWithSeparator("/data", false));
		// A separator is added only when it is missing, so the path never ends in two.
		assertEquals("/data/", CUtil.toPathWithSeparator("/data/", false));
		// With true the separator is a backslash.
		assertEquals("C:\\bo\\", CUtil.toPathWithSeparator("C:\\bo", true));
		// An empty path stays empty instead of becoming "/".
		assertEquals("", CUtil.toPathWithSeparator("", false));
		// The name starts after the last separator of either kind.
		assertEquals("beep.wav", CUtil.getFileName("C:\\sounds/beep.wav"));
		// The RESOURCEID<n> form becomes the base path, with forward slashes, plus "/n"; a plain
		// path, as on the next line, only has its slashes turned.
		assertEquals("/p/P.KIU/1000", CUtil.replaceResourceIdPath("RESOURCEID<1000>", "\\p\\P.KIU"));
		assertEquals("/img/a.png", CUtil.replaceResourceIdPath("\\img\\a.png", "/p/P.KIU"));
	}

	@Test
	public void filesCopyReadAndShowTheirEncoding() throws Exception {
		File source = tmp.newFile("a.txt");
		// A UTF-16 little-endian byte-order mark followed by 'A' as two bytes, four bytes in all,
		// which is the length checked below.
		Files.write(source.toPath(), new byte[] { (byte) 0xFF, (byte) 0xFE, 'A', 0 });
		// The target uses backslashes and a folder that does not exist yet; the first copy
		// succeeding and the byte comparison show that the copy still reaches it.
		String target = tmp.getRoot().getPath() + "\\sub\\b.txt";
		StringHolder error = new StringHolder("");
		assertTrue(CUtil.copyFile(source.getPath(), target, true, error, null));
		// The target now exists, so the same copy fails and puts a message into error.value.
		assertFalse(CUtil.copyFile(source.getPath(), target, true, error, null));
		assertNotEquals("", error.value);
		IntHolder length = new IntHolder(0);
		assertArrayEquals(Files.readAllBytes(source.toPath()), CUtil.readFileBytes(target, length));
		assertEquals(4, length.value);
		assertTrue(CUtil.isUtf16File(target));
		assertFalse(CUtil.isUtf8File(target));
		assertNull(CUtil.readFileBytes(tmp.getRoot() + "/none", length));
		// A missing source gives back a non-empty message instead of throwing.
		assertNotEquals("", CUtil.compressFile(2, tmp.getRoot() + "/none", tmp.getRoot() + "/none.LZM"));
	}

	@Test
	public void encodingsRoundTrip() {
		// Mixes plain ASCII, a '+', accented, euro and CJK characters and CRLF, so that UTF-7 must
		// switch in and out of its base64 runs.
		String text = "Olá +1 € 漢\r\n";
		assertEquals(text, CUtil.decodeBytesWithCharset(CUtil.toUtf7Bytes(text), "UTF-7"));
		// A lone '+' is written as "+-", since '+' otherwise starts a base64 run.
		assertEquals("A+-B", new String(CUtil.toUtf7Bytes("A+B"), StandardCharsets.US_ASCII));
		// RFC 2152's example: "-" ends the base64 run and the next "-" is text
		assertEquals("Hi Mom -\u263A-!", CUtil.decodeBytesWithCharset("Hi Mom -+Jjo--!".getBytes(), "utf-7"));
		assertEquals(text, CUtil.roundTripUtf8Chars(CUtil.utf8ToCharString(text)));
		// With length 5, the three-byte mark is skipped and only C3 A9 are decoded, to "é"; the
		// 'x' at index 5 is left out.
		assertEquals("é", CUtil.decodeUtf8WithBom(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3, (byte) 0xA9, 'x' }, 5));
		// Each char's two bytes trade places: 'A' (0x0041) becomes 0x4100.
		assertEquals("\u4100\u4200", CUtil.swapStringBytes("AB"));
		assertEquals('\uFFFE', CUtil.swapCharBytes(0xFEFF));
		// Only the first 2 chars are rebuilt, so the trailing 'x' is dropped.
		assertEquals("\u00e9\u00ff", CUtil.bytesToCharsPrefix(CUtil.stringToCharBytes("\u00e9\u00ffx"), 2));
		// Hex input is read in either case; output is lower case with the given separator between
		// bytes.
		assertEquals("0a:ff", CUtil.bytesToHex(CUtil.hexToBytes("0AfF"), ":"));
		assertEquals("AB", CUtil.hexToText(CUtil.textToHex("AB"), false));
		// The signed byte -1 is read as unsigned, 255.
		assertEquals(255, CUtil.byteToInt((byte) -1));
	}

	@Test
	public void checksumsMatchPublishedValues() {
		assertEquals("cbf43926", CUtil.crc32Hex("123456789".getBytes(), 9));
		// The length argument limits the input, so only the first three bytes, "abc", are hashed.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CUtil.md5Hex("abcd".getBytes(), 3));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CUtil.sha256Hex("abc".getBytes(), 3));
		// RFC 4231 test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				CUtil.hmacSha256Hex("what do ya want for nothing?".getBytes(), 28, "Jefe"));
		// PBKDF2-HMAC-SHA256 of RFC 7914 (first 32 bytes), and 3 iterations
		assertEquals("55a1fa4ae808556f7f2768adb58865222bdc39ffaea92a38ec66276b6d81d7a5", CUtil.cipherChecksumHex("passwd".getBytes(), 6, "salt", 1));
		// The same derivation with 3 iterations and another salt.
		assertEquals("eb2e876a4751bd1dcd07c22aa399efaafa5489f555dd784f97773e20c7eb3fa9", CUtil.cipherChecksumHex("password".getBytes(), 8, "NaCl", 3));
	}

	@Test
	public void cipherRoundTripsOnlyWithItsKey() {
		String stored = CUtil.encryptText("s3cr€t;DSN=x", "host-key", true);
		assertNotEquals("s3cr€t;DSN=x", stored);
		assertEquals("s3cr€t;DSN=x", CUtil.decryptText(stored, "host-key", true));
		// A wrong key gives an empty string, not garbled text.
		assertEquals("", CUtil.decryptText(stored, "other-key", true));
		assertEquals("", CUtil.decryptText("not encrypted", "host-key", true));
		// Fifty copies of "0123456789" make a 500-byte packet so repetitive that the sealed block
		// can come out shorter, which the next assertion requires.
		byte[] packet = "0123456789".repeat(50).getBytes();
		ByteArrayHolder sealed = new ByteArrayHolder(null), opened = new ByteArrayHolder(null);
		IntHolder sealedLength = new IntHolder(0), openedLength = new IntHolder(0);
		CUtil.encryptBlock("session", packet, packet.length, sealed, sealedLength, true, true);
		assertTrue(sealedLength.value < packet.length);
		CUtil.decryptBlock("session", sealed.bytes, sealedLength.value, opened, openedLength, true, true);
		assertArrayEquals(packet, opened.bytes);
		CUtil.decryptBlock("other", sealed.bytes, sealedLength.value, opened, openedLength, true, true);
		// Opening with another session key yields length 0.
		assertEquals(0, openedLength.value);
	}

	@Test
	public void xmlLookUpsFindElementsByNameIndexAndPath() {
		// A leading byte-order mark and prefixed tag names, which normalizeXml must leave
		// parseable.
		String soap = "\uFEFF<?xml version=\"1.0\"?>\n<soap:Envelope xmlns:soap=\"urn:s\">\n <soap:Body>\n  <GetResult a=\"1\">\n"
				+ "   <Item>x</Item>\n   <Item>y</Item>\n  </GetResult>\n </soap:Body>\n</soap:Envelope>\n";
		StringHolder error = new StringHolder("");
		Document document = CUtil.parseXmlDocument(CUtil.normalizeXml(soap), error);
		Element root = document.getDocumentElement();
		assertEquals("Envelope", CUtil.elementTagName(root, true));
		assertEquals("soap:Envelope", CUtil.elementTagName(root, false));
		// Only elements count: the whitespace text around Body is ignored, leaving 1.
		assertEquals(1, CUtil.childElementCount(root));
		// GetResult is a grandchild of the root, so only the call with the last flag true finds
		// it.
		assertNull(CUtil.findChildElement(root, 0, "GetResult", true, false));
		Element result = CUtil.findChildElement(root, 0, "GetResult", true, true);
		// The raw text gives GetResult five child nodes counting the whitespace between tags; 2
		// shows the whitespace was dropped.
		assertEquals(2, result.getChildNodes().getLength());
		assertEquals("y", CUtil.elementText(CUtil.findChildElement(result, 1, "item", false, false)));
		// Index 1 is the second match; "item" matches "Item" only with the third argument false.
		assertNull(CUtil.findChildElement(result, 1, "item", true, false));
		IntHolder depth = new IntHolder(0), segments = new IntHolder(0);
		assertEquals("y", CUtil.elementText(CUtil.findElementByPath(root, 1, "Body/GetResult/Item", true, false, depth, segments)));
		// The path "Body/GetResult/Item" has 3 segments.
		assertEquals(3, segments.value);
		// There are only Items at indexes 0 and 1, so index 2 finds nothing.
		assertNull(CUtil.findElementByPath(root, 2, "Body\\GetResult\\Item", true, false, depth, segments));
		// Attribute "A" finds the attribute written as "a".
		assertEquals("1", CUtil.attributeValue(CUtil.findAttribute(result, "A")));
		// The element comes back as text with its attribute kept and its children replaced.
		assertEquals("<GetResult a=\"1\"><x/></GetResult>", CUtil.replaceElementContent(result, "<x/>"));
		assertNull(CUtil.parseXmlDocument("<a>", error));
		assertNotEquals("", error.value);
	}

	@Test
	public void jsonLookUpsGiveTextAndType() throws Exception {
		JSONObject object = new JSONObject("{\"Name\":\"Ana\",\"qty\":2,\"ok\":true,\"list\":[1,2],\"none\":null}");
		IntHolder type = new IntHolder(-1);
		assertEquals("Ana", CUtil.jsonToString(CUtil.findJsonChild(object, 0, "name", false), type));
		// Type codes as shown here: 1 text, 2 number, 5 boolean, 4 array, 0 null.
		assertEquals(1, type.value);
		// With an empty name, index 1 picks the member by position, the second one, qty.
		assertEquals("2", CUtil.jsonToString(CUtil.findJsonChild(object, 1, "", false), type));
		assertEquals(2, type.value);
		// The padded name " ok " matches "ok" when the last argument is true.
		assertEquals("true", CUtil.jsonToString(CUtil.findJsonChild(object, 0, " ok ", true), type));
		assertEquals(5, type.value);
		assertEquals("[1,2]", CUtil.jsonToString(CUtil.findJsonChild(object, 0, "list", false), type));
		assertEquals(4, type.value);
		assertEquals("", CUtil.jsonToString(CUtil.findJsonChild(object, 0, "none", false), type));
		assertEquals(0, type.value);
		assertNull(CUtil.findJsonChild(object, 0, "missing", false));
		// On an array the name is read as an index, so "1" gives the second element, 6.
		assertEquals(6, CUtil.findJsonChild(new JSONArray("[5,6]"), 0, "1", false));
	}

	@Test
	public void colorsAreThreeDigitsPerChannel() {
		// Each channel is three digits, counted from the right: 255|000|000 is red.
		assertEquals(Color.rgb(255, 0, 0), CUtil.parseArgbColor("255000000"));
		// Eight digits split from the right as 41|164|204, so the first channel has only two.
		assertEquals(Color.rgb(41, 164, 204), CUtil.parseArgbColor("41164204"));
		// With twelve digits, the first three are alpha: 128|000|255|000.
		assertEquals(Color.argb(128, 0, 255, 0), CUtil.parseArgbColor("128000255000"));
		assertEquals(Color.TRANSPARENT, CUtil.parseArgbColor("-1"));
	}

	@Test
	public void handlerTasksAndYesNoQuestionWaitAsAsked() throws Exception {
		Handler main = new Handler(Looper.getMainLooper());
		final StringHolder ran = new StringHolder("");
		// With false the task is only posted to the handler, so it has not run when the call
		// returns.
		CUtil.runOnHandlerAndWait(false, main, new Refreshable() {
			public void refresh() {
				ran.value += "posted";
			}
		});
		// With true it runs before the call returns; the test thread is the main looper's thread
		// here.
		CUtil.runOnHandlerAndWait(true, main, new Refreshable() {
			public void refresh() {
				ran.value += "now;";
			}
		});
		assertEquals("now;", ran.value);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the looper runs the posted task, after the one that ran at once.
		assertEquals("now;posted", ran.value);

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final IntHolder answer = new IntHolder(-1);
		// The question blocks its caller until the user answers, so it runs on a worker while this
		// thread pumps the looper that shows the dialog.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				CUtil.confirmYesNoBlocking("", "Repair the project?", activity, main, answer);
			}
		});
		worker.start();
		AlertDialog dialog = null;
		// Polls up to 500 times, about 5 s, for the dialog to appear.
		for (int i = 0; i < 500 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null)
				Thread.sleep(10);
		}
		// The worker is still blocked while the dialog is open.
		assertTrue(worker.isAlive());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		worker.join(5000);
		assertFalse(worker.isAlive());
		// The negative button answers 0.
		assertEquals(0, answer.value);

		// a background transfer has no activity: its message is a toast and the worker goes on
		Thread transfer = new Thread(new Runnable() {
			public void run() {
				CUtil.showMessageOnHandler("", "Transfer failed", activity.getApplicationContext(), main);
			}
		});
		transfer.start();
		// Pumps the looper until the worker returns, which it does without waiting for any user
		// input.
		for (int i = 0; i < 500 && transfer.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(transfer.isAlive());
		assertEquals("Transfer failed", ShadowToast.getTextOfLatestToast());
	}
}
