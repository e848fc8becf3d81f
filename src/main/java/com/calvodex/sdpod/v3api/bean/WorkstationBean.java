package com.calvodex.sdpod.v3api.bean;

/**
 * The bean of a workstation, virtual host or virtual machine: an asset with a VM host.
 */
public class WorkstationBean extends AssetBean {

    /** The resource id of the VM host (vm_host.id), null when none. */
    public Long getVMHost() {
        return refId("vm_host");
    }

    /** True when an edit changed the VM host (has_host_changed, put by the asset edit). */
    public boolean getVMHostChange() {
        return optBoolean("has_host_changed");
    }

    public Long getOldHostId() {
        return isNull("old_host_id") ? null : optLong("old_host_id");
    }
}
