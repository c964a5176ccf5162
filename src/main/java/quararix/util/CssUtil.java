/*
 * Builds one combined stylesheet for each HTTP request and streams it to the response. merge picks
 * a file list (the login set, part "0", part "1", or both parts), and includeFile loads each
 * resource, inlines small "../" background images as base64 data urls, fills in language text and
 * caches the bytes per path and locale. For ordinary pages it then adds every css file under an
 * optional theme directory, the configured extension-point files and a chromeframe font file. Both
 * paths end with rules generated from system colour settings. The colour helpers parse "#rrggbb"
 * strings and derive text, hover and selection colours, and the static soft-reference cache is
 * shared by all requests until clearCache empties it.
 */
package quararix.util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.Bootstrap;
import quararix.GbkJsp;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class CssUtil {
	/**
	 * Used to separate lines in the built css and stripped out of base64 output so a data url
	 * stays on one line.
	 */
	public static final String LS = System.getProperty("line.separator");
	public static final byte[] LS_BYTES = LS.getBytes();
	
	private static final Logger LOG = Logger.getLogger(CssUtil.class);
		
	/**
	 * Keys are the resolved path plus "_" and the locale, e.g. "/vision/css/base.css_zh_CN". Soft
	 * references let the garbage collector drop entries under memory pressure, and a cleared entry
	 * is simply rebuilt. The concurrent map allows parallel requests to read and fill it.
	 */
	private static Map<String, SoftReference<byte[]>> cssCacheMap = new ConcurrentHashMap<String, SoftReference<byte[]>>();
	/**
	 * Stays null until setConfiguration is called, and getConfiguration hides that null from
	 * callers.
	 */
	private static JSONObject configuration; // extensionPoints
	/**
	 * Computed on the first call from whatever configuration is set then and kept afterwards,
	 * because setConfiguration leaves it as it is.
	 */
	private static String configurationString;

	private CssUtil() {
	}

	/**
	 * Returns a new empty JSONObject while nothing is set, so callers can call has() without a
	 * null check.
	 */
	public static JSONObject getConfiguration() {
		return configuration == null ? new JSONObject() : configuration;
	}

	public static String getConfigurationString() {
		if (configurationString == null) {
			configurationString = getConfiguration().toString();
		}
		return configurationString;
	}

	public static void setConfiguration(JSONObject configuration) {
		CssUtil.configuration = configuration;
	}
	
	/**
	 * Reads the request parameters clearcache, islogin, csspart and cssThemePath here, and
	 * themeurl and useDefault in the methods it calls. It writes the whole stylesheet to the
	 * response stream and closes that stream on both of its paths.
	 */
	public static void merge(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Emptying the cache first makes every file in this request be reread and re-inlined.
		// System.gc is only a request to the JVM.
		if ("true".equals(request.getParameter("clearcache"))) {
			clearCache();
			System.gc();
		}

		String[] fileNames;
		String[] normalCssFilenames0 ;
		String[] normalCssFilenames1;
		
		// Login pages get a short fixed file list and return early, skipping theme directories and
		// extension points.
		boolean isLogin = "true".equals(request.getParameter("islogin"));
		if (isLogin) {
			fileNames = new String[] {
					"/vision/css/login.css",
					"/vision/css/layer.css",
					"/vision/css/logger.css"
			};
		} 
		else { 
			String csspart = request.getParameter("csspart");
			Map<String, String[]> normalCssFilenamesMap = new HashMap<>();
			 normalCssFilenames0 = new String[]{
					"/vision/css/normalize.css", 
					"/vision/css/font-awesome.css", 
					"/vision/css/iconfont.css",
					"/vision/css/quararixIconfonts.css",
					"/vision/css/base.css", 
					"/vision/css/login.css", 
					"/vision/css/loading.css",
					"/vision/css/tree.css", 
					"/vision/css/gridtree.css",
					"/vision/css/popupmenu.css",
					"/vision/css/mainview.css",
					"/vision/css/businessview.css",
					"/vision/css/businesstheme.css",
					"/vision/css/datasource.css",
					"/vision/css/permission.css",
					"/vision/css/rowpermission.css",
					"/vision/css/banner.css",
					"/vision/css/querygrid.css",
					"/vision/css/dropdowncontrol.css",
					"/vision/css/dragTable.css",
					"/vision/css/frozenTable.css",
					"/vision/css/listview.css",
					"/vision/css/PropertyPanel.css",
					"/vision/css/relationpane.css",
					"/vision/css/codePress.css",
					"/vision/css/dpChart.css",
			};
			
			 normalCssFilenames1 = new String[] { 
					"/vision/css/pagepanel.css",
					"/vision/css/tabpages.css",
					"/vision/css/dialog.css",
					"/vision/css/tabpanel.css",
					"/vision/css/common.css",
					"/vision/css/OlapQuery.css",
					"/vision/css/scheduleplane.css",
					"/vision/css/lwtab.css",
					"/vision/css/logger.css",
					"/vision/css/portal.css",
					"/vision/css/FormatEditor.css",
					"/vision/css/multicalendar.css",
					"/vision/css/chartSetting.css",
					"/vision/css/layer.css",
					"/vision/css/treegrid.css",
					"/vision/js/thirdparty/scrollbar/perfect_scrollbar.css",
					"/vision/js/thirdparty/awesomplete/awesomplete.css",
					"/vision/js/thirdparty/datepicker/datepicker.css",
					"/vision/js/thirdparty/colorpicker/spectrum.css",
					"/vision/js/thirdparty/select2/select2.css",
					"/vision/css/baseframe.css",
					"/vision/css/module.css",
					"/vision/css/skin-default.css",
					"/vision/css/tableProperty.css",
					"/vision/css/base_scrollbar.css",
					"/vision/css/parameter.css",
					"/vision/themes/default/css/default__top.css",
					"/vision/css/quickquery.css",
					"/vision/css/websheet.css",
					"/vision/css/dataSources.css",
					"/vision/css/message.css",
					"/vision/css/AugmentedDataset.css",
					"/vision/css/offlineexport.css"
			};
 
			normalCssFilenamesMap.put("0", normalCssFilenames0);
			normalCssFilenamesMap.put("1", normalCssFilenames1);

			// An empty or unknown csspart falls back to both lists joined, e.g. csspart="2" gives
			// all 26 + 33 = 59 files in list order.
			if (StringUtil.isNullOrEmpty(csspart) || normalCssFilenamesMap.get(csspart) == null) {
				List<String> list = new ArrayList<String>();
				list.addAll(Arrays.asList(normalCssFilenames0));
				list.addAll(Arrays.asList(normalCssFilenames1));
				// The 26-slot array is shorter than the 59-element list, so toArray allocates a
				// new array and normalCssFilenames0 is left unchanged.
				fileNames = list.toArray(normalCssFilenames0);
			} else {
				fileNames = normalCssFilenamesMap.get(csspart);
			}
		}
		// Output order is include order, which decides which rules win in the browser's cascade.
		OutputStream os = response.getOutputStream();
		// 加载css		
		includeFiles(os, request, response, fileNames);
		// Errors in the generated login and system rules are only logged, so the static css
		// already written still reaches the client before the stream is closed.
		if (isLogin) {
			try {
				initLoginUiStyle(os, request, response);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				initSysUiStyle(os, request, response);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			os.close();
			return;
		}

		//加载主题目录下的css
		String cssThemePath = request.getParameter("cssThemePath");
		// A path with a ".." segment is ignored. Otherwise the web path is mapped to a real
		// directory and walked recursively.
		if (null != cssThemePath && !hasParentSegment(cssThemePath)) {
			String path = request.getSession().getServletContext().getRealPath(cssThemePath);
			File file = new File(path);
			includeDirectoryFile(os, request, response, file, cssThemePath);
		}
		
		//加载集成css
		JSONObject jobj = getConfiguration();
		if (jobj != null && jobj.has("extensionPoints")) {
			List<String> denyList = new ArrayList<>();
			// Files on this list are copied without turning their background images into data
			// urls.
			denyList.add("/vision/css/mining.css"); // 这些css不内嵌图片
			JSONObject extensionPoints = jobj.getJSONObject("extensionPoints");
			if (extensionPoints != null && extensionPoints.has("css")) {
				JSONArray cssList = extensionPoints.getJSONArray("css");
				for (int i = 0; i < cssList.length(); i++) {
					boolean isLoadImage = true;
					if (denyList.contains(cssList.getString(i))) {
						isLoadImage = false;
					}					
						// Each configured entry is included in array order, with image inlining on
						// unless the entry is on the deny list.
						includeFile(os, request, response, cssList.getString(i), isLoadImage);

				}
			}
		}
		String userAgent = request.getHeader("User-Agent");
		// The extra font file is added only when the User-Agent header contains "chromeframe".
		if (userAgent != null && userAgent.contains("chromeframe")) {
			includeFile(os, request, response, "/vision/css/fontforchromeframe.css", true);
		}
		
		//系统界面样式
		try {
			// Generated system rules come last, so they follow every static file and override
			// earlier rules of equal specificity.
			initSysUiStyle(os, request, response);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		os.close();
	}
	
	/**
	 * Include files from file list
	 */
	public static void includeFiles(OutputStream os, HttpServletRequest req, HttpServletResponse resp, String[] fileNames) throws Exception {
		// A null or empty list writes nothing.
		if (fileNames == null || fileNames.length <= 0) {
			return;
		}
		
		for (String fileName : fileNames) {
			includeFile(os, req, resp, fileName, true);
		}
	}

	/**
	 * Include a single file into the output stream
	 */
	public static void includeFile(OutputStream os, HttpServletRequest req, HttpServletResponse resp, String fileName, boolean isloadImage) throws Exception {	
		// Starts as the requested path. It becomes the theme path when a theme override applies,
		// and the locale is then appended to form the cache key.
		String key = fileName;
		String themeFileName = null;
		
		//指定了主题路径时优先使用主题下的同名文件
		String themeUrl = req.getParameter("themeurl");
		// A themeurl that is empty or contains a ".." segment is ignored, and the plain file name
		// is used.
		boolean hasThemeUrl = !StringUtil.isNullOrEmpty(themeUrl) && !hasParentSegment(themeUrl);
		if(hasThemeUrl && fileName.contains("/vision/")){
			// The theme path is spliced in without adding a slash. For example, themeurl
			// "themes/blue/" with "/vision/css/base.css" gives "/vision/themes/blue/css/base.css".
			themeFileName = "/vision/"+themeUrl+ fileName.substring("/vision/".length());
			key = themeFileName;
		}
		
		//利用到了软引用的机制，是缓存机制中的一种，特点是如果内存空间足够的情况下，垃圾回收器就不会回收它，如果内存空间不足了，就会回收这些对象的内存
		boolean isDevEnv = ConfigHelper.getInstance().isDevEnv(); 
		// The cached bytes have the user's language filled in, so each locale has its own entry.
		// Read before anything is written, it can still create the session and send its cookie.
		Locale locale = CommonUtil.getInstance().getUserLocale(req);
		key = key + "_" + locale;
		SoftReference<byte[]> ref = cssCacheMap.get(key);
		// A missing entry and a reference already cleared by the garbage collector both give null
		// and force a rebuild.
		byte[] buff = ref == null ? null : ref.get();
		
		// In the dev environment every call rereads the file and the result is never stored.
		if (isDevEnv || buff == null) {
			
			ServletContext servletContext = req.getSession().getServletContext();
			InputStream stream = null;
			// The theme file is looked up first, in the resource locator and then in the servlet
			// context. If neither has it, the plain fileName is tried below, while the cache key
			// keeps the theme path.
			if(themeFileName!=null){
				if (GbkJsp.getResourceLocator() != null) {
					stream =GbkJsp.getResourceLocator().getResourceAsStream(themeFileName);
				}
				if(stream == null){
					stream = servletContext.getResourceAsStream(themeFileName);
				}
			}
			
			if (stream == null) {
				// 优先从外部资源定位器加载
				if (GbkJsp.getResourceLocator() != null) {
					stream =GbkJsp.getResourceLocator().getResourceAsStream(fileName);
				}
				if(stream == null){
					stream = servletContext.getResourceAsStream(fileName);
				}
			}	
			// A file found in neither place adds nothing to the output and raises no error.
			if (stream == null) {
				return;
			}

			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Each file's block starts with a css comment naming its source path, between two line
			// separators.
			baos.write(LS_BYTES);
			baos.write(("/** " + fileName + " */").getBytes("UTF-8"));
			baos.write(LS_BYTES);

			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Only lines that contain "background-image:" and do not mention ".jsp" are
				// examined for images. All other lines are copied.
				int index = line.indexOf("background-image:");
				int jspIndex = line.indexOf(".jsp");
				//.jsp跳过不处理
				if (index != -1 && jspIndex <= -1) {
					//被/*或者//注释掉的行原样输出
					if(line.trim().startsWith("/*") || line.trim().startsWith("//")){
						baos.write(line.getBytes("UTF-8"));
						baos.write(LS_BYTES);
					}else{
                      if(isloadImage){

                      boolean replace = false;
                      // Looks for "url(" only after the property name, so a url earlier on the
                      // line is not picked up.
                      index = line.indexOf("url(", index);
                      if (index >= 0) {
                          int endIndex = 0;

                          index += "url(".length();
                          endIndex = line.indexOf(')', index);
                          // Quotes override the ")" end. For `background-image:
                          // url("../img/a.png");` the name becomes ../img/a.png, and for
                          // url(../img/a.png) it runs up to ")".
                          if (line.indexOf('"', index) >= 0) {
                              index = line.indexOf('"') + 1;
                              endIndex = line.indexOf('"', index + 1);
                          }
                          if (line.indexOf('\'', index) >= 0) {
                              index = line.indexOf('\'') + 1;
                              endIndex = line.indexOf('\'', index + 1);
                          }

                          String imgName = line.substring(index, endIndex);
                          // Only urls that start with "../" are resolved. The last two path
                          // segments of the css file are removed and one "../" is consumed, e.g.
                          // "/vision/css/base.css" plus "../images/bg.png" gives
                          // "/vision/images/bg.png".
                          if (imgName.startsWith("../")) {
                              index = fileName.lastIndexOf('/');
                              if (index >= 0) {
                                  index = fileName.lastIndexOf('/', index - 1);

                                  imgName = fileName.substring(0, index + 1) + imgName.substring("../".length());
                                  InputStream imgStream = null;
                                  // Urls containing "#" are left as written and not loaded.
                                  if (!imgName.contains("#")) {
                                      // 优先从外部资源定位器加载
                                      if (GbkJsp.getResourceLocator() != null) {
                                          imgStream =GbkJsp.getResourceLocator().getResourceAsStreamWithoutEncoding(imgName);
                                      }
                                      if(imgStream == null){
                                          imgStream = servletContext.getResourceAsStream(imgName);
                                      }
                                      if (imgStream != null) {
                                          // 小于32000字节的图片内嵌为base64编码
                                          if (imgStream.available() < 32000 && servletContext.getMimeType(imgName) != null) {
                                              // The replacement writes only a new background-image
                                              // declaration, so any other text on the original
                                              // line is not copied.
                                              baos.write("background-image:url('data:".getBytes());
                                              baos.write(servletContext.getMimeType(imgName).getBytes());
                                              baos.write(";base64,".getBytes());

                                              ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                              // The encoder wraps its output into lines, so every
                                              // kind of line break is removed to keep the data url
                                              // on one css line.
                                              new BASE64Encoder().encode(imgStream, bo);
                                              String base64 = bo.toString().replace("\n", "").replace("\r", "");
                                              base64 = StringUtil.replace(base64, LS, "");
                                              baos.write(base64.getBytes());
                                              baos.write("');".getBytes());
                                              baos.write(LS_BYTES);
                                              replace = true;
                                          }

                                          // The image stream is closed whether or not it was
                                          // inlined.
                                          imgStream.close();
                                      } else {// 图片不存在
                                          // A missing image is logged unless its name holds the
                                          // ${ImageSuffix} placeholder.
                                          if (!imgName.contains("${ImageSuffix}")) {
                                              LOG.warn(fileName + "@" + line + ":" + imgName);
                                          }
                                      }
                                  }
                              }
                          } else if ("about:blank".equals(imgName) || imgName.startsWith("data:")) {
                          } else {
                              // Urls other than "../" paths, "about:blank" and data: urls are
                              // logged and then copied unchanged by the check below.
                              LOG.warn(fileName + "@" + line + ":" + imgName);
                          }
                      }
                      // Covers every case without inlining: too large, of unknown type, missing,
                      // unresolved or non-"../" urls.
                      if (!replace) {
                          baos.write(line.getBytes("UTF-8"));
                          baos.write(LS_BYTES);
                      }
                  }
							else{
								// With inlining turned off, background-image lines are copied
								// exactly as read.
								baos.write(line.getBytes("UTF-8"));
								baos.write(LS_BYTES);
							}
					}
				}
				//其余行原样输出
				else{
					baos.write(line.getBytes("UTF-8"));
					baos.write(LS_BYTES);
				}
			}
			baos.close();
			reader.close();
			
			//增加多语言
			// The buffered text is decoded as UTF-8 before language substitution for the user's
			// locale.
			String css = baos.toString("UTF-8");
			css = StringUtil.replaceLanguage(css, locale);	
			// The cached bytes already have language text filled in, which is why the locale is
			// part of the key.
			buff = css.getBytes("UTF-8");
			
			// Outside dev, the entry replaces any earlier one for the key, including a cleared
			// reference.
			if (!isDevEnv) {
				ref = new SoftReference<byte[]>(buff);
				cssCacheMap.put(key, ref);
			}

		}

		//输出到响应流
		os.write(buff);
		// Flushing after each file sends that part to the client before the next file is read.
		os.flush();
	}

	/**
	 * Splits on both "/" and "\" and trims each part, so "a/../b" and "a\ ..\b" both match, while
	 * "a/..b" and "a..b" do not.
	 */
	private static boolean hasParentSegment(String path) {
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

	//request主要用来获取ServletContext属性
	public static void includeDirectoryFile(OutputStream os, HttpServletRequest request, HttpServletResponse response, File file, String cssThemePath) throws Exception {
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// written. The order of the listed files is not guaranteed, so the order of rules inside a
		// theme folder depends on the file system.
		File[] childFiles = file.listFiles();
		if (childFiles == null) {
			return;
		}
		for (int i = 0; i < childFiles.length; i++) {//遍历  文件夹下面的文件列表
			File childFile = childFiles[i];
			// Directories whose names end in "CVS" are skipped. Other subdirectories are walked
			// with their web path extended by the name.
			String fileName = childFile.getName();

			//是文件夹且不是版本信息
			if (childFile.isDirectory() && !fileName.endsWith("CVS")) {
				//递归调用遍历文件夹下的子文件夹
				includeDirectoryFile(os, request, response, childFile, cssThemePath + "/" + fileName);
				
			} else if (childFile.isFile() && fileName.endsWith("css")) {
				// Any file name ending in "css" matches, with or without a dot.
				includeFile(os, request, response, cssThemePath + "/" + fileName,true);
			}
		}
	}
	
	/**
	 * Generated colour rules appear only when the System_Theme setting is "custom".
	 * useDefault=true forces the "DEFAULT" theme and also drops the custom css code. Rules are
	 * joined without line separators, and some of them end without "\n".
	 */
	public static void initSysUiStyle(OutputStream os, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean useDefaultStyle = false;
		if("true".equals(request.getParameter("useDefault"))) {
			useDefaultStyle = true;
		}

		StringBuffer cssStr = new StringBuffer("");
		String themeKey = useDefaultStyle ? "DEFAULT" : Bootstrap.getSysConfigByKey(true, "System_Theme");

		if("custom".equals(themeKey)) {
			//Logo_Background_Color
			String logoBackgroundColor = useDefaultStyle ? "DEFAULT" : getColor("Logo_Background_Color");

			cssStr.append(".skin-custom .logo  {");
			cssStr.append("background-color: ").append(logoBackgroundColor);
			cssStr.append("}");
			
			//TREE_BACKGROUND
			String treeBackgroundColor = getColor("Tree_Backgroud_Color");
			// Text colour follows the lightness of the background: black on light colours, white
			// on dark ones.
			String fontColor = getFontColor(treeBackgroundColor);
			
			cssStr.append(".skin-custom ._leftTreePanelDiv,");
			cssStr.append(".skin-custom .maxTreeWrapper:hover {");
			cssStr.append("  background-color: ").append(treeBackgroundColor).append(";");
			cssStr.append("  color: ").append(fontColor).append(";");
			cssStr.append("}\n");
			
			cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv_Selected .tree_nodediv a:link, ");
			cssStr.append(".skin-custom ._leftTreePanelDiv .row_highlight .tree_nodediv a:link, ");
			cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv a:link {");           		
			cssStr.append("color: ").append(fontColor).append(";");
			cssStr.append("}\n");
			
			//Main_Tone_Color
			String mainToneColor = getColor("Main_Tone_Color");
			fontColor = getFontColor(mainToneColor);

			cssStr.append(".skin-custom .main_tone_bgcolor, ");
			cssStr.append(".skin-custom .main_tone_hover_bgcolor:hover, ");
			cssStr.append(".skin-custom .main_tone_selected_bgcolor:hover, ");
			cssStr.append(".skin-custom .slide-item:hover .bg, ");
			cssStr.append(".skin-custom .slide-btn-panel.movable:hover .btn-bg, ");
			cssStr.append(".skin-custom .slide-item:hover .taskbg, ");
			cssStr.append(".skin-custom .taskpanel__body .slide-item:hover .bg,");
			cssStr.append(".skin-custom .btn-default,");
			cssStr.append(".skin-custom .el-button--primary,");
			cssStr.append(".skin-custom .layui-layer-btn .layui-layer-btn0{");
			cssStr.append("  background-color: ").append(mainToneColor).append(";");
			cssStr.append("  color: ").append(fontColor).append(";");
			cssStr.append("}\n");

			cssStr.append(".skin-custom .button-buttonbar-noimage:hover,");
			cssStr.append(".skin-custom .el-button:hover,");
			cssStr.append(".skin-custom .barbtn:hover {");
			cssStr.append("  background-color: #ffffff;");
			cssStr.append("  color: ").append(mainToneColor).append(";");
			cssStr.append("}\n");
			
			// Hover and active states reuse the main tone as rgba with 0.8 and 0.9 opacity, e.g.
			// the default #1e95c1 gives rgba(30, 149, 193, 0.8).
			String hoverColor = getOpacityColor(mainToneColor, "0.8");
			cssStr.append(".skin-custom .button-buttonbar-noimage.btn-default:hover,");
			cssStr.append(".skin-custom .el-button.el-button--primary:hover,");
			cssStr.append(".skin-custom .barbtn.btn-default:hover {");
			cssStr.append("  background-color: ").append(hoverColor).append(";");
			cssStr.append("  color: ").append(fontColor).append(";");
			cssStr.append("}\n");
			
			String activeColor = getOpacityColor(mainToneColor, "0.9");
			cssStr.append(".skin-custom .button-buttonbar-noimage.btn-default:active,");
			cssStr.append(".skin-custom .el-button.el-button--primary:active,");
			cssStr.append(".skin-custom .barbtn.btn-default:active {");
			cssStr.append("  background-color: ").append(activeColor).append(";");
			cssStr.append("}\n");
			
			cssStr.append(".skin-custom .main_tone_color, ");
			cssStr.append(".skin-custom .main_tone_hover_color:hover, ");
			cssStr.append(".skin-custom .main_tone_active_color.active, ");
			cssStr.append(".skin-custom .main_tone_selected_color:hover,");
			cssStr.append(".skin-custom .main_tone_selected_color.active {");
			cssStr.append("  color: ").append(mainToneColor).append(";");
			cssStr.append("}\n");
			
			cssStr.append(".skin-custom .main_tone_bordercolor, ");
			cssStr.append(".skin-custom .main_tone_active_bordercolor.active, ");
			cssStr.append(".skin-custom .main_tone_hover_bordercolor:hover, ");
			cssStr.append(".skin-custom .main_tone_selected_bordercolor:hover, ");
			cssStr.append(".skin-custom .main_tone_selected_bordercolor.active,");
			cssStr.append(".skin-custom .btn-default,");
			cssStr.append(".skin-custom .el-button:hover,");
			cssStr.append(".skin-custom .el-button--primary,");
			cssStr.append(".skin-custom .button-buttonbar-noimage:hover,");
			cssStr.append(".skin-custom .layui-layer-btn .layui-layer-btn0,");
			cssStr.append(".skin-custom .tab-sel-button-middle-top:after,");
			cssStr.append(".skin-custom .barbtn:hover{");
			cssStr.append("  border-color:  ").append(mainToneColor).append(";");
			cssStr.append("}\n");
			
			cssStr.append(".skin-custom .base__main-header .logo:hover .base_sidebar_triangle {");
			cssStr.append("  border-right-color:  ").append(mainToneColor).append(";");
			cssStr.append("}\n");
			
			// For the default #1e95c1, getSelectColor gives #3CB1DE, and this line then turns it
			// into rgba(60, 177, 222, 0.8).
			String selectColor = getOpacityColor(getSelectColor(mainToneColor), "0.8");
			cssStr.append(".skin-custom .main_tone_near_bgcolor, ");
			cssStr.append(".skin-custom .main_tone_near_hover_bgcolor:hover {");
			cssStr.append("  background-color: ").append(selectColor).append(";");
			cssStr.append("  color: ").append(fontColor).append(";");
			cssStr.append("}\n");
			
			// Selected and hovered tree and grid rows use the main tone at 0.3 opacity.
			String opacityColor = getOpacityColor(mainToneColor, "0.3");
			cssStr.append(".skin-custom ._leftTreePanelDiv .row_highlight > div > .tree_nodepaneTitle, ");
			cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv_Selected > div >  .tree_nodepaneTitle, ");
			cssStr.append(".skin-custom .tree-grid-container .datagrid-row-checked, ");
			cssStr.append(".skin-custom .tree-grid-container .datagrid-row:hover {");
			cssStr.append("  background-color: ").append(opacityColor).append(";");
			cssStr.append("}\n");
			
			//LEFT_NAVIGATION_COLOR
			String leftNavigationColor = getColor("Left_Navigation_Color");
			
			// Sidebar text uses fixed colours chosen by darkness rather than getFontColor, with a
			// separate colour for active or hovered items.
			if(isDark(leftNavigationColor)){
				fontColor = "#9aa8ba";
				selectColor = "#FFFFFF";
			}else{
				fontColor = "#7d7e7e";
				selectColor = "#000000";
			}
			cssStr.append(".skin-custom .base__sidebar-wrapper  {");
			cssStr.append("  background-color: ").append(leftNavigationColor).append(";");
			cssStr.append("  color: ").append(fontColor);
			cssStr.append("}");
			
			cssStr.append(".skin-custom .sidebar-menu.active, .skin-custom .sidebar-menu:hover { ");
			// For the default #282d40, getSelectColor gives #454B5D, a lighter shade because the
			// base colour is dark.
			cssStr.append("  background-color: ").append(getSelectColor(leftNavigationColor)).append(";");
			cssStr.append("  color: ").append(selectColor).append(";");
			cssStr.append("}");
			
			//MAIN_TABLE_BACKGROUND_COLOR
			String mainTableBackgroundColor = getColor("Main_Table_Background_Color");
			cssStr.append(".skin-custom .tabContainer, ");
			cssStr.append(".skin-custom .default-tab-panel-header {");
			cssStr.append("	 background-color: ").append(mainTableBackgroundColor).append(";");
			cssStr.append("}");
			
			fontColor = getFontColor(mainTableBackgroundColor);
			cssStr.append(".skin-custom .tab-btn-color,");
			cssStr.append(".skin-custom .tab-btn-normal-middle-option3 {");
			cssStr.append("color: ").append(fontColor).append(";");
			cssStr.append("}");
		}

		//自定义css内容
		String customStyleLongValue = useDefaultStyle ? null : Bootstrap.getSysConfigByKey(false, "CUSTOM_CSS_CODE");
		// Free-form css from the CUSTOM_CSS_CODE setting is appended after the generated rules, so
		// it can override them.
		if(!StringUtil.isNullOrEmpty(customStyleLongValue)) {
			cssStr.append(customStyleLongValue);
		}

		//输出到前端的流内容
		os.write(cssStr.toString().getBytes("UTF-8"));
		os.flush();
	}
	
	/**
	 * Writes fixed login-page rules filled in with colours from Bootstrap. getLoginBoxColor is
	 * called with "25" for the box fill and with "75" for its shadow.
	 */
	public static void initLoginUiStyle(OutputStream os, HttpServletRequest request, HttpServletResponse response) throws Exception {
		StringBuffer cssStr = new StringBuffer("");
		
		//背景色
		String loginBgColor = Bootstrap.getLoginBgColor();
		cssStr.append("html,body {height:100%;margin:0;padding:0;border:0;overflow:hidden;");
		cssStr.append("background-color: ").append(loginBgColor);
		cssStr.append("}");
		
		//按钮色
		String loginButtonColor = Bootstrap.getLoginButtonColor();
		cssStr.append(".login-mask .item-submit:hover,");
		cssStr.append(".login-mask .item-submit {");
		cssStr.append("background-color: ").append(loginButtonColor);
		cssStr.append("}");
		
		//登录框
		String loginBoxColor = Bootstrap.getLoginBoxColor("25");
		String boxShadow = Bootstrap.getLoginBoxColor("75");
		
		cssStr.append(".login-mask {");
		cssStr.append("background-color: ").append(loginBoxColor).append(";");
		cssStr.append("box-shadow: 0 0 15px 1px ").append(boxShadow).append(";");
		cssStr.append("}");
		cssStr.append(".login-logo {");
		cssStr.append("width: 250px;");
		cssStr.append("height: 38px;");
		cssStr.append("position: relative;");
		cssStr.append("padding-top: 40px;");
		cssStr.append("margin-bottom: 16px;");
		cssStr.append("}");
		
		//输出到前端的流内容
		os.write(cssStr.toString().getBytes("UTF-8"));
		os.flush();
	}
	
	/**
	 * 返回代表一个前端颜色的16进制值
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static String getColor(String key) throws Exception {
		String value = Bootstrap.getSysConfigByKey(true, key);

		if(!StringUtil.isNullOrEmpty(value) && !"DEFAULT".equals(value)) {
			//从配表获取颜色
		} else {
			//从默认颜色获取颜色
			switch(key) {
				case "Logo_Background_Color":
					//深空灰
					value = "#1e2231";
					break;
				case "Main_Tone_Color":
					//尊贵蓝
					value = "#1e95c1";
					break;
				case "Left_Navigation_Color":
					//典雅灰
					value = "#282d40";
					break;
				case "Main_Table_Background_Color":
					value = "#f5f5f5";
					break;
				case "Tree_Backgroud_Color":
					value = "#f9fafc";
					break;
			}
		}

		return value;
	}

	/**
	 * Computes the HSL lightness (min + max) / 2 / 255. The division by 2 is on ints and truncates
	 * before scaling. For example, #1e95c1 gives (30 + 193) / 2 = 111, and 111 / 255 ≈ 0.435,
	 * which counts as dark, while #808080 gives 128 / 255 ≈ 0.502, which does not.
	 */
	public static boolean isDark(String colorStr) {
		Color color = toColorFromString(colorStr);

		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();

		int min = Math.min(r, Math.min(g, b));
		int max = Math.max(r, Math.max(g, b));

		double l = (min + max) / 2 / 255.0;

		return l < 0.5;
	}

	/**
	 * Drops the first character, expected to be "#", and parses the rest as one hex integer
	 * 0xRRGGBB, e.g. "#f5f5f5" gives (245, 245, 245). Text that is not hex throws
	 * NumberFormatException.
	 */
	public static Color toColorFromString(String colorStr) {
		colorStr = colorStr.substring(1);

		return new Color(Integer.parseInt(colorStr, 16));
	}

	public static String getFontColor(String colorStr) {
		if(!isDark(colorStr)) {
			return "#000";
		}

		return "#fff";
	}
	
	/**
	 * Each channel is padded to two digits and upper-cased, e.g. (60, 177, 222) becomes "#3CB1DE".
	 */
	private static String toHexFromColor(Color color) {
		StringBuilder sb = new StringBuilder();

		String r = Integer.toHexString(color.getRed());
		String g = Integer.toHexString(color.getGreen());
		String b = Integer.toHexString(color.getBlue());

		r = r.length() == 1 ? "0" + r : r;
		g = g.length() == 1 ? "0" + g : g;
		b = b.length() == 1 ? "0" + b : b;

		r = r.toUpperCase();
		g = g.toUpperCase();
		b = b.toUpperCase();

		sb.append("#");
		sb.append(r);
		sb.append(g);
		sb.append(b);

		return sb.toString();
	}
	
	/**
	 * Shifts each channel through getSelectRGB in one direction, lighter for dark colours and
	 * darker for light ones, giving a nearby shade for selection.
	 */
	public static String getSelectColor(String colorStr) {
		Color color = toColorFromString(colorStr);

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		
		boolean isDark = isDark(colorStr);
		
		red = getSelectRGB(red, isDark);
		green = getSelectRGB(green, isDark);
		blue = getSelectRGB(blue, isDark);

		color = new Color(red, green, blue);

		return toHexFromColor(color);
	}
	
	/**
	 * 返回rgba格式的颜色字符串
	 * @param colorStr
	 * @param opacity
	 * @return
	 */
	public static String getOpacityColor(String colorStr, String opacity) {
		Color color = toColorFromString(colorStr);

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();

		return "rgba(" + red + ", " + green + ", " + blue + ", " + opacity + ")";
	}

	/**
	 * 返回代表一个前端颜色的Color
	 * @param colorStr
	 * @return
	 */
	public static Color buildOpacityColor(String colorStr, int opacity) {
		// opacity is an alpha from 0 to 255, and java.awt.Color throws IllegalArgumentException
		// outside that range.
		Color color = toColorFromString(colorStr);

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();

		return new Color(red, green, blue, opacity);
	}

	/**
	 * rgba(255,255,255,.8)转rgb(255,255,255)
	 * @param rgba
	 * @param background
	 * @return
	 */
	public static String rgba2Rgb(Color rgba, String background){
		if(rgba == null){
			return null;
		}
		if(StringUtil.isNullOrEmpty(background)){
			background = "#FFFFFF";
		}
		Color backgroundColor = toColorFromString(background);
		if(backgroundColor == null){
			return null;
		}
		double alpha = rgba.getAlpha() / 255.0;
		int red = (int)((1 - alpha) * backgroundColor.getRed() + alpha * rgba.getRed());
		int green = (int)((1 - alpha) * backgroundColor.getGreen() + alpha * rgba.getGreen());
		int blue = (int)((1 - alpha) * backgroundColor.getBlue() + alpha * rgba.getBlue());
		return String.format("rgb(%d, %d, %d)", red, green, blue);
	}

	/**
	 * Rounds the channel down to a multiple of 3 and moves it by 30, up when dark and down when
	 * light, stepping the other way near the ends. For example, 30 dark gives 60, 20 light gives
	 * (6 + 10) * 3 = 48, and 240 dark gives 210. Any input from 0 to 255 yields a result from 0 to
	 * 255.
	 */
	public static int getSelectRGB(int rgb, boolean isDark) {
		int web = 0;

		if(isDark) {
			web = (rgb / 3) + 10;
		} else {
			web = (rgb / 3) - 10;
		}

		if(web < 0) {
			web = (rgb / 3) + 10;
		} else if(web > 85) {
			web = (rgb / 3) - 10;
		}

		return web * 3;
	}
	
	/**
	 * Clear memory cache
	 */
	public static void clearCache() {
		cssCacheMap.clear();
	}
}
