/*
 * Marker interface with no methods, so implementing it requires nothing.
 */
package push.message;

public interface PushMessageObserver {
}
