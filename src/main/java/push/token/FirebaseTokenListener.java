package push.token;

import app.display.PendingActionHandler;
import app.util.text.StringUtils;

import b.g.a.b.n.i_2;
import b.g.b.q.o_2;

/**
 * Completion listener that forwards a non-empty token as type 1 through sendTokenMessage, or logs
 * the failure at level 4.
 */
public class FirebaseTokenListener implements b.g.a.b.n.a<o_2, Object> {

    public final TokenManager tokenManager;
    public final PendingActionHandler service;

    public FirebaseTokenListener(TokenManager tokenManager, PendingActionHandler service) {
        this.tokenManager = tokenManager;
        this.service = service;
    }

    @Override
    public Object a(i_2<o_2> task) {
        // The token is read only when m() holds and i() is non-null. Otherwise h()'s message is
        // logged, or "no exception" when h() is null.
        if (task.m() && task.i() != null) {
            String newToken = task.i().a();
            TokenManager.sendTokenMessage(tokenManager, newToken, 1, service, "Failed to retrieve current Firebase token : ");
        } else {
            String message = StringUtils.startBuilder("Failed to retrieve current Firebase token : ").append(task.h() != null ? task.h().getMessage() : "no exception").toString();
            tokenManager.log.log(message, 4);
        }
        return null;
    }
}
