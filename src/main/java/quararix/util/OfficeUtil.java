/*
 * Prepares the Aspose Cells, Words, Slides and PDF libraries for use. initLicense decrypts an
 * embedded license text and applies it to each library once per process. initFontDir settles on a
 * font folder and registers it with all four libraries and with the JVM's graphics environment. It
 * reads the folder from the application's properties file, writes a default back when the key is
 * missing, creates the folder if needed, and registers it only when it holds font files. Both
 * methods throw QuararixException on the failures they treat as fatal, while font registration
 * errors are only logged.
 */
package quararix.util;

import com.aspose.cells.FolderFontSource;
import com.aspose.cells.FontConfigs;
import com.aspose.cells.FontSourceBase;
import com.aspose.cells.License;
import com.aspose.pdf.Document;
import com.aspose.slides.FontsLoader;
import com.aspose.words.FontSettings;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.QuararixException;

/**
 *
 * 功能:Office相关工具类
 */

public final class OfficeUtil {

    private static final Logger LOG = Logger.getLogger(OfficeUtil.class);
    /**
     * Set only after every library has accepted the license, so an attempt that fails leaves it
     * false and the next call starts over.
     */
    private static boolean inited = false;

    private OfficeUtil() {
    }

    /**
     * 功能: 初始化Aspose组件License
     */
    public static void initLicense() {
        if (inited) {
            return;
        }
        // Encrypted license text; only the part after the fixed prefix is passed to
        // AESCryption.decrypt.
        String licenseText = "ftp://46SU/t+ytBVRwXfSYS/4uPSK76urzc6v4I9fkliZDmu+3Rrf+Pwv5RRQf0xN8Qgm2qrtL9p3QI+htkm8nxM2lA7gKbZAC3btfW8ZUtOJoTcFpzNl8X9Ihgol61RNJg0kvfh6B9pkoc4Xd5WJ6Lw07oBG3+j2kcXfYjNmLXlGmg9UGx8/ARJV+Ie/6ZX/soJarWFnhACI/do8qMiMm4EIvre7dfMXi5pSrrTT+hsJ8nCHin0tbabMdSzbKb6MZTeIHS9KP7eaaUOE0bSuHH8bB1pxzhW1Zfr+2+BKFE3RqV6TkZXysbUFUwguYDbysB9FyiuAbb5HMpDpoKUTy61Ke6SeHikyfhGCo4+IbEHkjBJz4pnfvr41LooQLE0ytMNMzHBz37cS0oYGGnbvDjld1/1iH0xZS/5ZPRbpRq26GkOfy22k+rO2FSfdbi18uFSVWJZ5lxuIaAZTy5ZEBwy1lTpUpw0rKsWJcd9K2k1jrQprzTEzm7pSNqfh3/AEVglod4cWhNsCnqPU5bRgisrPMONqjNcd+pqlINHDqutdWParZVj5szPVrxI3NG9zSP2DlosBqm548JII9Goh22o3DC2JS0jUdZRYjj6XpONsKzk59tXdbGd5ialbxE+7W2nmdV3y/BuFFoi4c3o4njdWlwZ1W0eqMdBDvf2pakcEIHPrF/9dFXdaxs0j8eCO+Tfo/GGt2CsUPi6zL7BOuBgTCwdbooPGml70Vw5ogxv633qt2cdQk2QXOoDav5XawUh9fGCfNYRTHqvKpFXbGcwOL1tC7c+SKeCa3GnFR6nM8kiI0Rb6pjomxxaDzUZpMWERDpamN0DVArkAxITVgh89Zeiev/4cOyQSAymNE2R2YQSqIOY7Yry5+xCCRqCk55FsVGPOgGOuRjaJfqwm79ybtb3v5g9xUl4FirEj+PnRqCa41U4UciNzF9ngugRJFxunKy2NMtAr4IVfGPZMs9D+cwJlqY0QtlL5vfns3RdFn1ExbiI7WdisSxJ+cAGK5z2uVjqigUDJ1c+cJeVIP4nUU1yuUgCZNBTIqEwaW5ooSvCf+TWwskqHdkFRVV+OkRp+cPEgJyLyksase3E7ufnYidlFd3+eK4+JBgevn1yLUbAhssd0j2uTmX0C2Gzgr05STzNGfV1qhQifYfQHQNPq8G2yWtUNiyWeo5u/yrhXHSphsztBF1e311qk94Y4CEz5+j6O/GB1YNCwutJxrLc1v4FDl27wMRz1N/n4syNvGUjEWWrSJo720lu2OwnysDZv428yNlVksG7xHSUZnt2ervAsmWVZqf5qzfR+f3SFeTkgFN9+ZvWFbT5ap9GcKLwLs4+n59aRTTlD32u6CSDqrg==";

        // Strip prefix and decrypt license
        licenseText = licenseText.substring("ftp://".length());
        licenseText = AESCryption.decrypt(licenseText);

        // Cells
        License license = new License();
        // The Cells license reads the decrypted text through a Reader and is not wrapped, so any
        // exception it raises propagates as is. Words, Slides and PDF below each read the same
        // text as UTF-8 bytes and wrap their failures in LICENSE_ERROR.
        license.setLicense(new StringReader(licenseText));

        // Words
        try {
            com.aspose.words.License lic = new com.aspose.words.License();
            lic.setLicense(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new QuararixException(CommonErrorCode.LICENSE_ERROR, e);
        }

        // Slides
        try {
            com.aspose.slides.License lic = new com.aspose.slides.License();
            lic.setLicense(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new QuararixException(CommonErrorCode.LICENSE_ERROR, e);
        }

        // Pdf
        try {
            com.aspose.pdf.License lic = new com.aspose.pdf.License();
            lic.setLicense(new ByteArrayInputStream(licenseText.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new QuararixException(CommonErrorCode.LICENSE_ERROR, e);
        }

        // Reached only when all four license calls succeed.
        inited = true;
    }

    /**
     * 功能: 初始化Office相关（含Aspose）字体目录
     */
    public static void initFontDir() {
        // ConfigHelper supplies both the config file name and the servlet context; the context is
        // used to resolve the key under which the font folder is stored.
        String configFile = quararix.util.ConfigHelper.getInstance().getConfigPropFileName();
        File file = new File(configFile);

        ServletContext context = quararix.util.ConfigHelper.getInstance().getContext();
        String fontDir = null;
        Properties prop = null;
        String indexDirKey = null;
        // When the file is missing, prop stays null, so a default folder is used below but nothing
        // is written back.
        if (file.exists() && file.isFile()) { // 文件存在，读出字体目录
            try {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                prop = new Properties();
                try {
                    prop.load(fis);
                } finally {
                    fis.close();
                }

                // The key name is resolved through CommonUtil and is reused below when the default
                // is written.
                indexDirKey = CommonUtil.getInstance().getConfigKeyName(context, "fontDir"); // 获得字体目录字段名
                fontDir = prop.getProperty(indexDirKey);
            } catch (IOException ex) {
                throw new QuararixException(CommonErrorCode.INIT_FONT_DIR_ERROR, ex);
            }
        }

        if (fontDir == null) { // 未配置字体目录，使用默认目录并写回配置文件
            String configDir = quararix.util.ServerUtil.getConfigFileDir();
            // For example, with a config directory of "/opt/app/" and product name "abc", this
            // gives "/opt/app/./Font-abc", which getCanonicalFile later reduces to
            // "/opt/app/Font-abc".
            fontDir = configDir + "./Font-" + quararix.util.ServerUtil.getProductNameLowerCase();

            if (prop != null) {
                try {
                    // Rewrites the whole properties file with the default added; Properties.store
                    // does not keep the file's original comments or key order.
                    prop.setProperty(indexDirKey, fontDir);
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        prop.store(fos, null);
                    } finally {
                        fos.close();
                    }
                } catch (IOException ex) {
                    throw new QuararixException(CommonErrorCode.INIT_FONT_DIR_ERROR, ex);
                }
            }
        }

        // An empty configured value skips all font setup.
        if (!StringUtil.isNullOrEmpty(fontDir)) {
            try {
                File dir = new File(fontDir).getCanonicalFile();
                if (!dir.exists()) {
                    // On a fresh install this creates an empty folder, which containsFonts then
                    // rejects, so registration waits until fonts are placed there.
                    dir.mkdirs();
                }
                // containsFonts also registers every font file with AWT as a side effect of
                // listing the folder.
                if (containsFonts(dir)) {
                    String fontFolder = dir.getCanonicalPath();
                    final String[] fontPaths = new String[]{fontFolder};
                    LOG.debug("Fonts dir: " + fontFolder);
                    try {
                        List<FontSourceBase> fontSourceBases = new ArrayList<FontSourceBase>(Arrays.asList(FontConfigs.getFontSources()));
                        // Inserted at index 0 so this folder is searched before the existing Cells
                        // font sources, which are kept; true asks for subfolders to be scanned.
                        fontSourceBases.add(0, new FolderFontSource(fontFolder, true));
                        FontConfigs.setFontSources(fontSourceBases.toArray(new FontSourceBase[0]));
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }

                    try {
                        // Each library is configured in its own try, so one library that fails
                        // does not stop the others; true asks Words to scan recursively.
                        FontSettings.setFontsFolder(fontFolder, true);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }

                    try {
                        Document.setLocalFontPaths(Arrays.asList(fontPaths));
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }

                    try {
                        // Catches Throwable rather than Exception, so Error subclasses raised
                        // while loading fonts are logged as well.
                        FontsLoader.loadExternalFonts(fontPaths);
                    } catch (Throwable e) {
                        LOG.error(e.getMessage(), e);
                    }

                    // 清除临时目录中以 +~JF 开头的 .tmp 临时文件
                    String tmpDir = System.getProperty("java.io.tmpdir");
                    File tempFontFile = new File(tmpDir);
                    String[] files = tempFontFile.list();
                    for (int i = 0; i < files.length; i++) {
                        String fileName = files[i];
                        if(fileName.startsWith("+~JF") && fileName.endsWith(".tmp")){
                            File temp = new File(tmpDir + File.separator + fileName);
                            // Only regular files are deleted. A failed delete() just returns false
                            // and is ignored, and this cleanup runs only when the folder holds
                            // fonts.
                            if(temp.isFile()) {
                                try {
                                    temp.delete();
                                }catch(Exception e) {
                                }
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                throw new QuararixException(CommonErrorCode.INIT_FONT_DIR_ERROR, ex);
            }
        }
    }

    /**
     * 功能:判断是否存在字体文件
     *
     * @return 是否存在字体文件
     */
    private static boolean containsFonts(File dir) {
        // Each matching file is registered with the local graphics environment inside the filter.
        // A file that fails to load is logged but still counts as a font file.
        final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (dir.isDirectory()) {
            File[] list = dir.listFiles(new FileFilter() {
                // 文件名以.ttf .ttc .otf .fon 结尾即为字体文件，并尝试注册该字体
                public boolean accept(File file) {
                    if (file.isFile()) {
                        String name = file.getName().toLowerCase();
                        // The name is lower-cased first, so the extension test ignores case; for
                        // example "SimSun.TTC" matches. TRUETYPE_FONT is passed for all four
                        // extensions.
                        if (name.endsWith(".ttf") || name.endsWith(".ttc") || name.endsWith(".fon") || name.endsWith(".otf")) {
                            try {
                                Font font = Font.createFont(Font.TRUETYPE_FONT, file);
                                env.registerFont(font);
                            } catch (Exception e) {
                                LOG.error(e.getMessage(), e);
                            }
                            return true;
                        }
                    }
                    return false;
                }

            });
            // listFiles returns null on an I/O error, which is treated like an empty folder.
            return ((list != null) && (list.length > 0));
        }
        return false;
    }

}
