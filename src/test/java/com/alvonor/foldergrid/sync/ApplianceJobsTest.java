/*
 * Tests sign-in, sign-in with a saved password, choosing remote folders to sync, the version check
 * through a proxy and the too-many-files warning, all against the ApplianceStandIn server that
 * StandInTestBase starts for each test. Each test sets any extra preferences first and only then
 * calls initHttpClient, so the client is built from them, for example with the proxy host and
 * port.
 */
package com.alvonor.foldergrid.sync;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import standin.ApplianceStandIn;

/**
 * Every test here relies on the per-test server, preferences node, served folder and recorder set
 * up by StandInTestBase.
 */
public class ApplianceJobsTest extends StandInTestBase {

	@Test
	public void signInAndOut() throws Exception {
		initHttpClient();
		try {
			// The server refuses a bad /login with 401 and puts the same reason in its
			// Reason-Phrase header and body; the test expects that exact text as the exception
			// message.
			Client.authenticate(prefs, DOMAIN, EMAIL, "wrong");
			fail("a wrong password must be refused");
		} catch (AuthenticationException e) {
			assertEquals("The domain, email or password you entered is incorrect.", e.getMessage());
		}
		assertFalse(Client.isAuthenticated());

		assertTrue(Client.authenticate(prefs, DOMAIN, EMAIL, PASSWORD));
		assertTrue(Client.isAuthenticated());
		// The IPC file exists only while signed in: it is there after authenticate and gone after
		// deauthenticate.
		assertTrue(Client.getFileForIPC().exists());

		assertTrue(Client.deauthenticate());
		assertFalse(Client.isAuthenticated());
		assertFalse(Client.getFileForIPC().exists());
	}

	@Test
	public void automaticSignInWithSavedPassword() throws Exception {
		initHttpClient();
		// With nothing saved, authenticate(prefs) gives false; after persistPassword the same call
		// signs in.
		assertFalse(Client.authenticate(prefs));
		Client.persistPassword(PASSWORD, prefs);
		assertTrue(Client.authenticate(prefs));
		assertTrue(Client.isAuthenticated());
	}

	@Test
	public void remoteFolders() throws Exception {
		new File(served, "Team").mkdir();
		// Two folders share the name Team but not their path, so they get different duids; adding
		// the second under the same local name "Team" must be refused, leaving one entry in the
		// map.
		new File(served, "Other/Team").mkdirs();
		String duid = standIn.folders().get("Team");
		initHttpClient();
		assertTrue(Client.authenticate(prefs, DOMAIN, EMAIL, PASSWORD));

		assertEquals("Team", Client.getRemoteFolderName(duid, prefs));
		// The server answers 404 for an unknown duid, which the client must turn into null.
		assertNull(Client.getRemoteFolderName("no-such-duid", prefs));
		assertTrue(Client.addRemoteFolderToSync(prefs, duid, "Team"));
		assertFalse(Client.addRemoteFolderToSync(prefs, standIn.folders().get("Other/Team"), "Team"));
		assertEquals(Collections.singletonMap("Team", duid), Client.getRemoteFoldersToSync(prefs));

		Client.removeRemoteFolder(prefs, "Team");
		assertTrue(Client.getRemoteFoldersToSync(prefs).isEmpty());
	}

	@Test
	public void updateCheckThroughProxy() throws Exception {
		prefs.put("proxy.host", "127.0.0.1");
		prefs.put("proxy.port", String.valueOf(standIn.getPort()));
		initHttpClient();
		assertEquals("1.2.0", Client.fetchLatestVersion());
	}

	@Test
	public void windowStartsWhenLatestVersionHasOneDot() throws Exception {
		// Skipped without a display, since SweeperFrame needs one.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File oneDot = tmp.newFile("version.txt");
		Files.write(oneDot.toPath(), "1.1".getBytes());
		// A second server whose version file holds "1.1", a version with one dot; the test passes
		// if initialize runs on the event thread without throwing.
		ApplianceStandIn vendor = new ApplianceStandIn(0, DOMAIN, EMAIL, PASSWORD, served.toPath(), oneDot.toPath());
		vendor.start();
		try {
			prefs.put("proxy.host", "127.0.0.1");
			prefs.put("proxy.port", String.valueOf(vendor.getPort()));
			initHttpClient();
			SwingUtilities.invokeAndWait(() -> new SweeperFrame(prefs).initialize());
		} finally {
			vendor.stop();
		}
	}

	@Test
	public void tooManyFilesIsWarned() throws Exception {
		File big = new File(served, "Team/Big");
		big.mkdirs();
		for (int i = 0; i < 3; i++) Files.write(new File(big, "f" + i).toPath(), new byte[] {1});
		// Big holds 3 files and the limit is 2, so listing Big gets 413; the warning naming [Big]
		// must appear within waitFor's 30 seconds.
		standIn.maxFiles = 2;
		syncTeam();
		assertTrue(Client.startSweeper(recorder, prefs, 0));
		waitFor("the warning", () -> shown.stream().anyMatch(s -> s.contains("[Big] has too many files/folders")));
	}
}
