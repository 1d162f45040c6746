/*
 * Walks the completed downloads in an ExoPlayer DownloadIndex to find one whose request URI equals
 * the given one.
 */
package com.zenvizo.xtreamproiptv.player;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Answers which streams of a URI are held by a completed download in ExoPlayer's download index. */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /**
     * Returns the stream keys of the first match; no match and a read error both give an empty
     * list.
     */
    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // try-with-resources closes the cursor on every exit, including the early return.
        try (DownloadCursor cursor = downloadIndex.getDownloads(Download.STATE_COMPLETED)) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                if (download.request.uri.equals(uri)) {
                    return download.request.streamKeys;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
}
