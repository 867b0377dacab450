package com.alvonor.foldergrid.sync;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class InlineEditingTest extends StandInTestBase {

	/** A second start of the program, as a user runs it: java ... Client -i NAME -f URL. */
	String secondStart(long fileId) throws Exception {
		// Uses this JVM's java binary and class path (Surefire's property when set) and gives the
		// child the test's temporary folder as java.io.tmpdir; stderr is merged and all output
		// read before waiting, and a non-zero exit fails with that output as the message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Djava.io.tmpdir=" + tmp.getRoot(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"com.alvonor.foldergrid.sync.Client", "-i", "inline", "-f", "foldergrid://file/" + fileId)
				.redirectErrorStream(true).start();
		String output = IOUtils.toString(p.getInputStream(), "UTF-8");
		assertEquals(output, 0, p.waitFor());
		return output;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void secondStartOpensFileForInlineEditing() throws Exception {
		File editable = new File(served, "Team/notes.txt");
		editable.getParentFile().mkdirs();
		Files.write(editable.toPath(), "v1".getBytes());
		File readOnly = new File(served, "Team/fixed.txt");
		Files.write(readOnly.toPath(), "fixed".getBytes());
		Files.setPosixFilePermissions(readOnly.toPath(), PosixFilePermissions.fromString("r--r--r--"));
		long editableId = standIn.fileId("Team/notes.txt"), readOnlyId = standIn.fileId("Team/fixed.txt");
		// Placed under the same temporary root the child gets as java.io.tmpdir.
		Client.instanceDataTempFolder = new File(tmp.getRoot(), "fgfoldersync/Client-inline");
		Client.instanceDataTempFolder.mkdirs();
		initHttpClient();

		// Before sign-in, the second launch must report that the user has not signed in.
		assertTrue(secondStart(editableId).contains("you have not signed-in"));

		assertTrue(Client.authenticate(prefs, DOMAIN, EMAIL, PASSWORD));
		// the window is the editor's listener in the program; here the test listens
		Field editorField = Client.class.getDeclaredField("inlineEditor");
		editorField.setAccessible(true);
		// Slot 0 of statusListeners is replaced, so the list must already hold a listener by now
		// or set throws.
		Field listeners = InlineEditor.class.getDeclaredField("statusListeners");
		listeners.setAccessible(true);
		((List<EventListener>) listeners.get(editorField.get(null))).set(0, recorder);

		secondStart(editableId);
		secondStart(readOnlyId);
		File session = new File(Client.instanceDataTempFolder, "session");
		File copy = new File(session, editableId + "/notes.txt");
		File readOnlyCopy = new File(session, readOnlyId + "/fixed.txt");
		// Waits until both copies exist and at least four messages have been shown.
		waitFor("both copies", () -> copy.exists() && readOnlyCopy.exists() && shown.size() >= 4);
		assertEquals("v1", read(copy));
		assertTrue(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		// The served fixed.txt is r--r--r--, so the server reports it not writable and its copy
		// must lack owner write.
		assertFalse(Files.getPosixFilePermissions(readOnlyCopy.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertTrue(shown.toString(), shown.contains("Unable to open the requested file using your default editor."));

		// Saving the copy must upload it: the served file gets the new text and keeps its id.
		Files.write(copy.toPath(), "v2 saved".getBytes());
		waitFor("the new revision", () -> read(editable).equals("v2 saved"));
		assertEquals(editableId, standIn.fileId("Team/notes.txt"));

		assertTrue(Client.deauthenticate());
		assertFalse(session.exists());
	}
}
