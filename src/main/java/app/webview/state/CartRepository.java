/*
 * Holds a cart item count and the listeners that are told when it changes.
 */
package app.webview.state;

import androidx.annotation.NonNull;

public interface CartRepository {
    void updateCount(int count);

    void addListener(@NonNull CartListener listener);

    void clearListeners();

    int getCount();
}
