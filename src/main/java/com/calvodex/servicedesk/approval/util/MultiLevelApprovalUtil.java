package com.calvodex.servicedesk.approval.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-level approvals. Approvals are not part of this installation, so a deleted user has no
 * approver clarifications to remove.
 */
public class MultiLevelApprovalUtil {

    private static final Logger LOGGER = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
    private static MultiLevelApprovalUtil util = null;

    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (util == null) {
            util = new MultiLevelApprovalUtil();
        }
        return util;
    }

    public void deleteApproverClarifications(String[] userIds, Object unused) {
        LOGGER.log(Level.FINE, "No approver clarifications of users {0}", Arrays.toString(userIds));
    }
}
