/*
 * Draws each tree node as its label plus an icon chosen by the kind of model object the node
 * holds, in a 20-point sans-serif font. getTreeCellRendererComponent lets the default renderer set
 * the text and selection colours first, then replaces the icon. The static getters load each icon
 * from the classpath on first use and cache it in a static field shared by all renderers.
 */
package com.telralia.gui.tree;

import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.model.AbstractBDRC_Object;

import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of the {@link BDRC_TreePanel}.
 *
 */
public class BDRC_TreeNodeRenderer extends DefaultTreeCellRenderer {
	private static Icon OrganizationIcon = null;
	private static Icon ProjectIcon = null;
	private static Icon WorkflowIcon = null;
	private static Icon FolderIcon = null;
	private static Icon FileIcon = null;
	private static Icon FileWspIcon = null;
	private static String IconSpecifier = "X";
	
	public BDRC_TreeNodeRenderer() {
		setFont(new Font("SansSerif", Font.PLAIN, 20));
    }

    /**
     * The first matching test wins. An object that matches none of the tests, or any value that is
     * not a BDRC_TreeNode, keeps the default leaf or folder icon that the superclass call set.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (!(value instanceof BDRC_TreeNode))
        	return this;
        BDRC_TreeNode node = (BDRC_TreeNode) value;
        AbstractBDRC_Object obj = node.getBDRCObject();
        // A node with no object gets the application icon, such as the root that
        // BDRC_TreePanel.refreshTree builds with null.
        if (obj == null)
        	this.setIcon(BDRC_BrowserUtility.getBDRCIcon());
        else if (obj.isOrganization()) {
        	this.setIcon(getOrganizationIcon());
        }
        else if (obj.isProject() || "projectFiles".equals(obj.getType())) {
        	this.setIcon(getProjectIcon());
        }
        else if (obj.isWorkflow()) {
        	this.setIcon(getWorkflowIcon());
        }
        else if (obj.isFolder()) {
        	this.setIcon(getFolderIcon());
        }
        else if (obj.isFile()) {
        	// The suffix test is case-sensitive, so "run.wsp" and "run.wspt" get the special file
        	// icon while "RUN.WSP" gets the plain one.
        	if (obj.getName().endsWith(".wsp") || obj.getName().endsWith(".wspt") || obj.getName().endsWith(".acs"))
            	this.setIcon(getFileWspIcon());
        	else
        		this.setIcon(getFileIcon());
        }
        return this;
    }
    
	/**
	 * Loads lazily and caches the icon in the static field. When the resource is missing, the
	 * getter returns null, setIcon then shows no icon, and the next call tries the lookup again.
	 */
	public static Icon getOrganizationIcon() {
		if (OrganizationIcon == null) {
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/organization.png");
			if (url != null) {
				OrganizationIcon = new ImageIcon(url);
			}
		}
		return OrganizationIcon;
	}
	
	public static Icon getProjectIcon() {
		if (ProjectIcon == null) {
			// IconSpecifier is put in before the extension, so with "X" this looks up
			// "images/projectX.png". The workflow and folder icons use the same suffix, but the
			// two file icons have fixed names.
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/project"+ IconSpecifier + ".png");
			if (url != null) {
				ProjectIcon = new ImageIcon(url);
			}
		}
		return ProjectIcon;
	}

	public static Icon getWorkflowIcon() {
		if (WorkflowIcon == null) {
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/workflow"+ IconSpecifier + ".png");
			if (url != null) {
				WorkflowIcon = new ImageIcon(url);
			}
		}
		return WorkflowIcon;
	}

	public static Icon getFolderIcon() {
		if (FolderIcon == null) {
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/folder"+ IconSpecifier + ".png");
			if (url != null) {
				FolderIcon = new ImageIcon(url);
			}
		}
		return FolderIcon;
	}
	
	public static Icon getFileIcon() {
		if (FileIcon == null) {
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/fileX.png");
			if (url != null) {
				FileIcon = new ImageIcon(url);
			}
		}
		return FileIcon;
	}
	
	public static Icon getFileWspIcon() {
		if (FileWspIcon == null) {
			URL url = BDRC_TreeNodeRenderer.class.getClassLoader().getResource("images/fileWsp.png");
			if (url != null) {
				FileWspIcon = new ImageIcon(url);
			}
		}
		return FileWspIcon;
	}
}
