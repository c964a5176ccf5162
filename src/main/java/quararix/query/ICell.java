package quararix.query;

import quararix.util.ValueType;

/**
 * One value in a row. getType says how to read getValue, and getDisplayValue is the text to show.
 */
public interface ICell {

	ValueType getType();
	
	/**
	 * 获取单元数据
	 * @return 数值
	 */
	Object getValue();
	
	/**
	 * 获取单元数据的显示值
	 * @return 显示值
	 */
	String getDisplayValue();
	
	/**
	 * 是否使用转换规则
	 * @return
	 */
	boolean isUseTransformRule();
	
	/**
	 * 设置是否使用转换规则
	 * @param useTransformRule
	 */
	void setUseTransformRule(boolean useTransformRule);

}
