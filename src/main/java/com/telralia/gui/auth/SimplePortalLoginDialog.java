/*
 * Modal dialog that collects a user name and password, can show a row of mode radio buttons, and
 * submits the credentials through BDRC_AuthUtility when OK is chosen. The constructor builds the
 * panels, which create the fields and buttons that the listeners later read, so every path into
 * doOK runs after construction. Once the dialog closes, callers read isOk for the result,
 * getAuthInfo for the stored token, and the public radio fields for the chosen mode.
 */
package com.telralia.gui.auth;

import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SimplePortalLoginDialog extends JDialog{
    /**
     * Gap placed between stacked rows and around the two buttons.
     */
    private static final Dimension SPACER = new Dimension(5, 2);
    
	private JTextField fUsernameField;
	private JPasswordField fPasswordField;
	private JButton fCancelButton;
	private JButton fOKButton;
	
	/**
	 * Stays false unless a login attempt in doOK returns true; Cancel leaves it false.
	 */
	private boolean fOK = false;
	
    /**
     * Public so callers can read the chosen mode; these stay null when the dialog is built without
     * radio buttons.
     */
    public JRadioButton addButton;
    public JRadioButton saveButton;
    public JRadioButton openButton;
    public JRadioButton importDivaButton;
    public JRadioButton exportDivaButton;
    
    /**
     * Receives the token after each login attempt and is returned by getAuthInfo.
     */
    private BDRC_BrowserAuthInfo authInfo = new BDRC_BrowserAuthInfo();
	
	public static void main(String[] args){

		SimplePortalLoginDialog dialog = new SimplePortalLoginDialog(true);
		dialog.setVisible(true);
	}
	
	public SimplePortalLoginDialog(boolean showRadioButtons){
		
		add(createMainPanel(showRadioButtons));
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// The radio row adds 50 pixels of height, giving 200 with it and 150 without.
		setSize(350, showRadioButtons ? 200 : 150);
		setTitle("Enter FlowJo Portal Credentials");
		setLocationByPlatform(true);
		setResizable(false);
		setModal(true);
		setAlwaysOnTop(true);
	}
	
	 public BDRC_BrowserAuthInfo getAuthInfo(){	return authInfo;	}
	
	protected JPanel createButtonPanel(){
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		fOKButton = new JButton("OK");
		fOKButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		fOKButton.addKeyListener(new KeyListener(){
			@Override
			public void keyPressed(KeyEvent event) {
				// Enter or tab on the focused OK button logs in the same way a click does.
				if ((event.getKeyChar()=='\n') || (event.getKeyChar() == '\t')){
					doOK(true);
				}
			}

			@Override	public void keyReleased(KeyEvent event) {  }
			@Override	public void keyTyped(KeyEvent event) { }
			
		});
		fOKButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
			      doOK(true);
			}
		});
		setSizes(fOKButton, new Dimension(80, 30));
		

		fCancelButton = new JButton("Cancel");
		fCancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		fCancelButton.addKeyListener(new KeyListener(){
			@Override
			public void keyPressed(KeyEvent event) {
				if ((event.getKeyChar()=='\n') || (event.getKeyChar() == '\t')){
					// The same keys on Cancel close the dialog without logging in.
					doOK(false);
				}
			}

			@Override	public void keyReleased(KeyEvent event) {  }
			@Override	public void keyTyped(KeyEvent event) { }
			
		});
		fCancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
			      doOK(false);
			}
		});
		setSizes(fCancelButton, new Dimension(80, 30));
		
		panel.add(Box.createRigidArea(SPACER));
		panel.add(fOKButton);
		panel.add(Box.createRigidArea(SPACER));
		panel.add(fCancelButton);
		panel.add(Box.createRigidArea(SPACER));
		return panel;

	}
	
	
	public boolean isOk(){	return fOK; }	

	
    protected JPanel createMainPanel(boolean showRadioButtons){
    	
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(Box.createRigidArea(SPACER));
        p.add(createInputPanel());
        if (showRadioButtons){
        	p.add(Box.createRigidArea(SPACER));
        	p.add(createRadioPanel());
        }
        p.add(Box.createRigidArea(SPACER));
        p.add(createButtonPanel());
        return p;
    }

    
    protected JComponent createRadioPanel(){
    	
    	// Grouping makes the four shown choices mutually exclusive, with Add selected at the
    	// start.
    	ButtonGroup group = new ButtonGroup();
    	
    	addButton = new JRadioButton("Add");
    	group.add(addButton);
    	
    	saveButton = new JRadioButton("Save");
    	group.add(saveButton);
    	
    	openButton = new JRadioButton("Open");
    	group.add(openButton);
    	
    	importDivaButton = new JRadioButton("Import Diva");
    	group.add(importDivaButton);
    	
    	addButton.setSelected(true);
    	
    	// created but neither grouped nor shown
    	exportDivaButton = new JRadioButton("Export Diva");
    	
    	// Glue on both ends centers the four buttons within the row.
    	return BDRC_BrowserUtility.makeHBox(
															Box.createHorizontalGlue(),
															addButton,
															Box.createHorizontalStrut(5),
															openButton,
															Box.createHorizontalStrut(5),
															saveButton,
															Box.createHorizontalStrut(5),
															importDivaButton,
															Box.createHorizontalGlue());
    }
    
    
    protected JPanel createInputPanel(){

    	fUsernameField = new JTextField();
    	
        fPasswordField = new JPasswordField();
        
        
        KeyListener listener = new KeyListener(){
			@Override
			public void keyPressed(KeyEvent event) {
				if ((event.getKeyChar()=='\n') ||  (event.getKeyChar() == '\t')){
					// Enter or tab submits only when both fields are filled; for example, a user
					// name with an empty password does nothing and the dialog stays open.
					if ((fPasswordField.getPassword().length > 0)  &&
						!(fUsernameField.getText().isEmpty())){
						doOK(true);
					}
				}
			}

			@Override public void keyReleased(KeyEvent event) { }
			@Override public void keyTyped(KeyEvent event) { }
      	  
        };
        fUsernameField.addKeyListener(listener);
        fPasswordField.addKeyListener(listener);

        JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // Fixed sizes stop BoxLayout from stretching the fields and labels across the dialog
        // width; an 80-pixel label plus a 150-pixel field gives each row 230 pixels.
        final int inputFieldWidth = 150;
        setSizes(fUsernameField, new Dimension(inputFieldWidth, 30));
        setSizes(fPasswordField, new Dimension(inputFieldWidth, 30));
        JPanel tmpPanel; 
        JLabel label;
        
         tmpPanel = new JPanel();
        tmpPanel.setLayout(new BoxLayout(tmpPanel, BoxLayout.X_AXIS));
        label = new JLabel("User name:");
        setSizes(label, new Dimension(80, 30));
        tmpPanel.add(label);
        tmpPanel.add(fUsernameField);
        p.add(tmpPanel);

        p.add(Box.createRigidArea(SPACER));
        
        tmpPanel = new JPanel();
        tmpPanel.setLayout(new BoxLayout(tmpPanel, BoxLayout.X_AXIS));
        label = new JLabel("Password:");
        setSizes(label, new Dimension(80, 30));
        tmpPanel.add(label);
        tmpPanel.add(fPasswordField);
        p.add(tmpPanel);

        p.add(Box.createRigidArea(SPACER));
        
        return p;
    }
    
    
     private String getPassword(){
    	
    	// Copies the password characters into a String for the login request.
    	return new String(fPasswordField.getPassword());
     }

     /**
      * Pins all four sizes to dim so layouts neither stretch nor shrink the component; a null
      * component is ignored.
      */
     public static void setSizes(Component component, Dimension dim){

			if (component == null) return;
			
			component.setSize(dim);
			component.setMaximumSize(dim);
			component.setMinimumSize(dim);
			component.setPreferredSize(dim);
		 }
      
    private void doOK(boolean login){
    	
    	// The window is hidden and disposed before any request, so both OK and Cancel close it,
    	// and the login below runs after it is gone.
    	setVisible(false);
    	dispose();
    	
    	if (login){
	  		BDRC_AuthUtility authUtil = new BDRC_AuthUtility(authInfo);
	    	// fOK records whether the request succeeded, while the JWT is copied into authInfo
	    	// whatever the result.
	    	fOK = authUtil.submitLoginRequestToFlowJoPortal(fUsernameField.getText(), getPassword());
	    	authInfo.setJWT(authUtil.getJWT());
    	}
    	
    }
}
