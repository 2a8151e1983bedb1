/*
 * A workflow node that holds only files and folders, routed by their type string, and can report
 * its parent as a study or a project.
 */
package com.telralia.model;

import java.util.List;

import org.json.JSONObject;

public class BDRC_Workflow extends BDRC_FileFolderHolder {

	public BDRC_Workflow(JSONObject workflow, String groupId, String organizationId) {
		super(workflow,groupId,organizationId);
	}
	
	@Override
	public void addChild(AbstractBDRC_Object child) {
		switch(child.getType()) {
		case "folder"  : addFolder((BDRC_Folder)child); break;
		case "file"    : addFile((BDRC_File)child); break;
		}
	}
	
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders(){return getFilesAndFolders();}
	
	/**
	 * Each accessor returns null when the parent is null or of the other type, so at most one of
	 * the two is non-null.
	 */
	public BDRC_Study getParentStudy() {return parent instanceof BDRC_Study? (BDRC_Study) parent : null;}
	public BDRC_Project getParentProject() {return parent instanceof BDRC_Project ? (BDRC_Project)parent:null;}

	@Override
	public boolean isWorkflow() {return true;}
}
