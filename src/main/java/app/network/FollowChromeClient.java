/*
 * Routes page console output into FollowWebView's shared static logger and sends pages' new-window
 * requests to an external activity through FollowWebView.openUrl.
 */
package app.network;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FollowChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message =
                "(" +
                consoleMessage.sourceId() +
                ":" +
                consoleMessage.lineNumber() +
                ") " +
                consoleMessage.message();

        switch(consoleMessage.messageLevel()){
            case DEBUG:
                FollowWebView.logger.debug(message);
                break;
            case ERROR:
                FollowWebView.logger.log(message, 4);
                break;
            case LOG:
                FollowWebView.logger.log(message, 5);
                break;
            case TIP:
                FollowWebView.logger.log(message, 2);
                break;
            case WARNING:
                FollowWebView.logger.log(message, 3);
                break;
        }
        // Returning true for every level, including any level not matched above, marks the message
        // as handled by this client.
        return true;
    }

    /**
     * The view argument is not stored, so this client keeps no reference to its FollowWebView.
     */
    public FollowChromeClient(FollowWebView webView) {}

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView.HitTestResult result = view.getHitTestResult();
        // The link target comes from the view's last hit test, not from resultMsg. A null extra
        // makes Uri.parse throw inside openUrl, which catches it and returns false, so this method
        // then returns true.
        return !FollowWebView.openUrl(view.getContext(), result.getExtra());
    }
}
