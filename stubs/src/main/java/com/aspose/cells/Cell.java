/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import java.util.Date;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * One cell, by 0-based row and column. A formula cell answers with its last calculated result.
 */
public class Cell {

	private final Cells cells;

	private final int row;

	private final int column;

	Cell(Cells cells, int row, int column) {
		this.cells = cells;
		this.row = row;
		this.column = column;
	}

	private org.apache.poi.ss.usermodel.Cell getPoiCell(boolean create) {
		Sheet sheet = cells.getSheet();
		org.apache.poi.ss.usermodel.Row poiRow = sheet.getRow(row);
		if (poiRow == null) {
			if (!create) {
				return null;
			}
			poiRow = sheet.createRow(row);
		}
		org.apache.poi.ss.usermodel.Cell cell = poiRow.getCell(column);
		if (cell == null && create) {
			cell = poiRow.createCell(column);
		}
		return cell;
	}

	public int getRow() {
		return row;
	}

	/** The cell's name, such as "B3". */
	public String getName() {
		return new CellReference(row, column).formatAsString();
	}

	/**
	 * Null for an empty cell; a String, a Boolean, a DateTime for a number formatted as a date, an
	 * Integer for a whole number that fits, else a Double. An error value gives its text, such as
	 * "#DIV/0!".
	 */
	public Object getValue() {
		org.apache.poi.ss.usermodel.Cell cell = getPoiCell(false);
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultType();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case BOOLEAN:
			return cell.getBooleanCellValue();
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return new DateTime(cell.getDateCellValue());
			}
			double value = cell.getNumericCellValue();
			if (value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
				return (int) value;
			}
			return value;
		case ERROR:
			return FormulaError.forInt(cell.getErrorCellValue()).getString();
		default:
			return null;
		}
	}

	/** The value as the sheet shows it, through the cell's number format; "" for an empty cell. */
	public String getDisplayStringValue() {
		org.apache.poi.ss.usermodel.Cell cell = getPoiCell(false);
		return cell == null ? "" : cells.getFormatter().formatCellValue(cell);
	}

	/** Null, a String, a Number, a Boolean, a DateTime or a Date. */
	public void setValue(Object value) {
		org.apache.poi.ss.usermodel.Cell cell = getPoiCell(true);
		if (value == null || value instanceof DateTime && ((DateTime) value).toDate() == null) {
			cell.setBlank();
		} else if (value instanceof DateTime) {
			cell.setCellValue(((DateTime) value).toDate());
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else {
			cell.setCellValue(value.toString());
		}
	}

	/** The cell's style; for a cell not in the sheet, its column's style or the workbook's default. */
	public Style getStyle() {
		org.apache.poi.ss.usermodel.Cell cell = getPoiCell(false);
		if (cell != null) {
			return new Style(cell.getCellStyle());
		}
		Sheet sheet = cells.getSheet();
		CellStyle style = sheet.getColumnStyle(column);
		return new Style(style != null ? style : sheet.getWorkbook().getCellStyleAt(0));
	}

	public void setStyle(Style style) {
		getPoiCell(true).setCellStyle(style.getCellStyle());
	}

	/** The merged area this cell lies in, or null. */
	public Range getMergedRange() {
		for (CellRangeAddress address : cells.getSheet().getMergedRegions()) {
			if (address.isInRange(row, column)) {
				return new Range(address);
			}
		}
		return null;
	}
}
