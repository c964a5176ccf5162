package quararix.query;

import java.util.List;

/**
 * 结果数据接口
 */
public interface IGridData {

	
	/**
	 * 获取描述
	 * @return 描述
	 */
	String getDesc();

	
	/**
	 * 获取列名集合
	 * @return 列名集合
	 */
	List<String> getColumnLabels();
	
	/**
	 * 获取数据迭代器
	 * @return 数据迭代器
	 */
	IDataIterator getIterator();

}
