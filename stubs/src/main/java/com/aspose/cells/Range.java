/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;

/** A merged area of cells. */
public class Range {

	private final CellRangeAddress address;

	Range(CellRangeAddress address) {
		this.address = address;
	}

	public int getRowCount() {
		return address.getLastRow() - address.getFirstRow() + 1;
	}
}
