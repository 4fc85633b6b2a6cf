package app.display;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.activities.InAppUrlActivity;

import app.campaigns.content.Campaign;
import app.campaigns.content.InAppUrlCampaign;
import app.util.text.StringUtils;

/**
 * InAppUrlDisplayTask is a runnable that dispatch a displayUrl action.
 *
 */
public class InAppUrlDisplayTask implements Runnable
{
    /** The campaign to display. */
    public final InAppUrlCampaign campaign;
    /** The campaign manager to call back. */
    public final CampaignDisplayManager manager;

    /**
     * Constructs a new InAppUrlDisplayTask instance.
     *
     * @param manager the display manager instance to call back.
     * @param campaign the campaign to display.
     */
    public InAppUrlDisplayTask(CampaignDisplayManager manager, InAppUrlCampaign campaign)
    {
        this.manager = manager;
        this.campaign = campaign;
    }

    /**
     * Runs on the delayed handler once the campaign delay has elapsed.
     */
    @Override
    public void run()
    {
        // Cleanup the pending map.
        manager.delayedHandler.pendingRunnables.remove(this.campaign.identifier);

        // Search the campaign from the storage.
        Campaign campaign = this.manager.findCampaign(this.campaign.identifier);
        if (campaign != null)
        {
            // The stored campaign is checked again because it may have changed during the delay.
            // The cast runs only after the type test passes. If autoDisplay is off, nothing is
            // shown but the state below is still updated.
            if (!campaign.isCanceled && campaign.type.equals(Campaign.Type.IN_APP_URL)
            && ((InAppUrlCampaign) campaign).autoDisplay)
            {
                // This logs the campaign captured at construction, not the stored copy.
                CampaignDisplayManager.log.debug(
                    StringUtils.startBuilder(
                        "Launching InAppUrlActivity for campaign ")
                        .append(this.campaign).toString());
                // Launch the url activity for the campaign.
                Context context = this.manager.context;
                Intent intent = new Intent(context, InAppUrlActivity.class);
                // The activity receives only the identifier and looks the campaign up itself.
                intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", this.campaign.identifier);
                CampaignDisplayManager.withNewTaskFlag(context, intent);
                this.manager.context.startActivity(intent);
            }
            // A repeatable campaign is reset so it can trigger again; any other campaign is marked
            // as viewed.
            if (campaign.isTriggerRepeatable())
            {
                // reset the campaign as triggered, otherwise it won't be pulled next time.
                campaign.isTriggered = false;
                this.manager.campaignRepository.updateCampaignState(campaign);
            }
            else
            {
                // mark the campaign as displayed.
                this.manager.campaignRepository.markCampaignViewed(campaign);
            }
        }

    }
}
