/*
 * Parses date text and shifts or bounds dates. parse tries PARSE_PATTERNS in order with a fresh
 * strict format each time and takes the first that consumes the whole trimmed text;
 * getDateByString instead uses the per-thread date formatter. The other helpers each load the date
 * into a new Calendar in the JVM's default time zone, so the Date passed in is never changed.
 */
package quararix.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtil {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance of the local
	 * date-time format, e.g. "2017-05-01 13:05:00".
	 */
	public static final ThreadLocal<DateFormat> DATE_TIME_FORMAT_LOCAL = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	/**
	 * Date only, e.g. "2012-3-21" or "2012-03-21".
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT_LOCAL = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/**
	 * Forms accepted by parse. The compact digit forms are those of build times, e.g.
	 * "20230512" or "202305121030".
	 */
	private static final String[] PARSE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMdd" };

	private DateUtil() {
	}

	/**
	 * 将字符串解析为日期；整个字符串必须符合PARSE_PATTERNS中的某一格式，否则抛出ParseException
	 */
	public static Date parse(String text) throws ParseException {
		if (text != null) {
			String value = text.trim();
			for (String pattern : PARSE_PATTERNS) {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				// Strict parsing rejects out-of-range fields, so "2023-02-30" fails instead of
				// rolling over to March 2.
				format.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(value, pos);
				// The index check rejects partial matches: "2023-05-12x" parses under "yyyy-MM-dd"
				// but stops at index 10 of 11.
				if (date != null && pos.getIndex() == value.length()) {
					return date;
				}
			}
		}
		// Null text also ends here.
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}

	/**
	 * 将yyyy-MM-dd格式的字符串解析为当天零点的日期
	 */
	public static Date getDateByString(String value) throws ParseException {
		// Unlike parse, this formatter stays lenient and ignores trailing text, so "2012-13-01"
		// gives 2013-01-01.
		return DATE_FORMAT_LOCAL.get().parse(value);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * 当天的开始时间 00:00:00.000
	 */
	public static Date getDateBegin(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 当天的结束时间 23:59:59.999
	 */
	public static Date getDateEnd(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * 日期所在月份的最后一天，如2017-02-10返回28
	 */
	public static int getLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding months clamps the day to the shorter month, e.g. 2017-01-31 plus one month gives
		// 2017-02-28.
		cal.add(field, amount);
		return cal.getTime();
	}
}
