/*
 * Shows a text label as the navigation bar title, styled from the button config. The first
 * generateView call inflates and styles the TextView. Every later call returns that same cached
 * view.
 */
package app.navbar.title

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import app.config.model.ButtonConfig
import com.july.pacsun.R

class TextTitleView(
  private val context: AppCompatActivity,
  private val label: String,
  private val style: ButtonConfig
  ) : NavBarTitle {

  /**
   * Null until generateView first runs; after that it is never reset.
   */
  private var view: View? = null

  override fun generateView(parent: ViewGroup): View {
    if (view == null) {
      view = (LayoutInflater.from(context).inflate(R.layout.navbar_title , parent, false) as TextView).apply {
        // Color.parseColor throws IllegalArgumentException if titleColor is not a parsable colour
        // string.
        setTextColor(Color.parseColor(style.titleColor))
        setTextSize(style.titleSize)
        typeface = ResourcesCompat.getFont(context, R.font.navbar_title)
        text = label
        isAllCaps = false
      }
    }
    return view!!
  }

}
