/*
 * Value type that pairs a URL pattern with a corner position for the barcode scanner button.
 * Instances compare by both fields, so two features with equal pattern and position are
 * interchangeable as map keys or in config equality.
 */
package app.web.section;

import kotlin.jvm.internal.Intrinsics;

public final class BarcodeFeature {
  public final String pattern;
  public final Position position;

  public BarcodeFeature(String pattern, Position position) {
    // Null for either argument throws here, before any field is set.
    Intrinsics.checkNotNullParameter(pattern, "pattern");
    Intrinsics.checkNotNullParameter(position, "position");
    this.pattern = pattern;
    this.position = position;
  }

  public enum Position {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof BarcodeFeature) {
        BarcodeFeature otherFeature = (BarcodeFeature) other;
        // Equal only when both fields match. The same pattern at a different corner is a different
        // feature.
        return Intrinsics.areEqual(this.pattern, otherFeature.pattern) && Intrinsics.areEqual(this.position, otherFeature.position);
      }
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    String pattern = this.pattern;
    // Pattern hash times 31 plus position hash, so swapping positions with an equal pattern
    // changes the result. A null field would count as 0.
    int patternHashCode = (pattern != null ? pattern.hashCode() : 0) * 31;
    Position position = this.position;
    return patternHashCode + (position != null ? position.hashCode() : 0);
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder("BarcodeFeature(pattern=").append(this.pattern);
    sb.append(", position=");
    sb.append(this.position);
    sb.append(")");
    return sb.toString();
  }
}
