/*
 * File helpers for creating, writing, clearing, deleting, copying and locating files. Writes go
 * through appendFile, where a null message switches from append mode to truncation. Temporary
 * files go under a directory read from the application's properties file, extended by a "tmp-"
 * plus lowercase product name subfolder, or under the JVM temp directory when none is configured.
 * Failures in temp-file creation and copying surface as QuararixException, while lookups and
 * deletions report false or stay silent.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;

import quararix.QuararixException;

/**
 * 一些文件操作的通用服务，如创建、删除、写等
 * 
 */
public final class FileUtil {
    private FileUtil() {
    }
    
    /**
     * @param parent 父目录
     * @param filename 文件名
     * @return 新建的文件对象
     */
    public static File createFile(String parent, String filename){
        File file = new File(parent,filename);
        // Creates any missing parent directories but not the file itself, so the returned File may
        // not yet exist on disk.
        file.getParentFile().mkdirs();
        return file;
    }
    
    /**
     * 往文件中写内容
     * @param file 需要写入的文件
     * @param message 需要写入文件的内容，如果表示清空文件，则写为空
     * @param encoding 文件编码，如GBK,UTF-8,如果本参数为空，那么用默认编码写入
     * @throws IOException
     */
    public static void appendFile(File file, String message, String encoding) throws IOException {
        if(file == null){
            return;
        }
        // A null message truncates the file; any other message, even an empty one, is appended
        // followed by a line separator.
        boolean bAppend = true;
        if(message == null){
            bAppend = false;
        }

        FileOutputStream fos = new FileOutputStream(file, bAppend);
        OutputStreamWriter out = null;
        // A null or empty encoding falls back to the platform default charset.
        if(StringUtil.isNullOrEmpty(encoding)){
            out = new OutputStreamWriter(fos);
        }else{
            out = new OutputStreamWriter(fos, encoding);
        }
        PrintWriter pw = new PrintWriter(out);

        if(bAppend){
            pw.println(message);
        }else{
            pw.write("");
        }
        
        // Closing the PrintWriter flushes the text through the writer chain to the file.
        pw.close();
        out.close();

        fos.close();
    }
    
    /**
     * 往文件中写内容
     * @param file 需要写入的文件
     * @param message 需要写入文件的内容，如果表示清空文件，则写为空
     * @throws IOException
     */
    public static void appendFile(File file, String message) throws IOException {
        appendFile(file, message, null);
    }
    
    /**
     * 清空文件
     * @param file 需要清空的文件
     * @throws IOException
     */
    public static void clearFile(File file) throws IOException {
        // Passes a null message, which opens the file without append and writes nothing, leaving
        // it empty.
        appendFile(file, null);
    }
    
    /**
     * 删除文件
     * @param file 需要删除的文件
     */
    public static void deleteFile(File file){
        if (file != null) {
            file.delete();
            file = null;
        }
    }
    
    /**
     * 删除目录及其下所有内容
     * @param dir 需要删除的目录
     * @return 删除成功true,否则false
     */
    public static boolean deleteDir(File dir) {  
        if (dir == null) {
            return false;            
        }
        // Children are deleted first, depth first; the walk stops and returns false at the first
        // entry that cannot be deleted, leaving the rest in place.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            //递归删除目录中的子目录下
            for (File child : children) {
                boolean success = deleteDir(child);
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    } 
    
    /**
     * 判断文件是否存在
     * @param filePath
     * @return 存在true,否则false
     */
    public static boolean exists(String filePath) {
        // Null or blank paths count as missing, and an exception from the existence check also
        // yields false.
        if (filePath == null || filePath.trim().length() == 0) {
            return false;
        }
        File f = new File(filePath);
        try {
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Deletes the file or directory at filePath, including directory contents; a missing path or
     * an IOException ends the call silently.
     */
    public static void clearAndReturn(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        try {
            if (exists(filePath)) {
                FileUtils.forceDelete(new File(filePath));
            }
        } catch (IOException e) {
        }
    }

    private static File fetchTempDir() {
        String path = System.getProperty("java.io.tmpdir");
        return new File(path);
    }
    /**
     * 在directory目录下创建一个前缀为prefix,结尾为suffix的临时文件
     * @param prefix 文件名的前缀
     * @param suffix 文件名的后缀
     * @param directory 创建临时文件的目录
     * @return 被创建的临时文件
     */
    public static File createTempFile(String prefix, String suffix, File directory) {
        File file = null;
        try {
            // A null directory means the JVM temp directory from java.io.tmpdir; a missing
            // directory is created first.
            if (directory == null) {
                directory = fetchTempDir();
            }
            if (!directory.exists()) {
                directory.mkdirs();
            }
            file = File.createTempFile(prefix, suffix, directory);
        } catch (Exception e) {
            // Any failure here, including one from File.createTempFile, is reported with the
            // temp-folder error code.
            throw new QuararixException(CommonErrorCode.TEMP_FlODER_NOT_FOUNT);
        }
        if (null == file) {
            throw new QuararixException(CommonErrorCode.CREATE_FILE_ERROR);
        }
        return file;
    }

    /**
     * 在配置的临时文件夹（未配置时为系统临时文件夹）下创建一个前缀为prefix,结尾为suffix的临时文件
     * @param prefix 文件名的前缀
     * @param suffix 文件名的后缀
     * @return 被创建的临时文件
     * @throws IOException
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        // Example: a configured tmpDir of "/data" gives "/data/tmp-" plus the lowercase product
        // name, canonicalised and created if absent.
        String tmpDir = getTmpDir();
        if (null != tmpDir) {
            tmpDir += "/tmp-" + ServerUtil.getProductNameLowerCase();
            File tmpDirFile = new File(tmpDir).getCanonicalFile();
            if (!tmpDirFile.exists() && !tmpDirFile.isDirectory()) {
                tmpDirFile.mkdirs();
            }
            return createTempFile(prefix, suffix, tmpDirFile);
        }
        return createTempFile(prefix, suffix, null);
    }

    private static String getTmpDir(){
        ServletContext sc = ConfigHelper.getInstance().getContext();
        String configFileName = ConfigHelper.getInstance().getConfigPropFileName();
        File configFile =  new File(configFileName);
        FileInputStream propStream = null;
        String tmpDir = null;
        Properties props = null;
        try {
            // Only an existing regular file is read; the property key for the temp directory is
            // resolved through CommonUtil, and any error leaves the result null.
            if (configFile.exists() && configFile.isFile()){
                propStream = new FileInputStream(configFile);
                props = new Properties();
                props.load(propStream);
                propStream.close();
                String tmpDirKey = CommonUtil.getInstance().getConfigKeyName(sc, "tmpDir");
                tmpDir = props.getProperty(tmpDirKey);
            }
        } catch (Exception e) {
            // 忽略异常
        }
        
        return tmpDir;
    }

    // 从 src copy到 dest
    public static void copy(File src, File dest) {
        // Copies the contents of src into dest recursively, not src itself; if listFiles returns
        // null, nothing is copied.
        File files[] = src.listFiles();
        if (files == null) {
            return;
        }
        byte buff[] = new byte[4096];
        for (File f : files) {
            if (f.isDirectory()) {
                copy(f, new File(dest, f.getName()));
            } else {
                File file = new File(dest, f.getName());
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    try (FileInputStream in = new FileInputStream(f)) {
                        int readed;
                        // read returns -1 at end of stream, so each block is written until then;
                        // an IOException aborts the copy as a QuararixException.
                        while ((readed = in.read(buff)) >= 0) {
                            out.write(buff, 0, readed);
                        }
                    }
                } catch (IOException e) {
                    throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
                }
            }
        }

    }

    /**
     * @return 配置的临时目录下以小写产品名命名的子目录，未配置时为null
     */
    public static String getLowerCaseTmpDir() throws IOException {
        // Builds the same path as createTempFile and creates the folder, but returns the
        // non-canonical string, or null when no temp directory is configured.
        String tmpDir = getTmpDir();
        if (null != tmpDir) {
            tmpDir += "/tmp-" + ServerUtil.getProductNameLowerCase();
            File tmpDirFile = new File(tmpDir).getCanonicalFile();
            if (!tmpDirFile.exists() && !tmpDirFile.isDirectory()) {
                tmpDirFile.mkdirs();
            }
        }
        return tmpDir;
    }
}
