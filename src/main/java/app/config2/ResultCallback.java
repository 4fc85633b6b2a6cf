/*
 * Receives an InitResult together with an Object value, which the receiver must cast for itself.
 */
package app.config2;

public interface ResultCallback {
    public void onResult(InitResult result, Object value);
}
