/*
 * Builds the body of a popup campaign dialog from the in_app_dialog layout: the title and message
 * text, a dismiss button that requests an "inapp.close" event and finishes the DialogActivity, and
 * up to two action buttons taken from the campaign's button list. Each action button opens a URL
 * or the store page, logs the press when logging is enabled, and then finishes the activity unless
 * something was launched. The activity's sdkOptions must be non-null when any button is clicked.
 */
package app.inapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.analytics.FollowAnalytics.FollowConfig;
import app.network.FollowWebView;
import app.campaigns.content.PopupCampaign;
import app.campaigns.content.button.CampaignButton;
import app.analytics.log.LogEntry;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.july.pacsun.R;

import app.util.FlagUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Content view created from the CampaignButton List of a Popup campaign (at most 2 extra buttons)
 */
public class ListDialogView extends LinearLayout
{
    public ListDialogView(final DialogActivity activity, final PopupCampaign campaign)
    {
        super(activity);

        // Attaching the inflated layout to this view (third argument true) is what makes its ids
        // reachable through findViewById below.
        LayoutInflater.from(activity).
                inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView dialogTitle = findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        dialogTitle.setText(campaign.messageTitle);

        AppCompatTextView htmlTextView = findViewById(R.id.content_view);
        htmlTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        LinearLayout buttonContainer = findViewById(R.id.layout_button_containter);
        htmlTextView.setText(campaign.message);
        List<CampaignButton> buttonAdapters = campaign.buttons;
        // Two or more campaign buttons are stacked vertically, while zero or one sit in a row; for
        // example, 2 buttons gives VERTICAL and 1 gives HORIZONTAL.
        int orientation = buttonAdapters.size() > 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        buttonContainer.setOrientation(orientation);

        // button1 is always the dismiss button, and button2 and button3 are the slots for campaign
        // buttons, in list order.
        final Button dismissButton = findViewById(R.id.button1);
        dismissButton.setVisibility(View.VISIBLE);
        dismissButton.setText(campaign.dismissButton);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FollowConfig config = activity.sdkOptions;
                activity.createEvent("inapp.close");
                // Throws NullPointerException when sdkOptions is null; because this runs after
                // createEvent, the close event is still requested but the activity is not
                // finished.
                Objects.requireNonNull(config);
                activity.finish();
            }
        });

        final ArrayList<Button> listOfButtons = new ArrayList<>();
        listOfButtons.add((Button) findViewById(R.id.button2));
        listOfButtons.add((Button) findViewById(R.id.button3));

        // Only the first two campaign buttons get a slot: with three buttons the third is never
        // shown, and with none both slots keep the state the layout gives them.
        for(int i=0; i < Math.min(buttonAdapters.size(), 2); i++)
        {
            final Button currentButton = listOfButtons.get(i);
            currentButton.setVisibility(View.VISIBLE);
            final CampaignButton campaignButton = buttonAdapters.get(i);
            currentButton.setText(buttonAdapters.get(i).text);
            currentButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isLaunchedWebView;
                    // The button's action string is turned into a numeric code; only 2 (URL) and 3
                    // (store) try to launch anything, and every other code counts as nothing
                    // launched.
                    int actionValue = FlagUtil.parseAction(campaignButton.action);
                    switch (actionValue)
                    {
                        // open the button's url
                        case 2:
                        {
                            isLaunchedWebView = FollowWebView.openUrl(activity, campaignButton.url);
                            break;
                        }
                        // open the App page on the Store
                        case 3:
                        {
                            isLaunchedWebView = FollowWebView.openStore(activity);
                            break;
                        }
                        default:
                        {
                            isLaunchedWebView = false;
                        }
                    }

                    /// Log button pressed
                    String campaignId = activity.campaign.identifier;
                    String buttonIdentifier = campaignButton.identifier;
                    if (activity.loggingEnabled)
                    {
                        // The action log holds the campaign id from activity.campaign and the
                        // pressed button's identifier.
                        activity.sessionManager.logWithMap(LogEntry.LogType.AUTOMATIC, "FALogNameCampaignAction", new HashMap<String, String>(2)
                        {
                            {
                                put("campaign_id", campaignId);
                                put("action", buttonIdentifier);
                            }
                        });
                    }
                    FollowConfig config = activity.sdkOptions;
                    Objects.requireNonNull(config);
                    // The resumed flag is cleared whether or not the activity finishes below.
                    activity.resumed = false;
                    // When a URL or store page was opened, the activity is not finished here;
                    // otherwise, including unknown actions and failed launches, the dialog closes.
                    if(!isLaunchedWebView){ activity.finish(); }
                }
            });
        }
    }
}
