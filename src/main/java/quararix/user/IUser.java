package quararix.user;

import smartbixlibs.com.fasterxml.jackson.annotation.JsonFormat;

 /**
  * Jackson writes isEnabled as a number, not a JSON boolean, so JSON readers must accept numeric
  * values.
  */
 public interface IUser {

 	/**
 	 * 获得用户id
 	 * @return id
 	 */
 	String getId();

 	/**
 	 * 获得用户名称
 	 * @return 用户名称
 	 */
 	String getName();

	/**
	 * 获得用户显示名称
	 * @return 用户显示名称
	 */
	String getAlias();

	/**
	 * 获得用户描述
	 * @return desc
	 */
	String getDesc();

	/**
	 * 用户是否启用
	 * @return enable
	 */
	@JsonFormat(shape = JsonFormat.Shape.NUMBER)
	boolean isEnabled();

	/**
	 * 返回自定义属性值，没有该属性则返回空
	 * @param property 自定义属性名
	 * @return
	 */
	public Object getAttribute(String property);

}
