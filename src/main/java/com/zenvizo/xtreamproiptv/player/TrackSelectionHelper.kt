/*
 * Offers a two-step choice: first a list of the track types the current media has, then
 * ExoPlayer's track selection dialog for the renderer of the chosen type.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity
import android.app.AlertDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.shark.black.R

/** Lets the user pick the video, audio or text tracks of what plays, once the tracks are known. */
object TrackSelectionHelper {
    private val TITLES = mapOf(
        C.TRACK_TYPE_VIDEO to R.string.exo_track_selection_title_video,
        C.TRACK_TYPE_AUDIO to R.string.exo_track_selection_title_audio,
        C.TRACK_TYPE_TEXT to R.string.exo_track_selection_title_text
    )

    @JvmStatic
    fun showTrackSelectionDialog(activity: Activity, trackSelector: DefaultTrackSelector?, player: SimpleExoPlayer?) {
        // Mapped track info is null until the player has prepared the media, and in that case the
        // call returns without showing a dialog.
        val info = trackSelector?.currentMappedTrackInfo ?: return
        val renderers = (0 until info.rendererCount)
            .filter { info.getRendererType(it) in TITLES && info.getTrackGroups(it).length > 0 }
        if (renderers.isEmpty()) return
        val names = renderers.map { activity.getString(TITLES.getValue(info.getRendererType(it))) }.toTypedArray()
        AlertDialog.Builder(activity).setItems(names) { _, which ->
            TrackSelectionDialogBuilder(activity, names[which], trackSelector, renderers[which]).build().show()
        }.show()
    }
}
