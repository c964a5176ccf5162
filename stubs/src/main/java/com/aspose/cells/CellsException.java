/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

/**
 * Thrown when a workbook cannot be opened. For an encrypted workbook the message is
 * "Please provide password for the Workbook file." without a password, and "Invalid password."
 * with a wrong one.
 */
public class CellsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CellsException(String message, Throwable cause) {
		super(message, cause);
	}
}
