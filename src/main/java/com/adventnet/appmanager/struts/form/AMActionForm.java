/*
 * Struts form base that adds nothing to ActionForm.
 */
package com.adventnet.appmanager.struts.form;

import org.apache.struts.action.ActionForm;

public class AMActionForm extends ActionForm {
}
