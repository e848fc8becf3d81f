package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handles the workstation family: workstation, virtual_host, virtual_machine and, through
 * WorkstationCIHandler, workstationci. It is the asset handler; the sub-requests it queues (a
 * workstation's hardware, its network adapters) also get the workstation's resource id as "wsId",
 * which is where WorkstationCIHandler looks for it.
 */
public class WorkstationEntityHandler extends AssetEntityHandler {

    public WorkstationEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        setWorkstationId(apiRequest);
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        setWorkstationId(apiRequest);
    }

    private static void setWorkstationId(APIRequest apiRequest) {
        for (APIRequest.SubApiRequest subRequest : apiRequest.subRequest) {
            subRequest.setTransientValue("wsId", subRequest.getTransientValue("resId"));
        }
    }
}
