package app.inapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import app.network.DeviceUtils;
import app.network.FollowWebView;
import app.analytics2.SdkState;
import app.campaigns.content.Campaign;
import app.display.options.DisplayOption;
import app.jsbridge.CampaignHost;

import com.july.pacsun.R;

/**
 * Container for the campaign view
 */

public class CampaignContainer extends LinearLayout
{
    /**
     * The same host backs the web view, supplies the campaign type and is used by
     * ContainerCloseListener to dismiss.
     */
    public final CampaignHost adapter;

    /** Reference to the webView */
    public final FollowWebView contentView;

    /** In-App style */
    public DisplayOption style;

    public boolean closeButtonAdded = false;

    public CampaignContainer(Context context, boolean isFullScreen, DisplayOption style, CampaignHost adapter, boolean isTemplate)
    {
        super(context);
        this.style = style;
        this.adapter = adapter;
        this.contentView = new FollowWebView(getContext(), adapter, isTemplate);
        this.setGravity(style.position);

        // equals is called on the result, so getCampaign must not return null. Types other than
        // URL and template keep the default backgrounds.
        Campaign.Type type = adapter.getCampaign();
        CardView cardView = new CardView(getContext(), null);

        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (type.equals(Campaign.Type.IN_APP_URL))
        {
            contentView.setBackgroundColor(Color.WHITE);
            cardView.setCardBackgroundColor(Color.WHITE);
            cardView.setBackgroundColor(Color.WHITE);
            this.setBackgroundColor(Color.WHITE);

        }
        else if (type.equals(Campaign.Type.IN_APP_TEMPLATE))
        {
            contentView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setBackgroundColor(Color.TRANSPARENT);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        cardView.addView(contentView);
        cardView.setCardElevation(style.closeButtonSize);

        LinearLayout.LayoutParams cardLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!isFullScreen)
        { ///// apply a layout parameter when this view is not full screen
            // Sizes are truncated to whole dp before conversion, for example 300.7 becomes 300 dp.
            int horizontalSize = SdkState.dpToPx(Double.valueOf(style.sizeHorizontal).intValue());
            int verticalSize = SdkState.dpToPx(Double.valueOf(style.sizeVertical).intValue());
            cardLayoutParam = new LayoutParams(horizontalSize, verticalSize);

            /** Rounded Corner Radius Mode only valid for non full-screen (corner type 0) */
            if(style.cornerType == 0)
            {
                // Corner radius is applied only when the view is not full screen and cornerType is
                // 0.
                cardView.setRadius(style.cornerRadius);
            }
        }
        // In full screen the card keeps MATCH_PARENT in both directions.
        cardView.setLayoutParams(cardLayoutParam);

        /** Add close button after a delay if the style asks for it */
        addView(cardView);
        if(style.hasCloseButton)
        {
            // A Handler built with no argument uses the calling thread's Looper, so this
            // constructor must run on a thread that has one. postDelayed takes milliseconds, and
            // the cast truncates any fraction.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // closeButtonAdded stays false until the delayed task has run.
                    closeButtonAdded = addCloseButton(cardView, new ContainerCloseListener(CampaignContainer.this));
                }
            }, (long) style.closeButtonAppearTime);
        }

        // Padding values are in dp and are converted to pixels.
        setPadding(SdkState.dpToPx(style.paddingLeft), SdkState.dpToPx(style.paddingTop),
                SdkState.dpToPx(style.paddingRight), SdkState.dpToPx(style.paddingBottom));
    }

    /**
     * Add the close button on top of the pop-up
     * @param popupLayout main layout of the popup that will contain the close button
     * @param listener click listener of the close button
     * @return true if the button is added, false otherwise
     */
    private static boolean addCloseButton(ViewGroup popupLayout, ContainerCloseListener listener)
    {
        // The button sits in a full-width RelativeLayout so the right and top rules place it in
        // the top-right corner. Added last to the card, it draws over the web view. This method
        // always returns true.
        ImageView closeButton = new ImageView(popupLayout.getContext());
        closeButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        closeButton.setLayoutParams(closeParam);
        closeButton.setOnClickListener(listener);
        closeButton.setId(R.id.button);

        RelativeLayout layout = new RelativeLayout(closeButton.getContext());

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.addView(closeButton);
        popupLayout.addView(layout, layoutParams);

        return true;
    }

    /**
     * Plays the exit animation of the popup content.
     *
     * @param listener {@link Animation.AnimationListener AnimationListener} to handle animation end event
     * @return <code>true</code> if animation was played successfully, <code>false</code>
     *          if there is no exit animation
     */
    public boolean playExitAnimation(Context context, Animation.AnimationListener listener)
    {
        Animation animation = null;
        // An exitDelay of 0 means no exit animation.
        if (style.exitDelay != 0.0)
        {
            animation = DeviceUtils.createPageAnimation(style.exitEffect, context, "exit");

            // animation duration measured in seconds and converted into milliseconds
            animation.setDuration((long) (Math.min(style.exitDelay, 5.0) * 1.0e3));
        }
        if (animation == null)
        {
            // When this returns false the listener is never attached, so the caller must complete
            // the exit itself.
            return false;
        }
        else
        {
            animation.setAnimationListener(listener);
            startAnimation(animation);
            return true;
        }
    }

    public CampaignHost getCurrentCampaignAdapter()
    {
        return adapter;
    }


}
