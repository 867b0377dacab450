/*
 * End-to-end sync tests: files are written straight into the served folder, which is the remote
 * side, and into the local root, a sweep is run, and both sides are compared on disk. They cover
 * the first sweep, later sweeps after edits, deletes and renames on either side, the timing of
 * period zero, and uploads by the file watcher between sweeps. Remote renames go through the
 * server's own PUT calls, so it keeps file ids and duids across them.
 */
package com.alvonor.foldergrid.sync;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class SyncJobsTest extends StandInTestBase {

	/**
	 * The modification time is set after the write, which would otherwise replace it; parent
	 * folders are created as needed.
	 */
	static void write(File f, String text, long modified) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		f.setLastModified(modified);
	}

	/** Starts synchronization as the window does and waits for the end of its next sweep. */
	void sweepOnce() throws Exception {
		// Cleared so that waitFor sees only this sweep's "Recorded sweep details.".
		shown.clear();
		assertTrue(Client.startSweeper(recorder, prefs, 0));
		waitFor("a sweep", () -> shown.contains("Recorded sweep details."));
		Thread.sleep(2500); // deferred remote deletes
		Client.stopSweeper();
	}

	/** Renames on the appliance, through its own calls. */
	void renameRemote(String kind, Object id, String name) throws Exception {
		// The URL is the appliance URL plus "file/ID" or "folder/DUID"; the server answers 200 on
		// a rename, 409 if the name is taken and 400 for a name with a separator.
		HttpPut put = new HttpPut(prefs.get("fg.applianceURL", null) + kind + "/" + id);
		put.setEntity(new StringEntity("{\"name\":\"" + name + "\"}"));
		HttpResponse response = Client.executeAuthenticatedRequest(put, prefs);
		EntityUtils.consume(response.getEntity());
		assertEquals(200, response.getStatusLine().getStatusCode());
	}

	@Test
	public void laterSweeps() throws Exception {
		syncTeam();
		// Without the watcher, only the second sweep can carry the changes made below.
		prefs.putBoolean("fg.watchFiles", false);
		long old = 1500000000000L;
		for (String name : new String[] {"a.txt", "del-remote.txt", "ren-remote.txt", "Dir/in.txt", "denied.txt"})
			write(new File(served, "Team/" + name), "remote " + name, old);
		for (String name : new String[] {"up.txt", "del-local.txt", "ren-local.txt"})
			write(new File(local, "Team/" + name), "local " + name, old);
		sweepOnce();

		long now = System.currentTimeMillis();
		// The remote a.txt is now newer than the local one, so it must be downloaded; up.txt is
		// newer locally, so it must be uploaded.
		write(new File(served, "Team/a.txt"), "remote newer", now);
		write(new File(local, "Team/up.txt"), "local newer", now);
		write(new File(served, "Team/denied.txt"), "remote newer", now);
		// With only owner write, the server refuses the download with 403; the local copy must
		// keep its old text.
		Files.setPosixFilePermissions(new File(served, "Team/denied.txt").toPath(), PosixFilePermissions.fromString("-w-------"));
		assertTrue(new File(served, "Team/del-remote.txt").delete());
		assertTrue(new File(local, "Team/del-local.txt").delete());
		assertTrue(new File(local, "Team/ren-local.txt").renameTo(new File(local, "Team/renamed-local.txt")));
		renameRemote("file", standIn.fileId("Team/ren-remote.txt"), "renamed-remote.txt");
		// Renaming Team/Dir on the server must move the local Dir, with its file, to Dir2.
		renameRemote("folder", standIn.folders().get("Team/Dir"), "Dir2");
		sweepOnce();

		assertEquals(shown.toString(), "remote newer", read(new File(local, "Team/a.txt")));
		assertEquals("local newer", read(new File(served, "Team/up.txt")));
		assertEquals("a failed download keeps the local copy", "remote denied.txt", read(new File(local, "Team/denied.txt")));
		assertFalse(new File(local, "Team/del-remote.txt").exists());
		assertFalse(new File(served, "Team/del-local.txt").exists());
		assertTrue(new File(served, "Team/renamed-local.txt").exists());
		assertFalse(new File(served, "Team/ren-local.txt").exists());
		assertTrue(new File(local, "Team/renamed-remote.txt").exists());
		assertFalse(new File(local, "Team/ren-remote.txt").exists());
		assertEquals("remote Dir/in.txt", read(new File(local, "Team/Dir2/in.txt")));
		assertFalse(new File(local, "Team/Dir").exists());

		// Renaming the synced top folder itself must change the key in the saved folder map and
		// the local folder name.
		renameRemote("folder", standIn.folders().get("Team"), "Team2");
		sweepOnce();
		assertEquals(Collections.singleton("Team2"), Client.getRemoteFoldersToSync(prefs).keySet());
		assertEquals("remote newer", read(new File(local, "Team2/a.txt")));
		assertFalse(new File(local, "Team").exists());
	}

	/**
	 * Counts in shown, which this test never clears, so the count grows over the whole test.
	 */
	long sweepsDone() {
		return shown.stream().filter(s -> s.contains("Successfully completed sweep")).count();
	}

	@Test
	public void periodZeroSweepsEveryThreeSecondsUntilStopped() throws Exception {
		syncTeam();
		assertTrue(Client.startSweeper(recorder, prefs, 0));
		waitFor("two sweeps", () -> sweepsDone() == 2);
		long second = System.currentTimeMillis();
		waitFor("a third sweep", () -> sweepsDone() == 3);
		long took = System.currentTimeMillis() - second;
		// Between the second and third sweeps more than 2 and less than 4.5 seconds must pass,
		// since period zero means about three seconds.
		assertTrue("a period took " + took, took > 2000 && took < 4500);
		Client.stopSweeper();
		Thread.sleep(3500);
		// After stopping, 3.5 seconds pass with no new sweep.
		assertEquals(3, sweepsDone());
		assertTrue(Client.startSweeper(recorder, prefs, 0));
		waitFor("a sweep after a new start", () -> sweepsDone() == 4);
	}

	@Test
	public void watcherUploadsBetweenSweeps() throws Exception {
		syncTeam();
		// Set after syncTeam, which put 0; the test expects only one sweep to complete, so the
		// watcher alone must carry the later changes.
		prefs.putInt("sweep.period", 1);
		write(new File(local, "Team/old.txt"), "old", 1500000000000L);
		assertTrue(Client.startSweeper(recorder, prefs, 0));
		waitFor("the first sweep", () -> shown.contains("Polling for local modifications."));
		// Taken before the rename, to check that the rename keeps the id.
		long id = standIn.fileId("Team/old.txt");

		write(new File(local, "Team/new.txt"), "created", System.currentTimeMillis());
		waitFor("the new file", () -> new File(served, "Team/new.txt").exists() && read(new File(served, "Team/new.txt")).equals("created"));
		Files.write(new File(local, "Team/new.txt").toPath(), "modified".getBytes());
		waitFor("the change", () -> read(new File(served, "Team/new.txt")).equals("modified"));
		assertTrue(new File(local, "Team/old.txt").renameTo(new File(local, "Team/renamed.txt")));
		waitFor("the rename", () -> new File(served, "Team/renamed.txt").exists() && !new File(served, "Team/old.txt").exists());
		// The same id means the watcher renamed the file on the server rather than uploading a new
		// one.
		assertEquals(id, standIn.fileId("Team/renamed.txt"));
		assertTrue(new File(local, "Team/NewDir").mkdir());
		waitFor("the new folder", () -> new File(served, "Team/NewDir").isDirectory());
		// Exactly one sweep completed, so none of the changes above came from a sweep.
		assertEquals(1, sweepsDone());
	}

	@Test
	public void firstSweep() throws Exception {
		syncTeam();
		long old = 1500000000000L;
		write(new File(served, "Team/a.txt"), "remote a", old);
		write(new File(served, "Team/Sub/b.txt"), "remote b", old);
		write(new File(local, "Team/up.txt"), "local up", old);
		write(new File(local, "Team/LocalSub/c.txt"), "local c", old);
		// An empty local file, which must not be uploaded.
		write(new File(local, "Team/zero.txt"), "", old);
		write(new File(local, "Team/~lock.txt"), "ignored", old);
		sweepOnce();
		assertEquals("remote a", read(new File(local, "Team/a.txt")));
		// A downloaded file must keep the remote modification time, not the time of the download.
		assertEquals(old, new File(local, "Team/a.txt").lastModified());
		assertEquals("remote b", read(new File(local, "Team/Sub/b.txt")));
		assertEquals("local up", read(new File(served, "Team/up.txt")));
		assertEquals("local c", read(new File(served, "Team/LocalSub/c.txt")));
		assertFalse(new File(served, "Team/zero.txt").exists());
		assertFalse(new File(served, "Team/~lock.txt").exists());
	}
}
