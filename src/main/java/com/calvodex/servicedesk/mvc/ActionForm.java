package com.calvodex.servicedesk.mvc;

/**
 * The request data handed to an action method (the actions of this dispatcher read parameters themselves).
 */
public class ActionForm {
}
