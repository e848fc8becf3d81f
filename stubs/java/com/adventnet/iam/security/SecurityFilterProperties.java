// Stand-in for the outside security filter's settings: per web context, the named content-type regexes, and the named value regexes of <server.home>/webapps/ROOT/WEB-INF/security/security-customregex.xml.
package com.adventnet.iam.security;

import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties {
    /** By the real path of each web context the filter serves. */
    public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();
    private static Map<String, Pattern> regexes;

    private final Map<String, Pattern> contentTypes = new ConcurrentHashMap<String, Pattern>();

    public static Set<String> getServiceWebContexts() {
        return FILTER_INSTANCES.keySet();
    }

    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return FILTER_INSTANCES.computeIfAbsent(contextPath(request.getServletContext().getRealPath("/")), k -> new SecurityFilterProperties());
    }

    static String contextPath(String realPath) {
        return realPath.endsWith(File.separator) ? realPath : realPath + File.separator;
    }

    /** Adds or replaces named content-type regexes. */
    public void addContentTypes(Properties nameToRegex) {
        for (String name : nameToRegex.stringPropertyNames()) {
            contentTypes.put(name, Pattern.compile(nameToRegex.getProperty(name)));
        }
    }

    Pattern getContentType(String name) {
        return contentTypes.get(name);
    }

    /** The named regex of the custom regex file; "filename" it lacks is the program's default file name regex, any other name allows any value without a path separator. */
    static synchronized Pattern getRegex(String name) {
        if (regexes == null) {
            regexes = new ConcurrentHashMap<String, Pattern>();
            File file = new File(System.getProperty("server.home", "."), "webapps/ROOT/WEB-INF/security/security-customregex.xml");
            try {
                if (file.exists()) {
                    NodeList list = SecurityUtil.getDocumentBuilder().parse(file).getElementsByTagName("regex");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element element = (Element) list.item(i);
                        regexes.putIfAbsent(element.getAttribute("name"), Pattern.compile(element.getAttribute("value")));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return regexes.getOrDefault(name, "filename".equals(name) ? AttachmentAPIUtil.getInstance().getFilenameRegex() : Pattern.compile("[^/\\\\\\x00-\\x1f]+"));
    }
}
