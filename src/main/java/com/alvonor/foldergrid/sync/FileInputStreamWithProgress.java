/*
 * Reads a file from a given offset and, after every read call, reports the share of the content
 * length read so far to an EventBroadcaster as a whole percentage.
 */
package com.alvonor.foldergrid.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class FileInputStreamWithProgress extends FileInputStream {
	
	private EventBroadcaster sweeper;
	private final long contentLength;
	private long alreadyRead;
	
	public FileInputStreamWithProgress(final File file, 
			                           final EventBroadcaster sweeper,
			                           final long seek_position,
			                           final long content_length) throws IOException {
		super(file);
		skip(seek_position);
		contentLength = content_length;
		this.sweeper = sweeper;
		// The skipped prefix counts as already read, so resuming at 500 of 1000 bytes reports 50
		// on the first read.
		this.alreadyRead = seek_position;
	}
		
	@Override
	public int read() throws IOException {
		final int readOneByte = super.read();
		if (readOneByte != -1) {
			alreadyRead = alreadyRead + 1;
		}
		// Adding 0.5 before the cast rounds to nearest: 1 of 3 bytes gives 33.83, reported as 33;
		// progress is also published at end of stream, unchanged.
		sweeper.publishUploadProgress((int)(alreadyRead * 100.0 / contentLength + 0.5));
		return readOneByte;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int bytesRead = super.read(b, off, len);
		if (bytesRead > 0) {
			alreadyRead = alreadyRead + bytesRead;
		}
		sweeper.publishUploadProgress((int)(alreadyRead * 100.0 / contentLength + 0.5));
		return bytesRead;
	}

	@Override
	public int read(byte[] b) throws IOException {
		final int bytesRead = super.read(b);
		if (bytesRead > 0) {
			alreadyRead = alreadyRead + bytesRead;
		}
		sweeper.publishUploadProgress((int)(alreadyRead * 100.0 / contentLength + 0.5));
		return bytesRead;
	}
}
