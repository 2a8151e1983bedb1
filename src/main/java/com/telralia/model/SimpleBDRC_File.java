/*
 * A file built either from JSON or from explicit values. Its path comes from "filePath", falling
 * back to "envoyPath".
 */
package com.telralia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleBDRC_File extends BDRC_File {
	public SimpleBDRC_File(JSONObject obj) {
		super(extractFilePath(obj));
		this.id = obj.optString("id");
		this.groupId = obj.optString("groupId");
		// The organization id comes from "taskspaceId", then from "organization_id" when that is
		// empty, and otherwise keeps the inherited value.
		String orgId = obj.optString("taskspaceId",organizationId);
		this.organizationId = (orgId==null)||orgId.isEmpty()?obj.optString("organization_id",organizationId):orgId;
		this.name = obj.optString("name");
		this.id = obj.optString("id");
		this.parentId = obj.optString("parentId");
	}
	
	public SimpleBDRC_File(String id, String name, String groupId, String organizationId, String parentId, String path) {
		super(path);
		this.id = id;
		this.groupId = groupId;
		this.name = name;
		this.organizationId = organizationId;
		this.parentId = parentId;
		type = "file";
	}
	
	public SimpleBDRC_File(JSONObject jsonObj, String gid, String orgId) {
		super(extractFilePath(jsonObj));
		groupId = gid;
		organizationId = orgId;
		try {
			name = jsonObj.optString("name");
			// getString throws when "id" or "parentId" is missing. The trace is then printed, and
			// the fields after the failing read, including type, are not set.
			id = jsonObj.getString("id");
			parentId = jsonObj.getString("parentId");
			type = "file";
		} catch (JSONException e) {
		  e.printStackTrace();
		}
	}
	
	/**
	 * "filePath" wins when it is non-empty; otherwise "envoyPath" is used, which gives "" when
	 * both are absent.
	 */
	private static String extractFilePath(JSONObject obj) {
		String path = obj.optString("filePath");
		return path.isEmpty()?obj.optString("envoyPath"):path;
	}
}
