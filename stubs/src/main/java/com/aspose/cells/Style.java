/*
 * Stand-in for Aspose.Cells (com.aspose.cells), a commercial spreadsheet library that cannot be
 * had. Only what quararix.jdbc.ExcelDriver calls is here; the work is handed on to Apache POI.
 */
package com.aspose.cells;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;

/** The style of a cell; its number format is either built in (by number) or custom (by text). */
public class Style {

	private final CellStyle style;

	Style(CellStyle style) {
		this.style = style;
	}

	CellStyle getCellStyle() {
		return style;
	}

	/** The built-in number format (0 is General, 49 is Text), or 0 for a custom format. */
	public int getNumber() {
		int format = style.getDataFormat();
		return isBuiltin(format) ? format : 0;
	}

	/** The custom number format, or null for a built-in one. */
	public String getCustom() {
		return isBuiltin(style.getDataFormat()) ? null : style.getDataFormatString();
	}

	private static boolean isBuiltin(int format) {
		return format >= 0 && format < BuiltinFormats.FIRST_USER_DEFINED_FORMAT_INDEX;
	}
}
