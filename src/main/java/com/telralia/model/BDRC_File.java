/*
 * Model object for a single file: a leaf that refuses children and carries its checksum, MIME
 * type, size, download link, path and workflow step. The three-argument constructor reads the
 * server record. The one-argument JSON constructor and fromJSON read the format that toJSON
 * writes, and the keys differ: the server gives "sha512" while toJSON writes "checksum". Other
 * versions of the file are kept in a TreeSet ordered by getDateComparator and searched by
 * findFileWithVersion.
 */
package com.telralia.model;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_File extends AbstractBDRC_Object {
	private String stepId;   // the ID for the workflow step the File is in
	private String checksum;
	private String mimeType;
	private long size;
	private String lastModified;
	private String downloadURL = "";
	private String filePath = "";
	private AbstractCollection<BDRC_File> versions;
	private static Comparator<AbstractBDRC_Object> dateComparator;
	
	public BDRC_File(String path) {
		filePath = path;
		// getDateComparator treats two files with equal names (ignoring case) and equal creation
		// times as the same element, so adding the second of such a pair leaves the set unchanged.
		// Versions sharing a name are kept in creation-time order.
		versions = new TreeSet<BDRC_File>(BDRC_File.getDateComparator());
	}

	public BDRC_File(JSONObject file, String groupId, String organizationId) {
		super(file, groupId, organizationId);
		versions = new TreeSet<BDRC_File>(BDRC_File.getDateComparator());
		try {
			if (!file.isNull("stepId"))
				stepId = file.getString("stepId");
			checksum = file.optString("sha512");
			mimeType = file.optString("mimeType");
			size = file.optLong("size");
			lastModified = file.optString("lastModified");
			downloadURL = file.optString("download");
			// optString returns "" for a missing key, so the path falls back to "envoyPath" when
			// "filePath" is absent or empty, and ends up "" when both are.
			String path = file.optString("filePath");
			if (path.isEmpty())
				path = file.optString("envoyPath");
			filePath = path;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public BDRC_File(JSONObject file) {
		// fromJSON runs before versions is assigned. It does not read versions, and filePath
		// already holds "" from its initializer, which then serves as the fallback default.
		fromJSON(file);
		versions = new TreeSet<BDRC_File>(BDRC_File.getDateComparator());
	}

	@Override
	public void addChild(AbstractBDRC_Object object) {
		System.out.println("An attempt was made to add a child to an BDRCFile. BDRCFiles cannot have children");
	}
	/**
	 * Files have no child collections, so these return null rather than empty collections and
	 * callers must check before iterating.
	 */
	@Override public AbstractCollection<BDRC_File> getFiles() { return null; }
	@Override public AbstractCollection<BDRC_Folder> getFolders() { return null; }
	public AbstractCollection<BDRC_File> getVersions() { return versions; }
	public void setVersions(AbstractCollection<BDRC_File> v) { versions = v; };
	/**
	 * Not relevant for Files
	 */
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders() {
		return null;
	}
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("checksum", checksum);
			result.put("lastModified", lastModified);
			result.put("mimeType", mimeType);
			result.put("size", size);
			result.put("stepId", stepId);
			result.put("download", downloadURL);
			// An empty path is left out, so a file built without one still has filePath "" after a
			// round trip through fromJSON.
			if (!filePath.isEmpty())
				result.put("filePath", filePath);
		} catch (JSONException e) {
		}
		return result;
	}
	@Override
	public void fromJSON(JSONObject obj) {
		super.fromJSON(obj);
		checksum =obj.optString("checksum", checksum);
		lastModified =obj.optString("lastModified", lastModified);
		mimeType =obj.optString("mimeType", mimeType);
		size =obj.optLong("size", size);
		stepId =obj.optString("stepId", stepId);
		downloadURL =obj.optString("download", downloadURL);
		String path = obj.optString("filePath", filePath);
		if (path.isEmpty())
			path = obj.optString("envoyPath", filePath);
		filePath = path;
	}
	@Override
	public String toString() {
		// For a file "report.pdf" with two versions this gives "report.pdf(2 versions)".
		String suffix = versions.isEmpty() ? "" : 
			"(" + versions.size() + " versions)";
		return getName() + suffix;
	}
	@Override
	public boolean isFile() {
		return true;
	}
	public boolean isImageFile() {
		return false;
	}
	public String getFilePath() {
		return filePath;
	}
	public long getSize() {
		return size;
	}
	/**
	 * Orders exactly as AbstractBDRC_Object.getComparator does: by name ignoring case, then by
	 * parsed creation time, with null or unparsable times first.
	 */
	public static Comparator<AbstractBDRC_Object> getDateComparator() {
		if (dateComparator == null) {
			dateComparator = new Comparator<AbstractBDRC_Object>() {
				@Override
				public int compare(AbstractBDRC_Object o1, AbstractBDRC_Object o2) {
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
		return dateComparator;
	}

	/** 
	 * Return the file with the ID if it is the same file or one of its versions, null otherwise.
	 */
	public BDRC_File findFileWithVersion(String versionId) {
		// A file with no id matches no versionId itself.
		if (id == null)
			return null;
		// This file's own id is checked before the versions, so a versionId equal to the current
		// id returns this file. A null versionId matches nothing.
		if (id.equals(versionId))
			return this;
		for (BDRC_File file : versions) {
			if (versionId != null && versionId.equals(file.getId())) {
				return file;
			}
		}
		return null;
	}
}
