/*
 * Produces display lines, some with HTML markup, that tell where a named class is loaded from: its
 * name, an optional driver type, its resource URL and its class-loader chain. The class is looked
 * up first in each driver catalog of DynamicLoadLibManager, then through the configured context
 * loader or Class.forName. When none finds it, the lines end with a not-found message. Tools is a
 * singleton created on the first getInstance call.
 */
package quararix.debug;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import quararix.CommonConfiguration;
import quararix.DynamicLoadLibManager;
import quararix.util.StringUtil;

/**
 * 公共工具类
 */
public class Tools {
    private static Tools instance;

    protected Tools() {
    }

    public static Tools getInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    private static ClassLoader contextClassLoader;

    public static ClassLoader getContextClassLoader() {
        // Falls back to the loader of Tools when none has been set.
        return contextClassLoader == null ? Tools.class.getClassLoader() : contextClassLoader;
    }

    public static void setContextClassLoader(ClassLoader contextClassLoader) {
        Tools.contextClassLoader = contextClassLoader;
    }

    /**
     * 根据驱动类名返回驱动类的url
     * 
     * @param clzName
     *            驱动类名
     * @return 用于显示的类名、类路径及类加载器信息,找不到类时为提示信息
     */
    public static List<String> getClassUrl(String clzName) {
        return getClassUrl(clzName, null);
    }

    public static List<String> getClassUrl(String clzName, String type) {
        List<String> result = new ArrayList<String>();
        try {
            // Null or empty names give an empty list, not a not-found message.
            if (clzName == null || "".equals(clzName))
                return result;
            String name = clzName.replace('.', '/') + ".class";
            Class<?> clz = null;
            try {
            	boolean isFound=false;
            	// The first catalog that loads the class wins; a failure in one catalog is
            	// swallowed and the next is tried.
            	for(String catalog:DynamicLoadLibManager.getDriverCatalogs()){
            		try{
            			clz = DynamicLoadLibManager.loadClass(catalog, clzName);
            			isFound=true;
            		}catch(Exception e){
            			// 当前目录下加载失败,继续尝试下一个目录
            		}
        			if(isFound)
        				break;
            	}
            	if(!isFound)
            		throw new ClassNotFoundException();        		
            } catch (ClassNotFoundException e) {
                // A ClassNotFoundException from this fallback goes to the outer catch, which
                // builds the not-found lines.
                clz = contextClassLoader == null ? Class.forName(clzName) : contextClassLoader.loadClass(clzName);
            }
            // A leading slash resolves the name from the classpath root: a.b.Driver becomes
            // /a/b/Driver.class. A null URL prints as an empty line.
            URL url = clz.getResource("/" + name);
            result.add("classname: ");
            result.add(StringUtil.replaceHTML2(clzName));
            result.add("");
            if (!StringUtil.isNullOrEmpty(type)) {
                result.add(StringUtil.getLanguageValue("Drivertype") + " :");
                result.add(StringUtil.replaceHTML2(type));
                result.add("");
            }
            result.add(StringUtil.getLanguageValue("ToolDebuggetclasspath", CommonConfiguration.getInstance().getLocale()) + ": ");
            result.add(url == null ? "" : url.toString());
            result.add("");
            result.add("");
            // Inserting at the front orders the list from the topmost parent down to the class's
            // own loader; it stays empty when that loader is null, the bootstrap case.
            List<ClassLoader> list = new LinkedList<ClassLoader>();
            ClassLoader cl = clz.getClassLoader();
            while (cl != null) {
                list.add(0, cl);
                cl = cl.getParent();
            }
            result.add(StringUtil.getLanguageValue("ToolDebuggetclassLoader", CommonConfiguration.getInstance().getLocale()) + ": ");
            if (list.size() == 0) {
                result.add("Bootstrap" + StringUtil.getLanguageValue("Loader", CommonConfiguration.getInstance().getLocale()));
            } else {
                result.add("<nobr>");
                for (int i = 0; i < list.size(); i++) {
                    StringBuffer buff = new StringBuffer();
                    cl = list.get(i);
                    for (int j = 1; j < i; j++) {
                        buff.append("　");
                    }
                    buff.append((i == 0 ? "" : "┗") + cl);

                    // Only URLClassLoader instances list their URLs, shown in grey.
                    if (cl instanceof URLClassLoader) {
                        buff.append("<span style='color:#AAAAAA'>  URLs is ").append(Arrays.toString(((URLClassLoader) cl).getURLs())).append("</span>");
                    }
                    result.add(buff.toString());
                }
                result.add("</nobr>");
            }
        } catch (ClassNotFoundException ex) {
            // The not-found path repeats the name and type lines, then adds the message without
            // any URL or loader lines.
            result.add("classname: ");
            result.add(StringUtil.replaceHTML2(clzName));
            result.add("");
            if (!StringUtil.isNullOrEmpty(type)) {
                result.add(StringUtil.getLanguageValue("Drivertype") + " :");
                result.add(StringUtil.replaceHTML2(type));
                result.add("");
            }
            result.add(StringUtil.getLanguageValue("ToolDebuggetclassnotfound", CommonConfiguration.getInstance().getLocale()));
        }
        return result;
    }

}
