package quararix.log;

/**
 * The number of entries that match a SQL monitor query, before paging.
 */
public class SQLLogCount {

	private int rowCount;

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
