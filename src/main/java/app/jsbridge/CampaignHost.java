package app.jsbridge;

import app.campaigns.content.Campaign;

/**
 * Implemented by hosts of an in-app campaign to communicate with the JavaScript bridge.
 */

public interface CampaignHost {
    void dismiss();
    /**
     * This may return null. CampaignBridge then refuses data and action calls.
     */
    String getCampaignId();
    Campaign.Type getCampaign();
}
