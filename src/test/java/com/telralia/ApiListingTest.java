/*
 * Checks, against the server the base class starts, that a sign-in fills the model step by step:
 * the user and organizations, a project's workflows, the user's groups, organization files, a
 * project's paged root files and folders, and a nested folder on a path. A wrong password is
 * refused and no token is kept.
 */
package com.telralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApiListingTest extends StandInTestBase {

	@Test
	void logsInAndListsOrganizationsProjectsFoldersAndPagedFiles() {
		BDRC_BrowserAuthInfo authInfo = new BDRC_BrowserAuthInfo();
		BDRC_State state = new BDRC_State();
		BDRC_API api = new BDRC_API(authInfo, state);
		assertTrue(api.submitUserPassLoginRequestToCloud("ada@example.com", "ada-pass").success);

		// The organizations and the current user come from this fetch after the sign-in, and the
		// user is then read through the static BDRC_State.getUser.
		state.fetchUserOrganizations(authInfo);
		assertEquals("Ada Lovelace", BDRC_State.getUser().getUsername());
		List<String> orgs = new ArrayList<>();
		state.getOrganizations().forEach(o -> orgs.add(o.getName()));
		assertEquals(List.of("Northwind Lab", "Southside Core"), orgs);

		BDRC_Organization org = state.findOrganization("1");
		state.setSelectedOrganization(org, authInfo);
		BDRC_Project project = org.findProjectWithId("11");
		assertEquals("2026-01-05T10:00:00Z", project.getCreatedAt());
		// the published, not completed workflow of the project is kept, the completed one is not
		assertEquals("[Alpha Staining]", project.getWorkflows().toString());
		assertEquals("[Lab Intake]", org.getWorkflows().toString());
		// only the groups the user belongs to are kept
		assertTrue(state.submitOrganizationsGroupsRequest(api, "1"));
		assertEquals("[Cytometry]", org.getGroups().toString());
		// The result is not used; the request fills the workflow's file list as a side effect.
		api.submitOrganizationFilesRequest("1");
		assertEquals("[intake.csv]", org.findWorkflowWithId("32").getFiles().toString());

		state.setSelectedProject(project, authInfo);
		// three root files arrive on two pages of two
		assertEquals("[analysis.wsp, events.cvw, readme.txt]", project.getFiles().toString());
		assertEquals("[Plates]", project.getFolders().toString());
		assertTrue(project.isUserInGroup());

		// The path is resolved folder by folder, and the call loads "Day 2" so that its file list
		// can be checked.
		assertNotNull(state.updateFoldersOnPath(project, "Plates/Day 2", authInfo));
		assertEquals("[tube A.fcs]", project.findFolderOnPath("Plates/Day 2").getFiles().toString());
	}

	@Test
	void wrongPasswordIsRefused() {
		BDRC_BrowserAuthInfo authInfo = new BDRC_BrowserAuthInfo();
		BDRC_API api = new BDRC_API(authInfo, new BDRC_State());
		BDRC_HttpResult result = api.submitUserPassLoginRequestToCloud("ada@example.com", "nope");
		assertFalse(result.success);
		assertEquals("401", authInfo.getCloudErrorCode());
		assertFalse(BDRC_API.hasBDRCToken());
	}
}
