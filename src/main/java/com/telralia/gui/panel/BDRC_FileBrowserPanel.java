/*
 * Swing panel for picking an organization, project, workflow and files or folders from the state
 * the handler supplies, and for passing the chosen items back to the handler's cancel, add, open,
 * save or selection actions. The constructor builds all widgets, fills the organization combo box
 * and then registers the panel for the state's property-change events. Clicks in the tables write
 * selections into the state through selectBDRCObjects. Events named OrganizationSelected,
 * ProjectSelected, WorkflowSelected and FolderSelected reach propertyChange, which refreshes the
 * table models and breadcrumbs. After each selection change, adjust recomputes the file-name
 * field, the file count and which buttons are enabled. The noActionUpdates flag is shared state
 * that mutes the combo box listener while updateGUI repopulates it.
 */
package com.telralia.gui.panel;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserInterface;
import com.telralia.gui.browser.BDRC_FileFoldersTableModel;
import com.telralia.gui.browser.BDRC_FolderBreadCrumbPanel;
import com.telralia.gui.browser.BDRC_ListSelectionModel;
import com.telralia.gui.browser.BDRC_ObjectTableModel;
import com.telralia.gui.browser.BDRC_SearchField;
import com.telralia.gui.browser.BDRC_TextValidator;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_User;
import com.telralia.model.BDRC_Workflow;
import com.telralia.util.Mock_BDRC_State;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as the state's PropertyChangeListener, registered in the constructor, and as the
 * ActionListener for the OK, Cancel and New Folder buttons, which actionPerformed tells apart by
 * event source.
 */
public class BDRC_FileBrowserPanel extends JPanel implements PropertyChangeListener, ActionListener {

    /**
     * Supplies the state, auth info, dialog state, object filter and default file name, and
     * receives the final doCancel, doAdd, doOpen, doSave and doSelection calls.
     */
    private BDRC_FileBrowserInterface handler;

    private JComboBox<BDRC_Organization> organizationsComboBox;

    /**
     * Each model and table pair is assigned in makeBDRCObjectPanel according to its type key. The
     * folders model is the BDRC_FileFoldersTableModel subtype so that it can carry the handler's
     * object filter.
     */
    private BDRC_ObjectTableModel projectsModel;
    private JTable projectsTable;
    private JTable workflowsTable;
    private JTable fileFoldersTable;
    private BDRC_ObjectTableModel workflowsModel;
    private BDRC_FileFoldersTableModel foldersModel;
    private BDRC_FolderBreadCrumbPanel breadCrumbPanel;
    private BDRC_SearchField searchField;

    /**
     * Editable only when saving or when the dialog state asks for a file-name input. In adding
     * mode it instead shows the comma-joined names that adjust computes. Its text feeds both
     * okEnabled and doSave.
     */
    private JTextField fileNamesField;
    /**
     * Recreated on every showNewFolderDialog call, and read by that dialog's Create or Save
     * action.
     */
    private JTextField newFolderNameField;

    private JButton cancelButton;
    private JButton okButton;
    private JButton newFolderButton;

    /**
     * Shows how many files adjust collected in adding mode, counting files found inside selected
     * folders.
     */
    private JLabel fileCountLabel;

    protected JLabel avatarLabel;
    protected JLabel userLabel;

    /**
     * The order matters: initComponents must run before updateGUI, because updateGUI writes to the
     * labels and combo box it creates. Registering for events last means no event reaches
     * propertyChange before the models exist.
     */
    public BDRC_FileBrowserPanel(BDRC_FileBrowserInterface browserHandler) {
        handler = browserHandler;
        initComponents();
        updateGUI();
        handler.getBDRC_State().registerForEvents(this);
    }

    /**
     * True while updateGUI is adding organizations. Adding the first item to an empty combo box
     * selects it and fires an action event, so without this flag the listener would select each
     * organization, and clear its children, as it is added.
     */
    private boolean noActionUpdates = false;

    /**
     * Refreshes the avatar, the user label, the network status and the organization list. Because
     * the combo box listener is muted during the refill, the state's selected organization is left
     * as it was.
     */
    public void updateGUI() {
        // proImage and user setting
        BDRC_User user = BDRC_State.getUser();
        if (user != null) {
            Icon icon = BDRC_BrowserUtility.makeAvatarIcon(user.getUserProfileImageUrl());
            avatarLabel.setIcon(icon);
            userLabel.setText(user.getEmail());
            userLabel.setForeground(Color.GRAY);
        }
        // Runs after the email is set, so a disconnected status can overwrite it with the red
        // message.
        checkNetwork();
        // Runs before the flag is raised, but emptying the box leaves no selected item, so the
        // listener sees null and does nothing.
        organizationsComboBox.removeAllItems();
        AbstractCollection<BDRC_Organization> organizations = handler.getBDRC_State().getOrganizations();
        noActionUpdates = true;
        try {
            for (BDRC_Organization org : organizations) {
                organizationsComboBox.addItem(org);
            }
        } finally {
            // Lowering the flag in finally keeps the combo box listener working even if adding an
            // item throws.
            noActionUpdates = false;
        }
    }

    /**
     * Resets the user label to the grey email, then turns it into the red "Network Disconnected"
     * text when the auth info is a BDRC_BrowserAuthInfo whose error code equals the string "997".
     * updateGUI, updateSelections and adjust all call this, so the label is rechecked after every
     * selection change.
     */
    public void checkNetwork() {
        BDRC_User user = BDRC_State.getUser();
        if (user != null) {
            userLabel.setText(user.getEmail());
            userLabel.setForeground(Color.GRAY);
        }
        if (handler.getAuthInfo() instanceof BDRC_BrowserAuthInfo) {
            BDRC_BrowserAuthInfo authInfo = (BDRC_BrowserAuthInfo)handler.getAuthInfo();
            if (authInfo.getCloudErrorCode().equals("997")) {
                userLabel.setText("Network Disconnected");
                userLabel.setForeground(Color.RED);
            }
        }
    }

    /**
     * Lays the panel out as a vertical stack: the icon row, then the avatar and user row pushed
     * right by glue, then a middle row, then the bottom buttons. The middle row holds the
     * organization combo box, the projects table and the workflows table on the left, and the
     * breadcrumb and files table on the right. The table fields are assigned as a side effect of
     * makeBDRCObjectPanel.
     */
    private void initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Row #1 BDRC links icons
        add(BDRC_BrowserUtility.makeBDRCIconButtonRow(handler.getAuthInfo().getBDRC_Web_URL()));

        avatarLabel = new JLabel("");
        userLabel = new JLabel("");
        userLabel.setFont(BDRC_BrowserUtility.italicTextFont);
        userLabel.setForeground(Color.GRAY);
        userLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        avatarLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        Box avatarBox = BDRC_BrowserUtility.makeVBox(avatarLabel, userLabel);
        avatarBox.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        JComponent topRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), avatarBox, Box.createHorizontalStrut(10));
        add(topRow);
        // Row #2
        organizationsComboBox = makeOrganizationsComboBox();
        organizationsComboBox.setName("Organization");
        organizationsComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        final String PROJECTS = "Project";
        final String WORKFLOWS = "Workflow";
        final String FILES = "Files";
        // Each title also becomes the table's component name through table.setName(title).
        JComponent projectsPanel = makeBDRCObjectPanel("projects", PROJECTS, false);
        projectsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent workflowsPanel = makeBDRCObjectPanel("workflows", WORKFLOWS, false);
        workflowsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent left = BDRC_BrowserUtility.makeVBox(Box.createVerticalStrut(10), organizationsComboBox, Box.createVerticalStrut(10),
                                                       projectsPanel, Box.createVerticalStrut(10), workflowsPanel);

        breadCrumbPanel = new BDRC_FolderBreadCrumbPanel(handler);
        breadCrumbPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Only the files table can allow multiple selection, and only when the dialog state says
        // so. The projects and workflows tables always use single selection.
        JComponent filesFoldersTable = makeBDRCObjectPanel("folders", FILES, handler.getDialogState().isMultiselection());
        filesFoldersTable.setAlignmentX(Component.LEFT_ALIGNMENT);

        JComponent right = BDRC_BrowserUtility.makeVBox(Box.createVerticalStrut(10), breadCrumbPanel, Box.createVerticalStrut(10),
                                                        filesFoldersTable);
        JComponent mid = BDRC_BrowserUtility.makeHBox(Box.createHorizontalStrut(10), left, Box.createHorizontalStrut(10), right,
                                                      Box.createHorizontalStrut(10));
        add(mid);
        add(Box.createVerticalStrut(10));
        add(makeBottomButtonsPanel());
        add(Box.createVerticalStrut(10));
    }

    /**
     * The combo box starts empty and is filled by updateGUI. A genuine user choice clears the
     * organization's children, makes it the selected organization in the state, and then reruns
     * adjust before the panel revalidates and repaints.
     */
    private JComboBox<BDRC_Organization> makeOrganizationsComboBox() {

        BDRC_Organization[] orgsArray = new BDRC_Organization[0];
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (noActionUpdates) {
                    return;
                }
                BDRC_Organization org = (BDRC_Organization)organizationsComboBox.getSelectedItem();
                if (org != null) {
                    org.clearChildren();
                    handler.getBDRC_State().setSelectedOrganization(org, handler.getAuthInfo());
                    adjust();
                    validate();
                    repaint();
                }
            }
        };

        JComboBox<BDRC_Organization> cbox = new JComboBox<BDRC_Organization>(orgsArray);
        cbox.setFont(BDRC_BrowserUtility.textFont);
        cbox.addActionListener(listener);
        return cbox;
    }

    /**
     * Builds a titled table for the type key "projects", "workflows" or "folders". The key selects
     * the model class and which fields receive the model and table. The folders variant also gets
     * a double-click handler that opens a folder, and a search field above the table bound to the
     * same model.
     */
    private JComponent makeBDRCObjectPanel(final String type, String title, boolean multiSelect) {
        JLabel label = new JLabel(title);
        label.setFont(BDRC_BrowserUtility.labelFont);

        final BDRC_ObjectTableModel tableModel =
                "folders".equals(type)
                    ? new BDRC_FileFoldersTableModel(handler.getBDRC_State(), type, handler.getDialogState(),
                                                     handler.getObjectFilter())
                    : new BDRC_ObjectTableModel(handler.getBDRC_State(), type, handler.getDialogState());

        final JTable table = new JTable(tableModel);
        table.setName(title);
        // The custom selection model is built on the table model, so selection logic can take the
        // model's objects into account.
        table.setSelectionModel(new BDRC_ListSelectionModel(tableModel));

        // no grid lines
        table.setShowGrid(false); // default is true
        table.setBackground(Color.white);

        // Any type other than the three keys would leave every field unset. Every call in this
        // class passes one of the three keys.
        switch (type) {
            case "projects":
                projectsModel = tableModel;
                projectsTable = table;
                break;
            case "workflows":
                workflowsModel = tableModel;
                workflowsTable = table;
                break;
            case "folders":
                foldersModel = (BDRC_FileFoldersTableModel)tableModel;
                fileFoldersTable = table;
                break;
        }
        // Runs only after the table exists, because the model sets up that table's columns.
        tableModel.initializeColumns(table);
        table.setFont(BDRC_BrowserUtility.textFont);
        // The row height follows the font, so a font size of 12 gives rows 22 pixels high.
        table.setRowHeight(BDRC_BrowserUtility.fontSize + 10);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        // Ignoring adjusting events means a drag-selection produces one call with the final rows,
        // not one per intermediate row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                selectBDRCObjects(type, tableModel.getObjects(), table.getSelectedRows());
                adjust();
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(Color.white);

        JComponent component = scrollPane;
        if ("folders".equals(type)) {
            table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent mouseEvent) {
                    // The first click of a double-click has already selected the row and run the
                    // selection listener, so this step only opens a folder. getSelectedRow returns
                    // the lowest selected row.
                    if (mouseEvent.getClickCount() == 2) {
                        // This assumes single selection
                        int row = table.getSelectedRow();
                        // The bounds check guards against the model list having been refreshed to
                        // a shorter list after the row was selected.
                        if ((row >= 0) && (row < tableModel.getObjects().size())) {
                            AbstractBDRC_Object selection = tableModel.getObjects().get(row);
                            if (selection.isFolder()) {
                                selectBDRCFolder((BDRC_Folder)selection);
                            }
                        }
                    }
                    // Runs for every click, single or double, so the bottom widgets stay in step.
                    adjust();
                }

            });
            searchField = new BDRC_SearchField(tableModel);
            searchField.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Keeps the search field's maximum width but caps its height at the font size plus 4.
            Dimension dim = new Dimension(searchField.getMaximumSize().width, BDRC_BrowserUtility.fontSize + 4);
            searchField.setMaximumSize(dim);

            table.setAlignmentX(Component.LEFT_ALIGNMENT);
            component = BDRC_BrowserUtility.makeVBox(Box.createVerticalStrut(2), searchField, Box.createVerticalStrut(2), scrollPane);
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        return BDRC_BrowserUtility.makeVBox(label, Box.createVerticalStrut(5), component);
    }

    /**
     * Only the first entry of selections is used, which is the lowest selected row because JTable
     * returns rows in ascending order. A null or empty selections array leaves firstSelection
     * null, which clears the project or workflow in the state. propertyChange relies on this when
     * it calls this method with nulls.
     */
    private void selectBDRCObjects(String type, List<AbstractBDRC_Object> objects, int[] selections) {

        AbstractBDRC_Object firstSelection = null;
        if ((selections != null) && (selections.length > 0)) {
            firstSelection = objects.get(selections[0]);
        }
        switch (type) {
            case "projects":
                // The cast assumes the projects model holds only BDRC_Project objects. A null cast
                // passes through as null.
                BDRC_Project project = (BDRC_Project)firstSelection;
                handler.getBDRC_State().setSelectedProject(project, handler.getAuthInfo());
                break;

            case "workflows":
                BDRC_Workflow workflow = (BDRC_Workflow)firstSelection;
                handler.getBDRC_State().setSelectedWorkflow(workflow, handler.getAuthInfo());
                break;

            case "folders":
                if (firstSelection != null) {
                    if (firstSelection.isFolder()) {
                        // In adding mode, a folder that isn't loaded yet is first passed to
                        // updateSelectedFolder before its path becomes the selected folder path.
                        if (!firstSelection.isLoaded() && isAdding()) {
                            handler.getBDRC_State().updateSelectedFolder(firstSelection, handler.getAuthInfo());
                        }
                        handler.getBDRC_State().setSelectedFolderPath(firstSelection.getFolderPath());

                    } else {
                        // A file, or a cleared selection in the branch below, goes to
                        // setSelectedFileOrFolder. null is passed straight through when no row is
                        // selected.
                        handler.getBDRC_State().setSelectedFileOrFolder(firstSelection, handler.getAuthInfo());
                    }
                } else {
                    handler.getBDRC_State().setSelectedFileOrFolder(firstSelection, handler.getAuthInfo());
                }
                break;
        }
    }

    /**
     * Extends the breadcrumb and then makes the folder the state's selected file or folder. It is
     * called with a real folder on double-click and after a folder is created. propertyChange
     * calls it with null after a parent selection changes.
     */
    private void selectBDRCFolder(BDRC_Folder folder) {
        breadCrumbPanel.addFolderLink(folder);
        handler.getBDRC_State().setSelectedFileOrFolder(folder, handler.getAuthInfo());
        revalidate();
        repaint();
    }

    /**
     * Builds one of three bottom layouts. In adding mode it shows a "File Name(s)" row with a
     * read-only list and the OK button, plus a "Files Selected" count and Cancel. When saving, or
     * when the dialog state wants a name field, it shows a "File Name" row with glue before OK,
     * plus Cancel and an optional New Folder button. Otherwise it shows OK alone, plus Cancel and
     * an optional New Folder button.
     */
    private JComponent makeBottomButtonsPanel() {
        // Must run first, because the rows below place the buttons, field and count label that it
        // creates.
        makeBottomWidgets();
        Component rigidArea = Box.createHorizontalStrut(5);
        // The 200-pixel label width makes the two row labels line up, with their text
        // right-aligned against the fields.
        Dimension labelDim = new Dimension(200, BDRC_BrowserUtility.fontSize + 4);

        final String FILE_NAME = "File Name: ";
        final String FILE_NAMES = "File Name(s): ";
        JComponent okRow = null;
        JComponent cancelRow = null;
        // The New Folder button appears when saving or when the dialog state asks for it, but only
        // the non-adding layouts place it.
        boolean showNewFolderButton = isSaving() || handler.getDialogState().showNewFolderButton();
        if (isAdding()) {
            JLabel fileName = makeFixedLabel(FILE_NAMES, labelDim);
            okRow = BDRC_BrowserUtility.makeHBox(fileName, rigidArea, fileNamesField, rigidArea, okButton,
                                                 Box.createHorizontalStrut(10));
            JLabel fcsFilesSelected = makeFixedLabel("Files Selected:", labelDim);
            fcsFilesSelected.setFont(BDRC_BrowserUtility.italicTextFont);
            cancelRow = BDRC_BrowserUtility.makeHBox(fcsFilesSelected, Box.createHorizontalStrut(10), fileCountLabel,
                                                     Box.createHorizontalGlue(), cancelButton, Box.createHorizontalStrut(10));

        } else if (isSaving() || handler.getDialogState().showFileNameInputField()) {
            JLabel fileName = makeFixedLabel(FILE_NAME, labelDim);
            okRow = BDRC_BrowserUtility.makeHBox(fileName, rigidArea, fileNamesField, Box.createHorizontalGlue(), okButton,
                                                 Box.createHorizontalStrut(10));
            if (showNewFolderButton) {
                cancelRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), newFolderButton, Box.createHorizontalGlue(),
                                                         cancelButton, Box.createHorizontalStrut(10));
            } else {
                cancelRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), cancelButton, Box.createHorizontalStrut(10));
            }

        } else {
            okRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), okButton, Box.createHorizontalStrut(10));
            if (showNewFolderButton) {
                cancelRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), newFolderButton, Box.createHorizontalGlue(),
                                                         cancelButton, Box.createHorizontalStrut(10));
            } else {
                cancelRow = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), cancelButton, Box.createHorizontalStrut(10));
            }
        }
        return BDRC_BrowserUtility.makeVBox(okRow, Box.createVerticalStrut(2), cancelRow);
    }

    /**
     * Right-aligns the text inside a fixed size, so labels of different lengths end flush against
     * the widget beside them.
     */
    private JLabel makeFixedLabel(String txt, Dimension labelDim) {
        JLabel label = new JLabel(txt, SwingConstants.RIGHT);
        label.setFont(BDRC_BrowserUtility.textFont);
        BDRC_BrowserUtility.setSizes(label, labelDim);
        return label;
    }

    /**
     * Creates the bottom buttons, the count label and the file-name field. The OK text is picked
     * in this priority order: opening, then saving or a forced save button, then adding, otherwise
     * "Select". OK and New Folder start disabled until adjust enables them.
     */
    private void makeBottomWidgets() {
        BDRC_DialogState dState = handler.getDialogState();
        String okText = "Select";
        if (isOpening()) {
            okText = dState.getOpenButtonText();

        } else if (isSaving() || dState.showSaveButton()) {
            okText = dState.getSaveButtonText();

        } else if (isAdding()) {
            okText = dState.getAddButtonText();
        }
        okButton = BDRC_BrowserUtility.createButtonExtra(okText);
        okButton.addActionListener(this);
        cancelButton = BDRC_BrowserUtility.createButtonExtra(dState.getCancelButtonText());
        cancelButton.addActionListener(this);
        newFolderButton = BDRC_BrowserUtility.createButton("New Folder", new Dimension(130, 30));
        newFolderButton.addActionListener(this);
        okButton.setEnabled(false);
        newFolderButton.setEnabled(false);
        fileCountLabel = new JLabel("0");
        fileCountLabel.setFont(BDRC_BrowserUtility.textFont);

        fileNamesField = new JTextField();
        fileNamesField.setFont(BDRC_BrowserUtility.textFont);
        boolean isSaving = isSaving() || dState.showFileNameInputField();
        // A save-style dialog pre-fills the field with the handler's default file name. Other
        // modes leave it read-only, so in adding mode only adjust writes to it.
        fileNamesField.setEditable(isSaving);
        // Separate validator instances watch keystrokes and focus changes.
        fileNamesField.addKeyListener(new BDRC_TextValidator());
        fileNamesField.addFocusListener(new BDRC_TextValidator());
        if (isSaving) {
            fileNamesField.setText(handler.getDefaultFileName());
        }
        // The field may grow to any width but is held to a height of the font size plus 12.
        Dimension maxFileNamesFieldSize = new Dimension(Integer.MAX_VALUE, BDRC_BrowserUtility.fontSize + 12);
        fileNamesField.setMaximumSize(maxFileNamesFieldSize);
        // The field hasn't been laid out yet, so getSize().width is 0 here. The minimum and
        // preferred widths are therefore 0, and the box layout stretches the field up to its
        // unlimited maximum width.
        Dimension minFileNamesFieldSize = new Dimension(fileNamesField.getSize().width, BDRC_BrowserUtility.fontSize + 12);
        fileNamesField.setMinimumSize(minFileNamesFieldSize);
        fileNamesField.setPreferredSize(minFileNamesFieldSize);
        fileNamesField.setSize(minFileNamesFieldSize);
    }

    /**
     * Pushes the state's current selections back into the widgets: the organization, then the
     * project, then the workflow, then the file, folder or folder path. It does nothing for a
     * Mock_BDRC_State, or when there is no selected or first organization.
     */
    public void updateSelections() {
        BDRC_State bdrcState = handler.getBDRC_State();
        if (bdrcState instanceof Mock_BDRC_State) {
            return;
        }
        checkNetwork();
        // Captured before any selection changes, because an OrganizationSelected event reaching
        // propertyChange ends in selectBDRCFolder(null), which clears the state's selected file or
        // folder.
        AbstractBDRC_Object selectedFileOrFolder = bdrcState.getSelectedFileOrFolder();

        // Organization
        BDRC_Organization org = bdrcState.getSelectedOrganization();
        if (org == null) {
            org = bdrcState.getFirstOrganization();
        }
        if (org == null) {
            return;
        }

        // Taken before the combo box changes, because the combo box listener hands the
        // organization to setSelectedOrganization, which may drop these. The IDs are then used to
        // look the project and workflow up again in the organization.
        BDRC_Project prevProject = bdrcState.getSelectedProject();
        BDRC_Workflow prevWorkflow = bdrcState.getSelectedWorkflow();
        organizationsComboBox.setSelectedItem(org);
        bdrcState.fireOrganizationSelection();
        AbstractBDRC_Object parent = null;
        // Project
        BDRC_Project selectedProject = bdrcState.getSelectedProject();
        // Falls back to finding the previous project by ID in the organization, so an equivalent
        // object reloaded into the organization can still be matched.
        if ((selectedProject == null) && (prevProject != null)) {
            selectedProject = org.findProjectWithId(prevProject.getId());
        }
        // Selecting the row also fires the table's selection listener, which writes the project
        // back to the state and runs adjust. parent is set only when the project is actually
        // present in the table.
        if ((selectedProject != null) && selectProject(selectedProject)) {
            parent = selectedProject;
        }
        // Workflow
        BDRC_Workflow selectedWorkflow = bdrcState.getSelectedWorkflow();
        if ((selectedWorkflow == null) && (prevWorkflow != null)) {
            selectedWorkflow = org.findWorkflowWithId(prevWorkflow.getId());
        }
        // When both a project and a workflow are found, the workflow wins as the parent for the
        // folder path lookup.
        if ((selectedWorkflow != null) && selectWorkflow(selectedWorkflow)) {
            parent = selectedWorkflow;
        }
        // Folder
        if (selectedFileOrFolder != null) {
            bdrcState.setSelectedFileOrFolder(selectedFileOrFolder, handler.getAuthInfo());
            // indexOf relies on the objects' equals, so a selection missing from the refreshed
            // folder list leaves the table without a selected row.
            int index = foldersModel.getObjects().indexOf(selectedFileOrFolder);
            if (index >= 0) {
                fileFoldersTable.setRowSelectionInterval(index, index);
            }

        } else if (!bdrcState.getSelectedFolderPath().isEmpty() && (parent != null)) {
            List<AbstractBDRC_Object> folders =
                    bdrcState.getSubFoldersOnPath(parent, handler.getAuthInfo(), bdrcState.getSelectedFolderPath());
            if (!folders.isEmpty()) {
                bdrcState.fireFolderSelection();
            }
        }
    }

    /**
     * Returns whether the project is a row of the projects model. When it is, the row is selected,
     * which starts the table's selection listener.
     */
    private boolean selectProject(BDRC_Project selectedProject) {
        int index = projectsModel.getObjects().indexOf(selectedProject);
        if (index >= 0) {
            projectsTable.setRowSelectionInterval(index, index);
            return true;
        }
        return false;

    }

    /**
     * Mirrors selectProject for the workflows table, returning false when the workflow isn't
     * listed.
     */
    private boolean selectWorkflow(BDRC_Workflow selectedWorkflow) {
        int index = workflowsModel.getObjects().indexOf(selectedWorkflow);
        if (index >= 0) {
            workflowsTable.setRowSelectionInterval(index, index);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the tables for each selection event the state fires. Copies of the selected
     * organization's projects and workflows are made up front, and are empty lists when no
     * organization is selected. Any exception is printed and swallowed so it doesn't propagate
     * back into the state's event firing.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        BDRC_State bdrcState = handler.getBDRC_State();
        try {
            BDRC_Organization org = bdrcState.getSelectedOrganization();
            AbstractCollection<AbstractBDRC_Object> projects =
                    (org == null) ? new ArrayList<AbstractBDRC_Object>() : new ArrayList<AbstractBDRC_Object>(org.getProjects());
            AbstractCollection<AbstractBDRC_Object> workflows =
                    (org == null) ? new ArrayList<AbstractBDRC_Object>() : new ArrayList<AbstractBDRC_Object>(org.getWorkflows());

            switch (event.getPropertyName()) {
                case "OrganizationSelected": {
                    // Each refresh gets a fresh list, so the model never shares a list with the
                    // organization.
                    projectsModel.refresh(new ArrayList<>(projects));
                    workflowsModel.refresh(new ArrayList<>(workflows));
                    foldersModel.refresh();
                    // Changing the organization, project or workflow also resets the breadcrumb
                    // and file selection through selectBDRCFolder(null).
                    selectBDRCFolder(null);
                    break;
                }

                case "ProjectSelected": {
                    if (bdrcState.getSelectedProject() != null) {
                        // A selected project narrows the workflows and files to that project's
                        // own. Without one, the organization's workflows return and the folders
                        // model is refreshed with no argument.
                        workflowsModel.refresh(new ArrayList<>(bdrcState.getSelectedProject().getWorkflows()));
                        foldersModel.refresh(new ArrayList<>(bdrcState.getSelectedProject().getFilesAndFolders()));

                    } else {
                        workflowsModel.refresh(new ArrayList<>(workflows));
                        foldersModel.refresh();
                    }
                    selectBDRCFolder(null);
                    break;
                }

                case "WorkflowSelected": {
                    if (bdrcState.getSelectedWorkflow() != null) {
                        foldersModel.refresh(new ArrayList<>(bdrcState.getSelectedWorkflow().getFilesAndFolders()));
                        AbstractBDRC_Object parentObj = bdrcState.getSelectedWorkflow().getParent();
                        // The != test compares object identity, not equals. The call below passes
                        // null selections, so firstSelection is null and setSelectedProject
                        // receives null.
                        if (bdrcState.getSelectedProject() != null && parentObj != bdrcState.getSelectedProject()) {
                            // Clears the selected project, if any, when the chosen workflow belongs to a
                            // different parent, so the project and workflow selections never
                            // disagree.
                            selectBDRCObjects("projects", null, null);
                        }

                    } else if (bdrcState.getSelectedProject() != null) {
                        workflowsModel.refresh(new ArrayList<>(bdrcState.getSelectedProject().getWorkflows()));
                        foldersModel.refresh(new ArrayList<>(bdrcState.getSelectedProject().getFilesAndFolders()));
                    } else {
                        foldersModel.refresh();
                    }
                    selectBDRCFolder(null);
                    break;
                }

                case "FolderSelected": {
                    // Nothing happens when the selection was cleared. A folder is added to the
                    // breadcrumb, and the table then lists the selected object's files and
                    // folders.
                    if (bdrcState.getSelectedFileOrFolder() != null) {
                        AbstractBDRC_Object selected = bdrcState.getSelectedFileOrFolder();
                        if (selected.isFolder()) {
                            breadCrumbPanel.addFolderLink((BDRC_Folder)selected);
                        }
                        foldersModel.refresh(new ArrayList<>(selected.getFilesAndFolders()));
                        validate();
                        repaint();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the bottom widgets from the tables' current selections. In adding mode, selected
     * folders are expanded recursively into files. For example, the files a.txt and b.txt build
     * "a.txt, b.txt, ", deleteCharAt removes the last comma, and trim drops the space, leaving
     * "a.txt, b.txt" with a count of 2.
     */
    public void adjust() {
        checkNetwork();

        List<AbstractBDRC_Object> selections = getSelectedFilesOrFolders();
        if (isAdding()) {
            List<AbstractBDRC_Object> files = new ArrayList<AbstractBDRC_Object>();
            for (AbstractBDRC_Object fcsFileSelected : selections) {
                getFiles(fcsFileSelected, files);
            }
            StringBuffer selectedFileNames = new StringBuffer();
            for (AbstractBDRC_Object fcsFileSelected : files) {
                selectedFileNames.append(fcsFileSelected.getName());
                selectedFileNames.append(", ");
            }
            if (selectedFileNames.length() > 0) {
                // length() - 2 is the comma of the last ", " separator. The space left after it is
                // removed by trim below.
                selectedFileNames.deleteCharAt(selectedFileNames.length() - 2); // remove last ", "
            }
            fileNamesField.setText(selectedFileNames.toString().trim());
            int fileCount = files.size();
            fileCountLabel.setText(Integer.toString(fileCount));

        } else if (isSaving() || handler.getDialogState().showNewFolderButton()) {
            // In save-style modes, a new folder needs a project, so New Folder is enabled only
            // while a project row is selected.
            newFolderButton.setEnabled(getSelectedProject() != null);
        }
        // The dialog state makes the final decision on the OK button. In adding mode, the text it
        // receives is the joined file names written just above.
        boolean okEnabled = handler.getDialogState().okEnabled(getSelectedProject(), getSelectedWorkflow(), selections,
                                                               fileNamesField.getText(), handler.getObjectFilter());
        okButton.setEnabled(okEnabled);
    }

    /**
     * Reads the project from the table's selected row, not from the state. It returns null when no
     * row is selected or when the row is past the end of a refreshed model.
     */
    private BDRC_Project getSelectedProject() {
        List<AbstractBDRC_Object> selections = projectsModel.getObjects();
        int index = projectsTable.getSelectedRow();
        if ((index >= 0) && (index < selections.size())) {
            return (BDRC_Project)selections.get(index);
        }
        return null;
    }

    /**
     * Works like getSelectedProject, for the workflows table.
     */
    private BDRC_Workflow getSelectedWorkflow() {
        List<AbstractBDRC_Object> selections = workflowsModel.getObjects();
        int index = workflowsTable.getSelectedRow();
        if ((index >= 0) && (index < selections.size())) {
            return (BDRC_Workflow)selections.get(index);
        }
        return null;
    }

    /**
     * Collects the selected rows in ascending order. Any index beyond the model's current size is
     * skipped, so a stale selection can shorten the result but never throw.
     */
    private List<AbstractBDRC_Object> getSelectedFilesOrFolders() {
        List<AbstractBDRC_Object> selections = foldersModel.getObjects();
        int[] indices = fileFoldersTable.getSelectedRows();
        List<AbstractBDRC_Object> result = new ArrayList<AbstractBDRC_Object>();
        for (int index : indices) {
            if (index < selections.size()) {
                result.add(selections.get(index));
            }
        }
        return result;
    }

    /**
     * Walks depth-first in model order. A file is kept if the folders model's object filter
     * accepts it, or, when there is no filter, if the dialog state can select it. A folder
     * recurses into all its files and folders. Objects that are neither are ignored.
     */
    private void getFiles(AbstractBDRC_Object obj, List<AbstractBDRC_Object> files) {
        if (obj.isFile()) {
            if (foldersModel.getObjectFilter() != null) {
                if (foldersModel.getObjectFilter().accept(obj)) {
                    files.add(obj);
                }

            } else if (handler.getDialogState().canSelect(obj)) {
                files.add(obj);
            }

        } else if (obj.isFolder()) {
            for (AbstractBDRC_Object o : obj.getAllFilesAndFolders()) {
                getFiles(o, files);
            }
        }
    }

    /**
     * Cancel goes straight to doCancel. OK is dispatched by mode in this priority order: adding
     * sends the expanded file list, opening sends the first selection or null, save-style modes
     * call doSave, and anything else sends the raw selections.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == cancelButton) {
            handler.doCancel();

        } else if (evt.getSource() == okButton) {
            List<AbstractBDRC_Object> selections = getSelectedFilesOrFolders();
            if (isAdding()) {
                List<AbstractBDRC_Object> files = new ArrayList<AbstractBDRC_Object>();
                for (AbstractBDRC_Object fcsFileSelected : selections) {
                    getFiles(fcsFileSelected, files);
                }
                handler.doAdd(files);

            } else if (isOpening()) {
                // only the first selection is opened
                if (!selections.isEmpty()) {
                    handler.doOpen(selections.get(0));
                } else {
                    handler.doOpen(null);
                }

            } else if (isSaving() || handler.getDialogState().showSaveButton()) {
                // The save target is the first selected row if it is a folder, else the last
                // breadcrumb folder, else the selected workflow, else the selected project. That
                // project is null when no project row is selected.
                if (!selections.isEmpty() && selections.get(0).isFolder()) {
                    handler.doSave(selections.get(0), fileNamesField.getText());
                } else if (breadCrumbPanel.getLastFolder() != null) {
                    handler.doSave(breadCrumbPanel.getLastFolder(), fileNamesField.getText());
                } else {
                    BDRC_Workflow workflow = getSelectedWorkflow();
                    if (workflow != null) {
                        handler.doSave(workflow, fileNamesField.getText());
                    } else {
                        handler.doSave(getSelectedProject(), fileNamesField.getText());
                    }
                }

            } else {
                handler.doSelection(selections);
            }

        } else if (evt.getSource() == newFolderButton) {
            showNewFolderDialog();
        }
    }

    // ----- New BDRC Folder dialog methods
    private JDialog newFolderDialog = null;
    /**
     * These sizes are used both to size the dialog and to center it.
     */
    private static final int DIALOG_WIDTH = 400;
    private static final int DIALOG_HEIGHT = 150;

    /**
     * Creates the modal New Folder dialog and stores it in newFolderDialog so closeDialog can
     * reach it. Over an 800-pixel-wide frame at x=100, the dialog's x is 100 + 400 - 200 = 300.
     * With no frame, the location is left unset.
     */
    private Component createDialogWindow(JFrame frame, JPanel dialogPanel) {
        newFolderDialog = new JDialog(frame, "Create New Folder");
        // Center the new folder dialog over the frame
        if (frame != null) {
            int x = frame.getX() + frame.getWidth() / 2 - DIALOG_WIDTH / 2;
            int y = frame.getY() + frame.getHeight() / 2 - DIALOG_HEIGHT / 2;
            newFolderDialog.setLocation(x, y);
        }
        newFolderDialog.setModal(true);
        newFolderDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        newFolderDialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        newFolderDialog.setResizable(false);
        JPanel dialogContentPane = (JPanel)newFolderDialog.getContentPane();
        dialogContentPane.setLayout(new BoxLayout(dialogContentPane, BoxLayout.Y_AXIS));
        dialogContentPane.add(dialogPanel);
        return newFolderDialog;
    }

    /**
     * Hides and disposes the most recent dialog. It does nothing if no dialog has been created
     * yet.
     */
    private void closeDialog() {
        if (newFolderDialog != null) {
            newFolderDialog.setVisible(false);
            newFolderDialog.dispose();
        }
    }

    /**
     * Builds the New Folder dialog. The name field starts as "myNewFolder", and the confirm button
     * reads "Create" or "Save" depending on useGenericButtons. The label is 100 pixels wide, the
     * field 270, and both are 30 high. Because the dialog is modal, setVisible(true) blocks until
     * one of its buttons closes it.
     */
    private void showNewFolderDialog() {

        newFolderNameField = new JTextField("myNewFolder");
        newFolderNameField.setFocusable(true);

        // Add buttons
        Dimension dim = new Dimension(80, 30);
        String buttonText = BDRC_BrowserUtility.useGenericButtons ? "Create" : "Save";

        JButton folderSaveButton = BDRC_BrowserUtility.createButtonExtra(buttonText);
        folderSaveButton.setToolTipText("Create a new subfolder from the selection");
        folderSaveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The folder is created before the dialog closes, and the panel then opens it
                // through selectBDRCFolder, which adds it to the breadcrumb and selects it in the
                // state.
                BDRC_Folder newFolder = createNewFolder(newFolderNameField.getText());
                closeDialog();
                selectBDRCFolder(newFolder);
            }
        });

        JButton folderCancelButton = BDRC_BrowserUtility.createButtonExtra("Cancel");
        folderCancelButton.setToolTipText("Close the dialog");
        folderCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                closeDialog();
            }
        });

        JComponent saveCancelButtonBox = BDRC_BrowserUtility.makeHBox(Box.createHorizontalGlue(), folderSaveButton,
                                                                      Box.createHorizontalStrut(10), folderCancelButton,
                                                                      Box.createHorizontalStrut(10));

        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));

        JLabel newFolderNameLabel = new JLabel("Folder name: ");
        JComponent hbox =
                BDRC_BrowserUtility.makeHBox(Box.createHorizontalStrut(10), newFolderNameLabel, newFolderNameField);
        JComponent nameLabelAndFolderNameFieldBox = BDRC_BrowserUtility.makeVBox(hbox, Box.createVerticalGlue());

        dialogPanel.add(Box.createVerticalStrut(10));
        dialogPanel.add(nameLabelAndFolderNameFieldBox);
        dialogPanel.add(saveCancelButtonBox);

        dim = new Dimension(100, dim.height);
        BDRC_BrowserUtility.setSizes(newFolderNameLabel, dim);
        dim = new Dimension(270, dim.height);
        BDRC_BrowserUtility.setSizes(newFolderNameField, dim);
        JFrame frame = BDRC_BrowserUtility.findFrame(this);
        Component dialog = createDialogWindow(frame, dialogPanel);
        dialog.setVisible(true);
    }

    // Creates the folder in the last breadcrumb folder, or else in the selected project
    private BDRC_Folder createNewFolder(String newFolderName) {
        // With no breadcrumb folder and no selected project, parent is still null when it is
        // passed to createNewFolder.
        AbstractBDRC_Object parent = breadCrumbPanel.getLastFolder();
        if (parent == null) {
            parent = handler.getBDRC_State().getSelectedProject();
        }
        return handler.getBDRC_State().createNewFolder(newFolderName, parent);
    }

    // --- dialog state method shortcuts
    protected boolean isAdding() {
        return handler.getDialogState().isAdding();
    }

    protected boolean isSaving() {
        return handler.getDialogState().isSaving();
    }

    protected boolean isOpening() {
        return handler.getDialogState().isOpening();
    }

    protected boolean isBrowsing() {
        return handler.getDialogState().isBrowsing();
    }
}
