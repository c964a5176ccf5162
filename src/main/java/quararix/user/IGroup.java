package quararix.user;

import java.util.List;

/**
 * Groups form a tree through getParentGroup and getSubGroups. getAttribute yields null for an
 * undefined custom property.
 */
public interface IGroup {

	/**
	 * 返回id
	 * @return id
	 */
	String getId();
	
	/**
	 * 返回名称
	 * @return 名称
	 */
	String getName();
	/**
	 * 返回别名
	 * @return 别名
	 */
	String getAlias();
	
	/**
	 * 返回描述
	 * @return 描述
	 */
	String getDesc();

	/**
	 * 返回上层组织
	 * @return 上层组织对象
	 */
	IGroup getParentGroup();

	/**
	 * 返回下层组织
	 * @return 下层组织列表
	 */
	List<? extends IGroup> getSubGroups();

	/**
	 * 返回部门编码
	 * @return 部门编码
	 */
	String getDepartmentCode();

	/**
	 * 是否部门
	 * @return 是否部门
	 */
	boolean isDepartment();

	/**
	 * 返回自定义属性值，没有该属性则返回空
	 * @param property 自定义属性名
	 * @return
	 */
	public Object getAttribute(String property);

	/**
	 * 获取orgId
	 * @return orgId
	 */
	String getOrgId();

}
