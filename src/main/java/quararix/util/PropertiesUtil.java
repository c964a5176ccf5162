/*
 * Wraps one java.util.Properties file. The constructor resolves the path, creates an empty file if
 * none exists and loads it. The getters and setters then work only on the in-memory copy, and save
 * writes that copy back over the file. A null file name selects the properties file in the
 * directory above the web application's folder. isFirstTime reports whether the file had to be
 * created.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertiesUtil {

    private static final Logger LOG = Logger.getLogger(PropertiesUtil.class);

    private String fileFullName;
    private Properties prop;

    private FileInputStream fis;
    private FileOutputStream fos;

    /**
     * Fixed at construction unless isFirstTime(true) checks the file again.
     */
    private boolean isNewFile;// 配置文件是否为第一次创建(即未存在)

    /**
     * 功能:PropertiesUtil 构造函数
     *
     * @param fileName 文件名
     */
    public PropertiesUtil(String fileName) {
        fileFullName = fileName;
        // Fills in fileFullName when it is null; the return value is not needed because the field
        // is set in place.
        getFileName();
        File file = new File(fileFullName);
        isNewFile = !file.exists();
        if (isNewFile) {
            try {
                // A failure to create the file is only logged; the load below then fails and is
                // logged too, which leaves prop empty but non-null.
                file.createNewFile();
            } catch (IOException ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
        try {
            // prop is created before the stream is opened, so later get and set calls work even
            // when loading fails.
            prop = new Properties();
            fis = new FileInputStream(file);
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException ex) {
            LOG.error(ex.getMessage(), ex);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * 功能:获取配置文件名
     *
     * @return 配置文件名
     */
    public String getFileName() {
        if (fileFullName == null) {
            String keyWord = "/WEB-INF/";
            // Location of the jar or class folder this class was loaded from.
            String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            int endIndex = path.indexOf(keyWord);
            // For example, "/srv/tomcat/webapps/app/WEB-INF/classes/" is cut to
            // "/srv/tomcat/webapps/app" and its parent "/srv/tomcat/webapps" is taken. An index of
            // 0 or -1 keeps the full path.
            if (endIndex > 0) {
                // 部署形式为：/应用服务器/webapps/appname/WEB-INF/classes/
                // 或其他路径：（如：jetty-runner或者开发工程等的形式）
                path = path.substring(0, endIndex);
                path = new File(path).getParent();
            }
            // getParent drops the trailing slash, so one is added back before the file name is
            // appended.
            if (path.charAt(path.length() - 1) != '/') {
                path = path + "/";
            }
            fileFullName = path + quararix.util.ServerUtil.getPropertiesName(); // 追加属性文件名称
        }
        return fileFullName;
    }

    /**
     * 功能:判断配置文件是否为第一次创建(即未存在)
     *
     * @return 配置文件是否为第一次创建(即未存在)
     */
    public boolean isFirstTime() {
        return isNewFile;
    }

    /**
     * 功能:判断配置文件是否为第一次创建(即未存在)
     *
     * @param needUpdate 是否需要更新标识
     */
    public boolean isFirstTime(boolean needUpdate) {
        // With true, the flag is recomputed from the file as it is now, so after the constructor
        // has created the file this returns false.
        if (needUpdate) {
            File file = new File(fileFullName);
            isNewFile = !file.exists();
        }
        return isNewFile;
    }

    /**
     * 功能:列出属性文件中的值
     */
    public void list() {
        prop.list(System.out);
    }

    /**
     * 功能:得到键值对应的值
     *
     * @param key 键值
     * @return 键值的值. 如无键值则为 null
     */
    public String getValue(String key) {
        return prop.getProperty(key);
    }

    /**
     * 功能: 得到键值对应的值
     *
     * @param key 键值
     * @param defaultValue 默认值
     * @return 键值的值
     */
    public String getValue(String key, String defaultValue) {
        return prop.getProperty(key, defaultValue);
    }

    /**
     * 功能:设置属性
     *
     * @param key 键值
     * @param value 值
     */
    public void setValue(String key, String value) {
        prop.setProperty(key, value);
    }

    /**
     * 功能:删除键值对应的记录
     *
     * @param key 键值
     */
    public void deleteValue(String key) {
        prop.remove(key);
    }

    /**
     * 功能:获取所有属性的键值
     *
     * @return Set<String> 所有属性的键值
     */
    public Set<String> getKeys() {
        Set<String> result = new HashSet<String>();

        // Keys are converted with toString, so non-String keys put in through getOriginal() still
        // appear.
        Set<Object> keys = prop.keySet();
        for (Object key : keys)
            result.add(key.toString());

        return result;
    }

    /**
     * 功能:获取所有属性的值
     *
     * @return List<String> 所有属性的值
     */
    public List<String> getValues() {
        List<String> result = new ArrayList<String>();

        // Values are read back key by key, so their order follows the HashSet of keys. Any entry
        // whose value is not a String comes back as null from getProperty.
        Set<String> keys = getKeys();
        for (String key : keys) {
            String value = getValue(key);
            result.add(value);
        }
        return result;
    }

    /**
     * 功能:获取原始对象
     *
     * @return 原始对象
     */
    public Properties getOriginal() {
        // The live object, so changes made through it show up in this instance and are written by
        // save.
        return prop;
    }

    /**
     * 功能:保存文件
     */
    public void save() {
        try {
            File f = new File(fileFullName);
            fos = new FileOutputStream(f);

            // Replaces the file contents with every current entry, so removed keys leave the file
            // only here. IO errors are logged, not thrown.
            prop.store(fos, null);
            fos.close();
        } catch (IOException ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * With no file name, writes three keys, reads a missing key, a present key and a default,
     * removes key2, then prints and saves.
     */
    private static void test1() {// 文件不存在测试
        PropertiesUtil pu = new PropertiesUtil(null);
        Logger.getLogger(PropertiesUtil.class).info("isNewFile:" + pu.isFirstTime());
        String dt = new Date().toString();
        pu.setValue("key1", "value1 - " + dt);
        pu.setValue("key2", "value2 - " + dt);
        pu.setValue("key3", "value3 - " + dt);

        Logger.getLogger(PropertiesUtil.class).info("key0=" + pu.getValue("key0")); // no key0
        Logger.getLogger(PropertiesUtil.class).info("key2=" + pu.getValue("key2"));
        Logger.getLogger(PropertiesUtil.class).info("key4=" + pu.getValue("key4", "not exists key4"));
        pu.deleteValue("key2");

        pu.list();
        pu.save();
    }

    private static void test2() {// 文件存在
        PropertiesUtil pu = new PropertiesUtil(null);
        Logger.getLogger(PropertiesUtil.class).info("file \"" + pu.getFileName() + "\" exists: " + !pu.isFirstTime());
    }

    public static void main(String[] args) {
    }

}
