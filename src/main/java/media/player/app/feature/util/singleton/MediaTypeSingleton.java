package media.player.app.feature.util.singleton;

/** The type ("type_video" or "type_audio") of the media that plays. */
public final class MediaTypeSingleton {
    private static final MediaTypeSingleton INSTANCE = new MediaTypeSingleton();
    private String mediaType;

    public static MediaTypeSingleton getInstance() {
        return INSTANCE;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
