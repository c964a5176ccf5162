package quararix.query;

/**
 * 查询结果
 */
public interface IQueryResult {

	/**
	 * 获取结果总行数
	 * @return 总行数
	 */
	long getTotalRowCount();

	/**
	 * 获取结果数据
	 * @return 结果数据接口
	 */
	IGridData getGridData();
	
}
