package app.inapp;

import android.view.View;

import app.analytics.FollowAnalytics.FollowConfig;

import com.dorbevex.android.internal.activities.DialogActivity;

import java.util.Objects;

/**
 * OnClick positive button listener triggering an event with the reference "inapp.positive"
 * and then finishing the activity
 */
public class PositiveClickListener implements View.OnClickListener
{
    /** Reference to the parent activity */
    public final DialogActivity activity;

    /**
     * Constructor for the PositiveClickListener
     * @param view : TwoButtonDialogView holding the button
     * @param activity : DialogActivity to create and send event and to finish view
     */
    public PositiveClickListener(TwoButtonDialogView view, DialogActivity activity)
    {
        // The view argument is not kept.
        this.activity = activity;
    }

    /**
     * OnClick method creating and sending an event with the reference "inapp.positive" when the user
     * clicks on the positive action button and finish the dialog
     *
     * @param currentView : previous view calling the method
     */
    @Override
    public void onClick(View currentView)
    {
        // sdkOptions is read before the event is created but checked only after it. If it is null,
        // requireNonNull throws and finish is never reached.
        FollowConfig followAnalytics = activity.sdkOptions;
        activity.createEvent("inapp.positive");
        Objects.requireNonNull(followAnalytics);
        activity.finish();
    }
}
