/*
 * Has no members; here it serves only as the parameter type of one WebBridge constructor.
 */
package app.events;

public class WebViewHost {
}
