/*
 * Runs the socket server on its own thread, listening on a free loopback port, and connects one
 * client socket to it. Each call sends one JSON request line and reads one reply line. The tests
 * sign in; fetch an organization, a project, a folder and a workflow; download and upload files;
 * and check that the exit intent ends the serving thread. After each test an exit request is sent
 * if the thread still runs, then the socket is closed and the thread joined for up to five
 * seconds.
 */
package com.telralia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.StandInTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketServerTest extends StandInTestBase {

	@TempDir
	Path dir;

	private Thread serverThread;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 picks a free port, with a backlog of 50. The listener is bound before the thread
		// starts, so the client connect below waits in the backlog until serve accepts it instead
		// of racing the server's startup.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		serverThread = new Thread(() -> {
			try {
				new BDRC_SocketServer().serve(listener);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		serverThread.start();
		socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Auto-flush is on, so each println reaches the server at once.
		out = new PrintWriter(socket.getOutputStream(), true);
	}

	@AfterEach
	void stopServer() throws Exception {
		// The exit request is sent only while the server still runs, since a test may already have
		// stopped it; its reply line is read and dropped.
		if (serverThread.isAlive()) {
			send("{\"intent\":\"exit\"}");
		}
		socket.close();
		serverThread.join(5000);
	}

	/**
	 * Blocks until a whole reply line arrives; readLine gives null if the server closes the
	 * connection first.
	 */
	private String send(String request) throws Exception {
		out.println(request);
		return in.readLine();
	}

	private JSONObject request(String json) throws Exception {
		// Every single quote becomes a double quote, so requests can be written without escaping,
		// and a value therefore cannot carry a single quote of its own.
		return new JSONObject(send(json.replace('\'', '"')));
	}

	/**
	 * Used by the download and upload tests before their own requests; it asserts that both steps
	 * succeed.
	 */
	private void loginAndFetchOrganization() throws Exception {
		assertTrue(request("{'intent':'login','email':'ada@example.com','password':'ada-pass'}").getBoolean("success"));
		assertTrue(request("{'intent':'fetchOrganization','organization_id':'1'}").getBoolean("success"));
	}

	@Test
	void loginAndFetches() throws Exception {
		// A bad password gives success false as a normal reply, and the same connection then
		// accepts the correct login.
		assertFalse(request("{'intent':'login','email':'ada@example.com','password':'bad'}").getBoolean("success"));
		JSONObject login = request("{'intent':'login','email':'ada@example.com','password':'ada-pass'}");
		assertTrue(login.getJSONObject("bdrc").getJSONObject("organizations").has("2"));
		JSONObject org = request("{'intent':'fetchOrganization','organization_id':'1'}");
		// IDs come back as JSON arrays of strings, and comparing toString checks both the members
		// and their order.
		assertEquals("[\"11\",\"12\"]", org.getJSONObject("organization").getJSONArray("projects").toString());
		JSONObject project = request("{'intent':'fetchProject','organization_id':'1','project_id':'11'}");
		// The project lists three files at its top level, while the folder Plates holds two of its
		// own.
		assertEquals(3, project.getJSONObject("project").getJSONArray("files").length());
		JSONObject folder = request("{'intent':'fetchFolder','organization_id':'1','project_id':'11','folder':'Plates'}");
		assertEquals("[\"104\",\"105\"]", folder.getJSONObject("folder").getJSONArray("files").toString());
		JSONObject workflow = request("{'intent':'fetchWorkflow','organization_id':'1','workflow_id':'32'}");
		assertEquals("[\"110\"]", workflow.getJSONObject("workflow").getJSONArray("files").toString());
		// An unknown organization id gives success false.
		assertFalse(request("{'intent':'fetchProject','organization_id':'77','project_id':'11'}").getBoolean("success"));
	}

	@Test
	void downloadFile() throws Exception {
		loginAndFetchOrganization();
		// The temporary folder's path goes into the request as downloadFolder, written into the
		// JSON text as it is.
		String folder = dir.toString();
		assertTrue(request("{'intent':'downloadFile','organization_id':'1','file_id':'105','filename':'plate2.fcs','downloadFolder':'" + folder + "'}")
				.getBoolean("success"));
		assertEquals("FCS3.1 plate two\n", Files.readString(dir.resolve("plate2.fcs")));
		// A file id that the service does not know gives success false.
		assertFalse(request("{'intent':'downloadFile','organization_id':'1','file_id':'999','filename':'x.fcs','downloadFolder':'" + folder + "'}")
				.getBoolean("success"));
	}

	@Test
	void uploadFile() throws Exception {
		loginAndFetchOrganization();
		Path local = Files.writeString(dir.resolve("new.fcs"), "new data");
		// fileToUpload is a local path; the upload goes into the folder Plates of project 11.
		assertTrue(request("{'intent':'uploadFile','organization_id':'1','project_id':'11','folder':'Plates','fileToUpload':'" + local + "'}")
				.getBoolean("success"));
		// The project is fetched before the folder, as in loginAndFetches. The folder then lists
		// three files: the two it had before plus the new one.
		request("{'intent':'fetchProject','organization_id':'1','project_id':'11'}");
		JSONObject folder = request("{'intent':'fetchFolder','organization_id':'1','project_id':'11','folder':'Plates'}");
		assertEquals(3, folder.getJSONObject("folder").getJSONArray("files").length());
	}

	@Test
	void togglesAnswerEmptyAndExitStopsTheServer() throws Exception {
		// toggleDebug and exit both answer with an empty line. After exit the thread finishes
		// within the join, so the AfterEach method finds it stopped and sends nothing.
		assertEquals("", send("{\"intent\":\"toggleDebug\"}"));
		assertEquals("", send("{\"intent\":\"exit\"}"));
		serverThread.join(5000);
		assertFalse(serverThread.isAlive());
	}
}
