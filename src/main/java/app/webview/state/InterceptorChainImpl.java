/*
 * Keeps interceptors in insertion order, with duplicates allowed.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.webview.intercept.ResponseInterceptor;

import java.util.ArrayList;
import java.util.List;

public final class InterceptorChainImpl implements InterceptorChain {
    public final List<ResponseInterceptor> interceptors = new ArrayList<>();

    @Override
    public void addAll(@NonNull List<? extends ResponseInterceptor> interceptors) {
        // Appends in the given list's iteration order, after any existing entries.
        this.interceptors.addAll(interceptors);
    }

    @Override
    public void add(@NonNull ResponseInterceptor interceptor) {
        this.interceptors.add(interceptor);
    }

    @NonNull
    @Override
    public List<ResponseInterceptor> getInterceptors() {
        // Returns the live backing list, so changes made through it alter the chain itself.
        return this.interceptors;
    }
}
