/*
 * Dialog button listener that hands its URL to the web section view's openExternal.
 * WebPagePresenter attaches it to the confirm button before the user leaves the app.
 */
package app.web.section;

import android.content.DialogInterface;

public final class OpenInBrowserClickListener implements DialogInterface.OnClickListener {
  public final WebSectionView view;
  public final String url;

  public OpenInBrowserClickListener(WebSectionView webSectionView, String url) {
    this.view = webSectionView;
    this.url = url;
  }

  @Override public final void onClick(DialogInterface dialogInterface, int which) {
    // The button index is ignored, so any button wired to this listener opens the URL.
    this.view.openExternal(this.url);
  }
}
