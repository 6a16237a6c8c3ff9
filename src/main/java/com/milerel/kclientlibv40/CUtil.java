package com.milerel.kclientlibv40;

import android.os.SystemClock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
}
