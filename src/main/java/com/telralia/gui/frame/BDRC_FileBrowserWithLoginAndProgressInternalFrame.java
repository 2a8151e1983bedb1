package com.telralia.gui.frame;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.comms.BDRC_Response;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.panel.BDRC_FileBrowserWithLoginAndProgressPanel;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Organization;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A BDRC file browser internal frame with upload progress
 * See BDRC_FileBrowserWithLoginInterface for descriptions of the interface functions
 */
public class BDRC_FileBrowserWithLoginAndProgressInternalFrame extends JInternalFrame implements BDRC_FileBrowserWithLoginInterface {
	protected BDRC_API api;
	protected BDRC_State bdrcState;
	private BDRC_DialogState dialogState;   // differentiates between upload/openselect/etc.
	private BDRC_ObjectFilter objectFilter;
	protected BDRC_FileBrowserWithLoginAndProgressPanel browsingPanel;
	
	public final static int DEFAULT_FEB_Dialog_Width = 800;
	public final static int DEFAULT_FEB_Dialog_Height = 650;

	/**
	 * Create a new BDRC_FileBrowser.  Call this on the UI thread of your app.  There should
	 * only be one BDRC_State object for a given App.
	 * @param browserInfo populated with user info such as login token
	 * @param state the persistent app state
	 * @param dState the dialog state
	 * @param filter -- used to disable certain display entries
	 */
	public BDRC_FileBrowserWithLoginAndProgressInternalFrame(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		// The order matters: initGUI reads dialogState, bdrcState and api, which initAPI sets, and
		// finishGUI adds the browsingPanel that initGUI creates. Subclasses that override these
		// methods run before their own field initializers.
		initAPI(browserInfo, state, dState, filter); //set up permanent APIs
		initGUI(); //initialize contents
		finishGUI();
	}
	
	/**
	 * Initialize auth info and API objects
	 * @param browserInfo populated with user info such as login token
	 * @param state
	 * @param dState
	 * @param filter
	 */
	protected void initAPI(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		dialogState = dState;
		bdrcState = state;
		objectFilter = filter;
		api = new BDRC_API(browserInfo, bdrcState);
	}
	
	protected void initGUI() {
		Dimension initSize = new Dimension(DEFAULT_FEB_Dialog_Width, DEFAULT_FEB_Dialog_Height);
		setSize(initSize);
		// The minimum size is 75% of the default: 600 x 487, since 650*0.75 = 487.5 is truncated.
		setMinimumSize(new Dimension((int)(initSize.width*0.75), (int)(initSize.height*0.75)));
				
		browsingPanel = new BDRC_FileBrowserWithLoginAndProgressPanel(this);

		// now set up the frame
		setTitle(dialogState.getTitle());
		setSize(DEFAULT_FEB_Dialog_Width, DEFAULT_FEB_Dialog_Height);
		setVisible(true);
		try {
			// Selecting the frame can be vetoed by a listener; a veto only prints a trace and
			// leaves the frame unselected.
			setSelected(true);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		setResizable(true);
		
		// Select an organization, falling back to the first one
		BDRC_Organization org = bdrcState.getSelectedOrganization();
		// If no organization was chosen yet, the first one is used; it may itself be null when the
		// state holds no organizations.
		if (org == null) {
			org = bdrcState.getFirstOrganization();
		}
		bdrcState.setSelectedOrganization(org, getAuthInfo());
	}
	
	/**
	 * Components are added in argument order to the content pane, which uses its default layout.
	 */
	protected void addComponentsToGUI(Component ... comps) {
		Container contentPane = getContentPane();	
		for (Component comp : comps) {
			contentPane.add(comp);
		}
	}
	
	protected void finishGUI() {
		addInternalFrameListener(makeInternalFrameListener());
		addComponentsToGUI(browsingPanel);
		browsingPanel.updateSelections();   // Now the list entries are ready to view
	}
	
	/** Returns the persistent app state. */
	@Override
	public BDRC_State getBDRC_State() {
		return bdrcState;
	}

	/** Returns the filter used to enable objects to be selected. */
	@Override
	public BDRC_ObjectFilter getObjectFilter() {
		return objectFilter;
	}
	
	@Override
	public BDRC_DialogState getDialogState() {
		return dialogState;
	}

	/**
	 * Returns the file name to use when the file browser is used for saving.
	 * @return the default file name
	 */
	@Override
	public String getDefaultFileName() {
		return "Default";   // no idea what to put here
	}

	/** Returns information about the user. */
	@Override
	public CloudAuthInfoInterface getAuthInfo() {
		// Auth info is read through the API object created in initAPI, so this is only valid after
		// the constructor has run initAPI.
		return api.getCloudAuthInfo();
	}

	/** Called when the user has added one ore more objects and clicked OK. */
	@Override
	public void doAdd(List<AbstractBDRC_Object> objects) {
		// Each handler only logs and then hides the frame through doCancel.
		for (AbstractBDRC_Object obj : objects) {
			System.out.println("Add " + obj.getName());   // connect to App's action	
		}
		doCancel();
	}

	/** Called when the user has selected an object and clicked Open. */
	@Override
	public void doOpen(AbstractBDRC_Object obj) {
		System.out.println("Open " + obj.getName());    // connect to App's action
		doCancel();
	}

	/**
	 * Called when a save is intiated by the user
	 * @param obj -- object to save
	 * @param saveName -- name to save object as
	 */
	@Override
	public void doSave(AbstractBDRC_Object obj, String saveName) {
		System.out.println("Save " + saveName + " to " + obj.getName());    // connect to App's action
		doCancel();
	}
	
	/** Called when the user has selected one or more objects, and clicked OK. */	
	public void doSelection(List<AbstractBDRC_Object> objects) {
		for (AbstractBDRC_Object obj : objects) {
			System.out.println("Select " + obj.getName());
		}
		simulateUpload();
	}
	
	private void simulateUpload() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The simulation reports chunks 1 through 119 of 120, about one per second, and
				// stops early if the panel is cancelled.
				int numSec = 120;
				browsingPanel.startUpload(numSec);
				for (int i = 1; i < numSec && !browsingPanel.isCancelled(); i++) {
					browsingPanel.chunkUploaded(i);
					// Cancellation is checked again after each progress report so a cancel skips
					// the one-second sleep.
					if (browsingPanel.isCancelled()) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					} 	
				}
				// A 200 response is reported even when the run was cancelled.
				BDRC_Response response = new BDRC_Response(BDRC_Response.SUCCESS,"");
				browsingPanel.uploadDone(response);
			}};
		// The simulation runs off the event dispatch thread so that sleeping does not freeze the
		// UI; browsingPanel is called from this worker thread.
		Thread thread = new Thread(task, "Simulated Upload");
		thread.start();
	}

	/** Called when the user clicks Cancel. */
	@Override
	public void doCancel() {
		// cancel the File Browser dialog
		setVisible(false);
	}
	
	private InternalFrameListener makeInternalFrameListener() {
		return new InternalFrameListener() {

			@Override
			public void internalFrameOpened(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameIconified(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameDeiconified(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameActivated(InternalFrameEvent e) {
				
			}

			@Override
			public void internalFrameDeactivated(InternalFrameEvent e) {
				
			}
		};
	}



	@Override
	public void doLogin(boolean success) {
	}
	
	@Override
	public void loginCancelled() {}

}
