/*
 * Builds the second screen of an evaluation dialog from the in_app_dialog layout, choosing the
 * campaign's positive or negative texts by dialogFlag. The positive variant shows a dismiss button
 * wired to PositiveClickListener and a rate button wired to RateClickListener, which opens the
 * store page. The negative variant shows only a dismiss button, wired to NegativeClickListener.
 */
package app.inapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.campaigns.content.EvaluationCampaign;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.july.pacsun.R;

import app.util.FlagUtil;

/**
 * Two button dialog View
 */
public class TwoButtonDialogView extends LinearLayout
{
    public TwoButtonDialogView(final DialogActivity activity, final EvaluationCampaign campaign, int dialogFlag)
    {
        super(activity);

        LayoutInflater.from(activity).
                inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView evaluationTitle = findViewById(R.id.dialog_title);
        AppCompatTextView evaluationContent = findViewById(R.id.content_view);
        LinearLayout buttonContainer = findViewById(R.id.layout_button_containter);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

        // 2: positive evaluation dialog, 3: negative evaluation dialog
        if(FlagUtil.hasFlag(dialogFlag, 2))
        {
            // Positive is tested first, so a flag that passes both checks gets the positive texts
            // and buttons; a flag that passes neither leaves the title, content and buttons as the
            // layout defines them.
            evaluationTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            evaluationTitle.setText(campaign.posTitle);

            evaluationContent.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            evaluationContent.setText(campaign.posContents);

            final Button dismissButton = findViewById(R.id.button1);
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setText(campaign.posDismiss);
            // The listener constructors take this view, but the listeners shown keep only the
            // activity, plus the campaign for rating.
            dismissButton.setOnClickListener(new PositiveClickListener(this, activity));

            final Button rateButton = findViewById(R.id.button2);
            rateButton.setVisibility(View.VISIBLE);
            rateButton.setText(campaign.posRate);
            // The rate listener finishes the activity only when the store page cannot be opened.
            rateButton.setOnClickListener(new RateClickListener(this, activity, campaign));
        }
        else if(FlagUtil.hasFlag(dialogFlag, 3))
        {
            evaluationTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            evaluationTitle.setText(campaign.negTitle);

            evaluationContent.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            evaluationContent.setText(campaign.negContents);

            // Repeats the horizontal orientation already set above; the negative screen uses the
            // single button1 slot.
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            final Button dismissButton = findViewById(R.id.button1);
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setText(campaign.negDismiss);
            dismissButton.setOnClickListener(new NegativeClickListener(this, activity));
        }
    }
}
