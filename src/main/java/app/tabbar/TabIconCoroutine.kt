package app.tabbar

import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.IOException

/**
 * The coroutine TabBarPresenter launches to load one tab's icons. A tab whose icons can't be
 * loaded (no network, no such image) keeps its placeholder icon.
 */
class TabIconCoroutine(
  private val presenter: TabBarPresenter,
  private val tab: TabBarItem,
  private val index: Int
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = try {
    presenter.loadTabIcon(tab, index)
  } catch (e: IOException) {
    Timber.w(e, "Tab icon %d not loaded", index)
  }
}

suspend fun TabBarPresenter.loadTabIcon(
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
    // An out-of-range index only logs and yields null, which the !! below turns into a
    // NullPointerException.
    navigation.getItem(index)!!.apply {
      setDrawable(d)
    }
  }.let {
    navigation.refresh()
  }
}
