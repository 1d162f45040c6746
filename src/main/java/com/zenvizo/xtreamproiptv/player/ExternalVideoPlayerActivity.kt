/*
 * Plays one media URI handed in by an intent through ExoPlayer, with on-screen and remote-key
 * controls, track and aspect-ratio choices, and automatic recovery from playback errors. onCreate
 * wires the views and handlers, then handleIntent picks the URI and calls initializePlayer.
 * initializePlayer builds an optional DRM session manager, a track selector and a media source
 * chosen by the inferred content type, then prepares the player. PlayerListener reacts to state
 * changes and errors by releasing the player and rebuilding it, either at once or through
 * scheduleRetry with a 3-second delay and at most maxRetries attempts. releasePlayer and
 * onSaveInstanceState store the track parameters and the resume point, so the next build or a
 * recreated activity can continue from there.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.data.AppSettings
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.BehindLiveWindowException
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
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.shark.black.R
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_exo_player.*
import java.lang.ref.WeakReference
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Implements PlaybackPreparer so the player view can ask for preparation through preparePlayback,
 * and VisibilityListener so controller visibility switches system UI and moves focus.
 */
class ExternalVideoPlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    private var pauseButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var titleView: TextView? = null
    /**
     * Holds the FrameworkMediaDrm instance made by buildDrmSessionManager; releaseDrm releases and
     * clears it before a new one is made and whenever the player is released.
     */
    private var drmSessionManager: FrameworkMediaDrm? = null
    private var mediaSource: MediaSource? = null

    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Survives player rebuilds and activity recreation: updateTrackSelectorParameters copies it
     * from the live selector, and initializePlayer applies it to each new DefaultTrackSelector.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Last group array seen by onTracksChanged; initializePlayer clears it so each new player
     * checks track support again.
     */
    private var trackGroups: TrackGroupArray? = null
    private var autoPlay = false
    /**
     * C.INDEX_UNSET means no resume point, and initializePlayer then prepares from the default
     * position instead of seeking.
     */
    private var resumeWindow = 0
    private var resumePosition: Long = 0
    private var uri: Uri? = null
    private var mainHandler: Handler? = null
    private var seekHandler: Handler? = null

    /**
     * Incremented by each retry that runs and reset to 0 on a new URI and on every READY state, so
     * maxRetries bounds consecutive failures only.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var trackerButton: ImageButton? = null

    /**
     * Rebuilt on every READY; only its streamType is read, to tell a live stream from on-demand
     * media when playback ends.
     */
    private var streamModel: StreamDataModel? = null

    private  var errorHandler: Handler? = null
    /**
     * Millisecond position held as an Int, so it covers up to 2147483647 ms, about 24.8 days; the
     * first READY after pendingSeek is set seeks here.
     */
    private  var savedPosition = 0
    private var pendingSeek = true

    /**
     * Index into RESIZE_MODES; cycleResizeMode advances it with wrap-around and writes it back to
     * AppSettings.
     */
    private var resizeModeIndex = 0
    private var resizeMode = RESIZE_MODES[0]

    private var autoNext = false

    private var released = false
    /**
     * Set in onPause from playWhenReady, so onResume restarts only playback that was running.
     */
    private var playOnResume = false
    /**
     * Seek offset in milliseconds summed over repeated rewind and fast-forward presses;
     * SeekRunnable applies it once and then sets it back to 0.
     */
    private var seekPositionMs = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag goes on the window before super.onCreate and setContentView, so the
        // first layout already has no status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exo_player)

        // Built once and shared by every media source that buildMediaSource creates.
        dataSourceFactory = createDataSourceFactory()

        // cookieManager is a single companion instance, so the default handler is replaced only
        // when a different object is installed; connections that consult the default CookieHandler
        // then share its cookies.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        resizeModeIndex = AppSettings.Prefs.getResizeModeIndex()
        // Visibility changes of the controller call onVisibilityChange, which toggles immersive
        // mode and sets focus.
        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()
        // Recreation restores the resume point written by onSaveInstanceState; a fresh start uses
        // default track parameters and no resume point.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters")
            autoPlay = savedInstanceState.getBoolean("auto_play")
            resumeWindow = savedInstanceState.getInt("window")
            resumePosition = savedInstanceState.getLong("position")
            // initializePlayer already seeks to the restored point, so READY must not seek again.
            pendingSeek = false
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackFlags()
        }

        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        trackerButton = findViewById(R.id.btn_player_tracker)

        trackerButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)

        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Next and previous stay hidden, and onClick has no branch for their ids.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        rewindButton?.visibility = View.VISIBLE
        fastForwardButton?.visibility = View.VISIBLE

        // Separate handlers let the seek, aspect-ratio and retry callbacks each clear only their
        // own pending work with removeCallbacksAndMessages(null).
        seekHandler = Handler()
        mainHandler = Handler()
        errorHandler = Handler()
        // Runs last, after the views and handlers exist, because it may build the player and lead
        // to retries being posted.
        handleIntent();


    }


    /**
     * Rewind and fast-forward only add to a pending offset through seekBy; the track button passes
     * the current selector and player to TrackSelectionHelper.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.exo_reww -> {
                seekBy(false)
            }
            R.id.exo_ffwdd -> {
                seekBy(true)
            }
            R.id.btn_player_tracker -> {
                TrackSelectionHelper.showTrackSelectionDialog(
                    this,
                    trackSelector, player
                )
            }
            R.id.btn_aspect_ratio -> cycleResizeMode()


        }
    }

    /**
     * Does nothing while a player exists, so a rebuild needs releasePlayer first. On a cleartext
     * refusal or a pending storage permission request it returns and leaves player null; on
     * unusable DRM or an unknown ABR algorithm it finishes the activity.
     */
    private fun initializePlayer() {
        if (player == null) {
            // The array starts from intent.data, but its only slot is replaced by uri from
            // handleIntent or playUrl; that value must be non-null because the map below unwraps
            // it with !!.
            val uris: Array<Uri?> = arrayOf(intent.data)
            uris[0] = uri

            // Util.checkCleartextTrafficPermitted returns false when an http item is blocked by
            // the app's network security config.
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastUtils.show(getString(R.string.error_cleartext_not_permitted))
                return
            }

            // When this returns true, a READ_EXTERNAL_STORAGE request is under way for a file URI
            // and no player is built in this call.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris)) {
                return
            }

            // DRM is set up only when the intent names a scheme through drm_scheme or
            // drm_scheme_uuid; errorStringId tracks which message to show if no manager results.
            val drmManager: DefaultDrmSessionManager?
            if (!intent.hasExtra("drm_scheme") && !intent.hasExtra("drm_scheme_uuid")) {
                drmManager = null
            } else {
                val drmLicenseUrl =
                    intent.getStringExtra("drm_license_url")
                val keyRequestPropertiesArray =
                    intent.getStringArrayExtra("drm_key_request_properties")
                val multiSession =
                    intent.getBooleanExtra("drm_multi_session", false)
                // Starts as unsupported scheme and becomes unknown once a manager is built or the
                // exception has another reason; for example, a scheme string Util.getDrmUuid can't
                // map gives a null UUID and keeps the unsupported-scheme message.
                var errorStringId = R.string.error_drm_unsupported_scheme
                // Framework DRM needs API 18, so older devices get the not-supported message and
                // no manager.
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported
                    drmManager = null
                } else {
                    drmManager = try {
                        val drmSchemeExtra =
                            if (intent.hasExtra("drm_scheme")) "drm_scheme" else "drm_scheme_uuid"
                        val drmSchemeUuid = Util.getDrmUuid(
                            intent.getStringExtra(
                                drmSchemeExtra
                            )
                        )
                        if (drmSchemeUuid == null) {
                            null
                        } else {
                            val manager = buildDrmSessionManager(
                                drmSchemeUuid,
                                drmLicenseUrl ?: "", keyRequestPropertiesArray, multiSession
                            )
                            errorStringId = R.string.error_drm_unknown
                            manager
                        }
                    } catch (exception: UnsupportedDrmException) {
                        if (exception.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                        null
                    }
                }
                // Every path that asked for DRM but ended without a manager shows the chosen
                // message and closes the activity.
                if (drmManager == null) {
                    ToastUtils.show(getString(errorStringId))
                    finish()
                    return
                }
            }

            val trackSelectionFactory: ExoTrackSelection.Factory

            // A missing or "default" abr_algorithm gives adaptive selection, "random" picks among
            // tracks at random, and any other value finishes the activity.
            when (intent.getStringExtra("abr_algorithm")) {
                null, "default" -> {
                    trackSelectionFactory = AdaptiveTrackSelection.Factory()
                }
                "random" -> {
                    trackSelectionFactory = RandomTrackSelection.Factory()
                }
                else -> {
                    ToastUtils.show(getString(R.string.error_unrecognized_abr_algorithm))
                    finish()
                    return
                }
            }

            // EXTENSION_RENDERER_MODE_PREFER puts extension renderers ahead of the platform
            // decoders when both can handle a format.
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            // The saved parameters are applied to the new selector so track choices survive
            // rebuilds; trackGroups is cleared so the first onTracksChanged of this player checks
            // support again.
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector?.setParameters(trackSelectorParameters)
            trackGroups = null

            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerListener())
            // Playback starts as soon as the source is ready; the saved autoPlay flag is not read
            // here.
            player?.setPlayWhenReady(true)
            player?.addAnalyticsListener(EventLogger(trackSelector))

            playerView?.player = player
            playerView?.setPlaybackPreparer(this)

            // One source per URI; with the single-element array only mediaSources[0] is prepared.
            val mediaSources = arrayOfNulls<MediaSource>(uris.size)
            for (i in uris.indices) {
                mediaSources[i] = buildMediaSource(uris[i], "", drmManager)
            }
            mediaSource = mediaSources[0]
            // The seek comes before prepare with resetPosition false, so a rebuild starts at the
            // saved window and position; with resumeWindow unset, prepare resets to the default
            // start instead.
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                player?.seekTo(resumeWindow, resumePosition)
            }
            player?.prepare(
                mediaSource,
                /* resetPosition= */ !haveResumePosition, /* resetState= */
                false
            )
        }


    }





    /**
     * Sets the URI and clears the retry count; initializePlayer does nothing while a player
     * exists, so a new URL plays only after releasePlayer.
     */
    fun playUrl(url: String) {
        uri = Uri.parse(url)
        retryCount = 0
        initializePlayer()
    }

    /**
     * Pauses by clicking the controller's pause view instead of calling the player, showing the
     * controller first when it is hidden so the focus and the click land on visible controls; any
     * exception is printed and ignored.
     */
    private fun pausePlayback() {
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
     * Starts playback by clicking the controller's play view, showing the controller and focusing
     * play first when it is hidden; any exception is printed and ignored.
     */
    private fun startPlayback() {
        try {
            if (player != null) {
                if (playerView.isControllerVisible) {
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
                else{
                    playerView?.showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Clicks pause or play depending on state, first showing the controller when it is hidden.
    private fun togglePlayback() {
        try {
            val currentPlayer = player
            if (currentPlayer != null) {
                if (playerView.isControllerVisible) {
                    // playWhenReady picks the button: true clicks pause, false clicks play.
                    findViewById<ImageButton>(if (currentPlayer.playWhenReady) R.id.exo_pause else R.id.exo_play).performClick()
                } else {
                    playerView.showController()
                    val button: ImageButton
                    if (currentPlayer.playWhenReady) {
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        button = findViewById(R.id.exo_pause)
                    } else {
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        button = findViewById(R.id.exo_play)
                    }
                    button.performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a license callback over the application's HTTP data source factory, adds key request
     * headers, releases any earlier FrameworkMediaDrm, and creates a new one for the scheme;
     * FrameworkMediaDrm.newInstance throws UnsupportedDrmException when the device can't provide
     * that scheme.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val httpDataSourceFactory =
            DemoApplication.getInstance(this).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, httpDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            // The flat array is read as name/value pairs, for example ["A","1","B","2"] sets A=1
            // and B=2; with five entries i runs 0 and 2, then stops at 4 because 4 < 4 fails, so
            // an odd trailing entry is ignored.
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(
                    keyRequestPropertiesArray[i],
                    keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        releaseDrm()
        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        drmSessionManager = mediaDrm
        return DefaultDrmSessionManager(uuid,
            mediaDrm, drmCallback, null, multiSession
        )
    }

    /**
     * Keeps the exact position in savedPosition and sets pendingSeek again, so the next READY
     * seeks there. seekTo(0) runs before updateStartPosition reads the position, so the rebuild
     * starts at the window start and the READY seek supplies the rest. trackSelectorParameters is
     * kept while the selector is dropped, and DRM is released even when no player exists.
     */
    private fun releasePlayer() {
        if (player != null) {
            savedPosition = player!!.currentPosition.toInt()
            pendingSeek = true
            player!!.seekTo(0)
            updateTrackSelectorParameters()
            updateStartPosition()
            player!!.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrm()
    }

    private fun releaseDrm() {
        if (drmSessionManager != null) {
            drmSessionManager!!.release()
            drmSessionManager = null
        }
    }

    private fun updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector!!.parameters
        }
    }

    /**
     * contentPosition is clamped at 0, so a negative value never becomes the resume point; the
     * window index and playWhenReady are copied as they stand.
     */
    private fun updateStartPosition() {
        if (player != null) {
            autoPlay = player!!.playWhenReady
            resumeWindow = player!!.currentWindowIndex
            resumePosition = Math.max(0, player!!.contentPosition)
        }
    }

    private fun setTitleText(title: String?) {
        if(titleView!=null){
            titleView?.text = title

        }

    }



    /**
     * Util.inferContentType decides the type from the URI alone, because an empty extensionParam
     * makes it use the URI's path; a path ending .m3u8 gives HLS, .mpd gives DASH, and an
     * unrecognised one falls to TYPE_OTHER and a progressive source. The adaptive types filter
     * their manifests by the stream keys the download tracker holds for that URI.
     */
    private fun buildMediaSource(uri: Uri?, extensionParam: String, drm: DefaultDrmSessionManager?): MediaSource {

        val type = Util.inferContentType(uri, extensionParam)
        return when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm)
                .setManifestParser(FilteringManifestParser(SsManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm)
                .setPlaylistParserFactory(FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri)
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drm).createMediaSource(uri)
            else -> {
                throw java.lang.IllegalStateException("Unsupported type: $type")
            }
        }
    }



    private fun createDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Clears the resume point: INDEX_UNSET makes initializePlayer prepare from the default
     * position, and autoPlay is set back to true.
     */
    private fun resetPlaybackFlags() {
        autoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    fun isReleased(): Boolean {
        return released
    }

    /**
     * Advances through the five RESIZE_MODES with wrap-around, so index 4 (zoom) goes back to 0
     * (fit). It applies the mode to the view, labels it, stores the index and shows the label box
     * for 3 seconds. The mode is returned in every case, but the view, label and stored index
     * change only when playerView exists.
     */
    private fun cycleResizeMode():Int {
        resizeModeIndex++
        resizeModeIndex %= RESIZE_MODES.size
        resizeMode = RESIZE_MODES[resizeModeIndex]
        if (playerView != null) {
            val ll = findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val tv = findViewById<TextView>(R.id.app_aspect_ratio_text)
            playerView?.resizeMode = resizeMode
            when (resizeModeIndex) {
                0 -> {
                    tv.text = getString(R.string.exo_fit)
                }
                1 -> {
                    tv.text = getString(R.string.exo_fixed_width)
                }
                2 -> {
                    tv.text = getString(R.string.exo_fixed_height)
                }
                3 -> {
                    tv.text = getString(R.string.exo_fill)
                }
                4 -> {
                    tv.text = getString(R.string.exo_zoom)
                }

            }
            AppSettings.Prefs.setResizeModeIndex(resizeModeIndex)
            ll.visibility = View.VISIBLE
            // Clearing mainHandler first restarts the 3-second timer on every press, so quick
            // presses keep the label visible until 3 seconds after the last one.
            val aspectRatioHandler = mainHandler!!
            aspectRatioHandler.removeCallbacksAndMessages(null)
            aspectRatioHandler.postDelayed(
                AspectRatioRunnable(ll),
                3000L
            )
        }
        return resizeMode
    }

    /**
     * The controller is shown on every resume, which through onVisibilityChange also focuses play
     * or pause for remote navigation.
     */
    override fun onResume() {
        super.onResume()
        if (playerView != null) {
            playerView?.showController()
        }
        // Playback that onPause paused starts again.
        if (playOnResume) {
            player?.playWhenReady = true
        }
    }


    /**
     * Pending retries are dropped after the release, so no posted retry rebuilds a player for a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
        errorHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Whether playback was running is read before pausePlayback clicks pause, since reading
     * playWhenReady afterwards would see it already off.
     */
    override fun onPause() {
        super.onPause()
        playOnResume = player?.playWhenReady == true
        pausePlayback()
        if(player!=null){
            savedPosition = (player?.currentPosition ?: 0L).toInt()

        }


    }

    /**
     * Each press adds or subtracts 10000 ms and restarts a 1-second timer, so presses in quick
     * succession apply as one seek. Three fast-forwards and one rewind show "+20s" and seek 20000
     * ms ahead; totals of zero or below show with no plus sign, as "0s" or "-10s".
     */
    private fun seekBy(forward: Boolean) {
        try {
            if (player == null) {
                return
            }
            seekHandler!!.removeCallbacksAndMessages(null)
            seekPositionMs += if (forward) 10000 else -10000
            if (seekPositionMs > 0) {
                tv_seek_overlay?.text = "+" + seekPositionMs / 1000 + "s"
            } else {
                tv_seek_overlay?.text = (seekPositionMs / 1000).toString() + "s"
            }
            ll_seek_overlay?.visibility = View.VISIBLE
            // SeekRunnable keeps the player strongly and the activity only weakly.
            seekHandler!!.postDelayed(
                SeekRunnable(player!!, this),
                1000L
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun getNextButton(): ImageButton? {
        return nextButton
    }

    /**
     * Refreshes the parameters and resume point from the live player before writing them under the
     * keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updateTrackSelectorParameters()
        updateStartPosition()
        outState.putParcelable("track_selector_parameters", trackSelectorParameters)
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("window", resumeWindow)
        outState.putLong("position", resumePosition)
    }

    /**
     * Called by the player view to prepare playback; it rebuilds only when player is null.
     */
    override fun preparePlayback() {
       initializePlayer()
    }

    private fun showSystemUi() {
        try {
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun handleIntent() {
        val action = intent.action
        val type = intent.type

        if (type == null || action == null) {
            finishUnsupportedFile()
            return
        }

        when (action) {
            Intent.ACTION_SEND -> {
                if (type == "video/*" || type == "audio/*") {
                    val extra = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    if (extra == null) {
                        finishUnsupportedFile()
                        return
                    }
                    uri = extra
                    retryCount = 0
                    initializePlayer()
                } else {
                    finishUnsupportedFile()
                }
            }
            Intent.ACTION_VIEW -> {

                val dataString: String = intent.dataString ?: ""
                if (dataString.isNullOrEmpty()) {
                    finishUnsupportedFile()
                } else {
                    // The title is everything after the first "/", so "a/b/c.mp4" gives "b/c.mp4";
                    // with no slash, indexOf gives -1, the index becomes 0 and the whole string is
                    // used.
                    val index = dataString.indexOf("/") + 1
                    val title = dataString.substring(index)

                    setTitleText(title)
                    playUrl(dataString)
                }

            }
            Intent.ACTION_SEND_MULTIPLE -> {

            }
            "timeshift" -> {
                val dataString: String = intent?.extras?.getString("url") ?: ""
                if (dataString.isNullOrEmpty()) {
                    finishUnsupportedFile()
                } else {
                    playUrl(dataString)

                }
            }
            else -> {
                finishUnsupportedFile()
            }
        }

    }

    /**
     * Shows the toast, then leaves through the normal back handling.
     */
    private fun finishUnsupportedFile() {
        ToastUtils.show("file not supported")
        onBackPressed()

    }

    fun getRetryCount(): Int {
        return retryCount
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }

    /**
     * Below maxRetries it posts a release and rebuild 3 seconds later on errorHandler and counts
     * the attempt when it runs, so the first toast ends "(1/5 )". At 5 it shows the error status,
     * releases the player and hides the progress bar instead. A READY in between resets the count
     * to 0.
     */
    private fun scheduleRetry() {
        if (retryCount < maxRetries) {
            if (!released) {
                errorHandler?.postDelayed({
                    if (!isReleased()) {
                        retryCount++
                        ToastUtils.show("${getString(R.string.play_back_error)} ($retryCount/$maxRetries )")
                        releasePlayer()
                        initializePlayer()
                    }
                }, 3000L)
            }
        } else {
            val text = getString(R.string.playback_error_message)
            showStatus(text)
            releasePlayer()
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Shows the status overlay with the given text.
     */
    private fun showStatus(status: String) {
        app_video_status?.visibility = View.VISIBLE
        app_video_status_text?.text = status
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val keyCode = event!!.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        // These keys act once, on key down. Both halves of the press end here, so neither onKeyUp
        // nor the player view's own media-key handling acts on the same press again.
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { if (isDown) togglePlayback(); return true }
            KeyEvent.KEYCODE_MEDIA_STOP -> { if (isDown) pausePlayback(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { if (isDown) startPlayback(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { if (isDown) pausePlayback(); return true }
        }
        try {
            if (player != null) {
                // Releasing center/enter while the controller is hidden only brings the controller up.
                if (!playerView.isControllerVisible && !isDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (player != null && !playerView.isControllerVisible) {
                        playerView.showController()
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    }
                    return true
                }
                // Fast-forward and rewind keys click the on-screen buttons on key down, so they go
                // through the same summed offset as touch presses.
                if (isDown) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        fastForwardButton?.performClick()
                        return true
                    }
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        rewindButton?.performClick()
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Other keys, including D-pad navigation over the controller, go through normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> togglePlayback()
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> pausePlayback()
            KeyEvent.KEYCODE_MEDIA_PLAY -> startPlayback()
            else -> return super.onKeyUp(keyCode, event)
        }
        return true
    }

    /**
     * Immersive-sticky fullscreen hides the status and navigation bars while the controller is
     * hidden; a swipe shows them only for a short time.
     */
    private fun hideSystemUi() {
        try {
            if (playerView != null) playerView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When the controller appears, focus goes to whichever of pause or play is visible, so a
     * remote's center key acts on the current state; when it hides, immersive mode comes back.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton != null && pauseButton?.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else hideSystemUi()
    }

    /**
     * Stream keys that the application's download tracker holds for this URI, used to filter the
     * adaptive manifests.
     */
    private fun getOfflineStreamKeys(uri: Uri?): List<StreamKey> {
        return DemoApplication.getInstance(this)
            .downloadTracker
            .getOfflineStreamKeys(uri)
    }

    /** Reacts to player state, track and error events.  */
    private inner class PlayerListener : Player.EventListener {
        /**
         * BUFFERING shows the spinner and READY hides it; ENDED on a live stream goes through
         * scheduleRetry, while on other media it sets autoNext and clicks the next button.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar?.visibility = View.VISIBLE
            } else if (playbackState == Player.STATE_READY) {
                setRetryCount(0)
                // A link hands in no stream model, so the player's window tells whether it is live.
                streamModel = StreamDataModel(if (player?.isCurrentWindowLive == true) "live" else null)
                progressBar?.visibility = View.GONE
                try {
                    // pendingSeek starts true (false on recreation and after falling behind the
                    // live window) and is set again by releasePlayer. Only the first READY after
                    // that seeks to savedPosition, which starts at 0.
                    if (player != null && pendingSeek) {
                        pendingSeek = false
                        player?.seekTo(savedPosition.toLong())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (playbackState == Player.STATE_ENDED) {
                // A live stream reaching its end is treated as a dropout, so the resume point is
                // stored and a retry is scheduled.
                if (streamModel?.streamType == "live") {
                    updateStartPosition()
                    scheduleRetry()
                } else {
                    autoNext = true
                    updateStartPosition()
                    val nextBtn = getNextButton()
                    nextBtn?.performClick()
                }
            }
        }

        /**
         * Keeps the resume point current when a discontinuity happens while the player holds an
         * error.
         */
        override fun onPositionDiscontinuity(reason: Int) {

            if (player != null && player?.playerError != null) {
                updateStartPosition()
            }
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (isReleased()) return
            // A BehindLiveWindowException anywhere in the cause chain releases the player and
            // clears the resume state, then falls through to rebuild at the default position. An
            // FFmpeg decoder failure shows a toast and releases the player, so the rebuild
            // resumes where it failed. All other errors go through scheduleRetry.
            if (isBehindLiveWindow(e)) {
                releasePlayer()
                resetPlaybackFlags()
                // Without this, READY would jump back to the old savedPosition, which
                // releasePlayer just stored, instead of starting at the live stream's default
                // position.
                pendingSeek = false
            } else
                if (e.toString()
                        .contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")
                ) {
                    ToastUtils.show("Audio track issue found. Please change the audio track to none.")
                    releasePlayer()

                } else {

                updateStartPosition()

                scheduleRetry()
                return
            }
            // Reached only from the first two branches; releasePlayer left player null, so
            // initializePlayer builds a new one.
            initializePlayer()
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // Identity comparison means support is checked only when the player reports a new
            // group array; a toast appears for video or audio when the renderers report
            // unsupported tracks of that type.
            if (trackGroups !== this@ExternalVideoPlayerActivity.trackGroups) {
                val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? =
                    trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_video))
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS
                    ) {
                        ToastUtils.show(getString(R.string.error_unsupported_audio))
                    }
                }
                this@ExternalVideoPlayerActivity.trackGroups = trackGroups
            }

        }
    }

    /**
     * When it runs, it seeks relative to the player's current position, so at 30000 ms with an
     * offset of -20000 it seeks to 10000; it then zeroes the offset and hides the seek overlay.
     */
    private class SeekRunnable(
        val player: SimpleExoPlayer,
        activity: ExternalVideoPlayerActivity
    ) : Runnable {
        private val reference: WeakReference<ExternalVideoPlayerActivity> = WeakReference(activity)

        override fun run() {
            if (player != null) {
                player.seekTo(player.currentPosition + reference.get()!!.seekPositionMs)
                reference.get()!!.seekPositionMs = 0
            }
            val ll = reference.get()!!.findViewById<LinearLayout>(R.id.ll_seek_overlay)
            ll.visibility = View.GONE

        }

    }

    /**
     * Hides the aspect ratio label box when the delay from cycleResizeMode ends; the view is held
     * only weakly.
     */
    private class AspectRatioRunnable(v: LinearLayout) : Runnable {
        private val reference: WeakReference<LinearLayout> = WeakReference(v)

        override fun run() {
            reference.get()!!.visibility = View.GONE

        }

    }

    companion object {
        /**
         * Only source errors are checked, and the cause chain is walked from sourceException, so a
         * wrapped BehindLiveWindowException still counts.
         */
        private fun isBehindLiveWindow(e: ExoPlaybackException): Boolean {
            if (e.type != ExoPlaybackException.TYPE_SOURCE) return false
            var cause: Throwable? = e.sourceException
            while (cause != null) {
                if (cause is BehindLiveWindowException) return true
                cause = cause.cause
            }
            return false
        }

        /**
         * The order matters: cycleResizeMode labels indices 0 to 4 as fit, fixed width, fixed
         * height, fill and zoom.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )


        /**
         * One instance for the whole process, installed as the default in onCreate;
         * ACCEPT_ORIGINAL_SERVER keeps only cookies set by the server that the request went to.
         */
        private val cookieManager = CookieManager()

        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }
}
