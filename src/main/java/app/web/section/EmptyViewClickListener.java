/*
 * View click listener whose onClick does nothing. It holds no state, so the single INSTANCE can be
 * shared by any view.
 */
package app.web.section;

import android.view.View;

public final class EmptyViewClickListener implements View.OnClickListener {
  public static final EmptyViewClickListener INSTANCE = new EmptyViewClickListener();

  @Override public final void onClick(View view) {
  }
}
