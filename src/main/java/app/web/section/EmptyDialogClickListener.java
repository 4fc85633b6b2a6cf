/*
 * Shared dialog button listener whose onClick does nothing, for buttons that only need the
 * dialog's own dismissal.
 */
package app.web.section;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
  /**
   * Holds no state, so one instance serves every dialog.
   */
  public static final EmptyDialogClickListener INSTANCE = new EmptyDialogClickListener();

  @Override public final void onClick(DialogInterface dialogInterface, int which) {
  }
}
