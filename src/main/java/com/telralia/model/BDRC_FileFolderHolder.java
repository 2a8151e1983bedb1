/*
 * Keeps the files and folders under one model node in two sorted sets, and folds files that share
 * a name into one visible entry whose older copies sit in its versions collection. Children come
 * in through addChild, which sends them to addFolder or addFile. Both of those make this holder
 * the child's parent. findFolderOnPath walks a slash-separated name path down through nested
 * folders. toJSON adds the ids of the direct files and folders to the inherited JSON.
 */
package com.telralia.model;

import java.util.AbstractCollection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_FileFolderHolder extends AbstractBDRC_Object {
	private AbstractCollection<BDRC_Folder> folders;
	private AbstractCollection<BDRC_File> files;
	public BDRC_FileFolderHolder(JSONObject json, String groupId, String organizationId) {
		super(json, groupId, organizationId);
		createHolders();
	}
	public BDRC_FileFolderHolder() {
		super();
		createHolders();
	}
	
	/**
	 * Both constructors call this. Both sets are TreeSets ordered by getComparator, so a child the
	 * comparator ranks equal to one already held is not added.
	 */
	private void createHolders() {
		folders = new TreeSet<BDRC_Folder>(getComparator());
		files = new TreeSet<BDRC_File>(getComparator());
	}
	
	@Override
	public void addChild(AbstractBDRC_Object child) {
		// A child that is neither a folder nor a file is dropped without notice.
		if (child.isFolder()) addFolder((BDRC_Folder)child); 
		else if (child.isFile()) addFile((BDRC_File)child);
	}
	
	@Override
	public AbstractCollection<BDRC_File> getFiles(){return files;}
	/**
	 * Only the first held file with the same name is checked. If the new id is already a known
	 * version, nothing changes. If the new file is more recent, the held file moves into the
	 * shared versions and the new file becomes the visible entry. Otherwise the new file joins the
	 * versions and stays out of the set. For example, with "a.txt" id 1 held and a newer "a.txt"
	 * id 2 added, the set shows id 2 and the versions hold id 1.
	 */
	public void addFile(BDRC_File file) {
		boolean doAdd = true;
		for (BDRC_File existingFile : files) {
			if (existingFile.getName().equals(file.getName())) {
				try {
					// there is an existing file with the same name;
					// look for this file's id among the existing file's versions
					AbstractCollection<BDRC_File> versions = existingFile.getVersions();
					// The new file is given the held file's versions collection before the lookup,
					// so both entries refer to the same version history.
					file.setVersions(versions);
					BDRC_File f = existingFile.findFileWithVersion(file.getId());
					if (f == null) {// no file with this id has been found
						boolean fileIsNewer = file.isMoreRecentThan(existingFile);
						if (fileIsNewer) {
							files.remove(existingFile);
							versions.add(existingFile);
							// The loop breaks right after the set is changed, so iteration never
							// continues over the modified TreeSet. doAdd stays true, and the newer
							// file is added below.
							break; 
						}
						versions.add(file);
						file.setParent(this);
						doAdd = false;
						break;
					}
					// this version is already known
					return;
				} catch (Exception e) {
					// On any failure the message is printed, and the break below leaves doAdd
					// true, so the file is added as a separate entry.
					System.out.println("BDRC_FileFolderHolder.addFile "+e.getLocalizedMessage());
				}
				break;
			}
		}
		if (doAdd) {
			files.add(file);
			file.setParent(this);
		}
	} 
	
	@Override
	public AbstractCollection<BDRC_Folder> getFolders(){return folders;}
	public void addFolder(BDRC_Folder folder) {folders.add(folder);folder.setParent(this);}
	
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders(){
		return null;}
	
	public void clearChildren() {
		getFiles().clear();
		getFolders().clear();
	}
	@Override
	public BDRC_Folder findFolderOnPath(String path) {
		BDRC_Folder result = null;
		AbstractBDRC_Object current = this;
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while (tokenizer.hasMoreTokens()) {
			String folderName = tokenizer.nextToken();
			boolean found = false;
			for (BDRC_Folder folder: current.getFolders()) {
				if (folder.getName().equals(folderName)) {
					current = folder;
					found = true;
					break;
				}
			}
			if (!found) {
				return null;
			}
		}
		if (current.isFolder()) {
			result = (BDRC_Folder) current;
		}
		return result;
	}
	
	/**
	 * A null or empty name returns null; otherwise the first file with that exact name in
	 * comparator order is returned.
	 */
	public BDRC_File getFileWithName(String name) {
		if (name != null && !name.isEmpty()) {
			for (BDRC_File file : files) {
				if (name.equals(file.getName())) {return file;}
			}
		} else {return null;}
		return null;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			if (!files.isEmpty()) {
				JSONArray filesJson = new JSONArray();
				for (BDRC_File file : files) {
					filesJson.put(file.getId());
				}
				result.put("files",filesJson);
			}
			if (!folders.isEmpty()) {
				JSONArray foldersJson = new JSONArray();
				for (BDRC_Folder folder : folders) {
					foldersJson.put(folder.getId());
				}
				result.put("folders",foldersJson);
			}
		} catch (JSONException e) {}
    	return result;
	}
}
