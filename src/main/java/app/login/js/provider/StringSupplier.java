package app.login.js.provider;

import androidx.annotation.NonNull;

/**
 * An interface for providing a {@link String}.
 */
public interface StringSupplier {

    /**
     * Implementations must never return null.
     */
    @NonNull
    String get();
}
