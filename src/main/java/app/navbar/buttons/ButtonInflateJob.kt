/*
 * Builds a two-state image for a cart-style nav button and installs it in the view's
 * cartButtonImage. The images come from the NavButtonStyle and are built off the main thread. The
 * drawable is then tinted from the ButtonConfig, and one margin value is applied on every side of
 * the image.
 */
package app.navbar.buttons

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.config.model.ButtonConfig
import app.browser.links.dpToPx
import com.july.pacsun.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ButtonInflateJob(
    private val view: View,
    private val style: NavButtonStyle,
    private val config: ButtonConfig
) {

    /**
     * Only the drawable is built on Dispatchers.IO. The view work after it resumes on the caller's
     * context, so this must be invoked where views may be touched, such as Dispatchers.Main.
     */
    suspend operator fun invoke() {

        val drawable = withContext(Dispatchers.IO) {
            val drawable = StateListDrawable()

            // The pressed entry is added first because a StateListDrawable uses the first state
            // that matches; added after the wildcard, it would never show.
            style.pressedImage?.also { res ->
                drawable.addState(
                    intArrayOf(android.R.attr.state_pressed, 0),
                    res()
                )
            }
            drawable.addState(
                StateSet.WILD_CARD,
                style.normalImage()
            )
            drawable
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
        // malformed tint fails the whole job.
        config.tint?.also { color ->
            drawable.setTint(Color.parseColor(color))
        }


        val cartImage = view.findViewById<ImageView>(R.id.cartButtonImage)
        cartImage.setImageDrawable(drawable)

        val margins = config.margin.dpToPx(view.context)
        (cartImage.layoutParams as ViewGroup.MarginLayoutParams)
            .apply {
                topMargin = margins
                bottomMargin = margins
                leftMargin = margins
                // Both the left/right and start/end margins are set, so the result is the same
                // whichever pair the layout resolves.
                marginStart = margins
                marginEnd = margins
                rightMargin = margins
            }
        // Reassigning the same params makes the view request a new layout, so the changed margins
        // take effect.
        cartImage.layoutParams = cartImage.layoutParams
    }
}
