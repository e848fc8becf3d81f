package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web remote gateway: the settings it runs with (GatewayConf parameters, held in memory) and
 * the remote-control methods (RdsMethods).
 */
public class WebRemoteUtil {

    private static Logger logger = Logger.getLogger(WebRemoteUtil.class.getName());
    private static WebRemoteUtil webRemoteUtil = null;

    /** Keys of the in-memory settings and request attributes; the first five are GatewayConf parameters. */
    public static final String serverName = "serverName";
    public static final String serverPort = "serverPort";
    public static final String recordingON = "sessionRecording";
    public static final String webRDPEnabled = "webRDP";
    public static final String webRDPPort = "rdpDefaultPort";
    public static final String restartRequired = "restartRequired";

    private static Map<String, String> webRemoteHash = null;

    public static synchronized WebRemoteUtil getInstance() {
        if (webRemoteUtil == null) {
            webRemoteUtil = new WebRemoteUtil();
        }
        return webRemoteUtil;
    }

    /**
     * The settings the gateway runs with, read from GatewayConf on first use.
     */
    private static synchronized Map<String, String> getHash() {
        if (webRemoteHash == null) {
            Map<String, String> hash = new ConcurrentHashMap<String, String>();
            try {
                Iterator<?> rows = ResourcesUtil.getInstance().get("GatewayConf", (Criteria) null).getRows("GatewayConf");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    if (row.get("PARAMVALUE") != null) {
                        hash.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
                    }
                }
                webRemoteHash = hash;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot read GatewayConf", e);
                return hash;
            }
        }
        return webRemoteHash;
    }

    public static void updatedWebRemoteHash(String key, String value) {
        getHash().put(key, value);
    }

    public static String getWebRemoteHash(String key) {
        return getHash().get(key);
    }

    /**
     * The RDSID of the remote-control method of that name, or null.
     */
    public Long getRDSId(String methodName) throws Exception {
        DataObject rdsDO = ResourcesUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "NAME"), methodName, QueryConstants.EQUAL));
        return (Long) rdsDO.getFirstValue("RdsMethods", "RDSID");
    }

    /**
     * Days after which web remote session data is cleaned up (GlobalConfig WEBREMOTE/CLEANUP).
     */
    public String getWebRemoteCleanUpDays() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP", "WEBREMOTE");
    }
}
