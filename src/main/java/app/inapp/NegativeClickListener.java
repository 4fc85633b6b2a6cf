package app.inapp;

import android.view.View;

import app.analytics.FollowAnalytics.FollowConfig;

import com.dorbevex.android.internal.activities.DialogActivity;

import java.util.Objects;

/**
 * OnClick negative button listener triggering an event with the reference "inapp.negative"
 * and then finishing the activity
 */
public class NegativeClickListener implements View.OnClickListener
{
    /** Reference to the parent activity */
    public final DialogActivity activity;

    /**
     * Constructor for the NegativeClickListener
     * @param view : TwoButtonDialogView holding the button
     * @param activity : DialogActivity to create and send event and to finish view
     */
    public NegativeClickListener(TwoButtonDialogView view, DialogActivity activity)
    {
        this.activity = activity;
    }

    /**
     * OnClick method creating and sending an event with the reference "inapp.negative" when the user
     * clicks on the negative action button and finish the dialog
     *
     * @param currentView : previous view calling the method
     */
    @Override
    public void onClick(View currentView)
    {
        FollowConfig followAnalytics = activity.sdkOptions;
        activity.createEvent("inapp.negative");
        Objects.requireNonNull(followAnalytics);
        activity.finish();
    }
}
