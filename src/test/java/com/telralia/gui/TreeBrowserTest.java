/*
 * Drives the tree browser's JTree, whose rows grow as nodes are expanded, and checks the info pane
 * as well as downloads into and uploads from a temporary folder. Helpers read the visible rows by
 * the last component of each path, expand a row and wait for new rows, and answer the file chooser
 * a button opens by setting a file and approving it. One test runs in mock mode without signing
 * in, where the download ends in a message; the other signs in, downloads a file and uploads one.
 */
package com.telralia.gui;

import static com.telralia.gui.GuiTestSupport.button;
import static com.telralia.gui.GuiTestSupport.find;
import static com.telralia.gui.GuiTestSupport.onEdt;
import static com.telralia.gui.GuiTestSupport.waitFor;
import static com.telralia.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.StandInTestBase;
import com.telralia.gui.tree.BDRC_TreeBrowser;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeBrowserTest extends StandInTestBase {

	/**
	 * A fresh JUnit directory for each test, used both as the download target and as the source of
	 * the uploaded file.
	 */
	@TempDir
	Path dir;

	/**
	 * Only rows currently visible count, so children of collapsed nodes are left out. Each row is
	 * named by its node's toString.
	 */
	private static List<String> rows(JTree tree) {
		return onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < tree.getRowCount(); i++) {
				names.add(tree.getPathForRow(i).getLastPathComponent().toString());
			}
			return names;
		});
	}

	/** Selects and expands the row with the given name, as a click and a click on its handle do. */
	private static void open(JTree tree, String name) throws Exception {
		// The row count is read before expanding, so the wait ends as soon as at least one row has
		// been added. A node that gains no rows makes open wait the full polling time and then
		// carry on.
		int row = rows(tree).indexOf(name);
		int before = tree.getRowCount();
		onEdt(() -> {
			tree.setSelectionRow(row);
			tree.expandRow(row);
			return null;
		});
		waitFor(() -> tree.getRowCount() > before);
	}

	private static void selectRow(JTree tree, String name) {
		int row = rows(tree).indexOf(name);
		onEdt(() -> {
			tree.setSelectionRow(row);
			return null;
		});
	}

	/** Clicks the button and picks the file in the chooser it opens. */
	private static void choose(BDRC_TreeBrowser browser, String buttonText, String title, File file) throws Exception {
		// The click goes through invokeLater so the test thread is free to look for the chooser
		// dialog while the click is still being handled.
		SwingUtilities.invokeLater(() -> button(browser, buttonText).doClick());
		Container chooserDialog = (Container) window(title);
		onEdt(() -> {
			JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	/** The path to the first file under the given path, loading nodes as the tree does. */
	private static TreePath firstFile(TreeModel model, TreePath path) {
		Object node = path.getLastPathComponent();
		if (model.isLeaf(node)) {
			return path;
		}
		for (int i = 0; i < model.getChildCount(node); i++) {
			TreePath found = firstFile(model, path.pathByAddingChild(model.getChild(node, i)));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void mockModeAnswersADownloadItCannotMake() throws Exception {
		// Null auth info with mock set to true, so the tree is built without any sign-in.
		BDRC_TreeBrowser browser = onEdt(() -> new BDRC_TreeBrowser(null, true));
		JTree tree = find(browser, JTree.class, t -> true);
		// The search runs on the event thread because it walks the tree model.
		TreePath file = onEdt(() -> firstFile(tree.getModel(), new TreePath(tree.getModel().getRoot())));
		onEdt(() -> {
			tree.setSelectionPath(file);
			return null;
		});
		choose(browser, "Download", "Choose download folder", dir.toFile());
		// the made-up file is not on the service: the window says so instead of "... downloaded"
		Callable<Boolean> told = () -> !GuiTestSupport.findAll(browser, JLabel.class, l -> "Presigned URL was empty".equals(l.getText())).isEmpty();
		// The condition is checked again afterwards because waitFor returns without failing when
		// time runs out.
		waitFor(told);
		assertTrue(onEdt(told));
		// The local name tried is the leaf's toString, so this asserts that no file of that name
		// appeared in the temporary folder.
		assertFalse(new File(dir.toFile(), file.getLastPathComponent().toString()).exists());
		onEdt(() -> {
			browser.dispose();
			return null;
		});
	}

	@Test
	void showsTheTreeAndInfoDownloadsAndUploads() throws Exception {
		BDRC_TreeBrowser browser = onEdt(() -> new BDRC_TreeBrowser(GuiTestSupport.signedIn(), false));
		JTree tree = find(browser, JTree.class, t -> true);
		// Before anything is expanded, only the root and the two organizations are visible.
		// Expanding the first organization inserts its two projects and its workflow above the
		// second organization and puts the organization's name into the info pane.
		assertEquals(List.of("BDRC", "Northwind Lab", "Southside Core"), rows(tree));

		open(tree, "Northwind Lab");
		assertEquals(List.of("BDRC", "Northwind Lab", "Alpha Study", "Beta Imaging", "Lab Intake", "Southside Core"), rows(tree));
		assertTrue(find(browser, JTextPane.class, p -> true).getText().contains("Northwind Lab"));
		// These steps must run in this order, since each open waits for new rows: Project Files
		// appears only once the project is open, and Plates only once Project Files is.
		open(tree, "Alpha Study");
		open(tree, "Project Files");
		open(tree, "Plates");
		assertTrue(rows(tree).containsAll(List.of("Alpha Staining", "plate1.fcs", "readme.txt")), rows(tree).toString());

		// plate2.fcs is visible because Plates was the last node expanded.
		selectRow(tree, "plate2.fcs");
		choose(browser, "Download", "Choose download folder", dir.toFile());
		// The same label later reports the upload, so the reference is kept and polled for its new
		// text.
		waitFor(() -> !GuiTestSupport.findAll(browser, JLabel.class, l -> "plate2.fcs downloaded".equals(l.getText())).isEmpty());
		JLabel message = find(browser, JLabel.class, l -> "plate2.fcs downloaded".equals(l.getText()));
		assertEquals("plate2.fcs downloaded", message.getText());
		// The file written into the chosen folder holds the content served for plate2.fcs.
		assertEquals("FCS3.1 plate two\n", Files.readString(dir.resolve("plate2.fcs")));

		Path local = Files.writeString(dir.resolve("gate.wsp"), "<gates/>");
		// Plates is selected before Upload is pressed; the kept label then names the uploaded
		// file.
		selectRow(tree, "Plates");
		choose(browser, "Upload", "Choose file to upload", local.toFile());
		waitFor(() -> "gate.wsp uploaded".equals(message.getText()));
		assertEquals("gate.wsp uploaded", message.getText());
		onEdt(() -> {
			browser.dispose();
			return null;
		});
	}
}
