/*
 * Reads command-line arguments into a map of option values plus one operation, logs in to BD
 * Research Cloud, resolves the organization and then a project or workflow by id or by name, and
 * finally downloads or uploads one file. execute fixes the call order: initializeArgsMap must run
 * before parseOptions, because parseOptions recognizes an option only when it is already a key of
 * valuesMap. doCommands fills the organization, project and workflow fields that doDownload and
 * doUpload read. doDownload sets downloadFolder, which the auth object built in makeAPI reads when
 * the API saves a downloaded file.
 */
package com.telralia.util;

import com.telralia.BDRC_API;
import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_FileFolderHolder;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class runs operations from the command line.
 *
 * The operations are downloading or uploading a file.
 */
public class BDRC_CommandLine {

    /**
     * Each option key is preset to "" by initializeArgsMap, so get on a known option never returns
     * null; a null result in parseOptions means the argument is not an option flag.
     */
    private Map<String, String> valuesMap = new HashMap<>();
    /**
     * Flags that take the following argument as their value.
     */
    private String[] options = new String[]{"-org", "-project", "-workflow", "-folder", "-file", "-user", "-password"};
    /**
     * Flags accepted as the operation to run; only these can become command.
     */
    private List<String> operations = new ArrayList<>();

    private boolean verbose = false;
    private boolean help = false;
    /**
     * Stays empty when no operation flag is given; if several are given, the last one wins.
     */
    private String command = "";

    private BDRC_API api; // object to access APIs on BDRC server
    private BDRC_State bdrcState; // holds state information about the BD Research Cloud
    private BDRC_BrowserAuthInfo authInfo; // stores auth info for a user

    private BDRC_Organization organization = null; // fetched organization
    private BDRC_Project project = null; // fetched project
    private BDRC_Workflow workflow = null; // fetched workflow
    /**
     * Null until doDownload sets it; the auth object from makeAPI reads it at download time.
     */
    private File downloadFolder; // standard download folder

    public static void main(String[] args) {
        new BDRC_CommandLine().execute(args);
    }

    private void execute(String[] args) {
        initializeArgsMap();
        parseOptions(args);

        doCommands();
    }

    /**
     * This is the main method that fetches the organization plus project or
     * workflow, and then performs a download or upload operation.
     */
    private void doCommands() {
        // Help takes precedence: the usage is printed and no command runs, even if one was given.
        if (help) {
            System.out.println(getUsageString());
            return;
        }

        if (command.isEmpty()) {
            return;
        }

        makeAPI();
        String user = valuesMap.get("-user");
        String pass = valuesMap.get("-password");
        // Neither value can be null here because initializeArgsMap preset both keys to "".
        if (user.isEmpty() || pass.isEmpty()) {
            System.out.println("Could not login. User name or password missing.");
            return;
        }
        boolean success = api.submitUserPassLoginRequestToCloud(user, pass).success;
        if (!success) {
            System.out.println("Login failed.");
            return;
        }

        bdrcState.fetchUserOrganizations(authInfo);

        String orgVal = valuesMap.get("-org");
        if (orgVal.isEmpty()) {
            System.out.println("No organization.");
            return;
        }
        // The value is first tried as an organization id; if that fails, the first organization
        // whose name matches exactly is used.
        organization = bdrcState.findOrganization(orgVal);
        if (organization == null) {
            for (BDRC_Organization o : bdrcState.getOrganizations()) {
                if (o.getName().equals(orgVal)) {
                    organization = o;
                    break;
                }
            }
        }
        if (organization == null) {
            System.out.println("Did not find organization " + orgVal);
            return;
        }

        // fetch contents of the selected organization
        bdrcState.setSelectedOrganization(organization, authInfo, false);
        // A project takes precedence; -workflow is read only when -project is empty.
        String parentVal = valuesMap.get("-project");
        if (parentVal.isEmpty()) {
            parentVal = valuesMap.get("-workflow");
            if (parentVal.isEmpty()) {
                System.out.println("No project or workflow");
                return;
            }
            workflow = organization.findWorkflowWithId(parentVal);
            if (workflow == null) {
                for (BDRC_Workflow wflow : organization.getWorkflows()) {
                    if (wflow.getName().equals(parentVal)) {
                        workflow = wflow;
                        break;
                    }
                }
            }
        } else {
            project = organization.findProjectWithId(parentVal);
            if (project == null) {
                for (BDRC_Project proj : organization.getProjects()) {
                    if (proj.getName().equals(parentVal)) {
                        project = proj;
                        break;
                    }
                }
            }
        }
        // Reached when the given id or name matched nothing, for example an unknown workflow name.
        if (project == null && workflow == null) {
            System.out.println("Did not find project or workflow");
            return;
        }

        // parseOptions only ever sets command from operations, so these two cases cover every
        // non-empty value.
        switch (command) {
            case "-download":
                doDownload();
                break;
            case "-upload":
                doUpload();
                break;
        }
    }

    /**
     * Fetch the file from the server and download it to the local file system.
     * This implementation finds the specified file by looking through all the
     * file objects.
     */
    private void doDownload() {
        // For download, -folder is a local directory, not a server path.
        String folder = valuesMap.get("-folder");
        if (folder.isEmpty()) {
            System.out.println("No folder for download");
            return;
        }
        downloadFolder = new File(folder);
        // downloadFolder must be assigned before api.downloadFile, since the overridden
        // getLocalDownloadFile builds the target path from it.
        downloadFolder.mkdirs();

        // fetch contents of the selected node
        if (project != null) {
            bdrcState.setSelectedProject(project, authInfo, false);
        } else if (workflow != null) {
            bdrcState.setSelectedWorkflow(workflow, authInfo, false);
        }
        BDRC_FileFolderHolder parent = (project == null ? workflow : project);

        String file = valuesMap.get("-file");
        if (file.isEmpty()) {
            System.out.println("No file for download");
            return;
        }

        // Splits the server path on "/", for example "data/raw/a.csv" gives [data, raw, a.csv];
        // StringTokenizer drops empty tokens, so "data//raw" splits the same way.
        List<String> paths = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(file, "/");
        while (tokenizer.hasMoreTokens()) {
            paths.add(tokenizer.nextToken());
        }
        BDRC_FileFolderHolder holder = parent;
        // Walks the folders in order (data, then raw), selecting each so its contents are fetched
        // before the next lookup; the loop stops at the first folder not found, leaving holder
        // null.
        if (paths.size() > 1) {
            for (int i = 0; i < paths.size() - 1; i++) {
                holder = holder.findFolderOnPath(paths.get(i));
                if (holder == null) {
                    break;
                }
                bdrcState.setSelectedFileOrFolder(holder, authInfo, false);
            }
        }
        // The last token is the file id or name; with a single token, holder stays the project or
        // workflow itself.
        file = paths.get(paths.size() - 1);
        // Tries the token as a file id first, then falls back to the first file in the holder
        // whose name matches exactly.
        BDRC_File bdrcFile = (holder == null) ? null : organization.findFileWithId(holder, file);
        if (bdrcFile == null && holder != null) {
            for (AbstractBDRC_Object obj : holder.getAllFilesAndFolders()) {
                if (obj.isFile() && obj.getName().equals(file)) {
                    bdrcFile = (BDRC_File) obj;
                    break;
                }
            }
        }
        if (bdrcFile == null) {
            System.out.println("File to be downloaded not found");
            return;
        }

        // The file is saved under downloadFolder by way of the authInfo override set up in
        // makeAPI.
        api.downloadFile(bdrcFile);
    }

    /**
     * Upload a file from the local file system to the server. This
     * implementation finds the project or workflow object, and invokes the API
     * to upload, specifying the folder on the server.
     */
    private void doUpload() {
        String file = valuesMap.get("-file");
        if (file.isEmpty()) {
            System.out.println("No file for upload");
            return;
        }
        // A relative path resolves against the process working directory.
        File uploadFile = new File(file);
        if (!uploadFile.exists()) {
            System.out.println("File to be uploaded does not exist\n" + uploadFile.getAbsolutePath());
            return;
        }
        String folder = valuesMap.get("-folder");
        // The server path joins the remote folder with the local file name, for example folder
        // "data/raw" and local "/tmp/x.csv" give "data/raw/x.csv".
        String filepath = folder.isEmpty() ? uploadFile.getName() : folder + "/" + uploadFile.getName();
        AbstractBDRC_Object parentObj = (project == null ? workflow : project);
        api.uploadFile(uploadFile, filepath, parentObj, false);
    }

    private void makeAPI() {
        // The anonymous subclass places every downloaded file in downloadFolder under the file's
        // own name; BDRC_CommandLine.this reads the field when the method is called, not when the
        // object is created.
        authInfo = new BDRC_BrowserAuthInfo() {
            @Override
            public File getLocalDownloadFile(BDRC_File obj) {
                return new File(BDRC_CommandLine.this.downloadFolder, obj.getName());
            }

        };
        bdrcState = new BDRC_State();
        api = new BDRC_API(authInfo, bdrcState);
    }

    private void initializeArgsMap() {
        for (String option : options) {
            valuesMap.put(option, "");
        }
        operations.add("-download");
        operations.add("-upload");
    }

    public void parseOptions(String[] args) {

        String option = "";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            // These two are checked first, so they never become option values.
            if ("-verbose".equals(arg)) {
                verbose = true;
            } else if ("-help".equals(arg)) {
                help = true;
            } else {
                String optionValue = valuesMap.get(arg);
                if (optionValue != null) {
                    option = arg;
                } else if (!option.isEmpty()) {
                    valuesMap.put(option, arg);
                    option = "";
                } else if (operations.contains(arg)) {
                    command = arg;
                }
            }
        }

        // Only non-empty values are printed, in HashMap order, which is unspecified.
        if (verbose) {
            if (!command.isEmpty()) {
                System.out.println(command);
            }
            for (String k : valuesMap.keySet()) {
                String val = valuesMap.get(k);
                if (!val.isEmpty()) {
                    System.out.println(k + " = " + val);
                }
            }
        }
    }

    /**
     * The text lists the same flags that options, operations and parseOptions accept.
     */
    private static String getUsageString() {
        StringWriter writer = new StringWriter();
        writer.write("BDRC_CommandLine allows you to download or upload a file." + "\n");
        writer.write("\n");
        writer.write("Options to specify an operation:" + "\n");
        writer.write("    -download \n");
        writer.write("    -upload \n");
        writer.write("\n");
        writer.write("Options for download or upload:" + "\n");
        writer.write("    -org 'orgId' or 'org name' \n");
        writer.write("    -project 'projectId' or 'project name' \n");
        writer.write("    -workflow 'workflowId' or 'workflow name' \n");
        writer.write("        must specify either a project or workflow" + "\n");
        writer.write("    -folder" + "\n");
        writer.write("        for download, the full path to a local folder" + "\n");
        writer.write("        for upload, the folder path on the BD Research Cloud server" + "\n");
        writer.write("    -file 'fileId' or 'file name' \n");
        writer.write("        for download, the server path to the file" + "\n");
        writer.write("        for upload, the full path to a local file" + "\n");
        writer.write("\n");
        writer.write("Options to authenticate (required for download or upload):" + "\n");
        writer.write("    -user 'user account email in BD Research Cloud' \n");
        writer.write("    -password 'your password' \n");
        writer.write("\n");
        writer.write("Other options:" + "\n");
        writer.write("    -verbose" + "\n");
        writer.write("        output extra info" + "\n");
        writer.write("    -help" + "\n");
        writer.write("        output this message" + "\n");
        writer.write("\n");
        return writer.toString();
    }

}
