/*
 * Tests that need no server: reading folder JSON into FolderGridFolder, the file hash format,
 * storing the password, renaming a swept child folder, reading the Java version and the
 * percentages published by the progress streams. Each test uses only its own temporary folder or
 * preferences node.
 */
package com.alvonor.foldergrid.sync;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static JsonObject json(String s) {
		// Gson's JsonParser.parse reads leniently, so the single quotes and unquoted keys in these
		// strings are accepted.
		return new JsonParser().parse(s).getAsJsonObject();
	}

	@Test
	public void folderFromJson() {
		FolderGridFolder f = new FolderGridFolder(json("{duid:'d1', name:'Top', updated:'Sun, 18 Jan 2015 02:55:37 GMT',"
				+ " files:[{id:1, name:'a.txt', size:3, md5:'x', 'source-updated':10}, {id:2, name:'a.txt', 'source-updated':20}, {name:'b'}],"
				+ " folders:[{duid:'d2', name:'Sub', folders:[{duid:'d3', name:'Deep'}]}, {duid:'d4', name:'Other'}]}"));
		// "Sun, 18 Jan 2015 02:55:37 GMT" is 1421549737 seconds after the epoch, hence
		// 1421549737000 ms.
		assertEquals(1421549737000L, f.lastmodified);
		assertFalse(f.tooManyFiles);
		// The third file, {name:'b'}, has no id, size, md5 or source-updated, so these asserts pin
		// the defaults: id null, size 0, no versions, writable.
		FolderGridFile missing = f.files.get(2);
		assertNull(missing.id);
		assertEquals(0L, missing.size);
		assertFalse(missing.hasVersions);
		assertTrue(missing.isWritable);
		assertEquals("d3", f.folders.get("Sub").folders.get("Deep").duid);

		// addPaginatedFiles returns how many files it added: 1 for one file, 0 when the object has
		// no files key.
		assertEquals(1, f.addPaginatedFiles(json("{files:[{id:3, name:'c', 'source-updated':5}]}")));
		assertEquals(0, f.addPaginatedFiles(json("{}")));
		// Two entries are named a.txt: id 1 with source-updated 10 and id 2 with 20; the latest is
		// id 2, and three names remain: a.txt, b and c.
		assertEquals(Long.valueOf(2), f.getLatestVersions().get("a.txt").id);
		assertEquals(3, f.getLatestVersions().size());

		// The removed folder is returned once; a second removal of d2 gives null and only Other is
		// left.
		assertEquals("Sub", f.removeFolderByDuid("d2").name);
		assertNull(f.removeFolderByDuid("d2"));
		assertEquals(1, f.folders.size());
	}

	@Test
	public void hashIsBase64OfMd5() throws Exception {
		File file = tmp.newFile("h.txt");
		byte[] bytes = "hello world".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		// The hash is the Base64 of the raw MD5 bytes, not hex, the same form the ApplianceStandIn
		// server sends as md5.
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
		assertEquals(expected, LocalFile.computeHash(file, null));
	}

	@Test
	public void savedPasswordRoundTrip() throws Exception {
		// The nanoTime suffix gives this run its own node; finally removes it even when an assert
		// fails.
		Preferences prefs = Preferences.userRoot().node("com/alvonor/foldergrid/sync/test-" + System.nanoTime());
		try {
			assertNull(Client.getPersistedPassword(prefs));
			Client.persistPassword("s3cret pass", prefs);
			// The bytes stored under fg.password must not contain the password as plain UTF-8
			// text.
			assertFalse(new String(prefs.getByteArray("fg.password", null), StandardCharsets.UTF_8).contains("s3cret"));
			assertEquals("s3cret pass", Client.getPersistedPassword(prefs));
		} finally {
			prefs.removeNode();
		}
	}

	@Test
	public void renameChildFolder() throws Exception {
		LocalFolder root = new LocalFolder(tmp.getRoot().getAbsolutePath());
		File old = tmp.newFolder("old");
		Files.write(new File(old, "f.txt").toPath(), "x".getBytes());
		// A fixed old modification time, checked again after the rename.
		new File(old, "f.txt").setLastModified(1500000000000L);
		LocalFolder swept = new LocalFolder(old.getAbsolutePath());
		swept.fgDUID = "duid";
		swept.recordSweptFile(new LocalFile(swept, new File(old, "f.txt"), null));
		root.recordSweptFolder(swept);
		try {
			// "../escape" holds a separator, so the rename must throw IOException and leave old in
			// place.
			root.renameChildFolder("duid", "old", "../escape");
			fail("a name with a separator must be refused");
		} catch (IOException expected) {
		}
		assertTrue(old.isDirectory());
		root.renameChildFolder("duid", "old", "new");
		assertFalse(old.exists());
		assertTrue(new File(tmp.getRoot(), "new/f.txt").isFile());
		// the renamed folder keeps the signature's time, so its files are not hashed again
		assertEquals(1500000000000L, root.resolveFolderFromLastSweep("new").resolveFileFromLastSweep("f.txt").lastModifiedWhenHashed);
		// a folder gone since the last sweep lists no files
		assertTrue(swept.getFiles(null).isEmpty());
	}

	@Test
	public void javaVersionWithoutSecondDot() {
		String running = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "17");
			// "17" has no second part and reads as 17.0; "1.8.0_292" reads as its first two parts,
			// 1.8.
			assertEquals(17.0, Client.getJavaVersion(), 0);
			System.setProperty("java.version", "1.8.0_292");
			assertEquals(1.8, Client.getJavaVersion(), 0);
		} finally {
			System.setProperty("java.version", running);
		}
	}

	@Test
	public void progressStreamsRoundPercentages() throws Exception {
		final List<Integer> seen = new ArrayList<>();
		EventBroadcaster recorder = new EventBroadcaster() {
			public void publishUploadProgress(int progress) { seen.add(progress); }
			public void publishStatus(String s) { }
			public void publishStatistics() { }
			public void publishWarning(String message) { }
			public void registerSweeperListener(EventListener listener) { }
		};
		File file = tmp.newFile("p.bin");
		// 250 of 400 bytes is 62.5%, and the last value published must be 63, so halves round up.
		try (FileOutputStream out = new FileOutputStreamWithProgress(recorder, 400, file, false)) {
			out.write(new byte[250]);
		}
		assertEquals(Integer.valueOf(63), seen.get(seen.size() - 1));

		Files.write(file.toPath(), new byte[1000]);
		try (FileInputStreamWithProgress in = new FileInputStreamWithProgress(file, recorder, 500, 1000)) {
			// Only the last value published is checked: 51 after the first 12 bytes, and 100 once
			// the rest is read.
			in.read(new byte[12]);
			assertEquals(Integer.valueOf(51), seen.get(seen.size() - 1));
			in.read(new byte[1000]);
			assertEquals(Integer.valueOf(100), seen.get(seen.size() - 1));
		}

		// an upload part sent again, as after a retry, is sent whole
		RepeatableFileInputStreamEntity part = new RepeatableFileInputStreamEntity(file, recorder, 200, 800);
		// Each of the two writeTo calls must send all 800 bytes, so a second write starts the part
		// over instead of continuing where the first ended.
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			part.writeTo(sent);
			assertEquals(800, sent.size());
		}
	}
}
