/*
 * Keeps the latest cart count and notifies listeners in two phases. The first update fires
 * onFirstCartValue, and later updates fire onCartValueChanged only when the value differs.
 * Listeners added after the first update are not told the current count.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.browser.links.LinkUtilsKt;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public final class CartRepositoryImpl implements CartRepository {

    public final List<CartListener> listeners = new ArrayList<>();
    /**
     * Null until the first updateCount; getCount reports 0 in the meantime.
     */
    public Integer count;

    @Override
    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public int getCount() {
        return count != null ? count : 0;
    }

    @Override
    public void updateCount(int count) {
        Timber.d("CartRepo - new cart value is " + count);

        // Example: updates 0, 0, 3 give onFirstCartValue(0), then nothing, then
        // onCartValueChanged(3). The Integer is unboxed here, so values compare by number.
        if (this.count == null || this.count != count) {
            Timber.d("CartRepo - notify about a new value " + count);

            // count is set before notifying, so a listener that calls getCount sees the new value.
            if (this.count == null) {
                this.count = count;
                LinkUtilsKt.forEachSafe(listeners, new CartFirstValueNotifier(count));
            } else {
                this.count = count;
                LinkUtilsKt.forEachSafe(listeners, new CartValueChangedNotifier(count));
            }
        }
    }

    @Override
    public void addListener(@NonNull CartListener listener) {
        listeners.add(listener);
    }
}
