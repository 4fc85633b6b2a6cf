/*
 * Carries one push action as a mutable holder: the message id and identifier are fixed at
 * construction, while campaign name, opening URL and parameters are filled in afterwards. toString
 * puts every field on one line for logging.
 */
package app.analytics2;

import app.analytics.FollowAnalytics;
import app.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ActionInfo implements  FollowAnalytics.PushMessage {

    public final String identifier;

    public final String messageId;

    public String campaignName;

    public String openingUrl;

    public Map<String, String> parameters;

    public ActionInfo(String messageId, String identifier) {
        this.messageId = messageId;
        this.identifier = identifier;
        // Starts as an empty map, so callers can add parameters without a null check.
        this.parameters = new HashMap<>();
    }

    @Override
    public String toString() {
        return StringUtils.startBuilder("ActionInfo { ")
                .append("identifier : ").append(identifier)
                .append(", messageId : ").append(messageId)
                .append(", campaignName : ").append(campaignName)
                .append(", openingUrl : ").append(openingUrl)
                .append(", parameters : ").append(parameters)
                .append(" }")
                .toString();
    }

}
