/*
 * A FrameLayout that plays a stream through an IjkMediaPlayer and drives the activity's own
 * controls, seek bar, gesture overlays and track dialog. setVideoUri stores the URI and calls
 * openVideo, but the player is only opened once a render surface exists, so onSurfaceCreated may
 * do the real open. Player callbacks update currentState and targetState and call
 * handleStateChange, which switches the loading, status and play/pause views, applies saved track
 * choices and schedules retries after errors. uiHandler runs the progress tick, timed control
 * hiding, overlay hiding and deferred seeks. attachViews must run before a URI is set, because
 * opening uses the activity and view helper it stores.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.player.myplayer.services.MediaPlayerService;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;
import app.data.AppSettings;
import app.iptv.core.player.ControlsListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

public class IJKPlayerVOD extends FrameLayout implements MediaController.MediaPlayerControl {
    // --- [Constants] ---
    private static final int STATE_PLAYING = 3;
    /**
     * Message codes for uiHandler. The progress tick redraws the seek bar and time label,
     * hide-controls hides the control bar, hide-overlay hides the volume, brightness and
     * fast-forward boxes, and apply-seek performs a parked gesture seek.
     */
    private static final int MSG_HIDE_CONTROLS = 2;
    private static final int MSG_HIDE_OVERLAY = 4;
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_APPLY_SEEK = 3;
    /**
     * cycleAspectRatio passes these values to the render view. The array index also picks the
     * label it shows, and the array length sets where the cycle wraps back to 0.
     */
    private static final int[] ASPECT_RATIOS = new int[]{
            0,
            1,
            2,
            3,
            4,
            5
    };

    public boolean allowSkip, debugEnabled, forceReload, fitScreen, autoRotate, keepScreenOn;
    /**
     * Built in init and added at the bottom of this layout with a 40 px margin; the timed-text
     * listener fills it with each cue or hides it when the cue is null.
     */
    public TextView subtitleView;

    // --- [Player] ---
    private IMediaPlayer mediaPlayer = null;
    private RenderView renderView;
    private RenderView.RenderHolder surfaceHolder = null;
    private Uri uri;
    private Map<String, String> headers;
    // --- [State] ---
    private int currentState = 0, targetState = 0;
    /**
     * canPause and the two seek flags are only set here, so the MediaPlayerControl getters below
     * report true for every stream.
     */
    private boolean fullScreen, canPause = true, canSeekBackward = true, canSeekForward = true;
    private int videoWidth, videoHeight;
    private int surfaceWidth, surfaceHeight;
    private int videoSarNum, videoSarDen;
    private int videoRotation;
    String streamType;
    private long prepareTime;
    private long seekTime;
    /**
     * Position in ms to seek to once the player becomes playable; 0 means no pending seek.
     * setVideoUri sets it from the start position, seekTo parks a value here while the player
     * isn't ready, and a seek that is actually issued clears it to 0.
     */
    private int seekWhenPrepared;
    /**
     * Last percentage reported by the buffering listener, reset to 0 on every open. updateProgress
     * multiplies it by 10 to fit the 0..1000 seek bar scale.
     */
    private int bufferPercentage;
    // --- [Seek / Progress] ---
    private SeekBar seekBar;
    private TextView timeText;
    /**
     * Position read by updateProgress instead of the player's own position while progressFlag is
     * set.
     */
    private int seekbarPosition = 0;
    private int currentWindowIndex = 0;
    /**
     * A gesture seek target in ms, or -1 for none. endGesture only posts the apply-seek message
     * when it is 0 or more, and the handler resets it to -1 after seeking.
     */
    private long pendingSeekPosition = -1;
    /**
     * When true, each progress tick takes its position from seekbarPosition and seeks the player
     * there instead of reading the player's position.
     */
    private boolean progressFlag = false;
    /**
     * True between the start and stop of a seek bar drag. updateProgress returns at once while it
     * is set, and the progress loop stops re-posting itself.
     */
    protected boolean isSeeking;
    /**
     * When true, every drag step seeks immediately and the music stream is muted for the length of
     * the drag; otherwise only the release seeks.
     */
    protected boolean seekOnDrag;

    // --- [Gesture / Controls UI] ---
    private MediaControllerView mediaController;
    private ControlsListener controlsListener;
    private GestureDetector gestureDetector;
    private ViewHelper viewHelper;
    private View videoBox;
    /**
     * Gates whether the progress tick keeps re-posting itself and decides what a single tap does.
     */
    private boolean controlsShowing, overlayEnabled;
    /**
     * Delay in ms before controls shown with the normal timeout are hidden again by a
     * hide-controls message.
     */
    private int controlsTimeout = 7000;
    /**
     * screenWidth is read from the display in openVideo and splits touches into left and right
     * halves; savedVolume is the stream volume at the start of a gesture, with -1 meaning not read
     * yet.
     */
    private int screenWidth, savedVolume = -1;
    /**
     * Window brightness at the start of a brightness gesture, -1 until the first scroll step reads
     * it; endGesture sets it back to -1.
     */
    private float savedBrightness = -1f;

    // --- [Retry Logic] ---
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Starts at 4 but setRenderView overwrites it from the saved aspect index, and
     * cycleAspectRatio advances it.
     */
    private int aspectIndex = 4;
    private int aspectRatio = ASPECT_RATIOS[0];
    // --- [Audio] ---
    private AudioManager audioManager;
    /**
     * Highest music-stream volume, read in openVideo; adjustVolume scales gesture deltas by it.
     */
    private int maxVolume;

    // --- [Activity & Context] ---
    private String logTag = "IJKPlayerVOD";
    private Activity activity;
    /**
     * The instance handed to attachViews; the seek bar, progress tick and gestures call playback
     * and size methods through this reference.
     */
    private IJKPlayerVOD videoView;
    /**
     * Both handlers are created in attachViews on the calling thread's looper. hideHandler carries
     * the delayed retry and is what cancelPendingMessages clears; aspectHandler only hides the
     * aspect-ratio label.
     */
    private Handler hideHandler, aspectHandler;
    private Context appContext;
    // --- [Track Selection State] ---
    private Boolean videoDisableAdded = false, audioDisableAdded = false,
            subtitleDisableAdded = false, hasVideoTracks = false;
    /**
     * Per-dialog flags reset at the start of buildTrackDialog. The Disable flags make sure each
     * group gets one Disable button before its first track, and the has-flags decide which "no
     * tracks" labels appear.
     */
    private Boolean hasAudioTracks = false, hasSubtitleTracks = false;

    /**
     * One-shot flag: the next updateProgress call hides the controls, clears the flag and skips
     * the refresh.
     */
    private boolean skipNextSync = false;
    /**
     * The seek bar runs from 0 to 1000 (setMax in openVideo), so progress maps to milliseconds as
     * duration * progress / 1000. With a 120000 ms duration, progress 250 gives 30000 ms.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act here; the programmatic setProgress calls from updateProgress
            // would otherwise turn every tick into a seek.
            if (!fromUser || mediaPlayer == null) {
                return;
            }
            viewHelper.findView(R.id.app_video_status).hide();
            int newPosition = (int) (videoView.getDuration() * (progress * 1.0 / 1000));
            String target = formatMillis(newPosition);
            if (seekOnDrag) {
                videoView.seekTo(newPosition);
            }
            // The label shows the drag target over the total even when seekOnDrag is off, so the
            // user sees where the release will land.
            timeText.setText(target + "/" + formatTime(videoView.getDuration()));
        }

        public void onStartTrackingTouch(SeekBar bar) {
            Log.i(logTag, "onStartTrackingTouch()");
            isSeeking = true;
            // Controls are shown with a one-hour timeout so they stay up during the drag, and the
            // progress tick is removed so it can't pull the thumb back.
            showControls(3600000);
            uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            if (seekOnDrag) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }

        // Seeks to the final thumb position, returns the controls to the normal timeout and
        // unmutes the stream. isSeeking is cleared before the tick is re-posted 1 s later, so that
        // tick isn't skipped.
        public void onStopTrackingTouch(SeekBar bar) {
            Log.i(logTag, "onStopTrackingTouch()");
            if (mediaPlayer == null) {
                return;
            }
            long newPos = (long) (videoView.getDuration() * (bar.getProgress() * 1.0 / 1000));
            videoView.seekTo((int) newPos);
            Log.i(logTag, "seeked()");
            showControls(controlsTimeout);
            uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isSeeking = false;
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
        }

        // Always pads hours to two digits: 3725000 ms is 3725 s, giving "01:02:05"; under an hour,
        // 65000 ms gives "01:05".
        private String formatMillis(long ms) {
            long totalSeconds = ms / 1000;
            long seconds = totalSeconds % 60;
            long minutes = (totalSeconds / 60) % 60;
            long hours = totalSeconds / 3600;
            if (hours > 0) {
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format("%02d:%02d", minutes, seconds);
        }
    };
    /**
     * Bound to the main looper, so every message runs on the UI thread whichever thread sends it.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            // Live streams end the loop at once. Otherwise the tick redraws and re-posts itself
            // every 300 ms only while controls are shown and no drag is active, so hiding controls
            // or starting a drag ends the loop and showControls restarts it.
            if (type == MSG_UPDATE_PROGRESS) {
                if (streamType.equals("live")) {
                    return;
                }
                updateProgress();
                if (!isSeeking && controlsShowing) {
                    Message next = uiHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                    uiHandler.sendMessageDelayed(next, 300);
                    updatePlayPauseButton();
                }
                return;
            }
            // The remaining branches: hide-overlay hides the three gesture boxes, hide-controls
            // hides the bar, and apply-seek performs the parked seek unless the stream is live.
            if (type != MSG_APPLY_SEEK) {
                if (type != MSG_HIDE_CONTROLS) {
                    if (type == MSG_HIDE_OVERLAY) {
                        viewHelper.findView(R.id.app_video_volume_box).hide();
                        viewHelper.findView(R.id.app_video_brightness_box).hide();
                        viewHelper.findView(R.id.ll_fast_forward).hide();
                    }
                } else {
                    hideControls(false);
                }
            } else {
                long pos = pendingSeekPosition;
                if (!streamType.equals("live") && pos >= 0) {
                    videoView.seekTo((int) pos);
                    pendingSeekPosition = -1;
                }
            }
        }
    };

    public IJKPlayerVOD(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Returns the position shown in ms, or 0 when skipped by a drag or the one-shot flag. Seek bar
     * progress is position * 1000 / duration computed in long, since a two-hour position of
     * 7,200,000 ms times 1000 exceeds the int range.
     */
    private int updateProgress() {
        if (isSeeking) {
            return 0;
        }
        if (skipNextSync) {
            hideControls(true);
            skipNextSync = false;
            return 0;
        }
        int position;
        // With the progress flag set, the position comes from seekbarPosition and the player is
        // sought there on every tick.
        if (videoView.getProgress()) {
            position = videoView.getCurrentPositionSeekbar();
            videoView.seekTo(position);
        } else {
            position = videoView.getCurrentPosition();
        }
        int duration = videoView.getDuration();
        if (seekBar != null) {
            // The duration > 0 check keeps both a zero duration and the -1 returned when not
            // playable out of the division; with 30000 of 120000 ms the thumb goes to 250.
            if (duration > 0) {
                int prog = (int) (position * 1000L / duration);
                seekBar.setProgress(prog);
            }
            int buffered = videoView.getBufferPercentage();
            // Buffer percentage 0..100 times 10 fits the 0..1000 scale, so 40 percent buffered
            // draws secondary progress at 400.
            seekBar.setSecondaryProgress(buffered * 10);
        }
        // A zero duration is shown as "Live"; any other value, including -1, goes through
        // formatTime.
        if (duration == 0) {
            timeText.setText("Live");
        } else {
            String current = formatTime(position);
            String total = formatTime(duration);
            timeText.setText(current + "/" + total);
        }
        return position;
    }

    /**
     * Hides the video view and shows the status panel with the message; handleStateChange uses it
     * once retries run out.
     */
    private void showErrorText(String message) {
        viewHelper.findView(R.id.video_view).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(message);
    }

    /**
     * Callers in this class pass -1 for errors, 1 for opening or buffering start, 2 for rendering
     * start and 6 for buffering end; 3 and 4 update the play/pause pair. Any other value returns
     * without changing views.
     */
    private void handleStateChange(int state) {
        if (state == -1) {
            // Once the limit is reached the overlay is cleared, the error text is shown and the
            // player released. retryCount isn't cleared here, so only a later good state resets
            // it.
            if (retryCount >= maxRetries) {
                resetOverlay();
                String msg = activity.getResources().getString(R.string.small_problem);
                showErrorText(msg);
                releasePlayer();
            } else {
                // Positions of 100 ms or less aren't stored as a resume point.
                long pos = mediaPlayer.getCurrentPosition();
                if (pos > 100) {
                    AppSettings.Prefs.setResumePosition(pos);
                }

                // The retry runs on hideHandler, so a cancelPendingMessages within the next 3
                // seconds cancels it. retryCount rises inside the runnable, so
                // the first retry toasts "(1/5)" with the default limit.
                hideHandler.postDelayed(new Runnable() {
                    public void run() {
                        retryCount++;
                        resetOverlay();
                        String retryText = activity.getResources().getString(R.string.play_back_error);
                        ToastUtils.show(activity, retryText + " (" + retryCount + "/" + maxRetries + ")");
                        openVideo();
                        start();
                    }
                }, 3000);
            }
            return;
        }
        // Branch layout: 1 only shows the loading view; 3 shows pause; 4 shows play and the
        // controls and returns early; 2 applies saved track choices; 2 and 6 also reveal the video
        // view and pause button; 1 is the only handled state that leaves loading visible.
        if (state != 1) {
            if (state == 3) {
                retryCount = 0;
                viewHelper.findView(R.id.exo_play).hide();
                viewHelper.findView(R.id.exo_pause).show();
                if (fullScreen) {
                    viewHelper.findView(R.id.exo_pause).focus();
                }
            } else {
                if (state == 6) {
                    retryCount = 0;
                } else {
                    if (state != 2) {
                        if (state == 4) {
                            viewHelper.findView(R.id.exo_play).show();
                            viewHelper.findView(R.id.exo_pause).hide();
                            if (fullScreen) {
                                viewHelper.findView(R.id.exo_play).focus();
                            }
                            showControls(controlsTimeout);
                        }
                        return;
                    }
                    // The player's current selections are read first, so a saved choice is applied
                    // only when it differs from what is already selected.
                    int videoIdx = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                    int audioIdx = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                    int subtitleIdx = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
                    // Saved track values: -2 leaves the player's choice alone, -1 asks for the
                    // track to be turned off, anything else is a track index for selectTrack.
                    int preferredSubtitle = AppSettings.Prefs.getSubtitleTrack();
                    if (AppSettings.Prefs.isSubtitleEnabled()) {
                        if (preferredSubtitle != -2 && preferredSubtitle != subtitleIdx) {
                            if (preferredSubtitle != -1) {
                                selectTrack(preferredSubtitle);
                            } else {
                                deselectTrack(subtitleIdx);
                            }
                        }
                    } else if (preferredSubtitle == -2) {
                        if (subtitleIdx != -1) {
                            deselectTrack(subtitleIdx);
                        }
                    } else if (preferredSubtitle != subtitleIdx) {
                        if (preferredSubtitle != -1) {
                            selectTrack(preferredSubtitle);
                        } else {
                            deselectTrack(subtitleIdx);
                        }
                    }

                    int preferredAudio = AppSettings.Prefs.getAudioTrack();
                    // For example a saved audio track 3 with track 1 playing calls selectTrack(3);
                    // a saved -1 deselects track 1 instead.
                    if (preferredAudio != -2 && preferredAudio != audioIdx) {
                        if (preferredAudio == -1) {
                            deselectTrack(audioIdx);
                        } else {
                            selectTrack(preferredAudio);
                        }
                    }

                    int preferredVideo = AppSettings.Prefs.getVideoTrack();
                    if (preferredVideo != -2 && preferredVideo != videoIdx) {
                        if (preferredVideo == -1) {
                            deselectTrack(videoIdx);
                        } else {
                            selectTrack(preferredVideo);
                        }
                    }

                    // The first rendered frame counts as success: the retry counter clears, the
                    // controls appear and a non-live stream gets one immediate progress redraw.
                    retryCount = 0;
                    showControls(controlsTimeout);
                    if (!streamType.equals("live")) {
                        updateProgress();
                    }
                }

                viewHelper.findView(R.id.app_video_status).hide();
                viewHelper.findView(R.id.video_view).show();
                viewHelper.findView(R.id.exo_play).hide();
                viewHelper.findView(R.id.exo_pause).show();
            }

            viewHelper.findView(R.id.app_video_loading).hide();
        } else {
            viewHelper.findView(R.id.app_video_loading).show();
        }
    }

    /**
     * Reuses one Formatter and builder; setLength(0) clears the previous text because the
     * formatter appends. Hours aren't padded: 3725000 ms gives "1:02:05", 65000 ms gives "01:05".
     * Needs formatter, which openVideo creates.
     */
    private String formatTime(int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Toggles the separate MediaControllerView, not the controls layout that showControls and
     * hideControls switch.
     */
    private void toggleControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Touches on the video box go to the gesture detector first. An UP it doesn't consume ends the
     * gesture; one it consumes, such as a single tap, skips endGesture. Returning false otherwise
     * lets the view's own click handling run.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) {
                    return false;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_UP) {
                    endGesture();
                }
                return false;
            }
        });
    }

    /**
     * Shows exactly one of the play and pause buttons; having no player counts as not playing.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
        } else {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
        }
    }

    /**
     * The controller is anchored to the parent view when there is one, else to this view, and is
     * enabled only while the player is playable; it runs from setMediaController and after every
     * open.
     */
    private void attachMediaController() {
        if (mediaPlayer == null || mediaController == null) {
            return;
        }
        mediaController.setMediaPlayer(this);
        View anchorView = getParent() instanceof View ? (View) getParent() : this;
        mediaController.setAnchorView(anchorView);
        mediaController.setEnabled(isPlayable());
    }

    /**
     * A null holder detaches the display; otherwise the holder binds its surface to the player.
     */
    private void bindDisplay(IMediaPlayer player, RenderView.RenderHolder holder) {
        if (player == null) {
            return;
        }
        if (holder == null) {
            player.setDisplay(null);
        } else {
            holder.bindToMediaPlayer(player);
        }
    }

    /**
     * Null or empty languages are labelled "und" in the audio track list.
     */
    private String normalizeLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return "und";
        }
        return language;
    }

    /**
     * Clearing both baselines makes the next gesture read the current volume and brightness again.
     * A parked seek is sent at once, replacing any earlier one, and the overlay boxes hide 500 ms
     * after the finger lifts.
     */
    private void endGesture() {
        savedVolume = -1;
        savedBrightness = -1f;
        if (pendingSeekPosition >= 0) {
            uiHandler.removeMessages(MSG_APPLY_SEEK);
            uiHandler.sendEmptyMessage(MSG_APPLY_SEEK);
        }
        uiHandler.removeMessages(MSG_HIDE_OVERLAY);
        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 500);
    }

    /**
     * Hides the controls, loading and status views before a retry or the final error message.
     */
    private void resetOverlay() {
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        setControllerShowing(false);
        hideControlsNow();
    }

    /**
     * Starts the media service and takes whatever player it holds; openVideo later releases it
     * before creating its own.
     */
    private void initPlayerService() {
        overlayEnabled = AppSettings.Prefs.isOverlayEnabled();
        MediaPlayerService.start(getContext());
        mediaPlayer = MediaPlayerService.getMediaPlayer();
    }

    private int renderType;
    private List<Integer> renderTypes = new ArrayList<>();
    private int renderIndex = 0;

    /**
     * The list is cleared and then holds only 1, so renderIndex 0 always picks render type 1, a
     * TextureRenderView in setRender.
     */
    private void initRenderers() {
        renderTypes.clear();
        if (renderTypes.isEmpty()) {
            renderTypes.add(1);
        }
        renderType = renderTypes.get(renderIndex);
        setRender(renderType);
    }

    /**
     * Runs from the constructor. The render view is added before the subtitle view, so subtitles
     * draw above the video. The subtitle size comes from preferences, and a failure there keeps
     * the default size.
     */
    private void init(Context context) {
        appContext = context.getApplicationContext();
        initPlayerService();
        initRenderers();
        videoWidth = 0;
        videoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
        subtitleView = new TextView(context);
        try {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.Prefs.getSubtitleSize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        subtitleView.setTextColor(context.getResources().getColor(R.color.white));
        subtitleView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(0, 0, 0, 40);
        addView(subtitleView, lp);
    }

    /**
     * Going by what the code writes, currentState is -1 after an error, 0 when idle, 1 while
     * opening, 2 once prepared, 3 playing, 4 paused and 5 completed. Only 2 through 5 with a
     * player present count as playable.
     */
    private boolean isPlayable() {
        if (mediaPlayer == null) {
            return false;
        }
        int state = currentState;
        if (state == -1) {
            return false;
        }
        if (state == 0) {
            return false;
        }
        if (state == 1) {
            return false;
        }
        return true;
    }

    /**
     * The baseline is read once per gesture. A window brightness of 0 or less, the
     * default-brightness case, starts from 0.5. With baseline 0.5 and a delta of 0.6 the sum 1.1
     * is clamped to 1.0 and shown as "100%".
     */
    private void adjustBrightness(float deltaPercent) {
        if (activity == null) {
            return;
        }
        if (savedBrightness < 0) {
            savedBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (savedBrightness <= 0.0f) {
                savedBrightness = 0.5f;
            } else if (savedBrightness < 0.01f) {
                savedBrightness = 0.01f;
            }
        }
        Log.d(logTag, "brightness:" + savedBrightness + ",percent:" + deltaPercent);
        viewHelper.findView(R.id.app_video_volume_box).hide();
        viewHelper.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // Every step adds the delta to the gesture's baseline, not to the last value, so the
        // change follows the total drag distance.
        lpa.screenBrightness = savedBrightness + deltaPercent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        String text = ((int) (lpa.screenBrightness * 100)) + "%";
        viewHelper.findView(R.id.app_video_brightness).setText(text);
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Volume moves by the drag's share of the view height times maxVolume. With maxVolume 15,
     * baseline 7 and a delta of 0.2 the new volume is 3 + 7 = 10, clamped to 0..15.
     */
    private void adjustVolume(float deltaPercent) {
        try {
            if (audioManager == null) {
                return;
            }
            if (savedVolume == -1) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (savedVolume < 0) {
                    savedVolume = 0;
                }
            }
            hideControls(true);
            int newVolume = (int) (maxVolume * deltaPercent) + savedVolume;
            if (newVolume > maxVolume) {
                newVolume = maxVolume;
            } else if (newVolume < 0) {
                newVolume = 0;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            // The label percent truncates: volume 10 of 15 gives 66%, and 0 shows "off" with the
            // muted icon.
            int percent = (int) (newVolume * 1.0 / maxVolume * 100.0);
            String volumeText = percent + "%";
            if (percent == 0) {
                volumeText = "off";
            }
            viewHelper.findView(R.id.app_video_volume_icon).setImageResource(
                    percent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
            viewHelper.findView(R.id.app_video_brightness_box).hide();
            viewHelper.findView(R.id.app_video_volume_box).show();
            viewHelper.findView(R.id.app_video_volume).setText(volumeText).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearDisplay() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    public void setSkipNextSync(boolean skip) {
        this.skipNextSync = skip;
    }

    /**
     * Clears everything queued on hideHandler, including a pending retry; uiHandler messages are
     * left alone.
     */
    public void cancelPendingMessages() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
    }

    public void selectTrack(int trackId) {
        TrackSelector.selectTrack(mediaPlayer, trackId);
    }

    /**
     * Must run before setVideoUri, because opening reads the activity, seek bar and view helper
     * stored here. The two handlers are created on the calling thread, which therefore needs a
     * looper.
     */
    public void attachViews(Activity act, IJKPlayerVOD videoView, SeekBar seekBar,
                            TextView timeText, ControlsListener controlsListener) {
        this.activity = act;
        this.videoView = videoView;
        this.hideHandler = new Handler();
        this.seekBar = seekBar;
        this.timeText = timeText;
        this.aspectHandler = new Handler();
        this.controlsListener = controlsListener;
        viewHelper = new ViewHelper(act);
    }

    /**
     * Created fresh in openVideo; formatTime writes into this pair.
     */
    Formatter formatter;
    StringBuilder formatBuilder;

    /**
     * Any current player is released before opening, and a parked resume seek is replaced by
     * startPosition. Without a surface yet, onSurfaceCreated does the actual open.
     */
    public void setVideoUri(Uri uri, boolean isFullscreen, long startPosition, String streamType) {
        this.uri = uri;
        this.seekWhenPrepared = (int) startPosition;
        this.fullScreen = isFullscreen;
        // "live" turns off the progress tick and deferred seeks. The value is compared with
        // equals, so it must not be null once ticks run.
        this.streamType = streamType;
        releasePlayer();
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Shows the bar if hidden, posts an immediate progress tick that restarts the 300 ms loop, and
     * replaces any pending hide. A timeout of 0 leaves the controls up until something hides them.
     */
    public void showControls(int timeout) {
        if (!controlsShowing) {
            viewHelper.findView(R.id.controls).show();
            setControllerShowing(true);
            controlsShowing = true;
        }
        updatePlayPauseButton();
        uiHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        uiHandler.removeMessages(MSG_HIDE_CONTROLS);
        if (timeout != 0) {
            uiHandler.sendMessageDelayed(hideHandler.obtainMessage(MSG_HIDE_CONTROLS), timeout);
        }
    }

    /**
     * Forwards the visibility value to the controls listener when one is set.
     */
    public void setControllerShowing(boolean value) {
        controlsShowing = true;
        if (controlsListener != null) {
            controlsListener.onControlsVisibilityChanged(value);
        }
    }

    /**
     * Builds one radio group per track type from getTrackInfo. Button ids are the player's track
     * indices, so selectTrack and deselectTrack can use a checked id directly. Each group starts
     * with a Disable button, a choice is saved to preferences and applied, and the dialog closes
     * 500 ms later.
     */
    public void buildTrackDialog(RadioGroup videoTracks, RadioGroup audioTracks, RadioGroup subtitleTracks,
                                 Dialog dialog, TextView noVideoText, TextView noAudioText, TextView noSubtitleText) {

        if (mediaPlayer == null) {
            return;
        }
        // Resetting all flags lets the dialog be built again with a fresh set of Disable buttons
        // and "no tracks" labels.
        audioDisableAdded = videoDisableAdded = subtitleDisableAdded = hasSubtitleTracks = hasAudioTracks = hasVideoTracks = false;
        int selectedVideo = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        int selectedAudio = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        int selectedSubtitle = TrackSelector.getSelectedTrack(mediaPlayer, ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        ITrackInfo[] tracks = mediaPlayer.getTrackInfo();
        // Starts at -1 and is raised before use, so the first track gets index 0. Tracks skipped
        // for lacking an IjkMediaFormat are still counted, which keeps ids in step with the
        // player's indices.
        int index = -1;
        if (tracks != null && tracks.length > 0) {
            for (ITrackInfo track : tracks) {
                {
                    ++index;
                    int type = track.getTrackType();
                    IjkMediaFormat mediaFormat = track.getFormat() instanceof IjkMediaFormat ? (IjkMediaFormat) track.getFormat() : null;
                    if (mediaFormat == null) {
                        continue;
                    }
                    switch (type) {
                        case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                            hasVideoTracks = true;
                            if (!videoDisableAdded) {
                                videoDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18);
                                // Fixed id that the group listener recognises as Disable; the
                                // other groups use their own fixed ids.
                                radioButton.setId(11111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                if (selectedVideo == -1) {
                                    radioButton.setChecked(true);
                                    // The listener is cleared before a pre-checked button is
                                    // added, so adding it doesn't fire a track change; it is set
                                    // again right after the button goes in.
                                    videoTracks.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                videoTracks.addView(radioButton);
                            }
                            RadioButton videoRadioButton = new RadioButton(activity);
                            videoRadioButton.setText(index + ", " + track.getInfoInline());
                            if (index == -1) {
                                videoRadioButton.setId(111);
                            } else {
                                videoRadioButton.setId(index);
                            }
                            videoRadioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            videoRadioButton.setTextSize(18);
                            videoRadioButton.setPadding(10, 10, 15, 10);
                            if (index == selectedVideo) {
                                videoRadioButton.setChecked(true);
                                videoTracks.setOnCheckedChangeListener(null);
                            }
                            videoRadioButton.setTag("2");
                            videoTracks.addView(videoRadioButton);
                            // The listener is registered again after every video track with the
                            // same logic, so whichever registration comes last handles the user's
                            // choice.
                            videoTracks.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == 11111111 || checkedId == 111) {
                                    AppSettings.Prefs.setVideoTrack(-1);
                                    // Deselects the index that was selected when the dialog was
                                    // built, not whatever is selected at the moment of the tap.
                                    deselectTrack(selectedVideo);
                                } else {
                                    AppSettings.Prefs.setVideoTrack(checkedId);
                                    selectTrack(checkedId);
                                }
                                new Handler().postDelayed(() -> dialog.dismiss(), 500);
                            });
                            break;
                        case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            hasAudioTracks = true;
                            if (!audioDisableAdded) {
                                audioDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18);
                                radioButton.setId(1111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                if (selectedAudio == -1) {
                                    radioButton.setChecked(true);
                                    audioTracks.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                audioTracks.addView(radioButton);
                            }
                            RadioButton audioRadioButton = new RadioButton(activity);
                            audioRadioButton.setText(index + ", " + track.getInfoInline() + ", " + normalizeLanguage(track.getLanguage()));
                            audioRadioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            audioRadioButton.setTextSize(18);
                            if (index == -1) {
                                audioRadioButton.setId(1111);
                            } else {
                                audioRadioButton.setId(index);
                            }
                            audioRadioButton.setPadding(10, 10, 15, 10);
                            if (index == selectedAudio) {
                                audioRadioButton.setChecked(true);
                                audioTracks.setOnCheckedChangeListener(null);
                            }
                            audioRadioButton.setTag("2");
                            audioTracks.addView(audioRadioButton);
                            audioTracks.setOnCheckedChangeListener((group, checkedId) -> {
                                if (checkedId == 1111111 || checkedId == 1111) {
                                    AppSettings.Prefs.setAudioTrack(-1);
                                    deselectTrack(selectedAudio);
                                } else {
                                    AppSettings.Prefs.setAudioTrack(checkedId);
                                    // The position is taken before the switch and sought back
                                    // afterwards, so changing audio keeps playback at the same
                                    // point.
                                    long position = mediaPlayer.getCurrentPosition();
                                    selectTrack(checkedId);
                                    mediaPlayer.seekTo((int) position);
                                }
                                new Handler().postDelayed(() -> dialog.dismiss(), 500);
                            });
                            break;
                        case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                            hasSubtitleTracks = true;
                            if (!subtitleDisableAdded) {
                                subtitleDisableAdded = true;
                                RadioButton radioButton = new RadioButton(activity);
                                radioButton.setText("Disable");
                                radioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                radioButton.setTextSize(18);
                                radioButton.setId(111111);
                                radioButton.setPadding(10, 10, 15, 10);
                                if (selectedSubtitle == -1) {
                                    radioButton.setChecked(true);
                                    subtitleTracks.setOnCheckedChangeListener(null);
                                }
                                radioButton.setTag("2");
                                subtitleTracks.addView(radioButton);
                            }
                            RadioButton subtitleRadioButton = new RadioButton(activity);
                            subtitleRadioButton.setText(index + ", " + track.getInfoInline());
                            subtitleRadioButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                            subtitleRadioButton.setTextSize(18);
                            if (index == -1) {
                                subtitleRadioButton.setId(11111);
                            } else {
                                subtitleRadioButton.setId(index);
                            }
                            subtitleRadioButton.setPadding(10, 10, 15, 10);
                            if (index == selectedSubtitle) {
                                subtitleRadioButton.setChecked(true);
                                subtitleTracks.setOnCheckedChangeListener(null);
                            }
                            subtitleRadioButton.setTag("2");
                            subtitleTracks.addView(subtitleRadioButton);
                            subtitleTracks.setOnCheckedChangeListener((group, checkedId) -> {
                                // Disabling subtitles also turns the subtitle-enabled preference
                                // off, and picking a track turns it on; handleStateChange reads
                                // both on the next rendering start.
                                if (checkedId == 111111 || checkedId == 11111) {
                                    AppSettings.Prefs.setSubtitleTrack(-1);
                                    AppSettings.Prefs.setSubtitleEnabled(false);
                                    deselectTrack(selectedSubtitle);
                                } else {
                                    AppSettings.Prefs.setSubtitleTrack(checkedId);
                                    AppSettings.Prefs.setSubtitleEnabled(true);
                                    selectTrack(checkedId);
                                }
                                new Handler().postDelayed(() -> dialog.dismiss(), 500);
                            });
                            break;
                        default:
                            break;
                    }
                }
            }
            // Any track type with no entries shows its "no tracks" label; when the player reports
            // no track info at all, all three labels appear.
            if (!hasVideoTracks) {
                noVideoText.setVisibility(VISIBLE);
            }
            if (!hasAudioTracks) {
                noAudioText.setVisibility(VISIBLE);
            }
            if (!hasSubtitleTracks) {
                noSubtitleText.setVisibility(VISIBLE);
            }
        } else {
            noVideoText.setVisibility(VISIBLE);
            noAudioText.setVisibility(VISIBLE);
            noSubtitleText.setVisibility(VISIBLE);
        }
    }

    /**
     * Clears the player held by the media service; attachPlayerService hands it the current one.
     */
    public void detachPlayerService() {
        MediaPlayerService.setMediaPlayer(null);
    }

    /**
     * Stops, releases and forgets the player, resets both states to idle and gives up audio focus;
     * without a player it does nothing. releasePlayerState resets instead of stopping and can keep
     * targetState.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Advances and wraps the index: from 4 it goes to 5, and from 5 back to 0. With a render view
     * the ratio is applied and saved, and its label shows for 3 s, any earlier hide timer being
     * cancelled first. Without one only the index and returned value change.
     */
    public int cycleAspectRatio() {
        aspectIndex = ++aspectIndex % ASPECT_RATIOS.length;
        aspectRatio = ASPECT_RATIOS[aspectIndex];
        if (renderView != null) {
            LinearLayout ratioContainer = activity.findViewById(R.id.ll_aspect_ratio);
            TextView ratioText = activity.findViewById(R.id.app_aspect_ratio_text);
            renderView.setAspectRatio(aspectRatio);
            String ratioName = null;
            if (aspectIndex == 0) {
                ratioName = getResources().getString(R.string.fit_parent);
            } else if (aspectIndex == 1) {
                ratioName = getResources().getString(R.string.fill_parent);
            } else if (aspectIndex == 2) {
                ratioName = getResources().getString(R.string.wrap_parent);
            } else if (aspectIndex == 3) {
                ratioName = getResources().getString(R.string.match_parent);
            } else if (aspectIndex == 4) {
                ratioName = "16:9";
            } else if (aspectIndex == 5) {
                ratioName = "4:3";
            }
            ratioText.setText(ratioName);
            AppSettings.Prefs.setAspectRatioIndex(aspectIndex);
            ratioContainer.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                public void run() {
                    ratioContainer.setVisibility(View.GONE);
                }
            }, 3000);
        }
        return aspectRatio;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    /**
     * Returns null when no URI is set. Options come from preferences: hardware decoding turns
     * mediacodec on and shows the hardware badge, otherwise the software badge. openVideo sets the
     * data source and prepares only after these options are in place.
     */
    public IMediaPlayer createPlayer(int playerType) {
        IjkMediaPlayer ijkMediaPlayer = null;
        viewHelper.findView(R.id.app_video_loading).show();
        if (uri != null) {
            ijkMediaPlayer = new IjkMediaPlayer();
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
            if (AppSettings.Prefs.isHardwareDecoder()) {
                viewHelper.findView(R.id.exo_decoder_sw).hide();
                viewHelper.findView(R.id.exo_decoder_hw).show();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1L);
                if (AppSettings.Prefs.isMediaCodecAutoRotate()) {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L);
                } else {
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0L);
                }
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0L);
            } else {
                viewHelper.findView(R.id.exo_decoder_sw).show();
                viewHelper.findView(R.id.exo_decoder_hw).hide();
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0L);
            }
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1L);
            if (!AppSettings.Prefs.isOpenSlesDisabled()) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1L);
            } else {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0L);
            }
            if (!AppSettings.Prefs.isOpenGlRenderer()) {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
            } else {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", "fcc-_es2");
            }
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L);
            // The app name becomes the user agent for network requests, with a fixed label when
            // the name is empty.
            String appName = appContext.getString(R.string.app_name);
            if (appName.equals("")) {
                appName = "Sample Player";
            }
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user_agent", appName);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
        }
        return ijkMediaPlayer;
    }

    public void deselectTrack(int index) {
        TrackSelector.deselectTrack(mediaPlayer, index);
    }

    public void attachPlayerService() {
        MediaPlayerService.setMediaPlayer(mediaPlayer);
    }

    /**
     * Always reports session 0.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Without a player the stored buffer percentage is hidden and 0 is returned.
     */
    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    /**
     * Returns 0 while idle, opening or after an error, when the player can't be asked.
     */
    @Override
    public int getCurrentPosition() {
        if (isPlayable()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getCurrentPositionSeekbar() {
        return seekbarPosition;
    }

    public int getCurrentWindowIndex() {
        return currentWindowIndex;
    }

    /**
     * Returns -1 while not playable; updateProgress skips the seek bar update for it but still
     * formats it into the time label.
     */
    @Override
    public int getDuration() {
        if (isPlayable()) {
            return (int) mediaPlayer.getDuration();
        }
        return -1;
    }

    public Boolean getFullScreenValue() {
        return fullScreen;
    }

    public boolean getProgress() {
        return progressFlag;
    }

    public void setFullScreenValue(Boolean value) {
        fullScreen = value;
    }

    /**
     * Passing true forces the hide even when the controls are already flagged hidden. Removing the
     * progress tick ends the 300 ms loop until showControls restarts it.
     */
    public void hideControls(boolean animated) {
        if (animated || controlsShowing) {
            uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
            setControllerShowing(false);
            viewHelper.findView(R.id.controls).hide();
            controlsShowing = false;
            hideControlsNow();
        }
    }

    /**
     * False whenever the state isn't playable, even if the player itself reports playing.
     */
    @Override
    public boolean isPlaying() {
        if (isPlayable() && mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * Immersive sticky mode hides the status and navigation bars, which come back only briefly
     * after a swipe from the edge.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void hideControlsNow() {
        viewHelper.findView(R.id.controls).hide();
        controlsShowing = false;
        // Only the pending timed hide is dropped. hideHandler carries the delayed retry posted by
        // handleStateChange, which must survive the controls hiding.
        uiHandler.removeMessages(MSG_HIDE_CONTROLS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are passed straight to the superclass, so the system
        // keeps handling them.
        boolean handled = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
        // Headset hook and play/pause toggle; play only starts, stop and pause only pause; each
        // returns true. Any other key toggles the controller and still reaches the superclass.
        if (isPlayable() && handled && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            }
            toggleControls();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isOverlayEnabled() {
        return this.overlayEnabled;
    }

    @Override
    public void pause() {
        // targetState becomes paused even when the player isn't ready, so onPrepared and
        // onSurfaceChanged won't start playback on their own.
        if (isPlayable() && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = 4;
        }

        targetState = 4;
    }

    /**
     * A playable player seeks now and clears the parked value; otherwise the position is kept for
     * onPrepared or onSurfaceChanged. For example seekTo(30000) while opening leaves
     * seekWhenPrepared at 30000.
     */
    @Override
    public void seekTo(int msec) {
        if (isPlayable()) {
            mediaPlayer.seekTo(msec);
            msec = 0;
        }

        seekWhenPrepared = msec;
    }

    public void setCurrentPositionSeekbar(int seekbarPos) {
        seekbarPosition = seekbarPos;
    }

    public void setCurrentWindowIndex(int currentWindowIndex) {
        this.currentWindowIndex = currentWindowIndex;
    }

    /**
     * The old controller is hidden before being replaced; the new one is attached only if a player
     * exists.
     */
    public void setMediaController(MediaControllerView controller) {
        if (mediaController != null) {
            mediaController.hide();
        }

        this.mediaController = controller;
        attachMediaController();
    }

    /**
     * Sizes are read back from the player rather than from the arguments. A zero width or height
     * leaves the render view and layout untouched.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum,
                                       int sarDen) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            videoSarNum = mp.getVideoSarNum();
            videoSarDen = mp.getVideoSarDen();
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                }
                requestLayout();
            }
        }
    };
    /**
     * The state becomes prepared before the parked seek, because seekTo only issues a seek once
     * the player is playable. Playback then starts at once unless the render view waits for a
     * resize and the surface doesn't match the video yet, in which case onSurfaceChanged starts
     * it.
     */
    IMediaPlayer.OnPreparedListener preparedHandler = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            prepareTime = System.currentTimeMillis();
            currentState = 2;
            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    if (!renderView.shouldWaitForResize()
                            || surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                        if (targetState == STATE_PLAYING) {
                            start();
                            if (mediaController != null) {
                                mediaController.show();
                            }
                        } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0) && mediaController != null) {
                            mediaController.show(0);
                        }
                    }
                }
            } else if (targetState == STATE_PLAYING) {
                start();
            }

        }
    };
    /**
     * Both states become completed, so isPlayable stays true and seeks still work afterwards. The
     * controls listener is told before the external completion listener.
     */
    private IMediaPlayer.OnCompletionListener completionHandler = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer player) {
            currentState = 5;
            targetState = 5;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (controlsListener != null) {
                controlsListener.onPlaybackCompleted();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };
    /**
     * The external info listener runs first for every code. Buffering start and input opening map
     * to state 1, video or audio rendering start to 2, and buffering end to 6.
     */
    private IMediaPlayer.OnInfoListener infoHandler = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            String msg = "";
            // Codes not listed return true without a log, and a rotation change returns early with
            // its own log.
            if (what != IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    handleStateChange(1);
                    msg = "MEDIA_INFO_BUFFERING_START:";
                } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                    msg = "MEDIA_INFO_VIDEO_TRACK_LAGGING:";
                } else if (what == IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
                    msg = "MEDIA_INFO_BAD_INTERLEAVING:";
                } else if
                (what == IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
                    msg = "MEDIA_INFO_NOT_SEEKABLE:";
                } else if (what == IMediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
                    msg = "MEDIA_INFO_METADATA_UPDATE:";
                } else if (what == IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE) {
                    msg = "MEDIA_INFO_UNSUPPORTED_SUBTITLE:";
                } else if (what == IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT) {
                    msg = "MEDIA_INFO_SUBTITLE_TIMED_OUT:";
                } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED) {
                    videoRotation = extra;
                    Log.d(logTag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null) {
                        renderView.setVideoRotation(extra);
                    }
                    return true;
                } else if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
                    handleStateChange(2);
                    msg = "MEDIA_INFO_AUDIO_RENDERING_START:";
                } else if (what == IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH) {
                    msg = "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra;
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    handleStateChange(6);
                    msg = "MEDIA_INFO_BUFFERING_END:";
                } else if (what == IMediaPlayer.MEDIA_INFO_OPEN_INPUT) {
                    handleStateChange(1);
                    msg = "MEDIA_INFO_OPEN_INPUT:";
                } else {
                    return true;
                }
            } else {
                handleStateChange(2);
                msg = "MEDIA_INFO_VIDEO_RENDERING_START:";
            }
            Log.d(logTag, msg);
            return true;
        }
    };
    /**
     * Marks both states as error so isPlayable turns false, hides the controller and hands over to
     * handleStateChange, which schedules a retry or shows the final message. True is returned
     * whatever the external listener answers.
     */
    private IMediaPlayer.OnErrorListener errorHandler = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(logTag, "Error: " + what + "," + extra);
            currentState = -1;
            targetState = -1;
            if (mediaController != null) {
                mediaController.hide();
            }

            handleStateChange(-1);
            if (errorListener != null && errorListener.onError(mediaPlayer, what, extra)) {
                return true;
            }
            return true;
        }
    };
    /**
     * Only stores the latest percentage; getBufferPercentage and the progress tick read it.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(IMediaPlayer mp) {
            seekTime = System.currentTimeMillis();
        }
    };
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnErrorListener errorListener;

    /**
     * A null cue hides the view. Otherwise the listed bold, italic and colour tags are stripped
     * and the size is read from preferences on every cue, so a size change shows on the next
     * subtitle.
     */
    private IMediaPlayer.OnTimedTextListener timedTextListener = new IMediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
            if (text == null) {
                subtitleView.setVisibility(GONE);
            } else {
                String textStr = text.getText();
                textStr = textStr.replace("{\\b1}", "").replace("{\\b0}", "").replace("{\\i1}", "").replace("{\\i0}", "").replace("{\\c}", "");
                try {
                    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.Prefs.getSubtitleSize());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(textStr);
            }
        }
    };

    /**
     * Each callback ignores events from a render view other than the current one, so a view
     * replaced by setRenderView can't touch the player.
     */
    RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        public void onSurfaceChanged(RenderView.RenderHolder holder, int format, int w, int h) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            surfaceWidth = w;
            surfaceHeight = h;
            // Starts only when playback was requested and, for a view that waits for a resize, the
            // surface size equals the video size; a parked seek is applied first.
            boolean isValidState = targetState == STATE_PLAYING;
            boolean hasValidSize = true;
            if (renderView.shouldWaitForResize()) {
                if (videoWidth != w || videoHeight != h) {
                    hasValidSize = false;
                }
            }

            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                start();
            }

        }

        // Drops the holder and detaches the player's display but keeps the player, so a new
        // surface can be bound to it later.
        public void onSurfaceDestroyed(RenderView.RenderHolder holder) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            surfaceHolder = null;
            clearDisplay();
        }

        // Binds an existing player to the new surface, or opens now, since openVideo returns early
        // while no surface exists.
        public void onSurfaceCreated(RenderView.RenderHolder holder, int width,
                                     int height) {
            if (holder.getRenderView() != renderView) {
                Log.e(logTag, "onSurfaceCreated: unmatched render callback\n");
                return;
            }
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                bindDisplay(mediaPlayer, holder);
            } else {
                openVideo();
            }
        }
    };

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setProgress(boolean hasProgress) {
        progressFlag = hasProgress;
    }

    /**
     * 0 removes the render view, 1 creates a texture view, 2 a surface view that binds any
     * existing player and copies its size, aspect and sample ratio; other values are logged and
     * ignored.
     */
    public void setRender(int render) {
        RenderView renderView;
        if (render == 0) {
            renderView = null;
        } else if (render == 1) {
            renderView = new TextureRenderView(getContext());
        } else if (render == 2) {
            SurfaceRenderView surfaceRenderView = new SurfaceRenderView(getContext());
            renderView = surfaceRenderView;
            if (mediaPlayer != null) {
                surfaceRenderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                renderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                renderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                renderView.setAspectRatio(aspectRatio);
            }
        } else {
            Log.e(logTag, String.format(Locale.getDefault(), "invalid render %d\n", render));
            return;
        }

        setRenderView(renderView);
    }

    /**
     * The old view is taken down in order: display cleared, callback removed, view removed. The
     * new view gets the saved aspect index from preferences, any known video size and sample
     * ratio, centred wrap-content layout, the render callback and the current rotation.
     */
    public void setRenderView(RenderView view) {
        if (renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
            View renderUIView = renderView.getView();
            renderView.removeRenderCallback(renderCallback);
            renderView = null;
            removeView(renderUIView);
        }

        if (view == null) {
            return;
        }
        renderView = view;
        view.setAspectRatio(aspectIndex = AppSettings.Prefs.getAspectRatioIndex());
        if (videoWidth > 0 && videoHeight > 0) {
            view.setVideoSize(videoWidth, videoHeight);
        }

        if (videoSarNum > 0 && videoSarDen > 0) {
            view.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
        }

        View renderUIView = renderView.getView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);
        renderView.addRenderCallback(renderCallback);
        renderView.setVideoRotation(videoRotation);
    }

    /**
     * targetState becomes playing even when the player isn't ready, so onPrepared or
     * onSurfaceChanged starts playback later.
     */
    public void start() {
        if (isPlayable()) {
            mediaPlayer.start();
            currentState = 3;
        }

        targetState = 3;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void openVideo() {
        // Needs both a URI and a surface; when the surface comes later, onSurfaceCreated calls
        // this again.
        if (uri == null || surfaceHolder == null) {
            return;
        }
        // Passing false keeps targetState, so a start requested before the open still takes effect
        // in onPrepared.
        releasePlayerState(false);
        ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        try {
            // All listeners are wired before the data source and prepareAsync, so no callback from
            // this open is missed.
            mediaPlayer = createPlayer(2);
            mediaPlayer.setOnPreparedListener(preparedHandler);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionHandler);
            mediaPlayer.setOnErrorListener(errorHandler);
            mediaPlayer.setOnInfoListener(infoHandler);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setOnTimedTextListener(timedTextListener);
            bufferPercentage = 0;
            String scheme = uri.getScheme();
            // The file data source is used only on API 23 and up, with the hardware decoder on and
            // an empty or "file" scheme. In that case the URI's path is taken as the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && AppSettings.Prefs.isHardwareDecoder()
                    && (TextUtils.isEmpty(scheme) || scheme.equalsIgnoreCase("file"))
            ) {
                FileMediaDataSource dataSource = new FileMediaDataSource(new File(uri.getPath()));
                mediaPlayer.setDataSource(dataSource);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mediaPlayer.setDataSource(appContext, uri, headers);
            } else {
                mediaPlayer.setDataSource(uri.toString());
            }
            // The surface is bound before preparing, so the first frame can render straight onto
            // it.
            bindDisplay(mediaPlayer, surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // Gesture, seek bar and formatter helpers are rebuilt on each open, so each retry
            // replaces them with fresh objects.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(seekListener);
                seekBar.setMax(1000);
            }
            formatBuilder = new StringBuilder();
            formatter = new Formatter(formatBuilder, Locale.getDefault());
            // State becomes opening only after prepareAsync returns; the player then counts as not
            // playable until onPrepared.
            currentState = 1;
            attachMediaController();
        } catch (IOException e) {
            Log.w(logTag, "Unable to open content: " + uri, e);
            currentState = -1;
            targetState = -1;
            // Every open failure goes to the error handler as an unknown error, so it takes the
            // same retry path as a playback error.
            errorHandler.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException e) {
            Log.w(logTag, "Unable to open content: " + uri, e);
            currentState = -1;
            targetState = -1;
            errorHandler.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (NullPointerException e) {
            Log.w(logTag, "Unable to open content: " + uri, e);
            currentState = -1;
            targetState = -1;
            errorHandler.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (Exception e) {
            Log.w(logTag, "Unable to open content: " + uri, e);
            currentState = -1;
            targetState = -1;
            errorHandler.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Resets and releases the player and returns currentState to idle. targetState is cleared only
     * when asked, which lets openVideo keep a pending start across a reopen.
     */
    public void releasePlayerState(boolean shouldResetTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            if (shouldResetTargetState) {
                targetState = 0;
            }
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Fluent helper over activity views: findView stores the current view and the chained call
     * acts on it. Because that view is shared state, every chain must start with findView. Missing
     * views are ignored, and text or image calls only act on views of the matching type.
     */
    class ViewHelper {

        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper findView(int id) {
            this.view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setImageResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public ViewHelper focus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }
    }

    /**
     * A gesture's direction and side are fixed at its first scroll step, after onDown sets
     * firstTouch, and stay until the next touch down.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean firstTouch;
        private boolean isRightSide;
        private boolean isVerticalScroll;

        /**
         * Double taps are consumed without any action.
         */
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        public boolean onDown(MotionEvent event) {
            firstTouch = true;
            return super.onDown(event);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                // A scroll with a missing event is not consumed.
                return false;
            }
            float startX = e1.getX();
            // Start minus current, so dragging up gives a positive delta; divided by the view
            // height, a drag up half the height gives +0.5.
            float deltaY = e1.getY() - e2.getY();
            if (firstTouch) {
                // Adjustment only happens when the first scroll step moved more vertically than
                // horizontally, which leaves the flag false.
                this.isVerticalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                // Touches starting right of the middle of the screen width change volume, the rest
                // change brightness.
                this.isRightSide = startX > IJKPlayerVOD.this.screenWidth * 0.5f;
                firstTouch = false;
            }
            if (!this.isVerticalScroll) {
                float percent = deltaY / videoView.getHeight();
                if (this.isRightSide) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Hides the controls when forced or when they are flagged as showing.
         */
        public void toggleControlsFromGesture(boolean mode) {
            if (mode || controlsShowing) {
                IJKPlayerVOD.this.setControllerShowing(false);
                viewHelper.findView(R.id.controls).hide();
                hideControlsNow();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (controlsShowing) {
                toggleControlsFromGesture(false);
            } else {
                RelativeLayout controlsLayout = activity.findViewById(R.id.controls);
                if (controlsLayout.getVisibility() == View.VISIBLE) {
                    controlsLayout.setVisibility(View.GONE);
                } else {
                    showControls(controlsTimeout);
                }
            }
            return true;
        }
    }
}
