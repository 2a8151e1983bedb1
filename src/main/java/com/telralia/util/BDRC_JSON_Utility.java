/*
 * Flattens the organization tree of a BDRC_State into one JSON object. It holds one map per item
 * type (organizations, projects, workflows, files, groups, folders), each keyed by item id, plus a
 * users map keyed by user id. getOrganizationsJSON sends every organization through the recursive
 * updateChildren, which fills the six instance maps. updateJSON then copies each map under its
 * type name. The maps are never cleared, so a second call on the same instance still holds items
 * from earlier states.
 */
package com.telralia.util;

import com.telralia.BDRC_State;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_FileFolderHolder;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Group;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_User;
import com.telralia.model.BDRC_Workflow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_JSON_Utility {
	private Map<String, JSONObject> organizations;
	private Map<String, JSONObject> projects;
	private Map<String, JSONObject> workflows;
	private Map<String, JSONObject> files;
	private Map<String, JSONObject> groups;
	private Map<String, JSONObject> folders;

	public BDRC_JSON_Utility() {
		organizations = new HashMap<>();
		projects = new HashMap<>();
		workflows = new HashMap<>();
		files = new HashMap<>();
		groups = new HashMap<>();
		folders = new HashMap<>();
	}

	public JSONObject getOrganizationsJSON(BDRC_State bdrcState) {

		for (BDRC_Organization org : bdrcState.getOrganizations()) {
			updateChildren(org);
		}

		JSONObject result = new JSONObject();

		try {
			updateJSON(result, organizations, "organizations");
			updateJSON(result, projects, "projects");
			updateJSON(result, workflows, "workflows");
			updateJSON(result, files, "files");
			updateJSON(result, groups, "groups");
			updateJSON(result, folders, "folders");

			JSONObject usrs = new JSONObject();
			for (BDRC_User user : bdrcState.getUsers()) {
				usrs.put(user.getUserId(), user.toJSON());
			}
			result.put("users", usrs);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Copies the entries into a new object so each type maps to an object keyed by id. If a put
	 * throws, the exception is printed and that type is left out of root.
	 */
	private void updateJSON(JSONObject root, Map<String, JSONObject> map, String type) {
		JSONObject obj = new JSONObject();
		try {
			for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
				obj.put(entry.getKey(), entry.getValue());
			}
			root.put(type, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An organization adds its projects, each project's workflows, its own workflows and its
	 * groups. A file holder adds its files and recurses into its subfolders.
	 */
	private void updateChildren(AbstractBDRC_Object obj) {
		if (obj.isOrganization()) {
			BDRC_Organization org = (BDRC_Organization) obj;
			organizations.put(org.getId(), org.toJSON());
			for (BDRC_Project proj : org.getProjects()) {
				projects.put(proj.getId(), proj.toJSON());
				updateChildren(proj);
				for (BDRC_Workflow wflow : proj.getWorkflows()) {
					workflows.put(wflow.getId(), wflow.toJSON());
					updateChildren(wflow);
				}
			}
			for (BDRC_Workflow wflow : org.getWorkflows()) {
				workflows.put(wflow.getId(), wflow.toJSON());
				updateChildren(wflow);
			}
			for (BDRC_Group grp : org.getGroups()) {
				groups.put(grp.getId(), grp.toJSON());
			}
		} else if (obj instanceof BDRC_FileFolderHolder) {
			// Only folders go into the folders map; other holders contribute only their files.
			if (obj.isFolder()) {
				folders.put(obj.getId(), obj.toJSON());
			}
			BDRC_FileFolderHolder holder = (BDRC_FileFolderHolder) obj;
			for (BDRC_File file : holder.getFiles()) {
				// only add if we don't already have this entry
				JSONObject existing = files.get(file.getId());
				if (existing == null) {
					files.put(file.getId(), file.toJSON());
				}
			}
			for (BDRC_Folder folder : holder.getFolders()) {
				updateChildren(folder);
			}
		}
	}

}
