/*
 * Turns a period string of a given type into a start and end date, then into a FrequencyDate whose
 * FrequencyDateItems express a comparison operator against that period. Each type branch of
 * parseFrequencyDate splits the value, derives the first day, and gets the last day by adding
 * months or days, using the private helpers for quarters and ten-day spans. Week periods depend on
 * a per-thread week-start setting, which setCustomWeekSetting must set on the same thread before
 * parsing. An unknown type or operator gives null.
 */
package quararix.util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class FrequencyDateParser {

	private FrequencyDateParser() {
	}

	/**
	 * 
	 * 时间只有年或半年或季度 frequencyDate.put("date", "2017H1") 
	 * frequencyDate.put("date", "2016Q3") 
	 * frequencyDate.put("date", "2015") 
	 * 时间有年月
	 * frequencyDate.put("date", "2012-9"); 
	 * 时间日
	 * frequencyDate.put("date", "2012-3-21"); 
	 * 时间年周
	 * frequencyDate.put("date", "2016-W36") 
	 * 上中下旬 
	 * frequencyDate.put("date", "201705T1")
	 */
	public static FrequencyDate parseFrequencyDate(String value, String type, String operator) throws ParseException {
		Date start = null;
		Date end = null;
		FrequencyDate frequencyDate = null;
		FrequencyDateItem startItem = null;
		FrequencyDateItem endItem = null;
		String[] arr = null;
		switch (type) {
		case "YEAR":
			start = DateUtil.getDateByString(value + "-01-01");
			end = DateUtil.getDateByString(value + "-12-31");
			break;
		// "2017H1" gives 2017-01-01 to 2017-06-30, because the end is six months on minus one day.
		// Any half other than "1" starts in July.
		case "HALFYEAR":
			arr = value.split("H");
			if (arr != null && arr.length == 2) {
				int year = Integer.parseInt(arr[0]);
				value = year + "";
				value = arr[1].equals("1") ? value + "-01-01" : value + "-07-01";
				start = DateUtil.getDateByString(value);
				end = DateUtil.addMonths(start, 6);
				end = DateUtil.addDays(end, -1);
			}
			break;
		// "2012-9" becomes "2012-9-01", and ends on the last day of September.
		case "MONTH":
			arr = value.split("-");
			if (arr != null && arr.length == 2) {
				int year = Integer.parseInt(arr[0]);
				int month = Integer.parseInt(arr[1]);
				value = year + "-" + month + "-01";
				start = DateUtil.getDateByString(value);
				end = DateUtil.addMonths(start, 1);
				end = DateUtil.addDays(end, -1);
			}
			break;
		// "2016Q3" starts in month 7 and ends three months on minus one day, which is 2016-09-30.
		case "QUARTER":
			arr = value.split("Q");
			if (arr != null && arr.length == 2) {
				int year = Integer.parseInt(arr[0]);
				int month = firstMonthOfQuarter(Integer.parseInt(arr[1]));
				value = year + "-" + month + "-01";
				start = DateUtil.getDateByString(value);
				end = DateUtil.addMonths(start, 3);
				end = DateUtil.addDays(end, -1);
			}
			break;
		case "WEEK":
			arr = value.split("-W");
			if (arr != null && arr.length == 2) {
				int year = Integer.parseInt(arr[0]);
				int week = Integer.parseInt(arr[1]);
				// The time of day stays at the current time here, and getDateBegin resets it
				// further down.
				Calendar cal = Calendar.getInstance();
				// 本系统使用的周日枚举 跟java中的不太一样。要转型
				int firstDayOfWeek = getFirstDayOfWeek() % 7 + 1;
				cal.set(Calendar.YEAR, year);
				cal.setFirstDayOfWeek(firstDayOfWeek);
				// 设置一年中第一周最少的天数
				cal.setMinimalDaysInFirstWeek(4);
				cal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
				// WEEK_OF_YEAR is set after DAY_OF_WEEK, so the result is the chosen first weekday
				// of that week. The week always spans seven days from there.
				cal.set(Calendar.WEEK_OF_YEAR, week);
				start = cal.getTime();
				end = DateUtil.addDays(start, 6);
			}
			break;
		// "201705T1" splits into year "2017", month "05" and ten-day span "1". That gives
		// 2017-05-01 to 2017-05-10, and span 3 ends on the month's last day.
		case "TENDAY":
			arr = value.split("T");
			if (arr != null && arr.length == 2) {
				String year = arr[0].substring(0, 4);
				String month = arr[0].substring(4, 6);
				// 1:上旬1号;2:中旬11号;3:下旬21号
				String firstDayOfTenDays = firstDayOfTenDays(arr[1]);
				start = DateUtil.getDateByString(year + "-" + month + "-" + firstDayOfTenDays);
				// 1:上旬10号;2:中旬20号;3:下旬为月末
				String lastDayOfTenDays = getLastDayOfTenDays(start, arr[1]);
				end = DateUtil.getDateByString(year + "-" + month + "-" + lastDayOfTenDays);
			}
			break;
		case "DATE":
		case "DAY":
			start = DateUtil.getDateByString(value);
			end = start;
			break;
		default:
			break;
		}
		// When start and end fall on the same day, as DATE or DAY does, one item with the caller's
		// operator is returned unchanged and the time is not widened.
		if (start != null && end != null) {
			if (start.equals(end)) {
				startItem = new FrequencyDateItem(operator, start);
				return new FrequencyDate(type, null, Arrays.asList(startItem));
			}

			// The period is widened to cover whole days, from the start of the first day to the
			// end of the last day.
			if (end != null) {
				end = DateUtil.getDateEnd(end);
			}
			if (start != null) {
				start = DateUtil.getDateBegin(start);
			}
			switch (operator) {
			// "Greater" means after the whole period, so it compares with the end. "Less" compares
			// with the start.
			case "GREATER":
				endItem = new FrequencyDateItem("GREATER", end);
				frequencyDate = new FrequencyDate(type, null, Arrays.asList(endItem));
				break;
			case "GREATER_EQUALS":
				startItem = new FrequencyDateItem("GREATER_EQUALS", start);
				frequencyDate = new FrequencyDate(type, null, Arrays.asList(startItem));				
				break;
			case "LESS":
				startItem = new FrequencyDateItem("LESS", start);
				frequencyDate = new FrequencyDate(type, null, Arrays.asList(startItem));
				break;
			case "LESS_EQUALS":
				endItem = new FrequencyDateItem("LESS_EQUALS", end);
				frequencyDate = new FrequencyDate(type, null, Arrays.asList(endItem));
				break;
			// EQUALS means within the period, as an AND of >= start and <= end. NOT_EQUALS is the
			// OR of < start and > end.
			case "EQUALS":
				startItem = new FrequencyDateItem("GREATER_EQUALS", start);
				endItem = new FrequencyDateItem("LESS_EQUALS", end);
				frequencyDate = new FrequencyDate(type, "AND", Arrays.asList(startItem, endItem));
				break;
			case "NOT_EQUALS":
				startItem = new FrequencyDateItem("LESS", start);
				endItem = new FrequencyDateItem("GREATER", end);
				frequencyDate = new FrequencyDate(type, "OR", Arrays.asList(startItem, endItem));
				break;
			default:
				break;
			}
			return frequencyDate;
		} else {
			return null;
		}

	}

	/**
	 * Each thread has its own week offset, which defaults to 0.
	 */
	private final static ThreadLocal<Integer> CUSTOM_WEEK_SETTING_LOCAL = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	public static void setCustomWeekSetting(Integer value) {
		CUSTOM_WEEK_SETTING_LOCAL.set(value);
	}

	/**
	 * java中周一是2
	 * 
	 * @return {@link Calendar#DAY_OF_WEEK }
	 */
	private static int getFirstDayOfWeek() {
		int offset = CUSTOM_WEEK_SETTING_LOCAL.get();
		return (7 - offset) % 7 + 1;
	}

	/**
	 * 本季度的第一个月
	 * 
	 * @param quarter
	 *            季度
	 * @return 以一月为开端，本季度的第一个。
	 *
	 */
	private static int firstMonthOfQuarter(int quarter) {
		if (quarter > 4 || quarter <= 0)
			return 1;
		return (quarter - 1) * 3 + 1;
	}

	/**
	 * 由x旬转换为每旬的第一天
	 * 
	 * @param tenDays
	 *            输入的旬
	 * @return 1:上旬1号;2:中旬11号;3:下旬21号
	 *
	 */
	private static String firstDayOfTenDays(String tenDays) {
		switch (tenDays) {
		case "1":
			return "01";
		case "2":
			return "11";
		case "3":
			return "21";
		default:
			return "01";
		}
	}

	/**
	 * 由x旬转换为每旬的最后一天
	 * 
	 * @param tenDays
	 *            输入的旬
	 * @return 1:上旬10号;2:中旬20号;3:下旬为月末
	 *
	 */
	private static String getLastDayOfTenDays(Date date, String tenDays) {
		switch (tenDays) {
		case "1":
			return "10";
		case "2":
			return "20";
		case "3":
			return DateUtil.getLastDayOfMonth(date) + "";
		default:
			return "10";
		}
	}

}
