/*
 * Runs a console walk-through against the real state and API. It logs in, fetches the user's
 * organizations, and prints each organization with its projects and each project's folders and
 * files. At every level it first submits the matching request and then iterates the collection on
 * the model object. Credentials come from the inner auth class, which prompts on standard input.
 */
package com.telralia.util;

import com.telralia.BDRC_API;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;

import java.util.Scanner;

public class TestExample {
	
	public static void main(String[] args) {
		new TestExample().doExample();
	}
	
	public void doExample() {
		CloudAuthInfoInterface authInfo = new TestAuthInfo();
		BDRC_State bdrcState = new BDRC_State();
		BDRC_API api = new BDRC_API(authInfo,bdrcState);
		
		// A failed login ends the process with exit status 0 before any organization is fetched.
		if (!api.submitLoginRequestToCloud().success) {
			//the login did not succeed. Just exit in this case
			System.exit(0);
		}
		
		bdrcState.fetchUserOrganizations(authInfo);
		for (BDRC_Organization org : bdrcState.getOrganizations()) {
			System.out.println("Org: "+org.getName());
			
			// Each request is issued before the loop that reads the matching list, so the list is
			// read only after its request call.
			api.submitOrganizationsProjectsRequest(org.getId());
			for (BDRC_Project project : org.getProjects()) {
				System.out.println("    Project: "+project.getName());
				api.submitProjectFoldersRequest(org.getId(), project.getId(), 1);
				for (BDRC_Folder folder : project.getFolders()) {
					System.out.println("        Folder: "+folder.getName());
				}
				api.submitProjectFilesRequest(org.getId(), project.getId(), 1);
				for (BDRC_File file : project.getFiles()) {
					System.out.println("        File: "+file.getName());
				}
			}
		}
	}

	public class TestAuthInfo extends BDRC_BrowserAuthInfo {
		
		@Override
		public boolean openLoginDialog() {
			//Get the user's BD Research Cloud credentials here - username and password
			Scanner scanner = new Scanner(System.in);
			// Both values are read as plain text from standard input. Closing the Scanner also
			// closes System.in, so later console reads in this process get no input.
			System.out.println("Enter BD Research Cloud user name: ");
			String username = scanner.nextLine();
			System.out.println("Password: ");
			String password = scanner.nextLine();
			scanner.close();
			
			// A separate state object is used only for this login call, not the one doExample
			// works with.
			BDRC_State bdrcState = new BDRC_State();
			boolean authWithBDRC = true;
			
			boolean authed = false;
			// The flag selects the username and password cloud login; the other branch logs in
			// through the portal utility and copies its JWT onto this auth info only when that
			// login succeeds.
			if (authWithBDRC) {
				BDRC_API api = new BDRC_API(this,bdrcState);
				authed = api.submitUserPassLoginRequestToCloud(username,password).success;
			} else {
				//or you can login using BD FlowJo
				BDRC_AuthUtility authUtil = new BDRC_AuthUtility(this);
				authed = authUtil.submitLoginRequestToFlowJoPortal(username, password);
				if (authed) {
					setJWT(authUtil.getJWT());
				}
			}
			
			return authed;
			
		}
		
	}


}
