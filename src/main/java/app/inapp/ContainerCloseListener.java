/*
 * Closes the in-app campaign when its container's close button is tapped, by asking the
 * container's CampaignHost to dismiss, but only when the container's context is an Activity.
 */
package app.inapp;

import android.app.Activity;
import android.view.View;

/**
 * Click Listener for the close button of the CampaignContainer
 */
public final class ContainerCloseListener implements View.OnClickListener
{
    public final CampaignContainer container;

    public ContainerCloseListener(CampaignContainer container)
    {
        this.container = container;
    }

    @Override
    public void onClick(View view)
    {
        if(container.getContext() instanceof Activity)
        {
            container.getCurrentCampaignAdapter().dismiss();
        }
    }
}
