package app.inapp;

import android.view.View;

import app.analytics.FollowAnalytics.FollowConfig;
import app.network.FollowWebView;
import app.campaigns.content.EvaluationCampaign;
import app.analytics.log.LogEntry;

import com.dorbevex.android.internal.activities.DialogActivity;

import java.util.Objects;

/**
 * OnClick positive button listener opening the App page on the Store, triggering an event with
 * the reference "inapp.rate" and then finishing the activity if the Store cannot be opened
 */
public class RateClickListener implements View.OnClickListener
{
    /** Reference to the parent activity */
    public final DialogActivity activity;
    /** Reference to the campaign associated with the current action */
    public final EvaluationCampaign campaign;

    /**
     * Constructor for the RateClickListener
     * @param view : TwoButtonDialogView holding the button
     * @param activity : DialogActivity to create and send event, open the Store and finish view
     */
    public RateClickListener(TwoButtonDialogView view, DialogActivity activity, EvaluationCampaign campaign)
    {
        // The view argument is not kept.
        this.activity = activity;
        this.campaign = campaign;
    }

    /**
     * OnClick method opening the App page on the Store, creating and sending an event with
     * the reference "inapp.rate" when the user clicks on the rate action button and finish the
     * activity if the Store cannot be opened
     *
     * @param currentView : previous view calling the method
     */
    @Override
    public void onClick(View currentView)
    {
        /// Open the Store
        boolean isLaunchedStore = FollowWebView.openStore(activity);

        /// Log rate button press
        String campaignId = campaign.identifier;
        // The press is logged whether or not the store opened.
        if (activity.loggingEnabled)
        {
            activity.sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC,
                    "FALogNameInAppEvaluationRatePressed", campaignId);
        }

        /// Send the rate event
        FollowConfig followAnalytics = activity.sdkOptions;
        activity.createEvent("inapp.rate");
        // If sdkOptions is null this throws after the event was sent, and the finish check below
        // is never reached.
        Objects.requireNonNull(followAnalytics);

        /// Finish the activity if the Store couldn't be opened
        if (!isLaunchedStore)
        {
            // The activity is finished only when the store failed to open. After a successful
            // launch it stays open.
            DialogActivity.log.log("Couldn't open the App page on the Store", 4);
            activity.finish();
        }
    }
}
