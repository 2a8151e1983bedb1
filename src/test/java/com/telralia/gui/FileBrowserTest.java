/*
 * Drives the file-browser frame on the event thread, in add mode and in save mode. The tests pick
 * rows in the Project, Workflow and Files tables by the names they show, double-click into
 * folders, filter with the search field and press Add or Save. They then compare the rows shown
 * and the text captured from standard output. Each test stores its frame in the browser field, and
 * the method run after each test disposes of it.
 */
package com.telralia.gui;

import static com.telralia.gui.GuiTestSupport.button;
import static com.telralia.gui.GuiTestSupport.find;
import static com.telralia.gui.GuiTestSupport.onEdt;
import static com.telralia.gui.GuiTestSupport.rows;
import static com.telralia.gui.GuiTestSupport.select;
import static com.telralia.gui.GuiTestSupport.table;
import static com.telralia.gui.GuiTestSupport.waitFor;
import static com.telralia.gui.GuiTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telralia.BDRC_DialogState;
import com.telralia.StandInTestBase;
import com.telralia.gui.browser.BDRC_FolderBreadCrumbPanel;
import com.telralia.gui.browser.BDRC_SearchField;
import com.telralia.gui.frame.BDRC_FileBrowser;
import com.telralia.model.BDRC_Folder;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FileBrowserTest extends StandInTestBase {

	/**
	 * Set by each test through open; the AfterEach method disposes of it on the event thread.
	 */
	private BDRC_FileBrowser browser;

	@AfterEach
	void close() {
		onEdt(() -> {
			browser.dispose();
			return null;
		});
	}

	/** The frame as its main builds it, but OK and Cancel do not end the test's process. */
	private BDRC_FileBrowser open(BDRC_BrowserAuthInfo authInfo, BDRC_DialogState dState, boolean mock) {
		// The frame is built and made visible inside one event-thread call, so the test thread
		// gets it back only after setVisible has returned. The dialog state's own canSelect method
		// is handed to the frame as its predicate.
		return onEdt(() -> {
			BDRC_FileBrowser frame = new BDRC_FileBrowser(authInfo, dState, dState::canSelect, mock) {
				// The empty override keeps the frame's own cancel behaviour from running during a
				// test.
				@Override
				public void doCancel() {
				}
			};
			frame.setVisible(true);
			return frame;
		});
	}

	private void doubleClick(JTable files, String name) {
		select(files, name);
		onEdt(() -> {
			// A synthetic MOUSE_CLICKED event at point (5, 5) with a click count of 2, sent
			// straight to the table after the row is selected, so no real pointer or focus is
			// needed.
			files.dispatchEvent(new MouseEvent(files, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
			return null;
		});
	}

	/** Clicks Add and answers what it printed. */
	private String clickAdd() {
		// captureOut wraps the whole event-thread call, so anything the Add action prints before
		// doClick returns ends up in the returned string.
		return captureOut(() -> onEdt(() -> {
			button(browser, "Add").doClick();
			return null;
		}));
	}

	@Test
	void browsesIntoFoldersFiltersAndAdds() {
		// The Project and Workflow tables are filled before anything is selected. Choosing a
		// project then fills Files, with the folder Plates listed after the three files.
		browser = open(GuiTestSupport.signedIn(), BDRC_DialogState.makeAddDialogState("Add"), false);
		assertEquals(List.of("Alpha Study", "Beta Imaging"), rows(table(browser, "Project")));
		assertEquals(List.of("Lab Intake"), rows(table(browser, "Workflow")));
		JTable files = table(browser, "Files");
		select(table(browser, "Project"), "Alpha Study");
		assertEquals(List.of("analysis.wsp", "events.cvw", "readme.txt", "Plates"), rows(files));

		// Two double-clicks go down into Plates and then into Day 2, so the breadcrumb trail ends
		// at Day 2.
		doubleClick(files, "Plates");
		doubleClick(files, "Day 2");
		BDRC_FolderBreadCrumbPanel crumbs = find(browser, BDRC_FolderBreadCrumbPanel.class, c -> true);
		assertEquals("Day 2", crumbs.getLastFolder().getName());
		BDRC_Folder loose = new BDRC_Folder(); // a folder with no parent gets a trail of its own
		onEdt(() -> {
			crumbs.addFolderLink(loose);
			return null;
		});
		// Files still lists the two rows of Day 2 after the loose link has been added.
		assertEquals(loose, crumbs.getLastFolder());
		assertEquals(List.of("tube A.fcs", "Repeats"), rows(files));

		// Typing Rep narrows Files to the one matching row. The filter is cleared before tube
		// A.fcs is selected, because select looks the name up among the rows shown and would get
		// -1 from indexOf while the filter hides that row.
		onEdt(() -> {
			find(browser, BDRC_SearchField.class, f -> true).setText("Rep");
			return null;
		});
		assertEquals(List.of("Repeats"), rows(files));
		onEdt(() -> {
			find(browser, BDRC_SearchField.class, f -> true).setText("");
			return null;
		});
		select(files, "tube A.fcs");
		// Add prints one line that names the selected file.
		assertEquals("Add tube A.fcs\n", clickAdd());
	}

	@Test
	void addsFromAWorkflowWithNoProject() {
		browser = open(GuiTestSupport.signedIn(), BDRC_DialogState.makeAddDialogState("Add"), false);
		select(table(browser, "Workflow"), "Lab Intake");
		JTable files = table(browser, "Files");
		assertEquals(List.of("intake.csv", "Batch 1"), rows(files));
		select(files, "intake.csv");
		assertEquals("Add intake.csv\n", clickAdd());
	}

	@Test
	void saveModeCreatesAFolderAndSavesIntoIt() throws Exception {
		// Save mode with an auth info that has not signed in and the mock flag set. Whatever the
		// first project row is named, it is the one chosen.
		browser = open(new BDRC_BrowserAuthInfo(), BDRC_DialogState.makeSaveDialogState("Save"), true);
		JTable projects = table(browser, "Project");
		select(projects, rows(projects).get(0));
		// The click goes through invokeLater so the test thread is free to find the dialog by its
		// title while the click is still being handled.
		SwingUtilities.invokeLater(() -> button(browser, "New Folder").doClick());
		Window dialog = window("Create New Folder");
		onEdt(() -> {
			find(dialog, JTextField.class, f -> true).setText("Gels");
			button(dialog, "Create").doClick();
			return null;
		});
		// Waits for the dialog to close before reading the breadcrumb, which then ends at the new
		// folder Gels.
		waitFor(() -> !dialog.isShowing());
		assertEquals("Gels", find(browser, BDRC_FolderBreadCrumbPanel.class, c -> true).getLastFolder().getName());
		String out = captureOut(() -> onEdt(() -> {
			// The file-name field is found by its starting text Default, so this lookup has to
			// come before anything changes that text. Save then prints the name and the target
			// folder.
			find(browser, JTextField.class, f -> "Default".equals(f.getText())).setText("run.wsp");
			button(browser, "Save").doClick();
			return null;
		}));
		assertEquals("Save run.wsp to Gels\n", out);
	}
}
