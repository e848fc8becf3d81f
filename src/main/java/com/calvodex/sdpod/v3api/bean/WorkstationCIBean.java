package com.calvodex.sdpod.v3api.bean;

/**
 * The bean of a workstation's CI (workstationci).
 */
public class WorkstationCIBean extends WorkstationBean {
}
