/*
 * Plays local audio and video files one at a time from a wrapping playlist, using an ExoPlayer
 * instance that is rebuilt for every item. onCreate wires the views and then calls initFromIntent,
 * which reads the "model" extra, takes the audio or video file list from the singletons and hands
 * off to playCurrentItem. playCurrentItem sets the title and either the orientation (video) or the
 * cover art (audio), may ask whether to resume, and then calls initializePlayer. The READY state
 * seeks once to startPosition, and releasePlayer writes each video's position to DatabaseHelper.
 * STATE_ENDED deletes that saved entry and clicks the next button, so playback moves to the next
 * item.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.shark.black.R
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.DemoApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.ToastUtils

import media.player.app.feature.callback.MenuClickListener
import media.player.app.feature.storage.DatabaseHelper
import media.player.app.feature.storage.PlayerPreferences
import media.player.app.feature.util.DialogUtils
import media.player.app.feature.util.singleton.AudioFilesSingleton
import media.player.app.feature.util.singleton.MediaTypeSingleton
import media.player.app.feature.util.singleton.VideoFilesSingleton

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/** An activity that plays media using [SimpleExoPlayer].  */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener,
    PlaybackPreparer, PlayerControlView.VisibilityListener {

    /**
     * Holds this activity from onCreate onward; createDrmSessionManager uses it with !!, so that
     * method must not run before onCreate.
     */
    private var context: Context ?= null

    /**
     * Built in onCreate before initFromIntent can start playback; buildMediaSource reads it, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dataSourceFactory: DataSource.Factory

    private var playerView: PlayerView? = null
    /**
     * The prev, rewind, fast-forward and next buttons use the layout's own ids and send their
     * clicks to onClick; play and pause are only focused or clicked in code.
     */
    private var previousButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var trackerButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var titleView: TextView? = null
    /**
     * Stores saved video positions keyed by media id and is used with !! in several places, so it
     * must be set in onCreate before any playback.
     */
    private var dbHelper: DatabaseHelper? = null

    private var progressBar: ProgressBar? = null
    private var seekOverlayLayout: LinearLayout? = null
    private var seekOverlayText: TextView? = null
    /**
     * Signed offset in milliseconds that builds up across quick rewind and fast-forward presses
     * and goes back to 0 once it is applied.
     */
    private var seekOffsetMs: Int = 0
    /**
     * Kept apart from mainHandler because both are cleared with removeCallbacksAndMessages(null);
     * a shared handler would let a seek press cancel the aspect label timeout, and the other way
     * round.
     */
    private var seekHandler: Handler ? =null

    private var mainHandler: Handler? = null

    /**
     * Null whenever no player exists; initializePlayer builds one only while this is null, and
     * releasePlayer sets it back to null.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Only the FrameworkMediaDrm made in createDrmSessionManager, released by releaseDrmSession;
     * the local of the same name in initializePlayer is a separate variable of another type.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null

    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Outlives player rebuilds and recreation: it is copied from the live selector by
     * updateTrackSelectorParameters and applied with !! in initializePlayer.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * The last track groups checked for support. onTracksChanged compares by identity, so the
     * unsupported-track toasts show once for each new set; it is cleared for every new player.
     */
    private var trackGroups: TrackGroupArray? = null

    /**
     * Position in milliseconds that the first READY state seeks to. It is set by the resume dialog
     * and by releasePlayer, and set to 0 on prev, next and onDestroy.
     */
    private var startPosition: Long = 0
    /**
     * Either TYPE_VIDEO or TYPE_AUDIO, taken from the model. Only video gets the orientation
     * probe, the resume dialog, saved positions and the pause in onPause.
     */
    private var mediaType: String = "type_video"
    /**
     * The item now playing; releasePlayer adds it to the database with its position when no entry
     * exists yet.
     */
    private var currentModel: FileModel ?= null
    /**
     * The list that next and previous walk through. It is null when the singleton has no list, and
     * startPlaylistAt then leaves the activity.
     */
    private var playlist: List<FileModel> ?= null
    /**
     * Position of the current item in playlist; the move methods keep it in 0..size-1 by wrapping.
     */
    private var playlistIndex: Int = 0
    /**
     * Starts true so the first READY state seeks to startPosition, except on recreation, where
     * initializePlayer seeks to the restored resume point.
     */
    private var seekPending: Boolean = true
    /**
     * Index into RESIZE_MODES, loaded from preferences in onCreate. resizeMode is computed from
     * index 0 when the object is built, and cycleAspectRatio recomputes it from this index.
     */
    private var aspectRatioIndex: Int = 0
    private var resizeMode = RESIZE_MODES[aspectRatioIndex]
    /**
     * Id of the current item, used as the database key and stored in PlayerPreferences; it is "0"
     * until initFromIntent replaces it.
     */
    private var mediaId: String? = "0"

    // Activity lifecycle

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Hides the controller for the length of any key press; onKeyUp brings it back when the
        // key is released.
        playerView?.hideController()
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        playerView?.showController()
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is set before super.onCreate and setContentView, so the first layout
        // pass already runs without the status bar.
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)

        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay)
        dbHelper = DatabaseHelper(this)
        dataSourceFactory = createDataSourceFactory()

        // Installs the shared companion CookieManager as the process-wide default; the identity
        // check skips a reinstall when the activity is created again.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        aspectRatioIndex = PlayerPreferences.getAspectRatio()
        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()

        // On recreation the saved selector parameters and resume window and position come back, so
        // initializePlayer seeks with them instead of starting at 0.
        if (savedInstanceState != null) {
            trackSelectorParameters =
                savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
            seekPending = false
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            // resumeWindow becomes C.INDEX_UNSET, so initializePlayer skips its seek and prepare
            // resets the position.
            resetPlaybackState()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        previousButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)

        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        trackerButton = findViewById<ImageButton>(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        previousButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so posted tasks may touch views.
        seekHandler = Handler()
        mainHandler = Handler()

        // Runs last because it can start playback straight away, which needs every view, handler
        // and the database helper above.
        initFromIntent()
    }

    /**
     * Sticky immersive mode hides both the navigation and status bars; they come back briefly on a
     * swipe and hide again by themselves.
     */
    private fun hideSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The system bars follow the controller. When the controller appears, focus goes to pause if
     * it is showing (playback running) and otherwise to play, so a D-pad user lands on a usable
     * button.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()

            if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

    /**
     * With no "model" extra the activity backs out at once. Otherwise the playlist is the audio or
     * video list from the singletons, chosen by the model's type.
     */
    private fun initFromIntent() {
        currentModel = intent.getParcelableExtra("model")
        if (currentModel != null) {
            mediaId = currentModel!!.id


        } else {
            onBackPressed()
            return
        }
        // A model with a null type is treated as video; the value is also published through
        // MediaTypeSingleton.
        mediaType = currentModel?.type ?: TYPE_VIDEO
        MediaTypeSingleton.getInstance().setMediaType(mediaType)

        playlist = ArrayList<FileModel>()

        val playlistItems = if (currentModel?.type == TYPE_AUDIO) {
            AudioFilesSingleton.getInstance()?.getFileList()
        } else {
            VideoFilesSingleton.getInstance()
                ?.getFileList()
        }


        // This can be null when the singleton gives none; startPlaylistAt then handles it by
        // backing out.
        playlist = playlistItems

        startPlaylistAt(mediaId)

    }

    /**
     * Does nothing while a player exists, so calls from preparePlayback or the resume dialog
     * cannot build a second one. The single URI starts as intent.data and is then replaced by
     * currentUri from playCurrentItem.
     */
    private fun initializePlayer() {
        if (player == null) {


            val uris: Array<Uri?> = arrayOf(intent.data)


            uris[0] = currentUri


                // Records the item being opened in PlayerPreferences before any of the checks
                // below can return early.
                PlayerPreferences.setMediaId(mediaId)
                PlayerPreferences.setLocation(currentModel?.location)


            // If cleartext traffic is not allowed for the URI, a toast is shown and no player is
            // built.
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastUtils.showToast(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // Returns without a player when the call has just asked for storage permission.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }

            // DRM is set up only when a scheme extra is present. The error text starts as
            // "unsupported scheme", becomes "not supported" below API 18, and is shown, followed
            // by finish, whenever no session manager could be made.
            var drmSessionManager: DefaultDrmSessionManager? = null
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                val drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA)
                val keyRequestPropertiesArray =
                    intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA)
                val multiSession = intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false)
                var errorStringId = R.string.error_drm_unsupported_scheme
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        // When both extras are present, DRM_SCHEME_EXTRA wins over
                        // DRM_SCHEME_UUID_EXTRA.
                        val drmSchemeExtra =
                            if (intent.hasExtra(DRM_SCHEME_EXTRA)) DRM_SCHEME_EXTRA else DRM_SCHEME_UUID_EXTRA
                        val drmSchemeUuid =
                            Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                        if (drmSchemeUuid != null) {
                            drmSessionManager = createDrmSessionManager(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "",
                                keyRequestPropertiesArray,
                                multiSession
                            )
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        errorStringId = if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
                            R.string.error_drm_unsupported_scheme
                        else
                            R.string.error_drm_unknown
                    }

                }
                if (drmSessionManager == null) {
                    ToastUtils.showToast(getString(errorStringId))
                    finish()
                    return
                }
            }

            // A missing extra or "default" selects adaptive selection and "random" selects random
            // selection; any other value shows a toast and finishes the activity.
            val abrAlgorithm = intent.getStringExtra(ABR_ALGORITHM_EXTRA)
            val trackSelectionFactory: ExoTrackSelection.Factory
            if (abrAlgorithm == null || ABR_ALGORITHM_DEFAULT == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else if (ABR_ALGORITHM_RANDOM == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastUtils.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }

            // Extension renderers are used ahead of the platform decoders when they are available.
            val renderersFactory =
                DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            // The new selector takes the saved parameters, and trackGroups is cleared so the first
            // onTracksChanged of this player runs the support check.
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector!!.setParameters(trackSelectorParameters!!)
            trackGroups = null

            player = SimpleExoPlayer.Builder(
                this,
                renderersFactory,
            ).setTrackSelector(trackSelector!!).build()

            player!!.addListener(PlayerEventListener())
            // Playback begins as soon as the player is ready, with no separate play call.
            player!!.setPlayWhenReady(true)
            player!!.addAnalyticsListener(EventLogger(trackSelector))

            playerView?.setPlayer(player)
            // The view calls preparePlayback when it needs playback prepared again, which routes
            // back into initializePlayer.
            playerView?.setPlaybackPreparer(this)

            val mediaSources = arrayOfNulls<MediaSource>(uris.size)
            for (i in uris.indices) {
                mediaSources[i] = buildMediaSource(uris[i]!!, "", drmSessionManager)
            }

            // Only the first source is prepared, because exactly one URI is built above.
            mediaSource = mediaSources[0]

            // After recreation, or after releasePlayer has run updateStartPosition, resumeWindow
            // is set and the player seeks there first. prepare then keeps that position rather
            // than resetting it.
            val haveStartPosition = resumeWindow != C.INDEX_UNSET
            if (haveStartPosition) {
                player!!.seekTo(resumeWindow, resumePosition)
            }
            player!!.prepare(mediaSource, !haveStartPosition, false)


        }
    }

    fun getNextButton(): ImageButton? {
        return nextButton
    }


    /**
     * Asked for by PlayerView and forwarded to initializePlayer, which does nothing while a player
     * exists.
     */
    override fun preparePlayback() {
        initializePlayer()
    }

    override fun onPause() {
        super.onPause()

        // Only video is acted on here. Audio is left running when the activity pauses. A video
        // that was playing starts again in onResume.
        playOnResume = mediaType == TYPE_VIDEO && player?.playWhenReady == true
        // playOnResume is read before togglePlayPause runs, because the toggle changes
        // playWhenReady.
        if (mediaType == TYPE_VIDEO)
            togglePlayPause()
    }

    override fun onResume() {
        super.onResume()

        // Gives D-pad focus to pause or play, using the same rule as onVisibilityChange, then
        // shows the controller.
        if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }


        playerView?.showController()
        if (playOnResume) {
            player?.playWhenReady = true
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // releasePlayer still writes the current video position to the database and sets
        // startPosition again from the player, if one exists.
        startPosition = 0
        releasePlayer()
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Selector parameters and position are copied from the live player first, so the four
        // values saved here are current; onCreate reads them back.
        updateTrackSelectorParameters()
        updateStartPosition()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay)
        outState.putInt(KEY_WINDOW, resumeWindow)
        outState.putLong(KEY_POSITION, resumePosition)
    }

    /**
     * Called with 0 on each READY state before the pending seek; its body is empty, so it has no
     * effect here.
     */
    fun onPlaybackReady(playbackState: Int) {

    }

    /**
     * Called with true from onPlayerError while the activity is closing; its body is empty.
     */
    fun onPlayerFinished(playbackState: Boolean) {

    }


    // Player.EventListener implementation

    private inner class PlayerEventListener : Player.EventListener {

        override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
        ) {
        }

        /**
         * Toasts appear only when a renderer type reports RENDERER_SUPPORT_UNSUPPORTED_TRACKS,
         * meaning tracks of that type exist but none can be played.
         */
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            if (trackGroups !== this@FilePlayerActivity.trackGroups) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.showToast(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.showToast(getString(R.string.error_unsupported_audio))
                    }
                }
                this@FilePlayerActivity.trackGroups = trackGroups
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            // Errors are acted on only while the activity is finishing or destroyed, and then the
            // player is released.
            if (isFinishing || isDestroyed) {
                onPlayerFinished(true)
                releasePlayer()
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // The resume state is recorded only when the player has an error at the moment of the
            // discontinuity.
            if (player != null && player?.playerError != null) {
                updateStartPosition()
            }
        }


        /**
         * BUFFERING shows the spinner and READY hides it. READY also runs the one-time seek to
         * startPosition, which seekPending allows once per player or dialog choice.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> progressBar?.visibility = View.VISIBLE
                Player.STATE_READY -> {
                    onPlaybackReady(0)
                    progressBar?.visibility = View.GONE
                    try {
                        if (player != null) {

                            // seek to remembered position only for the first time when player just starts
                            if (seekPending) {
                                seekPending = false
                                player?.seekTo(startPosition)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // A video that finishes has its saved position removed and is marked ended, so the
                // releasePlayer started by the next click does not save it again. Audio advances
                // too, and the last item wraps to the first.
                Player.STATE_ENDED -> {
                    if (mediaType == TYPE_VIDEO) {

                        dbHelper!!.removeItem(mediaId)
                        ended = true
                    }

                    getNextButton()?.performClick()
                }
            }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {

        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

        }

        override fun onLoadingChanged(isLoading: Boolean) {
            // Do nothing.

        }

        override fun onPlaybackParametersChanged(
            playbackParameters: PlaybackParameters
        ) {

        }

        override fun onSeekProcessed() {

        }


    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_player_tracker ->
                TrackSelectionHelper.showTrackSelectionDialog(
                    this,
                    trackSelector,
                    player
                )

            // The player is released first so the item being left saves its position. That release
            // also sets startPosition to the old position, which is why it is reset to 0
            // afterwards.
            R.id.exo_prevv -> {
                releasePlayer()
                moveToPreviousItem()
                startPosition = 0
                playCurrentItem()
            }
            R.id.exo_reww -> {
                seekByOffset(false)
            }
            R.id.exo_ffwdd -> {
                seekByOffset(true)
            }
            R.id.exo_nextt -> {
                releasePlayer()
                moveToNextItem()
                startPosition = 0
                playCurrentItem()
            }
            R.id.btn_aspect_ratio -> {
                cycleAspectRatio()
            }
        }
    }

    /**
     * Presses the controller's pause view. When the controller is hidden it is shown and pause is
     * focused first.
     */
    private fun togglePlayPause() {
        try {
            if (player != null) {
                if (playerView != null && playerView!!.isControllerVisible) {
                    findViewById<View>(R.id.exo_pause).performClick()
                } else {

                    playerView?.showController()

                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()


                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Wraps backwards: index 0 in a list of 5 becomes 4. playlist must be non-null.
     */
    private fun moveToPreviousItem() {
        if (playlistIndex == 0) {
            playlistIndex = playlist!!.size - 1
        } else {
            playlistIndex -= 1
        }
    }

    /**
     * Wraps forwards: index 4 in a list of 5 becomes 0. playlist must be non-null.
     */
    private fun moveToNextItem() {
        if (playlistIndex == playlist!!.size - 1) {
            playlistIndex = 0
        } else
            playlistIndex += 1
    }

    private fun playCurrentItem() {
        // Cleared so the item about to play can save its position when it is released.
        ended = false
        if (playlist == null || playlist!!.isEmpty()) return

        try {
            currentModel = playlist!![playlistIndex]
            mediaId = playlist!![playlistIndex].id
            val title = playlist!![playlistIndex].title
            // The path feeds only the orientation probe and artwork. The player itself plays the
            // URI built from currentModel.file below.
            val uri: String = playlist!![playlistIndex].path ?: ""

            setTitleText(title)

            if (mediaType == TYPE_VIDEO) {
                // The file is prepared synchronously only to read its size, then released. Taller
                // than wide locks portrait; wide or square uses sensor landscape. A file the probe
                // can't read keeps the orientation and still goes to the player.
                val mp = MediaPlayer()
                try {
                    mp.setDataSource(uri)
                    mp.prepare()

                    val videoWidth = mp.videoWidth
                    val videoHeight = mp.videoHeight

                    requestedOrientation =
                        if (videoHeight > videoWidth) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    mp.release()
                }
            } else {
                loadArtwork(uri)
            }

            // initializePlayer reads this field as the URI to play.
            currentUri = Uri.fromFile(currentModel?.file)


            if (mediaType == TYPE_VIDEO) {
                // A video with a saved entry waits for the dialog: 1 starts over, 2 resumes from
                // the stored position, 3 backs out, and any other choice does nothing. For choices
                // 1 and 2 initializePlayer runs from the listener, so this method returns early.
                if (dbHelper!!.containsItem(mediaId!!)) {
                        playerView?.hideController()
                        DialogUtils.showResumeDialog(this,
                            title,
                            object : MenuClickListener {
                                override fun onMenuClick(position: Int) {
                                    when (position) {
                                        1 -> {
                                            startPosition = 0
                                            seekPending = true
                                        }
                                        2 -> {
                                            if (dbHelper == null) {
                                                dbHelper = DatabaseHelper(this@FilePlayerActivity)
                                            }
                                            seekPending = true
                                            // seekPending is set here so the READY state seeks to
                                            // the stored position once.
                                            startPosition = dbHelper!!.getPosition(mediaId.toString())

                                        }
                                        3 -> {
                                            onBackPressed()
                                            return
                                        }
                                        else -> return
                                    }

                                    initializePlayer()

                                }
                            })
                    return
                }
            }

            // Reached for audio, and for video with no saved entry; any exception above is only
            // printed, so no player starts in that case.
            initializePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An empty or null playlist backs out. Otherwise playback starts at the index of the given id.
     */
    private fun startPlaylistAt(id: String?) {
        if (playlist == null || playlist!!.isEmpty()) {
            onBackPressed()
        } else {
            this.playlistIndex = indexOfItem(id)
            playCurrentItem()
        }
    }


    /**
     * Ids are compared ignoring case, and a miss gives 0. With ids "a", "B", "c", a search for "b"
     * returns 1 and a search for "z" returns 0.
     */
    private fun indexOfItem(id: String?): Int {
        var index = 0

        for (i in playlist!!.indices) {
            if (playlist!![i].id.equals(id, true)) {
                index = i
                break
            }
        }

        return index
    }

    /**
     * For a video that has not ended, the position is updated when an entry exists, or else added
     * with the model. The player then seeks to 0 before the resume state is captured, so the real
     * point is held in startPosition and restored by the READY seek. The DRM session is released
     * even when no player exists.
     */
    private fun releasePlayer() {
        if (player != null) {
            startPosition = player!!.currentPosition
            seekPending = true

            if (!ended && mediaType == TYPE_VIDEO) {
                if (dbHelper!!.containsItem(mediaId))
                    dbHelper?.updatePosition(mediaId, player!!.currentPosition)
                else {
                    currentModel?.position = player!!.currentPosition
                    dbHelper?.addItem(currentModel)
                }
            }


            player!!.seekTo(0)
            updateTrackSelectorParameters()
            updateStartPosition()
            player!!.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }

    private fun releaseDrmSession() {
        if (drmSessionManager != null) {
            drmSessionManager?.release()
            drmSessionManager = null
        }
    }

    /**
     * The backdrop is hidden first so the previous item's art does not stay on screen. It is shown
     * again only when an embedded picture decodes to a bitmap.
     */
    private fun loadArtwork(uri: String?) {
        if (uri.isNullOrEmpty()) return

        val rlBackdrop = findViewById<RelativeLayout>(R.id.rl_backdrop)
        rlBackdrop?.visibility = View.GONE

        // Show the embedded cover art as backdrop when the file has one
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(uri)
        val imageData = mmr.embeddedPicture
        mmr.release()

        imageData?.run {
            val songImage = BitmapFactory.decodeByteArray(this, 0, this.size)

            songImage?.run {
                rlBackdrop?.visibility = View.VISIBLE
                val ivBackdrop = findViewById<ImageView>(R.id.iv_backdrop)
                ivBackdrop?.setImageBitmap(songImage)
            }
        }
    }


    /**
     * Presses build up and are applied as one seek after a second without a press. Three forward
     * presses show "+30s" and seek 30000 ms ahead. One rewind from 0 shows "-10s", since a
     * negative number keeps its sign. A net offset of 0 shows "0s".
     */
    private fun seekByOffset(forward: Boolean) {
        try {
            val currentPlayer = player ?: return
            seekHandler!!.removeCallbacksAndMessages(null)
            seekOffsetMs = if (forward) seekOffsetMs + 10000 else seekOffsetMs - 10000

            if (seekOffsetMs > 0)
                seekOverlayText?.text = "+" + seekOffsetMs / 1000 + "s"
            else
                seekOverlayText?.text = (seekOffsetMs / 1000).toString() + "s"
            seekOverlayLayout?.visibility = View.VISIBLE

            // Apply the accumulated offset once the presses stop for a second
            seekHandler!!.postDelayed({
                // Uses the player captured at press time and reads its position only when the
                // delay ends.
                currentPlayer.seekTo(currentPlayer.currentPosition + seekOffsetMs)
                seekOffsetMs = 0
                seekOverlayLayout?.visibility = View.GONE
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    private fun setTitleText(title: String?) {
        titleView?.text = title
    }


    /**
     * The MENU key goes straight to onKeyDown and onKeyUp and returns their result, skipping the
     * normal view dispatch; every other key takes the usual path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return if (isDown) {
                onKeyDown(keyCode, event)
            } else {
                onKeyUp(keyCode, event)
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Moves to the next of the five modes and wraps, so index 4 goes to 0 (fit). The mode is
     * applied and saved, and its label shows for 3 seconds. Clearing mainHandler first makes rapid
     * presses restart that 3-second timeout.
     */
    private fun cycleAspectRatio(): Int {
        aspectRatioIndex++
        aspectRatioIndex %= RESIZE_MODES.size
        resizeMode = RESIZE_MODES[aspectRatioIndex]



        if (playerView != null) {
            val llAspectRatio = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val aspectRatioText = findViewById<TextView>(R.id.app_aspect_ratio_text)


            playerView?.setResizeMode(resizeMode)
            when (aspectRatioIndex) {
                0 -> {
                    aspectRatioText.text = getString(R.string.exo_fit)
                }
                1 -> {
                    aspectRatioText.text = getString(R.string.exo_fixed_width)
                }

                2 -> {
                    aspectRatioText.text = getString(R.string.exo_fixed_height)
                }

                3 -> {
                    aspectRatioText.text = getString(R.string.exo_fill)
                }
                4 -> {
                    aspectRatioText.text = getString(R.string.exo_zoom)
                }

            }

            PlayerPreferences.setAspectRatio(aspectRatioIndex)

            llAspectRatio.visibility = View.VISIBLE

            val handler = mainHandler!!
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ llAspectRatio.visibility = View.GONE }, 3000)


        }


        return resizeMode
    }

    private fun updateTrackSelectorParameters() {
        if (trackSelector != null) {
            // Copies the live selector's parameters so they outlive the player that owns them.
            trackSelectorParameters = trackSelector!!.parameters
        }
    }

    private fun updateStartPosition() {
        if (player != null) {
            autoPlay = player!!.playWhenReady
            resumeWindow = player!!.currentWindowIndex
            // Negative content positions are clamped to 0 before they are stored as the resume
            // point.
            resumePosition = Math.max(0L, player!!.contentPosition)
        }
    }

    private fun resetPlaybackState() {
        autoPlay = true
        resumeWindow = C.INDEX_UNSET
        // C.TIME_UNSET is the library's marker for an unknown time, and it pairs with the unset
        // window above.
        resumePosition = C.TIME_UNSET
    }

    /** Returns a new DataSource factory.  */
    private fun createDataSourceFactory(): DataSource.Factory {
        // Every media source built by buildMediaSource reads from this factory.
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Key request properties arrive as a flat list of name and value pairs: four entries give two
     * properties. With an odd count the last entry is ignored; for 3 entries the loop runs only
     * for i = 0. Any earlier FrameworkMediaDrm is released before a new one is made, and making it
     * may throw UnsupportedDrmException.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory = DemoApplication.getInstance(context!!).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        releaseDrmSession()
        drmSessionManager = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(
            uuid,
            drmSessionManager!!, drmCallback, null, multiSession
        )
    }

    /**
     * Set in initializePlayer and cleared in releasePlayer.
     */
    private var mediaSource: MediaSource? = null

    /**
     * Resume state written by updateStartPosition, saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private var autoPlay: Boolean = false
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    /**
     * File URI of the current item, set in playCurrentItem before initializePlayer reads it.
     */
    private var currentUri: Uri? = null
    /**
     * True from a video's STATE_ENDED until the next playCurrentItem; while true, releasePlayer
     * skips saving a position.
     */
    private var ended: Boolean = false
    /**
     * Set in onPause only for a video that was playing, and read in onResume to start it again.
     */
    private var playOnResume: Boolean = false

    /**
     * The content type is inferred from the URI alone, since the extension is empty. DASH,
     * SmoothStreaming and HLS manifests are filtered to the offline stream keys; anything else,
     * such as a local .mp4 file URI, uses a progressive source. An unknown type throws
     * IllegalStateException.
     */
    private fun buildMediaSource(
        uri: Uri, extension: String, drm: DefaultDrmSessionManager?
    ): MediaSource {
        val type = Util.inferContentType(uri, extension)
        val source: MediaSource
        when (type) {
            C.TYPE_DASH -> {

                source =
                    DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).setManifestParser(
                        FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(
                            uri
                        )
                        )
                    ).createMediaSource(uri)
            }
            C.TYPE_SS -> {
                source = SsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm)
                    .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(
                        uri
                    )
                    ))
                    .createMediaSource(uri)
            }
            C.TYPE_HLS -> {
                source =
                    HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(
                        uri
                    )
                    )).createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                source = ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).createMediaSource(uri)
            }
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }


        return source
    }

    /**
     * Gives the stream keys the download tracker holds for this URI, which the manifest parsers
     * above filter on.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        return DemoApplication.getInstance(this).getDownloadTracker()
            .getOfflineStreamKeys(uri)
    }

    companion object {

        /**
         * Compared with FileModel.type to choose the playlist source and the video-only behaviour.
         */
        private const val TYPE_VIDEO = "type_video"
        private const val TYPE_AUDIO = "type_audio"

        /**
         * Bundle keys that must match between onSaveInstanceState and onCreate.
         */
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"

        // DRM extras
        private const val DRM_SCHEME_EXTRA = "drm_scheme"
        private const val DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid"
        private const val DRM_LICENSE_URL_EXTRA = "drm_license_url"
        private const val DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties"
        private const val DRM_MULTI_SESSION_EXTRA = "drm_multi_session"

        /**
         * Accepted values for the ABR extra; initializePlayer rejects any other value.
         */
        private const val ABR_ALGORITHM_EXTRA = "abr_algorithm"
        private const val ABR_ALGORITHM_DEFAULT = "default"
        private const val ABR_ALGORITHM_RANDOM = "random"

        /**
         * The order must match the labels in cycleAspectRatio, where index 0 is fit and index 4 is
         * zoom.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )

        /**
         * One instance shared by every activity instance. It is installed as the process default
         * in onCreate and accepts cookies only from the server that set them.
         */
        private val cookieManager: CookieManager

        init {
            cookieManager = CookieManager()
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }


    }
}
