/*
 * Hosts the same file browser panel in a JInternalFrame, so it can sit inside a desktop pane. The
 * three-argument constructor creates its own state and tries a cloud login, fetching organizations
 * only if it succeeds; unlike the standalone frame, a failed login still builds the GUI. initGUI
 * shows, selects and sizes the frame and picks an organization. finishGUI adds the panel and a
 * listener that unregisters it from state events when the frame closes. The actions print and then
 * hide the frame rather than ending the program.
 */
package com.telralia.gui.frame;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.BDRC_FileBrowserInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.panel.BDRC_FileBrowserPanel;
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

public class BDRC_FileBrowserInternalFrame extends JInternalFrame implements BDRC_FileBrowserInterface {

	protected BDRC_API api;
	protected BDRC_State bdrcState;
	private BDRC_DialogState dialogState;
	private BDRC_ObjectFilter objectFilter;
	protected BDRC_FileBrowserPanel browsingPanel;

	public static final int DEFAULT_FEB_Dialog_Width = 800;
	public static final int DEFAULT_FEB_Dialog_Height = 650;

	public BDRC_FileBrowserInternalFrame(CloudAuthInfoInterface browserInfo, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		initAPI(browserInfo, new BDRC_State(), dState, filter);
		// On a failed login the organizations are not fetched, but construction continues, so the
		// organization lookup in initGUI runs without them.
		BDRC_HttpResult loginResponse = api.submitLoginRequestToCloud();
		if (loginResponse.success) {
			bdrcState.fetchUserOrganizations(browserInfo);
		}
		initGUI();
		finishGUI();
	}

	/**
	 * Uses the caller's state as it is, with no login or organization fetch.
	 */
	public BDRC_FileBrowserInternalFrame(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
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
		setTitle(dialogState.getTitle());
		setSize(800, 800);
		// The frame is made visible and selected during construction, so it appears as soon as it
		// is added to a desktop.
		setVisible(true);
		try {
			// A vetoed selection is printed and construction carries on.
			setSelected(true);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		setResizable(true);

		// Keeps an existing organization, otherwise takes the first, and sets it with the auth
		// info read through api.
		BDRC_Organization org = bdrcState.getSelectedOrganization();
		if (org == null) {
			org = bdrcState.getFirstOrganization();
		}
		bdrcState.setSelectedOrganization(org, getAuthInfo());
	}

	protected void addComponentsToGUI(Component... comps) {
		Container contentPane = getContentPane();
		for (Component comp : comps)
			contentPane.add(comp);
	}

	protected void finishGUI() {
		// Registered before the panel is added; its only job is to detach the panel from state
		// events on close.
		addInternalFrameListener(makeInternalFrameListener());
		addComponentsToGUI(browsingPanel);
		browsingPanel.updateSelections();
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
		// Each action prints and then hides the frame through doCancel.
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
		// Hiding does not close the frame, so internalFrameClosed does not fire and the panel
		// stays registered; the frame can be shown again later.
		setVisible(false);
	}

	private InternalFrameListener makeInternalFrameListener() {
		return new InternalFrameListener() {
			@Override
			public void internalFrameOpened(InternalFrameEvent e) {}
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {}
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				// Runs only when the frame is actually closed, not when doCancel hides it.
				bdrcState.unregisterForEvents(browsingPanel);
			}
			@Override
			public void internalFrameIconified(InternalFrameEvent e) {}
			@Override
			public void internalFrameDeiconified(InternalFrameEvent e) {}
			@Override
			public void internalFrameActivated(InternalFrameEvent e) {}
			@Override
			public void internalFrameDeactivated(InternalFrameEvent e) {}
		};
	}
}
