/*
 * Exposes one row's cells as a list of ICell or a subtype.
 */
package quararix.query;

import java.util.List;

/**
 * 一行数据
 */
public interface IRow {

	List<? extends ICell> getCells();
	
}
