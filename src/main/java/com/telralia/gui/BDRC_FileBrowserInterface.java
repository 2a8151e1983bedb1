/*
 * Callback contract between a file browser and its host: the browser asks for dialog state,
 * filter, default file name and auth info, then reports whether the user chose add, open, save,
 * selection or cancel.
 */
package com.telralia.gui;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.model.AbstractBDRC_Object;

import java.util.List;

public interface BDRC_FileBrowserInterface{

	public BDRC_DialogState getDialogState();
	public BDRC_State getBDRC_State();
	public BDRC_ObjectFilter getObjectFilter();
	public String getDefaultFileName();
	
	public CloudAuthInfoInterface getAuthInfo();
	
	public void doAdd(List<AbstractBDRC_Object> selection);
	public void doOpen(AbstractBDRC_Object selection);
	public void doSave(AbstractBDRC_Object selection, String fileName);
	public void doSelection(List<AbstractBDRC_Object> selection);
	public void doCancel();
}
