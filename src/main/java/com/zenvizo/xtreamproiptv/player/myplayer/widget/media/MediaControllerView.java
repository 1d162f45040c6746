package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.content.Context;
import android.widget.MediaController;

/** The platform media controller that IJKPlayerVOD shows, hides and toggles. */
public class MediaControllerView extends MediaController {
    public MediaControllerView(Context context) {
        super(context);
    }
}
