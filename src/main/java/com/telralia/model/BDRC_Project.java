/*
 * A holder that also keeps lists of studies and workflows alongside its files and folders.
 * Children are routed by their type string. getWorkflows merges direct workflows with those of
 * each study, and getAllFilesAndFolders flattens files and folders from the project, its studies
 * and its workflows.
 */
package com.telralia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_Project extends BDRC_FileFolderHolder {

	private List<BDRC_Study> studies = new ArrayList<>();
	private List<BDRC_Workflow> workflows = new ArrayList<>();
	public BDRC_Project(JSONObject proj, String groupId, String organizationId) {super(proj, groupId, organizationId);}
	
	@Override
	public void addChild(AbstractBDRC_Object child) {
		switch(child.getType()) {
		case "study"   : addStudy((BDRC_Study)child); break;
		case "workflow": addWorkflow((BDRC_Workflow)child); break;
		case "folder"  : addFolder((BDRC_Folder)child); break;
		case "file"    : addFile((BDRC_File)child); break;
		}
	}
	
	/**
	 * contains uses equals, so a duplicate study or workflow is ignored. These lists keep
	 * insertion order, unlike the sorted file and folder sets.
	 */
	public void addStudy(BDRC_Study study) { if (!studies.contains(study)) studies.add(study); }
	public void addWorkflow(BDRC_Workflow workflow) {if (!workflows.contains(workflow)) workflows.add(workflow);}
	
	public List<BDRC_Study> getStudies() {return studies;}
	public List<BDRC_Workflow> getWorkflows() {
		
		// A new list is built on each call, direct workflows first and then each study's in turn.
		// A workflow held both directly and by a study appears twice.
		List<BDRC_Workflow> answer = new ArrayList<>();
		answer.addAll(workflows);
		for (BDRC_Study study : studies) {
			answer.addAll(study.getWorkflows());
		}
		return answer;
	}
	
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders(){
		List<AbstractBDRC_Object> answer = new ArrayList<>();
		answer.addAll(getFilesAndFolders());
		// A study's getAllFilesAndFolders already includes its own workflows' contents.
		for (BDRC_Study study : studies) {answer.addAll(study.getAllFilesAndFolders());}
		for (BDRC_Workflow workflow : workflows) {answer.addAll(workflow.getAllFilesAndFolders());}
		return answer;
	}
	
	public BDRC_Study getStudyWithId(String id) {
		if ((id!=null)&&!id.isEmpty()) {
			for (BDRC_Study study : studies) {
				if (id.equals(study.getId())) {return study;}
			}
		} else return null;
		return null;
	}
	
	
	
	@Override
	public boolean isProject() {return true;}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			// Only direct workflow ids are written. Study workflows and the studies themselves are
			// left out, and the key is skipped when the list is empty.
			if (!workflows.isEmpty()) {
				JSONArray wflowsJson = new JSONArray();
				for (BDRC_Workflow wflow : workflows) {
					wflowsJson.put(wflow.getId());
				}
				result.put("workflows",wflowsJson);
			}
		} catch (JSONException e) {}
		return result;
	}
}
