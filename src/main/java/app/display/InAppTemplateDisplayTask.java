package app.display;

import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.internal.activities.InAppTemplateActivity;

import app.campaigns.content.Campaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.util.text.StringUtils;

/**
 * {@link InAppTemplateDisplayTask} is a runnable launching a {@link InAppTemplateActivity} to
 * display an {@link InAppTemplateCampaign}.
 *
 */
public class InAppTemplateDisplayTask implements Runnable
{

    /**
     * The campaign to display.
     */
    public final InAppTemplateCampaign campaign;
    /**
     * The manager that owns the delayed handler, the context and the campaign repository used by
     * run().
     */
    public final CampaignDisplayManager manager;

    public InAppTemplateDisplayTask(CampaignDisplayManager manager, InAppTemplateCampaign campaign)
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
        // The pending entry is removed before the lookup, so a campaign deleted during the delay
        // leaves no stale runnable behind.
        manager.delayedHandler.pendingRunnables.remove(this.campaign.identifier);

        // Search the campaign from the storage.
        Campaign campaign = this.manager.findCampaign(this.campaign.identifier);
        if (campaign != null)
        {
            // Cancellation is read from the stored campaign, not from the copy captured at
            // construction.
            if (!campaign.isCanceled)
            {
                CampaignDisplayManager.log.debug(
                    StringUtils.startBuilder("Launching InAppTemplateActivity for campaign ")
                        .append(this.campaign).toString());
                // Launch the template activity for the campaign.
                Context context = this.manager.context;
                String campaignId = this.campaign.identifier;
                Intent intent = new Intent(context, InAppTemplateActivity.class);
                intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
                CampaignDisplayManager.withNewTaskFlag(context, intent);
                // This is the same context as manager.context, so NEW_TASK has already been
                // applied when it is the Application.
                context.startActivity(intent);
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
