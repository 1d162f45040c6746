package app.iptv.core.player;

/** What a player host hears from the player view's controls. */
public interface ControlsListener {
    void onControlsVisibilityChanged(boolean visible);

    void onPlaybackCompleted();
}
