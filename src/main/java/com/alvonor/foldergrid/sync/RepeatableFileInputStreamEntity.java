package com.alvonor.foldergrid.sync;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * Reports itself as repeatable so the HTTP client may resend the body after a retry; a resend
 * reads the part again from the file.
 */
class RepeatableFileInputStreamEntity extends InputStreamEntity {

    private final File file;
    private final EventBroadcaster sweeper;
    private final long totalUploaded, partSize;
    private boolean sent = false;

    public RepeatableFileInputStreamEntity(final File file, EventBroadcaster sweeper, long totalUploaded, long partSize) throws IOException {
        super(new FileInputStreamWithProgress(file, sweeper, totalUploaded, partSize), partSize);
        this.file = file;
        this.sweeper = sweeper;
        this.totalUploaded = totalUploaded;
        this.partSize = partSize;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // The first stream is closed once written, so each resend writes from a new one
        if (sent) {
            new InputStreamEntity(new FileInputStreamWithProgress(file, sweeper, totalUploaded, partSize), partSize).writeTo(outstream);
        } else {
            sent = true;
            super.writeTo(outstream);
        }
    }

}
