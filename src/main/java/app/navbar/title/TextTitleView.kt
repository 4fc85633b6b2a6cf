package app.navbar.title

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.model.ButtonConfig
import com.july.pacsun.R
import f.b.c.e_2
import f.i.d.b.f_2

class TextTitleView(
  private val context: e_2,
  private val label: String,
  private val style: ButtonConfig
  ) : NavBarTitle {

  private var view: View? = null

  override fun generateView(parent: ViewGroup): View {
    // Inflated only once; later calls reuse the cached view whatever parent is passed.
    if (view == null) {
      view = (LayoutInflater.from(context).inflate(R.layout.navbar_title , parent, false) as TextView).apply {
        // Color.parseColor throws IllegalArgumentException if titleColor is not a parsable color
        // string.
        setTextColor(Color.parseColor(style.titleColor))
        setTextSize(style.titleSize)
        typeface = f_2.a(context, R.font.navbar_title)
        text = label
        isAllCaps = false
      }
    }
    return view!!
  }

}
