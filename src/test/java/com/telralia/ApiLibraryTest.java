/*
 * Exercises the API library end to end against the server the base class starts for each test:
 * logout, downloads of lists and unloaded folders, chunked uploads with progress, cancellation and
 * failure, response parsing, deletes, file locks and event images. Each test begins signed in,
 * with organization "1" and project "11" selected. The static upload chunk size is shared between
 * tests, so any test that shrinks it relies on the reset after each test. Monitors are Recorder
 * instances, whose event lists are compared as whole sequences, so the order of reported events
 * matters.
 */
package com.telralia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.comms.BDRC_ChunkedUploader;
import com.telralia.comms.BDRC_DownloadMonitorInterface;
import com.telralia.comms.BDRC_JSONResponseParser;
import com.telralia.comms.BDRC_Response;
import com.telralia.comms.BDRC_UploadMonitorInterface;
import com.telralia.comms.MultiFileDownloadMonitor;
import com.telralia.comms.MultiFileUploadMonitor;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_ImageFile;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;
import com.telralia.model.SimpleBDRC_File;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiLibraryTest extends StandInTestBase {

	/**
	 * A fresh directory per test serves as the download folder, so downloaded files can be read
	 * back by name and never collide between tests.
	 */
	@TempDir
	Path dir;

	private BDRC_BrowserAuthInfo authInfo;
	private BDRC_State state;
	private BDRC_API api;
	private BDRC_Organization org;
	private BDRC_Project project;

	/**
	 * JUnit runs the base class's setup first, so the server and properties exist before this
	 * login. Organizations must be fetched before one can be found, and the organization selected
	 * before its project is looked up.
	 */
	@BeforeEach
	void login() {
		authInfo = new BDRC_BrowserAuthInfo();
		authInfo.setDownloadFolder(dir.toFile());
		state = new BDRC_State();
		api = new BDRC_API(authInfo, state);
		assertTrue(api.submitUserPassLoginRequestToCloud("ada@example.com", "ada-pass").success);
		state.fetchUserOrganizations(authInfo);
		org = state.findOrganization("1");
		state.setSelectedOrganization(org, authInfo);
		project = org.findProjectWithId("11");
		state.setSelectedProject(project, authInfo);
	}

	/**
	 * The chunk size is a static field, so without this reset a test's 4-byte chunks would carry
	 * into every later test in the same run.
	 */
	@AfterEach
	void resetChunkSize() {
		BDRC_ChunkedUploader.chunkSize = 5 * 1024 * 1024;
	}

	/** Records what a transfer reports; cancels once isCancelled has been asked cancelAfter times. */
	static class Recorder implements BDRC_DownloadMonitorInterface, BDRC_UploadMonitorInterface {
		List<String> events = new ArrayList<>();
		/**
		 * With the default of Integer.MAX_VALUE, isCancelled never returns true and the transfer
		 * runs to the end.
		 */
		int cancelAfter = Integer.MAX_VALUE;
		int asked = 0;

		public void startDownloads(long total) { events.add("start " + total); }
		public void fileChunkDownloaded(int count) { events.add("chunk " + count); }
		public void downloadsDone() { events.add("done"); }
		public void startUpload(long total) { events.add("start " + total); }
		public void chunkUploaded(int chunk) { events.add("chunk " + chunk); }
		public void uploadDone(BDRC_Response response) { events.add("done " + response.success); }
		/**
		 * The count goes up before the comparison: with cancelAfter 1, the first call gives false
		 * (1 > 1 fails) and the second gives true.
		 */
		public boolean isCancelled() { return ++asked > cancelAfter; }
	}

	@Test
	void logoutForgetsTokenAndOrganizationsAndLaterRequestsAreRefused() {
		assertTrue(api.submitLogoutRequest().success);
		assertFalse(BDRC_API.hasBDRCToken());
		assertTrue(state.getOrganizations().isEmpty());
		assertNull(BDRC_State.getUser());
		BDRC_HttpResult profile = api.submitProfileRequest();
		assertFalse(profile.success);
		assertEquals("401", authInfo.getCloudErrorCode());
	}

	@Test
	void downloadsAListAndASubFolderNotYetLoaded() throws Exception {
		// The root files are copied into an ArrayList before they are passed to downloadFiles, and
		// all three land in the download folder.
		BDRC_Response response = api.downloadFiles(new ArrayList<>(project.getFiles()));
		assertTrue(response.success);
		assertEquals(3, response.downloadedFiles.size());
		assertEquals("Alpha Study notes\n", Files.readString(dir.resolve("readme.txt")));

		// Selecting "Plates" does not load its sub-folder, as the isLoaded check shows, so
		// downloading "Day 2" must fetch that folder's listing first.
		state.setSelectedFileOrFolder(project.findFolderOnPath("Plates"), authInfo);
		BDRC_Folder day2 = project.findFolderOnPath("Plates/Day 2");
		assertFalse(day2.isLoaded());
		response = api.downloadFiles(day2);
		assertEquals(1, response.downloadedFiles.size());
		assertEquals("FCS3.1 day two tube A\n", Files.readString(dir.resolve("tube A.fcs")));

		// a folder of the file's name stands in the download folder: the file can't be placed
		Files.delete(dir.resolve("readme.txt"));
		// A directory now takes the file's name, with a child inside it, so the download cannot
		// put the file in place and reports 991.
		Files.createDirectories(dir.resolve("readme.txt").resolve("kept"));
		response = api.downloadFile(project.getFileWithName("readme.txt"));
		assertFalse(response.success);
		assertEquals(991, response.responseCode);
	}

	@Test
	void cancelledDownloadReports992AndLeavesNoTempFile() {
		Recorder monitor = new Recorder();
		// The first isCancelled call lets the transfer start and the second cancels it, so the
		// download ends with 992 and leaves no file, neither in the temp folder nor in the
		// download folder.
		monitor.cancelAfter = 1;
		api.setDownloadsMonitor(monitor);
		BDRC_Response response = api.downloadFile(project.getFileWithName("readme.txt"));
		assertEquals(992, response.responseCode);
		assertFalse(new File(com.telralia.util.BDRC_Utility.getUserTempFolder(), "readme.txt").exists());
		assertFalse(dir.resolve("readme.txt").toFile().exists());
	}

	@Test
	void uploadsInChunksIntoAFolderAndRetrievesTheFile() throws Exception {
		// A 4-byte chunk size turns the 10-byte file into a multi-chunk upload without needing a
		// large file.
		BDRC_ChunkedUploader.chunkSize = 4;
		Path local = Files.writeString(dir.resolve("new.fcs"), "0123456789");
		Recorder parent = new Recorder();
		// Progress goes through a MultiFileUploadMonitor, and the test checks what it passes on to
		// the parent recorder.
		api.setUploadMonitor(new MultiFileUploadMonitor(List.of(local.toFile()), parent));
		// The target path names a nested folder, and the returned file's parent is that last
		// folder, "Day 2".
		BDRC_Response response = api.uploadFile(local.toFile(), "Plates/Day 2/new.fcs", project, true);
		assertTrue(response.success, response.responseMsg);
		assertEquals(List.of("start 2", "chunk 1", "chunk 2", "done true"), parent.events);
		BDRC_File uploaded = response.uploadedFile;
		assertEquals("new.fcs", uploaded.getName());
		assertEquals("Day 2", uploaded.getParent().getName());
		assertEquals(10, uploaded.getSize());

		// The local copy is deleted, and the download into the same folder has to recreate it with
		// the uploaded bytes, which proves the round trip.
		Files.delete(local);
		api.downloadFile(uploaded);
		assertEquals("0123456789", Files.readString(local));
		// A file with id "99" has no recent version on the server, so the lookup gives null.
		assertNull(api.getMostRecentFileVersion(new SimpleBDRC_File(null, "new.fcs", "1", "1", "99", "")));
	}

	@Test
	void uploadEndsWhenAChunkCannotBeSent() throws Exception {
		BDRC_ChunkedUploader.chunkSize = 4;
		Path local = Files.writeString(dir.resolve("gone.fcs"), "0123456789");
		BDRC_Workflow workflow = org.findWorkflowWithId("32");
		// After it records the first chunk, the monitor deletes the target workflow, so the next
		// chunk is refused with 404 and the upload reports done with false.
		Recorder monitor = new Recorder() {
			@Override
			public void chunkUploaded(int chunk) {
				super.chunkUploaded(chunk);
				api.submitWorkflowDeleteRequest(workflow); // the workflow goes while its file uploads
			}
		};
		api.setUploadMonitor(monitor);
		BDRC_Response response = api.uploadFile(local.toFile(), "gone.fcs", workflow, false);
		assertEquals(404, response.responseCode);
		assertEquals(List.of("start 2", "chunk 1", "done false"), monitor.events);
	}

	@Test
	void aChunkThatTimesOutIsSentAgainWithALongerTimeout() throws Exception {
		CountDownLatch stalled = new CountDownLatch(1);
		// The hook runs after each executed request. On the first "uploadGET" it starts a thread
		// that holds the monitor of the server object for one second.
		BDRC_BrowserAuthInfo slow = new BDRC_BrowserAuthInfo() {
			@Override
			public void requestExecuted(JSONObject request, String response, long mS) {
				if ("uploadGET".equals(request.optString("type")) && stalled.getCount() > 0) {
					// the stand-in stalls for a second, so this chunk's PUT times out
					new Thread(() -> {
						synchronized (standIn) {
							stalled.countDown();
							try { Thread.sleep(1000); } catch (InterruptedException e) { }
						}
					}).start();
					// Waiting for the latch makes sure the thread holds the lock before the upload
					// goes on; otherwise the next request might finish before the stall begins.
					try { stalled.await(); } catch (InterruptedException e) { }
				}
			}
		};
		// After the timed-out chunk is sent again, the timeout is expected to be 450, one and a
		// half times this 300 ms.
		slow.setConnectionTimeout(300);
		Path local = Files.writeString(dir.resolve("slow.fcs"), "0123456789");
		BDRC_Response response = new BDRC_API(slow, state).uploadFile(local.toFile(), "slow.fcs", project, false);
		assertTrue(response.success, response.responseMsg);
		assertEquals(450, slow.getConnectionTimeout());
	}

	@Test
	void parserSkipsAGroupWithoutRelationshipsAndAFileItCannotRead() {
		BDRC_HttpResult groups = api.submitOrganizationsGroupsRequest("1");
		// A group entry with only a type and an id, and no relationships, goes in first. The
		// parser must skip it and keep the real group.
		JSONArray data = new JSONArray().put(new JSONObject().put("type", "groups").put("id", "9"));
		groups.responseJSON.getJSONArray("data").forEach(data::put);
		groups.responseJSON.put("data", data);
		// The existing groups are cleared, so the list afterwards holds only what this parse
		// added.
		org.getGroups().clear();
		new BDRC_JSONResponseParser(api, groups).parseOrgGroupsResponseJSON();
		assertEquals("[Cytometry]", org.getGroups().toString());

		BDRC_HttpResult files = api.submitOrganizationFilesRequest("1");
		JSONObject intake = null;
		for (Object o : files.responseJSON.getJSONArray("data")) {
			if (((JSONObject) o).getJSONObject("attributes").getString("filename").equals("intake.csv")) intake = (JSONObject) o;
		}
		// Building each copy from the string gives an independent object, so changing the copy
		// leaves the intake entry alone.
		JSONObject unfinished = new JSONObject(intake.toString()).put("id", "998");
		unfinished.getJSONObject("attributes").put("completed_at", JSONObject.NULL);
		JSONObject later = new JSONObject(intake.toString()).put("id", "999");
		later.getJSONObject("attributes").put("filename", "later.csv");
		files.responseJSON.put("data", new JSONArray().put(unfinished).put(later));
		// The copy whose completed_at is null adds nothing, while the renamed copy adds later.csv
		// next to the intake.csv already listed.
		new BDRC_JSONResponseParser(api, files).parseOrgFilesResponseJSON("");
		assertEquals("[intake.csv, later.csv]", org.findWorkflowWithId("32").getFiles().toString());
	}

	@Test
	void cancelledUploadRemovesTheIncompleteFile() throws Exception {
		BDRC_ChunkedUploader.chunkSize = 4;
		Path local = Files.writeString(dir.resolve("part.fcs"), "0123456789");
		Recorder monitor = new Recorder();
		monitor.cancelAfter = 2; // the first chunk goes, the second is cancelled
		api.setUploadMonitor(monitor);
		// This test works in organization "2", so that organization is selected before its
		// workflow is used.
		state.setSelectedOrganization(state.findOrganization("2"), authInfo);
		BDRC_Workflow workflow = state.findOrganization("2").findWorkflowWithId("35");
		BDRC_Response response = api.uploadFile(local.toFile(), "part.fcs", workflow, false);
		assertEquals(720, response.responseCode);
		assertEquals("Incomplete upload of file part.fcs deleted on the server.", response.responseMsg);
		Map<String, String> incomplete = new HashMap<>();
		// The file-explorer listing for the workflow is searched for incomplete files; after the
		// cancel none may remain.
		BDRC_HttpResult result = api.submitFileExplorerRequest("3", "35", "", false, false, true, 1, true);
		new BDRC_JSONResponseParser(api, result).getIncompleteFiles(incomplete);
		assertTrue(result.success);
		assertTrue(incomplete.isEmpty());
	}

	@Test
	void deletesAFileAProjectAndAWorkflow() {
		// The deleted file only disappears from the model once the project is updated from the
		// server.
		assertTrue(api.submitFileDeleteRequest(project.getFileWithName("readme.txt")).success);
		api.updateProject(org, "11", true);
		assertNull(project.getFileWithName("readme.txt"));

		assertTrue(api.submitWorkflowDeleteRequest(org.findWorkflowWithId("32")).success);
		assertTrue(api.submitProjectDeleteRequest(org.findProjectWithId("12")).success);
		// One organization update refreshes both lists: the deleted workflow and project are gone,
		// and project "11" is still there.
		api.updateOrganization("1");
		assertNull(org.findWorkflowWithId("32"));
		assertNull(org.findProjectWithId("12"));
		assertNotNull(org.findProjectWithId("11"));
	}

	@Test
	void fileLockedByAnotherUser() {
		// Files "102" and "101" are locked and unlocked as the server's data says.
		assertTrue(api.isFileLocked("102"));
		assertFalse(api.isFileLocked("101"));
	}

	@Test
	void downloadsEventImagesOfACvwFile() throws Exception {
		// The JSON gives an image file that belongs to the cvw file "103". Downloading it writes
		// the image under its own name into the download folder.
		JSONObject json = new JSONObject().put("createdAt", "2026-02-01T12:00:00Z").put("createdBy", "1")
				.put("name", "event1.png").put("id", "1").put("type", "file").put("version", 1).put("sha512", "")
				.put("mimeType", "image/png").put("size", 14).put("lastModified", "").put("cvwFileId", "103");
		BDRC_HttpResult result = api.downloadImageFile(new BDRC_ImageFile(json, "1", "1"));
		assertTrue(result.success);
		assertEquals("event image 1\n", Files.readString(dir.resolve("event1.png")));

		JSONObject missing = new JSONObject(json.toString()).put("id", "7").put("name", "event7.png");
		// An image id the server does not know gives response code 998.
		assertEquals(998, api.downloadImageFile(new BDRC_ImageFile(missing, "1", "1")).responseCode);

		Map<Integer, String> urls = new TreeMap<>();
		// The callback gets one URL per event index, so asking for 3 events gives the keys 0, 1
		// and 2, each with a URL that is not empty.
		api.submitAllImagesURLsRequest("103", 3, (evt, url) -> urls.put(evt, url));
		assertEquals("[0, 1, 2]", urls.keySet().toString());
		assertTrue(urls.values().stream().noneMatch(String::isEmpty));

		BDRC_HttpResult two = api.submitGetImagePresignedDownloadURLRequest("103", new int[] { 2, 5 });
		// Of the two requested events, the second (5) is answered with an empty presigned URL.
		assertEquals("", two.responseJSON.getJSONArray("data").getJSONObject(1).getJSONObject("attributes").getString("presignedUrl"));
	}

	@Test
	void downloadProgressReachesTheMonitor() {
		List<BDRC_File> files = List.of(project.getFileWithName("readme.txt"), project.getFileWithName("events.cvw"));
		Recorder parent = new Recorder();
		// Two files are downloaded under one MultiFileDownloadMonitor, and the parent must see
		// exactly one start, two chunk counts and one done.
		api.setDownloadsMonitor(new MultiFileDownloadMonitor(files, parent));
		assertTrue(api.downloadFiles(files).success);
		assertEquals(List.of("start 4", "chunk 1", "chunk 2", "done"), parent.events);
	}
}
