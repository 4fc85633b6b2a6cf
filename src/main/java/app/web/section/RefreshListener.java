/*
 * Swipe-to-refresh listener that holds a web section view. Its onRefresh body is empty, so a
 * refresh gesture starts no work here.
 */
package app.web.section;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  public final WebSectionView view;

  public RefreshListener(WebSectionView webSectionView) {
    this.view = webSectionView;
  }

  @Override public void onRefresh() {
  }
}
