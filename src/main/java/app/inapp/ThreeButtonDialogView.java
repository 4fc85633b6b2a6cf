/*
 * Builds the first screen of an app evaluation dialog from the in_app_dialog layout, using the
 * campaign's global title and text and three vertically stacked buttons. The close button requests
 * "inapp.close" and finishes the DialogActivity. The positive and negative buttons instead dismiss
 * the activity's current dialog, log the press when logging is enabled, and ask the activity for a
 * follow-up native dialog. That request is flagged 2 for positive and 3 for negative, the same
 * values TwoButtonDialogView branches on.
 */
package app.inapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.analytics.FollowAnalytics.FollowConfig;
import app.campaigns.content.EvaluationCampaign;
import app.analytics.log.LogEntry;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.july.pacsun.R;

import java.util.Objects;

/**
 * Three button dialog view
 */
public class ThreeButtonDialogView extends LinearLayout
{
    public ThreeButtonDialogView(final DialogActivity activity, final EvaluationCampaign campaign)
    {
        super(activity);

        LayoutInflater.from(activity).
                inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView dialogTitle = findViewById(R.id.dialog_title);
        dialogTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        dialogTitle.setText(campaign.globalTitle);

        AppCompatTextView htmlTextView = findViewById(R.id.content_view);
        htmlTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        LinearLayout buttonContainer = findViewById(R.id.layout_button_containter);
        htmlTextView.setText(campaign.globalContents);
        // Vertical in every case, since all three buttons are always made visible.
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        // Slots run opposite to the button order in the code: button3 closes, button2 is negative,
        // and button1 is positive.
        final Button closeButton = findViewById(R.id.button3);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setText(campaign.globalDismiss);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the other two buttons, close neither dismisses activity.dialog nor
                // requests a follow-up dialog; it ends the activity directly.
                FollowConfig config = activity.sdkOptions;
                activity.createEvent("inapp.close");
                // Throws when sdkOptions is null, and by then the close event has already been
                // requested.
                Objects.requireNonNull(config);
                activity.finish();
            }
        });

        final Button negativeButton = findViewById(R.id.button2);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(campaign.globalNeg);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current dialog is dismissed first, before logging and before the negative
                // follow-up dialog is requested.
                activity.dialog.dismiss();
                String campaignId = campaign.identifier;
                if (activity.loggingEnabled)
                {
                    activity.sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC,
                            "FALogNameInAppEvaluationNegPressed", campaignId);
                }
                // 3: negative evaluation dialog
                activity.showNativeDialog(campaign, 3);
            }
        });

        final Button positiveButton = findViewById(R.id.button1);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(campaign.globalPos);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same order as the negative button, ending with the positive follow-up flag
                // instead.
                activity.dialog.dismiss();
                String campaignId = campaign.identifier;
                if (activity.loggingEnabled)
                {
                    activity.sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC,
                            "FALogNameInAppEvaluationPosPressed", campaignId);
                }
                // 2: positive evaluation dialog
                activity.showNativeDialog(campaign, 2);
            }
        });
    }
}
