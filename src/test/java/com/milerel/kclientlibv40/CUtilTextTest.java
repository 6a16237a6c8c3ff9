package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, number and date rules that forms, scripts, imports and exports rest on. */
@RunWith(RobolectricTestRunner.class)
public class CUtilTextTest {

	@Test
	public void dateMasksWriteAndReadBack() {
		assertEquals("31/01/2024", CUtil.formatDateByPattern("20240131", "DD/MM/YYYY"));
		assertEquals("20240131", CUtil.parseDateByPattern("31/01/2024", "DD/MM/YYYY"));
		assertEquals("1/2/24", CUtil.formatDateByPattern("20240201", "d/m/yy"));
		assertEquals("20240201", CUtil.parseDateByPattern("1/2/24", "D/M/YY"));
		assertEquals("19991231", CUtil.parseDateByPattern("31/12/99", "DD/MM/YY"));
		// a text laid out differently from the mask is read part by part, not by position
		assertEquals("20240105", CUtil.parseDateByPattern("5-1-2024", "DD/MM/YYYY"));
		assertEquals("", CUtil.parseDateByPattern("--", "DD/MM/YYYY"));
		// letters inside a SQL function name are kept
		assertEquals("TO_DATE('2024-01-31')", CUtil.formatDateByPattern("20240131", "TO_DATE('YYYY-MM-DD')"));
	}

	@Test
	public void timeAndDateTimeMasksTellMinutesFromMonths() {
		assertEquals("09:30", CUtil.formatDateTimeByPattern("093005", "HH:MM"));
		assertEquals("093000", CUtil.parseTimeByPattern("9:30", "HH:MM"));
		assertEquals("30:05", CUtil.formatDateTimeByPattern("093005", "MM:SS"));
		assertEquals("09.30", CUtil.formatDateTimeByPattern("09:30:05", "HH.MM"));
		// more than six digits is a date-time; milliseconds after it are not written
		assertEquals("31-01-2024 09:30:05", CUtil.formatDateTimeByPattern("20240131093005123", "DD-MM-YYYY HH:MM:SS"));
		assertEquals("20240131093005", CUtil.parseDateTimeByPattern("31-01-2024 09:30:05", "DD-MM-YYYY HH:MM:SS"));
		assertEquals("202401310930", CUtil.formatDateTimeByPattern("20240131093005", "YYYYMMDDHHMM"));
	}

	@Test
	public void typedTextMustFitTheMaskAndBeAValidDate() {
		assertTrue(CUtil.matchesDateTimeFormat("29/02/2024", "DD/MM/YYYY"));
		assertFalse(CUtil.matchesDateTimeFormat("29/02/2023", "DD/MM/YYYY"));
		assertFalse(CUtil.matchesDateTimeFormat("31-01-2024", "DD/MM/YYYY"));
		assertFalse(CUtil.matchesDateTimeFormat("1/01/2024", "DD/MM/YYYY"));
		assertTrue(CUtil.matchesDateTimeFormat("23:59", "HH:MM"));
		assertFalse(CUtil.matchesDateTimeFormat("24:00", "HH:MM"));
		assertFalse(CUtil.matchesDateTimeFormat("12:30x", "HH:MM"));
	}

	@Test
	public void dateArithmetic() {
		assertEquals("20240229", CUtil.addDaysToDate("20240228", 1));
		assertEquals("20231231", CUtil.addDaysToDate("20240101", -1));
		assertEquals("366", CUtil.daysBetweenDates("20250101", "20240101"));
		assertEquals("013000", CUtil.timeDifference("100000", "083000"));
		assertEquals(53, CUtil.weekOfYear("20210103"));
		assertEquals(1, CUtil.weekOfYear("20210104"));
		assertEquals(1, CUtil.dayOfWeek("20240107"));
		assertEquals("20240131", CUtil.normalizeDateYyyyMmDd("2024-01-31"));
		assertEquals("093000", CUtil.normalizeTimeHhMmSs("0930"));
		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
			StringHolder d = new StringHolder(""), t = new StringHolder("");
			CUtil.convertLocalToGmt("20240701", "003000", d, t);
			assertEquals("20240630233000", d.value + t.value);
			CUtil.convertGmtToLocal(d.value, t.value, d, t);
			assertEquals("20240701003000", d.value + t.value);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void numbersAreReadLenientlyWithDotAsDecimalPoint() {
		assertEquals(12, CUtil.StringToInt(" 12.7"));
		assertEquals(-5, CUtil.StringToInt("-5x"));
		assertEquals(0, CUtil.StringToInt("abc"));
		assertEquals(0, CUtil.StringToInt(null));
		assertEquals(Integer.MAX_VALUE, CUtil.StringToInt("99999999999"));
		assertEquals(1.5, CUtil.StringToDouble("1.5kg"), 0);
		assertEquals(0.5, CUtil.StringToDouble(".5"), 0);
		assertEquals(-2000, CUtil.StringToDouble("-2e3"), 0);
		// a comma is not a decimal point: callers swap the project's separator for '.' first
		assertEquals(3, CUtil.StringToDouble("3,5"), 0);
		assertEquals(0, CUtil.StringToDouble("-"), 0);
	}

	@Test
	public void numbersAreWrittenWithDotAndTheDecimalsAsked() {
		assertEquals("2.5", CUtil.DoubleToString(2.50, 12, 2));
		assertEquals("1.01", CUtil.DoubleToString(1.005, 12, 2));
		assertEquals("3", CUtil.DoubleToString(3.0, 12, 0));
		assertEquals("0", CUtil.DoubleToString(-0.0001, 12, 2));
		assertEquals("12345678901.5", CUtil.DoubleToString(12345678901.5, 30, 10));
		assertEquals("2.50", CUtil.formatDecimal(2.5, 12, 2, true));
		assertEquals("2.99", CUtil.formatDecimal(2.999, 12, 2, false));
		assertEquals("-2", CUtil.formatDecimal(-1.5, 12, 0, true));
		assertEquals(2.35, CUtil.roundToDecimals(2.345, 2), 0);
		assertEquals("12.5", CUtil.normalizeNumber(" 12.50 EUR"));
		assertTrue(CUtil.isNumericChars(".11", 3));
		assertFalse(CUtil.isNumericChars("10-2", 4));
		assertFalse(CUtil.isDigitsOnly("12", 3));
		assertEquals("-05", CUtil.padNumber(-5, 2));
	}

	@Test
	public void fieldsAndSlicesAtTheEdges() {
		assertEquals("", CUtil.fieldAtChar("a;;c", 1, ';'));
		assertEquals("c", CUtil.fieldAtChar("a;;c", 2, ';'));
		assertEquals("", CUtil.fieldAtChar("a;;c", 3, ';'));
		assertEquals("", CUtil.fieldAtChar("a;;c", -1, ';'));
		assertEquals("", CUtil.fieldAtString("$GPRMC,,A", 1, ","));
		assertEquals("b", CUtil.fieldAtString("a\r\nb", 1, "\r\n"));
		assertEquals("a;;c", CUtil.setStringField("a", 2, ";", "c"));
		assertEquals("a;X;c", CUtil.setStringField("a;b;c", 1, ";", "X"));
		assertEquals(3, CUtil.indexOfNthChar("a;b;c", ';', 1));
		assertEquals(-1, CUtil.indexOfNthChar("a;b;c", ';', -1));
		assertEquals("", CUtil.leftSubstring("abc", -1));
		assertEquals("abc", CUtil.leftSubstring("abc", 9));
		assertEquals("bc", CUtil.rightSubstring("abc", 2));
		assertEquals("c", CUtil.midSubstring("abc", 2, 9));
		assertEquals("", CUtil.midSubstring("abc", 5, 1));
		assertEquals("", CUtil.substringFrom("abc", 3));
		assertEquals("name", CUtil.substringBefore("name\\dom", "\\"));
		assertEquals("", CUtil.substringAfter("name", "\\"));
		assertEquals("X(1)", CUtil.extractBetween("TBL(", "tbl(X(1))", ")"));
		assertEquals("12", CUtil.extractBetween("<RVAR(", "<RVAR(12)>)>", ")>", false));
		assertEquals("MYTABLE", CUtil.extractBetween("TBL(", "MYTABLE", ")"));
		assertEquals("\u0002x", CUtil.trimSpaces(" \t\u0002x\r\n"));
	}

	@Test
	public void escapesGoBothWays() {
		String raw = "a\r\n\"<b>\u00e9";
		assertEquals("a<13><10><34><60>b>\u00e9", CUtil.escapeControlChars(raw, false));
		assertEquals("a<13><10><34><60>b><233>", CUtil.escapeControlChars(raw, true));
		assertEquals(raw, CUtil.unescapeControlChars(CUtil.escapeControlChars(raw, true)));
		assertEquals("<abc> < <>", CUtil.unescapeControlChars("<abc> < <>"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D&apos;s", CUtil.xmlEscape("<a href=\"x\">R&D's"));
		assertEquals("<a>R&D's A", CUtil.xmlUnescape("&lt;a&gt;R&amp;D&apos;s &#65;"));
		assertEquals("&bogus;", CUtil.xmlUnescape("&bogus;"));
		assertEquals("0", CUtil.extractXmlTagContent("<s:Body><a:ReturnCode x=\"1\">0</a:ReturnCode></s:Body>", "ReturnCode"));
		assertEquals("", CUtil.extractXmlTagContent("<ReturnCodes>1</ReturnCodes>", "ReturnCode"));
		String json = "say \"hi\"\\\r\n\u0001";
		assertEquals("say \\\"hi\\\"\\\\\\r\\n\\u0001", CUtil.escapeJson(json));
		assertEquals(json, CUtil.jsonUnquote("\"" + CUtil.escapeJson(json) + "\""));
	}
}
