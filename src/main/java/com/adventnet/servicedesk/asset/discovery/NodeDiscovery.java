package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.servicedesk.software.util.SoftwareUtil;

import java.util.List;

/**
 * Discovery of the machines of the network.
 */
public class NodeDiscovery {

    private static NodeDiscovery nodeDiscovery = null;

    public static synchronized NodeDiscovery getInstance() {
        if (nodeDiscovery == null) {
            nodeDiscovery = new NodeDiscovery();
        }
        return nodeDiscovery;
    }

    /**
     * The id of the discovery (scan) type of the name (DiscoveryTypeConstants, case-insensitive).
     */
    public Long getDiscoveryTypeConstant(String typeName) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT TYPEID FROM DiscoveryTypeConstants WHERE LOWER(TYPENAME) = LOWER(?)", typeName);
        return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
    }
}
