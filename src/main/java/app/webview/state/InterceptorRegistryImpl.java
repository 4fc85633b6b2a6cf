/*
 * Creates one chain per int key on its first request and returns that same chain on later
 * requests.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InterceptorRegistryImpl implements InterceptorRegistry {

    public final Map<Integer, InterceptorChainImpl> interceptorChains = new LinkedHashMap<>();

    @NonNull
    @Override
    public InterceptorChain getInterceptorChain(int url) {
        if (interceptorChains.containsKey(url) == false) {
            interceptorChains.put(url, new InterceptorChainImpl());
        }

        return interceptorChains.get(url);
    }

    @Override
    public void clear() {
        // Chains handed out earlier keep their interceptors but can no longer be reached from
        // here. The next lookup for a key starts a new, empty chain.
        interceptorChains.clear();
    }
}
