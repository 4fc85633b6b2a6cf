/*
 * Immutable settings for one web section: zoom and pull-to-refresh flags, a user agent suffix,
 * transition loader and scrolling behaviour, URL regexes, an optional barcode button, the external
 * link policy and button styling. WebPagePresenter reads shouldShowTransitionLoader to decide
 * whether to show progress, and externalLinkPolitic to route links. equals, hashCode and toString
 * cover all ten fields in declaration order. Two configs built from equal values are therefore
 * equal and hash alike.
 */
package app.web.section;

import app.config.model.ButtonConfig;
import app.config.model.LinkPolicy;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class WebPageConfig {
  public final boolean shouldPreventZooming;
  public final boolean allowPullToRefresh;
  public final String userAgentSuffix;
  public final boolean shouldShowTransitionLoader;
  /**
   * Stored as given. Nothing here checks that it lies between 0 and 100.
   */
  public final int maxPercentageTransitionLoaderShown;
  public final boolean shouldPreventScrollingWhileLoading;
  /**
   * Compared in equals with List.equals, so element order counts as well as the elements.
   */
  public final List<Regex> handlesUrls;
  /**
   * Nullable. It is the only object field the constructor does not null-check, so a section may
   * have no barcode button.
   */
  public final BarcodeFeature barcodeScannerButtonPattern;
  /**
   * Its externalLinks list, sameHostAction and otherHostAction drive the routing in
   * WebPagePresenter.shouldOverrideUrl and loadUrl.
   */
  public final LinkPolicy externalLinkPolitic;
  public final ButtonConfig configStyle;

  public WebPageConfig(boolean shouldPreventZooming, boolean allowPullToRefresh, String userAgentSuffix, boolean shouldShowTransitionLoader, int maxPercentageTransitionLoaderShown, boolean shouldPreventScrollingWhileLoading, List<Regex> handlesUrls, BarcodeFeature barcodeScannerButtonPattern, LinkPolicy externalLinkPolitic, ButtonConfig configStyle) {
    // Null for any of these four throws before any field is assigned.
    Intrinsics.checkNotNullParameter(userAgentSuffix, "userAgentSuffix");
    Intrinsics.checkNotNullParameter(handlesUrls, "handlesUrls");
    Intrinsics.checkNotNullParameter(externalLinkPolitic, "externalLinkPolitic");
    Intrinsics.checkNotNullParameter(configStyle, "configStyle");
    this.shouldPreventZooming = shouldPreventZooming;
    this.allowPullToRefresh = allowPullToRefresh;
    this.userAgentSuffix = userAgentSuffix;
    this.shouldShowTransitionLoader = shouldShowTransitionLoader;
    this.maxPercentageTransitionLoaderShown = maxPercentageTransitionLoaderShown;
    this.shouldPreventScrollingWhileLoading = shouldPreventScrollingWhileLoading;
    this.handlesUrls = handlesUrls;
    this.barcodeScannerButtonPattern = barcodeScannerButtonPattern;
    this.externalLinkPolitic = externalLinkPolitic;
    this.configStyle = configStyle;
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof WebPageConfig) {
        WebPageConfig otherConfig = (WebPageConfig) other;
        // Fields are compared in declaration order, and the check stops at the first difference.
        return this.shouldPreventZooming == otherConfig.shouldPreventZooming && this.allowPullToRefresh == otherConfig.allowPullToRefresh && Intrinsics.areEqual(this.userAgentSuffix, otherConfig.userAgentSuffix) && this.shouldShowTransitionLoader == otherConfig.shouldShowTransitionLoader && this.maxPercentageTransitionLoaderShown == otherConfig.maxPercentageTransitionLoaderShown && this.shouldPreventScrollingWhileLoading == otherConfig.shouldPreventScrollingWhileLoading && Intrinsics.areEqual(this.handlesUrls, otherConfig.handlesUrls) && Intrinsics.areEqual(this.barcodeScannerButtonPattern, otherConfig.barcodeScannerButtonPattern) && Intrinsics.areEqual(this.externalLinkPolitic, otherConfig.externalLinkPolitic) && Intrinsics.areEqual(this.configStyle, otherConfig.configStyle);
      }
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    // Booleans count as 1 or 0, and each step multiplies the running total by 31 before adding the
    // next field. For example, zooming prevented and pull-to-refresh off give 1*31 = 31, then (31
    // + 0)*31 = 961, before the suffix hash is added.
    int zoomHash = this.shouldPreventZooming ? 1 : 0;
    int hash = zoomHash * 31;
    int hash2 = (hash + (this.allowPullToRefresh ? 1 : 0)) * 31;
    String str = this.userAgentSuffix;
    int hash3 = (hash2 + (str != null ? str.hashCode() : 0)) * 31;
    int loaderHash = this.shouldShowTransitionLoader ? 1 : 0;
    int maxPercentage = hash3 + loaderHash;
    // Despite its name, maxPercentage holds the running hash through the loader flag. The
    // percentage field joins at this step, and then the scrolling flag. Overflow wraps silently,
    // which is acceptable for a hash.
    int hash4 = ((Integer.hashCode(this.maxPercentageTransitionLoaderShown) + (maxPercentage * 31)) * 31) + (this.shouldPreventScrollingWhileLoading ? 1 : 0);
    List<Regex> handles = this.handlesUrls;
    int handlesUrlsHash = (hash4 * 31) + (handles != null ? handles.hashCode() : 0);
    int barcodeHash = (handlesUrlsHash * 31) + (this.barcodeScannerButtonPattern != null ? this.barcodeScannerButtonPattern.hashCode() : 0);
    LinkPolicy link = this.externalLinkPolitic;
    // The link policy is added and the total multiplied by 31 in one step, so the style hash added
    // last is not multiplied.
    int linkHash = ((barcodeHash * 31) + (link != null ? link.hashCode() : 0)) * 31;
    ButtonConfig style = this.configStyle;
    return linkHash + (style != null ? style.hashCode() : 0);
  }

  @Override public String toString() {
    // Nested values use their own toString, so the barcode feature appears as
    // BarcodeFeature(pattern=..., position=...).
    return "WebPageConfig(shouldPreventZooming=" + this.shouldPreventZooming + ", allowPullToRefresh=" + this.allowPullToRefresh + ", userAgentSuffix=" + this.userAgentSuffix + ", shouldShowTransitionLoader=" + this.shouldShowTransitionLoader + ", maxPercentageTransitionLoaderShown=" + this.maxPercentageTransitionLoaderShown + ", shouldPreventScrollingWhileLoading=" + this.shouldPreventScrollingWhileLoading + ", handlesUrls=" + this.handlesUrls + ", barcodeScannerButtonPattern=" + this.barcodeScannerButtonPattern + ", externalLinkPolitic=" + this.externalLinkPolitic + ", configStyle=" + this.configStyle + ")";
  }
}
