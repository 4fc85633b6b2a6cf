/*
 * Shows a configured image as the navigation bar title, sized from the style's width and height in
 * dp and centered. The first generateView call inflates and caches the view. Later calls return
 * that same view for any parent. The drawable arrives after the view is returned.
 */
package app.navbar.title

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.browser.links.dpToPx
import app.config.model.ButtonConfig
import app.di.factory.ConfigResult
import androidx.appcompat.app.AppCompatActivity
import com.july.pacsun.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageTitle(
  private val context: AppCompatActivity,
  private val image: ConfigResult,
  private val style: ButtonConfig
  ) : NavBarTitle {

  /**
   * Holds the view made on the first generateView call; null before that.
   */
  private var view: View? = null

  override fun generateView(parent: ViewGroup): View {
    if (view == null) {
      view = (LayoutInflater.from(context).inflate(R.layout.navbar_image_title , parent, false) as ViewGroup).apply {
        findViewById<ImageView>(R.id.navbar_image_title).let { imageView ->
          imageView.layoutParams = FrameLayout.LayoutParams(
            style.titleImageWidth.dpToPx(imageView.context),
            style.titleImageHeight.dpToPx(imageView.context),
            Gravity.CENTER
          )
          // The drawable is loaded off the main thread and applied on it
          GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
              // The result is passed to setImageDrawable once loading finishes. Until then the
              // ImageView shows whatever the layout gives it.
              image.loadDrawable()
            }.let { imageView.setImageDrawable(it) }
          }
        }
      }
    }
    return view!!
  }

}
