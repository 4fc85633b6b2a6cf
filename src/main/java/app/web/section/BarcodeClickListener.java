/*
 * Click handler that starts a barcode scan: it reads the feature's URL pattern and hands it to the
 * barcode handler of the web section view it was built with.
 */
package app.web.section;

import android.view.View;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class BarcodeClickListener implements View.OnClickListener {
  public final WebSectionView view;
  public final BarcodeFeature feature;

  public BarcodeClickListener(WebSectionView webSectionView, BarcodeFeature barcodeFeature) {
    this.view = webSectionView;
    this.feature = barcodeFeature;
  }

  @Override public final void onClick(View view) {
    WebSectionView webSectionView = this.view;
    String str = this.feature.pattern;
    // Throws before anything is logged if the view is null, and the next line throws if the
    // pattern is null, so no scan starts in either case.
    Objects.requireNonNull(webSectionView);
    Intrinsics.checkNotNullParameter(str, "urlPattern");
    Timber.d("Going to barcode");
    webSectionView.barcodeHandler.startScan(str);
  }
}
