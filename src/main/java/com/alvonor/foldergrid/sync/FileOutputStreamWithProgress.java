/*
 * Writes to a file, optionally appending, and after each write reports the bytes written through
 * this stream as a rounded percentage of the given content length.
 */
package com.alvonor.foldergrid.sync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class FileOutputStreamWithProgress extends FileOutputStream {

	private final EventBroadcaster sweeper;
	private final long contentLength;
	/**
	 * Starts at zero even in append mode, so bytes already in the file are not counted; writing 50
	 * of 200 reports 25.
	 */
	private long alreadyWritten;
	
	public FileOutputStreamWithProgress(final EventBroadcaster sweeper, 
			                            final long contentLength, 
			                            final File nativeFile, 
			                            final boolean append) throws FileNotFoundException {
		super(nativeFile, append);
		this.contentLength = contentLength;
		this.sweeper = sweeper;
	}
		
	@Override
	public void write(byte[] buffer) throws IOException {
		super.write(buffer);
		// The whole array length is counted, since the superclass writes all of it or throws.
		alreadyWritten += buffer.length;
		sweeper.publishUploadProgress((int)(alreadyWritten * 100.0 / contentLength + 0.5));
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		super.write(buffer, offset, count);
		alreadyWritten += count;
		sweeper.publishUploadProgress((int)(alreadyWritten * 100.0 / contentLength + 0.5));
	}

	@Override
	public void write(int oneByte) throws IOException {
		super.write(oneByte);
		alreadyWritten++;
		sweeper.publishUploadProgress((int)(alreadyWritten * 100.0 / contentLength + 0.5));
	}
}
