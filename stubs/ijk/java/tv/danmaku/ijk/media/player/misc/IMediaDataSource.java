// Stand-in for the IJK player library (not served by any registry): a random-access media source,
// handed to android.media.MediaPlayer as a MediaDataSource.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    /** Reads up to size bytes at position into buffer at offset; -1 at the end. */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
