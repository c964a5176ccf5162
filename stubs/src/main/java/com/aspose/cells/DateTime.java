/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import java.util.Date;

/** The value of a cell formatted as a date; null stands for no date. */
public class DateTime {

	private final Date date;

	public DateTime(Date date) {
		this.date = date;
	}

	public Date toDate() {
		return date;
	}
}
