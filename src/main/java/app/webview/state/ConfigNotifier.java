/*
 * Function passed to forEachSafe by WebViewBridgeImpl.setConfig. It casts its argument to
 * ConfigListener and delivers the config captured at construction, returning Unit as Kotlin
 * function types require.
 */
package app.webview.state;

import app.config.model.AppConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConfigNotifier extends Lambda implements Function1 {
    public final AppConfig config;

    public ConfigNotifier(AppConfig config) {
        super(1);
        this.config = config;
    }

    @Override
    public Object invoke(Object value) {
        ConfigListener it = (ConfigListener) value;
        it.onConfigChanged(config);
        return Unit.INSTANCE;
    }
}
