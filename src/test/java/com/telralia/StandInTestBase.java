package com.telralia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.CloudStandIn;

/**
 * Starts a fresh stand-in on a free port for each test, points the client at it and resets the
 * client's static state.
 */
public abstract class StandInTestBase {

	protected CloudStandIn standIn;

	@BeforeEach
	void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, so tests never collide on one.
		standIn = CloudStandIn.start(0);
		System.setProperty("bdrc.api.url", standIn.getApiUrl());
		System.setProperty("bdrc.web.url", standIn.getWebUrl());
		// The client reads these properties on each call, so they must be set before any request.
		System.setProperty("bdrc.portal.url", standIn.getPortalUrl());
		// Token, user and URL caches are static and would otherwise carry over from the previous
		// test.
		BDRC_API.unsetBDRCToken();
		BDRC_State.setUser(null);
		BDRC_State.users.clear();
		BDRC_State.presignedDownloadURLs.clear();
	}

	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	/** Runs the code and returns what it printed on System.out. */
	public static String captureOut(Runnable code) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			code.run();
		} finally {
			// Restored in finally, so System.out comes back even if the code throws.
			System.setOut(old);
		}
		return out.toString();
	}
}
