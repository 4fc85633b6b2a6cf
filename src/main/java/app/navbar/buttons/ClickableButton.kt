/*
 * A nav bar button inflated from navbar_button. Its constructor wires a click listener, sets
 * padding from the config margin and launches a coroutine that loads the normal and optional
 * pressed images. A click sends the tag to the current ButtonHost's eval, then passes the event
 * returned by the click behavior to handleEvent. setHost runs the setup behavior against a new
 * host, and runs tearDown against the old one when it is cleared with null.
 */
package app.navbar.buttons

import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.config.model.ButtonConfig
import app.di.factory.ConfigResult
import androidx.appcompat.app.AppCompatActivity
import app.browser.links.dpToPx
import app.navbar.events.ButtonHost
import com.july.pacsun.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClickableButton(
    context: AppCompatActivity,
    image: ConfigResult,
    pressedImage: ConfigResult?,
    clickBehavior: ClickBehavior,
    style: ButtonConfig,
    private val tag: String?,
    private val setupBehavior: SetupBehavior = SetupBehaviors.Default
): NavBarButton {

    /**
     * Stays null until setHost gives a host; clicks before that do nothing.
     */
    private var host: ButtonHost? = null

    private class ClickableImageJob(
        private val imageView: ImageView,
        private val button: ClickableButton,
        private val clickBehavior: ClickBehavior,
        private val style: ButtonConfig,
        private val context: AppCompatActivity,
        private val image: ConfigResult,
        private val pressedImage: ConfigResult?
    ) {
        suspend operator fun invoke() {
            val drawable = withContext(Dispatchers.IO) {
                val drawable = StateListDrawable()

                // The pressed state must come before the wildcard, since the first matching state
                // wins.
                pressedImage?.also { res ->
                    drawable.addState(
                        intArrayOf(android.R.attr.state_pressed, 0),
                        res()
                    )
                }
                drawable.addState(
                    StateSet.WILD_CARD,
                    image()
                )
                drawable
            }

            // The tint covers the whole StateListDrawable, so the normal and pressed images get
            // the same color.
            style.tint?.also { color ->
                drawable.setTint(Color.parseColor(color))
            }


            imageView.setImageDrawable(drawable)
        }
    }

    private val layout: FrameLayout = FrameLayout.inflate(context, R.layout.navbar_button, null) as FrameLayout

    override fun getView(): View {
        return layout
    }

    init {
        layout.setOnClickListener {
            host?.eval(tag)
            host?.handleEvent(clickBehavior())
        }

        val margins = style.margin.dpToPx(context)
        // The config's margin is used here as padding on all four sides of the layout, not as a
        // layout margin.
        layout.setPadding(margins, margins, margins, margins)

        val imageView = layout.findViewById<ImageView>(R.id.button_image)
        // The job runs on the main thread because it ends by setting the drawable on the view; it
        // switches to Dispatchers.IO only while the images are created.
        GlobalScope.launch(Dispatchers.Main) {
            ClickableImageJob(imageView, this@ClickableButton, clickBehavior, style, context, image, pressedImage).invoke()
        }
    }

    override fun onRecycle() {

    }

    /**
     * tearDown runs only when null is passed and a host was set before. The field is written last,
     * so the previous host is still readable at that point.
     */
    override fun setHost(host: ButtonHost?) {
        if (host != null) {
            setupBehavior(host)
        } else {
            val prevHost = this.host
            if (prevHost != null) {
                setupBehavior.tearDown(prevHost)
            }
        }
        this.host = host
    }

    override fun getTag(): String? {
        return tag
    }
}
