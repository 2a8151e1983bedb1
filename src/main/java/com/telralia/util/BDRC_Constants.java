/*
 * Holds the shared string constants: user-facing status and error messages, the base addresses for
 * the API and the web site, and the key names used to read and build JSON objects. Every member is
 * a public static final String, so the class keeps no state and needs no instance. Some keys
 * appear in both camelCase and snake_case forms, such as createdAt and created_at. These are
 * distinct strings, so a lookup must use the spelling the payload actually carries.
 */
package com.telralia.util;

import com.telralia.gui.panel.BDRC_LoginPanel;

/**
 * Most values are compile-time constants, but the HTML network messages concatenate
 * BDRC_LoginPanel.linkCSS. If that field is not itself a constant, those messages are computed
 * when this class is initialized.
 */
public class BDRC_Constants {

	public static final String SSL_HANDSHAKE_FAILED_MSG = "The FlowJo Portal server is not responding properly to HTTPS requests.";
	public static final String INVALID_JWT_MESSAGE = "Could not authenticate. (Error 1026)";
	public static final String USERNAME_PASSWORD_INCORRECT = "Initial handshake failed. Please check your credentials and try again.";
	/**
	 * It has no trailing slash, so any path appended to it must start with one, e.g.
	 * BDRC_API_BASE_URL + URI_SLASH + "files".
	 */
	public static final String BDRC_API_BASE_URL = "https://api.analysis-hub.example";
	/**
	 * The web address is a separate constant from the API base because the two strings name
	 * different hosts.
	 */
	public static final String BDRC_WEB_URL = "https://analysis-hub.example";
	public static final String UNKNOWN_HOST_MESSAGE = "The URL for the server is no longer valid (Unknown Host).";
	public static final String CANNOT_CONNECT_TO_PORTAL_MESSAGE = "Cannot connect to FlowJo Portal at this time.";
	public static final String CANNOT_CONNECT_TO_BDRC_MESSAGE = "Cannot connect to BD Research Cloud at this time.";
	public static final String FILE_NOT_FOUND_MESSAGE = "File not found";
	public static final String UPLOAD_CANCELLED_MESSAGE = "Upload operation cancelled";
	public static final String DOWNLOAD_CANCELLED_MESSAGE = "Download operation cancelled";
	public static final String NO_RESPONSE_MESSAGE = "No response from upload GET";
	public static final String NO_PRESIGNED_URL_MESSAGE = "Presigned URL was empty";
	public static final String UPLOAD_FORBIDDEN_MESSAGE = "Upload operation was forbidden";
	public static final String BAD_REQUEST_MESSAGE = "Bad request for upload operation";
	/**
	 * It ends with ": " so a value can be appended directly; MAX_RETRIES_MESSAGE + 5 reads
	 * "...without success: 5".
	 */
	public static final String MAX_RETRIES_MESSAGE = "Maximum number of attempt to uploads without success: ";
	public static final String UPLOAD_SUCCESS_MESSAGE = "Upload successful";
	public static final String DOWNLOAD_SUCCESS_MESSAGE = "Download successful";
	public static final String DOWNLOAD_FAIL_MESSAGE = "Download not successful";
	/**
	 * It ends with ": " so the file name follows directly after it.
	 */
	public static final String FOUND_MESSAGE = "Found existing file: ";
	/**
	 * It ends with a space for the same reason, so INCOMPLETE_UPLOAD_MESSAGE + "a.fcs" reads
	 * "Incomplete upload of file a.fcs".
	 */
	public static final String INCOMPLETE_UPLOAD_MESSAGE = "Incomplete upload of file ";
	public static final String MISSING_FILES_FOR_UPLOAD_MESSAGE = "File to upload does not exist";
	public static final String INCOMPLETE_FILE_DURING_UPLOAD_MESSAGE = "Found incomplete file during upload";

	/**
	 * These are key names rather than display text; a value is only found when the key matches
	 * this exact spelling.
	 */
	public static final String emailVerificationStatusJSONKeyString = "emailVerificationStatus";
	public static final String resultJSONKeyString = "result";
	public static final String validJSONKeyString = "valid";
	
	/**
	 * This is plain text with no HTML, unlike the NETWORK_ messages below.
	 */
	public static final String INVALID_CREDENTIALS = "Invalid Credentials";

	// ================
	// Error Codes:
	// ================
	public static final String FAILED_LOGIN_COUNT = "failedLoginCount";

	/**
	 * These are key names for error payloads. MESSAGE and URL hold the same values as the
	 * lowercase message and url constants further down, so either name reads the same key.
	 */
	public static final String ERROR = "error";
	public static final String CODE = "code";
	public static final String MESSAGE = "message";
	public static final String URL = "url";
	public static final String ERROR_CODE = "errorCode";
	public static final String STATUS_CODE = "statusCode";
	public static final String ERRORS = "errors";
	public static final String ERROR_TEXT = "errorText";
	public static final String USER_MESSAGES = "userMessages";
	public static final String USER_MESSAGE_CODE = "userMessageCode";
	public static final String USER_MESSAGE_TEXT = "userMessageText";

	// ========================
	// Web Response Codes
	// ========================
	public static final String NETWORK_301_ERROR_MESSAGE = "A remote resource could not be found. " +
			"Try again, or contact <a href=\"http://vendor-support.example/support\" " + BDRC_LoginPanel.linkCSS + ">FlowJo Tech Support</a> " +
			"for assistance. (code 301)";
	/**
	 * It is word for word the same text as the 401 message, so a 400 and a 401 show the user an
	 * identical credentials prompt.
	 */
	public static final String NETWORK_400_ERROR_MESSAGE = "Your username and/or password is incorrect. " + "Please check your credentials " +
			"and try again.";
	public static final String NETWORK_401_ERROR_MESSAGE = "Your username and/or password is incorrect. " + "Please check your credentials " +
			"and try again.";
	/**
	 * It begins with a space so it can be appended to another message; NETWORK_401_ERROR_MESSAGE +
	 * NETWORK_401_ERROR_TOO_MANY_ATTEMPTS reads "...and try again. You have too many failed login
	 * attempts."
	 */
	public static final String NETWORK_401_ERROR_TOO_MANY_ATTEMPTS = " You have too many failed login attempts.";
	/**
	 * This message is identical to the 301, 500 and 503 messages except for the trailing code. The
	 * anchor tag takes its styling attributes from BDRC_LoginPanel.linkCSS, so the text only shows
	 * as a link where it is rendered as HTML.
	 */
	public static final String NETWORK_404_ERROR_MESSAGE = "A remote resource could not be found. " +
			"Try again, or contact <a href=\"http://vendor-support.example/support\" " + BDRC_LoginPanel.linkCSS + ">FlowJo Tech Support</a> " +
			"for assistance. (code 404)";
	public static final String NETWORK_500_ERROR_MESSAGE = "A remote resource could not be found. " +
			"Try again, or contact <a href=\"http://vendor-support.example/support\" " + BDRC_LoginPanel.linkCSS + ">FlowJo Tech Support</a> " +
			"for assistance. (code 500)";
	public static final String NETWORK_503_ERROR_MESSAGE = "A remote resource could not be found. " +
			"Try again, or contact <a href=\"http://vendor-support.example/support\" " + BDRC_LoginPanel.linkCSS + ">FlowJo Tech Support</a> " +
			"for assistance. (code 503)";

	// ===============
	// JSON OBJECT
	// NAME STRINGS
	// ===============
	public static final String intent = "intent";
	/**
	 * Each constant in this block equals its own field name, so the field name is the exact JSON
	 * key.
	 */
	public static final String fetchOrganization = "fetchOrganization";
	public static final String fetchProject = "fetchProject";
	public static final String fetchWorkflow = "fetchWorkflow";
	public static final String fetchFolder = "fetchFolder";
	public static final String downloadFile = "downloadFile";
	public static final String uploadFile = "uploadFile";
	public static final String success = "success";
	public static final String login = "login";
	public static final String createdAt = "createdAt";
	public static final String createdBy = "createdBy";

	public static final String groupId = "groupId";
	public static final String parentId = "parentId";
	public static final String taskspaceId = "taskspaceId";
	public static final String updatedAt = "updatedAt";
	public static final String updatedBy = "updatedBy";
	public static final String checksum = "checksum";
	public static final String lastModified = "lastModified";
	public static final String mimeType = "mimeType";
	public static final String stepId = "stepId";

	public static final String sha512 = "sha512";
	public static final String References = "References";
	public static final String Reference = "Reference";
	public static final String EnvoyFile = "EnvoyFile";
	public static final String envoyPath = "envoyPath";
	public static final String filePath = "filePath";


	public static final String version = "version";
	public static final String type = "type";
	public static final String name = "name";
	public static final String id = "id";
	public static final String description = "description";
	public static final String size = "size";
	public static final String message = "message";
	public static final String data = "data";

	public static final String owner = "owner";
	public static final String group_id = "group_id";
	public static final String workflow_id = "workflow_id";
	public static final String file_id = "file_id";
	public static final String fileToUpload = "fileToUpload";
	public static final String downloadFolder = "downloadFolder";
	public static final String completed_at = "completed_at";
	public static final String uuid = "uuid";
	public static final String total_size = "total_size";

	// item types
	public static final String file = "file";
	/**
	 * Under the item types heading, file and folder are values for an item's type rather than key
	 * names.
	 */
	public static final String folder = "folder";

	public static final String childIds = "childIds";
	public static final String attributes = "attributes";
	public static final String profile_image_url = "profile_image_url";
	public static final String profile_url = "profile_url";
	public static final String username = "username";
	public static final String links = "links";
	public static final String self = "self";
	public static final String first_name = "first_name";
	public static final String last_name = "last_name";
	public static final String email = "email";
	public static final String included = "included";
	public static final String groupUsers = "groupUsers";
	public static final String user_id = "user_id";

	public static final String relationships = "relationships";
	public static final String organization = "organization";
	public static final String project = "project";
	public static final String study = "study";
	public static final String groups = "groups";
	public static final String users = "users";
	public static final String files = "files";
	public static final String organizations = "organizations";
	public static final String organization_id = "organization_id";

	/**
	 * These are the snake_case twins of updatedAt, createdBy and createdAt; both spellings are
	 * kept because they are separate keys.
	 */
	public static final String updated_at = "updated_at";
	public static final String created_by = "created_by";
	public static final String created_at = "created_at";
	public static final String workflow = "workflow";
	public static final String workflows = "workflows";
	public static final String meta = "meta";
	public static final String published_at = "published_at";
	public static final String project_id = "project_id";
	public static final String actions = "actions";
	public static final String download = "download";
	public static final String folders = "folders";
	public static final String filename = "filename";
	public static final String projects = "projects";
	public static final String event_indexes = "event_indexes";

	public static final String cvwFileId = "cvwFileId";
	public static final String BDRC_File = "BDRC_File";
	/**
	 * This is always "/" whatever the platform, unlike File.separator, so URI paths joined with it
	 * do not change on Windows.
	 */
	public static final String URI_SLASH = "/";
	/**
	 * The username key has the value "email", the same string as the email constant.
	 */
	public static final String USERNAME_KEY = "email";
	public static final String PASSWORD_KEY = "password";
	/**
	 * It has the same value as URL above.
	 */
	public static final String url = "url";

}
