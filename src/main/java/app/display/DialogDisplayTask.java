package app.display;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.activities.DialogActivity;

import app.campaigns.content.Campaign;

/**
 * Runnable that dispatch a displayDialog action.
 *
 */
public class DialogDisplayTask implements Runnable
{
    /** The campaign identifier to retrieve. */
    public final String campaignId;
    /** The campaign manager to call back. */
    public final CampaignDisplayManager manager;

    /**
     * Constructs a new DialogDisplayTask instance.
     *
     * @param manager the display manager instance to be called back.
     * @param campaignId the campaign identifier to display.
     */
    public DialogDisplayTask(CampaignDisplayManager manager, String campaignId)
    {
        this.manager = manager;
        this.campaignId = campaignId;
    }

    /**
     * Runs on the delayed handler once the campaign delay has elapsed.
     */
    @Override
    public void run()
    {
        // The pending entry is removed first, even if the campaign is gone, so the map only holds
        // runnables that have not run yet.
        manager.delayedHandler.pendingRunnables.remove(this.campaignId);

        // Retrieve the campaign.
        Campaign campaign = this.manager.findCampaign(this.campaignId);
        // The campaign may have been deleted during the delay; in that case nothing happens.
        if (campaign != null)
        {
            // A canceled campaign is not shown, but its state below is still updated.
            if (!campaign.isCanceled)
            {
                // Launch the dialog activity for the campaign.
                Context context = this.manager.context;
                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.identifier);
                // NEW_TASK is required when the manager context is the Application.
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
