/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

/** A row of a worksheet, by index; its cells come into the sheet only when written. */
public class Row {

	private final Cells cells;

	private final int index;

	Row(Cells cells, int index) {
		this.cells = cells;
		this.index = index;
	}

	public Cell get(int column) {
		return cells.get(index, column);
	}
}
