/*
 * Base for the tests that talk to a server: before each test it starts ApplianceStandIn on a port
 * the system picks, serving a new "served" folder, and fills a new preferences node with the
 * server URL, domain, user and local root; after each test it stops sweeping, signs out, stops the
 * server and deletes the node. Tests read what the program showed from shown, filled by recorder,
 * and poll for results with waitFor. Client.instanceDataTempFolder is static and is set again for
 * every test.
 */
package com.alvonor.foldergrid.sync;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.ApplianceStandIn;

/** Starts the appliance stand-in on a free port and gives each test its own preferences node. */
public abstract class StandInTestBase {

	/**
	 * The server compares all three values exactly, so these must match what it is constructed
	 * with.
	 */
	static final String DOMAIN = "example", EMAIL = "user@example.com", PASSWORD = "pw";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ApplianceStandIn standIn;
	File served;
	File local;
	Preferences prefs;

	/** Records what the program shows in its status log and warnings. */
	final List<String> shown = new CopyOnWriteArrayList<>();
	/**
	 * The program calls these from its own threads while the test thread reads shown, hence the
	 * copy-on-write list; only status and warning texts are kept, while statistics, progress and
	 * issue calls are dropped.
	 */
	final EventListener recorder = new EventListener() {
		public void updateStatusAsync(String s) { shown.add(s); }
		public void updateStatistics(int folderCount, int fileCount, int actionCount) { }
		public void publishWarning(String s) { shown.add(s); }
		public void publishModalWarning(String s) { shown.add(s); }
		public void publishUploadProgress(int progress) { }
		public void displayIssue() { }
		public void displayNoIssues() { }
	};

	@Before
	public void startStandIn() throws Exception {
		served = tmp.newFolder("served");
		local = tmp.newFolder("local");
		// Port 0 lets the system pick a free port, read back with getPort; the version file path
		// is relative to the working directory.
		standIn = new ApplianceStandIn(0, DOMAIN, EMAIL, PASSWORD, served.toPath(), Paths.get("stubs/version.txt"));
		standIn.start();
		prefs = Preferences.userRoot().node("com/alvonor/foldergrid/sync/test-" + System.nanoTime());
		prefs.put("fg.applianceURL", "http://127.0.0.1:" + standIn.getPort() + "/");
		prefs.put("fg.domain", DOMAIN);
		prefs.put("fg.user", EMAIL);
		// The local root is stored per domain, under a key ending in the domain name.
		prefs.put("local.root." + DOMAIN, local.getAbsolutePath());
		Client.instanceDataTempFolder = tmp.newFolder("instance");
	}

	/** Builds the HTTP client as the program does at start, from the preferences. */
	void initHttpClient() throws Exception {
		// initHttpClient is private and static in Client, so it is called through reflection with
		// a null receiver; anything it throws comes back wrapped in InvocationTargetException.
		Method init = Client.class.getDeclaredMethod("initHttpClient", Preferences.class);
		init.setAccessible(true);
		init.invoke(null, prefs);
	}

	/** Signs in with a saved password and stores the served folder Team for 3-second sweeps. */
	void syncTeam() throws Exception {
		new File(served, "Team").mkdirs();
		prefs.putInt("sweep.period", 0);
		// Local names starting with ~ are ignored; SyncJobsTest.firstSweep checks that ~lock.txt
		// is not uploaded.
		prefs.put("local.ignore.patterns", "~.*");
		initHttpClient();
		Client.persistPassword(PASSWORD, prefs);
		Client.addRemoteFolderToSync(prefs, standIn.folders().get("Team"), "Team");
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls every 100 ms for up to 30 seconds; on timeout the message lists everything shown
		// so far.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " " + shown);
			Thread.sleep(100);
		}
	}

	@After
	public void stopStandIn() throws Exception {
		// Sweeping stops and the user signs out while the server still answers; the node is
		// removed last so no preferences remain after the test.
		Client.stopSweeper();
		Client.deauthenticate();
		standIn.stop();
		prefs.removeNode();
	}
}
