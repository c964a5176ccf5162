package quararix.query;

/**
 * 数据迭代器
 */
public interface IDataIterator {

	/**
	 * 查询结果最大行数
	 * @return 最大行数
	 */
	long getMaxRow();

	/**
	 * 查看是否还有下一条记录
	 * @return 如果有则返回true，否则返回false
	 */
	boolean hasNext();

	/**
	 * 获取下一行数据
	 * @return 下一行数据，如果读取到最后一行后，会返回null
	 */
	IRow next();

	/**
	 * 释放当前迭代器和操作
	 */
	void close();
}
