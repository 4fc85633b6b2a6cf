/*
 * Describes the cart button's look. Each subclass names the layout to inflate and may adjust that
 * layout afterwards through applyTo. The shared normal and pressed images feed the drawable built
 * in ButtonInflateJob. NoStyle leaves the layout as it is; CenterStyle and RightStyle set the text
 * label's top margin from padding; BadgeStyle also fills the label's background with a color.
 */
package app.navbar.buttons

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.di.factory.ConfigResult
import app.browser.links.dpToPx
import app.setTopMargin
import com.july.pacsun.R

sealed class NavButtonStyle(
    val context: Context,
    val normalImage: ConfigResult,
    val pressedImage: ConfigResult?
) {
    /**
     * The default does nothing, and NoStyle relies on it.
     */
    open fun applyTo(view: View) {}

    abstract fun getLayoutId(): Int

    class NoStyle(
        context: Context,
        image: ConfigResult,
        pressedImage: ConfigResult?
    ) : NavButtonStyle(context, image, pressedImage) {
        override fun getLayoutId() = R.layout.navbar_cart_button_none
    }

    class CenterStyle(
        context: Context,
        image: ConfigResult,
        pressedImage: ConfigResult?,
        val padding: Float
    ) : NavButtonStyle(context, image, pressedImage) {
        override fun applyTo(view: View) {
            // padding is passed through dpToPx before it becomes the label's top margin.
            view.findViewById<TextView>(R.id.cardButtonText).setTopMargin(padding.dpToPx(context))
        }
        override fun getLayoutId() = R.layout.navbar_cart_button_center
    }

    class RightStyle(
        context: Context,
        image: ConfigResult,
        pressedImage: ConfigResult?,
        val padding: Float
    ) : NavButtonStyle(context, image, pressedImage) {
        override fun applyTo(view: View) {
            // The same adjustment as CenterStyle; only the layout returned below differs.
            view.findViewById<TextView>(R.id.cardButtonText).setTopMargin(padding.dpToPx(context))
        }
        override fun getLayoutId() = R.layout.navbar_cart_button_right
    }

    class BadgeStyle(
        context: Context,
        image: ConfigResult,
        pressedImage: ConfigResult?,
        val padding: Float,
        val color: Int
    ) : NavButtonStyle(context, image, pressedImage) {
        override fun applyTo(view: View) {
            // The cast requires the label's background in the badge layout to be a
            // GradientDrawable; any other type throws ClassCastException.
            val background = view.findViewById<TextView>(R.id.cardButtonText).background as GradientDrawable
            // color is a packed color int here, unlike the string tint in ButtonConfig that other
            // code parses.
            background.setColor(color)
            view.findViewById<TextView>(R.id.cardButtonText).setTopMargin(padding.dpToPx(context))
        }
        override fun getLayoutId() = R.layout.navbar_cart_button_badge
    }
}
