package com.telralia.gui.tree;

import com.telralia.BDRC_API;
import com.telralia.BDRC_State;
import com.telralia.model.BDRC_Organization;

import java.util.AbstractCollection;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("serial")
/**
 * The tree panel for the BDRC Tree Browser. Displays the {@link BDRC_Organization} nodes
 * and contained objects as a tree view.
 *
 */
public class BDRC_TreePanel extends JPanel implements TreeSelectionListener {
	private JTree bdrcTree;
	private BDRC_TreeBrowserInterface browser;
	private boolean showFiles = true;

	public BDRC_TreePanel(BDRC_TreeBrowserInterface b, boolean show) {
		browser = b;
		showFiles = show;
		initComponents();
	}
	
	private void initComponents() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		bdrcTree = new JTree();
		bdrcTree.addTreeSelectionListener(this); // handle selections
		bdrcTree.setExpandsSelectedPaths(true);
		bdrcTree.setCellRenderer(new BDRC_TreeNodeRenderer());
		bdrcTree.setRowHeight(34);
		((DefaultTreeModel) bdrcTree.getModel()).setAsksAllowsChildren(true);
		// valueChanged loops over all selected paths, but single selection means only one node
		// ever reaches it.
		bdrcTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(bdrcTree);
		add(scrollPane);
	}
	
	/**
	 * Fetches the Organizations and places them as nodes in the tree.
	 * 
	 */
	public void refreshTree() {
		// A new root replaces the old tree, so every node is rebuilt and fetched again.
		BDRC_TreeNode root = new BDRC_TreeNode(null, this);
		// The selection is cleared before fetching so the state holds no object from the previous
		// tree.
		getBDRC_State().clearSelection();
		getBDRC_State().fetchUserOrganizations(browser.getAPI().getCloudAuthInfo());
		AbstractCollection<BDRC_Organization> orgs = getBDRC_State().getOrganizations();
        for (BDRC_Organization org: orgs) {
        	BDRC_TreeNode node = new BDRC_TreeNode(org, this);
        	root.addChild(node);
        }
        TreeModel model = bdrcTree.getModel();
        if (model instanceof DefaultTreeModel) {
        	DefaultTreeModel mdl = (DefaultTreeModel) model;
        	mdl.setRoot(root);
        	// Runs only for a DefaultTreeModel; any other model type leaves the tree unchanged.
        	bdrcTree.invalidate();
    		bdrcTree.repaint();
        }
	}
	
	/**
	 * Update the top GUI if the user selects a node in the tree. If this node requires additional
	 * API calls to fetch child nodes, or file metadata, these are fetched in a separate thread.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent event) {
	    JTree treeSource = (JTree) event.getSource();
	    TreePath[] paths = treeSource.getSelectionPaths();
	    // A null path array means the selection was cleared, so the browser is told nothing is
	    // selected.
	    if (paths == null) {
	    	browser.updateCurrentSelection(null);
	    	return;
	    }
	    for (TreePath treePath : paths) {
		    Object[] objs = treePath.getPath();
		    if (objs.length == 0)
		    	continue;
		    Object obj = objs[objs.length-1];
		    if (obj instanceof BDRC_TreeNode) {
		    	final BDRC_TreeNode node = (BDRC_TreeNode) objs[objs.length-1];
		    	// Unfetched nodes load their children on a new thread so the Swing event thread is
		    	// not blocked. Files show no "Fetching" message.
		    	if (node.getBDRCObject() != null && !node.isFetched()) {
					Runnable task = new Runnable() {
						public void run() {
							try {
								if (!node.getBDRCObject().isFile())
									browser.updateMessage("Fetching " + node.getBDRCObject().getName());
								node.fetchChildren(true);
							} finally {
								browser.updateMessage("");
							}
						}
					};
					new Thread(task, "Fetching " + node.getBDRCObject().getName()).start();
		    	} else
		    		browser.updateMessage("");
		    	// The selection is reported at once, before any background fetch ends, so the
		    	// browser may first see an object whose children are still empty.
		    	browser.updateCurrentSelection(node.getBDRCObject());
		    }
	    }
	}
	
	/**
	 * Tells the tree that a node's children have been fetched, so that they show when the node
	 * was expanded (or selected) before the fetch ended.
	 */
	public void childrenFetched(final BDRC_TreeNode node) {
		SwingUtilities.invokeLater(() -> ((DefaultTreeModel) bdrcTree.getModel()).nodeStructureChanged(node));
	}

	public BDRC_API getAPI() {
		return browser.getAPI();
	}

	public void updateMessage(String s) {
		browser.updateMessage(s);
	}

	public boolean showFiles() {
		return showFiles;
	}

	public BDRC_State getBDRC_State() {
		return browser.getAPI().getBDRC_State();
	}
}
