/*
 * Base type for the model objects shown in the tree. It holds the metadata they share, a link to
 * the parent object, and type predicates that subclasses override to answer true for their own
 * kind. Objects are built either from a server JSON record in the three-argument constructor, or
 * from the format that toJSON writes, through fromJSON. findParentOrganization, getFolderPath,
 * getFoldersToThis and the project or workflow lookups all walk upward along the parent chain
 * built with setParent. Identity and hashing follow the id once it is set, and getComparator gives
 * a shared name-then-creation-time ordering.
 */
package com.telralia.model;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractBDRC_Object {
	protected String createdAt;
	protected String createdBy;
	protected String description;
	protected String id;
	protected String name;
	protected String parentId;
	protected String type;
	protected String updatedAt;
	protected String updatedBy;
	protected int version;
	protected AbstractBDRC_Object parent;
	protected boolean userInGroup = true;
	protected String groupId;
	protected String organizationId;
	protected boolean deleted = false;
	protected boolean isLoaded = false;
	private static Comparator<AbstractBDRC_Object> nameComparator;
	
	public abstract void addChild(AbstractBDRC_Object child);
	public abstract AbstractCollection<BDRC_File> getFiles();
	public abstract AbstractCollection<BDRC_Folder> getFolders();
	public abstract List<AbstractBDRC_Object> getAllFilesAndFolders();

	
	public AbstractBDRC_Object() {
		
	}
	
	/**
	 * Keys read with getString must be present, or the JSONException stops parsing at that key.
	 * The exception is only printed, so fields assigned before it keep their values and the rest
	 * stay null or zero. Keys guarded by isNull are optional and may also be JSON null.
	 */
	public AbstractBDRC_Object(JSONObject jsonObj, String gid, String orgId) {
		groupId = gid;
		organizationId = orgId;
		try {
			createdAt = jsonObj.getString("createdAt"); 
			createdBy = jsonObj.getString("createdBy");
			if (!jsonObj.isNull("deleted"))
				deleted = jsonObj.getBoolean("deleted");
			if (!jsonObj.isNull("updatedBy"))
				updatedBy = jsonObj.getString("updatedBy");
			name = jsonObj.getString("name");
			if (!jsonObj.isNull("description"))
				description = jsonObj.getString("description");
			id = jsonObj.getString("id");
			type = jsonObj.getString("type");
			version = jsonObj.getInt("version");
			if (!jsonObj.isNull("parentId"))
				parentId = jsonObj.getString("parentId");
			if (!jsonObj.isNull("updatedAt"))
				updatedAt = jsonObj.getString("updatedAt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCreatedAt() {
		return createdAt;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public String getUpdatedBy() {
		return updatedBy;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public String getName() {
		return name;
	}
	public void setName(String newName) {
		name = newName;
	}
	public String getDescription() {
		return description;
	}
	public String getId() {
		return id;
	}
	public void setId(String uuid) {
		id = uuid;
	}
	public String getType() {
		return type;
	}
	public int getVersion() {
		return version;
	}
	public String getParentId() {
		return parentId;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public String getGroupId() {
		return groupId;
	}
	public String getOrganizationId() {
		return organizationId;
	}
	public AbstractBDRC_Object getParent() {
		return parent;
	}
	public BDRC_Organization findParentOrganization() {
		// Starts from the parent, so the object itself is never returned, even when it is an
		// organization. Returns null when no ancestor is an organization.
		AbstractBDRC_Object currentParent = parent;
		while (currentParent != null) {
			if (currentParent.isOrganization()) {
				return (BDRC_Organization) currentParent;
			}
			currentParent = currentParent.getParent();
		}
		return null; //this shouldn't happen
	}
	public AbstractBDRC_Object findParentProjectOrWorkflow() {
		// Unlike findParentOrganization, this counts the object itself, so a project or workflow
		// returns itself.
		if (isProject() || isWorkflow()) {
			return this;
		}
		AbstractBDRC_Object currentParent = parent;
		while (currentParent != null) {
			if (currentParent.isProject() || currentParent.isWorkflow()) {
				return currentParent;
			}
			currentParent = currentParent.getParent();
		}
		return null;
	}
	/**
	 * Sets the parent of this object.
	 * @param envParent the new parent
	 */
	public final void setParent(AbstractBDRC_Object envParent) {
		parent = envParent; 
	}
	
	/**
	 * Sets the parent of this object by delegating to setParent.
	 * @param envParent the new parent
	 */
	public final void addParent(AbstractBDRC_Object envParent) {
		setParent(envParent);
	}

	/**
	 * Return the contained files and folders in this object as an ArrayList, with all files first, followed by folders.
	 */
	public List<AbstractBDRC_Object> getFilesAndFolders() {
		List<AbstractBDRC_Object> answer = new ArrayList<AbstractBDRC_Object>();
		answer.addAll(getFiles());
		answer.addAll(getFolders());
		return answer;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	public JSONObject toJSON() {
		// org.json drops a key when put is given a null value, so unset fields are left out rather
		// than written as null. description and deleted are never written.
		JSONObject result = new JSONObject();
		try {
			result.put("name", name);
			result.put("id", id);
			result.put("parentId", parentId);
			result.put("type", type);
			result.put("organization_id", organizationId);
			result.put("createdAt", createdAt);
			result.put("createdBy", createdBy);
			result.put("groupId", groupId);
			result.put("updatedAt", updatedAt);
			result.put("updatedBy", updatedBy);
			result.put("version", version);
		} catch (JSONException e) {
		}
		return result;
	}
	public void fromJSON(JSONObject obj) {
		// Each optString or optInt default is the current value, so a key missing from obj leaves
		// its field as it was, and a partial record merges into the object.
		createdAt = obj.optString("createdAt", createdAt);
		createdBy = obj.optString("createdBy", createdBy);
		groupId =obj.optString("groupId", groupId);
		id =obj.optString("id", id);
		name =obj.optString("name", name);
		parentId =obj.optString("parentId", parentId);
		// prefer "taskspaceId", fall back to "organization_id"
		String orgId = obj.optString("taskspaceId", "");
		if (orgId == null || orgId.isEmpty())
			orgId = obj.optString("organization_id", organizationId);
		organizationId = orgId;
		type =obj.optString("type", type);
		updatedAt =obj.optString("updatedAt", updatedAt);
		updatedBy =obj.optString("updatedBy", updatedBy);
		version =obj.optInt("version", version);
	}
	@Override
	public int hashCode() {
		// Hashing and equality use the id only when it is set. Two instances with the same id are
		// equal and hash alike, while an object without an id is equal only to itself.
		if (id == null)
			return super.hashCode();
		return id.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if (id != null && o instanceof AbstractBDRC_Object) {
			return id.equals(((AbstractBDRC_Object) o).getId());
		}
		return super.equals(o);
	}
	public boolean isOrganization() {
		return false;
	}
	public boolean isProject() {
		return false;
	}
	public boolean isWorkflow() {
		return false;
	}
	public boolean isStudy() {
		return false;
	}
	public boolean isGroup() {
		return false;
	}
	public boolean isFolder() {
		return false;
	}
	public boolean isFile() {
		return false;
	}
	public boolean isLoaded() {
		return isLoaded;
	}
	public void setLoaded() {
		isLoaded = true;
	}
	/**
	 * Return the full path of the folder, if this AbstractBDRC_Object is either a file or a folder. If neither, return "".
	 */
	public String getFolderPath() {
		return getFolderPath(null);
	}
	
	/**
	 * Return the full path of the folder, if this AbstractBDRC_Object is either a file or a folder. If neither, return "".
	 * @param toParentBDRCObj  Any value beyond this object parent should be excluded
	 * @return the path to the object.
	 */
	public String getFolderPath(AbstractBDRC_Object toParentBDRCObj) {
		String path = "";
		// A file contributes its containing folders but not its own name. The walk stops at the
		// first ancestor that is neither file nor folder, or just before toParentBDRCObj. For file
		// f inside folder B inside folder A, f.getFolderPath() gives "A/B" and getFolderPath(A)
		// gives "B".
		AbstractBDRC_Object bdrcObj = isFile() ? getParent() : this;
		while (bdrcObj instanceof BDRC_File || bdrcObj instanceof BDRC_Folder) {
			if (bdrcObj == toParentBDRCObj)
				return path;
			path = (path.length() > 0) ? bdrcObj.getName() + "/" + path : bdrcObj.getName();
			bdrcObj = bdrcObj.getParent();
		}
		return path;
	}
	/**
	 * Find the project or workflow parent for this Object, which could be a Study, a Group, a File, or a Folder. 
	 */
	public AbstractBDRC_Object getProjectOrWorkflowParent() {
		// Gives the same result as findParentProjectOrWorkflow: this object if it is a project or
		// workflow, otherwise the nearest such ancestor, or null once the chain runs out.
		AbstractBDRC_Object fileParent = this;
		while (fileParent != null) {
			if (fileParent.isProject() || fileParent.isWorkflow()) {
				break;
			}
			fileParent = fileParent.getParent();
		}
		return fileParent;
	}
	public static Comparator<AbstractBDRC_Object> getComparator() {
		if (nameComparator == null) {
			nameComparator = new Comparator<AbstractBDRC_Object>() {
				@Override
				public int compare(AbstractBDRC_Object o1, AbstractBDRC_Object o2) {
					// Names compare case-insensitively, and creation times are compared only on a
					// tie. A null or unparsable createdAt sorts before a parsable one, and two
					// such values tie. For example, "alpha" and "Alpha" are ordered with the one
					// created earlier first.
					int result = o1.getName().compareToIgnoreCase(o2.getName());
					if (result == 0) {
						if (o1.getCreatedAt() == null)
							return o2.getCreatedAt() == null ? 0 : -1;
						if (o2.getCreatedAt() == null)
							return 1;
						Instant date1 = null;
						Instant date2 = null;
						try {
							date1 = Instant.parse(o1.getCreatedAt());
						} catch (DateTimeParseException e) {
						}
						try {
							date2 = Instant.parse(o2.getCreatedAt());
						} catch (DateTimeParseException e) {
						}
						if (date1 == null)
							return date2 == null ? 0 : -1;
						if (date2 == null)
							return 1;
						return date1.compareTo(date2);
					}
					return result;
				}
			};
		}
		return nameComparator;
	}
	/**
	 * In human-readable format
	 */
	public String getCreationDateString() {
		try {
			if (getCreatedAt() == null)
				return "Unknown";
			Instant instant = Instant.parse(getCreatedAt());
			// SimpleDateFormat uses the default locale and time zone, so the text can differ
			// between machines. A null createdAt yields "Unknown"; an unparsable one also yields
			// "Unknown", after the stack trace is printed.
			SimpleDateFormat format = new SimpleDateFormat("MMM/d/yyyy hh:mm a");
			return format.format(Date.from(instant));
		} catch (Exception e) {
			e.printStackTrace();
			return "Unknown";
		}
	}
	public boolean isMoreRecentThan(AbstractBDRC_Object other) {
		// Returns false rather than throwing when either createdAt is null or unparsable, and also
		// when both times are equal.
		try {
			Instant thisOne = Instant.parse(getCreatedAt());
			Instant otherOne = Instant.parse(other.getCreatedAt());
			return thisOne.isAfter(otherOne);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Set the flag indicating whether the Object is in the current active group.
	 */
	public void setUserInGroup(boolean b) {
		userInGroup = b;
	}

	/**
	 * Return the flag indicating whether the Object is in the current active group.
	 */
	public boolean isUserInGroup() {
		return userInGroup;
	}
	public BDRC_Folder findFolderOnPath(String path) {
		return null;
	}
	/**
	 * Return a list of BDRCFolders from root to this object's parent.
	 * @return the folders on the path to this BDRCObject.
	 */
	public List<BDRC_Folder> getFoldersToThis() {
		AbstractBDRC_Object obj = getParent();
		// Each folder ancestor is inserted at the front, so the list runs from the outermost
		// folder down to the direct parent. For file f in B in A it is [A, B], and it is empty
		// when the parent is not a folder.
		List<BDRC_Folder> folders = new ArrayList<BDRC_Folder>();
		while (obj != null && obj.isFolder()) {
			folders.add(0, ((BDRC_Folder) obj));
			obj = obj.getParent();
		}
		return folders;
	}
}
