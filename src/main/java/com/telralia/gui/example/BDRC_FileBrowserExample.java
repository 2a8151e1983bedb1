/*
 * Opens a standalone window that hosts a browser panel with login and progress display. Passing
 * "mock" as the first argument swaps in a mock state and an auth object that skips the login
 * dialog and returns a placeholder token. The constructor runs initAPI, initGUI and finishGUI in
 * that order: initAPI stores the state and builds the API, initGUI creates the panel and picks the
 * organization, and finishGUI adds the panel to the window. The action callbacks only print to
 * standard output. doSelection also starts a background thread that simulates download progress on
 * the panel, and doCancel ends the JVM.
 */
package com.telralia.gui.example;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.comms.BDRC_Response;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.panel.BDRC_FileBrowserWithLoginAndProgressPanel;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Organization;
import com.telralia.util.Mock_BDRC_State;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BDRC_FileBrowserExample extends JFrame implements BDRC_FileBrowserWithLoginInterface {

	public static void main(final String[] args) {
		// True only when a first argument exists and equals "mock" exactly; with no arguments, or
		// with "Mock" (equals is case-sensitive), the real state and login are used.
		final boolean useMock = (args.length > 0) && "mock".equals(args[0]);
		// The window is built and shown on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				BDRC_DialogState dialogState = BDRC_DialogState.makeBrowserDialogState("Browse BD Research Cloud with BDRC_FileBrowserXX");
				BDRC_ObjectFilter filter = new BDRC_ObjectFilter() {
					@Override
					public boolean accept(AbstractBDRC_Object file) {
						// Selectability is decided entirely by the dialog state, so the browser
						// and the dialog state agree on what may be picked.
						return dialogState.canSelect(file);
					}
				};
				BDRC_State bdrcState = useMock ? new Mock_BDRC_State() : new BDRC_State();
				BDRC_BrowserAuthInfo browserInfo = new BDRC_BrowserAuthInfo() {
					@Override
					public boolean openLoginDialog() {
						// In mock mode no dialog is shown and login is reported as successful;
						// getJWT likewise returns a placeholder token instead of a real one.
						return useMock ? true : super.openLoginDialog();
					}
					@Override
					public String getJWT() {
						return useMock ? "fake" : super.getJWT();
					}
				};
				BDRC_FileBrowserExample browser = new BDRC_FileBrowserExample(browserInfo, bdrcState, dialogState, filter);
				browser.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				browser.setVisible(true);
			}
		});
	}

	/**
	 * Built in initAPI; getAuthInfo reads it, so it must exist before initGUI runs.
	 */
	protected BDRC_API api;
	protected BDRC_State bdrcState;
	private BDRC_DialogState dialogState;
	private BDRC_ObjectFilter objectFilter;
	/**
	 * Stays null until initGUI creates it; finishGUI and the simulation threads depend on it.
	 */
	protected BDRC_FileBrowserWithLoginAndProgressPanel browsingPanel;

	/**
	 * The initial size; the minimum is 75% of it, truncated to int: 800*.75=600 and 650*.75=487.5,
	 * which becomes 487.
	 */
	public static final int DEFAULT_FEB_Dialog_Width = 800;
	public static final int DEFAULT_FEB_Dialog_Height = 650;

	public BDRC_FileBrowserExample(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		// The order matters: initGUI reads dialogState and calls getAuthInfo, which goes through
		// api, and finishGUI adds the panel that initGUI creates.
		initAPI(browserInfo, state, dState, filter);
		initGUI();
		finishGUI();
	}

	protected void initAPI(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		dialogState = dState;
		bdrcState = state;
		objectFilter = filter;
		api = new BDRC_API(browserInfo, bdrcState);
	}

	protected void initGUI() {
		Dimension initSize = new Dimension(DEFAULT_FEB_Dialog_Width, DEFAULT_FEB_Dialog_Height);
		super.setSize(initSize);
		super.setMinimumSize(new Dimension((int)(initSize.width*.75), (int)(initSize.height*.75)));

		browsingPanel = new BDRC_FileBrowserWithLoginAndProgressPanel(this);
		setTitle(dialogState.getTitle());
		// Replaces the 800x650 set above, while the 600x487 minimum stays.
		setSize(800, 800);

		// Keeps any organization already selected and falls back to the first one; either way it
		// is set again together with the current auth info.
		BDRC_Organization org = bdrcState.getSelectedOrganization();
		if (org == null) {
			org = bdrcState.getFirstOrganization();
		}
		bdrcState.setSelectedOrganization(org, getAuthInfo());
	}

	protected void finishGUI() {
		getContentPane().add(browsingPanel);
		// Runs after the panel is in the content pane so it reflects the state chosen in initGUI.
		browsingPanel.updateSelections();

		setIconImage(BDRC_BrowserUtility.iconToImage(BDRC_BrowserUtility.getBDRCIcon()));
	}

	@Override
	public BDRC_DialogState getDialogState() {
		return dialogState;
	}

	@Override
	public BDRC_State getBDRC_State() {
		return bdrcState;
	}

	@Override
	public BDRC_ObjectFilter getObjectFilter() {
		return objectFilter;
	}

	@Override
	public String getDefaultFileName() {return "Default";}

	@Override
	public CloudAuthInfoInterface getAuthInfo() {return api.getCloudAuthInfo();}

	@Override
	public void doAdd(List<AbstractBDRC_Object> objects) {
		for (AbstractBDRC_Object obj : objects) {
			System.out.println("Add " + obj.getName());
		}
	}

	@Override
	public void doOpen(AbstractBDRC_Object obj) {
		System.out.println("Open " + obj.getName());
		// Opening ends the program through doCancel right after printing.
		doCancel();
	}

	@Override
	public void doSave(AbstractBDRC_Object obj, String saveName) {
		System.out.println("Save " + saveName + " to " + obj.getName());
	}

	@Override
	public void doSelection(List<AbstractBDRC_Object> objects) {
		for (AbstractBDRC_Object obj : objects) {
			System.out.println("Select " + obj.getName());
		}
		// Returns at once; the simulated progress runs on its own thread.
		simulateDownloads();
	}

	@Override
	public void doCancel() {
		// Terminates the JVM; doOpen and loginCancelled also end up here.
		System.exit(0);
	}

	@Override
	public void doLogin(boolean success) {
		System.out.println("login " + success);
	}
	@Override
	public void loginCancelled() {
		doCancel();
	}

	/**
	 * Reports 119 upload chunks, one every 1.5 seconds, on a new thread. It stops early once the
	 * panel reports cancellation and then always finishes with a success response.
	 */
	private void simulateUpload() {
		Runnable task = new Runnable() {
		  public void run() {
			  browsingPanel.updateProgressPanelTitle("Uploading data file...  XXX");
				int numSec = 120;
				browsingPanel.startUpload(numSec);
				// i runs from 1 to numSec-1 (119 steps, about 178.5 seconds in total);
				// cancellation is checked both before each sleep and after each chunk report.
				for (int i = 1; i < numSec && !browsingPanel.isCancelled(); i++) {
					// An interrupt is ignored and the loop carries on with the next chunk.
					try {Thread.sleep(1500);} catch (InterruptedException e) {}
			    	browsingPanel.chunkUploaded(i);
			    	if (browsingPanel.isCancelled())
			    		break;
			    }
		    	BDRC_Response response = new BDRC_Response(BDRC_Response.SUCCESS, "");
		    	// Reached both after the last chunk and after a cancel break.
		    	browsingPanel.uploadDone(response);

		  }
		};
		new Thread(task, "Simulated Upload").start();
	}

	/**
	 * Same pattern as simulateUpload, but it drives the panel's download progress for 119 chunks
	 * and then calls downloadsDone whether or not the run was cancelled.
	 */
	private void simulateDownloads() {
		Runnable task = new Runnable() {
		  public void run() {
			  browsingPanel.updateProgressPanelTitle("Downloading data files...  XXX");
				int numDownloadChunks = 120;
				browsingPanel.startDownloads(numDownloadChunks);
				for (int i = 1; i < numDownloadChunks && !browsingPanel.isCancelled(); i++) {
					try {Thread.sleep(1500);} catch (InterruptedException e) {}
					browsingPanel.fileChunkDownloaded(i);
			    	if (browsingPanel.isCancelled())
			    		break;
			    }
		    	browsingPanel.downloadsDone();

		  }
		};
		new Thread(task, "Simulated Upload").start();
	}
}
