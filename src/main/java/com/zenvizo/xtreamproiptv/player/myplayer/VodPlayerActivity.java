/*
 * Connects the player view to its seek bar, time label and this activity as controls listener,
 * then starts the movie from the intent's data URI. It also wires the play, pause, aspect and
 * track buttons to the view. The listener link is how the end of playback reaches
 * onPlaybackCompleted, which closes the screen.
 */
package com.zenvizo.xtreamproiptv.player.myplayer;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.IJKPlayerVOD;
import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.MediaControllerView;

import app.iptv.core.player.ControlsListener;

/** Plays the intent's data URI as a movie, full screen, in an IJKPlayerVOD; closes at the end. */
public class VodPlayerActivity extends AppCompatActivity implements ControlsListener {
    private IJKPlayerVOD videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        videoView = findViewById(R.id.video_view);
        // The view is passed to itself as a separate argument, and this activity serves as both
        // the Activity and the ControlsListener.
        videoView.attachViews(this, videoView, findViewById(R.id.app_video_seekBar),
                findViewById(R.id.app_video_time), this);
        videoView.hideSystemUi();
        videoView.setVideoUri(getIntent().getData(), true, 0, "movie");
        videoView.setMediaController(new MediaControllerView(this));
        videoView.start();
        findViewById(R.id.exo_play).setOnClickListener(v -> videoView.start());
        findViewById(R.id.exo_pause).setOnClickListener(v -> videoView.pause());
        findViewById(R.id.exo_aspect).setOnClickListener(v -> videoView.cycleAspectRatio());
        findViewById(R.id.exo_tracks).setOnClickListener(v -> showTrackDialog());
    }

    private void showTrackDialog() {
        // A new dialog is built on every tap, and the view is given its radio groups and no-track
        // labels for video, audio and subtitles.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_vod_tracks);
        videoView.buildTrackDialog(dialog.findViewById(R.id.rg_video), dialog.findViewById(R.id.rg_audio),
                dialog.findViewById(R.id.rg_subtitle), dialog, dialog.findViewById(R.id.tv_no_video),
                dialog.findViewById(R.id.tv_no_audio), dialog.findViewById(R.id.tv_no_subtitle));
        dialog.show();
    }

    @Override
    public void onControlsVisibilityChanged(boolean visible) {
    }

    @Override
    public void onPlaybackCompleted() {
        finish();
    }

    @Override
    protected void onPause() {
        // Nothing restarts playback on return, so the user has to tap play again.
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoView.cancelPendingMessages();
        videoView.releasePlayer();
        super.onDestroy();
    }
}
