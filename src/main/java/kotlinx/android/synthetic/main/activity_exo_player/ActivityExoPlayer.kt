// Written by hand in place of the Kotlin Android Extensions view properties that Maven can't
// generate: the views of layout activity_exo_player that ExternalVideoPlayerActivity uses.
package kotlinx.android.synthetic.main.activity_exo_player

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.shark.black.R

val Activity.playerView: PlayerView get() = findViewById(R.id.playerView)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
val Activity.tv_seek_overlay: TextView get() = findViewById(R.id.tv_seek_overlay)
val Activity.ll_seek_overlay: LinearLayout get() = findViewById(R.id.ll_seek_overlay)
val Activity.app_video_status: LinearLayout get() = findViewById(R.id.app_video_status)
val Activity.app_video_status_text: TextView get() = findViewById(R.id.app_video_status_text)
