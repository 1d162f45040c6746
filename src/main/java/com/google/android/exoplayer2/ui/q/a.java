package com.google.android.exoplayer2.ui.q;

/** The app's holder of the type ("type_video" or "type_audio") of the media that plays. */
public final class a {
    private static final a INSTANCE = new a();
    private String mediaType;

    public static a a() {
        return INSTANCE;
    }

    public void c(String mediaType) {
        this.mediaType = mediaType;
    }
}
