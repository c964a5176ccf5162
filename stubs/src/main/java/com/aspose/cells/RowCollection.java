/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

/** The rows of a worksheet. */
public class RowCollection {

	private final Cells cells;

	RowCollection(Cells cells) {
		this.cells = cells;
	}

	public Row get(int index) {
		return new Row(cells, index);
	}
}
