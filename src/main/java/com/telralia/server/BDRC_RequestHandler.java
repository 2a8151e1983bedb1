package com.telralia.server;

import com.telralia.BDRC_API;
import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;
import com.telralia.util.BDRC_JSON_Utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class processes requests from a BDRC browser user interface. The
 * requests are the result of user actions in the browser UI.
 *
 */
public class BDRC_RequestHandler {

	/**
	 * One instance is shared by every BDRC_API this handler creates, so values set on it, such as
	 * the download folder, carry over between requests.
	 */
	private BDRC_BrowserAuthInfo authInfo; // stores auth information

	private BDRC_State bdrcState; // holds state information for the browser UI
									// server and connection to BD Research
									// Cloud server

	private boolean addStateToResponse = true; // true means add the "bdrc"
												// state object in the response

	public BDRC_RequestHandler() {
		bdrcState = new BDRC_State();
		authInfo = new BDRC_BrowserAuthInfo();
	}

	private BDRC_API createBDRC_API() {
		return new BDRC_API(authInfo, bdrcState);
	}

	/**
	 * Handle the request from the UI and return a response.
	 *
	 * @param request - JSON information from the UI
	 * @return - a JSON response object
	 */
	public JSONObject handleRequest(JSONObject request) {
		String intent = request.optString("intent");

		JSONObject response = null;

		// Every intent except login must name an organization already fetched into bdrcState, so
		// before a successful login every other request gets success false. A known organization
		// with an unrecognized intent falls through the switch and returns null.
		if (!"login".equals(intent) && new RequestInfo(request).organization == null) {
			return createResponse(request); // unknown organization
		}

		switch (intent) {
		case "login":
			response = doLogin(request);
			break;
		case "fetchOrganization":
			response = fetchOrganization(request);
			break;
		case "fetchProject":
			response = fetchProject(request);
			break;
		case "fetchWorkflow":
			response = fetchWorkflow(request);
			break;
		case "fetchFolder":
			response = fetchFolder(request);
			break;
		case "downloadFile":
			response = downloadFile(request);
			break;
		case "uploadFile":
			response = uploadFile(request);
			break;
		default:
			break;
		}

		return response;
	}

	/**
	 * Attempt a user login with information in the request.
	 *
	 * @param request - information about the user
	 * @return - response object, with success false if an error occurs
	 */
	private JSONObject doLogin(JSONObject request) {
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		try {
			String user = request.getString("email");
			String pass = request.getString("password");
			// This masks the caller's request object after the real password has been read. The
			// server prints this same object after handling, so only the mask appears in the log.
			request.put("password", "********"); // output without password
			boolean success = api.submitUserPassLoginRequestToCloud(user, pass).success;
			result.put("success", success);
			if (success) {
				// Organizations are fetched only after a successful login. Later requests find
				// their organization in bdrcState by this list.
				bdrcState.fetchUserOrganizations(authInfo);
				if (addStateToResponse) {
					result.put("bdrc", (new BDRC_JSON_Utility()).getOrganizationsJSON(bdrcState));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetch projects and workflows associated with an organization.
	 *
	 * @param request - organization information from the UI
	 * @return - a JSON response object with organization data
	 */
	private JSONObject fetchOrganization(JSONObject request) {
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		// The organization is never null on this path, because handleRequest rejects unknown
		// organization ids before dispatching.
		api.getBDRC_State().setSelectedOrganization(reqInfo.organization, authInfo, false);
		BDRC_Organization organization = reqInfo.organization;
		try {
			if (organization != null) {
				result.put("success", true);
				result.put("organization", organization.toJSON());
				if (addStateToResponse) {
					result.put("bdrc", (new BDRC_JSON_Utility()).getOrganizationsJSON(bdrcState));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetch the folders and files in the UI, given information about the
	 * project.
	 *
	 * @param request - project information from the UI
	 * @return - a JSON response object with project data
	 */
	private JSONObject fetchProject(JSONObject request) {
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		BDRC_Project project = reqInfo.organization.findProjectWithId(reqInfo.projectId);
		api.getBDRC_State().setSelectedProject(project, authInfo);
		try {
			if (project != null) {
				result.put("success", true);
				result.put("project", project.toJSON());
				if (addStateToResponse) {
					result.put("bdrc", (new BDRC_JSON_Utility()).getOrganizationsJSON(bdrcState));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetch the folders and files in the UI, given information about the
	 * workflow.
	 *
	 * @param request - workflow information from the UI
	 * @return - a JSON response object with workflow data
	 */
	private JSONObject fetchWorkflow(JSONObject request) {
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		BDRC_Workflow workflow = api.updateWorkflow(reqInfo.organization, reqInfo.workflowId, true);
		try {
			if (workflow != null) {
				result.put("success", true);
				result.put("workflow", workflow.toJSON());
				if (addStateToResponse) {
					result.put("bdrc", (new BDRC_JSON_Utility()).getOrganizationsJSON(bdrcState));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fetch the folders and files in the UI, given information about a folder.
	 *
	 * @param request - folder information from the UI
	 * @return - a JSON response object with folder data
	 */
	private JSONObject fetchFolder(JSONObject request) {
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		BDRC_Folder folder = api.updateFolder(reqInfo.organization, reqInfo.projectId, reqInfo.folderPath, true, true);
		try {
			if (folder != null) {
				result.put("success", true);
				result.put("folder", folder.toJSON());
				if (addStateToResponse) {
					result.put("bdrc", (new BDRC_JSON_Utility()).getOrganizationsJSON(bdrcState));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Download a file to the local download folder.
	 *
	 * @param request - information about the download
	 * @return - a JSON object response
	 */
	private JSONObject downloadFile(JSONObject request) {
		boolean success = false;
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		File folder = new File(reqInfo.downloadFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		authInfo.setDownloadFolder(folder);
		// With no filename given, the file id is used as the local file name.
		String name = request.optString("filename");
		if (name.isEmpty()) {
			name = reqInfo.fileId;
		}
		// This rejects names that resolve outside the download folder or to the folder itself. For
		// example, folder /d with name "../e.txt" resolves to /e.txt and gets success false.
		if (!isInsideFolder(folder, new File(folder, name))) {
			return createResponse(request);
		}
		// if the output file exists, we don't overwrite it
		File existingFile = new File(folder, name);
		// An existing local file is reported as success without contacting the server.
		if (existingFile.exists()) {
			success = true;
			JSONObject existingResult = createResponse(request);
			try {
				existingResult.put("success", success);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return existingResult;
		}

		String url = api.submitDownloadRequest(reqInfo.fileId, name).presignedDownloadURL;
		File file = api.submitPresignedUrlRequest(url, name).downloadedFile;
		JSONObject result = createResponse(request);
		success = (file != null && file.exists());
		if (success) {
			try {
				File destFile = new File(folder, name);
				// REPLACE_EXISTING lets the move succeed if a file appeared at the destination
				// after the existence check above.
				Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				success = destFile.exists();
			} catch (Exception e) {
				success = false;

			}
		}
		try {
			result.put("success", success);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Upload a file on the local file system to the server.
	 *
	 * @param request - information about the upload, such as path on server
	 * @return - a JSON object response
	 */
	private JSONObject uploadFile(JSONObject request) {
		RequestInfo reqInfo = new RequestInfo(request);
		BDRC_API api = createBDRC_API();
		JSONObject result = createResponse(request);
		File file = new File(reqInfo.fileToUpload);
		// An empty project_id means the upload target is the workflow named by workflow_id.
		AbstractBDRC_Object parent = reqInfo.projectId.isEmpty() ? reqInfo.organization.findWorkflowWithId(reqInfo.workflowId)
				: reqInfo.organization.findProjectWithId(reqInfo.projectId);
		// For example, folder "a/b" and local file /tmp/x.csv give the server path "a/b/x.csv".
		String filepath = reqInfo.folderPath.isEmpty() ? file.getName() : reqInfo.folderPath + "/" + file.getName();
		try {
			result.put("success", parent != null && api.uploadFile(file, filepath, parent, false).success);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
	 * whole name elements, so /data/dl2 is not inside /data/dl. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			Path base = folder.getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			return target.startsWith(base) && !target.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Every response starts with success false; handlers set true only once their work succeeds.
	 */
	private JSONObject createResponse(JSONObject request) {
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
		} catch (JSONException e) {

		}

		return result;
	}

	/**
	 * This class gets information from the request passed to the server. This
	 * should be consistent with information passed from the browser UI. Note
	 * that not all information may be used in a particular request.
	 */
	public class RequestInfo {
		public String organizationId = "";
		public BDRC_Organization organization;
		public String projectId = "";
		public String workflowId = "";
		public String folderPath = "";
		public String fileId = "";
		public String fileToUpload = "";
		public String downloadFolder = "";

		public RequestInfo(JSONObject obj) {
			organizationId = obj.optString("organization_id");
			organization = bdrcState.findOrganization(organizationId);
			projectId = obj.optString("project_id");
			workflowId = obj.optString("workflow_id");
			folderPath = obj.optString("folder");
			fileId = obj.optString("file_id");
			fileToUpload = obj.optString("fileToUpload");
			downloadFolder = obj.optString("downloadFolder");
		}
	}

}
