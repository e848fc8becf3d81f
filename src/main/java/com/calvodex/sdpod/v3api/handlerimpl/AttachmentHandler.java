package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.Map;

import org.json.JSONArray;

/**
 * The attachment entity (SDeskAttachment): files kept under <attachment root>/fileAttachments/<module
 * folder>/<parent id>/, reached under the record they are attached to. A new attachment gets a free
 * file name in its folder (the file itself is stored by AttachmentAPIUtil); deleting one removes its
 * file too. Access is the parent record's: the parent's handler decides.
 */
public class AttachmentHandler extends DefaultEntityHandler {

    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        NavigationInfo nav = apiRequest.navigationInfo;
        AttachmentAPIUtil util = AttachmentAPIUtil.getInstance();
        String folder = "../fileAttachments/" + SecurityUtil.getInstance().removeDirectoryTraversalChars(util.getFolderNameForModule(bean.getString("module"))) + "/"
                + (nav == null || nav.getParentId() == null ? "unassociated" : nav.getParentId()) + "/";
        String name = util.checkAndUpdateFileNameGivenRelativepath(folder, SecurityUtil.getInstance().removeDirectoryTraversalChars(bean.getString("name")));
        bean.put("name", name);
        bean.put("path", folder + name);
        DataObject dobj = super.convertToDO(apiRequest);
        Row row = dobj.getFirstRow("SDeskAttachment");
        row.set("ATTACHEDBY", apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId());
        row.set("ATTACHEDON", System.currentTimeMillis());
        row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        return dobj;
    }

    /** The row and the stored file (or its password-protected zip). */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        AttachmentAPIUtil util = AttachmentAPIUtil.getInstance();
        String path = util.getAbsolutePath(entityJSON.getString("path"));
        super.handleDelete(entityDO, apiRequest, entityJSON);
        util.deleteAttachmentFile(path);
        util.deleteAttachmentFile(util.getPasswordProtectedFileName(path));
    }

    /**
     * Only under a parent record (or for the program's own calls), as the parent's handler allows:
     * reading attachments is reading the parent, adding or deleting one is updating it.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        NavigationInfo nav = apiRequest.navigationInfo;
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        if (nav == null || nav.getParentId() == null || !super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        Entity parent = nav.getParentEntity();
        DefaultEntityHandler parentHandler = (DefaultEntityHandler) parent.getHandlerInstance();
        EntityOperation operation = info.originalEntityOperation == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE;
        AuthInfo parentInfo = new AuthInfo(operation, info.operationName, nav);
        return parentHandler.isAuthorized(parentInfo, parent.getRoles(operation == EntityOperation.GET ? "get" : "update"), parentHandler.get(nav.getParentId()), apiRequest);
    }

    /** Adds size {value, display_value} from the stored size. */
    public static class Transformer extends DefaultEntityTransformer {

        public Transformer(Entity entity) {
            super(entity);
        }

        public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
            Object size = bean.opt("attachmentsize");
            if (size instanceof Number) {
                bean.put("size", AttachmentAPIUtil.getInstance().getAttachmentSizeJSON(((Number) size).longValue()));
            }
            super.transformEntityJSON(bean, listInfo, additionalInfo, navInfo);
        }
    }
}
