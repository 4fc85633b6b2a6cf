/*
 * An ordered, growable collection of ResponseInterceptor objects, kept per key in
 * InterceptorRegistry.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.webview.intercept.ResponseInterceptor;

import java.util.List;

public interface InterceptorChain {
    void addAll(List<? extends ResponseInterceptor> interceptors);

    @NonNull
    List<ResponseInterceptor> getInterceptors();

    void add(@NonNull ResponseInterceptor interceptor);

}
