/*
 * Loads the item's icon on an IO thread, then sets it on the menu_icon view and makes it visible.
 * The icon must be non-null.
 */
package app.sidemenu

import android.view.View
import android.widget.ImageView
import com.july.pacsun.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NavBarButtonItem.loadMenuIcon(
  iconView: View
) {
  withContext(Dispatchers.IO) {
    icon!!.loadDrawable()
  }.let { d ->
    iconView.findViewById<ImageView>(R.id.menu_icon)
        .apply {
          setImageDrawable(d)
          visibility = View.VISIBLE
        }
  }
}
