/*
 * The root of the model tree: getParent always returns null. It holds a list of groups and sorted
 * sets of projects and workflows. addChild accepts only groups, so projects and workflows are
 * added through the collections the getters return. The id lookups scan those collections, and
 * findFileWithId also descends into nested folders.
 */
package com.telralia.model;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_Organization  extends AbstractBDRC_Object{

	private AbstractCollection<BDRC_Project> projects;
	private AbstractCollection<BDRC_Workflow> workflows;
	private List<BDRC_Group> groups = new ArrayList<>();

	public BDRC_Organization(String theID, String theName) {
		this.id = theID;
		this.name = theName;
		type = "organizations";
		// Both sets are TreeSets ordered by getComparator, so toJSON writes their ids in that
		// order.
		projects = new TreeSet<>(getComparator());
		workflows = new TreeSet<>(getComparator());
	}

	
	@Override
	public String getId() {return id;}
	@Override
	public String getName() {return name;}
	public List<BDRC_Group> getGroups(){return groups;}
	public AbstractCollection<BDRC_Project> getProjects(){return projects;}
	public AbstractCollection<BDRC_Workflow> getWorkflows(){return workflows;}
	
	/**
	 * A null or empty id returns null; otherwise this is a linear scan that returns the first
	 * group whose id matches.
	 */
	public BDRC_Group findGroupWithId(String theID) {
		if ((theID!=null)&&!theID.isEmpty()) {
			for (BDRC_Group grp : groups) {
				if (theID.equals(grp.getId())) {return grp;}
			}
		} else {return null;}
		return null;
	}
	
	public BDRC_Project findProjectWithId(String theID) {
		if ((theID!=null)&&!theID.isEmpty()) {
			for (BDRC_Project proj : projects) {
				if (theID.equals(proj.getId())) {return proj;}
			}
		} else {return null;}
		return null;
	}
	
	/**
	 * Organization-level workflows are checked first, then each project's getWorkflows, which also
	 * includes workflows from that project's studies.
	 */
	public BDRC_Workflow findWorkflowWithId(String theID) {
		if ((theID!=null)&&!theID.isEmpty()) {
			for (BDRC_Workflow wflow : workflows) {
				if (theID.equals(wflow.getId())) {return wflow;}
			}
			
			for (BDRC_Project proj : projects) {
				for (BDRC_Workflow wflow : proj.getWorkflows()) {
					if (theID.equals(wflow.getId())) {return wflow;}
				}
			}
		} else {return null;}
		return null;
	}

	/**
	 * Search order: for each project, its own tree and then each of its workflows; after all
	 * projects, the organization-level workflows. The first match wins.
	 */
	public BDRC_File findFileWithId(String theID) {
		if ((theID!=null)&&!theID.isEmpty()) {
			BDRC_File found = null;
			for (BDRC_Project proj : projects) {
				found = findFileWithId(proj,theID);
				if (found!=null) {return found;}
				for (BDRC_Workflow wflow : proj.getWorkflows()) {
					found = findFileWithId(wflow, theID);
					if (found!=null) {return found;}
				}
			}
			for (BDRC_Workflow wflow : workflows) {
				found = findFileWithId(wflow, theID);
				if (found!=null) {return found;}
			}
		} else {return null;}
		return null;
	}

	/**
	 * Entries are told apart by their type strings; an entry that is neither "file" nor "folder"
	 * is skipped. theID must be non-null here, because theID.equals is called on it.
	 */
	public BDRC_File findFileWithId(AbstractBDRC_Object parent, String theID) {
		for (AbstractBDRC_Object f : parent.getAllFilesAndFolders()) {
			if ("file".equals(f.getType())) {
				if (theID.equals(f.getId())) {return (BDRC_File)f;}
			} else if ("folder".equals(f.getType())) {
				BDRC_File fl = findFileInFolder((BDRC_Folder)f,theID);
				if (fl!=null){
					return fl;
				}
			}
		}
		return null;
	}
	
	/**
	 * Depth-first search: a folder's direct files are checked before any of its subfolders. Every
	 * file id must be non-null, because getId().equals is called on it.
	 */
	private BDRC_File findFileInFolder(BDRC_Folder folder, String theID) {
		for (BDRC_File file : folder.getFiles()) {
			if (file.getId().equals(theID)) {return file;}
		}
		for (BDRC_Folder fldr : folder.getFolders()) {
			BDRC_File f = findFileInFolder(fldr, theID);
			if (f!=null) {return f;}
		}
		return null;
	}
	
	@Override
	public String toString() {return name;}

	public void clearChildren() {
		groups.clear();
		projects.clear();
		workflows.clear();
		// Besides emptying all three collections, this marks the organization as not loaded.
		isLoaded = false;
	}

	@Override
	public AbstractBDRC_Object getParent() {return null;}

	@Override
	public void addChild(AbstractBDRC_Object child) {
		if (child.isGroup()) groups.add((BDRC_Group)child);
		else {
			System.out.println("attempting to add an BDRCObject of type "+child.getType()+" to an BDRCOrganization. "
					+ "BDRCOrganization can only take Groups as children");
		}
	}

	@Override
	public AbstractCollection<BDRC_File> getFiles() {return new ArrayList<>();}

	@Override
	public AbstractCollection<BDRC_Folder> getFolders() {return new ArrayList<>();}

	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders() {return new ArrayList<>();}

	@Override
	public boolean isOrganization() {return true;}
	
	@Override
	public JSONObject toJSON() {
		// All three arrays are always written, even when empty, and each holds only ids.
		JSONObject result = super.toJSON();
		try {
			JSONArray projJson = new JSONArray();
			for (BDRC_Project proj : projects) {
				projJson.put(proj.getId());
			}
			JSONArray wflowsJson = new JSONArray();
			for (BDRC_Workflow wflow : workflows) {
				wflowsJson.put(wflow.getId());
			}
			JSONArray grpJson = new JSONArray();
			for (BDRC_Group grp : groups) {
				grpJson.put(grp.getId());
			}
			
			result.put("projects", projJson);
			result.put("workflows", wflowsJson);
			result.put("groups", grpJson);
		} catch (JSONException e) {}
		return result;
	}
}
