// Stand-in for the IJK player library (not served by any registry): one track of the media, as
// IjkMediaPlayer maps it from android.media.MediaPlayer.TrackInfo.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    /** The platform's track types: 1 video, 2 audio, 3 timed text, 4 subtitle, 5 metadata. */
    int getTrackType();

    IjkMediaFormat getFormat();

    String getLanguage();

    /** A one-line description, e.g. "audio, audio/mp4a-latm". */
    String getInfoInline();
}
