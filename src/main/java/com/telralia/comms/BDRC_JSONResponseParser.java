/*
 * Turns JSON:API-style server responses, with their top-level data, included and meta.actions
 * sections, into model objects and attaches them to the in-memory tree of organizations, groups,
 * projects, workflows, folders and files. Each instance wraps one response held in result, and
 * every parse method reads that response. The organization-scoped methods first look up the
 * current organization through api and return quietly when it is not already known to the state.
 * Folder parsing also needs its project or workflow to be present in that organization, and file
 * parsing attaches files only to parents it can find there. Most JSONExceptions are caught and
 * printed, which leaves whatever was built before the failure in place.
 */
package com.telralia.comms;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_State;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Group;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_User;
import com.telralia.model.BDRC_Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_JSONResponseParser {
    /**
     * Gives access to the state, for organization lookup, and to the current organization id that
     * scopes the organization-level parse methods.
     */
    private BDRC_API api;
    /**
     * The response being parsed; the presigned-url parser also writes presignedDownloadURL back
     * into it.
     */
    private BDRC_HttpResult result;
    /**
     * Null when the two-argument constructor is used; presigned urls are then only stored and not
     * reported.
     */
    private PresignedURL_UpdateListener presignedURL_UpdateListener;

    /**
     * Constructor
     * @param api - we need to be able to refer back to the envoy-api to get information
     * @param theResult - holds the responseJSON and responseCode
     */
    public BDRC_JSONResponseParser(BDRC_API api, BDRC_HttpResult theResult) {
        this.api = api;
        this.result = theResult;
    }

    /**
     * Constructor
     * @param api - we need to be able to refer back to the envoy-api to get information
     * @param theResult - holds the responseJSON and responseCode
     * @param theListener - will receive an update when each presigned url is retrieved
     */
    public BDRC_JSONResponseParser(BDRC_API api, BDRC_HttpResult theResult, PresignedURL_UpdateListener theListener) {
        this.api = api;
        this.result = theResult;
        // May be null; parseCVWPresignedDownloadURLResponseJSON checks for null before each call.
        presignedURL_UpdateListener = theListener;
    }

    /**
     * Method to parse JSON that is response to a profile call
     */
    public void parseProfileResponseJSON() {
        // The user id and names come from data, but the profile url comes from the top-level
        // links.self; a missing id, attributes or links throws, and then no user is set.
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            JSONObject dataObj = responseJSON.optJSONObject("data");
            if (dataObj == null) return;
            String userId = dataObj.getString("id");
            JSONObject attributes = dataObj.getJSONObject("attributes");
            String userProfileImageUrl = attributes.optString("profile_image_url");
            String profileUrl = responseJSON.getJSONObject("links").getString("self");
            String firstName = attributes.optString("first_name");
            String lastName = attributes.optString("last_name");
            String email = attributes.optString("email");
            // optString turns missing names into empty strings, so a profile with no name fields
            // at all gets a name that is a single space.
            String name = firstName + " " + lastName;
            // The user is created through the state and then made current, which is the user that
            // parseOrgGroupsResponseJSON reads through BDRC_State.getUser().
            BDRC_User user = BDRC_State.createUser(userId, userProfileImageUrl, profileUrl, name, email);
            BDRC_State.setUser(user);
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse JSON that is response to organization groups call
     */
    public void parseOrgGroupsResponseJSON() {
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            JSONArray data = responseJSON.optJSONArray("data");
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves included null; together with the check below, no group is then added even
            // when data holds groups.
            JSONArray included = !responseJSON.isNull("included") ? responseJSON.getJSONArray("included") : null;
            if ((data != null) && (included != null)) {
                // First pass: collects the ids of the membership records in included, not the
                // group ids, whose user_id matches the current user. For example, a groupUsers
                // entry with id "7" and user_id 42 adds "7" when the current user id is "42".
                List<String> allowedGroupIds = new ArrayList<>();
                String myUserId = BDRC_State.getUser().getUserId();
                for (int j = 0; j < included.length(); j++) {
                    JSONObject thisOne = included.getJSONObject(j);
                    String id;
                    String type = thisOne.getString("type");

                    switch (type) {
                        case "groupUsers":
                            id = thisOne.getString("id");
                            JSONObject attributes = thisOne.getJSONObject("attributes");
                            // user_id is an integer in the JSON, so it is turned into a string
                            // before being compared with the stored user id.
                            String userId = Integer.toString(attributes.getInt("user_id"));
                            if (userId.equals(myUserId)) allowedGroupIds.add(id);
                            break;
                    }
                }

                // Second pass: a group is kept only if one of the groupUsers references in its
                // relationships is among the collected ids. Continuing the example, a group that
                // lists {type "groupUsers", id "7"} is added under the organization, and entries
                // of any type other than "groups" are ignored.
                for (int j = 0; j < data.length(); j++) {
                    JSONObject thisOne = data.getJSONObject(j);
                    String type = thisOne.getString("type");
                    switch (type) {
                        case "groups":
                            //Prune groups where user is not a member
                            boolean isInGroup = false;
                            JSONObject relationships = thisOne.optJSONObject("relationships");
                            // A group without relationships or groupUsers is skipped.
                            if ((relationships == null) || relationships.toString().isEmpty()) break;
                            JSONObject groupUsers = relationships.optJSONObject("groupUsers");
                            if ((groupUsers == null) || groupUsers.toString().isEmpty()) break;
                            JSONArray groupUsersData = groupUsers.optJSONArray("data");
                            if ((groupUsersData == null) || groupUsersData.toString().isEmpty()) break;
                            for (int k = 0; k < groupUsersData.length(); k++) {
                                JSONObject thisGroupUser = groupUsersData.getJSONObject(k);
                                if ("groupUsers".equals(thisGroupUser.getString("type"))) {
                                    if (allowedGroupIds.contains(thisGroupUser.getString("id"))) {
                                        isInGroup = true;
                                    }
                                }
                            }
                            // A group is added at most once, however many of its references match,
                            // because isInGroup only gates a single add.
                            if (isInGroup) {
                                BDRC_Group group = new BDRC_Group(thisOne, api.getCurrentOrganizationId());
                                group.setParent(organization);
                                organization.getGroups().add(group);
                            }
                            break;
                    }
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse JSON that is response to a session call
     *
     */
    public void parseSessionResponseJSON() {
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            // Only the included array is read; data is ignored.
            JSONArray includedArr = responseJSON.optJSONArray("included");
            if (includedArr == null) return;

            // The exception handler sits outside the loop, so an organization entry that lacks
            // attributes.name stops the remaining entries, while organizations already handed to
            // api stay added.
            for (int i = 0; i < includedArr.length(); i++) {
                JSONObject entry = includedArr.getJSONObject(i);
                String type = entry.getString("type");
                // Entries of any other type are skipped; each organization is built from its id
                // and attributes.name.
                if (type.equals("organizations")) {
                    String id = entry.getString("id");
                    String name = entry.getJSONObject("attributes").getString("name");
                    BDRC_Organization organization = new BDRC_Organization(id, name);
                    api.addOrganization(organization);
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }


    /**
     * Method to parse JSON that is response to an organization's projects call
     */
    public void parseOrgProjectsResponseJSON() {
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            JSONArray data = responseJSON.optJSONArray("data");
            JSONArray included = !responseJSON.isNull("included") ? responseJSON.getJSONArray("included") : null;
            // Maps each project id to the project built from data, so the workflow pass can find a
            // parent without searching the organization.
            Map<String, AbstractBDRC_Object> bdrcObjectMap = new HashMap<>();
            // Both data and included must be present; a response without included adds no projects
            // at all.
            if ((data != null) && (included != null)) {
                // Pass one builds every project and must finish before pass two, which attaches
                // only those workflows whose project appeared in this same response.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject thisOne = data.getJSONObject(i);
                    String type = thisOne.getString("type");
                    switch (type) {
                        case "projects":
                            String id = thisOne.getString("id");
                            JSONObject attributes = thisOne.getJSONObject("attributes");
                            // The group and organization ids are integers in the JSON and become
                            // strings.
                            String groupId = Integer.toString(attributes.getInt("group_id"));
                            String orgId = Integer.toString(attributes.getInt("organization_id"));
                            // Attributes are rewritten into the key names the model constructor
                            // reads.
                            attributes.put("createdAt", attributes.getString("created_at"));
                            // These puts modify the response's own attributes object in place, so
                            // result.responseJSON afterwards also carries the rewritten keys.
                            attributes.put("createdBy", Integer.toString(attributes.getInt("created_by")));
                            attributes.put("type", "project");
                            attributes.put("id", id);
                            attributes.put("version", "1");
                            BDRC_Project project = new BDRC_Project(attributes, groupId, orgId);
                            bdrcObjectMap.put(id, project);

                            // Each project is attached to the organization as soon as it is built,
                            // so when a later entry throws, the earlier projects stay attached.
                            project.setParent(organization);
                            organization.getProjects().add(project);
                            break;
                    }
                }
                for (int j = 0; j < included.length(); j++) {
                    JSONObject thisOne = included.getJSONObject(j);

                    String type = thisOne.getString("type");
                    switch (type) {
                        case "workflows":
                            //Keep only published workflows that are not completed
                            boolean isAllowed;
                            JSONObject workflowJSON = new JSONObject();
                            JSONObject attributes = thisOne.getJSONObject("attributes");
                            // optString with a default returns "null" both when the key is missing
                            // and when its value is JSON null, so absent and null are treated
                            // alike. A workflow passes when completed_at is null or absent and
                            // published_at holds any other value.
                            String completedAt = attributes.optString("completed_at", "null");
                            String publishedAt = attributes.optString("published_at", "null");
                            isAllowed = (completedAt.equals("null") && !publishedAt.equals("null"));

                            if (!isAllowed) break;

                            String id = thisOne.getString("id");
                            String groupId =  Integer.toString(attributes.getInt("group_id"));
                            String projId =  Integer.toString(attributes.getInt("project_id"));
                            // A workflow is dropped when its project_id matches no project from
                            // pass one, for example project_id 9 when data held no project "9".
                            AbstractBDRC_Object obj = bdrcObjectMap.get(projId);
                            if (obj == null) break;

                            workflowJSON.put("createdAt", attributes.getString("created_at"));
                            workflowJSON.put("createdBy", Integer.toString(attributes.getInt("created_by")));
                            String workflowName = attributes.getString("name");
                            workflowJSON.put("name", workflowName);
                            workflowJSON.put("id", id);
                            workflowJSON.put("type", "workflow");
                            workflowJSON.put("version", 1);
                            BDRC_Project project = (BDRC_Project) obj;
                            // The workflow takes its organization id from its parent project, not
                            // from api.
                            String orgId = project.getOrganizationId();
                            BDRC_Workflow workflow = new BDRC_Workflow(workflowJSON, groupId, orgId);
                            workflow.setParent(project);
                            project.addWorkflow(workflow);

                            break;
                    }
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse JSON that is response to an organization's workflows call
     */
    public void parseOrgWorkflowsResponseJSON() {
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            // Only workflows with no project_id are taken here, and isNull also covers a missing
            // key. Workflows that do have a project are the ones parseOrgProjectsResponseJSON
            // attaches.
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            JSONArray data = responseJSON.optJSONArray("data");
            if (data == null) return;
            for (int i = 0; i < data.length(); i++) {
                JSONObject workflowJSON = data.getJSONObject(i);
                String type = workflowJSON.getString("type");
                if ("workflows".equals(type)) {
                    String id = workflowJSON.getString("id");
                    JSONObject attributes = workflowJSON.optJSONObject("attributes");
                    // Entries without attributes are skipped with continue, so unlike a thrown
                    // JSONException they do not stop the loop.
                    if (attributes == null) continue;
                    String completedAt = attributes.optString("completed_at", "null");
                    String publishedAt = attributes.optString("published_at", "null");
                    // Example: completed_at null, published_at set and project_id null gives true;
                    // the same workflow with project_id 5 gives false.
                    boolean isAllowed = (completedAt.equals("null") && !publishedAt.equals("null")) && attributes.isNull("project_id");
                    if (!isAllowed) continue;

                    JSONObject wJSON = new JSONObject();
                    String grpId =  Integer.toString(attributes.getInt("group_id"));
                    wJSON.put("createdAt", attributes.getString("created_at"));
                    wJSON.put("createdBy", Integer.toString(attributes.getInt("created_by")));
                    wJSON.put("name", attributes.getString("name"));
                    wJSON.put("id", id);
                    wJSON.put("type", "workflow");
                    wJSON.put("version", 1);
                    // These workflows record the organization id as parentId and are parented to
                    // the organization itself.
                    wJSON.put("parentId", organization.getId());
                    BDRC_Workflow workflow = new BDRC_Workflow(wJSON, grpId, api.getCurrentOrganizationId());
                    workflow.setParent(organization);
                    organization.getWorkflows().add(workflow);
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse JSON that is response to getting project or workflow files
     * @param projOrWflowId - id of project or workflow files being retrieved
     */
    public void parseOrgFilesResponseJSON(String projOrWflowId) {
        JSONObject json = result.responseJSON;
        if (json == null) return;

        try {
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            JSONArray files = json.optJSONArray("data");
            if (files == null) return;

            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                // getMetaActionWithName returns "" instead of throwing, so a file that offers no
                // download action is skipped by the check below.
                String downloadUrl = getMetaActionWithName(entry, "download");
                JSONObject fileAttrs = entry.getJSONObject("attributes");
                if (!downloadUrl.isEmpty()) {
                    // A missing or JSON-null workflow_id becomes "", and that value is then used
                    // for the workflow lookup.
                    String workflowId = (fileAttrs.isNull("workflow_id") ? "" :  Integer.toString(fileAttrs.getInt("workflow_id")));
                    // projOrWflowId is looked up only as a project; the workflow is located from
                    // the file's own workflow_id.
                    BDRC_Project project = organization.findProjectWithId(projOrWflowId);
                    BDRC_Workflow workflow = organization.findWorkflowWithId(workflowId);
                    JSONArray folder = fileAttrs.optJSONArray("folders");
                    // Only files outside any folder are handled here; entries with a non-empty
                    // folders array are skipped.
                    if ((folder == null) || (folder.length() <= 0)) {
                        String id = entry.getString("id");
                        // An entry whose id findFileWithId already resolves is not created again.
                        BDRC_File existingFile = organization.findFileWithId(id);
                        if (existingFile == null) {
                            // createFile returns null on a parse error; that entry is skipped.
                            BDRC_File envoyFile = createFile(entry, organization, projOrWflowId);
                            if (envoyFile == null) continue;
                            // When both a workflow and a project are found, the file is added to
                            // both, and because setParent runs for the project last, the project
                            // ends up as its parent.
                            if (workflow != null) {
                                workflow.addFile(envoyFile);
                                envoyFile.setParent(workflow);
                            }
                            if (project != null) {
                                project.addFile(envoyFile);
                                envoyFile.setParent(project);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }

    }

    /**
     * Method to parse JSON that is response to getting project folders
     * @param projectId - id of the project whose folders are being retrieved
     */
    public void parseOrgFoldersResponseJSON(String projectId) {
        JSONObject json = result.responseJSON;
        if (json == null) return;

        try {
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            // The project must already be in the current organization; otherwise the folders are
            // ignored.
            BDRC_Project project = organization.findProjectWithId(projectId);
            if (project == null) return;

            JSONArray data = json.optJSONArray("data");
            if (data == null) return;

            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                // buildFoldersAndFiles catches its own JSON errors, so one malformed folder entry
                // does not stop the rest of the loop.
                buildFoldersAndFiles(entry, project, organization, projectId);
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse JSON that is response to getting workflow folders
     * @param workflowId - id of the workflow whose folders are being retrieved
     */
    public void parseWorkflowFoldersResponseJSON(String workflowId) {
        JSONObject json = result.responseJSON;
        if (json == null) return;

        try {
            BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
            if (organization == null) return;
            // The workflow must already be in the current organization, and its id becomes each
            // folder's parentId.
            BDRC_Workflow workflow = organization.findWorkflowWithId(workflowId);
            if (workflow == null) return;

            JSONArray data = json.optJSONArray("data");
            if (data == null) return;

            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                buildFoldersAndFiles(entry, workflow, organization, workflowId);
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to parse data JSONObject and build a folder and add it to the parent
     * @param entry - the JSONObject containing the folder data
     * @param rootObj - parent object (project or workflow)
     * @param organization - parent organization
     * @param projectId - id of parent project or folder
     */
    public void buildFoldersAndFiles(JSONObject entry, AbstractBDRC_Object rootObj, BDRC_Organization organization, String projectId) {
        try {
            // Only a folder is built here. Its contents are not parsed; instead the links.files
            // and links.folders URIs are stored on it, as empty strings when absent. The id passed
            // in becomes its parentId, and createFolder supplies a random id and a placeholder
            // creation time. A missing attributes, links or name throws before addChild, so
            // nothing is attached.
            JSONObject attributes = entry.getJSONObject("attributes");
            JSONObject links = entry.getJSONObject("links");
            String name = attributes.getString("name");
            BDRC_Folder folder = createFolder(name, rootObj.getGroupId(), projectId, "UnknownCreatedAt");
            rootObj.addChild(folder);
            folder.setParent(rootObj);
            folder.setFilesURI(links.optString("files"));
            folder.setFoldersURI(links.optString("folders"));
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to create a file from the JSONObject
     * @param entry - the JSONObject containing the data
     * @param organization - parent organization
     * @param projectId - id of parent project or folder
     * @return a new file
     */
    public BDRC_File createFile(JSONObject entry, BDRC_Organization organization, String projectId) {
        try {
            // Converts the API file attributes into the key names that the BDRC_File constructor
            // reads.
            JSONObject fileAttrs = entry.getJSONObject("attributes");
            String fileName = fileAttrs.getString("filename");
            JSONObject relationships = entry.getJSONObject("relationships");
            // The owner id comes from relationships.owner.data.id and is recorded as createdBy.
            String fileOwnerId = relationships.getJSONObject("owner").getJSONObject("data").getString("id");
            String id = entry.getString("id");
            Object gId = fileAttrs.get("group_id");
            // group_id is used only when it is an Integer; any other value, such as JSON null or a
            // string, yields "".
            String grpId = (gId instanceof Integer ? Integer.toString(fileAttrs.getInt("group_id")) : "");
            String workflowId = (fileAttrs.isNull("workflow_id") ? "" :  Integer.toString(fileAttrs.getInt("workflow_id")));

            JSONObject file = new JSONObject();
            // completed_at fills both createdAt and lastModified, and the file's uuid is stored
            // under the sha512 key.
            file.put("createdAt", fileAttrs.getString("completed_at"));
            file.put("sha512", fileAttrs.getString("uuid"));
            file.put("createdBy", fileOwnerId);
            file.put("mimeType","application/binary");
            file.put("name", fileName);
            String size = fileAttrs.getString("total_size");
            // total_size is read as a string and parsed to a long, so "1048576" becomes 1048576.
            file.put("size", Long.parseLong(size));
            file.put("lastModified", fileAttrs.getString("completed_at"));
            file.put("id", id);
            file.put("type", "file");
            file.put("version", 1);
            // workflow_id takes precedence over the passed id as parentId: workflow_id 12 with
            // projectId "5" gives parentId "12". With no workflow_id and an empty projectId, no
            // parentId is written.
            if (!workflowId.isEmpty()) file.put("parentId", workflowId);
            else if (!projectId.isEmpty()) file.put("parentId", projectId);
            String downloadUrl = getMetaActionWithName(entry, "download");
            file.put("download", downloadUrl);

            return new BDRC_File(file, grpId, organization.getId());
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            // A null return tells parseOrgFilesResponseJSON to skip this entry.
            return null;
        }
    }

    /**
     * Method to create a folder with the specified attributes. Used when the actual folder info was not obtained
     * from responseJSON
     * @param name - name of the folder
     * @param grpId - id of the group that hold the folder
     * @param parentId - id of the parent project or folder
     * @param createdAt - the date this folder was created
     * @return a new Folder
     */
    private BDRC_Folder createFolder(String name, String grpId, String parentId, String createdAt) {
        JSONObject folderJSON = new JSONObject();
        JSONArray childArray = new JSONArray();
        try {
            folderJSON.put("parentId", parentId);
            folderJSON.put("createdAt", createdAt);
            BDRC_User user = BDRC_State.getUser();
            // createdBy is the current user's id, or "" when no user has been set.
            folderJSON.put("createdBy", (user == null ? "" : user.getUserId()));
            folderJSON.put("name", name);
            // A fresh random UUID is used as the id on every call, so the same server folder
            // parsed twice yields two folders with different ids.
            folderJSON.put("id", UUID.randomUUID().toString());
            folderJSON.put("type", "folder");
            folderJSON.put("version", 1);
            folderJSON.put("childIds", childArray);
        }
        catch (JSONException jex) { jex.printStackTrace(); }

        // When a put fails, the exception is printed and the folder is still built from the keys
        // that were put before it.
        return new BDRC_Folder(folderJSON, grpId, api.getCurrentOrganizationId());
    }

     /**
     * Method to parse JSON that is response to organization users call
     */
    public void parseOrgUsersResponseJSON() {
        JSONObject responseJSON = result.responseJSON;
        if (responseJSON == null) return;
        try {
            // Every included entry is treated as a user, whatever its type; a missing id or
            // attributes ends the loop, and the users already created remain.
            JSONArray included = !responseJSON.isNull("included") ? responseJSON.getJSONArray("included") : null;
            if (included != null) {
                for (int j = 0; j < included.length(); j++) {
                    JSONObject thisOne = included.getJSONObject(j);
                    String userId = thisOne.getString("id");
                    JSONObject attributes = thisOne.getJSONObject("attributes");
                    String userProfileImageUrl = attributes.optString("profile_image_url");
                    // This response carries no profile url, so it is left empty.
                    String profileUrl = "";
                    String firstName = attributes.optString("first_name");
                    String lastName = attributes.optString("last_name");
                    String name = firstName + " " + lastName;
                    String email = attributes.optString("email");
                    // Unlike parseProfileResponseJSON, setUser is not called, and the returned
                    // user is not kept here.
                    BDRC_State.createUser(userId, userProfileImageUrl, profileUrl, name, email);
                }
            }
        }
        catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Method to determine whether the user belongs to the group that owns the specified
     * project or workflow
     * @param orgId - id of the parent organization
     * @param projOrWflowId - id of project or workflow being uploaded to
     * @param isProject true if checking a project, false if checking a workflow
     */
    public void checkUploadToProjectOrWorkflow(String orgId, String projOrWflowId, boolean isProject) {
        // No try block is needed here because getMetaActionWithName swallows JSON errors itself.
        if (result.responseJSON == null) return;
        BDRC_Organization organization = api.getBDRC_State().findOrganization(api.getCurrentOrganizationId());
        if (organization == null) return;
        // isProject chooses both the lookup used here and the action name searched below.
        AbstractBDRC_Object parent = (isProject ? organization.findProjectWithId(projOrWflowId) : organization.findWorkflowWithId(projOrWflowId));
        if (parent == null) return;
        // The action is searched in the response's top-level meta.actions. A non-empty upload url
        // sets userInGroup to true, and its absence sets it to false.
        String uploadUrl = getMetaActionWithName(result.responseJSON, (isProject ? "upload_to_project" : "upload_to_workflow"));
        parent.setUserInGroup(!uploadUrl.isEmpty());
    }

    /**
     * Method to obtain the file ids for files that are incomplete
     * @param fileIds A Map to be populated. Keys = filenames, values = fileids
     */
    public void getIncompleteFiles(Map<String, String> fileIds) {
        // Unlike the other methods, this one also guards against a null result.
        if (result == null) return;
        JSONObject json = result.responseJSON;
        if (json == null) return;
        try {
            JSONArray data = json.optJSONArray("data");
            if (data == null) return;
            // A JSON error ends the loop silently, and the entries already put stay in the map.
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.getJSONObject(i);
                if ("files".equals(entry.optString("type"))) {
                    String id = entry.optString("id");
                    JSONObject attributes = entry.optJSONObject("attributes");
                    if (attributes == null) continue;
                    String completed_at = attributes.optString("completed_at");
                    // optString gives "" for a missing or JSON-null completed_at, so only those
                    // files count as incomplete; any non-empty value marks the file complete.
                    if (!completed_at.isEmpty()) continue;
                    // Keys are filenames, so when two incomplete files share a name, only the
                    // later id remains.
                    fileIds.put(attributes.optString("filename"), id);
                }
            }
        }
        catch (JSONException jex) { /*NOP*/ }
    }

    /**
     * Method to retrieve the url for a Meta Action with a specific name
     * @param entry - the entry to search for actions
     * @param actionName - the action name to search for
     * @return the url found for the specified action
     */
    public static String getMetaActionWithName(JSONObject entry, String actionName) {
        // Returns "" when meta is missing (getJSONObject throws and the error is caught), when
        // actions is absent, when nothing matches, or when a malformed action stops the search.
        // Example: for actions [{name "upload", url "u1"}, {name "download", url "u2"}] and
        // actionName "download", the result is "u2".
        String result = "";
        try {
            JSONArray actions = entry.getJSONObject("meta").optJSONArray("actions");
            if (actions == null) return result;
            for (int i = 0; i < actions.length(); i++) {
                String name = actions.getJSONObject(i).getString("name");
                // Matching is exact and the first match returns, so later actions with the same
                // name are ignored.
                if (name.equals(actionName)) {
                    result = actions.getJSONObject(i).getString("url");
                    return result;
                }
            }
        }
        catch (JSONException jex) { /*NOP*/ }

        return result;
    }

    /**
     *  Method to handle the response from getting presigned download urls. Each url found is stored in the
     *  BDRC_State map for the cvw and reported to the presignedURL_UpdateListener, if one was supplied.
     *
     * @param cvwId  - the cvw id
     * @return the number of valid urls
     */
    public int parseCVWPresignedDownloadURLResponseJSON(String cvwId) {
        if (result.responseJSON == null) return 0;
        JSONArray data = result.responseJSON.optJSONArray("data");
        if (data == null) return 0;

        int validURLCount = 0;
        // The state's per-cvw map is written to directly, keyed by each entry's numeric id.
        Map<Integer, String> map = BDRC_State.getPresignedDownloadURLs(cvwId);
        try {
            // A JSON error stops the loop, and the returned count covers only the entries handled
            // before it.
            for (int i = 0; i < data.length(); i++) {
                JSONObject datum = data.getJSONObject(i);
                String id = datum.optString("id");
                int evt = -1;
                // A non-numeric id leaves evt at -1, so all such entries share the key -1 and
                // overwrite each other.
                try { evt = Integer.parseInt(id); } catch (NumberFormatException nfex) {/*NOP*/}

                JSONObject attr = datum.optJSONObject("attributes");
                String url = ((attr == null) ? "" : attr.optString("presignedUrl"));
                // Each non-empty url overwrites presignedDownloadURL, so after the loop it holds
                // the last valid url.
                if (!url.isEmpty()) result.presignedDownloadURL = url;
                try {
                    if (!url.isEmpty()) validURLCount++;
                    // Entries without a url are still stored as "" and still reported to the
                    // listener; only the count skips them. Example: ids "3" and "x" with urls "a"
                    // and none give the map {3: "a", -1: ""}, a count of 1 and
                    // presignedDownloadURL "a".
                    map.put(evt, url);
                    if (presignedURL_UpdateListener != null) presignedURL_UpdateListener.urlUpdated(evt, url);
                }
                catch (NumberFormatException nfex) { /*NOP*/ }
            }
        }
        catch (JSONException jex) { jex.printStackTrace(); }

        return validURLCount;
    }

    /**
     * Receives one call per data entry, with the entry's numeric id (or -1) and its url, which may
     * be empty.
     */
    public interface PresignedURL_UpdateListener {
        public void urlUpdated(int evt, String url);
    }

}
