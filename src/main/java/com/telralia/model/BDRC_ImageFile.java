/*
 * A file that also carries a cvwFileId string. The value is read both at construction and in
 * fromJSON, and toJSON writes it.
 */
package com.telralia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_ImageFile extends BDRC_File {
	
	private String cvwFileId = "";
	public BDRC_ImageFile(JSONObject obj, String groupId, String organizationId) {
		super(obj, groupId, organizationId);
		// The current value is the fallback, so a missing key keeps "" here and keeps the previous
		// id in fromJSON.
		cvwFileId = obj.optString("cvwFileId", cvwFileId);
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("cvwFileId", cvwFileId);
		} catch (JSONException e) {}
		return result;
	}
	
	@Override
	public void fromJSON(JSONObject obj) {
		super.fromJSON(obj);
		cvwFileId = obj.optString("cvwFileId", cvwFileId);
	}
	
	public String getCvwFileId() {
		return cvwFileId;
	}
	
	@Override
	public boolean isImageFile() {return true;}

}
