package com.adventnet.servicedesk.setup.form;

/**
 * A technician's details.
 */
public class TechnicianDefForm extends RequesterDefForm {
}
