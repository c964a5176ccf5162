/*
 * Decides, per service class and method name, whether a call needs a login check, and which calls
 * count as admin operations. needToCheck tests its cases in order: a fixed exemption, then the
 * case where both names are empty, then per-class and per-method whitelists, and defaults to true.
 */
package quararix.util;

import java.util.Objects;

/**
 * 用户登录过滤使用
 */
public final class FilterUtil {
    private FilterUtil() {

    }

    /**
     * Returns true only for BIConfigService.getInstance and four named ManagementService methods;
     * a null class name gives false.
     */
    public static boolean filterAdminOperation(String className, String methodName) {
        if (className == null) {
            return false;
        }
        if ((className.equals("BIConfigService"))
                && StringUtil.isInArray(methodName, new String[] { "getInstance" })) {
            return true;
        } else if (className.equals("ManagementService")
                && StringUtil.isInArray(methodName,
                        new String[] { "getSystemMonitorSummary", "getAllSessionMsg", "getInstance",
                                "exportSystemMonitorDump", }))
            return true;
        else
            return false;
    }

    public static boolean needToCheck(String className, String methodName) {
        // Objects.equals accepts null names, so this exemption is tested before any null check.
        if (Objects.equals(className, "ProxyConfigXmlService") && Objects.equals(methodName, "testConnection")) {
            // 测试整合接口页面连接状态特殊处理
            return false;
        }
        // When both names are null or empty the call is checked; an empty class name alone is
        // exempted by the next test, while an empty method name alone goes on to the class checks.
        if (StringUtil.isNullOrEmpty(className) && StringUtil.isNullOrEmpty(methodName)) {
            return true;
        }
        // Every BIConfigService method is exempt.
        if (StringUtil.isNullOrEmpty(className)
                || ((className.equals("BIConfigService")))) {
            return false;
        }

        // 登录时不校验
        if ((className.equals("UserService"))
                && StringUtil.isInArray(methodName, new String[] { "login", "loginFor", "clickLogin", "loginFromDB", "logout",
                        "isLogged", "isLoginAs", "checkVersion", "hasLicense", "autoLoginByPublicUser" })) {
            return false;
        }
        // 判断资源是否共享不校验
        if (StringUtil.isInArray(methodName,
                new String[] { "isShareResource", "isPublicShareResource" })) {
            return false;
        }

        // 虚拟登入等login开头的方法不校验
        if ((className.equals("CompositeService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "compositeLogin", "compositeMobileXLogin", "compositeMobileXSessionLogin" })) {
            return false;
        }

        if ((className.equals("BusinessViewService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "closeBusinessView" })) {
            return false;
        }

        if ((className.equals("DataSourceService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "clearClientData" })) {
            return false;
        }
        // 加密类型查询不用校验用户名和密码
        if ((className.equals("MDSService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "getDefaultEncryptType" })) {
            return false;
        }
        // 获取ws地址
        if ((className.equals("MDSService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "getOAMSURL" })) {
            return false;
        }
        // 删除临时页面方法名不用校验登录状态
        if ((className.equals("DPPortalService"))
                && StringUtil.isInArray(methodName,
                        new String[] { "removePageBO" })) {
            return false;
        }
        // login、getAppTitle 方法不校验
        if ("login".equals(methodName)
                || "getAppTitle".equals(methodName)) {
            return false;
        }


        // 上报不用校验
        if (className.equals("CommonService") && StringUtil.isInArray(methodName, new String[] { "log" })) {
            return false;
        }

        // 大屏模块不校验
        if (className.equals("FingerTipsDataModule")) {
            return false;
        }
        if (className.equals("ConfigClientService") && StringUtil.isInArray(methodName, new String[] { "getNetWorkAlgorithmConfig" })) {
            return false;
        }
        // Any call not matched above needs the check.
        return true;
    }
}
