// Stand-in for the outside security filter's helpers: a hardened XML parser, MIME detection (Apache Tika), checking a file against an upload rule, the request path.
package com.adventnet.iam.security;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tika.Tika;

public class SecurityUtil {
    private static final Tika TIKA = new Tika();

    /** A parser that refuses DOCTYPEs and external entities. */
    public static DocumentBuilder getDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static String getMimeTypeUsingTika(File file, String fileName) throws Exception {
        try (InputStream in = java.nio.file.Files.newInputStream(file.toPath())) {
            return TIKA.detect(in, fileName);
        }
    }

    /** Detects from the first bytes (mark/reset), leaving the stream where it was. */
    public static String getMimeTypeUsingTika(InputStream in, String fileName) throws Exception {
        return TIKA.detect(in, fileName);
    }

    /** Throws the rule's failure; a missing rule refuses the file. */
    public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, String contextPath) throws Exception {
        if (rule == null) {
            throw new IAMSecurityException("INVALID_FILE_EXTENSION");
        }
        rule.validate(file, fileName, contextPath == null ? null : SecurityFilterProperties.FILTER_INSTANCES.get(contextPath));
    }

    /** The request URI without the context path. */
    public static String getRequestPath(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
