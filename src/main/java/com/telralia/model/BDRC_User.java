/*
 * A user record with no setters, filled once by its constructor and turned into JSON on request.
 */
package com.telralia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_User {
	/**
	 * The constructor assigns every field, so these initial values are always replaced by its
	 * arguments.
	 */
	private String      userId            = "UNKNOWN";
	private String      profileUrl        = "UNKNOWN";
	private String      userProfileImageUrl = "https://images.example/media/icon/favicon.png";
	private String      username          = "";
	private String      email             = "";

	public BDRC_User(String uId, String imageUrl, String profUrl, String name, String e) {
		this.userId             = uId;
		this.userProfileImageUrl= imageUrl;
		this.profileUrl         = profUrl;
		this.username           = name;
		this.email              = e;
	}

	public String getUserId()              {return userId;}
	public String getUserProfileUrl()      {return profileUrl;}
	public String getUserProfileImageUrl() {return userProfileImageUrl;}
	public String getUsername()            {return username;}
	public String getEmail()               {return email;}

	@Override public String toString()     {return getUsername();}

	/**
	 * profile_url and profile_image_url are left out when empty. Both of those fields must be
	 * non-null, because isEmpty is called on them. email, username and id are always written.
	 */
	public JSONObject toJSON(){
		JSONObject result = new JSONObject();
		try {
			result.put("email", email);
			if (!profileUrl.isEmpty())result.put("profile_url", profileUrl);
			result.put("username", username);
			result.put("id", userId);
			if (!userProfileImageUrl.isEmpty())result.put("profile_image_url",userProfileImageUrl);
		} catch (JSONException e) {}
		return result;
	}
}
