/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** The sheets of a workbook, in order. */
public class WorksheetCollection {

	private final List<Worksheet> worksheets = new ArrayList<Worksheet>();

	WorksheetCollection(org.apache.poi.ss.usermodel.Workbook workbook) {
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			worksheets.add(new Worksheet(workbook.getSheetAt(i)));
		}
	}

	public int getCount() {
		return worksheets.size();
	}

	public Worksheet get(int index) {
		return worksheets.get(index);
	}
}
