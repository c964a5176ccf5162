/*
 * Serves static web resources (scripts, styles, templates and text) from a resource locator or the
 * servlet context. A request can ask for one file with the name parameter, or for several files
 * joined together with names or htmls, with a separator after each file. Every file goes through
 * writeFileContent. It reads bytes through a soft-reference content cache. It then either minifies
 * JavaScript and replaces language markers for the user's locale, caching that result per name,
 * length and locale, or it only replaces markers. All output is buffered before any byte reaches
 * the client, and an exception turns into a 404 body. init can fill both caches ahead of time for
 * a fixed script list when DO-JSMIN is set.
 */
package quararix;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.inconspicuous.jsmin.JSMin;

import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpSession;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.StringUtil;

public class GbkJsp extends HttpServlet
{
    // JS文件进行Min后的缓存键
    private class JSKey {
        private String name;
        private Locale locale;
        private int length;
        /**
         * A key value for minified script bytes. The same path gets separate entries for each
         * source byte length and each locale.
         */
        JSKey(String name, int length, Locale locale) {
            this.name = name;
            this.length = length;
            this.locale = locale;
        }

        /**
         * Computes (name.hashCode() * 31 + length) * 31 + locale.hashCode(). When name or locale
         * is null it falls back to the identity hash, so such a key only matches itself.
         */
        @Override
        public int hashCode() {
            if(name != null&&locale != null)
                return (name.hashCode() * 31 + length) * 31 + locale.hashCode();
            return super.hashCode();
        }

        /**
         * All three parts must match. Locale matters here because the cached bytes already hold
         * the language text for that locale.
         */
        @Override
        public boolean equals(Object obj) {
            JSKey key = (JSKey)obj;
            return key.name.equals(name) && key.length == length && locale.equals(key.locale);
        }

    };
    /**
     * Holds minified, language-replaced script bytes. It is static, so every servlet instance
     * shares it. Soft references let the garbage collector drop entries when memory is low, and
     * the concurrent map allows parallel requests.
     */
    private static Map<JSKey, SoftReference<byte[]>> jsCacheMap = new ConcurrentHashMap<JSKey, SoftReference<byte[]>>();
    /**
     * Holds the raw file bytes, keyed by the path with its leading "/" added. It is only filled
     * outside the development environment.
     */
    private static Map<String, SoftReference<byte[]>> contentCacheMap = new ConcurrentHashMap<String, SoftReference<byte[]>>();

	private static final long serialVersionUID = 11002L;
	private static final Logger LOG = Logger.getLogger(GbkJsp.class);

    /**
     * Set by init from the DO-JSMIN parameter or by setDoJsmin. When it is false, minification is
     * off for every request.
     */
    private static boolean doJsmin;

    /**
     * When set, this is consulted before the servlet context for every file read.
     */
    private static IResourceLocator resourceLocator;


    public static boolean isDoJsmin() {
        return doJsmin;
    }

    public static void setDoJsmin(boolean doJsmin) {
        GbkJsp.doJsmin = doJsmin;
    }

    public static IResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Dotted script names that init reads ahead of time. They are mapped to paths the same way as
     * the names parameter, for example "freequery.tree.TreeView" becomes
     * "vision/js/freequery/tree/TreeView.js".
     */
    private static final String[] DEFAULT_LOAD_JS_NAMES = {
        "Configuration",
        "bof.baseajax.common.AbstractAction",
        "bof.baseajax.common.Application",
        "bof.baseajax.common.BannerView",
        "bof.baseajax.common.BaseActionGroup",
        "bof.baseajax.common.CompositeAction",
        "bof.baseajax.common.LoginView",
        "bof.baseajax.common.MainView",
        "bof.baseajax.common.QuickSearchWrapper",
        "bof.baseajax.common.actions.LoginAction",
        "bof.baseajax.common.actions.MainFrameAction",
        "bof.usermanager.UserService",
        "freequery.actions.AbstractTabAction",
        "freequery.actions.BrowseAction",
        "freequery.actions.CatalogDisplayAction",
        "freequery.actions.HelpAction",
        "freequery.actions.PrivateFolderAction",
        "freequery.actions.SuperviseAction",
        "freequery.businessview.EnumQueryType",
        "freequery.catalogdisplay.CatalogDisplayCommandFactory",
        "freequery.catalogdisplay.CatalogDisplayDefaultCommand",
        "freequery.catalogdisplay.CatalogDisplayManager",
        "freequery.catalogdisplay.CatalogDisplayTree",
        "freequery.catalogdisplay.FlatCatalogDisplayTree",
        "freequery.common.AbstractTaskPanel",
        "freequery.common.BaseCommandFactory",
        "freequery.common.CommonSettingsCommandFactory",
        "freequery.common.DealBackspaceKey",
        "freequery.common.FrameView",
        "freequery.common.LocationBar",
        "freequery.common.TransferData",
        "freequery.common.TransferDataNode",
        "freequery.common.codeutil.CodeHandler",
        "freequery.common.codeutil.Coder",
        "freequery.common.codeutil.HexadecimalCoder",
        "freequery.common.codeutil.ReplaceCoder",
        "freequery.common.codeutil.ReserveCoder",
        "freequery.common.modalWindow",
        "freequery.common.util",
        "freequery.config.configitem.AbstractSystemConfigItem",
        "freequery.config.configitem.ApplicationTitleSetting",
        "freequery.control.BrowseTabPages",
        "freequery.control.LimitTabPages",
        "freequery.control.PageItem",
        "freequery.control.PagePanel",
        "freequery.control.TabPages",
        "freequery.control.TaskPanel",
        "freequery.control.TaskPanelItem",
        "freequery.control.logger",
        "freequery.dialog.BaseDialogEx",
        "freequery.dialog.DataSourceDialog",
        "freequery.dialog.dialogFactory",
        "freequery.lang.CustomEvent",
        "freequery.lang.EventAgent",
        "freequery.lang.compatutil",
        "freequery.lang.domutils",
        "freequery.lang.eventutil",
        "freequery.lang.lang",
        "freequery.lang.registry",
        "freequery.main.AbstractTabView",
        "freequery.main.BrowseView",
        "freequery.menu.PopupMenu",
        "freequery.querybrowser.BrowseBaseManager",
        "freequery.querybrowser.QBTaskPanel",
        "freequery.querybrowser.SuperviseManager",
        "freequery.resourcemanager.BaseManager",
        "freequery.resourcemanager.TreeWrapper",
        "freequery.thirdparty.connection",
        "freequery.toolkit.TKDefaultCommand",
        "freequery.toolkit.ToolKitTaskPanel",
        "freequery.tree.CatalogTree",
        "freequery.tree.CatalogTreeNode",
        "freequery.tree.CatalogTreeSearchBar",
        "freequery.tree.FlatCatalogTreeNode",
        "freequery.tree.ListResult",
        "freequery.tree.SuperviseTree",
        "freequery.tree.SuperviseTreeNode",
        "freequery.tree.TreeNode",
        "freequery.tree.TreeResult3",
        "freequery.tree.TreeView",
        "freequery.tree.catalogElementType",
        "freequery.tree.superviseCommandFactory",
        "freequery.widget.Module",
        "freequery.widget.Module2",
        "quararix.map.map",
        "thirdparty.awesomplete.awesomplete",
        "thirdparty.highcharts.highstock",
        "thirdparty.jquery.jquery",
        "thirdparty.layer.layer",
        "thirdparty.scrollbar.perfect_scrollbar"
    };

    public static void setResourceLocator(IResourceLocator locator) {
        resourceLocator = locator;
    }

    /**
     * Drops both caches and the locator's own cache, so the next request reads and minifies every
     * file again.
     */
    public static void clearCache() {
        contentCacheMap.clear();
        jsCacheMap.clear();
        if(resourceLocator != null)
            resourceLocator.clearCache();
    }

	/**
	 * Builds the whole response in memory, so a failure partway through throws away the partial
	 * output and only the 404 text is sent.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse resp)
	throws ServletException, IOException
	{
	    String fileName = null;
		// Taken before the try block so that the catch can still write the error text to it.
		ServletOutputStream out = resp.getOutputStream();
        String currentName = null;
		try {
        	fileName = request.getParameter("name");
        	ByteArrayOutputStream bo = new ByteArrayOutputStream();
        	// Every response is labelled plain text in UTF-8, including scripts and styles; only
        	// the api.js path below switches to JavaScript.
        	resp.setContentType("text/plain; charset=UTF-8");
        	if(fileName != null)
        	{
        	    // as the lookup reads it, with "//" and "./" segments resolved; writeFileContent adds the leading "/" back
        	    String checkedName = ("/" + fileName.replace('\\', '/')).replaceAll("/+(\\./+)*", "/").substring(1);
        	    // The prefix test uses the normalized name, while the ".." test and the later read
        	    // use fileName as given.
        	    if(checkedName.startsWith("WEB-INF") || checkedName.startsWith("META-INF") || fileName.contains(".."))
        	    {
        	        // 禁止直接访问资源目录
        	        bo.write("FORBIDDEN".getBytes());
        	        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        	    }
        	    else
        	    {
        			if(fileName.endsWith("/thirdparty/bmap/api.js"))
        				resp.setContentType("text/javascript; charset=UTF-8");

        			//只允许加载这些后缀的资源文件，以防恶意获取资源信息
        			if(! fileName.endsWith(".js") && ! fileName.endsWith(".css") && ! fileName.endsWith(".html") //模板
            		&& ! fileName.endsWith(".template") && ! fileName.endsWith(".txt") && !fileName.endsWith(".ts"))
        			{
        				// Nothing is read for a refused name; the body is the FORBIDDEN text with
        				// status 403.
        				bo.write("FORBIDDEN".getBytes());
            	        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        			}
        			else
        			{
        				// Kept so that the 404 log in the catch block can name the file that
        				// failed.
        				currentName = fileName;
        				// The returned name has a leading "/" added by writeFileContent.
        				fileName = writeFileContent(request, fileName, bo);
        			}
        	    }
        	}
        	else
        	{
        		String names = request.getParameter("names");
        		if(names != null)
        		{
	        		for(String name: StringUtil.split(names, ","))
	        		{
	        			// Example: "freequery.lang.lang" becomes
	        			// "vision/js/freequery/lang/lang.js". Because every dot turns into "/",
	        			// these names cannot carry their own extension.
	        			name = "vision/js/" + name.replace('.', '/') + ".js";
	        			currentName = name;
	        			fileName = writeFileContent(request, name, bo);
	        			// This separator comes after the file's own ending flag. The first failing
	        			// file ends the loop through the exception.
	        			bo.write("!@#$%^&*()".getBytes()); // 文件间分隔符
	        		}
        		}
        		else
        		{
        			// Used only when neither name nor names is present. The entries are paths
        			// relative to "vision/", not dotted names.
        			String templates = request.getParameter("htmls");
	        		for(String name: StringUtil.split(templates, ","))
	        		{
	        		    // A refused entry is replaced by the FORBIDDEN text, but the loop goes on
	        		    // to the remaining entries.
	        		    if(!name.startsWith("WEB-INF") && !name.startsWith("META-INF") && !name.contains("..")
                        && (name.endsWith(".html") || name.endsWith(".template"))) // 只允许输出模板和html
	        			    fileName = writeFileContent(request, "vision/" + name, bo);
	        		    else
	        		        bo.write("FORBIDDEN".getBytes());

	        			// The separator also follows refused entries, so the client can still
	        			// split the output into one part per requested entry.
	        			bo.write("!@#$%^&*()".getBytes());
	        		}
        		}
        	}
        	// Nothing reaches the client before this point, so the status set earlier still takes
        	// effect.
        	bo.close();
        	bo.writeTo(out);
            out.flush();
		} catch(Exception e) {
		    try {
		        // For htmls requests currentName is never assigned, so the log shows null there.
		        LOG.info("HTTP Status 404 . filename not found: " + e.getMessage() + " in " + currentName, e);
		        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		        // The exception message is passed through replaceHTML before it is echoed into the
		        // body.
		        out.write(("HTTP Status 404 . filename not found: " + StringUtil.replaceHTML(e.getMessage())).getBytes());
		    } catch(Exception e2) {
		    }
		}
	}

	/**
	 * 输出文件内容
	 * @param fileName 相对路径文件名，建议加上/
	 * @param bo 输出流
	 * @return 以/开头的文件名
	 */
	private String writeFileContent(HttpServletRequest request, String fileName, ByteArrayOutputStream bo) throws Exception
	{
	    try {
	    // Example: "vision/js/a.js" becomes "/vision/js/a.js", so calls with and without the slash
	    // share a single cache key.
	    if(! fileName.startsWith("/") && ! fileName.startsWith("\\"))
	         fileName = "/" + fileName;

		byte[] bytes ;
		boolean isDevEnv = ConfigHelper.getInstance().isDevEnv();
	    SoftReference<byte[]> ref = contentCacheMap.get(fileName);
	    
	    // A soft reference that the collector has cleared gives null here, and the file is then
	    // read again just as on a first request.
	    bytes= ref == null ? null : ref.get();
	    // The development environment always reads the file again, so edits show up without
	    // clearing the cache.
	    if (isDevEnv||bytes==null) {
	        InputStream is = null;

	        // 搜索资源并读取内容
	        if(resourceLocator != null)
	    		is = resourceLocator.getResourceAsStream(fileName);

	    	// The servlet context is only the fallback, used when there is no locator or the
	    	// locator returns null for this path.
	    	if(is == null)
	    		is = request.getSession().getServletContext().getResourceAsStream(fileName);
			
	        if(is == null)
	        {
	            // doGet turns this into a 404. init only logs it and goes on to the next name.
	            throw new FileNotFoundException(fileName);
	        }
			bytes = StringUtil.streamToByteArray(is);


			// Only raw bytes are cached here; the minified and locale-specific bytes go into
			// jsCacheMap.
			if (!isDevEnv) {
				// 非开发环境缓存文件内容
				ref = new SoftReference<>(bytes);
				contentCacheMap.put(fileName, ref);
			}
		}

        // When useglobal=true, minification is skipped, and language replacement is skipped too
        // unless replaceLanguage=true.
        boolean useGlobal = "true".equals(request.getParameter("useglobal"));

        // 1. 对于JS文件，则执行替换标记等操作
        boolean isJs = fileName.endsWith(".js");
        // Feeds both the marker replacement and the JS cache key.
        Locale locale = CommonUtil.getInstance().getUserLocale(request);
        // All five conditions must hold. Example: with DO-JSMIN on, a browser that sends the
        // cookie dojsmin=false still gets the unminified source.
        boolean minify = doJsmin && isJs && ! useGlobal // 全局文件不进行代码压缩
                && checkJSMinCookie(request) && needJSMin(fileName); // cookie是否要求JSMin
        if(minify)
        {
    		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
            // The stream has not been read yet, so available() equals bytes.length. A source whose
            // size has changed therefore gets its own cache entry.
            JSKey key = new JSKey(fileName, in.available(), locale);
            ref = isDevEnv ? null : jsCacheMap.get(key); // the dev environment minifies the reread source anew
            byte[] buff = ref == null ? null : ref.get();
            if(buff == null)
            {
                // A non-null reference with null content means the collector cleared the entry.
                // The warning is logged and the bytes are built again.
                if(ref != null)
                    LOG.warn(fileName + " reference return null");
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
            	    // A minify failure is logged with the file name and rethrown, so the request
            	    // fails instead of sending unminified code.
            	    new JSMin(in, baos).jsmin();
                } catch(Exception e) {
                    Logger.getLogger(getClass()).error("jsmin fail: " + fileName);
                    Logger.getLogger(getClass()).error(e.getMessage(), e);
                    throw e;
                }
            	String content = baos.toString("UTF-8");
            	String text;
            	if(useGlobal)
            	    text = content;
            	else
            	{
                    // 按用户语言替换多语言资源
            	    text = StringUtil.replaceLanguage(content, locale);
            	}
                // Minification runs before marker replacement, and the stored bytes are specific
                // to the locale, which is why locale is part of the key.
                buff = text.getBytes("UTF-8");
                ref = new SoftReference<byte[]>(buff);
                jsCacheMap.put(key, ref);
            }
    		bo.write(buff);
			in.close();
        }
        else
        {
            // Files that are not minified are always decoded and re-encoded as UTF-8, even when no
            // replacement happens.
            String content = new String(bytes, "UTF-8");
            String replaceLanguage = request.getParameter("replaceLanguage");
            // Example: useglobal=true without replaceLanguage gives the content unchanged. Any
            // file under "/vision/js/thirdparty/" whose path contains "/luckysheet" is never
            // replaced.
            String text = (!useGlobal || "true".equals(replaceLanguage)) && needReplaceLanguage(fileName) ?
                StringUtil.replaceLanguage(content, locale) : content; // useglobal=true时除非replaceLanguage=true，否则不替换多语言
            bo.write(text.getBytes("UTF-8"));
        }

        // 添加文件间分隔符
        bo.write(StringUtil.getEndingFlagByFileName(fileName).getBytes());

		bo.flush();

		// Returns the name with its leading slash, which callers use for logging and for later
		// lookups.
		return fileName;
	    } catch(MissingResourceException e) {
	        // Prints the file name and the missing resource key, then rethrows so the caller still
	        // sees the failure.
	        System.err.println(fileName + " miss " + e.getKey());
	        throw e;
	    }
	}

    /**
     * Relies on the leading "/" that writeFileContent adds, since the prefix test expects it.
     */
    private boolean needReplaceLanguage(String fileName) {
        // luckysheet不替换多语言
        if (fileName.startsWith("/vision/js/thirdparty/")
            && fileName.contains("/luckysheet")) {
            return false;
        }
        return true;
    }

    /**
     * Example: "/vision/js/thirdparty/x/dist/a.js" is not minified, while
     * "/vision/js/thirdparty/jquery/jquery.js" is. These are substring tests, so "/min" also
     * matches directories such as "/minimal".
     */
    private boolean needJSMin(String fileName) {
        // 第三方类库中的这些目录不进行压缩
        if(fileName.startsWith("/vision/js/thirdparty/") && // 第三方类库
                (fileName.contains("/dist") || fileName.contains("/min")
                        || fileName.contains("/bmap")
                        || fileName.contains("/source") || fileName.contains("/luckysheet"))) {
            return false;
        }
        return true;
    }

    /**
     * 检验存在名为dojsmin的cookie，且该cookie的值为true或者false<br>
     * @return 检测结果,如果false就不进行Min,直接输出js内容
     */
    private boolean checkJSMinCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if(cookies == null) // 当没有cookies时，按dojsmin为true处理，必须压缩
            return true;
        // The first cookie named dojsmin decides. parseBoolean returns true only for "true",
        // ignoring case, so a value such as "yes" turns minification off.
        for(int i = 0 ; i < cookies.length ; i++) {
            if(cookies[i].getName().equals("dojsmin"))
                return Boolean.parseBoolean(cookies[i].getValue());
        }
        return true;
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse resp)
		throws ServletException, IOException {
		// POST requests are served exactly like GET, with parameters read the same way.
		doGet(request, resp);
	}

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // 预先进行JSMin缓存，加快第一次访问速度
        doJsmin = Boolean.valueOf(config.getInitParameter("DO-JSMIN"));
        // doJsmin is false when DO-JSMIN is absent, because Boolean.valueOf(null) yields false,
        // and it is also false for any value other than "true" ignoring case.
        if(doJsmin) {
            StringUtil.setCacheLanguageBundle(true);
            FakeHttpSession session = new FakeHttpSession();
            session.setServletContext(config.getServletContext());
            // The fake request supplies the session, servlet context, cookies and locale that
            // writeFileContent reads. The cached script bytes are keyed by the locale it reports,
            // so they only help requests with that same locale.
            HttpServletRequest request = new FakeHttpRequest(session);
            // The collected output is thrown away; only the side effect of filling the caches is
            // kept.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
    	    for(String name: DEFAULT_LOAD_JS_NAMES)
    	    {
    			name = "vision/js/" + name.replace('.', '/') + ".js";
    			try {
    	            writeFileContent(request, name, bo);
                } catch (Exception e) {
                    // A missing or failing file only logs a warning, so one bad entry does not
                    // stop servlet startup or the rest of the list.
                    LOG.warn(e.getMessage(), e);
                }
    	    }
        }
    }


}
