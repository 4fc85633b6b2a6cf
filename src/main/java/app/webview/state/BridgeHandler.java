/*
 * Marker interface with no methods; WebViewBridgeImpl casts it to BridgeHandlerImpl before use.
 */
package app.webview.state;

public interface BridgeHandler {

}
