package com.adventnet.servicedesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Base of the settings forms.
 */
public class LanguageForm extends ActionForm {
}
