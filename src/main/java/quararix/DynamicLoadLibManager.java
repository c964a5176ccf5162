/*
 * Keeps one class loader per subfolder of a library folder, plus a shared loader for jars lying in
 * the folder itself, and rebuilds them when the folder changes. init creates the folder, runs
 * load, then starts a monitor; onStart clears the static directoryChanged flag, any create, change
 * or delete event sets it, and onStop runs load once if it was set. load copies the jars to a temp
 * folder and builds loaders on the copies, not on the watched files. loadClass takes the catalog's
 * loader from the map and falls back to the shared loader.
 */
package quararix;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.util.DBType;
import quararix.util.PropertiesUtil;
import quararix.util.StringUtil;

public class DynamicLoadLibManager extends FileAlterationListenerAdaptor {
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicLoadLibManager.class);
	/**
	 * Set by every event callback and cleared by onStart, so it records whether anything changed
	 * during one observer check.
	 */
	private static boolean                         directoryChanged = false ;
	/**
	 * Relative path, resolved against the working directory; each subfolder name becomes a catalog
	 * key.
	 */
	private static String                          dynamicLibraryPath = "./dynamicLibraryPath";
	/**
	 * Catalog name to loader; only subfolders holding at least one jar get an entry. Every read
	 * and write of the map locks on the map itself.
	 */
	private static Map<String, DriverLoader>       dbtypeToLoader = new HashMap<String, DriverLoader>();
	private        FileAlterationMonitor           monitor; 
	/**
	 * Loads jars lying directly in the library folder; null when there are none, which loadClass
	 * treats as having no fallback.
	 */
	private static URLClassLoader 			       commonClassLoader;
	/**
	 * Used by the observer's directory filter, so only folders whose parent is the library folder
	 * are matched.
	 */
	private FileFilter fileFilter = new FileFilter() {
		public boolean accept(File pathname) {
			return checkParentFileIsDynamicLibraryPath(pathname);
		}
	};
	
	/**
	 * Pairs a catalog folder with the loader built from its jar copies; the loader stays null
	 * until load finds jars to copy.
	 */
	private class DriverLoader{
		private URLClassLoader classLoader;
		private File directory;
		DriverLoader(File directory) {this.directory = directory;}
		public URLClassLoader getClassLoader() { return classLoader;}
		public void setClassLoader(URLClassLoader classLoader) { this.classLoader = classLoader;}
		public File getDirectory() { return directory;} 
	}
	/**
	 * Same folder creation as the start of init, without loading or watching.
	 */
	public void createDir(){
		File directory = new File(dynamicLibraryPath);
		if(!directory.exists())
			directory.mkdirs();
	}
	/**
	 * A blank path, or a path that is not a folder, ends here with a warning and leaves monitor
	 * null, so stop then does nothing.
	 */
	public void init(){
		if(StringUtils.isBlank(dynamicLibraryPath)){
			LOGGER.warn("dynamicLibraryPath  is blank");
			return ;
		}
		File directory = new File(dynamicLibraryPath);
		if(!directory.exists())
			directory.mkdirs();
		if(!directory.isDirectory()){
			LOGGER.warn("{}({}) is not a directory" ,dynamicLibraryPath, directory.getAbsolutePath());
			return ;
		}
		
		// Loaders are built once before watching starts, so classes can be loaded as soon as init
		// returns.
		load();
		// Interval in milliseconds: the folder is checked every 30 seconds, so a change can take
		// up to that long to trigger a reload.
		monitor = new FileAlterationMonitor(30000);
		monitor.setThreadFactory(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				 return new Thread(r, "FileAlterationMonitorThread");
			}
		});
		   // Observed entries are .jar and .properties files plus catalog folders directly under
		   // the library folder; a folder failing the filter is not walked, so deeper folders go
		   // unwatched.
		   IOFileFilter catalogDirFilter = FileFilterUtils.and(FileFilterUtils.directoryFileFilter(), FileFilterUtils.asFileFilter(fileFilter));
 		   IOFileFilter libFileFilter = FileFilterUtils.or(FileFilterUtils.suffixFileFilter(".jar"),FileFilterUtils.suffixFileFilter(".properties"));
		   IOFileFilter observedFilter = FileFilterUtils.or(libFileFilter,catalogDirFilter);
		   FileAlterationObserver observer = new FileAlterationObserver(directory,observedFilter); 
		   observer.addListener(this); 
		   monitor.addObserver(observer); 
		try {
			LOGGER.info("start a FileAlterationMonitor,Observe changes in {}" ,directory.getAbsolutePath());
			// Starts the monitor's background thread; a failure is rethrown unchecked to init's
			// caller.
			monitor.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 加载驱动路径下面子目录的jar包和properties文件
	 */
	private void load(){
		LOGGER.info("classLoader renew start！");
		// Copies go under the system temp folder: root jars into quararixDynamicLib itself,
		// catalog jars into quararixDynamicLib/<catalog>.
		File temp = FileUtils.getTempDirectory();	
		File quararixDynamicLib = new File(temp,"quararixDynamicLib");
		// Old loaders are released first so their jar files are closed before the temp copies
		// under quararixDynamicLib are deleted and the folders made again for the new copies.
		synchronized (dbtypeToLoader) {
			releaseAllDriverClassLoader(quararixDynamicLib);
		}
		File dynamicLibraryDir = new File(dynamicLibraryPath);
		// getJarUrls lists only the top level, so the shared loader gets root jars and none from
		// catalog subfolders.
		ArrayList<URL> jarUrls = getJarUrls(dynamicLibraryDir, quararixDynamicLib);
		if(jarUrls.size() > 0){
			// Built with the default parent, the system class loader.
			commonClassLoader = new URLClassLoader(jarUrls.toArray(new URL[jarUrls.size()]));
		}
		else{
			commonClassLoader = null;
		}
		synchronized (dbtypeToLoader) {
			// Entries are rebuilt from scratch, so a deleted catalog folder drops out of the map.
			dbtypeToLoader.clear();
			Map<String,HashMap> dbtypeToProperty = new HashMap<String, HashMap>();
			File[] listFiles = dynamicLibraryDir.listFiles();
			for (File file : listFiles) {
				if(file.isDirectory()){
					@SuppressWarnings("unchecked")
					Collection<File> propFiles = FileUtils.listFiles(file, new String[]{"properties"}, false);
					Collection<File> jarFiles = FileUtils.listFiles(file, new String[]{"jar"}, false);
					// A folder with only properties files gets no loader, though its properties
					// are still recorded below.
					if(!jarFiles.isEmpty())
						dbtypeToLoader.put(file.getName(), new DriverLoader(file));
					HashMap<String,String> dbtypeProperty = new HashMap<String, String>();
					if(!propFiles.isEmpty()){ //存在properties文件
						for (File propFlie : propFiles) {
							PropertiesUtil prop = new PropertiesUtil(propFlie.getPath());
							Set<String> keys = prop.getKeys();
							for(String key:keys){
								// Only useParentClassLoader is kept; with several properties
								// files, a later file read overwrites an earlier one's value.
								if(Objects.equals(key, "useParentClassLoader")){
									dbtypeProperty.put(key, prop.getValue(key));
								}
							}
						}
					}
					// Every subfolder gets an entry, even an empty one, so each catalog in
					// dbtypeToLoader finds a non-null map below.
					dbtypeToProperty.put(file.getName(), dbtypeProperty);
				}
			}
			
			for (Map.Entry<String, DriverLoader> entry : dbtypeToLoader.entrySet()) {
				String driverCatalog = entry.getKey();
				Map<String , String> dbProperty = dbtypeToProperty.get(driverCatalog);
				boolean isUseParentClassLoader = false ;
				String strUseParentClassLoader = dbProperty.get("useParentClassLoader");
				// Only the exact lower-case string true enables it; for example TRUE or yes leaves
				// it false.
				if ((!StringUtil.isNullOrEmpty(strUseParentClassLoader)) && "true".equals(strUseParentClassLoader)) {
					isUseParentClassLoader = true;
				}
				DriverLoader driverLoader = entry.getValue();
				URLClassLoader classLoader = driverLoader.getClassLoader();
				File path = driverLoader.getDirectory();
				// A folder removed since the listing above is skipped, and its loader stays null.
				if(!path.exists())
					continue;
				File tempDir = new File(quararixDynamicLib,driverCatalog);
				ArrayList<URL> urls = getJarUrls(path,tempDir);
				if(urls.size() > 0){
					// These catalogs use this class's own loader as parent, so classes visible to
					// it are found through that parent first; other catalogs get the system class
					// loader as parent.
					if(isUseParentClassLoader || Objects.equals(driverCatalog, DBType.HUAWEI.name()) 
												|| Objects.equals(driverCatalog, DBType.HADOOP_HIVE.name())
												|| Objects.equals(driverCatalog, DBType.IMPALA.name())
												|| Objects.equals(driverCatalog, DBType.SPARK_SQL.name())) //这些驱动使用父类加载器
						classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]),getClass().getClassLoader());
					else
						classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
					driverLoader.setClassLoader(classLoader);
				}
			}
		}
		LOGGER.info("classLoader renew finished！");
	}
	
	/**
	 * Copies each top-level jar of srcDir into tempDir and returns file URLs of the copies. A
	 * missing srcDir is created and gives an empty list; a jar whose copy fails or whose URL
	 * cannot be formed is left out, so the list can be shorter than the jars found.
	 */
	private ArrayList<URL> getJarUrls(File srcDir,File tempDir){
		ArrayList<URL> urls = new ArrayList<URL>(); 
		if(!srcDir.exists()){
			srcDir.mkdirs();
			return urls;
		}
		@SuppressWarnings("unchecked")
		Collection<File> listFiles = FileUtils.listFiles(srcDir, new String[]{"jar"}, false);
		if(!tempDir.exists())
			tempDir.mkdirs();
		
		for (File srcFile : listFiles) { //copy jar file to temp directory
			// Same file name in tempDir, so an existing copy is overwritten.
			File destFile = new File(tempDir,srcFile.getName());
			InputStream input = null ;
			OutputStream output = null;
			try {
				input = new FileInputStream(srcFile);
				output = new FileOutputStream(destFile);
				LOGGER.info("copy file  {}  to {}!" ,srcFile.getAbsolutePath(), destFile.getAbsolutePath());
				IOUtils.copy(input, output);
				LOGGER.info("copy finished!" ,srcFile.getAbsolutePath(),destFile.getAbsolutePath());
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e);
				// A missing or partial copy is not handed to the loader.
				continue;
			}
			finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
			try {
				URL url = destFile.toURI().toURL();
				urls.add(url);
				LOGGER.info("{}  have been add to URLS!" ,url.toString());
			} catch (MalformedURLException e) {
				LOGGER.warn("file:{}		call toURI().toURL() method throw MalformedURLException",srcFile.getAbsolutePath());
				LOGGER.warn(e.getMessage());
			}
		}
		return urls;
	}
	
	/**
	 * Each loader is closed, which closes its jar files, before its temp copies are deleted.
	 */
	private static void releaseAllDriverClassLoader(File quararixDynamicLib){
		try {
			for (Map.Entry<String, DriverLoader> entry : dbtypeToLoader.entrySet()) {
				String driverCatalog = entry.getKey();
				DriverLoader driverLoader = entry.getValue();
				if(driverLoader == null) continue;
				URLClassLoader classLoader = driverLoader.getClassLoader();
				File tempDir = new File(quararixDynamicLib,driverCatalog);
				if(classLoader != null){
					LOGGER.info("release classLoader");
					classLoader.close();
				}
				try {
					LOGGER.info("delete directory {}",tempDir.getAbsolutePath());
					FileUtils.deleteDirectory(tempDir);
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
				LOGGER.info("make directory {}",tempDir.getAbsolutePath());
				// The folder is recreated empty so load can copy the new jars into it.
				tempDir.mkdirs();
			}
			// The shared loader is closed after the catalog loaders; its root jar copies are not
			// deleted here and are overwritten by the next copy.
			if(commonClassLoader != null){
				commonClassLoader.close();
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Tries the catalog's own loader first and falls back to the shared loader when the catalog
	 * has no loader or lacks the class. Example: catalog MYSQL whose loader lacks the class while
	 * the shared loader has it returns the shared loader's class; with no shared loader, the first
	 * ClassNotFoundException is rethrown.
	 */
	public static Class<?> loadClass(String driverCatalog, String className) throws ClassNotFoundException {
		// A null catalog throws at once, without trying the shared loader.
		if(driverCatalog == null) throw new ClassNotFoundException(className);
		// Read once, so a reload setting the field to null after the checks below cannot fail them.
		URLClassLoader commonClassLoader = DynamicLoadLibManager.commonClassLoader;
		DriverLoader driverLoader = null;
		// The lock is held only for the lookup, not while the class loads.
		synchronized (dbtypeToLoader) {
			driverLoader = dbtypeToLoader.get(driverCatalog);
		}
		URLClassLoader classLoader = null;
		if(driverLoader != null)
			classLoader = driverLoader.getClassLoader();
		if(classLoader == null) {
			if(commonClassLoader == null){
				throw new ClassNotFoundException(className);
			}
				
			// Loads through the shared loader are serialized by locking on it.
			synchronized (commonClassLoader) {
				return commonClassLoader.loadClass(className);
			}
		}
		try {
			return classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			if(commonClassLoader == null){
				throw e;
			}
			synchronized (commonClassLoader) {
				return commonClassLoader.loadClass(className);
			}
			
		}
	
	}
	
	/**
	 * The observer calls this before each check, then the event callbacks, then onStop.
	 */
	public void onStart(final FileAlterationObserver observer) {
		directoryChanged = false ;
	}
	    
	public void onStop(final FileAlterationObserver observer) {
		// At most one reload runs per check, however many events fired.
		if(directoryChanged){
			LOGGER.info("Directory[{}] changes detected", dynamicLibraryPath);
			// Takes the same lock as loadClass's lookup, so no lookup sees the map mid-rebuild;
			// load locks it again, which Java allows for the same thread.
			synchronized (dbtypeToLoader) {
				load();
			}
		}
	}

	@Override
	public void onFileDelete(File file) {
		directoryChanged = true ;
		LOGGER.info("The file({}) was deleted! " ,file.getAbsolutePath());
	}

	@Override
	public void onFileCreate(File file) {
		directoryChanged = true ;
		LOGGER.info("The file({}) was created! " , file.getAbsolutePath());
	}

	@Override
	public void onFileChange(File file) {
		directoryChanged = true ;
		LOGGER.info("The file({}) was changed! ", file.getAbsolutePath());
	}

	@Override
	public void onDirectoryChange(File directory) {
		directoryChanged = true ;
		LOGGER.info("The directory({}) was changed! ", directory.getAbsolutePath());
	}

	@Override
	public void onDirectoryCreate(File directory) {
		directoryChanged = true ;
		LOGGER.info("The directory({}) was Created! ", directory.getAbsolutePath());
	}

	@Override
	public void onDirectoryDelete(File directory) {
		directoryChanged = true ;
		LOGGER.info("The directory({}) was Deleted! ", directory.getAbsolutePath());
	}
	
	public String getDynamicLibraryPath() {
		return dynamicLibraryPath;
	}
	
	/**
	 * The same path does nothing; any other path is stored and load runs on it at once.
	 */
	public void setDynamicLibraryPath(String dynamicLibraryPath) {
		if(StringUtil.equals(dynamicLibraryPath,DynamicLoadLibManager.dynamicLibraryPath))
			return ;
		DynamicLoadLibManager.dynamicLibraryPath = dynamicLibraryPath ;
		load();
	}
	
	public void stop(){
		if(monitor != null){
			try {
				// Zero means no wait before stopping the thread; errors are ignored.
				monitor.stop(0);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns a sorted copy, so callers can iterate it while a reload changes the map.
	 */
	public static Set<String> getDriverCatalogs(){
		synchronized (dbtypeToLoader) {
			return new TreeSet<String>(dbtypeToLoader.keySet());
		}
	}
	/**使用无缓存的方式来获取所有的驱动目录
	 */
	public static Set<String> getDriverCatalogsNoCache(){
		// The folder is read as load reads it, but no loader is rebuilt or released: subfolders
		// with at least one jar are the catalogs.
		Set<String> catalogs = new TreeSet<String>();
		File[] listFiles = new File(dynamicLibraryPath).listFiles();
		// A null listing, from a missing or unreadable folder, gives an empty set.
		for (int i = 0; listFiles != null && i < listFiles.length; i++) {
			if(listFiles[i].isDirectory() && !FileUtils.listFiles(listFiles[i], new String[]{"jar"}, false).isEmpty())
				catalogs.add(listFiles[i].getName());
		}
		return catalogs;
	}
	
	/**
	 * Example: with the path ./dynamicLibraryPath, the folder ./dynamicLibraryPath/MYSQL has the
	 * same absolute parent and passes, while ./dynamicLibraryPath/MYSQL/lib does not.
	 */
	private Boolean checkParentFileIsDynamicLibraryPath(File directory){
		File dynamicLibraryDir = new File(dynamicLibraryPath);
		String path = directory.getParentFile().getAbsolutePath();
		if(path == null) {
			return false;
		}
		
		if(path.equals(dynamicLibraryDir.getAbsolutePath())) {
			return true;
		}else {
			return false;
		}

	}
}
