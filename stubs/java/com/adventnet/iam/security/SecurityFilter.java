// Stand-in for the outside security filter's multipart handling: parses multipart requests (Servlet 3.1 parts), checks each file against the
// upload rule that AttachmentAPIUtil.getUploadFileRule builds, and hands the files on as UploadedFileItems in the request attribute
// MULTIPART_FORM_REQUEST; the temp files are removed after the request.
package com.adventnet.iam.security;

import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;

public class SecurityFilter implements Filter {

    public void init(FilterConfig config) {
        SecurityFilterProperties.FILTER_INSTANCES.put(SecurityFilterProperties.contextPath(config.getServletContext().getRealPath("/")), new SecurityFilterProperties());
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String contentType = request.getContentType();
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            chain.doFilter(req, res);
            return;
        }
        File dir = Files.createTempDirectory("upload").toFile();
        try {
            ArrayList<UploadedFileItem> files = new ArrayList<UploadedFileItem>();
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    continue;
                }
                String fileName = new File(part.getSubmittedFileName()).getName();
                File file = File.createTempFile("part", null, dir);
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                IAMSecurityException failure = null;
                try {
                    SecurityUtil.validateFileViaApi(AttachmentAPIUtil.getInstance().getUploadFileRule(request, fileName, part.getName(), false), file, fileName,
                            SecurityFilterProperties.contextPath(request.getServletContext().getRealPath("/")));
                } catch (IAMSecurityException e) {
                    failure = e;
                } catch (Exception e) {
                    throw new ServletException(e);
                }
                files.add(new UploadedFileItem(part.getName(), fileName, file, failure));
            }
            request.setAttribute("MULTIPART_FORM_REQUEST", files);
            chain.doFilter(req, res);
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    public void destroy() {
    }
}
