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
    private final EventBroadcaster sweep;
    private final long tUploaded, pSize;
    private boolean sent = false;

    public RepeatableFileInputStreamEntity(final File file, EventBroadcaster sweep, long tUploaded, long pSize) throws IOException {
        super(new FileInputStreamWithProgress(file, sweep, tUploaded, pSize), pSize);
        this.file = file;
        this.sweep = sweep;
        this.tUploaded = tUploaded;
        this.pSize = pSize;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // The first stream is closed once written, so each resend writes from a new one
        if (sent) {
            new InputStreamEntity(new FileInputStreamWithProgress(file, sweep, tUploaded, pSize), pSize).writeTo(outstream);
        } else {
            sent = true;
            super.writeTo(outstream);
        }
    }

}
