package push.token;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.display.PendingActionHandler;
import app.net.RemoteService;

import java.util.Date;

/**
 * Manages the device token that is required to send push notifications and
 * silent push to the end-user mobile device.
 */
public class TokenManager {

    public final Logger log = new Logger(TokenManager.class);

    public final Context context;
    public final RemoteService service;

    public boolean allowed;

    public String token;

    public String lastToken;

    public int tokenType;

    public Date tokenDate;

    public TokenManager(Context context, RemoteService service) {
        this.context = context;
        this.service = service;
        this.allowed = SdkState.isAllowed();
    }

    /**
     * Sends the current token to the backend.
     * @return true if the token has been handled.
     */
    public boolean sendNotificationToken() {
        // Without a token nothing is sent and false is returned.
        if (token == null) {
            return false;
        } else {
            boolean tokenSent = service.sendNotificationToken(token, allowed, tokenType);
            // tokenDate and lastToken change only after the service reports success, so a failed
            // send keeps the previous record.
            if (tokenSent) {
                tokenDate = new Date();
                lastToken = token;
            }
            return tokenSent;
        }
    }

    /**
     * A non-empty token and its type are written to actionHandler.tokenManager, not to tokenManager,
     * which is used only for the empty-token log. Message 4 is posted after both fields are set.
     */
    public static void sendTokenMessage(TokenManager tokenManager, final String newToken, int tokenType, PendingActionHandler actionHandler, String errorMessage)
    {
        if (!TextUtils.isEmpty(newToken)) {
            Message tokenMessage = Message.obtain(actionHandler.handler, 4);
            // The token is stored on the handler's own token manager.
            TokenManager target = actionHandler.tokenManager;
            target.token = newToken;
            target.tokenType = tokenType;
            actionHandler.handler.sendMessage(tokenMessage);
        } else {
            tokenManager.log.log(errorMessage + "token is empty", 4);
        }
    }
}
