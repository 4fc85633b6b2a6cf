/*
 * Singleton initializer for a Kotlin Lazy that builds an IntentFilter for the connectivity-change
 * broadcast. Each tracker's lazy calls it at most once, and only below API 28.
 */
package app.webview.state;

import android.content.IntentFilter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectivityIntentFilterFactory extends Lambda implements Function0 {

    public static final ConnectivityIntentFilterFactory INSTANCE = new ConnectivityIntentFilterFactory();

    @Override
    public Object invoke() {
        return new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    public ConnectivityIntentFilterFactory() {
        super(0);
    }

}
