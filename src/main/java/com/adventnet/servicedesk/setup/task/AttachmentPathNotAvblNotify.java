/*
 * As a task engine task, executeTask looks up the login named administrator and finds that user's
 * mail address. It then sends one plain-text mail whose subject and body come from the resource
 * bundle, with the attachment path filled into the body.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Mails the administrator that the attachment storage folder is not available (scheduled weekly
 * while it is missing).
 */
public class AttachmentPathNotAvblNotify implements Task {

    public void executeTask(TaskContext context) throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        SDResourceBundle bundle = new SDResourceBundle((HttpServletRequest) null);
        // The administrator is found by the exact login name administrator, not by role, and the
        // first matching row supplies the user id.
        Long administrator = (Long) ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        NotificationFactory.getInstance().sendMailNotification(sd.getUserEMailID(administrator), bundle.getString("sdp.attachment.path.notavailable.subject"),
                bundle.getString("sdp.attachment.path.notavailable.message", new String[] {sd.getAttachmentPath()}), null, "text/plain", null);
    }

    /**
     * There is nothing to stop, because executeTask does all its work in a single call.
     */
    public void stopTask() {
    }
}
