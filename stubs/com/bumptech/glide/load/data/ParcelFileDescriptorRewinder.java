// Stand-in for Glide's ParcelFileDescriptorRewinder (served only as an AAR).
package com.bumptech.glide.load.data;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

public final class ParcelFileDescriptorRewinder {
    private final ParcelFileDescriptor pfd;
    private FileInputStream previous;

    public ParcelFileDescriptorRewinder(ParcelFileDescriptor pfd) {
        this.pfd = pfd;
    }

    /**
     * Rewinds to offset 0 and returns the descriptor: a duplicate of it, since on the JVM closing a
     * stream opened on a descriptor closes the descriptor too. That is how the previous duplicate is
     * closed here.
     */
    public ParcelFileDescriptor rewindAndGet() throws IOException {
        if (previous != null) previous.close();
        ParcelFileDescriptor dup = pfd.dup();
        previous = new FileInputStream(dup.getFileDescriptor());
        previous.getChannel().position(0);
        return dup;
    }
}
