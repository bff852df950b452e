/*
 * Hosts a VideoPlayerFragment in a container. On a first launch it creates the fragment with the
 * intent extras, and after recreation it looks up the fragment the FragmentManager restored. In
 * event stream mode, Back returns the fragment to search mode instead of leaving the activity.
 */
package net.rendadex.mobile.ui.player

import android.os.Bundle
import net.rendadex.mobile.R
import net.rendadex.mobile.ui.APXActivity

class VideoPlayerActivity : APXActivity() {

  private lateinit var videoPlayerFragment: VideoPlayerFragment

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.video_player_activity)

    // Creating a fragment only on a fresh start avoids adding a duplicate on top of the one
    // restored from saved state.
    if (savedInstanceState == null) {
      videoPlayerFragment = VideoPlayerFragment()
      videoPlayerFragment.arguments = intent.extras
      supportFragmentManager.beginTransaction()
          .replace(R.id.video_player_fragment_container, videoPlayerFragment)
          .commit()
    } else {
      videoPlayerFragment =
          supportFragmentManager.findFragmentById(R.id.video_player_fragment_container)
              as VideoPlayerFragment
    }
  }

  override fun onBackPressed() {
    if (videoPlayerFragment.streamMode == StreamMode.StreamModeEvent)
      videoPlayerFragment.onSearchModeSelected()
    else super.onBackPressed()
  }
}
