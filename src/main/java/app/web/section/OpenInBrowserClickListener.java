package app.web.section;

import android.content.DialogInterface;

/**
 * Positive-button handler of the leave-app dialog. It opens the captured url externally whatever
 * button index is passed.
 */
public final class OpenInBrowserClickListener implements DialogInterface.OnClickListener {
  public final WebSectionView view;
  public final String url;

  public OpenInBrowserClickListener(WebSectionView webSectionView, String str) {
    this.view = webSectionView;
    this.url = str;
  }

  @Override public final void onClick(DialogInterface dialogInterface, int i2) {
    this.view.openExternal(this.url);
  }
}
