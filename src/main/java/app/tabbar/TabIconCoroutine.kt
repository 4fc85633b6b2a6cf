package app.tabbar

import android.graphics.drawable.StateListDrawable
import android.util.Log
import android.util.StateSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TabBarManager.loadTabIcon(
  tab: TabBarItem,
  index: Int
) {
  return withContext(Dispatchers.IO) {
    StateListDrawable().apply {
      if (tab.activeIcon != null) {
        // StateListDrawable uses the first matching state, so the selected icon must be added
        // before the wildcard fallback.
        addState(
          intArrayOf(
            android.R.attr.state_selected,
            0
          ),
          tab.activeIcon.loadDrawable()
        )
      }
      addState(
          StateSet.WILD_CARD,  // state_selected is not included if state is inactive
          tab.icon.loadDrawable()
      )
    }
  }.let { d ->
    with(navigation) {
      // An out-of-range index only logs and yields null, which the !! below turns into a
      // NullPointerException.
      if (index < 0 || index > r.size - 1) {
        Log.w(
            "AHBottomNavigation", "The position is out of bounds of the items (" + r.size
            + " elements)"
        )
        null
      } else
        r[index]
    }!!.apply {
      b = d
      c = 0
    }
  }.let {
    navigation.a()
  }
}
