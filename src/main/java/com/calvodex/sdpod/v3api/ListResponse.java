/*
 * Holds the total count of a list and writes it into a list_info object as total_count, adding
 * nothing when no count was set.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The figures of a list answered in list_info.
 */
public class ListResponse {

    private Long totalCount;

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void addTo(JSONObject listInfo) {
        if (totalCount != null) {
            listInfo.put("total_count", totalCount);
        }
    }
}
