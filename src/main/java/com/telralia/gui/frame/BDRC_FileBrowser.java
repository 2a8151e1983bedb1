/*
 * Opens a standalone frame for picking cloud objects in add, open, save or import mode. main takes
 * the mode from the second argument and, outside mock mode, from the radio choice in a login
 * dialog. It then builds a filter from the chosen dialog state and constructs the frame. The
 * constructor that takes useMock logs in (exiting on failure outside mock mode) and fetches the
 * user's organizations before building the GUI. The constructor that takes a ready state skips
 * both steps. Every action callback prints and then calls doCancel, which ends the JVM.
 */
package com.telralia.gui.frame;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.auth.SimplePortalLoginDialog;
import com.telralia.gui.panel.BDRC_FileBrowserPanel;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_Organization;
import com.telralia.util.Mock_BDRC_State;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BDRC_FileBrowser extends JFrame implements BDRC_FileBrowserInterface {

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Mock mode only when the first argument is exactly "mock"; it skips the login
				// dialog and the cloud login request.
				boolean useMock = (args.length > 0) && "mock".equals(args[0]);

				// Without a second argument the mode is "Add". A value that matches no switch case
				// keeps the Add dialog state built on the next line.
				String op = ( args.length > 1 ) ? args[1] : "Add";
				BDRC_DialogState dState = BDRC_DialogState.makeAddDialogState("Choose something to add");
				BDRC_BrowserAuthInfo browserInfo = null;
				if (!useMock) {
					SimplePortalLoginDialog dialog = new SimplePortalLoginDialog( true );
					dialog.setVisible(true);
					// Cancelling the login dialog ends the program before any frame is built.
					if (!dialog.isOk())
						System.exit(0);

					// The selected radio button overrides the mode from the arguments; if none of
					// the three is selected, op keeps the argument value or "Add".
					if (dialog.openButton.isSelected())
						op = "Open";
					else if (dialog.saveButton.isSelected())
						op = "Save";
					else if (dialog.importDivaButton.isSelected())
						op = "XML";

					// Outside mock mode, authentication comes from the login dialog; in mock mode
					// a fresh default auth object is used.
					browserInfo = dialog.getAuthInfo();
				} else {
					browserInfo = new BDRC_BrowserAuthInfo();
				}
				switch (op) {
				case "Add" : dState = BDRC_DialogState.makeAddDialogState("Choose something to add"); break;
				case "Open" : dState = BDRC_DialogState.makeOpenDialogState("Choose something to open"); break;
				case "Save" : dState = BDRC_DialogState.makeSaveDialogState("Choose something to save"); break;
				case "XML" : dState = BDRC_DialogState.makeImportDivaDialogState("Select the BD FACSDiva experiment to import"); break;
				}
				// dState is reassigned above, so a final copy is needed for the anonymous filter
				// to capture it.
				final BDRC_DialogState finalDialogState = dState;
				BDRC_ObjectFilter filter = new BDRC_ObjectFilter() {
					@Override
					public boolean accept(AbstractBDRC_Object file) {
						return finalDialogState.canSelect(file);
					}
				};

				BDRC_FileBrowser browser = new BDRC_FileBrowser(browserInfo, dState, filter, useMock );
				browser.setVisible(true);

			}
		});
	}

	protected BDRC_API api;
	protected BDRC_State bdrcState;
	private BDRC_DialogState dialogState;
	private BDRC_ObjectFilter objectFilter;
	protected BDRC_FileBrowserPanel browsingPanel;

	public static final int DEFAULT_FEB_Dialog_Width = 800;
	public static final int DEFAULT_FEB_Dialog_Height = 650;

	public BDRC_FileBrowser(CloudAuthInfoInterface browserInfo, BDRC_DialogState dState, BDRC_ObjectFilter filter, boolean useMock) {
		// The mock flag chooses the state implementation; initAPI then binds the API to that
		// state.
		initAPI(browserInfo, (useMock ? new Mock_BDRC_State() : new BDRC_State()), dState, filter);
		if (!useMock) {
			// Only the real state logs in here; a failed login ends the program before any window
			// appears.
			BDRC_HttpResult loginResponse = api.submitLoginRequestToCloud();
			if (!loginResponse.success) {
				System.exit(0);
			}
		}
		// Fetched before initGUI so that initGUI's organization lookup runs after the list is
		// loaded; this happens in mock mode too.
		bdrcState.fetchUserOrganizations(browserInfo);
		initGUI();
		finishGUI();
		// Only this constructor exits the JVM on close; it adds to the unregister listener
		// installed in initGUI.
		addWindowListener(new WindowAdapter(){@Override
		public void windowClosing(WindowEvent e) {System.exit(0);}});
	}

	/**
	 * Takes a caller-supplied state and performs no login or organization fetch; closing the
	 * window does not exit the JVM from here.
	 */
	public BDRC_FileBrowser(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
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

		browsingPanel = new BDRC_FileBrowserPanel(this);
		// Detaches the panel from the state's events when the window closes, whichever constructor
		// was used.
		addWindowListener(new WindowAdapter(){@Override
		public void windowClosing(WindowEvent e) {bdrcState.unregisterForEvents(browsingPanel);}});

		setTitle(dialogState.getTitle());
		// Overrides the 800x650 set above; the 600x487 minimum remains.
		setSize(800, 800);

		// Keeps an existing selection, otherwise falls back to the first organization, and applies
		// it with the current auth info.
		BDRC_Organization org = bdrcState.getSelectedOrganization();
		if (org == null) {
			org = bdrcState.getFirstOrganization();
		}
		bdrcState.setSelectedOrganization(org, getAuthInfo());
	}

	/**
	 * Subclasses can call this from finishGUI to place extra components.
	 */
	protected void addComponentsToGUI(Component... comps) {
		Container contentPane = getContentPane();
		for (Component comp : comps)
			contentPane.add(comp);
	}

	protected void finishGUI() {
		addComponentsToGUI(browsingPanel);
		// Called after the panel is added so it shows the organization chosen in initGUI.
		browsingPanel.updateSelections();

		setIconImage(BDRC_BrowserUtility.iconToImage(BDRC_BrowserUtility.getBDRCIcon()));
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
	public BDRC_DialogState getDialogState() {
		return dialogState;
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
		// Each action (add, open, save, select) prints and then ends the program through doCancel.
		doCancel();
	}

	@Override
	public void doOpen(AbstractBDRC_Object obj) {
		System.out.println("Open " + obj.getName());
		doCancel();
	}

	@Override
	public void doSave(AbstractBDRC_Object obj, String saveName) {
		System.out.println("Save " + saveName + " to " + obj.getName());
		doCancel();
	}

	@Override
	public void doSelection(List<AbstractBDRC_Object> objects) {
		for (AbstractBDRC_Object obj : objects) {
			System.out.println("Select " + obj.getName());
		}
		doCancel();
	}

	@Override
	public void doCancel() {
		System.exit(0);
	}
}
