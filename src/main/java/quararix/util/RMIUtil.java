/*
 * Extracts the target class name, method name and parameter text of a remote-call request from an
 * HTTP request, and caches the result as a request attribute. parseRMIInfo first looks for a
 * cached result along a chain of wrapped requests. It then tries plain request parameters, then
 * multipart form fields or an encoded field, and finally request attributes. matchRMI reuses the
 * same cache and fallbacks to compare a request with an expected class and method.
 */
package quararix.util;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.util.codeutil.CodeEntry;

public final class RMIUtil {

    private static final Logger LOG = Logger.getLogger(RMIUtil.class);

    /**
     * Attribute that holds the parsed multipart items, since parsing consumes the request body and
     * later code can only get the uploaded files from here.
     */
    public static final String ATTR_KEY_UPLOAD_FILE_ITEMS = "UPLOAD_FILE_ITEMS";

    private RMIUtil() {
    }

    /**
     * 把 request 中的 RMI 信息解析出来封装到一个 RMIInfo 对象中，并且把这个 RMIInfo 对象放到 request 对象中
     */
    public static RMIInfo parseRMIInfo(HttpServletRequest request) {
        return parseRMIInfo(request, false);
    }

    private static final String ATTR_KEY_RMI_INFO = "ATTR_KEY_RMIINFO";

    /**
     * 把 request 中的 RMI 信息解析出来封装到一个 RMIInfo 对象中，并且把这个 RMIInfo 对象放到 request 对象中。
     * 以下条件之一满足，方法才会返回RMI相关信息及通过客户端解析传递上来的RMI信息。 1,请求的Servlet为指定的RMIServlet（目前为“/vision/RMIServlet”）。
     * 2,参数forceParse为True。
     */
    public static RMIInfo parseRMIInfo(HttpServletRequest request, boolean forceParse) {
        // Requests for any other servlet path return null unless forceParse is true.
        if (!"/vision/RMIServlet".equals(request.getServletPath()) && !forceParse) {
            return null;
        }

        // A cached result is returned as is, even when it was stored on another request in the
        // wrapping chain.
        RMIInfo info = getRMIInfoFromRequest(request);
        if (info != null)
            return info;

        String className = request.getParameter("className");
        String methodName = request.getParameter("methodName");
        String params = request.getParameter("params");

        // Multipart parsing is tried only when all three parameters are empty, because fields
        // inside a multipart body do not show up through getParameter.
        if (StringUtil.isNullOrEmpty(className) && StringUtil.isNullOrEmpty(methodName)
                && StringUtil.isNullOrEmpty(params)) {
            // The test requires the ';' after the type, so a bare "multipart/form-data" content
            // type is not parsed here.
            if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data;")) {
                // 创建ServletFileUpload类的实例
                DiskFileItemFactory dfif = new DiskFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(dfif);
                String encodeString = null;
                try {
                    List<FileItem> fileItems = upload.parseRequest(request);
                    request.setAttribute(ATTR_KEY_UPLOAD_FILE_ITEMS, fileItems);
                    for (FileItem fileItem : fileItems) {
                        // File parts are skipped, field values are decoded as UTF-8, unknown field
                        // names are ignored, and a repeated field keeps its last value.
                        if (!fileItem.isFormField())
                            continue;
                        String itemName = fileItem.getFieldName();
                        String itemValue = fileItem.getString("UTF-8");
                        if ("className".equals(itemName))
                            className = itemValue;
                        else if ("methodName".equals(itemName))
                            methodName = itemValue;
                        else if ("params".equals(itemName))
                            params = itemValue;
                        else if ("encode".equals(itemName))
                            encodeString = itemValue;
                    }
                } catch (FileUploadException | UnsupportedEncodingException e) {
                    // A parse failure is logged, and any fields found before it are kept.
                    LOG.error(e.getMessage(), e);
                }

                // A non-empty "encode" field overrides the other three fields; CodeEntry.decode
                // must yield a String array whose first three entries are class, method and
                // params.
                if (!StringUtil.isNullOrEmpty(encodeString)) {
                    String[] decode = (String[]) CodeEntry.decode(encodeString, true);
                    className = decode[0];
                    methodName = decode[1];
                    params = decode[2];
                }
            }
        }

        // Applies only when both names are still null, so empty strings from parameters do not
        // trigger it; params is replaced here as well.
        if (className == null && methodName == null) {
            className = (String) request.getAttribute("className");
            methodName = (String) request.getAttribute("methodName");
            params = (String) request.getAttribute("params");
        }
        info = new RMIInfo();
        info.setClassName(className);
        info.setMethodName(methodName);
        info.setParams(params);

        // Cached so that later calls for the same request, and matchRMI, skip the parsing.
        request.setAttribute(ATTR_KEY_RMI_INFO, info);

        return info;
    }

    private static RMIInfo getRMIInfoFromRequest(HttpServletRequest request) {
        Set<HttpServletRequest> requests = new HashSet<HttpServletRequest>();
        HttpServletRequest wrappedRequest = request;
        // 沿包装请求链向上查找已解析的 RMI 信息，记录已访问的请求以避免循环
        while (wrappedRequest != null && !requests.contains(wrappedRequest)) {
            RMIInfo rmiInfo = (RMIInfo) wrappedRequest.getAttribute(ATTR_KEY_RMI_INFO);
            if (rmiInfo != null)
                return rmiInfo;
            requests.add(wrappedRequest);
            // Each step follows the attribute that holds the request this one wraps; a request
            // without that attribute ends the walk with null.
            wrappedRequest = (HttpServletRequest) wrappedRequest.getAttribute("quararix.fake.FakeHttpRequest.OriginalRequestKey");
        }

        return null;
    }

    /**
     * 判断 request 中的 RMI 信息是否包含指定的类名和方法名。判断的方法为：从 request 中获取它的类名与方法名，与要比较的类名与方法名进行
     * equals，是精确匹配。当从 request 中获取不到类名与方法名信息时，从 request 的属性中获取类名与方法名信息；如果属性中
     * 也没有，则从请求参数中获取类名与方法名信息。如果这几步都获取不到类名与方法名，直接返回 false。
     */
    public static boolean matchRMI(HttpServletRequest request, String className, String methodName) {
        // Any null argument gives false.
        if (request == null || className == null || methodName == null)
            return false;

        RMIInfo rmi = getRMIInfoFromRequest(request);
        String currClassName = null;
        String currMethodName = null;
        if (rmi != null) {
            currClassName = rmi.getClassName();
            currMethodName = rmi.getMethodName();
        }

        // Each name falls back on its own, first to a request attribute and then to a request
        // parameter, so the class and the method may come from different sources.
        if (currClassName == null) {
            currClassName = (String) request.getAttribute("className");
            if (currClassName == null)
                currClassName = request.getParameter("className");
        }
        if (currMethodName == null) {
            currMethodName = (String) request.getAttribute("methodName");
            if (currMethodName == null)
                currMethodName = request.getParameter("methodName");
        }

        // Case-sensitive exact match; a name that is still null after all fallbacks gives false.
        return className.equals(currClassName) && methodName.equals(currMethodName);
    }

}
