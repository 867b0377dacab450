/*
 * Wraps a regular file inside a LocalFolder together with the Base64 MD5 of its content and the
 * modification time recorded when that hash was taken. Its static computeHash is also used by
 * InlineEditor to compare local copies with the server's Source-MD5.
 */
package com.alvonor.foldergrid.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class LocalFile extends UnicodeSupportingFile implements Serializable {

	protected static final transient Logger logger = Logger.getLogger(LocalFile.class);

	long lastModifiedWhenHashed = 0;
	String md5;
	Long id;

	private static final long SIZE_100MB = 100 * 1024 * 1024;

	public LocalFile(LocalFolder localFolder, File f, EventBroadcaster sweeper) throws IOException, NoSuchAlgorithmException {

		this(localFolder, f, null, sweeper);
	}

	public LocalFile(LocalFolder localFolder, File f, String knownHash, EventBroadcaster sweeper) throws IOException,
			NoSuchAlgorithmException {

		// The path is rebuilt from the folder and the normalized name, so isFile checks that path
		// rather than f itself; a non-null knownHash skips rehashing.
		super(localFolder.getAbsolutePath() + File.separator + normalizeString(f.getName()));

		if (!isFile())
			throw new IOException("Attempted to wrap a non-file [" + this.getAbsolutePath() + "] with a LocalFile!");

		this.lastModifiedWhenHashed = f.lastModified();

		if (knownHash == null) {

			this.md5 = computeHash(f, sweeper);
		} else {

			this.md5 = knownHash;
		}

		this.id = null;
	}

	// copy constructor
	public LocalFile(LocalFolder localFolder, LocalFile f) throws IOException {

		super(localFolder.getAbsolutePath() + File.separator + f.getName());

		// Keeps the source's stored time, as the source's path may be gone after a rename.
		this.lastModifiedWhenHashed = f.lastModifiedWhenHashed;
		this.md5 = f.md5;
		this.id = f.id;
	}

	/**
	 * Streams the file through an 8 KB direct buffer, or a 128 KB one above 100 MB, where status
	 * messages also mark the start and end; the 16-byte digest becomes 24 Base64 characters.
	 */
	static String computeHash(File file, EventBroadcaster sweeper) throws NoSuchAlgorithmException, IOException {

		long length = file.length();
		if (length > SIZE_100MB) {

			sweeper.publishStatus("Just a moment - computing a hash signature for a large file: " + file.getName());
		}

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");

		FileInputStream input = null;

		try {
			input = new FileInputStream(file);
			FileChannel ch = input.getChannel();
			int nRead;
			int readSize = 8 * 1024;

			if (length > SIZE_100MB) {
				
				readSize = 128 * 1024;
			}

			ByteBuffer bb = ByteBuffer.allocateDirect(readSize);
			while ((nRead = ch.read(bb)) != -1) {
				// A zero-byte read brings no data, so the loop simply reads again. Otherwise
				// position and limit are set to cover exactly the nRead bytes just read before
				// they are digested.
				if (nRead == 0)
					continue;
				bb.position(0);
				bb.limit(nRead);
				messageDigest.update(bb);
				bb.clear();
			}
		} finally {

			if (input != null)
				input.close();
		}

		if (length > SIZE_100MB) {

			sweeper.publishStatus("Finished computing the hash signature of: " + file.getName());
		}

		return new String(Base64.encodeBase64(messageDigest.digest()));
	}
}
