/*
 * A holder that also keeps a list of workflows, routes children by their type string, and flattens
 * its own files and folders with those of each workflow.
 */
package com.telralia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BDRC_Study extends BDRC_FileFolderHolder {

	/**
	 * This field is package-private, and getWorkflows returns the live list, so changes made
	 * through it change the study.
	 */
	List<BDRC_Workflow> workflows = new ArrayList<>();
	public BDRC_Study(JSONObject study, String groupId, String organizationId) {
		super(study,groupId,organizationId);
	}
	
	@Override
	public void addChild(AbstractBDRC_Object child) {
		switch(child.getType()) {
		case "workflow": addWorkflow((BDRC_Workflow)child); break;
		case "folder"  : addFolder((BDRC_Folder)child); break;
		case "file"    : addFile((BDRC_File)child); break;
		}
	}
	/**
	 * A duplicate by equals is ignored, and the list keeps insertion order.
	 */
	public void addWorkflow(BDRC_Workflow workflow) {if (!workflows.contains(workflow)) workflows.add(workflow);}
	
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders(){
		List<AbstractBDRC_Object> answer = new ArrayList<>();
		answer.addAll(getFilesAndFolders());
		for (BDRC_Workflow workflow : workflows) {answer.addAll(workflow.getAllFilesAndFolders());}
		return answer;
	}
	
	public List<BDRC_Workflow> getWorkflows(){return workflows;}
	/**
	 * A null or empty id returns null; otherwise the first workflow with a matching id is
	 * returned.
	 */
	public BDRC_Workflow getWorkflowWithId(String id) {
		if ((id!=null)&&!id.isEmpty()) {
			for (BDRC_Workflow workflow : workflows) {
				if (id.equals(workflow.getId())) {return workflow;}
			}
		} else {return null;}
		return null;
	}
	
	@Override
	public boolean isStudy() {return true;}
}
