package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The states an asset can be in (ResourceState).
 */
public class ResourceStateInfoUtil {

    private static ResourceStateInfoUtil resourceStateInfoUtil = null;

    public static synchronized ResourceStateInfoUtil getInstance() {
        if (resourceStateInfoUtil == null) {
            resourceStateInfoUtil = new ResourceStateInfoUtil();
        }
        return resourceStateInfoUtil;
    }

    /**
     * The states whose assets are scanned: all but Expired and Disposed.
     */
    public Long[] getScanEnabledStates() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), new String[]{"Expired", "Disposed"}, QueryConstants.NOT_IN);
        List<Long> states = new ArrayList<Long>();
        for (Iterator it = ResourcesUtil.getInstance().get("ResourceState", criteria).getRows("ResourceState"); it.hasNext();) {
            states.add(((com.adventnet.persistence.Row) it.next()).getLong("RESOURCESTATEID"));
        }
        return states.toArray(new Long[0]);
    }

    /** True when assets in the state have owners (ResourceState.ISOWNERSHIPENABLED). */
    public Boolean isOwnershipEnabled(Long stateId) throws Exception {
        return flag("ISOWNERSHIPENABLED", stateId);
    }

    /** True when assets in the state must have an owner. */
    public Boolean isOwnershipMandatory(Long stateId) throws Exception {
        return flag("ISOWNERSHIPMANDATORY", stateId);
    }

    private Boolean flag(String column, Long stateId) throws Exception {
        Object value = ResourcesUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL)).getFirstValue("ResourceState", column);
        return Boolean.TRUE.equals(value);
    }
}
