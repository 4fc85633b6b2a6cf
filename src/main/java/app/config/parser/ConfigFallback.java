/*
 * Picks one config value from two JSON objects: the key is read from primary first, and fallback
 * is read only when that lookup gives null, for float and string values alike.
 */
package app.config.parser;

import com.google.gson.JsonObject;

import app.browser.links.LinkUtilsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigFallback {
    @Nullable
    public static Float pickFloat(
        @NotNull final JsonObject fallback, @NotNull final JsonObject primary, @NotNull final String key) {
      final Float value = LinkUtilsKt.getConfigNullableFloat(primary, key);
      // When both reads give null, null is returned; a primary value such as 0 is kept, because
      // only null falls through to the fallback.
      return value == null ? LinkUtilsKt.getConfigNullableFloat(fallback, key) : value;
   }

    @Nullable
    public static String pickString(
        @NotNull final JsonObject fallback, @NotNull final JsonObject primary, @NotNull final String key) {
      final String value = LinkUtilsKt.getConfigNullableString(primary, key);
      return value == null ? LinkUtilsKt.getConfigNullableString(fallback, key) : value;
   }
}
