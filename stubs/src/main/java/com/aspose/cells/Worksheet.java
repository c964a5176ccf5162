/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

/** One sheet of a workbook. */
public class Worksheet {

	private final Sheet sheet;

	private final Cells cells;

	Worksheet(Sheet sheet) {
		this.sheet = sheet;
		this.cells = new Cells(sheet);
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public Cells getCells() {
		return cells;
	}
}
