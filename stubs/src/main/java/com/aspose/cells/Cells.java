/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * The cells of a worksheet, by 0-based row and column. Reading a cell that is not in the sheet
 * adds nothing to it; writing one does.
 */
public class Cells {

	private final Sheet sheet;

	private final DataFormatter formatter = new DataFormatter();

	Cells(Sheet sheet) {
		this.sheet = sheet;
		formatter.setUseCachedValuesForFormulaCells(true);
	}

	Sheet getSheet() {
		return sheet;
	}

	DataFormatter getFormatter() {
		return formatter;
	}

	/** Row and column bounds of the cells that hold a value: min row, max row, min column, max column; -1 when none. */
	private int[] getDataBounds() {
		int[] bounds = { -1, -1, -1, -1 };
		for (org.apache.poi.ss.usermodel.Row row : sheet) {
			for (org.apache.poi.ss.usermodel.Cell cell : row) {
				if (cell.getCellType() == CellType.BLANK) {
					continue;
				}
				int r = cell.getRowIndex();
				int c = cell.getColumnIndex();
				if (bounds[0] < 0 || r < bounds[0]) {
					bounds[0] = r;
				}
				bounds[1] = Math.max(bounds[1], r);
				if (bounds[2] < 0 || c < bounds[2]) {
					bounds[2] = c;
				}
				bounds[3] = Math.max(bounds[3], c);
			}
		}
		return bounds;
	}

	public int getMinDataRow() {
		return getDataBounds()[0];
	}

	public int getMaxDataRow() {
		return getDataBounds()[1];
	}

	public int getMinDataColumn() {
		return getDataBounds()[2];
	}

	public int getMaxDataColumn() {
		return getDataBounds()[3];
	}

	public RowCollection getRows() {
		return new RowCollection(this);
	}

	public Cell get(int row, int column) {
		return new Cell(this, row, column);
	}

	/** Removes totalRows rows from rowIndex on, and moves the rows below up into their place. */
	public void deleteRows(int rowIndex, int totalRows) {
		int lastRow = sheet.getLastRowNum();
		for (int r = rowIndex; r < rowIndex + totalRows && r <= lastRow; r++) {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
			if (row != null) {
				sheet.removeRow(row);
			}
		}
		if (rowIndex + totalRows <= lastRow) {
			sheet.shiftRows(rowIndex + totalRows, lastRow, -totalRows);
		}
	}
}
