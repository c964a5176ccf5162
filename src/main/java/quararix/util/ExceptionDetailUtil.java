package quararix.util;

/**
 * 异常详情拼接工具类<br/>
 */
public final class ExceptionDetailUtil {

    private ExceptionDetailUtil() {
    }

    /**
     * 构建 导致‘’授权不足’的异常 信息 <br/>
     * 模板取自语言项 noPermissionTemplate，按以下顺序填入：<br/>
     * ‘0’ ： 权限名字（翻译后） ；例如 隐藏筛选条件 <br/>
     * ‘1’ ： 权限字符串（未翻译） ；例如 DIMENSION_FILTER_HIDE <br/>
     * ‘2’ ：资源路径 ；例如 ／common／transito <br/>
     * 
     * @param resId 资源路径 ；例如 ／common／transito
     * @param resAlias 权限名字（翻译后） ；例如 隐藏筛选条件
     * @param authTxt 权限字符串（未翻译） ；例如 DIMENSION_FILTER_HIDE
     * @return 授权不足的异常信息
     */
    public static String noPermission(String resId, String resAlias, String authTxt) {
        String noPermissionTemplate = StringUtil.getLanguageValue("noPermissionTemplate");
        return String.format(noPermissionTemplate, resAlias, authTxt, resId);
    }

}
