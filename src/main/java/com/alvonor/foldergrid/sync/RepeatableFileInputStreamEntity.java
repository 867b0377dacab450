package com.alvonor.foldergrid.sync;

import java.io.File;
import java.io.IOException;

import org.apache.http.entity.InputStreamEntity;

/**
 * Reports itself as repeatable so the HTTP client may resend the body after a retry.
 */
class RepeatableFileInputStreamEntity extends InputStreamEntity {

    public RepeatableFileInputStreamEntity(final File file, EventBroadcaster sweep, long tUploaded, long pSize) throws IOException {
        super(new FileInputStreamWithProgress(file, sweep, tUploaded, pSize), pSize);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

}
