package quararix.util;

/**
 * 目录元素类型
 */
public enum CatalogElementType {
	/** 安全设置管理目录 */
	SECURITY_MANAGER,
	/** 操作组 */
	GROUP,
	/** 用户 */
	USER,
	/** 角色管理目录 */
	ROLE_MANAGER,
	/** 角色 */
	ROLE,
	/** 资源权限高级设置 */
	ADVANCED_SECURITY,
	/** 用户/组属性管理目录 */
	USER_PROPERTIES,
	/** 用户/组属性 */
	USER_PROPERTY,
	/** 行列权限 */
	ROW_PERMISSION,
	/** 宏管理目录 */
	MACROS,
	/** 宏 */
	MACRO,
	/** 跳转规则管理目录 */
	JUMPRULES,
	/** 跳转规则 */
	JUMPRULE,
	/** 转换规则管理目录 */
	TRANSFORMRULES,
	/** 转换规则 */
	TRANSFORMRULE,
	/** 排序规则管理目录 */
	ORDERRULES,
	/** 排序规则 */
	ORDERRULE,
	/** 页面布局管理目录 */
	PAGE_LAYOUTS,
	/** 页面布局 */
	PAGE_LAYOUT,
	/** 页面主题管理目录 */
	PAGE_THEMES,
	/** 页面主题 */
	PAGE_THEME,
	/** 图表主题管理目录 */
	CHART_THEMES,
	/** 图表主题 */
	CHART_THEME,
	/** 图表颜色设置管理目录 */
	CHART_COLORS_SETTING,
	/** 图表颜色 */
	CHART_COLORS,
	/** 地图面积分类管理目录 */
	MAP_INTERVALCOLORS,
	/** 地图面积分类 */
	MAP_INTERVALCOLOR,
	/** 维度模板管理目录 */
	MDXTEMPLATES,
	/** 维度模板 */
	MDXTEMPLATE,
	/** 计划任务管理目录 */
	SCHEDULETASK,
	/** 任务管理目录 */
	TASKS,
	/** 任务 */
	TASK,
	/** 计划管理目录 */
	SCHEDULES,
	/** 计划 */
	SCHEDULE,
	/** 计划任务管理直属子目录 */
	SCHEDULEMANAGE,
	/** 显示格式管理目录 */
	DATAFORMATS,
	/** 显示格式 */
	DATATYPE_REF_PARAM,
	/** 选项管理目录 */
	OPTIONS,
	/** 地图设置管理目录 */
	MAPAREA_MANAGE,
	/** 宏的编辑器 */
	MACROIDE,



	//以下为数据管理目录下的类

	/** 数据管理目录 */
	DATA_MANAGEMENT,
	/** 数据源目录 */
	DATASOURCES,
	/** 数据源 */
	DATASOURCE,
	/** 指标数据源 */
	METRICDATASOURCE,
	/** 脚本数据源 */
	SCRIPTDATASOURCE,
	/** 数据集[缓存数据源] */
	QUARARIX_CACHE,
	/** 数据集[联合数据源] */
	UNIONDATASOURCE,
	/** 联合数据集 */
	QUARARIX_UNIONDB,

	/** 数据源下的数据集目录 */
	SCHEMA,
	/** table的引用 */
	BASETABLE_REF,
	/** 物理表 */
	BASETABLE,
	/** view的引用 */
	BASEVIEW_REF,
	/** 基本视图 */
	BASEVIEW,
	/** 物理字段 */
	FIELD,
	/** 存储过程 */
	BASEPROCEDURE,
	/** 存储过程级别的数据集定义 */
	PROC_RESULTSET,
	/** 存储过程数据集的字段 */
	PROC_FIELD,
	/** 关联视图目录 */
	LINK_VIEWS,
	/** 关联视图 */
	LINK_VIEW,
	/** 计算字段目录 */
	CALC_FIELDS,
	/** 计算字段 */
	CALC_FIELD,
	/** 过滤器目录 */
	FILTERS,
	/** 过滤器 */
	FILTER,

	/** 数据视图目录 */
	BUSINESSVIEWS,
	/** 数据视图 */
	BUSINESSVIEW,
	/** 临时表集市 */
	TEMPTABLEWORKSPACE,
	/** 临时表 */
	TEMPTABLE,
	/** JAVA数据集的数据源 */
	JAVA_DATASOURCE,
	/** JAVA数据集的数据集 */
	JAVA_QUERY_DEFINE,
	/** JAVA数据集的字段目录 */
	JAVA_QUERY_DEFINE_FIELDS,
	/** JAVA数据集的字段 */
	JAVA_QUERY_DEFINE_FIELD,
	/** 业务主题目录 */
	BUSINESS_THEMES,
	/** 业务主题 */
	BUSINESS_THEME,
	/** 业务对象 */
	BUSINESS_OBJECT,
	/** 业务属性 */
	BUSINESS_ATTRIBUTE,
	/** 函数目录 */
	FUNCTIONS,
	/** smartbi内置函数目录 */
	SYSTEM_FUNCTIONS,
	/** 函数 */
	FUNCTION,
	/** 数据库函数目录 */
	DB_FUNCTIONS,
	/** 数据库函数 */
	DB_FUNCTION,
	/** 参数管理目录 */
	PARAMS,
	/** 参数 */
	PARAM,
	/** Olap参数 */
	OLAP_PARAM,

	/** originalTreeNode的元数据 */
	DEFAULT_TREENODE,
	/** 系统内置treeNode的元数据 */
	SYSTEM_TREENODE,
	/** 主目录下自建treeNode的元数据 */
	SELF_TREENODE,

	/** 收藏夹目录 */
	FAVORITE_TREENODE,
	/** 收藏夹listNode */
	FAVORITE,
	/** java数据集 */
	JAVA_BUSINESS_VIEW,
	/** proc数据集 */
	PROC_BUSINESS_VIEW,
	/** 多子查询的某一个查询语句 */
	PROC_SUBQUERY,
	/** text类型数据集 */
	TEXT_BUSINESS_VIEW,
	/** RAWSQL数据集 */
	RAWSQL_BUSINESS_VIEW,

	/** 业务视图 */
	BUSINESS_VIEW,
	/** business view的字段 */
	BUSINESS_VIEW_FIELD,
	/** 报表类型 */
	SIMPLE_REPORT, METRIC_REPORT, FREE_REPORT, COMPLEX_REPORT, BI3OLAP_REPORT,
	
	/** 报表对象 */
	URL,FILE_RESOURCE,Dashboard,DashboardMap,

	/** 页面管理目录 */
	PAGE,
	/** 公共页面 */
	PORTAL_PAGE,
	/** 我的个人页面 */
	SELF_PORTAL_PAGE,
	/** 页面引用分析已个人页管理*/
	SELF_PORTAL_REF,
	/** DashBoard页面与自定义对象绑定关系目录 */
	PAGE_INTERACTS,
	/** DashBoard页面与自定义对象绑定关系 */
	PAGE_INTERACT,
	/** 宏库类型管理目录 */
	MACRO_LIBRARIES,
	/** 宏包 */
	MACRO_PACKAGE,
	/** 宏库 */
	MACRO_LIBRARY,
	/** 宏类别 */
	MACRO_MODULE,
	
	/** 资源包管理*/
	RESOURCE_PACK,
	
	/** 老跳转规则*/
	OLD_JUMP_RULES,
	
	/** OLAP数据源目录 */
	OLAP_DATASOURCE,

	/** OLAP报表 */
	OLAP_REPORT,
	/** OLAP数据集 */
	OLAP_DATASET,
	/** OLAP数据集引用的资源 */
	OLAP_DATASET_REF_RES,
	/** OLAP报表预警样式目录 */
	OLAP_WARNING_STYLE,
	/** CUBE目录*/
	CUBE,
	/** 维度目录 */
	DIMENSIONS,
	/** 维度 */
	DIMENSION,
	/** 层次结构目录 */
	HIERARCHIES,
	/** 层次结构 */
	HIERARCHY,
	/** 级别 */
	LEVEL,
	/** 成员 */
	MEMBER,
	/** 成员目录 */
	MEMBERS,
	/** 度量 */
	MEASURE,
	/** MDX函数 */
	MDXFUNCION,
	/** 度量目录 */
	MEASURES,
	/** 定制成员目录 */
	CUBECUSTOMMEMBERS,
	/** 定制成员 */
	CUSTOMMEMBER,
	/** 命名集合目录 */
	CUBENAMEDSETS,
	/** 命名集合 */
	NAMEDSET,
	/** 数据管理、系统管理目录*/
	SYSTEM_NODE,
	/**OLAP预警样式终极设置类 */
	AP_WARNING_STYLE_SETTTING,
    /**公共文件夹 */
	PUBLIC_PAGES,
	/**个人文件夹 */
	SELF_PAGES,
	/**资源包文件夹 */
	RESOURCE_PACKS,
	/**发布方案管理 */
	PUBLISH_THEMES,
	/**发布方案 */
	PUBLISH_THEME,
	/** 元数据管理工具 */
	MANAGEMENT_TOOL,
	/** 数据脱敏规则目录 */
	MASKINGRULES,
	/** 数据脱敏规则 */
	MASKINGRULE,
	/** insight */
	INSIGHT,
	/** 电子表格报表 */
	SPREADSHEET_REPORT,
	/** 电子表格模板  */
	SPREADSHEET_REPORTTEMPLATE,
	/** 电子表格模板目录  */
	SPREADSHEET_REPORTTEMPLATES,
	/** 电子表格图表模板  */
	SPREADSHEET_CHARTTEMPLATE,
	/** 电子表格图表模板目录 */
	SPREADSHEET_CHARTTEMPLATES,
	/** 数据采集配置信息*/
	DAQ_IMPORTCONFIG,
	/** 采集列表设置 */
	DAQ_VALUE_LIST_SETTING,
	/** office 报表 */
	OFFICE_REPORT,
	/** quararix x数据集*/
	SMARTBIX_DATASET,
	/** 分析型数据集*/
	AUGMENTED_DATASET,
	/** quararix x输出 */
	SMARTBIX_PAGE,
	/** 任务流  **/
	WORKFLOW,
	/** 公共Workflow文件夹  **/
	PUBLIC_WORKFLOW,
	/** 个人Workflow文件夹  **/
	QUARARIX_WORKFLOW,
	/** 标签  **/
	LABEL,
	/** 计算字段/过滤类/数据项管理 */
	COMBINED_QUERY,
	/*************指标管理********************/
	/**指标模型类目录*/
	MT_MODEL,
	/**指标库目录*/
	MT_METRICS,
	/**虚拟指标目录*/
	MT_VIRTUAL_METRICS,
	/**原子指标目录*/
	MT_ATOM_METRICS,
	/** 回收站数据集对象节点*/
	DATA_SET;

}
