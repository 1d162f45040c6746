// Stand-in for the IJK player library (not served by any registry): a track's format, wrapping the
// platform's MediaFormat (null when the platform gives none, as for its audio and video tracks).
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public final class IjkMediaFormat {
    private final MediaFormat format;

    public IjkMediaFormat(MediaFormat format) {
        this.format = format;
    }

    /** The value of a MediaFormat key, or null. */
    public String getString(String key) {
        return format != null && format.containsKey(key) ? format.getString(key) : null;
    }
}
