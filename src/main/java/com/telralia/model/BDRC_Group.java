/*
 * A group node built from JSON, with its parent id set to the owning organization. It holds a list
 * of user strings that toJSON writes under "users". It takes no children: addChild only prints a
 * message, and the file, folder and study getters return empty lists.
 */
package com.telralia.model;

import com.telralia.util.IdentitySet;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_Group extends AbstractBDRC_Object{
	private List<String> users = new ArrayList<>();
	
	public List<String> getUsers(){return this.users;}

	public BDRC_Group(){super();}
	public BDRC_Group(JSONObject groupJson, String orgId) {
		// init must run before parentId is set, since it only fills id and name.
		init(groupJson);
		parentId = orgId;
	}
	
	public void init(JSONObject group) {
		try {
			id = group.optString("id");
			// getJSONObject throws when "attributes" is missing. The trace is then printed, and id
			// is kept while name stays unset.
			JSONObject attributes = group.getJSONObject("attributes");
			name = attributes.optString("name");
		} catch (JSONException e) {
		  e.printStackTrace();
		}
	}

	@Override
	public void addChild(AbstractBDRC_Object child) {
		System.out.println("attempting to add an BDRCObject of type "+child.getType()+" to an BDRCGroup. BDRCGroups can only take Projects as children");
	}
	
	/**
	 * Each call returns a new empty list, so adding to the result changes nothing in the group.
	 */
	public List<BDRC_Study> getStudies(){return new ArrayList<>();}

	@Override
	public AbstractCollection<BDRC_File> getFiles() {return new ArrayList<>();}

	@Override
	public AbstractCollection<BDRC_Folder> getFolders() {return new ArrayList<>();}
	
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders() {
		IdentitySet<AbstractBDRC_Object> answer = new IdentitySet<>();
		// The inherited file and folder list is passed through an IdentitySet before being copied
		// into the returned list.
		answer.addAll(getFilesAndFolders());
		return new ArrayList<>(answer);
	}
	@Override
	public boolean isGroup() {return true;}
	
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		JSONArray usersJson = new JSONArray();
		try {
			// "users" is always written, even as an empty array, unlike the holder classes, which
			// leave out empty keys.
			for (String u : users) {usersJson.put(u);}
			result.put("users",usersJson);
		} catch (JSONException e) {}
    	return result;
	}
}
