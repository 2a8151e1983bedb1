/*
 * Holds the client's current selection (sorted organizations, selected organization, group,
 * project, workflow and file or folder) and reports changes to registered listeners as named
 * property events. Each selection setter stores the new value, asks a freshly built BDRC_API to
 * load or refresh that object, keeps the instance it returns, and then fires the event unless told
 * not to. Projects, workflows and folders are refreshed through the selected organization, so an
 * organization must be selected before them. The logged-in user, the known users and the presigned
 * download URL cache are static and so shared by every instance.
 */
package com.telralia;

import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_FileFolderHolder;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Group;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_User;
import com.telralia.model.BDRC_Workflow;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.StringWriter;
import java.time.Instant;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_State {

	/**
	 * Sorted by AbstractBDRC_Object.getComparator(), so iteration order and duplicate detection
	 * follow that comparator; fetchOrganizations swaps in a new set rather than clearing this one.
	 */
	protected AbstractCollection<BDRC_Organization> organizations;
	protected BDRC_Organization mSelectedOrganization;
	protected BDRC_Group mSelectedGroup;
	protected BDRC_Project mSelectedProject;
	protected BDRC_Workflow mSelectedWorkflow;
	/**
	 * An empty string, not null, means no folder path; project and workflow selection and
	 * clearAllOrgs reset it to empty.
	 */
	protected String mSelectedFolderPath = "";
	protected static BDRC_User user; // logged in User
	/**
	 * Static, so createUser and clearAllOrgs on any instance change the users every instance sees.
	 */
	protected static Map<String, BDRC_User> users = new HashMap<String, BDRC_User>();
	protected AbstractBDRC_Object mSelectedFileOrFolder; // may be a project or workflow
	
	/**
	 * Source of the events "OrganizationSelected", "GroupSelected", "ProjectSelected",
	 * "WorkflowSelected", "FolderSelected" and "FileSelected".
	 */
	protected PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);		

	/**
	 * Outer key is the string given to getPresignedDownloadURLs; each inner map goes from an
	 * integer to a URL string.
	 */
	public static Map<String, Map<Integer, String>> presignedDownloadURLs = new HashMap<String, Map<Integer, String>>();
			
	public BDRC_State() {
		organizations = new TreeSet<BDRC_Organization>(AbstractBDRC_Object.getComparator()); 
	}
	
	
	public BDRC_HttpResult fetchUserOrganizations(CloudAuthInfoInterface authInfo) {
		BDRC_HttpResult result = null;
		try {
				// The profile request is sent only when no user is set yet, and a failed profile
				// request returns before any organization fetch.
				if (null == user) {
					result = submitProfileRequest(authInfo);
					if (!result.success) return result;
				}
				
				// When the profile request ran and succeeded, its successful result is what gets
				// returned after this fetch.
				fetchOrganizations(authInfo);
		} catch (Exception e) {
			e.printStackTrace();
			result = new BDRC_HttpResult(BDRC_API.RequestTypes.SESSION);
			result.errorMessage = e.toString();
		}
		
		// Result is null when a user was already set and the organizations were fetched; a caught
		// exception gives a result with success false and the error message.
		return result;
	}


	protected BDRC_HttpResult submitProfileRequest(CloudAuthInfoInterface authInfo) {
		return  makeBDRC_API(authInfo).submitProfileRequest();
	}
	
	
	public boolean submitOrganizationsGroupsRequest(BDRC_API api, String orgId) {
		// Only the success flag of the request result is passed back; any error message is dropped
		// here.
		return api.submitOrganizationsGroupsRequest(orgId).success;
	}
	

	
	/**
	 * Fetch organizations, ensuring we keep the selected organization in view
	 */
	protected void fetchOrganizations(CloudAuthInfoInterface authInfo) {
		BDRC_API api = makeBDRC_API(authInfo);
		
		// A new set is built, so a collection obtained earlier from getOrganizations still holds
		// the previous organizations.
		organizations = new TreeSet<BDRC_Organization>(AbstractBDRC_Object.getComparator());
		organizations.addAll(api.fetchOrganizations());
		
		if (null != mSelectedOrganization) {			
			// The selection is refreshed on the server by id and then looked up again in the fresh
			// set, because the old object need not be a member of it; if the id is gone, the first
			// organization is used, or null when the set is empty.
			api.updateOrganization(mSelectedOrganization.getId());
			mSelectedOrganization = findOrganization(mSelectedOrganization.getId());
			
			if (null == mSelectedOrganization && !organizations.isEmpty()) 
				mSelectedOrganization = getFirstOrganization();
		}
		
		if (null != mSelectedProject) {
			if (null != mSelectedOrganization) { 
				// If no organization is selected, this branch is skipped and the old project
				// object stays selected unchanged; if the id is no longer found, the project
				// becomes null.
				mSelectedProject = mSelectedOrganization.findProjectWithId(mSelectedProject.getId());
				
				if (null != mSelectedProject) 
					api.updateProject(mSelectedOrganization, mSelectedProject.getId(), true);
			}
		}
			
		if (null != mSelectedWorkflow) {
			if (null != mSelectedOrganization) {
				mSelectedWorkflow = mSelectedOrganization.findWorkflowWithId(mSelectedWorkflow.getId());
				
				if (null != mSelectedWorkflow)
					api.updateWorkflow(mSelectedOrganization, mSelectedWorkflow.getId(), true);
			}
		}
		
		// A file or folder no longer found in the selected organization becomes null; with no
		// organization selected it is kept as is.
		if (null != mSelectedFileOrFolder) 
			if (null != mSelectedOrganization) 
				mSelectedFileOrFolder = mSelectedOrganization.findFileWithId(mSelectedFileOrFolder.getId());
	}



	
	public static BDRC_User createUser(String uId, String imageUrl, String profUrl, String name, String email) {
		// A user with the same id replaces the earlier entry; this does not make the new user the
		// logged-in one.
		BDRC_User u = new BDRC_User(uId, imageUrl, profUrl, name, email);
		users.put(uId, u); // TODO -- consider whether this list should be kept...
		return u;
	}


	public static void setUser(BDRC_User u) {
		user = u;
	}
	
	
	public static BDRC_User findUser(String id) {
		return users.get(id);
	}
	

	public AbstractCollection<BDRC_Organization> getOrganizations() { 
		return organizations; 
	}


	public BDRC_Organization getFirstOrganization() { 
		// First in comparator order; null when there are no organizations.
		if (organizations == null || organizations.isEmpty()) return null;
		return organizations.iterator().next(); 
	}


	public static BDRC_User getUser() {
		return user;
	}

	
	public void registerForEvents(PropertyChangeListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	
	public void unregisterForEvents(PropertyChangeListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(listener);
	}

	
	public BDRC_Organization getSelectedOrganization() { return mSelectedOrganization; }
	
	public BDRC_Group getSelectedGroup() { 
		return mSelectedGroup;
	}

	public BDRC_Project getSelectedProject() { return mSelectedProject; }

	public BDRC_Workflow getSelectedWorkflow() { return mSelectedWorkflow; }

	public AbstractBDRC_Object getSelectedFileOrFolder() { return mSelectedFileOrFolder; }
	
	public String getFolderPath() {
		String folderPath = "";
		// Built from the selected file or folder, not from mSelectedFolderPath; one trailing slash
		// is removed, so "a/b/" gives "a/b", and nothing selected gives "".
		if (null != mSelectedFileOrFolder) {
			folderPath = mSelectedFileOrFolder.getFolderPath();
			if (folderPath.endsWith("/")) folderPath = folderPath.substring(0, folderPath.length()-1);
		}
		
		return folderPath;
	}
	
	
	public void setSelectedOrganization(BDRC_Organization org, CloudAuthInfoInterface authInfo) {
		setSelectedOrganization(org, authInfo, true);
	}


	public void setSelectedGroup(BDRC_Group grp) {
		 setSelectedGroup(grp, true); 
	}
	

	public void setSelectedProject(BDRC_Project proj, CloudAuthInfoInterface authInfo) {
		setSelectedProject(proj, authInfo, true);
	}
	
	
	public void setSelectedFileOrFolder(AbstractBDRC_Object fileOrFolder, CloudAuthInfoInterface authInfo) {
		setSelectedFileOrFolder(fileOrFolder, authInfo, true);
	}
	

	public void setSelectedWorkflow(BDRC_Workflow workflow, CloudAuthInfoInterface authInfo) {
		setSelectedWorkflow(workflow, authInfo, true);
	}

	
	/**
	 * Find organisation by ID
	 * @param orgId
	 * @return
	 */
	public BDRC_Organization findOrganization(String orgId) {
		// Linear scan by id with equals; returns null when no organization matches.
		for (BDRC_Organization o : organizations) if (o.getId().equals(orgId)) return o;
		return null;
	}
	
	/**
	 * Note -- setSelectedOrganization(BDRC_Organization org) should be set before this method
	 * @param project
	 */
	public void setSelectedProject(BDRC_Project project, CloudAuthInfoInterface authInfo, boolean firePropertyChange) {
		// Assigned before the load so that passing null clears the selection; the instance
		// returned by updateProject then replaces the argument.
		mSelectedProject = project;
		mSelectedFolderPath = "";
		
		if (null != project) {
			// need project folder structure in order to show the folder view
			mSelectedProject = updateProject(project, authInfo, mSelectedOrganization, project.getId(), false);
		}
		
		if (firePropertyChange) fireProjectSelection();
	}
	
	
	
	protected BDRC_Project updateProject(BDRC_Project project, 
										 CloudAuthInfoInterface authInfo, 
										 BDRC_Organization org, 
										 String projId, 
										 boolean forceLoad) {
		// The org and forceLoad parameters are not used; the call always goes through
		// mSelectedOrganization, so the organization must be selected first.
		// assume fireProjectSelection() or fireWorkflowSelection() or fireFileSelection() by caller
		return makeBDRC_API(authInfo).updateProject(mSelectedOrganization, project.getId(), false);
	}
	
	
	public void fireProjectSelection() {
		// With an old value of null, PropertyChangeSupport fires even when the same project is
		// selected again.
		mPropertyChangeSupport.firePropertyChange("ProjectSelected", null, mSelectedProject);		
	}
	

	public void setSelectedWorkflow(BDRC_Workflow workflow, CloudAuthInfoInterface authInfo, boolean firePropertyChange) {
		// Same order as project selection: clear or set first, then replace with the instance the
		// API returns for the selected organization.
		mSelectedWorkflow = workflow;
		mSelectedFolderPath = "";		

		if (null != workflow) {
			mSelectedWorkflow = updateWorkflow(workflow, authInfo, mSelectedOrganization, workflow.getId(), false);
		}
		
		if (firePropertyChange)	fireWorkflowSelection();		
	}

		
	protected BDRC_Workflow updateWorkflow(BDRC_Workflow workflow, 
										   CloudAuthInfoInterface authInfo, 
										   BDRC_Organization org, 
										   String workflowId, 
										   boolean forceLoad) {
		return makeBDRC_API(authInfo).updateWorkflow(mSelectedOrganization, workflow.getId(), false);
	}
	
	public void fireWorkflowSelection() {
		mPropertyChangeSupport.firePropertyChange("WorkflowSelected", null, mSelectedWorkflow);
	}
	
	
	public void setSelectedFileOrFolder(AbstractBDRC_Object fileOrFolder, CloudAuthInfoInterface authInfo, boolean firePropertyChange) {
		AbstractBDRC_Object oldFile = mSelectedFileOrFolder;
		mSelectedFileOrFolder = fileOrFolder;
		// Only when both old and new selections are null does this return without an event.
		if (oldFile == null && mSelectedFileOrFolder == null) return;
		String prop = "FileSelected";
		// if a folder was selected then update it
		if (null != mSelectedFileOrFolder && mSelectedFileOrFolder.isFolder()) {
			mSelectedFileOrFolder = updateSelectedFolder(mSelectedFileOrFolder, authInfo);
			prop = "FolderSelected";
		}
		
		if (firePropertyChange)
			mPropertyChangeSupport.firePropertyChange(prop, oldFile, mSelectedFileOrFolder);
	}

	

	public BDRC_Folder updateSelectedFolder(AbstractBDRC_Object folder,  
									  		CloudAuthInfoInterface authInfo) {
		// The folder must have a project or workflow ancestor, since its isProject and getId are
		// read below.
		AbstractBDRC_Object projOrWflow = folder.getProjectOrWorkflowParent();
		
		return updateFolder(folder,
									 projOrWflow,
									 authInfo,
									 folder.findParentOrganization(), 					     
								     folder.getParentId(), 
								     folder.getFolderPath(),
								     projOrWflow.isProject(),
								     projOrWflow.getId(), false);
	}

	public void setSelectedFolderPath(String path) { mSelectedFolderPath = path; }
	
	public String getSelectedFolderPath() { return mSelectedFolderPath; }
	
	
	protected BDRC_Folder updateFolder(AbstractBDRC_Object folder,
							   	 	   AbstractBDRC_Object projOrWflow,
									   CloudAuthInfoInterface authInfo,
									   BDRC_Organization org, 					     
								       String parentId, 
								       String folderPath,
								       boolean isProject,
								       String projOrWflowId, 
								       boolean forceLoad) {
		
		// The request uses the folder's own organization and path with the given parent id and the
		// ancestor's project flag, always with forceLoad false.
		return makeBDRC_API(authInfo).updateFolder(folder.findParentOrganization(),
																	 parentId, 
																	 folder.getFolderPath(),
																	 projOrWflow.isProject(),
																	 false);
	}

	
	/**
	 * Called when fetching a path that may not be part of the in-memory model yet
	 * @param parent
	 * @param path
	 * @param authInfo
	 * @return
	 */
	public BDRC_Folder updateFoldersOnPath(BDRC_FileFolderHolder parent, String path, CloudAuthInfoInterface authInfo) {
		// Walks the path one name at a time from parent; a matching folder that is not loaded is
		// fetched through the API, a loaded one is used directly. For "a/b" where "a" is loaded
		// and its child "b" is not, current becomes "a" and then the API result for "b". Empty
		// segments are skipped, so "/a//b/" behaves like "a/b".
		boolean isProject = parent.isProject();
		String parentId = parent.getId();
		AbstractBDRC_Object current = parent;
		
		BDRC_API api = makeBDRC_API(authInfo);
		BDRC_Organization org = parent.findParentOrganization();
		if (null == org) return null;
		
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while(tokenizer.hasMoreTokens()) {
			String folderName = tokenizer.nextToken();
			boolean found = false;
			
			for (BDRC_Folder folder : current.getFolders()) {
				if (folder.getName().equals(folderName)) {
					if (!folder.isLoaded()) {
						// Each fetch sends the id of the starting holder, not of the folder
						// reached so far.
						current = api.updateFolder(org, parentId, folder.getFolderPath(), isProject, false);

						found = true;
						break;
					} else {
						current = folder;
						found = true;
						break;
					}
				}
			}
			
			if (!found) return null;
		}
		
		// An empty path leaves current as parent, which gives null unless parent is itself a
		// folder.
		if ( !current.isFolder() )
			return null;
		else return (BDRC_Folder)current;
	}

	
	public void fireFolderSelection() {
		mPropertyChangeSupport.firePropertyChange("FolderSelected", null, mSelectedFileOrFolder);
	}
	
	
	public void fireFileSelection() {
		mPropertyChangeSupport.firePropertyChange("FileSelected", null, mSelectedFileOrFolder);
	}
	
	


	/**
	 * Organization, group, folder path and file selection are left without an event; project and
	 * workflow events fire only for a value that was set before.
	 */
	public void clearSelection() {
		BDRC_Project oldProject = mSelectedProject;
		BDRC_Workflow oldWorkflow = mSelectedWorkflow; 
		
		mSelectedProject = null;
		mSelectedWorkflow = null;
		mSelectedFileOrFolder = null;
			
		if (null != oldProject)
			mPropertyChangeSupport.firePropertyChange("ProjectSelected", oldProject, mSelectedProject);
		
		if (null != oldWorkflow) 
			mPropertyChangeSupport.firePropertyChange("WorkflowSelected", oldWorkflow, mSelectedWorkflow);
	}

	

	
	public void setSelectedOrganization(BDRC_Organization org, CloudAuthInfoInterface authInfo, boolean firePropertyChange) {
		BDRC_Organization oldOrg = mSelectedOrganization;
		mSelectedOrganization = org;
		
		if (null != mSelectedOrganization) {
			// An organization that is already loaded is kept as passed, and one that is not is
			// replaced by the API's loaded instance.
			if (!mSelectedOrganization.isLoaded())
				mSelectedOrganization = updateOrganization(authInfo, org.getId());
		} 
		
		if (firePropertyChange)
			mPropertyChangeSupport.firePropertyChange("OrganizationSelected", oldOrg, mSelectedOrganization);
	}

	public void fireOrganizationSelection() { mPropertyChangeSupport.firePropertyChange("OrganizationSelected", null, mSelectedOrganization); }
	

	protected BDRC_Organization updateOrganization(CloudAuthInfoInterface authInfo, String orgId) {
		return makeBDRC_API(authInfo).updateOrganization(orgId);
	}

	/**
	 * Plain assignment with no loading and no event.
	 */
	public void setSelectedOrganization(BDRC_Organization org) { mSelectedOrganization = org; }
	

	public void setSelectedGroup(BDRC_Group group, boolean firePropertyChange) { 
		BDRC_Group oldGroup = mSelectedGroup;
		mSelectedGroup = group;
		
		if (firePropertyChange)
			mPropertyChangeSupport.firePropertyChange("GroupSelected", oldGroup, mSelectedGroup);
	}
	
	
	/**
	 * Returns the folders matched along the path and stops at the first missing name, so "a/x/b"
	 * with no "x" yields only "a". Each match is selected without an event, so the last match ends
	 * up selected and each folder on the way is reloaded; the list holds the original objects from
	 * getFolders, not the reloaded ones.
	 */
	public List<AbstractBDRC_Object> getSubFoldersOnPath(AbstractBDRC_Object root, CloudAuthInfoInterface authInfo, String folderPath) {
		List<AbstractBDRC_Object> result = new ArrayList<AbstractBDRC_Object>();
		StringTokenizer tokenizer = new StringTokenizer(folderPath, "/");
		AbstractBDRC_Object current = root;
		
		while(tokenizer.hasMoreTokens()) {
			String folderName = tokenizer.nextToken();
			boolean found = false;
			
			for (AbstractBDRC_Object folder : current.getFolders()) {
				if (folder.getName().equals(folderName)) {
					result.add(folder);
					setSelectedFileOrFolder(folder, authInfo, false); // ensure that this folder is pre-selected
					
					current = folder;
					found = true;
					break;
				}
			}
			
			if (!found) return result;
		}
		
		return result;
	}


	private BDRC_API makeBDRC_API(CloudAuthInfoInterface authInfo) {
		// A new API object is built on each call and given this state.
		return new BDRC_API(authInfo, this);
	}


	public Collection<BDRC_User> getUsers() {
		// Instance access to the static map's values, so it reflects users created or cleared
		// through any instance.
		return users.values();
	}
	
	
	public static Map<Integer, String> getPresignedDownloadURLs(String cvwId) {
		Map<Integer, String> map = presignedDownloadURLs.get(cvwId);
		
		// On the first request for an id, an empty map is stored and returned, so callers fill the
		// cached map in place.
		if (null == map) {
			map = new HashMap<Integer, String>();
			presignedDownloadURLs.put(cvwId, map);
		} 
		
		return map;
	}
	
	
	@SuppressWarnings("unchecked")
	public BDRC_Folder createNewFolder(String newFolderName, AbstractBDRC_Object parent) {
		JSONObject jsonInfoObject = null;
		
		// The parent id is that of the nearest project or workflow ancestor, or "" when there is
		// none.
		String parentId = "";
		if (null != parent) {
			AbstractBDRC_Object parentProj = parent.findParentProjectOrWorkflow();
			parentId = null == parentProj ? "" : parentProj.getId();
		}

		jsonInfoObject = new JSONObject();

		try {
			// A logged-in user must be set, since its id is read for createdBy; createdAt is the
			// current instant in ISO-8601 form.
			jsonInfoObject.put("createdBy", getUser().getUserId());
			jsonInfoObject.put("createdAt", Instant.now().toString());
			jsonInfoObject.put("name", newFolderName);
			jsonInfoObject.put("description", "");
			jsonInfoObject.put("id", UUID.randomUUID().toString());
			jsonInfoObject.put("type", "folder");
			jsonInfoObject.put("childIds", new JSONArray());
			jsonInfoObject.put("version", 1);
			jsonInfoObject.put("parentId", parentId);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The parent is dereferenced here, so it must not be null.
		BDRC_Folder folderObject = new BDRC_Folder(jsonInfoObject, parent.getGroupId(), parent.getOrganizationId());
		folderObject.setParent(parent);
		folderObject.setName(newFolderName);
		
		// The folder is added only to the parent's in-memory folder list; this method sends no
		// request.
		parent.getFolders().add(folderObject);

		return folderObject;
	}


	public void selectToFileOrFolder(AbstractBDRC_Object fileOrFolder, CloudAuthInfoInterface authInfo) {
		if (fileOrFolder == null) return;
		
		// this method is to initialize model with reference to top-level project
		// when selecting a tree item deep in the model tree
		AbstractBDRC_Object parent = fileOrFolder.findParentProjectOrWorkflow();
				
		if (null != parent) {
			if (parent.isProject()) 
				mSelectedProject = (BDRC_Project)parent;
			else if (parent.isWorkflow())
				mSelectedWorkflow = (BDRC_Workflow)parent;
		}
		
		// A file is replaced by its parent, so the event is always for a container.
		if (fileOrFolder.isFile()) {
			fileOrFolder = fileOrFolder.getParent();
		}
		
		if (fileOrFolder == null) return;
		
		if (fileOrFolder.isProject())
			fireProjectSelection();
		else if (fileOrFolder.isWorkflow())
			fireWorkflowSelection();
		else {
			// Clearing first makes the old value null, so the folder event fires even when the
			// same folder is selected again.
			mSelectedFileOrFolder = null;
			setSelectedFileOrFolder(fileOrFolder, authInfo);			
		}
	}


	@Override	
	public String toString() {
		StringWriter writer = new StringWriter();
		if (null != mSelectedOrganization)
			writer.append("org:").append(mSelectedOrganization.getName());
		
		if (null != mSelectedProject)
			writer.append(" proj:").append(mSelectedProject.getName());
		
		if (null != mSelectedWorkflow) 
			writer.append(" wflow:").append(mSelectedWorkflow.getName());
		
		if (null != mSelectedFileOrFolder)
			writer.append(" filOrFol:").append(mSelectedFileOrFolder.getName());
		
		if (null != mSelectedFolderPath && !mSelectedFolderPath.isEmpty())
			writer.append(" path:").append(mSelectedFolderPath);
		
		return writer.toString();
	}


	public void clearAllOrgs() {
		// The existing set is cleared in place, unlike fetchOrganizations, which replaces it.
		organizations.clear();
		mSelectedOrganization = null;
		mSelectedGroup = null;
		mSelectedProject = null;
		mSelectedWorkflow = null;
		mSelectedFolderPath = "";
		// The user and users are static, so this clears them for every instance.
		user = null; // CAREFUL here
		mSelectedFileOrFolder = null;
		
		users.clear(); // CAREFUL here
	}
}
