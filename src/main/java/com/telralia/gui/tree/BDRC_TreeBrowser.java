/*
 * A Swing window that signs in to the research cloud, or uses a Mock_BDRC_State when started with
 * "mock". It shows a BDRC_TreePanel on the left and an HTML detail pane on the right, with a
 * button row underneath. The tree panel reports back through the BDRC_TreeBrowserInterface
 * methods. updateCurrentSelection stores the chosen object, rebuilds the detail pane and enables
 * or disables Download and Upload to match. The constructor runs its steps in a fixed order: auth
 * info and state, then the API, then the cloud login, then the components, then the first tree
 * refresh, and only then shows the window. Download and upload run their network calls from the
 * button handlers on the event dispatch thread.
 */
package com.telralia.gui.tree;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_State;
import com.telralia.comms.BDRC_Response;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.auth.SimplePortalLoginDialog;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_Group;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_User;
import com.telralia.util.Mock_BDRC_State;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractCollection;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class BDRC_TreeBrowser extends JFrame implements BDRC_TreeBrowserInterface {

    private BDRC_API api;
    private BDRC_State bdrcState;
    private BDRC_BrowserAuthInfo authInfo;
    /**
     * Passed to BDRC_TreePanel when it is built; nothing in this class changes it afterwards.
     */
    private boolean showFiles = true;
    private BDRC_TreePanel treePanel;
    private JTextPane infoPane;
    private JButton downloadButton;
    private JButton uploadButton;
    private JLabel msgLabel;
    /**
     * Set only by updateCurrentSelection. It decides which object download and upload act on and
     * which buttons adjust enables. Null means nothing is selected, and then both actions do
     * nothing.
     */
    private AbstractBDRC_Object currentSelection;

    /**
     * With "mock" as the first argument the login dialog and cloud login are skipped and a
     * Mock_BDRC_State is used; the browser then makes an auth info of its own.
     */
    public static void main(String[] args) {
        // Startup runs on the event dispatch thread because it creates Swing components. In
        // non-mock mode, a login dialog that is not confirmed ends the process with status 0.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Mock mode needs the exact lowercase word as the first argument, so "Mock" or
                // "-mock" still goes through the real login.
                boolean useMock = args.length > 0 && "mock".equals(args[0]);
                BDRC_BrowserAuthInfo browserInfo = null;
                if (!useMock) {
                    SimplePortalLoginDialog dialog = new SimplePortalLoginDialog(false);
                    dialog.setVisible(true);
                    if (!dialog.isOk()) {
                        System.exit(0);
                    }
                    browserInfo = dialog.getAuthInfo();
                }
                // In mock mode browserInfo is still null here, and the constructor replaces it
                // with a fresh BDRC_BrowserAuthInfo.
                new BDRC_TreeBrowser(browserInfo, useMock);
            }
        });
    }

    /**
     * The API needs both authInfo and bdrcState, so both are set first. The cloud login must
     * succeed before any component exists, or the process exits with status 0 and no message.
     */
    public BDRC_TreeBrowser(BDRC_BrowserAuthInfo info, boolean useMock) {
        authInfo = (info != null) ? info : new BDRC_BrowserAuthInfo();
        bdrcState = useMock ? new Mock_BDRC_State() : new BDRC_State();
        api = new BDRC_API(authInfo, bdrcState);
        if (!useMock) {
            BDRC_HttpResult response = api.submitLoginRequestToCloud();
            if (!response.success) {
                System.exit(0);
            }
        }
        initComponents();
        // Closing the window ends the whole JVM, not just this frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        setTitle("BD Research Cloud Simple Browser");
        setSize(800, 800);
        // refreshTree must follow initComponents, which creates treePanel. adjust then runs with
        // no selection, so both action buttons start disabled.
        treePanel.refreshTree();
        adjust();
        setVisible(true);
    }

    private void initComponents() {
        JSplitPane topPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        topPanel.setResizeWeight(0.5);
        topPanel.setOneTouchExpandable(false);
        topPanel.setContinuousLayout(true);
        // The divider is placed at the pane's width minus its right inset, its divider width and
        // 400, which aims to leave 400 pixels for the info pane. After that, a resize weight of
        // 0.5 shares any added space equally between the two sides.
        topPanel.setDividerLocation(
                topPanel.getSize().width - topPanel.getInsets().right
                - topPanel.getDividerSize() - 400);
        // The tree panel gets this frame and the showFiles flag.
        treePanel = new BDRC_TreePanel(this, showFiles);
        infoPane = new JTextPane();
        infoPane.setEditable(false);
        // The HTML content type is what makes the table markup built in updateInfoPane render as a
        // table instead of raw text.
        infoPane.setContentType("text/html");
        JScrollPane infoScrollPane = new JScrollPane(infoPane);
        topPanel.add(treePanel);
        topPanel.add(infoScrollPane);
        JPanel buttonPanel = makeButtonPanel();
        JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new BoxLayout(rootPanel, BoxLayout.Y_AXIS));
        rootPanel.add(topPanel);
        // The vertical glue takes up spare height so the button row stays at the bottom of the
        // window.
        rootPanel.add(Box.createVerticalGlue());
        rootPanel.add(buttonPanel);
        // BoxLayout positions children by their alignment values, so every child gets the same
        // top-left alignment to keep the pieces from shifting against each other.
        setAlignments(topPanel, treePanel, infoScrollPane, buttonPanel);
        Container contentPane = getContentPane();
        contentPane.add(rootPanel);
    }

    private void doDownload() {
        // Only a selected file can be downloaded. Any other selection returns without showing a
        // chooser.
        if (currentSelection != null && currentSelection.isFile()) {
            JFileChooser chooser = new JFileChooser(FileSystemView.getFileSystemView());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Choose download folder");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The chosen folder is stored on the shared authInfo only for this one call, and
                // the finally block clears it again so a later download does not silently reuse
                // it.
                authInfo.setDownloadFolder(chooser.getSelectedFile());
                updateMessage("Downloading " + currentSelection.getName());
                        // The download runs on the event dispatch thread, so the window blocks
                        // until it finishes; a failed download shows its message in the status
                        // label.
                        try {
                            BDRC_Response responseDownload = api.downloadFile((BDRC_File) currentSelection);
                            updateMessage(responseDownload.success ? currentSelection.getName() + " downloaded" : responseDownload.responseMsg);
                        } catch (Exception e) {
                            updateMessage(e.getMessage());
                        } finally {
                            authInfo.setDownloadFolder(null);
                        }
            }
        }
    }

    private void doUpload() {
        // Organizations and files are refused here. canUpload, which controls the button, is
        // narrower and allows only projects, workflows and folders.
        if (currentSelection != null && (!currentSelection.isOrganization()) && (!currentSelection.isFile())) {
            JFileChooser chooser = new JFileChooser(FileSystemView.getFileSystemView());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogTitle("Choose file to upload");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                updateMessage("Uploading " + file.getName());
                String finalMsg = "";
                try {
                    String fullPath = currentSelection.getFolderPath();
                    // The remote path is the selected object's folder path plus the file name. For
                    // example, folder path "data/raw" and file "a.csv" give "data/raw/a.csv",
                    // while a null or empty path gives just "a.csv".
                    String folderPath = (fullPath == null || fullPath.isEmpty())
                            ? file.getName() : fullPath + "/" + file.getName();
                    // The upload goes to the project or workflow that owns the selection, under
                    // the path computed above.
                    BDRC_Response responseUpload = api.uploadFile(file, folderPath,
                            currentSelection.getProjectOrWorkflowParent(), true);
                    if (!responseUpload.success) {
                        finalMsg = responseUpload.responseMsg;
                    } else {
                        finalMsg = file.getName() + " uploaded";
                    }
                } catch (Exception e) {
                    finalMsg = e.getMessage();
                } finally {
                    // The finally block shows exactly one outcome: the success text, the server's
                    // response message or the exception's message.
                    updateMessage(finalMsg);
                }
            }
        }
    }

    /**
     * Builds the bottom row. The horizontal glue sits between the message label and the Download
     * button, so Download and Upload are pushed to the right edge and the label takes the middle.
     */
    private JPanel makeButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,
                BoxLayout.X_AXIS));
        JButton refreshButton = new JButton("Reset");
        refreshButton.setToolTipText("Clear the internal cache and make new requests to get information");
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Reset only refreshes the tree. It leaves currentSelection and the info pane as
                // they are until the panel reports a new selection.
                treePanel.refreshTree();
            }
        });
        // Download and upload are kept in fields so adjust can enable or disable them after each
        // selection change.
        downloadButton = new JButton("Download");
        downloadButton.setToolTipText("Download the selected file to a folder you choose");
        downloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                doDownload();
            }
        });
        uploadButton = new JButton("Upload");
        uploadButton.setToolTipText("Choose a local file and upload to the selected project, workflow, or folder");
        uploadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                doUpload();
            }
        });
        msgLabel = new JLabel();
        setAlignments(msgLabel, refreshButton, downloadButton, uploadButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(refreshButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(msgLabel);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(downloadButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(uploadButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        return buttonPanel;
    }

    /**
     * Upload is allowed only for a project, a workflow or a folder.
     */
    private boolean canUpload() {
        return currentSelection != null
                && (currentSelection.isProject()
                || currentSelection.isWorkflow() || currentSelection.isFolder());
    }

    /**
     * Runs once at startup and after every selection change, keeping the buttons in step with
     * currentSelection.
     */
    private void adjust() {
        uploadButton.setEnabled(canUpload());
        boolean canDownload = currentSelection != null && currentSelection.isFile();
        downloadButton.setEnabled(canDownload);
    }

    /**
     * Turns an ISO-8601 instant string into month, day, year and 12-hour time with AM/PM, using
     * the JVM's default time zone and locale. Any parse failure returns "", which the callers
     * treat as "leave the row out". A new SimpleDateFormat is made on each call because instances
     * of that class must not be shared between threads.
     */
    private String getDateString(String d) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MMM/d/yyyy hh:mm a");
            Instant instant = Instant.parse(d);
            return (format.format(Date.from(instant)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds an HTML table in which each field is a label row followed by a value row with an
     * empty first cell. Rows whose source value is null, empty or unparsable are left out. A null
     * object clears the pane.
     */
    private void updateInfoPane(AbstractBDRC_Object obj) {
        if (obj == null) {
            infoPane.setText("");
            return;
        }
        String htmlPrefix = "<html><div style=\"font-size:11px;font-family: san-serif\">";
        String htmlSuffix = "</div></html>";
        StringWriter sWriter = new StringWriter();
        sWriter.append(htmlPrefix);
        sWriter.append("<table>");
        // The type label is chosen by testing organization, project, workflow, folder and file in
        // that order. An object that matches none of them is labelled "Project".
        String type = (obj.isOrganization() ? "Organization" : obj.isProject()
                ? "Project" : (obj.isWorkflow() ? "Workflow"
                : (obj.isFolder() ? "Folder" : (obj.isFile() ? "File" : "Project"))));
        sWriter.append("<tr><td>").append(type).append("</td></tr><tr><td></td><td>")
                .append(obj.getName()).append("</b></td></tr>");
        String date;
        if (obj.getCreatedAt() != null && !obj.getCreatedAt().isEmpty()) {
            date = getDateString(obj.getCreatedAt());
            if (!date.isEmpty()) {
                sWriter.append("<tr><td>Created:</td></tr><tr><td></td><td>")
                        .append(date)
                        .append("</td></tr>");
            }
        }
        if (obj.getCreatedBy() != null && !obj.getCreatedBy().isEmpty()) {
            // Creator ids are looked up in the static user list, and an id with no matching user
            // leaves the Created By row out.
            BDRC_User user = BDRC_State.findUser(obj.getCreatedBy());
            if (user != null) {
                sWriter.append("<tr><td>Created By:</td></tr><tr><td></td><td>")
                        .append(user.getUsername())
                        .append("</td></tr>");
            }
        }
        if (obj.getUpdatedAt() != null && !obj.getUpdatedAt().isEmpty()) {
            date = getDateString(obj.getUpdatedAt());
            if (!date.isEmpty()) {
                sWriter.append("<tr><td>Updated:</td></tr><tr><td></td><td>")
                        .append(date)
                        .append("</td></tr>");
            }
        }
        if (obj.getDescription() != null && !obj.getDescription().isEmpty()) {
            sWriter.append("<tr><td>Description:</td></tr><tr><td></td><td>")
                    .append(obj.getDescription())
                    .append("</td></tr>");
        }
        // The version row appears only when the version is above 1.
        if (obj.getVersion() > 1) {
            sWriter.append("<tr><td>Version:</td></tr><tr><td></td><td>")
                    .append(Integer.toString(obj.getVersion()))
                    .append("</td></tr>");
        }
        // The ID row is written for every object, with no check on its value.
        sWriter.append("<tr><td>ID:</td></tr><tr><td></td><td>")
                .append(obj.getId())
                .append("</td></tr>");
        // A group name is shown only when the API state has a selected organization and that
        // organization contains a group with this id.
        if (obj.getGroupId() != null && !obj.getGroupId().isEmpty() && api.getBDRC_State().getSelectedOrganization() != null) {
            BDRC_Organization org = api.getBDRC_State().getSelectedOrganization();
            BDRC_Group group = org.findGroupWithId(obj.getGroupId());
            if (group != null) {
                sWriter.append("<tr><td>Group:</td></tr><tr><td></td><td>")
                        .append(group.getName())
                        .append("</td></tr>");
            }
        }
        // For files, this adds the number of previous versions and then one row per version with
        // its creator's name and creation date. Either cell is left blank when it cannot be
        // resolved.
        if (obj.isFile()) {
            BDRC_File bdrcFile = (BDRC_File) obj;
            AbstractCollection<BDRC_File> versions = bdrcFile.getVersions();
            if (!versions.isEmpty()) {
                sWriter.append("<tr><td>Previous versions:</td><td>")
                        .append(Integer.toString(versions.size()))
                        .append("</td></tr>");
                for (BDRC_File version : versions) {
                    String userName = "";
                    if (version.getCreatedBy() != null && !version.getCreatedBy().isEmpty()) {
                        BDRC_User user = BDRC_State.findUser(version.getCreatedBy());
                        if (user != null) {
                            userName = user.getUsername();
                        }
                    }
                    date = "";
                    if (version.getCreatedAt() != null && !version.getCreatedAt().isEmpty()) {
                        date = getDateString(version.getCreatedAt());
                    }
                    sWriter.append("<tr><td></td><td>")
                            .append(userName)
                            .append("</td><td>")
                            .append(date)
                            .append("</td></tr>");
                }
            }
        }
        // The current user is read before the type check. BDRC_State.getUser() must therefore
        // return a user whenever a non-null object is shown, even though the name is only
        // displayed for organizations.
        String uName = BDRC_State.getUser().getUsername();
        if (obj.isOrganization()) {
            sWriter.append("<tr><td>Username:</td></tr><tr><td></td><td>")
                    .append(uName)
                    .append("</td></tr>");
            BDRC_Organization org = (BDRC_Organization) obj;
            if (!org.getGroups().isEmpty()) {
                sWriter.append("<tr><td>Groups:</td></tr>");
                for (BDRC_Group group : org.getGroups()) {
                    sWriter.append("<tr><td></td><td>")
                            .append(group.getName())
                            .append("</td></tr>");
                }
            }
        }
        sWriter.append("</table>");
        sWriter.append(htmlSuffix);
        // setText replaces the whole document, so no part of the previous selection's details
        // remains.
        infoPane.setText(sWriter.toString());
    }

    /**
     * Null entries are skipped, so callers can pass components that may not exist yet.
     */
    public static void setAlignments(JComponent... components) {
        for (JComponent c : components) {
            if (c != null) {
                c.setAlignmentY(Component.TOP_ALIGNMENT);
                c.setAlignmentX(Component.LEFT_ALIGNMENT);
            }
        }
    }

    @Override
    public void updateMessage(final String message) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                msgLabel.setText(message);
                msgLabel.repaint();
            }
        };

        try {
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        } catch (Exception ex) {
            // swallow exception
        }
    }

    @Override
    public BDRC_API getAPI() {
        return api;
    }

    @Override
    public void updateCurrentSelection(AbstractBDRC_Object obj) {
        currentSelection = obj;
        updateInfoPane(currentSelection);
        adjust();
    }

}
