/*
 * Runs the command-line entry point in this JVM with argument arrays and checks the files it
 * writes into a temporary folder or the text it prints. Projects and workflows are named either by
 * name or by id, and a file on the server by a slash-separated path under its project or workflow.
 */
package com.telralia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest extends StandInTestBase {

	@TempDir
	Path dir;

	private String run(String... args) {
		return captureOut(() -> BDRC_CommandLine.main(args));
	}

	private String[] login(String... args) {
		// Puts the six sign-in and organization arguments first and the caller's after them; three
		// extra arguments give an array of nine.
		String[] all = new String[args.length + 6];
		System.arraycopy(new String[] { "-user", "ada@example.com", "-password", "ada-pass", "-org", "Northwind Lab" }, 0, all, 0, 6);
		System.arraycopy(args, 0, all, 6, args.length);
		return all;
	}

	@Test
	void downloadsAFileInNestedFoldersByName() throws Exception {
		// For a download, -folder is the local target directory, and the file keeps only the last
		// segment of its server path as its local name.
		run(login("-download", "-project", "Alpha Study", "-folder", dir.toString(), "-file", "Plates/Day 2/Repeats/tube B.fcs"));
		assertEquals("FCS3.1 day two repeat tube B\n", Files.readString(dir.resolve("tube B.fcs")));
	}

	@Test
	void uploadsIntoTheServerFolderAndDownloadsTheSameBytes() throws Exception {
		Path local = Files.writeString(dir.resolve("upload.csv"), "a,b\n1,2\n");
		// For an upload, -folder is the server folder instead. The workflow is given by id here
		// and by name in the download below, and both must name the same workflow for the bytes to
		// come back.
		run(login("-upload", "-workflow", "32", "-folder", "Batch 1/New", "-file", local.toString()));
		Path back = Files.createDirectory(dir.resolve("back"));
		run(login("-download", "-workflow", "Lab Intake", "-folder", back.toString(), "-file", "Batch 1/New/upload.csv"));
		assertEquals("a,b\n1,2\n", Files.readString(back.resolve("upload.csv")));
	}

	@Test
	void mistakesGiveTheirOwnMessage() {
		// Each case stops at its own check, in this order: a missing password, a wrong password,
		// an unknown organization name, a server path whose folder does not exist, and a local
		// file that does not exist.
		assertTrue(run("-help").startsWith("BDRC_CommandLine allows you to download or upload a file."));
		assertEquals("Could not login. User name or password missing.\n",
				run("-download", "-user", "ada@example.com", "-org", "1", "-project", "11", "-file", "x"));
		assertEquals("Login failed.\n",
				run("-download", "-user", "ada@example.com", "-password", "bad", "-org", "1", "-project", "11", "-file", "x"));
		assertEquals("Did not find organization Nowhere\n",
				run("-download", "-user", "ada@example.com", "-password", "ada-pass", "-org", "Nowhere", "-project", "11"));
		assertEquals("File to be downloaded not found\n",
				run(login("-download", "-project", "11", "-folder", dir.toString(), "-file", "No Folder/none.fcs")));
		assertTrue(run(login("-upload", "-project", "11", "-file", dir.resolve("none.txt").toString()))
				.startsWith("File to be uploaded does not exist"));
		// -verbose echoes the options that were given, such as "-org = 1", and none that were not.
		String verbose = run("-verbose", "-org", "1");
		assertTrue(verbose.contains("-org = 1"), verbose);
		assertFalse(verbose.contains("-user"), verbose);
	}
}
