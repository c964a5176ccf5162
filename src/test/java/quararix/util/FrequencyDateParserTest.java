/*
 * Turns period strings such as years, quarters, halves, ten-day parts and weeks into date bounds
 * with FrequencyDateParser, and prints each result as its relation followed by operator and
 * timestamp pairs so one string compares the whole outcome. The week start is a static setting, so
 * resetWeek sets it back to 0 after every test.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FrequencyDateParserTest {
	/**
	 * Milliseconds in the pattern show that period ends fall on 23:59:59.999.
	 */
	private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@After
	public void resetWeek() {
		FrequencyDateParser.setCustomWeekSetting(0);
	}

	private static String range(String value, String type, String operator) throws Exception {
		FrequencyDate fd = FrequencyDateParser.parseFrequencyDate(value, type, operator);
		// A one-sided result has no relation and prints as null.
		StringBuilder sb = new StringBuilder(String.valueOf(fd.getRelation()));
		for (FrequencyDateItem item : fd.getItems())
			sb.append(' ').append(item.getOperator()).append(' ').append(F.format(item.getDate()));
		return sb.toString();
	}

	@Test
	public void periodsBecomeDateRanges() throws Exception {
		// EQUALS yields an inclusive range joined by AND: Q3 runs from July 1 to September 30.
		assertEquals("AND GREATER_EQUALS 2016-07-01 00:00:00.000 LESS_EQUALS 2016-09-30 23:59:59.999",
				range("2016Q3", "QUARTER", "EQUALS"));
		assertEquals("AND GREATER_EQUALS 2015-01-01 00:00:00.000 LESS_EQUALS 2015-12-31 23:59:59.999",
				range("2015", "YEAR", "EQUALS"));
		// 2016 is a leap year, so February ends on the 29th.
		assertEquals("AND GREATER_EQUALS 2016-02-01 00:00:00.000 LESS_EQUALS 2016-02-29 23:59:59.999",
				range("2016-2", "MONTH", "EQUALS"));
		// NOT_EQUALS turns to the outside of the range: LESS than its start OR GREATER than its
		// end.
		assertEquals("OR LESS 2017-07-01 00:00:00.000 GREATER 2017-12-31 23:59:59.999",
				range("2017H2", "HALFYEAR", "NOT_EQUALS"));
		// GREATER compares with the end of the period: the third ten-day part of May 2017 ends on
		// May 31.
		assertEquals("null GREATER 2017-05-31 23:59:59.999", range("201705T3", "TENDAY", "GREATER"));
		// LESS compares with the start of the day.
		assertEquals("null LESS 2012-03-21 00:00:00.000", range("2012-3-21", "DAY", "LESS"));
	}

	@Test
	public void weekStartsOnTheConfiguredDay() throws Exception {
		// by default weeks start on Monday: 2016-W36 is 2016-09-05 to 2016-09-11
		assertEquals("AND GREATER_EQUALS 2016-09-05 00:00:00.000 LESS_EQUALS 2016-09-11 23:59:59.999",
				range("2016-W36", "WEEK", "EQUALS"));
		// setting 1 starts weeks a day earlier, on Sunday
		FrequencyDateParser.setCustomWeekSetting(1);
		assertEquals("AND GREATER_EQUALS 2016-09-04 00:00:00.000 LESS_EQUALS 2016-09-10 23:59:59.999",
				range("2016-W36", "WEEK", "EQUALS"));
		// An unknown period type yields null rather than an exception.
		assertNull(FrequencyDateParser.parseFrequencyDate("2016", "UNKNOWN", "EQUALS"));
	}
}
