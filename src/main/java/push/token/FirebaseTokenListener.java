/*
 * Continuation that runs when a Firebase instance-id task completes. A successful result's token
 * goes to TokenManager.sendTokenMessage with token type 1, which posts it through the pending
 * action handler, and a failure is only logged. It always returns null, so a task chained after it
 * gets no useful value.
 */
package push.token;

import app.display.PendingActionHandler;
import app.util.text.StringUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseTokenListener implements Continuation<InstanceIdResult, Object> {

    public final TokenManager tokenManager;
    public final PendingActionHandler actionHandler;

    public FirebaseTokenListener(TokenManager tokenManager, PendingActionHandler actionHandler) {
        this.tokenManager = tokenManager;
        this.actionHandler = actionHandler;
    }

    @Override
    public Object then(Task<InstanceIdResult> task) {
        // The token is read only when the task succeeded with a result. Otherwise its exception's
        // message is logged, or "no exception" when it has none.
        if (task.isSuccessful() && task.getResult() != null) {
            String newToken = task.getResult().getToken();
            // The same prefix is passed so that an empty token is logged as a Firebase token
            // failure.
            TokenManager.sendTokenMessage(tokenManager, newToken, 1, actionHandler, "Failed to retrieve current Firebase token : ");
        } else {
            String message = StringUtils.startBuilder("Failed to retrieve current Firebase token : ").append(task.getException() != null ? task.getException().getMessage() : "no exception").toString();
            tokenManager.log.log(message, 4);
        }
        return null;
    }
}
