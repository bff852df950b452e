/*
 * Builds the splash screen view: it inflates the splash layout, hides the host activity's action
 * bar, and fills the image view with the splash drawable and background color from the
 * AppResources instance held in Koin's root scope.
 */
package net.rendadex.mobile.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import net.rendadex.mobile.R
import net.rendadex.mobile.ui.APXFragment
import net.rendadex.mobile.util.AppResources

import org.koin.android.ext.android.getKoin

class SplashFragment : APXFragment() {
  companion object {
    const val SPLASH_DISPLAY_TIME = 2000 // ms
  }

  /**
   * Looked up on first access in onCreateView, then reused for the rest of this fragment's life.
   */
  private val appResources: AppResources by lazy { getKoin().rootScope.get<AppResources>() }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    val view = inflater.inflate(R.layout.splash_fragment, container, false)

    activity?.actionBar?.hide()

    val imageView = view?.findViewById<ImageView>(R.id.splash_imageView)
    imageView?.setImageDrawable(appResources.splashImage)
    imageView?.setBackgroundColor(appResources.splashBackgroundColor)

    return view
  }
}
