/*
 * A tree node that wraps one cloud model object and loads its children lazily the first time its
 * child count is asked for. A fetch selects the object in the API's shared BDRC_State, which loads
 * its contents, and then adds a child node for each project, workflow, folder or file found. The
 * fetch runs either on the calling thread or on a new background thread, which notifies the panel
 * through childrenFetched once all nodes are added. A node with no object is the root; it keeps
 * its children in a separate list that is filled through addChild. Projects get an extra "Project
 * Files" holder node, and their folders and files go under it.
 */
package com.telralia.gui.tree;

import com.telralia.BDRC_API;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_FileFolderHolder;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.json.JSONException;
import org.json.JSONObject;

public class BDRC_TreeNode extends DefaultMutableTreeNode {

    /**
     * Null marks the root node.
     */
    private AbstractBDRC_Object bdrcObj;
    /**
     * Set once and never cleared in this class, so each node fetches at most once.
     */
    private boolean childrenFetched = false;
    private volatile boolean fetchingInThread = false; // children being added off the event thread
    private BDRC_TreePanel parent;
    private BDRC_API api;
    /**
     * Used only by the root. getChildCount and getChildAt read this list instead of the inherited
     * children.
     */
    private List<BDRC_TreeNode> bdrcChildren = new ArrayList<>();

    public BDRC_TreeNode(AbstractBDRC_Object obj, BDRC_TreePanel panel) {
        bdrcObj = obj;
        parent = panel;
        // The API is taken from the panel once, at construction.
        api = parent.getAPI();
    }

    @Override
    public boolean isLeaf() {
        // A node is a leaf only when its type string is "file". The root is never a leaf.
        return bdrcObj == null ? false : "file".equals(bdrcObj.getType());
    }

    public AbstractBDRC_Object getBDRCObject() {
        return bdrcObj;
    }

    @Override
    public boolean getAllowsChildren() {
        return !isLeaf();
    }

    public boolean isFetched() {
        return childrenFetched;
    }

    /**
     * Calling this triggers the fetch, and the fetch is synchronous, so a tree query can block the
     * caller on network requests. The count returned comes from the nodes added.
     */
    @Override
    public int getChildCount() {
        if (bdrcObj == null) {
            return bdrcChildren.size();
        }
        if (bdrcObj.isFile()) {
            return 0;
        }
        // The first call fetches synchronously, unless fetchChildren(true) has already started a
        // background fetch for this node.
        fetchChildren(false);
        if (fetchingInThread && SwingUtilities.isEventDispatchThread()) {
            return 0; // the tree sees the children once childrenFetched tells it
        }
        // Counts the children inherited from DefaultMutableTreeNode, which the fetch has just
        // added.
        return super.getChildCount();
    }

    /**
     * Runs at most once per node: childrenFetched is set before the work starts, so a failed fetch
     * is not retried and concurrent callers return at once. With inThread true the children are
     * added from a background thread, and the tree sees none until all are added.
     */
    public void fetchChildren(boolean inThread) {
        if (childrenFetched) {
            return;
        }
        if (bdrcObj != null && !bdrcObj.isFile()) {
            System.out.println("Fetching " + bdrcObj.getName());
        }
        childrenFetched = true;
        if (bdrcObj == null) {
            return;
        }

        // The node is captured here so that code inside the Runnable adds children to this node
        // and not to the Runnable.
        BDRC_TreeNode thisNode = this;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // The organization is selected and its groups are requested, and then the
                    // stored copy is read back from the state. That copy may be a different
                    // instance, and the children are built from it.
                    if (bdrcObj.isOrganization()) {
                        BDRC_Organization org = (BDRC_Organization) bdrcObj;
                        // select the organization and request its groups
                        api.getBDRC_State().setSelectedOrganization(org, api.getCloudAuthInfo());
                        api.getBDRC_State().submitOrganizationsGroupsRequest(api, org.getId());
                        // find modified copy and do UI work on it
                        BDRC_Organization storedOrg = api.getBDRC_State().findOrganization(bdrcObj.getId());
                        if (storedOrg != org) {
                            System.out.println("Orgs not same");
                        }
                        fetchOrganizationChildren(storedOrg);
                    } else if (bdrcObj.isProject()) {
                        BDRC_Project proj = (BDRC_Project) bdrcObj;
                        // If the project's organization is not the selected one, it is selected
                        // first, and the organization's own copy of the project with the same id
                        // is used when there is one.
                        BDRC_Organization org = bdrcObj.findParentOrganization();
                        // find modified copies
                        if (org != api.getBDRC_State().getSelectedOrganization()) {
                            api.getBDRC_State().setSelectedOrganization(org);
                            // get latest copies
                            BDRC_Project latestProj = org.findProjectWithId(proj.getId());
                            if (latestProj != null && proj != latestProj) {
                                proj = latestProj;
                            }
                        }
                        api.getBDRC_State().setSelectedProject(proj, api.getCloudAuthInfo());
                        fetchFoldersAndFilesChildren(proj);
                        // Workflows are added after the "Project Files" holder, so a project's
                        // children read: the holder first, then one node per workflow.
                        for (BDRC_Workflow wf : proj.getWorkflows()) {
                            thisNode.add(new BDRC_TreeNode(wf, parent));
                        }
                    } else if (bdrcObj.isWorkflow()) {
                        BDRC_Workflow wflow = (BDRC_Workflow) bdrcObj;
                        api.getBDRC_State().setSelectedWorkflow(wflow, api.getCloudAuthInfo());
                        fetchFoldersAndFilesChildren(wflow);
                    } else if (bdrcObj.isFolder()) {
                        BDRC_Folder folder = (BDRC_Folder) bdrcObj;
                        api.getBDRC_State().setSelectedFileOrFolder(folder, api.getCloudAuthInfo());
                        fetchFoldersAndFilesChildren(folder);
                    } else if (bdrcObj.isFile()) {
                        api.getBDRC_State().setSelectedFileOrFolder(bdrcObj, api.getCloudAuthInfo());
                    }
                } finally {
                    if (!bdrcObj.isFile()) {
                        parent.updateMessage(bdrcObj.getName() + " fetched");
                    }
                    if (inThread) {
                        // The flag is cleared before the callback, so a getChildCount made in
                        // response returns the real count instead of 0.
                        fetchingInThread = false;
                        parent.childrenFetched(thisNode);
                    }
                }
            }
        };
        if (!bdrcObj.isFile()) {
            parent.updateMessage("Fetching " + bdrcObj.getName());
        }
        if (!inThread) {
            task.run();
        } else {
            // The flag is set before the thread starts, so a getChildCount on the event thread
            // returns 0 while children are still being added.
            fetchingInThread = true;
            Thread thread = new Thread(task, "Fetching " + bdrcObj.getName());
            thread.start();
        }
    }

    /**
     * Children are added in this order: projects, then workflows, then the organization's folders
     * and files.
     */
    private void fetchOrganizationChildren(BDRC_Organization org) {
        for (BDRC_Project obj : org.getProjects()) {
            add(new BDRC_TreeNode(obj, parent));
        }
        for (BDRC_Workflow obj : org.getWorkflows()) {
            add(new BDRC_TreeNode(obj, parent));
        }
        fetchFoldersAndFilesChildren(org);
    }

    private void fetchFoldersAndFilesChildren(AbstractBDRC_Object obj) {
        BDRC_TreeNode parentNode = this;
        // The holder is built from the project's JSON with the type changed to "projectFiles" and
        // the name to "Project Files". If the JSON update fails, the holder keeps the project's
        // own values.
        if (bdrcObj.isProject()) {
            // need holder for files in project but not in a folder
            JSONObject json = obj.toJSON();
            try {
                json.put("type", "projectFiles");
                json.put("name", "Project Files");
            } catch (JSONException ex) {
                // ignored
            }
            BDRC_FileFolderHolder holder = new BDRC_FileFolderHolder(json,
                    obj.getGroupId(),
                    obj.getOrganizationId());
            // For projects, folders and files are attached under the holder; for other objects
            // they go directly under this node.
            parentNode = new BDRC_TreeNode(holder, parent);
            // add Project Files as child
            add(parentNode);
        }
        // add folders as children
        for (BDRC_Folder o : obj.getFolders()) {
            parentNode.add(new BDRC_TreeNode(o, parent));
        }
        // add files as children when files are shown
        if (parent.showFiles()) {
            for (BDRC_File o : obj.getFiles()) {
                parentNode.add(new BDRC_TreeNode(o, parent));
            }
        }
    }

    @Override
    public String toString() {
        if (bdrcObj == null) {
            return "BDRC";
        }
        return bdrcObj.getName();
    }

    @Override
    public TreeNode getChildAt(int index) {
        if (bdrcObj == null) {
            return bdrcChildren.get(index);
        }
        return super.getChildAt(index);
    }

    /**
     * Adds a child to the root's separate list and sets the child's parent link, so walking up the
     * path from a child still reaches the root.
     */
    public void addChild(BDRC_TreeNode node) {
        bdrcChildren.add(node);
        node.setParent(this);
    }
}
