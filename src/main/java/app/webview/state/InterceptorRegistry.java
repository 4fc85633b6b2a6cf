/*
 * Maps an int key to an InterceptorChain and can drop all chains at once.
 */
package app.webview.state;

public interface InterceptorRegistry {
    InterceptorChain getInterceptorChain(int url);

    void clear();
}
