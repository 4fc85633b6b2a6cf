/*
 * Dialog button listener that only cancels its dialog; the stateless INSTANCE can serve any
 * dialog.
 */
package com.mivario.pacsunv3;

import android.content.DialogInterface;

public final  class CancelDialogListener implements DialogInterface.OnClickListener{
  public static final CancelDialogListener INSTANCE = new CancelDialogListener();

  @Override
  public final void onClick(DialogInterface dialog, int id) {
      dialog.cancel();
  }
}
