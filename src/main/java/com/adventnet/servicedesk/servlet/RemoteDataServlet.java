/*
 * Checks each POST in a fixed order before doing any work: a non-empty apiKey found in APIKeys,
 * then a compatible build number, then the operation. GetSites is answered right after those
 * checks. PushData must also pass the compliance check and, when siteName is given, a site lookup.
 * The upload is then saved, registered with populateCentralDetails and handed to
 * CentralDataProcessorTask on the RemoteDataPool pool, and the request ends with no body. Each
 * refusal goes through refuse, and any exception not handled earlier becomes a 500.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * The central server's receiver of remote site servers (/discoveryServlet/RemoteDataServlet):
 * operation=PushData stores the posted zip (part "file") under &lt;root&gt;remotedata/, records it as
 * "Received" and has the processor import it; operation=GetSites answers the sites as one line of
 * JSON (id to name). The apiKey must be one of the APIKeys; the remote's build number must lie in
 * the accepted range (GlobalConfig DISTRIBUTEDASSETSCANINFO); pushes wait while compliance is
 * calculated. A refusal answers an error status with its reason in the header "Error".
 */
public class RemoteDataServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(RemoteDataServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String apiKey = request.getParameter("apiKey");
            if (apiKey == null || apiKey.isEmpty()) {
                refuse(response, 401, "API Key Missing");
                return;
            }
            if (SoftwareUtil.query("SELECT 1 FROM APIKeys WHERE APIKEY = ?", apiKey).isEmpty()) {
                refuse(response, 401, "Authentication Failed");
                return;
            }
            String range = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_RANGE", "DISTRIBUTEDASSETSCANINFO");
            int build = ExportImportUtil.getInstance().checkBuildCompatabilityForImport(request.getParameter("buildnumber"));
            // Zero means compatible. A negative result is reported as the remote needing an
            // upgrade and a positive one as the central server needing one, both with the stored
            // BUILD_RANGE appended to the reason.
            if (build != 0) {
                refuse(response, 409, build < 0 ? "Build doesnt match, upgrade remote:" + range : "Build doesnt match, upgrade central::" + range);
                return;
            }
            // GetSites is answered before the compliance check, so site lists are served even
            // while compliance runs.
            if ("GetSites".equals(request.getParameter("operation"))) {
                response.setContentType("application/json");
                response.getWriter().println(new JSONObject(AssetUtil.getInstance().getAllSites()));
                return;
            }
            if (!"PushData".equals(request.getParameter("operation"))) {
                refuse(response, 400, "Illegal Access");
                return;
            }
            // Checked only for pushes, after authentication and the build check, so a busy server
            // answers 503 and stores nothing.
            if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
                refuse(response, 503, "compliance running");
                return;
            }
            Long siteId = null;
            String siteName = request.getParameter("siteName");
            // Without siteName the push is recorded with a null siteId. With a name that matches
            // no SDOrganization row, it is refused with 404 before any file is written.
            if (siteName != null) {
                List<Object[]> sites = SoftwareUtil.query("SELECT ORG_ID FROM SDOrganization WHERE NAME = ?", siteName);
                if (sites.isEmpty()) {
                    refuse(response, 404, "Site Not Available");
                    return;
                }
                // If several organizations share the name, only the first row returned is used.
                siteId = ((Number) sites.get(0)[0]).longValue();
            }
            File dir = new File(SDDataManager.getInstance().getRootDir() + "remotedata");
            dir.mkdirs();
            Part part = request.getPart("file");
            // new File(...).getName() drops any directory part the platform's File recognises, so
            // a submitted a/b/data.zip reaches getCentralDataFileName as data.zip.
            String fileName = ExportImportUtil.getInstance().getCentralDataFileName(new File(part.getSubmittedFileName()).getName());
            try (InputStream in = part.getInputStream()) {
                // Files.copy without options fails when the target already exists. That
                // IOException, like any other write failure, is answered with 500.
                Files.copy(in, new File(dir, fileName).toPath());
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot store the pushed data", e);
                refuse(response, 500, "Writing to file failed");
                return;
            }
            // Runs only after the copy succeeded, so a failed write leaves no record for the
            // processor.
            ExportImportUtil.getInstance().populateCentralDetails(fileName, siteId);
            Map<String, Object> props = new HashMap<String, Object>();
            // Runs in the background with an empty property map, so the import does not hold up
            // the response. A successful push returns the default status with no body.
            Scheduler.getInstance().executeAsynchronously("com.adventnet.servicedesk.asset.task.CentralDataProcessorTask", 0, null, null, 0, props, "RemoteDataPool");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Remote data request failed", e);
            // Any other failure, from the database lookups to getPart, is logged and answered with
            // the same 500 reason as a write failure.
            refuse(response, 500, "Writing to file failed");
        }
    }

    /**
     * The header is set before sendError because sendError commits the response, and headers added
     * after that are not sent.
     */
    private static void refuse(HttpServletResponse response, int status, String reason) throws IOException {
        response.setHeader("Error", reason);
        response.sendError(status, reason);
    }
}
