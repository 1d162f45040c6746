/*
 * Adapts a RandomAccessFile to IJK's IMediaDataSource so the player can read a local file at
 * absolute positions.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/** A local file read at random positions. */
public class FileMediaDataSource implements IMediaDataSource {
    private final RandomAccessFile file;

    public FileMediaDataSource(File file) throws IOException {
        // The file is opened read-only at construction, so a missing file throws here rather than
        // at the first read.
        this.file = new RandomAccessFile(file, "r");
    }

    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        file.seek(position);
        // The read may return fewer than size bytes, and it returns -1 at the end of the file.
        return file.read(buffer, offset, size);
    }

    public long getSize() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
