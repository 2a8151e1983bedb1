/*
 * A folder node that holds files and subfolders and reports its direct children through
 * getAllFilesAndFolders. It also carries two URI strings that are empty until set.
 */
package com.telralia.model;

import java.util.List;

import org.json.JSONObject;

public class BDRC_Folder extends BDRC_FileFolderHolder {
	private String foldersURI = "";
	private String filesURI = "";
	public BDRC_Folder() {super();}
	public BDRC_Folder(JSONObject folder, String groupId, String organizationId) {
		super(folder, groupId, organizationId);
	}
	
	@Override
	public void addChild(AbstractBDRC_Object child) {
		// Children are matched on their type string, unlike the parent class's isFolder/isFile
		// checks. A type other than "folder" or "file" is ignored.
		switch(child.getType()) {
		case "folder": addFolder((BDRC_Folder)child); break;
		case "file": addFile((BDRC_File)child); break;
		}
	}
	@Override
	public List<AbstractBDRC_Object> getAllFilesAndFolders() {
		return getFilesAndFolders();
	}
	
	@Override
	public boolean isFolder() {return true;}
	public String  getFoldersURI() {return foldersURI;}
	public void    setFoldersURI(String u) {foldersURI=u;}
	
	public String  getFilesURI() {return filesURI;}
	public void    setFilesURI(String u) {filesURI = u;}
}
