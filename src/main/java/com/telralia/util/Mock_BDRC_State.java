/*
 * Builds an in-memory tree of random organizations, groups, projects, workflows, folders and files
 * when constructed, and overrides the state's fetch and update hooks so that they make no HTTP
 * requests and hand back objects already held. The constructor fills the inherited user and
 * organization list once. After that, the update overrides return their argument unchanged, and
 * organization updates resolve against that list through findOrganization. Every mock object's
 * JSON comes from createJSONObject, and each child is linked to its parent with setParent before
 * being added to the parent's list.
 */
package com.telralia.util;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Group;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Mock_BDRC_State extends BDRC_State {
	
	/**
	 * The whole mock tree is built here, so it exists before any caller reads the organizations.
	 */
	public Mock_BDRC_State() {
		createMockOrganizations();
	}
	
	@Override
	protected void fetchOrganizations(CloudAuthInfoInterface authInfo) {
		//don't make the http request
	}

	/**
	 * Returns a result tagged only with the user-profile request type, carrying no profile data.
	 */
	@Override
	protected BDRC_HttpResult submitProfileRequest(CloudAuthInfoInterface authInfo) {
		//don't make the http request
		return new BDRC_HttpResult(BDRC_API.RequestTypes.USER_PROFILE);
	}

	/**
	 * This and the following update overrides ignore the ids and forceLoad and return the object
	 * passed in as is.
	 */
	@Override
	protected BDRC_Project updateProject(BDRC_Project project, CloudAuthInfoInterface authInfo, BDRC_Organization org,
			String projId, boolean forceLoad) {
		//don't make the http request
		return project;
	}

	@Override
	protected BDRC_Workflow updateWorkflow(BDRC_Workflow workflow, CloudAuthInfoInterface authInfo,
			BDRC_Organization org, String workflowId, boolean forceLoad) {
		//don't make the http request
		return workflow;
	}

	/**
	 * The cast requires that the object passed in really is a BDRC_Folder; anything else throws
	 * ClassCastException.
	 */
	@Override
	protected BDRC_Folder updateFolder(AbstractBDRC_Object folder, AbstractBDRC_Object projOrWflow,
			CloudAuthInfoInterface authInfo, BDRC_Organization org, String parentId, String folderPath,
			boolean isProject, String projOrWflowId, boolean forceLoad) {
		//don't make the http request
		return (BDRC_Folder)folder;
	}

	/**
	 * Returns whatever findOrganization yields for orgId from the mock list built in the
	 * constructor.
	 */
	@Override
	protected BDRC_Organization updateOrganization(CloudAuthInfoInterface authInfo, String orgId) {
		//don't make the http request
		return findOrganization(orgId);
	}
	
	@Override
	public boolean submitOrganizationsGroupsRequest(BDRC_API api, String orgId) {
		return true;
	}
	
	/**
	 * Used as the mock user's id and written as createdBy into every mock object's JSON.
	 */
	private static String userId = "zzz";
	
	private void createMockOrganizations() {
		// Sets the inherited user field to the mock user; the two null arguments are passed
		// through as they stand.
		user = createUser(userId,null,null,"Myself", "user@mock.example");
		int numOrgs = 5;
		for (int i=0;i<numOrgs;i++) {
			// Organization and group ids are drawn independently from 0 to 9999, so two of them
			// can share an id.
			String orgId = "" + random.nextInt(10000);
			BDRC_Organization org = new BDRC_Organization(orgId,"Organization " + orgId);
			organizations.add(org);
			BDRC_Group group = createMockGroup(""+random.nextInt(10000),orgId);
			org.getGroups().add(group);
			int numProjects = random.nextInt(10);
			// Only a draw of 0 is replaced, so each organization gets 1 to 9 projects, while
			// workflows below may number 0 to 2.
			if (numProjects <=0) numProjects = 2;
			for (int j=0;j<numProjects;j++) {
				BDRC_Project proj = createMockProject(orgId,group.getId());
				proj.setParent(org);
				org.getProjects().add(proj);
			}
			int numWorkflows = random.nextInt(3);
			for (int j=0;j<numWorkflows;j++) {
				BDRC_Workflow workflow = createMockWorkflow(orgId,group.getId());
				workflow.setParent(org);
				org.getWorkflows().add(workflow);
			}
		}
	}
	
	private BDRC_Group createMockGroup(String grpId, String orgId) {
		JSONObject groupJson = new JSONObject();
		try {
			groupJson.put("id", grpId);
			JSONObject attributes = new JSONObject();
			groupJson.put("attributes", attributes);
			attributes.put("name","Group"+grpId);
		} catch (JSONException e) {}
		return new BDRC_Group(groupJson,orgId);
	}
	
	private BDRC_Project createMockProject(String orgId, String groupId) {
		JSONObject projJson = createJSONObject("project",orgId);
		BDRC_Project proj = new BDRC_Project(projJson,orgId,groupId);
		
		//add some folders
		int folderDepth = 3;
		// Each of these 0 to 4 top-level folders starts at depth 3, so it can nest two further
		// levels of subfolders.
		int numFolders = random.nextInt(5); //add up to this many subfolders
		for (int j=0;j<numFolders;j++) {
			BDRC_Folder folder = createMockFolder(orgId,groupId,folderDepth);
			folder.setParent(proj);
			proj.getFolders().add(folder);
		}
		
		//add some files
		int numFiles = random.nextInt(8); //add up to this many files
		for (int j=0;j<numFiles;j++) {
			BDRC_File file = createMockFile(orgId,groupId);
			file.setParent(proj);
			proj.getFiles().add(file);
		}
		return proj;
		
	}

	private BDRC_Workflow createMockWorkflow(String orgId, String groupId) {
		JSONObject wflowJson = createJSONObject("workflow",orgId);
		BDRC_Workflow wflow = new BDRC_Workflow(wflowJson,orgId,groupId);
		
		// A workflow gets 0 to 2 files and no folders.
		int numFiles = random.nextInt(3); //add up to this many files
		for (int j=0;j<numFiles;j++) {
			BDRC_File file = createMockFile(orgId,groupId);
			file.setParent(wflow);
			wflow.getFiles().add(file);
		}
		return wflow;
		
	}
	
	private BDRC_Folder createMockFolder(String orgId, String groupId, int depth) {
		JSONObject folderJson = createJSONObject("folder",orgId);
		BDRC_Folder folder = new BDRC_Folder(folderJson,orgId,groupId);
		
		// Recursion stops once depth reaches 1: a depth-3 folder makes children at depth 2, and
		// those make children at depth 1 that get files but no subfolders.
		if (depth-1 > 0) {
			int numFolders = random.nextInt(3); //add up to this many subfolders
			for (int j=0;j<numFolders;j++) {
				BDRC_Folder subFolder = createMockFolder(orgId,groupId, depth-1);
				subFolder.setParent(folder);
				folder.getFolders().add(subFolder);
			}
		}
		
		//add some files
		int numFiles = random.nextInt(8); //add up to this many files
		for (int j=0;j<numFiles;j++) {
			BDRC_File file = createMockFile(orgId,groupId);
			file.setParent(folder);
			folder.getFiles().add(file);
		}
		return folder;
		
	}
	
	private BDRC_File createMockFile(String orgId, String groupId) {
		JSONObject fileJson = createJSONObject("file",orgId);
		String[] fileTypes = new String[] {".wsp",".fcs",".wspt",".acs",".pdf",".cvw",".png"};
		try {
			String name = fileJson.getString("name");
			// Appends a random extension to the generated name; for example, "file123" becomes
			// "file123.pdf".
			String suffix = fileTypes[random.nextInt(fileTypes.length)];
			fileJson.put("name", name+suffix);
		} catch (JSONException e) {}
		return  new BDRC_File(fileJson,orgId,groupId);
	}
	
    /**
     * Shared by all instances and initialized when the class loads, so it is ready before the
     * constructor's build uses it.
     */
    private static Random random = new Random();

    /**
     * Fills the common fields for any object type, and parentId always receives the organization
     * id. The id is drawn from 0 to 4999 and reused in the name and description, so type "folder"
     * with draw 42 gives name "folder42".
     */
    private JSONObject createJSONObject(String type, String parentId) {
		JSONObject result = new JSONObject();
		try {
			String createdAt = "2023-12-03T20:34:40.557Z";
			result.put("createdAt", createdAt);
			result.put("createdBy", userId);
			String id = ""+random.nextInt(5000);
			result.put("name", type+id);
			result.put("description", "description of "+id);
			result.put("id", id);
			result.put("type", type);
			result.put("version", 1);
			result.put("parentId", parentId);
			// Only files get the checksum and mime type fields, a fixed size of 1001, and a
			// last-modified time equal to the creation time.
			if ("file".equals(type)) {
				result.put("sha512", "");
				result.put("mimeType", "");
				result.put("size", 1001);
				result.put("lastModified", createdAt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


}
