package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static helpers used by every part of the library. Text helpers never throw on short input:
 * positions past either end are clamped and a null string counts as "". Numbers are written and
 * read with '.' as decimal point; callers swap in the project's separator themselves. Dates are
 * kept as "yyyymmdd", times as "hhmmss" and date-times as "yyyymmddhhmmss" (plus "mmm" milliseconds
 * where a caller asks for them).
 */
public class CUtil {

	// ---------------------------------------------------------------- strings

	/** The first n characters of s, or all of s when it is shorter; "" for n <= 0. */
	public static String leftSubstring(String s, int n) {
		if(s == null || n <= 0) return "";
		return n >= s.length() ? s : s.substring(0, n);
	}

	/** The last n characters of s, or all of s when it is shorter; "" for n <= 0. */
	public static String rightSubstring(String s, int n) {
		if(s == null || n <= 0) return "";
		return n >= s.length() ? s : s.substring(s.length() - n);
	}

	/** len characters from the 0-based start, cut at the end of s. */
	public static String midSubstring(String s, int start, int len) {
		if(s == null || len <= 0) return "";
		if(start < 0) start = 0;
		if(start >= s.length()) return "";
		return s.substring(start, Math.min(s.length(), start + len));
	}

	/** s from the 0-based start to its end: substringFrom(s, 8) drops the first 8 characters. */
	public static String substringFrom(String s, int start) {
		if(s == null) return "";
		if(start <= 0) return s;
		return start >= s.length() ? "" : s.substring(start);
	}

	/** The text before the first sep, or all of s when sep is absent. */
	public static String substringBefore(String s, String sep) {
		if(s == null) return "";
		int p = s.indexOf(sep);
		return p < 0 ? s : s.substring(0, p);
	}

	/** The text after the first sep, or "" when sep is absent. */
	public static String substringAfter(String s, String sep) {
		if(s == null) return "";
		int p = s.indexOf(sep);
		return p < 0 ? "" : s.substring(p + sep.length());
	}

	/** The 0-based field index of s split at sep; empty fields count, "" past the last field. */
	public static String fieldAtChar(String s, int index, char sep) {
		return fieldAtString(s, index, String.valueOf(sep));
	}

	/** The 0-based field index of s split at the text sep; empty fields count, "" past the last. */
	public static String fieldAtString(String s, int index, String sep) {
		if(s == null || index < 0) return "";
		if(sep == null || sep.length() == 0) return index == 0 ? s : "";
		int start = 0;
		for(int i = 0; i < index; i++) {
			int p = s.indexOf(sep, start);
			if(p < 0) return "";
			start = p + sep.length();
		}
		int end = s.indexOf(sep, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/**
	 * s with its 0-based field index (fields split at sep) replaced by value. Missing fields are
	 * added empty, so setStringField("a", 2, ";", "c") gives "a;;c".
	 */
	public static String setStringField(String s, int index, String sep, String value) {
		if(s == null) s = "";
		if(index < 0) return s;
		ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		for(int p; (p = sep.length() == 0 ? -1 : s.indexOf(sep, start)) >= 0; start = p + sep.length())
			fields.add(s.substring(start, p));
		fields.add(s.substring(start));
		while(fields.size() <= index) fields.add("");
		fields.set(index, value);
		StringBuilder b = new StringBuilder(fields.get(0));
		for(int i = 1; i < fields.size(); i++) b.append(sep).append(fields.get(i));
		return b.toString();
	}

	/** Position of occurrence n (0-based) of c in s, or -1. */
	public static int indexOfNthChar(String s, char c, int n) {
		if(s == null || n < 0) return -1;
		int p = -1;
		for(int i = 0; i <= n; i++) {
			p = s.indexOf(c, p + 1);
			if(p < 0) return -1;
		}
		return p;
	}

	/**
	 * The text of s inside prefix and suffix: extractBetween("TBL(", "TBL(X(1))", ")") gives "X(1)".
	 * The prefix is dropped when s starts with it (in any case) and the text is cut at the last
	 * suffix, so nested brackets stay whole. A bare value ("X") comes back as it is.
	 */
	public static String extractBetween(String prefix, String s, String suffix) {
		return extractBetween(prefix, s, suffix, true);
	}

	/** As extractBetween, but cuts at the first suffix after the prefix unless toLast is set. */
	public static String extractBetween(String prefix, String s, String suffix, boolean toLast) {
		if(s == null) return "";
		if(startsWithIgnoreCase(s, prefix)) s = s.substring(prefix.length());
		int p = suffix.length() == 0 ? -1 : toLast ? s.lastIndexOf(suffix) : s.indexOf(suffix);
		return p < 0 ? s : s.substring(0, p);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static int countChar(String s, char c) {
		int n = 0;
		if(s != null)
			for(int i = 0; i < s.length(); i++)
				if(s.charAt(i) == c) n++;
		return n;
	}

	/** How many times what occurs in s, without overlaps. */
	public static int countOccurrences(String s, String what) {
		if(s == null || what == null || what.length() == 0) return 0;
		int n = 0;
		for(int p = s.indexOf(what); p >= 0; p = s.indexOf(what, p + what.length())) n++;
		return n;
	}

	/** s without the spaces, tabs and line breaks at both ends (control markers are kept). */
	public static String trimSpaces(String s) {
		return trimTrailingSpaces(trimLeadingSpaces(s));
	}

	public static String trimLeadingSpaces(String s) {
		if(s == null) return "";
		int i = 0;
		while(i < s.length() && isBlank(s.charAt(i))) i++;
		return s.substring(i);
	}

	public static String trimTrailingSpaces(String s) {
		if(s == null) return "";
		int i = s.length();
		while(i > 0 && isBlank(s.charAt(i - 1))) i--;
		return s.substring(0, i);
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** value written with at least width digits, zeros in front: padNumber(5, 2) is "05". */
	public static String padNumber(long value, int width) {
		String s = Long.toString(Math.abs(value));
		while(s.length() < width) s = "0" + s;
		return value < 0 ? "-" + s : s;
	}

	/** s right-aligned in width characters by spaces in front. */
	public static String padLeft(String s, int width) {
		StringBuilder b = new StringBuilder();
		for(int i = s.length(); i < width; i++) b.append(' ');
		return b.append(s).toString();
	}

	/** s followed by spaces up to width characters: padRight(" ", 3) is three spaces. */
	public static String padRight(String s, int width) {
		StringBuilder b = new StringBuilder(s);
		while(b.length() < width) b.append(' ');
		return b.toString();
	}

	/** s followed by zeros up to width characters, for fixed digit fields such as milliseconds. */
	public static String padToLength(String s, int width) {
		StringBuilder b = new StringBuilder(s);
		while(b.length() < width) b.append('0');
		return b.toString();
	}

	// ---------------------------------------------------------------- escapes

	/**
	 * Writes control characters, '"' and '<' as "<nn>" (the decimal code), the form the scripts
	 * and files use; full also writes every character above 126 that way.
	 */
	public static String escapeControlChars(String s, boolean full) {
		if(s == null) return "";
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c < 32 || c == '"' || c == '<' || (full && c > 126))
				b.append('<').append((int) c).append('>');
			else
				b.append(c);
		}
		return b.toString();
	}

	/** Turns every "<nn>" (a decimal character code) back into its character: "<13><10>" is CR LF. */
	public static String unescapeControlChars(String s) {
		if(s == null) return "";
		StringBuilder b = new StringBuilder();
		int i = 0;
		while(i < s.length()) {
			char c = s.charAt(i);
			int j = i + 1;
			while(c == '<' && j < s.length() && j - i <= 5 && isDigit(s.charAt(j))) j++;
			if(j > i + 1 && j < s.length() && s.charAt(j) == '>' && Integer.parseInt(s.substring(i + 1, j)) <= 0xFFFF) {
				b.append((char) Integer.parseInt(s.substring(i + 1, j)));
				i = j + 1;
			} else {
				b.append(c);
				i++;
			}
		}
		return b.toString();
	}

	public static String xmlEscape(String s) {
		if(s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Replaces the five named XML entities and numeric ones (&#65; &#x41;) by their characters. */
	public static String xmlUnescape(String s) {
		if(s == null) return "";
		StringBuilder b = new StringBuilder();
		int i = 0;
		while(i < s.length()) {
			int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
			String name = semi > i && semi - i <= 10 ? s.substring(i + 1, semi) : "";
			int code = -1;
			if(name.equals("amp")) code = '&';
			else if(name.equals("lt")) code = '<';
			else if(name.equals("gt")) code = '>';
			else if(name.equals("quot")) code = '"';
			else if(name.equals("apos")) code = '\'';
			else if(name.startsWith("#")) {
				try {
					code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				} catch(NumberFormatException e) {
					code = -1;
				}
			}
			if(code >= 0 && code <= 0x10FFFF) {
				b.appendCodePoint(code);
				i = semi + 1;
			} else {
				b.append(s.charAt(i++));
			}
		}
		return b.toString();
	}

	/**
	 * The text inside the first element named tag, with or without a namespace prefix:
	 * ("&lt;s:Body&gt;&lt;a:ReturnCode&gt;0&lt;/a:ReturnCode&gt;", "ReturnCode") gives "0"; "" when absent.
	 */
	public static String extractXmlTagContent(String xml, String tag) {
		if(xml == null) return "";
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + Pattern.quote(tag) + "\\s*>",
				Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** s escaped for the inside of a JSON string: quote, backslash and control characters. */
	public static String escapeJson(String s) {
		if(s == null) return "";
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\b': b.append("\\b"); break;
				case '\f': b.append("\\f"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if(c < 32) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
					else b.append(c);
			}
		}
		return b.toString();
	}

	/** The text of a JSON string: surrounding quotes dropped (when there) and escapes resolved. */
	public static String jsonUnquote(String s) {
		if(s == null) return "";
		if(s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c != '\\' || i + 1 >= s.length()) {
				b.append(c);
				continue;
			}
			char e = s.charAt(++i);
			switch(e) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u':
					if(i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
						b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						b.append("\\u");
					}
					break;
				default: b.append(e);
			}
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- numbers

	public static String intToString(long v) {
		return Long.toString(v);
	}

	/** "1" for true, "0" for false. */
	public static String booleanToFlag(boolean b) {
		return b ? "1" : "0";
	}

	/**
	 * The whole number that s starts with, after leading blanks and an optional sign; reading
	 * stops at the first other character, so "12.7" gives 12 and "abc" or "" give 0.
	 */
	public static int StringToInt(String s) {
		long v = StringToLong(s);
		return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : v < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) v;
	}

	/** As StringToInt, for long values. */
	public static long StringToLong(String s) {
		if(s == null) return 0;
		int i = 0, n = s.length();
		while(i < n && isBlank(s.charAt(i))) i++;
		boolean neg = i < n && s.charAt(i) == '-';
		if(i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
		long v = 0;
		for(; i < n && isDigit(s.charAt(i)); i++) {
			if(v > (Long.MAX_VALUE - 9) / 10) return neg ? Long.MIN_VALUE : Long.MAX_VALUE;
			v = v * 10 + (s.charAt(i) - '0');
		}
		return neg ? -v : v;
	}

	/**
	 * The number that s starts with ('.' as decimal point, optional sign and exponent), after
	 * leading blanks: "1.5kg" gives 1.5, ".5" 0.5, and text without a number 0.
	 */
	public static double StringToDouble(String s) {
		if(s == null) return 0;
		int i = 0, n = s.length();
		while(i < n && isBlank(s.charAt(i))) i++;
		int start = i;
		if(i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
		int digits = 0;
		for(; i < n && isDigit(s.charAt(i)); i++) digits++;
		if(i < n && s.charAt(i) == '.')
			for(i++; i < n && isDigit(s.charAt(i)); i++) digits++;
		if(digits == 0) return 0;
		int end = i;
		if(i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if(i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
			if(i < n && isDigit(s.charAt(i))) {
				while(i < n && isDigit(s.charAt(i))) i++;
				end = i;
			}
		}
		return Double.parseDouble(s.substring(start, end));
	}

	/**
	 * v rounded half up to at most decimals places, with '.' as decimal point and without
	 * trailing zeros or exponent: DoubleToString(2.50, 12, 2) is "2.5", (3.0, 12, 0) is "3".
	 * width is the room the caller keeps for the text; the number is never cut to it.
	 */
	public static String DoubleToString(double v, int width, int decimals) {
		if(Double.isNaN(v) || Double.isInfinite(v)) return "0";
		return BigDecimal.valueOf(v).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * v with exactly decimals places ('.' as point): rounded half up when round is set, else cut.
	 * formatDecimal(2.5, 12, 2, true) is "2.50"; (2.999, 12, 2, false) is "2.99".
	 */
	public static String formatDecimal(double v, int width, int decimals, boolean round) {
		if(Double.isNaN(v) || Double.isInfinite(v)) v = 0;
		return BigDecimal.valueOf(v).setScale(Math.max(decimals, 0), round ? RoundingMode.HALF_UP : RoundingMode.DOWN).toPlainString();
	}

	/** A number held as text given exactly decimals places; text that is no number is kept. */
	public static String setDecimals(String value, int decimals) {
		if(!isNumericChars(value, value.length())) return value;
		return formatDecimal(StringToDouble(value), 0, decimals, true);
	}

	/** v rounded half up to decimals places. */
	public static double roundToDecimals(double v, int decimals) {
		if(Double.isNaN(v) || Double.isInfinite(v)) return v;
		return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** The number s starts with, written plainly: " 12.50 EUR" gives "12.5". */
	public static String normalizeNumber(String s) {
		return DoubleToString(StringToDouble(s), 30, 10);
	}

	/** A random whole number from lo to hi, both included. */
	public static long randomLongInRange(long lo, long hi) {
		if(hi < lo) {
			long t = lo;
			lo = hi;
			hi = t;
		}
		return lo + (long) Math.floor(Math.random() * ((double) (hi - lo) + 1.0));
	}

	public static String randomUuidString() {
		return UUID.randomUUID().toString();
	}

	/** The n-th root of v; an odd root of a negative number is negative. */
	public static double nthRoot(double v, int n) {
		if(v < 0 && n % 2 != 0) return -Math.pow(-v, 1.0 / n);
		return Math.pow(v, 1.0 / n);
	}

	/** True when s has at least len characters and the first len are all digits 0-9. */
	public static boolean isDigitsOnly(String s, int len) {
		if(s == null || s.length() < len) return false;
		for(int i = 0; i < len; i++)
			if(!isDigit(s.charAt(i))) return false;
		return true;
	}

	/**
	 * True when the first len characters of s are a plain number: an optional leading '-', digits
	 * and at most one '.', with at least one digit ("-12", "3.5", ".5" and "5." all pass).
	 */
	public static boolean isNumericChars(String s, int len) {
		if(s == null || len <= 0 || s.length() < len) return false;
		boolean point = false, digit = false;
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if(isDigit(c)) digit = true;
			else if(c == '.' && !point) point = true;
			else if(!(c == '-' && i == 0)) return false;
		}
		return digit;
	}

	// ---------------------------------------------------------------- dates and times

	/** Sets date to today's "yyyymmdd" and time to the current "hhmmss"; either may be null. */
	public static void setCurrentDateAndTime(StringHolder date, StringHolder time) {
		String now = calendarToString(Calendar.getInstance(), false);
		if(date != null) date.value = now.substring(0, 8);
		if(time != null) time.value = now.substring(8);
	}

	/** As setCurrentDateAndTime, with the time as "hhmmssmmm" (milliseconds added). */
	public static void setCurrentDateAndTimeMillis(StringHolder date, StringHolder time) {
		String now = calendarToString(Calendar.getInstance(), true);
		if(date != null) date.value = now.substring(0, 8);
		if(time != null) time.value = now.substring(8);
	}

	/** Milliseconds since 1970 (wall clock). */
	public static long currentTimestamp() {
		return System.currentTimeMillis();
	}

	/** Milliseconds since boot, not counting deep sleep: for measuring intervals. */
	public static long uptimeMillis() {
		return SystemClock.uptimeMillis();
	}

	/** The current "yyyymmddhhmmss". */
	public static String currentDateTimeString() {
		return calendarToString(Calendar.getInstance(), false);
	}

	/** c as "yyyymmddhhmmss", with "mmm" milliseconds added when withMillis is set. */
	public static String calendarToString(Calendar c, boolean withMillis) {
		String s = padNumber(c.get(Calendar.YEAR), 4) + padNumber(c.get(Calendar.MONTH) + 1, 2) + padNumber(c.get(Calendar.DAY_OF_MONTH), 2)
				+ padNumber(c.get(Calendar.HOUR_OF_DAY), 2) + padNumber(c.get(Calendar.MINUTE), 2) + padNumber(c.get(Calendar.SECOND), 2);
		return withMillis ? s + padNumber(c.get(Calendar.MILLISECOND), 3) : s;
	}

	/** The digits of s as an 8-digit "yyyymmdd": "2024-01-31" gives "20240131"; missing digits are zeros. */
	public static String normalizeDateYyyyMmDd(String s) {
		return padToLength(leftSubstring(digitsOf(s), 8), 8);
	}

	/** The digits of s as a 6-digit "hhmmss": "9:30" is not padded in front, "0930" gives "093000". */
	public static String normalizeTimeHhMmSs(String s) {
		return padToLength(leftSubstring(digitsOf(s), 6), 6);
	}

	private static String digitsOf(String s) {
		StringBuilder b = new StringBuilder();
		if(s != null)
			for(int i = 0; i < s.length(); i++)
				if(isDigit(s.charAt(i))) b.append(s.charAt(i));
		return b.toString();
	}

	/** A calendar of the given zone at the "yyyymmdd" date and "hhmmss" time. */
	private static Calendar toCalendar(String yyyymmdd, String hhmmss, TimeZone zone) {
		Calendar c = Calendar.getInstance(zone);
		c.clear();
		c.set(StringToInt(leftSubstring(yyyymmdd, 4)), StringToInt(midSubstring(yyyymmdd, 4, 2)) - 1, StringToInt(midSubstring(yyyymmdd, 6, 2)),
				StringToInt(leftSubstring(hhmmss, 2)), StringToInt(midSubstring(hhmmss, 2, 2)), StringToInt(midSubstring(hhmmss, 4, 2)));
		return c;
	}

	/** "yyyymmdd" moved by days (negative goes back). */
	public static String addDaysToDate(String yyyymmdd, int days) {
		Calendar c = toCalendar(yyyymmdd, "120000", TimeZone.getDefault());
		c.add(Calendar.DAY_OF_MONTH, days);
		return calendarToString(c, false).substring(0, 8);
	}

	/** The number of days between two "yyyymmdd" dates, whichever comes first. */
	public static String daysBetweenDates(String date1, String date2) {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		long ms = toCalendar(date2, "", utc).getTimeInMillis() - toCalendar(date1, "", utc).getTimeInMillis();
		return Long.toString(Math.abs(ms) / 86400000L);
	}

	/** Day of the week of "yyyymmdd": 1 is Sunday, 7 Saturday. */
	public static int dayOfWeek(String yyyymmdd) {
		return toCalendar(yyyymmdd, "", TimeZone.getDefault()).get(Calendar.DAY_OF_WEEK);
	}

	/** Day of the year of "yyyymmdd", 1 for January 1st. */
	public static int dayOfYear(String yyyymmdd) {
		return toCalendar(yyyymmdd, "", TimeZone.getDefault()).get(Calendar.DAY_OF_YEAR);
	}

	/** ISO 8601 week number of "yyyymmdd" (weeks start on Monday, week 1 holds the first Thursday). */
	public static int weekOfYear(String yyyymmdd) {
		Calendar c = toCalendar(yyyymmdd, "", TimeZone.getDefault());
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		c.setTimeInMillis(c.getTimeInMillis());
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	/** later minus earlier, both "hhmmss", as "hhmmss". */
	public static String timeDifference(String later, String earlier) {
		int s = secondsOf(later) - secondsOf(earlier);
		if(s < 0) s += 24 * 3600;
		return padNumber(s / 3600, 2) + padNumber(s / 60 % 60, 2) + padNumber(s % 60, 2);
	}

	private static int secondsOf(String hhmmss) {
		return StringToInt(leftSubstring(hhmmss, 2)) * 3600 + StringToInt(midSubstring(hhmmss, 2, 2)) * 60 + StringToInt(midSubstring(hhmmss, 4, 2));
	}

	/** The local date and time of a UTC "yyyymmdd" and "hhmmss". */
	public static void convertGmtToLocal(String date, String time, StringHolder localDate, StringHolder localTime) {
		shiftZone(date, time, TimeZone.getTimeZone("UTC"), TimeZone.getDefault(), localDate, localTime);
	}

	/** The UTC date and time of a local "yyyymmdd" and "hhmmss". */
	public static void convertLocalToGmt(String date, String time, StringHolder gmtDate, StringHolder gmtTime) {
		shiftZone(date, time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"), gmtDate, gmtTime);
	}

	private static void shiftZone(String date, String time, TimeZone from, TimeZone to, StringHolder outDate, StringHolder outTime) {
		Calendar c = Calendar.getInstance(to);
		c.setTimeInMillis(toCalendar(date, time, from).getTimeInMillis());
		String s = calendarToString(c, false);
		outDate.value = s.substring(0, 8);
		outTime.value = s.substring(8);
	}

	/** "yyyymmdd" as "yyyy-mm-dd". */
	public static String formatDateDashed(String yyyymmdd) {
		return formatDateByPattern(yyyymmdd, "YYYY-MM-DD");
	}

	/** "hhmmss" as "hh:mm:ss". */
	public static String formatTimeColon(String hhmmss) {
		return formatDateTimeByPattern(normalizeTimeHhMmSs(hhmmss), "HH:MM:SS");
	}

	/*
	 * Masks. A mask is text in which runs of the letters Y (year: YYYY, or YY for two digits),
	 * M (month or minutes), D (day), H (hour), N (minutes) and S (seconds) stand for the value's
	 * parts, in either case; two letters give two digits and one letter drops a leading zero.
	 * An M run is the minutes when the part before it is an hour or the part after it seconds, so
	 * "DD/MM/YYYY HH:MM:SS" and "HH:MM" read as expected. Letter runs that touch other letters
	 * (the "D" of "DATE" in "TO_DATE('YYYY-MM-DD')") and everything else are copied as they are.
	 */

	/** One kind letter per mask character: Y, M, N (minutes), D, H, S, or ' ' for fixed text. */
	private static char[] maskKinds(String mask) {
		int n = mask.length();
		char[] kind = new char[n];
		int i = 0;
		while(i < n) {
			char c = Character.toUpperCase(mask.charAt(i));
			int j = i;
			while(j < n && Character.toUpperCase(mask.charAt(j)) == c) j++;
			boolean token = "YMNDHS".indexOf(c) >= 0 && (c == 'Y' ? j - i <= 4 : j - i <= 2)
					&& (i == 0 || !Character.isLetter(mask.charAt(i - 1)) || "YMNDHS".indexOf(Character.toUpperCase(mask.charAt(i - 1))) >= 0)
					&& (j == n || !Character.isLetter(mask.charAt(j)) || "YMNDHS".indexOf(Character.toUpperCase(mask.charAt(j))) >= 0);
			for(int k = i; k < j; k++) kind[k] = token ? c : ' ';
			i = j;
		}
		for(i = 0; i < n; i++) {
			if(kind[i] != 'M' || (i > 0 && kind[i - 1] == 'M')) continue;
			int j = i;
			while(j < n && kind[j] == 'M') j++;
			char before = ' ', after = ' ';
			for(int k = i - 1; k >= 0 && before == ' '; k--) before = kind[k];
			for(int k = j; k < n && after == ' '; k++) after = kind[k];
			if(before == 'H' || before == 'N' || after == 'S')
				for(int k = i; k < j; k++) kind[k] = 'N';
		}
		return kind;
	}

	/** Writes date ("yyyymmdd") and time ("hhmmss") into mask. */
	private static String writeMask(String date, String time, String mask) {
		char[] kind = maskKinds(mask);
		StringBuilder b = new StringBuilder();
		int i = 0;
		while(i < mask.length()) {
			int j = i + 1;
			if(kind[i] == ' ') {
				b.append(mask.charAt(i));
				i = j;
				continue;
			}
			while(j < mask.length() && kind[j] == kind[i] && Character.toUpperCase(mask.charAt(j)) == Character.toUpperCase(mask.charAt(i))) j++;
			String part;
			switch(kind[i]) {
				case 'Y': part = j - i >= 3 ? date.substring(0, 4) : date.substring(2, 4); break;
				case 'M': part = date.substring(4, 6); break;
				case 'D': part = date.substring(6, 8); break;
				case 'H': part = time.substring(0, 2); break;
				case 'N': part = time.substring(2, 4); break;
				default: part = time.substring(4, 6); break;
			}
			if(j - i == 1 && kind[i] != 'Y' && part.charAt(0) == '0') part = part.substring(1);
			b.append(part);
			i = j;
		}
		return b.toString();
	}

	/**
	 * Reads text laid out as mask into {year, month, day, hour, minute, second}, -1 for the parts
	 * the mask lacks. Loose reading (strict false) takes up to the part's digits and skips a
	 * separator that differs; strict reading needs the exact layout and valid values, else null.
	 */
	private static int[] readMask(String text, String mask, boolean strict) {
		char[] kind = maskKinds(mask);
		int[] v = {-1, -1, -1, -1, -1, -1};
		int pos = 0, i = 0;
		while(i < mask.length()) {
			if(kind[i] == ' ') {
				if(pos < text.length() && (text.charAt(pos) == mask.charAt(i) || (!strict && !isDigit(text.charAt(pos))))) pos++;
				else if(strict) return null;
				i++;
				continue;
			}
			int j = i + 1;
			while(j < mask.length() && kind[j] == kind[i] && Character.toUpperCase(mask.charAt(j)) == Character.toUpperCase(mask.charAt(i))) j++;
			int max = kind[i] == 'Y' && j - i >= 3 ? 4 : 2, min = strict ? (j - i == 1 && kind[i] != 'Y' ? 1 : max) : 1;
			int start = pos;
			while(pos < text.length() && pos - start < max && isDigit(text.charAt(pos))) pos++;
			if(pos - start < min) {
				if(strict) return null;
			} else {
				int n = Integer.parseInt(text.substring(start, pos));
				// two-digit years run from 80 years back to 19 years ahead of this one
				if(kind[i] == 'Y' && max == 2) n += 2000 + n > Calendar.getInstance().get(Calendar.YEAR) + 19 ? 1900 : 2000;
				v["YMDHNS".indexOf(kind[i])] = n;
			}
			i = j;
		}
		if(strict) {
			if(pos != text.length()) return null;
			if(v[1] == 0 || v[1] > 12 || v[3] > 23 || v[4] > 59 || v[5] > 59 || v[2] == 0) return null;
			if(v[2] > 0) {
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(v[0] < 0 ? 2000 : v[0], v[1] < 0 ? 0 : v[1] - 1, 1);
				if(v[2] > c.getActualMaximum(Calendar.DAY_OF_MONTH)) return null;
			}
		}
		return v;
	}

	private static String datePart(int[] v) {
		return padNumber(v[0] < 0 ? Calendar.getInstance().get(Calendar.YEAR) : v[0], 4) + padNumber(Math.max(v[1], 1), 2) + padNumber(Math.max(v[2], 1), 2);
	}

	private static String timePart(int[] v) {
		return padNumber(Math.max(v[3], 0), 2) + padNumber(Math.max(v[4], 0), 2) + padNumber(Math.max(v[5], 0), 2);
	}

	/** A "yyyymmdd" date written by mask: ("20240131", "DD/MM/YYYY") gives "31/01/2024". */
	public static String formatDateByPattern(String yyyymmdd, String mask) {
		if(yyyymmdd == null || yyyymmdd.length() == 0 || mask == null || mask.length() == 0) return yyyymmdd;
		return writeMask(normalizeDateYyyyMmDd(yyyymmdd), "000000", mask);
	}

	/**
	 * A time or date-time written by mask. Up to 6 digits are an "hhmmss" time, more a
	 * "yyyymmddhhmmss" date-time (milliseconds after it are left out): ("093005", "HH:MM") gives
	 * "09:30", ("20240131093005", "DD-MM-YYYY HH:MM:SS") gives "31-01-2024 09:30:05".
	 */
	public static String formatDateTimeByPattern(String value, String mask) {
		if(value == null || value.length() == 0 || mask == null || mask.length() == 0) return value;
		String d = digitsOf(value);
		if(d.length() <= 6) return writeMask("00000000", normalizeTimeHhMmSs(d), mask);
		return writeMask(normalizeDateYyyyMmDd(d), normalizeTimeHhMmSs(substringFrom(d, 8)), mask);
	}

	/** Local "yyyymmddhhmmss" written by mask as UTC. */
	public static String formatDateTimeUtc(String value, String mask) {
		if(value == null || value.length() == 0) return value;
		String d = digitsOf(value);
		StringHolder date = new StringHolder(""), time = new StringHolder("");
		convertLocalToGmt(normalizeDateYyyyMmDd(d), normalizeTimeHhMmSs(substringFrom(d, 8)), date, time);
		return formatDateTimeByPattern(date.value + time.value, mask);
	}

	/**
	 * Text written by mask read back as "yyyymmdd": ("31/01/2024", "DD/MM/YYYY") gives "20240131".
	 * "" for text without any date part; a missing year is this year's, a missing month or day 1.
	 */
	public static String parseDateByPattern(String text, String mask) {
		if(text == null || text.length() == 0 || mask == null || mask.length() == 0) return text;
		int[] v = readMask(text, mask, false);
		return v[0] < 0 && v[1] < 0 && v[2] < 0 ? "" : datePart(v);
	}

	/** Text written by mask read back as "hhmmss" ("9:30" with "HH:MM" gives "093000"); "" without any part. */
	public static String parseTimeByPattern(String text, String mask) {
		if(text == null || text.length() == 0 || mask == null || mask.length() == 0) return text;
		int[] v = readMask(text, mask, false);
		return v[3] < 0 && v[4] < 0 && v[5] < 0 ? "" : timePart(v);
	}

	/** Text written by mask read back as "yyyymmddhhmmss"; "" for text without any part. */
	public static String parseDateTimeByPattern(String text, String mask) {
		if(text == null || text.length() == 0 || mask == null || mask.length() == 0) return text;
		int[] v = readMask(text, mask, false);
		for(int p : v)
			if(p >= 0) return datePart(v) + timePart(v);
		return "";
	}

	/** A UTC date-time written by mask read back as local "yyyymmddhhmmss". */
	public static String parseDateTimeUtc(String text, String mask) {
		String s = parseDateTimeByPattern(text, mask);
		if(s == null || s.length() == 0) return s;
		StringHolder date = new StringHolder(""), time = new StringHolder("");
		convertGmtToLocal(s.substring(0, 8), s.substring(8), date, time);
		return date.value + time.value;
	}

	/** True when text follows mask exactly (digits where the parts go) and holds a valid date or time. */
	public static boolean matchesDateTimeFormat(String text, String mask) {
		return text != null && mask != null && readMask(text, mask, true) != null;
	}


	// ---- Paths and files ----------------------------------------------------------------------

	/**
	 * Paths are built with backslashes all over the program; Android wants forward slashes.
	 */
	public static String toForwardSlashes(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * The folder with one trailing separator: '\' when backslash is true, '/' otherwise. An empty
	 * folder stays empty, so the result can be put in front of a relative name.
	 */
	public static String toPathWithSeparator(String folder, boolean backslash) {
		if (folder == null || folder.equals(""))
			return "";
		char last = folder.charAt(folder.length() - 1);
		if (last == '/' || last == '\\')
			return folder;
		return folder + (backslash ? "\\" : "/");
	}

	/**
	 * The name after the last '/' or '\' of a path.
	 */
	public static String getFileName(String path) {
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(pos + 1);
	}

	/**
	 * "RESOURCEID<n>" stands for file n of the project's resources: the given folder, or the
	 * current project's .KIU folder when none is given. Other paths come back with forward slashes.
	 */
	public static String replaceResourceIdPath(String path, String resourceFolder) {
		int start = path.indexOf("RESOURCEID<");
		if (start < 0)
			return toForwardSlashes(path);
		int end = path.indexOf('>', start);
		if (end < 0)
			end = path.length();
		String folder = resourceFolder;
		if (folder == null || folder.equals(""))
			folder = CDadosCarregados.serverAddress + "\\" + CDadosCarregados.serverPort + ".KIU";
		return toForwardSlashes(toPathWithSeparator(folder, false) + path.substring(start + 11, end));
	}

	public static boolean fileExists(String path) {
		return new File(toForwardSlashes(path)).isFile();
	}

	/**
	 * The size in bytes, 0 when the file does not exist.
	 */
	public static long fileLength(String path) {
		return new File(toForwardSlashes(path)).length();
	}

	/**
	 * Copies a file, making the destination folder. With failIfExists an existing destination is
	 * an error. The reason of a failure goes to error (when given); a context, when given, hears
	 * of the new file through the media scanner.
	 */
	public static boolean copyFile(String source, String destination, boolean failIfExists, StringHolder error, Context context) {
		File target = new File(toForwardSlashes(destination));
		if (failIfExists && target.exists()) {
			if (error != null)
				error.value = "Destination file \"" + destination + "\" already exists!";
			return false;
		}
		File parent = target.getParentFile();
		if (parent != null)
			parent.mkdirs();
		FileInputStream in = null;
		try {
			in = new FileInputStream(toForwardSlashes(source));
			if (!copyStream(in, new FileOutputStream(target), error))
				return false;
		} catch (Exception e) {
			try {
				if (in != null)
					in.close();
			} catch (Exception e2) {
			}
			if (error != null)
				error.value = "Error copying file \"" + source + "\"!\r\n" + exceptionText(e);
			return false;
		}
		if (context != null)
			scanMediaFile(context, target.getAbsolutePath());
		return true;
	}

	/**
	 * Copies the whole input to the output and closes both.
	 */
	public static boolean copyStream(InputStream in, OutputStream out, StringHolder error) {
		try {
			try {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			if (error != null)
				error.value = "Error copying data!\r\n" + exceptionText(e);
			return false;
		}
	}

	/**
	 * Deletes a folder; with recursive its files and subfolders go first, otherwise only an empty
	 * folder is removed.
	 */
	public static void deleteDirectory(String path, boolean recursive) {
		File folder = new File(toForwardSlashes(path));
		File[] files = folder.listFiles();
		if (recursive && files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f.getAbsolutePath(), true);
				else
					f.delete();
			}
		}
		folder.delete();
	}

	/**
	 * The whole file, with its length in length; null when it cannot be read.
	 */
	public static byte[] readFileBytes(String path, IntHolder length) {
		try {
			RandomAccessFile f = new RandomAccessFile(toForwardSlashes(path), "r");
			try {
				byte[] data = new byte[(int) f.length()];
				f.readFully(data);
				length.value = data.length;
				return data;
			} finally {
				f.close();
			}
		} catch (Exception e) {
			length.value = 0;
			return null;
		}
	}

	/**
	 * True when the file starts with the UTF-8 byte order mark EF BB BF.
	 */
	public static boolean isUtf8File(String path) {
		byte[] head = readFileHead(path, 3);
		return head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF;
	}

	/**
	 * True when the file starts with the UTF-16 little-endian byte order mark FF FE.
	 */
	public static boolean isUtf16File(String path) {
		byte[] head = readFileHead(path, 2);
		return head[0] == (byte) 0xFF && head[1] == (byte) 0xFE;
	}

	/**
	 * The first count bytes of a file, zeros past its end or when it cannot be read.
	 */
	public static byte[] readFileHead(String path, int count) {
		byte[] head = new byte[count];
		try {
			FileInputStream in = new FileInputStream(toForwardSlashes(path));
			try {
				in.read(head, 0, count);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return head;
	}

	/**
	 * LZMA-compresses a file (LzmaFileCodec, level as given); "" on success, else the error text.
	 */
	public static String compressFile(int level, String source, String destination) {
		try {
			LzmaFileCodec.compressFile(toForwardSlashes(source), toForwardSlashes(destination), level);
			return "";
		} catch (Exception e) {
			return exceptionText(e);
		}
	}

	/**
	 * Reverses compressFile; the level is kept in the file, so it is not used here.
	 */
	public static String decompressFile(int level, String source, String destination) {
		try {
			LzmaFileCodec.decompressFile(toForwardSlashes(source), toForwardSlashes(destination));
			return "";
		} catch (Exception e) {
			return exceptionText(e);
		}
	}

	/**
	 * Tells the media scanner about a new or changed file, so it shows on a PC over USB and in
	 * the gallery.
	 */
	public static void scanMediaFile(Context context, String path) {
		if (context == null || path == null || path.equals(""))
			return;
		MediaScannerConnection.scanFile(context, new String[] { toForwardSlashes(path) }, null, null);
	}

	// ---- Bytes, chars and encodings -----------------------------------------------------------

	/**
	 * Swaps the two bytes of a UTF-16 unit: RandomAccessFile reads and writes big-endian, the
	 * files are little-endian.
	 */
	public static char swapCharBytes(int c) {
		return (char) (((c & 0xFF) << 8) | ((c >> 8) & 0xFF));
	}

	/**
	 * Every char of s byte-swapped, for writeChars() of little-endian text.
	 */
	public static String swapStringBytes(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = swapCharBytes(chars[i]);
		return new String(chars);
	}

	/**
	 * The unsigned value of a byte, 0 to 255.
	 */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * The low byte of a char.
	 */
	public static byte charToByte(char c) {
		return (byte) c;
	}

	/**
	 * One byte per char: the char's low byte (the program's "byte string" form).
	 */
	public static byte[] stringToCharBytes(String s) {
		if (s == null)
			return null;
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) s.charAt(i);
		return bytes;
	}

	/**
	 * The first length bytes, each as one char 0 to 255.
	 */
	public static String bytesToCharsPrefix(byte[] bytes, int length) {
		if (bytes == null)
			return "";
		length = Math.max(0, Math.min(length, bytes.length));
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = (char) (bytes[i] & 0xFF);
		return new String(chars);
	}

	/**
	 * Latin-1 (the "ANSI" files and bodies); a char it lacks becomes '?'.
	 */
	public static byte[] toLatin1Bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] toUtf8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The first length bytes as UTF-8, without a leading byte order mark.
	 */
	public static String decodeUtf8WithBom(byte[] bytes, int length) {
		if (bytes == null)
			return "";
		length = Math.max(0, Math.min(length, bytes.length));
		int start = 0;
		if (length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF)
			start = 3;
		return new String(bytes, start, length - start, StandardCharsets.UTF_8);
	}

	public static String decodeUtf8(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static int utf8ByteLength(String s) {
		return toUtf8Bytes(s).length;
	}

	/**
	 * Reads count UTF-8 characters (fewer at the end of the file, "" at its end) into result;
	 * false on a read error.
	 */
	public static boolean readUtf8Chars(RandomAccessFile file, StringHolder result, int count) {
		StringBuilder text = new StringBuilder();
		try {
			while (text.length() < count) {
				int b = file.read();
				if (b < 0)
					break;
				int extra = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
				byte[] sequence = new byte[extra + 1];
				sequence[0] = (byte) b;
				if (extra > 0 && file.read(sequence, 1, extra) < extra)
					break;
				text.append(new String(sequence, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			return false;
		}
		result.value = text.toString();
		return true;
	}

	/**
	 * UTF-7 (RFC 2152), which the JDK lacks: letters, digits, '(),-./:? and blanks go as they are,
	 * "+-" is a '+', and any other run of chars is "+" base64 of its UTF-16BE bytes "-".
	 */
	public static byte[] toUtf7Bytes(String s) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '+') {
				out.append("+-");
				i++;
			} else if (isUtf7Direct(c)) {
				out.append(c);
				i++;
			} else {
				int end = i;
				while (end < s.length() && !isUtf7Direct(s.charAt(end)) && s.charAt(end) != '+')
					end++;
				String encoded = Base64.encodeToString(s.substring(i, end).getBytes(StandardCharsets.UTF_16BE), Base64.NO_WRAP | Base64.NO_PADDING);
				out.append('+').append(encoded).append('-');
				i = end;
			}
		}
		return out.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public static boolean isUtf7Direct(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "'(),-./:? \t\r\n".indexOf(c) >= 0;
	}

	/**
	 * Decodes bytes in the named charset; "UTF-7" is decoded here, the JDK lacks it. A missing or
	 * unknown charset (a mail part without one) reads as Latin-1.
	 */
	public static String decodeBytesWithCharset(byte[] bytes, String charset) {
		if (charset == null || !charset.replace("-", "").equalsIgnoreCase("UTF7")) {
			try {
				return new String(bytes, Charset.forName(charset));
			} catch (Exception e) {
				return new String(bytes, StandardCharsets.ISO_8859_1);
			}
		}
		String s = new String(bytes, StandardCharsets.US_ASCII);
		String base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c != '+') {
				out.append(c);
				continue;
			}
			int end = i;
			while (end < s.length() && base64Chars.indexOf(s.charAt(end)) >= 0)
				end++;
			if (end == i)
				out.append('+');
			else
				out.append(new String(Base64.decode(s.substring(i, end), Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_16BE));
			i = (end < s.length() && s.charAt(end) == '-') ? end + 1 : end;
		}
		return out.toString();
	}

	public static byte[] stringToUtf16LeBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * length bytes from offset as UTF-16LE; a leading byte order mark stays, for the caller to read.
	 */
	public static String decodeUtf16LeRange(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_16LE);
	}

	/**
	 * Script UTF8TOSTRING: a byte string (one byte per char) holding UTF-8 as text.
	 */
	public static String roundTripUtf8Chars(String s) {
		return new String(stringToCharBytes(s), StandardCharsets.UTF_8);
	}

	/**
	 * Script STRINGTOUTF8: text as a byte string of its UTF-8 bytes.
	 */
	public static String utf8ToCharString(String s) {
		byte[] bytes = toUtf8Bytes(s);
		return bytesToCharsPrefix(bytes, bytes.length);
	}

	public static String roundTripUtf7Chars(String s) {
		return decodeBytesWithCharset(stringToCharBytes(s), "UTF-7");
	}

	public static String utf7ToCharString(String s) {
		byte[] bytes = toUtf7Bytes(s);
		return bytesToCharsPrefix(bytes, bytes.length);
	}

	public static String roundTripLatin1Chars(String s) {
		return new String(stringToCharBytes(s), StandardCharsets.ISO_8859_1);
	}

	public static String latin1ToCharString(String s) {
		byte[] bytes = toLatin1Bytes(s);
		return bytesToCharsPrefix(bytes, bytes.length);
	}

	/**
	 * Lowercase hex of the bytes, with separator between them (e.g. ":" for a MAC address).
	 */
	public static String bytesToHex(byte[] bytes, String separator) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				hex.append(separator);
			hex.append(String.format("%02x", bytes[i] & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Lowercase hex of the first count bytes.
	 */
	public static String leadingBytesToHex(byte[] bytes, int count) {
		byte[] head = new byte[Math.min(count, bytes.length)];
		System.arraycopy(bytes, 0, head, 0, head.length);
		return bytesToHex(head, "");
	}

	/**
	 * Two hex digits per byte, either case; a bad digit counts as 0 and an odd last digit is
	 * dropped.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			bytes[i] = (byte) ((Math.max(high, 0) << 4) | Math.max(low, 0));
		}
		return bytes;
	}

	public static String formatHex(String hex) {
		return hex.toUpperCase();
	}

	/**
	 * Script STRINGTOHEX: two uppercase hex digits per char (its low byte).
	 */
	public static String textToHex(String s) {
		return bytesToHex(stringToCharBytes(s), "").toUpperCase();
	}

	/**
	 * Script HEXTOSTRING: two hex digits per char, or four with wide.
	 */
	public static String hexToText(String hex, boolean wide) {
		int digits = wide ? 4 : 2;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + digits <= hex.length(); i += digits)
			text.append((char) parseHexLong(hex.substring(i, i + digits)));
		return text.toString();
	}

	/**
	 * The hex of count chars of text from position (one byte per char).
	 */
	public static String hexSlice(String text, int position, int count) {
		int end = Math.min(text.length(), position + count);
		return textToHex(text.substring(Math.min(position, end), end));
	}

	public static String longToHexString(long value) {
		return Long.toHexString(value).toUpperCase();
	}

	/**
	 * Hex digits to a number; 0 when the text is not hex.
	 */
	public static long parseHexLong(String hex) {
		try {
			return Long.parseUnsignedLong(hex.trim(), 16);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Binary digits to a number; 0 when the text is not binary.
	 */
	public static long parseBinaryLong(String bits) {
		try {
			return Long.parseUnsignedLong(bits.trim(), 2);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String toBinaryString(long value) {
		return Long.toBinaryString(value);
	}

	public static String binaryToHex(String bits) {
		return longToHexString(parseBinaryLong(bits));
	}

	public static String hexToBinaryString(String hex) {
		return toBinaryString(parseHexLong(hex));
	}

	/**
	 * Position of the first whatLength bytes of what in the first length bytes of buffer, or -1.
	 */
	public static int indexOfBytes(byte[] buffer, int length, byte[] what, int whatLength) {
		for (int i = 0; i + whatLength <= length; i++) {
			int j = 0;
			while (j < whatLength && buffer[i + j] == what[j])
				j++;
			if (j == whatLength)
				return i;
		}
		return -1;
	}

	/**
	 * Position of text (from textStart) in buffer between from and end, or -1.
	 */
	public static int indexOf(char[] buffer, int from, int end, String text, int textStart) {
		int length = text.length() - textStart;
		for (int i = from; i + length <= end; i++)
			if (regionMatches(buffer, i, end, text, textStart, length))
				return i;
		return -1;
	}

	/**
	 * True when length chars of buffer at offset (before end) equal those of text at textStart.
	 */
	public static boolean regionMatches(char[] buffer, int offset, int end, String text, int textStart, int length) {
		if (offset < 0 || offset + length > end || textStart + length > text.length())
			return false;
		for (int i = 0; i < length; i++)
			if (buffer[offset + i] != text.charAt(textStart + i))
				return false;
		return true;
	}

	/**
	 * The buffer, grown (contents kept, size in capacity) so that index needed is inside it.
	 */
	public static char[] ensureCapacity(char[] buffer, IntHolder capacity, int needed) {
		if (buffer != null && needed < buffer.length)
			return buffer;
		char[] larger = new char[Math.max(needed + 1, (buffer == null ? 0 : buffer.length) * 2)];
		if (buffer != null)
			System.arraycopy(buffer, 0, larger, 0, buffer.length);
		capacity.value = larger.length;
		return larger;
	}

	/**
	 * The low bytes of the first count chars of s into target at position.
	 */
	public static void copyStringBytes(String s, int count, byte[] target, int position) {
		for (int i = 0; i < count && i < s.length(); i++)
			target[position + i] = (byte) s.charAt(i);
	}

	// ---- Checksums ---------------------------------------------------------------------------

	public static String crc32Hex(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return String.format("%08x", crc.getValue());
	}

	public static String md5Hex(byte[] data, int length) {
		return digestHex("MD5", data, length);
	}

	public static String sha256Hex(byte[] data, int length) {
		return digestHex("SHA-256", data, length);
	}

	public static String digestHex(String algorithm, byte[] data, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data, 0, length);
			return bytesToHex(digest.digest(), "");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * HMAC-SHA256 of the data with the key's UTF-8 bytes.
	 */
	public static String hmacSha256Hex(byte[] data, int length, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.length() == 0 ? new byte[1] : toUtf8Bytes(key), "HmacSHA256"));
			mac.update(data, 0, length);
			return bytesToHex(mac.doFinal(), "");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * PBKDF2 with HMAC-SHA256 (RFC 8018) of the data as password, the salt's UTF-8 bytes and
	 * the iterations: a 32-byte key as hex (an AES-256 key for SoapTransportClient).
	 */
	public static String cipherChecksumHex(byte[] data, int length, String salt, int iterations) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] password = new byte[length];
			System.arraycopy(data, 0, password, 0, length);
			mac.init(new SecretKeySpec(length == 0 ? new byte[1] : password, "HmacSHA256"));
			mac.update(toUtf8Bytes(salt));
			mac.update(new byte[] { 0, 0, 0, 1 });
			byte[] u = mac.doFinal();
			byte[] key = u.clone();
			for (int i = 1; i < iterations; i++) {
				u = mac.doFinal(u);
				for (int j = 0; j < key.length; j++)
					key[j] ^= u[j];
			}
			return bytesToHex(key, "");
		} catch (Exception e) {
			return "";
		}
	}

	public static String crc32OfFile(String path) {
		IntHolder length = new IntHolder(0);
		byte[] data = readFileBytes(path, length);
		return data == null ? "" : crc32Hex(data, length.value);
	}

	public static String md5OfFile(String path) {
		IntHolder length = new IntHolder(0);
		byte[] data = readFileBytes(path, length);
		return data == null ? "" : md5Hex(data, length.value);
	}

	public static String sha256OfFile(String path) {
		IntHolder length = new IntHolder(0);
		byte[] data = readFileBytes(path, length);
		return data == null ? "" : sha256Hex(data, length.value);
	}

	public static String hmacSha256OfFile(String path, String key) {
		IntHolder length = new IntHolder(0);
		byte[] data = readFileBytes(path, length);
		return data == null ? "" : hmacSha256Hex(data, length.value, key);
	}

	public static String cipherFileChecksumHex(String path, String salt, int iterations) {
		IntHolder length = new IntHolder(0);
		byte[] data = readFileBytes(path, length);
		return data == null ? "" : cipherChecksumHex(data, length.value, salt, iterations);
	}

	// ---- Encryption ---------------------------------------------------------------------------

	/**
	 * Encrypts text (its UTF-8 bytes) with encryptBlock; the result is Base64 text, or hex when
	 * base64 is false.
	 */
	public static String encryptText(String text, String key, boolean base64) {
		byte[] data = toUtf8Bytes(text);
		ByteArrayHolder result = new ByteArrayHolder(null);
		IntHolder length = new IntHolder(0);
		encryptBlock(key, data, data.length, result, length, false, true);
		return base64 ? Base64.encodeToString(result.bytes, Base64.NO_WRAP) : bytesToHex(result.bytes, "");
	}

	/**
	 * Reverses encryptText with the same key; "" for "" and when the text was not encrypted with
	 * that key.
	 */
	public static String decryptText(String text, String key, boolean base64) {
		if (text == null || text.equals(""))
			return "";
		byte[] data;
		try {
			data = base64 ? Base64.decode(text, Base64.NO_WRAP) : hexToBytes(text);
		} catch (Exception e) {
			return "";
		}
		ByteArrayHolder result = new ByteArrayHolder(null);
		IntHolder length = new IntHolder(0);
		decryptBlock(key, data, data.length, result, length, false, true);
		return decodeUtf8WithBom(result.bytes, length.value);
	}

	/**
	 * The first length bytes, deflated when compress is set, then with encrypt AES-256 in GCM
	 * mode (JDK "AES/GCM/NoPadding"; key = SHA-256 of the key text's UTF-8 bytes): a random
	 * 12-byte IV, then the cipher text with its 16-byte tag.
	 */
	public static void encryptBlock(String key, byte[] data, int length, ByteArrayHolder result, IntHolder resultLength, boolean compress, boolean encrypt) {
		byte[] out = new byte[length];
		System.arraycopy(data, 0, out, 0, length);
		try {
			if (compress) {
				Deflater deflater = new Deflater();
				deflater.setInput(out);
				deflater.finish();
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				while (!deflater.finished())
					packed.write(buffer, 0, deflater.deflate(buffer));
				deflater.end();
				out = packed.toByteArray();
			}
			if (encrypt) {
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, cipherKey(key), new GCMParameterSpec(128, iv));
				byte[] sealed = cipher.doFinal(out);
				out = new byte[iv.length + sealed.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			}
		} catch (Exception e) {
			out = new byte[0];
		}
		result.bytes = out;
		resultLength.value = out.length;
	}

	/**
	 * Reverses encryptBlock with the same key and flags; a wrong key or damaged data gives 0
	 * bytes.
	 */
	public static void decryptBlock(String key, byte[] data, int length, ByteArrayHolder result, IntHolder resultLength, boolean compress, boolean encrypt) {
		byte[] out = new byte[length];
		System.arraycopy(data, 0, out, 0, length);
		try {
			if (encrypt) {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, cipherKey(key), new GCMParameterSpec(128, out, 0, 12));
				out = cipher.doFinal(out, 12, out.length - 12);
			}
			if (compress) {
				Inflater inflater = new Inflater();
				inflater.setInput(out);
				ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				while (!inflater.finished()) {
					int n = inflater.inflate(buffer);
					if (n == 0 && inflater.needsInput())
						throw new Exception("Truncated data");
					unpacked.write(buffer, 0, n);
				}
				inflater.end();
				out = unpacked.toByteArray();
			}
		} catch (Exception e) {
			out = new byte[0];
		}
		result.bytes = out;
		resultLength.value = out.length;
	}

	public static SecretKeySpec cipherKey(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(toUtf8Bytes(key == null ? "" : key)), "AES");
	}

	/**
	 * This device's id (Android's ANDROID_ID) with the version, e.g. "3.0.0-9774d56d682e549c";
	 * "" while there is no activity or id yet.
	 */
	public static String buildDeviceId(String version) {
		Activity activity = CDadosCarregados.m_androidMainActivity;
		if (activity == null)
			return "";
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.equals(""))
			return "";
		return version + "-" + id;
	}

	// ---- UI and threads -------------------------------------------------------------------------

	/**
	 * An OK box with the message, on the main thread (a toast when the context is no activity).
	 */
	public static void showSimpleMessage(final String message, final Context context) {
		if (context == null)
			return;
		runOnHandlerAndWait(false, new Handler(Looper.getMainLooper()), new Refreshable() {
			public void refresh() {
				if (context instanceof Activity)
					new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
				else
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * An OK box shown through the handler; a worker thread waits until it is closed. Without an
	 * activity (a background transfer) the message is a toast and nobody waits.
	 */
	public static void showMessageOnHandler(final String title, final String message, final Context context, Handler handler) {
		final CountDownLatch closed = new CountDownLatch(1);
		runOnHandlerAndWait(false, handler, new Refreshable() {
			public void refresh() {
				if (!(context instanceof Activity)) {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					closed.countDown();
					return;
				}
				new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closed.countDown();
						}
					}).show();
			}
		});
		awaitOffHandler(closed, handler);
	}

	/**
	 * A Yes/No box shown through the handler; the worker thread waits for the answer, 1 for Yes
	 * and 0 for No.
	 */
	public static void confirmYesNoBlocking(final String title, final String message, final Context context, Handler handler, final IntHolder answer) {
		final CountDownLatch closed = new CountDownLatch(1);
		runOnHandlerAndWait(false, handler, new Refreshable() {
			public void refresh() {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answer.value = (which == DialogInterface.BUTTON_POSITIVE) ? 1 : 0;
						closed.countDown();
					}
				};
				new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
					.setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
			}
		});
		awaitOffHandler(closed, handler);
	}

	/**
	 * Waits for the latch unless this is the handler's own thread, which must not block.
	 */
	public static void awaitOffHandler(CountDownLatch latch, Handler handler) {
		if (handler.getLooper() == Looper.myLooper())
			return;
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the task on the handler's thread. With wait the caller waits until it has run (at
	 * once on the handler's own thread); without, the task is posted and runs later.
	 */
	public static void runOnHandlerAndWait(boolean wait, Handler handler, final Refreshable task) {
		if (!wait) {
			handler.post(new Runnable() {
				public void run() {
					task.refresh();
				}
			});
			return;
		}
		if (handler.getLooper() == Looper.myLooper()) {
			task.refresh();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		handler.post(new Runnable() {
			public void run() {
				try {
					task.refresh();
				} finally {
					done.countDown();
				}
			}
		});
		awaitOffHandler(done, handler);
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Lets other threads (the UI thread drawing a progress bar) run during a long loop; Android
	 * has no call that runs queued messages from inside one.
	 */
	public static void processEvents(Activity activity) {
		Thread.yield();
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public static String exceptionText(Throwable e) {
		if (e == null)
			return "";
		String message = e.getMessage();
		return (message == null || message.equals("")) ? e.getClass().getName() : message;
	}

	/**
	 * Counts as user activity, so the screen does not dim or lock during a long transfer.
	 */
	@SuppressWarnings("deprecation")
	public static void resetIdleTimer(Context context) {
		if (context == null)
			return;
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "KClient:idle");
			lock.acquire(1000);
			lock.release();
		} catch (Exception e) {
		}
	}

	// ---- Device -------------------------------------------------------------------------------

	/**
	 * Asks the power manager to restart the device; only system apps may, elsewhere nothing
	 * happens.
	 */
	public static void rebootDevice(Context context) {
		try {
			((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Screen off now (PowerManager.goToSleep, a system-only call; nothing happens elsewhere).
	 */
	public static void probePowerManagerA(Context context) {
		callPowerManager(context, "goToSleep");
	}

	/**
	 * Screen on now (PowerManager.wakeUp, system-only).
	 */
	public static void probePowerManagerB(Context context) {
		callPowerManager(context, "wakeUp");
	}

	/**
	 * User activity now (PowerManager.userActivity, system-only), restarting the screen timeout.
	 */
	public static void probePowerManagerC(Context context) {
		callPowerManager(context, "userActivity");
	}

	/**
	 * Calls the power manager's hidden method(long uptime) (and userActivity(long, boolean)).
	 */
	public static void callPowerManager(Context context, String method) {
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			long now = android.os.SystemClock.uptimeMillis();
			if (method.equals("userActivity"))
				pm.getClass().getMethod(method, long.class, boolean.class).invoke(pm, now, false);
			else
				pm.getClass().getMethod(method, long.class).invoke(pm, now);
		} catch (Throwable e) {
		}
	}

	/**
	 * Keeps the form's screen on while it is shown.
	 */
	public static void reserveContext(final Activity form) {
		form.runOnUiThread(new Runnable() {
			public void run() {
				form.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Redraws the whole form.
	 */
	public static void refreshForm(Activity form) {
		form.getWindow().getDecorView().postInvalidate();
	}

	/**
	 * An RFCOMM socket connected to the device with the service uuid; null with the reason in
	 * error when there is no adapter or device or the connection fails.
	 */
	public static BluetoothSocket connectBluetoothSocket(BluetoothAdapter adapter, BluetoothDevice device, UUID uuid, StringHolder error) {
		if (adapter == null || device == null) {
			error.value = "Bluetooth is not available!";
			return null;
		}
		BluetoothSocket socket = null;
		try {
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(uuid);
			socket.connect();
			return socket;
		} catch (Exception e) {
			error.value = exceptionText(e);
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e2) {
			}
			return null;
		}
	}

	/**
	 * The device file of serial port number port: the first of /dev/ttyS, ttyMT, ttyHSL,
	 * ttyMSM and ttyUSB with that number that exists, "" when none does.
	 */
	public static String findSerialPortName(int port) {
		String[] prefixes = { "/dev/ttyS", "/dev/ttyMT", "/dev/ttyHSL", "/dev/ttyMSM", "/dev/ttyUSB" };
		for (String prefix : prefixes)
			if (new File(prefix + port).exists())
				return prefix + port;
		return "";
	}

	/**
	 * Lists installed project folders that lost their .KPR (in badProjects) and connection
	 * profiles of the project without a database or server name (in badConfigs), one per line.
	 */
	public static void checkIntegrity(StringHolder badProjects, StringHolder badConfigs) {
		badProjects.value = "";
		badConfigs.value = "";
		File[] folders = new File(toForwardSlashes(CDadosCarregados.dataFolder)).listFiles();
		if (folders != null) {
			for (File f : folders) {
				String name = f.getName();
				boolean project = new File(f, name + ".KPT").exists() || new File(f, name + ".KIZ").exists() || new File(f, name + ".KIU").exists();
				if (f.isDirectory() && project && !new File(f, name + ".KPR").exists())
					badProjects.value += "Project " + name + ": project database not found!\r\n";
			}
		}
		SqliteResultSet q = new SqliteResultSet(CDadosCarregados.mainDb);
		if (q.executeSql("Select ODBIDP From MFODB Where Coalesce(ODBODB,'')=''")) {
			for (q.moveFirst(); !q.isAtEnd(); q.moveNext())
				badConfigs.value += "Database profile " + q.getString(0) + ": no database or server name!\r\n";
		}
		q.freeResults();
	}

	// ---- Fonts, colors and bitmaps ------------------------------------------------------------

	/**
	 * The font family with the style of a font properties code: 1, 4, 5 and 6 are bold; 3, 4, 6
	 * and 7 italic (2, 5, 6 and 7 underline, which a Typeface cannot hold).
	 */
	public static Typeface createTypeface(String fontName, int properties) {
		int style = Typeface.NORMAL;
		if (properties == 1 || properties == 4 || properties == 5 || properties == 6)
			style |= Typeface.BOLD;
		if (properties == 3 || properties == 4 || properties == 6 || properties == 7)
			style |= Typeface.ITALIC;
		String name = fontName == null ? "" : fontName.toLowerCase();
		if (name.indexOf("courier") >= 0 || name.indexOf("mono") >= 0 || name.indexOf("console") >= 0)
			return Typeface.create(Typeface.MONOSPACE, style);
		if (name.indexOf("times") >= 0 || name.indexOf("serif") == 0 || name.indexOf("georgia") >= 0)
			return Typeface.create(Typeface.SERIF, style);
		return Typeface.create(Typeface.SANS_SERIF, style);
	}

	/**
	 * Font, size (design units, scaled by the form) and properties code (see createTypeface) of a
	 * control's text.
	 */
	public static void applyTextStyle(CMyFormDlg form, TextView view, String fontName, int fontSize, int properties) {
		view.setTypeface(createTypeface(fontName, properties));
		view.setTextSize(CDadosCarregados.bufferOffset, form.scaleFontSize(fontSize));
		if (properties == 2 || properties == 5 || properties == 6 || properties == 7)
			view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}

	public static int pointsToPixels(int points, int dpi) {
		return points * dpi / 72;
	}

	public static double inchesToMillimeters(double inches) {
		return inches * 25.4;
	}

	public static double millimetersToInches(double millimeters) {
		return millimeters / 25.4;
	}

	/**
	 * A color as the program writes it: three digits per channel, "RRRGGGBBB" (opaque) or
	 * "AAARRRGGGBBB"; a negative value is transparent.
	 */
	public static int parseArgbColor(String color) {
		String digits = color == null ? "" : color.trim();
		if (digits.startsWith("-"))
			return Color.TRANSPARENT;
		if (digits.length() < 9)
			digits = "000000000".substring(digits.length()) + digits;
		int alpha = 255;
		if (digits.length() >= 12) {
			alpha = channel(digits, 0);
			digits = digits.substring(3);
		}
		return Color.argb(alpha, channel(digits, 0), channel(digits, 3), channel(digits, 6));
	}

	public static int channel(String digits, int start) {
		try {
			return Math.min(255, Integer.parseInt(digits.substring(start, start + 3)));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Color number index of a fixed palette, skipping the background color.
	 */
	public static int autoColor(int index, int background) {
		int[] palette = { 0xFF3366CC, 0xFFDC3912, 0xFFFF9900, 0xFF109618, 0xFF990099, 0xFF0099C6,
				0xFFDD4477, 0xFF66AA00, 0xFFB82E2E, 0xFF316395, 0xFF994499, 0xFF22AA99 };
		int color = palette[Math.abs(index) % palette.length];
		if ((color | 0xFF000000) == (background | 0xFF000000))
			color = palette[(Math.abs(index) + 1) % palette.length];
		return color;
	}

	/**
	 * The bitmap turned upright as the EXIF orientation of its file says.
	 */
	public static Bitmap rotateBitmapByExif(Bitmap bitmap, String path) {
		int degrees;
		try {
			int orientation = new ExifInterface(toForwardSlashes(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (Exception e) {
			return bitmap;
		}
		if (bitmap == null || degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * True for a pixel darker than mid grey (luminance), transparent pixels counting as white.
	 */
	public static boolean IsDarkPixel(int pixel) {
		if (Color.alpha(pixel) < 128)
			return false;
		return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000 < 128;
	}

	/**
	 * A Windows BMP: 24-bit, or 1-bit (palette black, white) with monochrome; invert swaps black
	 * and white of a monochrome file.
	 */
	public static void saveBitmapAsBmp(Bitmap bitmap, String path, boolean monochrome, boolean invert) throws Exception {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int rowSize = monochrome ? ((width + 31) / 32) * 4 : ((width * 3 + 3) / 4) * 4;
		int offset = 54 + (monochrome ? 8 : 0);
		byte[] file = new byte[offset + rowSize * height];
		file[0] = 'B';
		file[1] = 'M';
		putInt(file, 2, file.length);
		putInt(file, 10, offset);
		putInt(file, 14, 40);
		putInt(file, 18, width);
		putInt(file, 22, height);
		file[26] = 1;
		file[28] = (byte) (monochrome ? 1 : 24);
		putInt(file, 34, rowSize * height);
		putInt(file, 38, 2835);
		putInt(file, 42, 2835);
		if (monochrome) {
			putInt(file, 46, 2);
			putInt(file, 58, 0xFFFFFF);
		}
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			int row = offset + (height - 1 - y) * rowSize;
			for (int x = 0; x < width; x++) {
				if (monochrome) {
					if (IsDarkPixel(pixels[x]) == invert)
						file[row + x / 8] |= (byte) (0x80 >> (x % 8));
				} else {
					file[row + x * 3] = (byte) Color.blue(pixels[x]);
					file[row + x * 3 + 1] = (byte) Color.green(pixels[x]);
					file[row + x * 3 + 2] = (byte) Color.red(pixels[x]);
				}
			}
		}
		writeFile(path, file);
	}

	public static void putInt(byte[] buffer, int position, int value) {
		for (int i = 0; i < 4; i++)
			buffer[position + i] = (byte) (value >> (8 * i));
	}

	public static void writeFile(String path, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(toForwardSlashes(path));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * A monochrome PCX (version 5, one 1-bit plane, run-length coded, 1 = white), the form the
	 * printer code reads back.
	 */
	public static void saveBitmapAsPcx(Bitmap bitmap, String path) throws Exception {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int bytesPerLine = ((width + 15) / 16) * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[128];
		header[0] = 10;
		header[1] = 5;
		header[2] = 1;
		header[3] = 1;
		header[8] = (byte) (width - 1);
		header[9] = (byte) ((width - 1) >> 8);
		header[10] = (byte) (height - 1);
		header[11] = (byte) ((height - 1) >> 8);
		header[12] = (byte) 200;
		header[14] = (byte) 200;
		header[19] = header[20] = header[21] = (byte) 0xFF;
		header[65] = 1;
		header[66] = (byte) bytesPerLine;
		header[67] = (byte) (bytesPerLine >> 8);
		header[68] = 1;
		out.write(header);
		int[] pixels = new int[width];
		byte[] line = new byte[bytesPerLine];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			java.util.Arrays.fill(line, (byte) 0xFF);
			for (int x = 0; x < width; x++)
				if (IsDarkPixel(pixels[x]))
					line[x / 8] &= (byte) ~(0x80 >> (x % 8));
			for (int i = 0; i < bytesPerLine; ) {
				int run = 1;
				while (i + run < bytesPerLine && run < 63 && line[i + run] == line[i])
					run++;
				if (run > 1 || (line[i] & 0xC0) == 0xC0)
					out.write(0xC0 | run);
				out.write(line[i]);
				i += run;
			}
		}
		writeFile(path, out.toByteArray());
	}

	/**
	 * Saves by format code: 1 BMP (monochrome, invert as saveBitmapAsBmp), 2 JPEG, 4 PCX, 5 PNG.
	 */
	public static void saveBitmapByFormat(Bitmap bitmap, int format, boolean monochrome, String path, boolean invert) throws Exception {
		if (format == 1) {
			saveBitmapAsBmp(bitmap, path, monochrome, invert);
		} else if (format == 4) {
			saveBitmapAsPcx(bitmap, path);
		} else if (format == 2 || format == 5) {
			FileOutputStream out = new FileOutputStream(toForwardSlashes(path));
			try {
				bitmap.compress(format == 2 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} else {
			throw new Exception("Unsupported image format!");
		}
	}

	// ---- Data helpers ---------------------------------------------------------------------------

	/**
	 * The value (TERVAL) of a parameter (TERPAR) of the main table MFTER; "" when absent. A failed
	 * read sets error (when given).
	 */
	public static String readMainTableValue(SqliteResultSet query, String key, BooleanFlag error) {
		return readTableValue(query, key, "", error);
	}

	/**
	 * readMainTableValue on the MFTER of the attached project prefix ("name." or "").
	 */
	public static String readTableValue(SqliteResultSet query, String key, String prefix, BooleanFlag error) {
		if (!query.executeSql("Select TERVAL From " + prefix + "MFTER Where TERPAR=?", new String[] { key })) {
			if (error != null)
				error.enabled = true;
			return "";
		}
		query.moveFirst();
		String value = query.isAtEnd() ? "" : query.getString(0);
		query.freeResults();
		return value;
	}

	/**
	 * Stores a parameter of MFTER, adding its row when missing. With transaction it runs in its
	 * own savepoint (which nests in the exclusive transaction of a project database); without,
	 * inside the caller's transaction.
	 */
	public static boolean saveMainTableValue(SqliteResultSet query, String key, String value, boolean transaction) {
		if (transaction && !query.beginTransaction("K_INTERNAL_SaveMainTableValue"))
			return false;
		boolean ok = query.executeSql("Insert Or Ignore Into MFTER (TERPAR, TERSYN) Values(?, 'N')", new String[] { key })
			&& query.executeSql("Update MFTER Set TERVAL=? Where TERPAR=?", new String[] { value, key });
		if (!transaction)
			return ok;
		if (!ok) {
			query.rollbackTransaction("K_INTERNAL_SaveMainTableValue");
			return false;
		}
		return query.commitTransaction("K_INTERNAL_SaveMainTableValue");
	}

	/**
	 * Runs sql on database profile dbProfile of the project prefix into the block: its cursor in
	 * payload (a local SqliteResultSet or the server's rows), rows in width, columns in height,
	 * current row in scale (-1 before moveFirst). "" on success, else the error.
	 */
	public static String executeQuery(ArgEntry block, int dbProfile, String sql, String prefix) {
		if (block.payload != null) {
			if (!block.visible)
				((SqliteResultSet) block.payload).freeResults();
			block.payload = null;
		}
		DatabaseConnection db = new DatabaseConnection();
		if (!db.loadConfigByTable(prefix, String.valueOf(dbProfile), "", true))
			return db.errorMessage;
		if (!db.execute(sql)) {
			String error = db.errorMessage;
			db.close();
			return error;
		}
		block.visible = !db.local;
		if (db.getRowCount() > 0)
			block.payload = db.getCursor();
		block.width = db.getRowCount();
		block.height = db.getColumnCount();
		block.scale = -1;
		db.localQuery = null;
		db.close();
		return "";
	}

	/**
	 * To the block's first row; enabled is its end-of-data flag.
	 */
	public static void moveFirst(ArgEntry block) {
		block.scale = 0;
		block.enabled = block.payload == null || block.width <= 0;
		if (block.payload instanceof SqliteResultSet)
			((SqliteResultSet) block.payload).moveFirst();
	}

	public static void moveNext(ArgEntry block) {
		block.scale++;
		block.enabled = block.payload == null || block.scale >= block.width;
		if (block.payload instanceof SqliteResultSet)
			((SqliteResultSet) block.payload).moveNext();
	}

	/**
	 * Column column (0-based) of the block's current row; "" outside the rows.
	 */
	public static String getCell(ArgEntry block, int column) {
		if (block == null || block.payload == null || block.scale < 0 || block.scale >= block.width)
			return "";
		if (block.payload instanceof String[]) {
			String[] fields = ((String[]) block.payload)[block.scale].split("\u0005", -1);
			return column >= 0 && column < fields.length ? fields[column] : "";
		}
		return ((SqliteResultSet) block.payload).getString(column);
	}

	/**
	 * Pushes a value on a stack kept in a StringHolder (values separated by ';').
	 */
	public static void appendField(StringHolder stack, String value) {
		stack.value = stack.value.equals("") ? value : stack.value + ";" + value;
	}

	/**
	 * Pops the last value pushed into value; an empty stack leaves value as it is.
	 */
	public static void popLastField(StringHolder stack, StringHolder value) {
		if (stack.value.equals(""))
			return;
		int pos = stack.value.lastIndexOf(';');
		value.value = stack.value.substring(pos + 1);
		stack.value = pos < 0 ? "" : stack.value.substring(0, pos);
	}

	// ---- XML --------------------------------------------------------------------------------------

	/**
	 * The XML text from its first '<' (no byte order mark or leading junk) to its last '>'.
	 */
	public static String normalizeXml(String xml) {
		int start = xml.indexOf('<');
		int end = xml.lastIndexOf('>');
		return (start < 0 || end < start) ? xml.trim() : xml.substring(start, end + 1);
	}

	/**
	 * Parses XML text; whitespace between elements is dropped, so child nodes are the elements
	 * and texts that matter. null with the parser's message in error when it is not XML.
	 */
	public static Document parseXmlDocument(String xml, StringHolder error) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			dropBlankText(document.getDocumentElement());
			return document;
		} catch (Exception e) {
			error.value = "Error loading XML structure!\r\n" + exceptionText(e);
			return null;
		}
	}

	public static void dropBlankText(Node node) {
		if (node == null)
			return;
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().equals("")
					&& (child.getPreviousSibling() != null || next != null))
				node.removeChild(child);
			else
				dropBlankText(child);
			child = next;
		}
	}

	public static String elementText(Element element) {
		return element.getTextContent();
	}

	/**
	 * The element as XML text, without an XML declaration.
	 */
	public static String elementToString(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The tag name; with localName the part after a namespace prefix ("soap:Envelope" gives
	 * "Envelope").
	 */
	public static String elementTagName(Element element, boolean localName) {
		String name = element.getTagName();
		return localName ? name.substring(name.indexOf(':') + 1) : name;
	}

	public static String attributeName(Attr attribute) {
		return attribute.getName();
	}

	public static String attributeValue(Attr attribute) {
		return attribute.getValue();
	}

	/**
	 * The element's attribute of that name (ignoring case), or null.
	 */
	public static Attr findAttribute(Element element, String name) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			if (((Attr) attributes.item(i)).getName().equalsIgnoreCase(name))
				return (Attr) attributes.item(i);
		return null;
	}

	public static int childElementCount(Element element) {
		int count = 0;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				count++;
		return count;
	}

	public static Element firstChildElement(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	/**
	 * True when the element is called name, with or without its namespace prefix.
	 */
	public static boolean elementNameMatches(Element element, String name, boolean caseSensitive) {
		String full = element.getTagName();
		String local = elementTagName(element, true);
		if (caseSensitive)
			return full.equals(name) || local.equals(name);
		return full.equalsIgnoreCase(name) || local.equalsIgnoreCase(name);
	}

	/**
	 * The index-th (0-based) child element called name, among all descendants (document order)
	 * with subElements; null when there is none.
	 */
	public static Element findChildElement(Element parent, int index, String name, boolean caseSensitive, boolean subElements) {
		IntHolder remaining = new IntHolder(index);
		return findElement(parent, remaining, name, caseSensitive, subElements);
	}

	public static Element findElement(Element parent, IntHolder remaining, String name, boolean caseSensitive, boolean subElements) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (elementNameMatches((Element) n, name, caseSensitive) && remaining.value-- == 0)
				return (Element) n;
			if (subElements) {
				Element found = findElement((Element) n, remaining, name, caseSensitive, true);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The index-th (0-based, document order) element at path below root, path steps separated by
	 * '/' (or '\'); depth gets the depth reached and segments the number of steps.
	 */
	public static Element findElementByPath(Element root, int index, String path, boolean caseSensitive, boolean subElements, IntHolder depth, IntHolder segments) {
		String[] steps = toForwardSlashes(path).replace('\u0004', '/').split("/");
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (String step : steps)
			if (!step.equals(""))
				names.add(step);
		segments.value = names.size();
		depth.value = 0;
		return findByPath(root, names, 0, new IntHolder(index), caseSensitive, subElements, depth);
	}

	public static Element findByPath(Element parent, java.util.List<String> names, int level, IntHolder remaining, boolean caseSensitive, boolean subElements, IntHolder depth) {
		if (level == names.size())
			return remaining.value-- == 0 ? parent : null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !elementNameMatches((Element) n, names.get(level), caseSensitive))
				continue;
			depth.value = Math.max(depth.value, level + 1);
			Element found = findByPath((Element) n, names, level + 1, remaining, caseSensitive, subElements, depth);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The element with its attributes as XML text around content, already XML text.
	 */
	public static String replaceElementContent(Element element, String content) {
		StringBuilder xml = new StringBuilder("<").append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			xml.append(' ').append(a.getName()).append("=\"").append(a.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		}
		return xml.append('>').append(content).append("</").append(element.getTagName()).append('>').toString();
	}

	// ---- JSON -------------------------------------------------------------------------------------

	/**
	 * A JSON value as text with its type: 0 null, 1 string, 2 number, 3 object, 4 array, 5
	 * boolean. Strings come without quotes, objects and arrays as JSON text.
	 */
	public static String jsonToString(Object value, IntHolder type) {
		if (value == null || value == JSONObject.NULL) {
			type.value = 0;
			return "";
		}
		if (value instanceof String)
			type.value = 1;
		else if (value instanceof Number)
			type.value = 2;
		else if (value instanceof JSONObject)
			type.value = 3;
		else if (value instanceof JSONArray)
			type.value = 4;
		else if (value instanceof Boolean)
			type.value = 5;
		return value.toString();
	}

	/**
	 * A child of a JSON object or array, null when missing. With position 0 it is found by name
	 * (ignoring case; trimmed when trim is set) or, in an array, by the name as an index; a
	 * position above 0 takes that child (key order of an object).
	 */
	public static Object findJsonChild(Object parent, int position, String name, boolean trim) {
		if (parent instanceof JSONArray) {
			JSONArray array = (JSONArray) parent;
			int index = position;
			if (position == 0) {
				try {
					index = Integer.parseInt(name.trim());
				} catch (Exception e) {
					return null;
				}
			}
			return index >= 0 && index < array.length() ? array.opt(index) : null;
		}
		if (!(parent instanceof JSONObject))
			return null;
		JSONObject object = (JSONObject) parent;
		String wanted = trim ? name.trim() : name;
		int i = 0;
		for (Iterator<String> keys = object.keys(); keys.hasNext(); i++) {
			String key = keys.next();
			if (position > 0 ? i == position : (trim ? key.trim() : key).equalsIgnoreCase(wanted))
				return object.opt(key);
		}
		return null;
	}
}
