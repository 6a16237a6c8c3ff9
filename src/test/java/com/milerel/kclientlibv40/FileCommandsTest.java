/*
 * Each test writes its input files into the temporary folder with java.nio, chains script actions
 * that pass a FormRunner command number and its arguments, and runs them from the form. It then
 * checks the texts read back with out(n) and the bytes or rows the commands left behind. File
 * arguments are wrapped in text(...) as quoted values, while controls such as CTRL(10) are passed
 * bare so a command can write its result into them. The data database opened by the fixture is
 * also where an import lands, so a test can query it directly afterwards.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file commands of the scripts, run from the SAMPLE form's button on files the test makes: the
 * ten file slots with their encodings, rename and delete, zip archives, a delimited text file into a
 * table and a query out to a file, and the checksums of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest extends CommandForm {
	// FormRunner's numbers of the file commands
	static final int OPEN_FILE = 22, READ_FILE = 23, WRITE_FILE = 24, CLOSE_FILE = 25, DELETE_FILE = 26, RENAME_FILE = 27;
	static final int IMPORT_FILE = 46, EXPORT_QUERY = 47, ZIP = 48, UNZIP = 49, LIST_ZIP = 50, CHECKSUM = 59, WRITE_INI = 127;
	/**
	 * ITEM separates the column descriptions of an import or export spec and PAIR separates the
	 * fields within one column, as the delimited-file tests build them.
	 */
	static final String ITEM = CDadosCarregados.fieldSeparator, PAIR = CDadosCarregados.recordSeparator;

	/**
	 * Every file a script touches lives under the rule's temporary folder, so it is removed with
	 * the folder after each test.
	 */
	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void fileSlotsWriteAndReadTextInTheirEncodings() throws Exception {
		// FILE(1) UTF-8 and FILE(2) UTF-16 written (mode 2) with a line end after the text, then read back
		// (mode 1): up to the line end, and a number of characters
		action(OPEN_FILE, "FILE(1)", text(path("utf8.txt")), "2", "3")
				.action(WRITE_FILE, "FILE(1)", text("Olá"), text("<13><10>"), "0")
				.action(CLOSE_FILE, "FILE(1)")
				.action(OPEN_FILE, "FILE(2)", text(path("utf16.txt")), "2", "1")
				.action(WRITE_FILE, "FILE(2)", text("Água fria"), text(""), "0")
				.action(CLOSE_FILE, "FILE(2)")
				.action(OPEN_FILE, "FILE(10)", text(path("utf8.txt")), "1", "3")
				.action(READ_FILE, "FILE(10)", "CTRL(10)", "", text("<13><10>"), "0")
				.action(CLOSE_FILE, "FILE(10)")
				.action(OPEN_FILE, "FILE(2)", text(path("utf16.txt")), "1", "1")
				.action(READ_FILE, "FILE(2)", "CTRL(11)", "4", text(""), "0")
				.show(12, "ERRORCODE")
				.run();
		// The UTF-8 read stops at the CR LF terminator and leaves it out; the UTF-16 read takes 4
		// characters, so "Água fria" gives "Água".
		assertEquals("Olá", out(10));
		assertEquals("Água", out(11));
		assertEquals("0", out(12));
		// Encoding 3 writes no byte-order mark, and the terminator <13><10> becomes the bytes CR
		// LF after the text.
		assertArrayEquals("Olá\r\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path("utf8.txt")).toPath()));
		// Encoding 1 writes UTF-16 little-endian with the mark U+FEFF first, and the empty
		// terminator adds nothing after the text.
		assertArrayEquals("\uFEFFÁgua fria".getBytes(StandardCharsets.UTF_16LE), Files.readAllBytes(new File(path("utf16.txt")).toPath()));
	}

	@Test
	public void rewrittenUtf8FileHoldsOnlyTheNewText() throws Exception {
		// The old text is longer than what mode 2 writes, so the file passes only if opening for
		// writing truncates it; new.txt checks the same write on a file that did not exist.
		Files.write(new File(path("old.txt")).toPath(), "a longer old text".getBytes(StandardCharsets.UTF_8));
		action(OPEN_FILE, "FILE(1)", text(path("old.txt")), "2", "3")
				.action(WRITE_FILE, "FILE(1)", text("é"), text(""), "0")
				.action(CLOSE_FILE, "FILE(1)")
				.action(OPEN_FILE, "FILE(2)", text(path("new.txt")), "2", "3")
				.action(WRITE_FILE, "FILE(2)", text("é"), text(""), "0")
				.action(CLOSE_FILE, "FILE(2)")
				.run();
		assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path("old.txt")).toPath()));
		assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path("new.txt")).toPath()));
	}

	@Test
	public void readingPastTheEndIsTheErrorTheScriptReads() throws Exception {
		// With no bytes to read, the first 5-character read must fail.
		Files.write(new File(path("empty.txt")).toPath(), new byte[0]);
		action(OPEN_FILE, "FILE(3)", text(path("empty.txt")), "1", "2")
				.action(READ_FILE, "FILE(3)", "CTRL(10)", "5", text(""), "0")
				.show(11, "ERRORCODE")
				.show(12, "ERRORMSG")
				.action(CLOSE_FILE, "FILE(3)")
				.run();
		// -512 and its message are what the script sees through ERRORCODE and ERRORMSG after that
		// failed read.
		assertEquals("-512", out(11));
		assertEquals("End of file reached!", out(12));
	}

	@Test
	public void filesAreZippedListedUnzippedRenamedAndDeleted() throws Exception {
		Files.write(new File(path("a.txt")).toPath(), "first".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(path("b.txt")).toPath(), "second".getBytes(StandardCharsets.US_ASCII));
		// The destination folder for the whole-archive unzip.
		File out = tmp.newFolder("out");
		// the second zip keeps the entry of the first
		action(ZIP, text(path("files.zip")), text(path("a.txt")))
				.action(ZIP, text(path("files.zip")), text(path("b.txt")))
				.action(LIST_ZIP, text(path("files.zip")), "CTRL(10)", "CTRL(11)", text(";"))
				.action(UNZIP, text(path("files.zip")), "0", text(""), text(out.getPath()))
				.action(UNZIP, text(path("files.zip")), "0", text("b.txt"), text(path("one.txt")))
				.action(RENAME_FILE, text(path("a.txt")), text(path("c.txt")))
				.action(DELETE_FILE, text(path("b.txt")))
				.show(12, "ERRORCODE")
				.run();
		// LIST_ZIP joins the entry names with the ";" given and puts their count, 2, in the second
		// control.
		assertEquals("a.txt;b.txt", out(10));
		assertEquals("2", out(11));
		assertEquals("0", out(12));
		// An empty entry name extracts every entry into the folder, while "b.txt" extracts just
		// that entry to the file one.txt.
		assertEquals("first", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals("second", new String(Files.readAllBytes(new File(out, "b.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals("second", new String(Files.readAllBytes(new File(path("one.txt")).toPath()), StandardCharsets.US_ASCII));
		assertTrue(new File(path("c.txt")).exists());
		assertFalse(new File(path("a.txt")).exists());
		assertFalse(new File(path("b.txt")).exists());
	}

	@Test
	public void delimitedFileGoesIntoATableAndAQueryOutToAFile() throws Exception {
		Files.write(new File(path("in.txt")).toPath(), "D4;Dates;5\r\nE5;Elderberries;9\r\n".getBytes(StandardCharsets.US_ASCII));
		// columns: COL(name), type (1 text, 2 number), size, trailing sign, decimals, service, parameters
		String in = "COL(CODE)" + PAIR + "1" + PAIR + "10" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + ""
				+ ITEM + "COL(NAME)" + PAIR + "1" + PAIR + "40" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + ""
				+ ITEM + "COL(QTY)" + PAIR + "2" + PAIR + "5" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + "";
		String out = "CODE" + PAIR + "1" + PAIR + "-1" + PAIR + "0" + PAIR + "-1" + PAIR + ""
				+ ITEM + "QTY" + PAIR + "2" + PAIR + "-1" + PAIR + "0" + PAIR + "-1" + PAIR + "";
		// Rows end with CR LF, fields are split on ";" and "." is the decimal point; the three
		// column specs map the fields in order to CODE, NAME and QTY.
		action(IMPORT_FILE, text(path("in.txt")), "TBL(ITEMS)", text(""), text("<13><10>"), text(";"), text("."), "1", "1",
						in, "", "0", "0")
				.show(10, "ERRORMSG")
				.show(11, "RECORDCOUNT")
				.action(EXPORT_QUERY, text(path("out.txt")), "2", text("Select CODE, QTY From ITEMS Where QTY < 10 Order By CODE"), "",
						text(""), text("<13><10>"), text(","), text(""), out, "1", "")
				.show(12, "ERRORMSG")
				.run();
		assertEquals("", out(10));
		assertEquals("", out(12));
		// B2,7 is not in in.txt, so it comes from the ITEMS rows already in the SAMPLE data; the
		// rows come out ordered by CODE, with "," between fields and CR LF after each row.
		assertEquals("B2,7\r\nD4,5\r\nE5,9\r\n", new String(Files.readAllBytes(new File(path("out.txt")).toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void utf8FileWithACharacterAcrossItsFirstBlockGoesIntoATable() throws Exception {
		// 713 rows of 14 bytes, then a name whose "И" (D0 98) starts at the last byte of the reader's first 10000
		StringBuilder rows = new StringBuilder();
		// Counting from after the 3-byte mark, 713 × 14 = 9982 bytes of rows plus the 17 bytes of
		// "Z;Figs / Russian " place "И" at byte 9999.
		for (int i = 0; i < 713; i++)
			rows.append(String.format("F%04d;Figs;1\r\n", i));
		rows.append("Z;Figs / Russian Инжир;1\r\n");
		Files.write(new File(path("in.txt")).toPath(), ("\uFEFF" + rows).getBytes(StandardCharsets.UTF_8));
		String in = "COL(CODE)" + PAIR + "1" + PAIR + "10" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + ""
				+ ITEM + "COL(NAME)" + PAIR + "1" + PAIR + "40" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + ""
				+ ITEM + "COL(QTY)" + PAIR + "2" + PAIR + "5" + PAIR + "0" + PAIR + "0" + PAIR + "0" + PAIR + "";
		action(IMPORT_FILE, text(path("in.txt")), "TBL(ITEMS)", text(""), text("<13><10>"), text(";"), text("."), "1", "1",
						in, "", "0", "0")
				.show(10, "ERRORMSG")
				.run();
		assertEquals("", out(10));
		SqliteResultSet q = new SqliteResultSet(data);
		assertTrue(q.lastError, q.executeSql("Select NAME From ITEMS Where CODE = 'Z'"));
		q.moveFirst();
		// The name comes back whole, so the two bytes of "И" split across blocks were joined
		// before decoding.
		assertEquals("Figs / Russian Инжир", q.getString(0));
	}

	@Test
	public void checksumsOfAFile() throws Exception {
		byte[] content = "checksum me".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(path("sum.txt")).toPath(), content);
		// The first argument picks the algorithm, as the assertions show: 1 CRC32, 2 MD5, 3
		// SHA-256.
		action(CHECKSUM, "1", "1", "0", text(path("sum.txt")), "CTRL(10)", text(""), "0")
				.action(CHECKSUM, "2", "1", "0", text(path("sum.txt")), "CTRL(11)", text(""), "0")
				.action(CHECKSUM, "3", "1", "0", text(path("sum.txt")), "CTRL(12)", text(""), "0")
				.run();
		CRC32 crc = new CRC32();
		crc.update(content);
		// Long.toHexString drops leading zeros, so the command's output is lowercased and stripped
		// of them too; a CRC below 0x10000000 has fewer than 8 digits.
		assertEquals(Long.toHexString(crc.getValue()), out(10).toLowerCase().replaceFirst("^0+", ""));
		assertEquals(hex(MessageDigest.getInstance("MD5").digest(content)), out(11).toLowerCase());
		assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(content)), out(12).toLowerCase());
	}

	@Test
	public void iniKeyAddedToTheLastSectionGoesOnItsOwnLine() throws Exception {
		// the file's last line has no line break
		Files.write(new File(path("app.ini")).toPath(), "[Main]\r\nuser=ann".getBytes(StandardCharsets.US_ASCII));
		action(WRITE_INI, text(path("app.ini")), text("Main"), text("port"), text("8080"))
				.show(10, "ERRORCODE")
				.run();
		assertEquals("0", out(10));
		// A CR LF is inserted after "ann" so the new key does not join the old last line, and the
		// added line ends with its own CR LF.
		assertEquals("[Main]\r\nuser=ann\r\nport=8080\r\n", new String(Files.readAllBytes(new File(path("app.ini")).toPath()), StandardCharsets.US_ASCII));
	}

	/**
	 * Two lowercase hex digits per byte; %x formats a negative byte as its unsigned value, so
	 * (byte) 0xAB gives "ab" and the digests compare equal.
	 */
	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}
}
