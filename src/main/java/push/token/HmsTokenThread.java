/*
 * Background thread that fetches the Huawei push token for the given app id with the "HCM" scope
 * and passes it to TokenManager.sendTokenMessage as token type 2.
 */
package push.token;

import app.display.PendingActionHandler;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

public class HmsTokenThread extends Thread {

    public final TokenManager manager;
    public final String appId;
    public final PendingActionHandler actionHandler;

    public HmsTokenThread(TokenManager manager, String appId, PendingActionHandler actionHandler) {
        this.manager = manager;
        this.appId = appId;
        this.actionHandler = actionHandler;
    }

    @Override
    public void run() {
        try {
            HmsInstanceId instance = HmsInstanceId.getInstance(manager.context);
            // A failed request throws ApiException, which is logged and ends the thread without
            // sending anything.
            String newToken = instance.getToken(appId, "HCM");
            TokenManager.sendTokenMessage(manager, newToken, 2, actionHandler, "Failed to retrieve current HMS token : ");
        } catch (ApiException e) {
            manager.log.error("Failed to retrieve current HMS token : ", e);
        }
    }
}
