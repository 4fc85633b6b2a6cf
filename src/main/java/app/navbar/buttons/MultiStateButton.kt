/*
 * A nav bar button that shows at most one of several child buttons. Each time it is recycled it
 * asks the host to run a script, and the script's result picks the child. The chosen child is the
 * only one wired to the host, and setHost passes the host on to it.
 */
package app.navbar.buttons

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.browser.links.removeJsResultQuotes
import app.navbar.events.ButtonHost
import app.navbar.events.EvalScriptEvent
import com.july.pacsun.R

class MultiStateButton(
    context: Context,
    private val script: String,
    private val states: List<NavBarButton>,
    private val tag: String?
) : NavBarButton {

    private val container: FrameLayout =
        ViewGroup.inflate(context, R.layout.multistate_button, null) as FrameLayout
    private var selected: NavBarButton? = null
    private var host: ButtonHost? = null

    /**
     * Detaches the current child from the host and empties the container; callers set the
     * visibility themselves.
     */
    private fun reset() {
        selected?.setHost(null)
        selected = null
        container.removeAllViews()
    }

    /**
     * Adds the view of every state and hides the container without collapsing it. When onRecycle's
     * script picks a child, reset removes all of these views and only the chosen one is added
     * back.
     */
    override fun getView(): View {
        container.visibility = View.INVISIBLE
        states.forEach { container.addView(it.getView()) }
        return container
    }

    override fun onRecycle() {
        // The script yields the tag of the state to show; "null" or an unknown tag hides the button.
        host?.handleEvent(EvalScriptEvent(script) { result, _ ->
            if (result.removeJsResultQuotes() != "null") {
                val state = states.find { it.getTag() == result.removeJsResultQuotes() }
                if (state != null) {
                    // If the result matches the child already selected, for example the tag of
                    // states[0] twice in a row, the views and host wiring are left as they are.
                    if (state != selected) {
                        container.visibility = View.VISIBLE
                        reset()
                        container.addView(state.getView())
                        selected = state
                        // The child gets the host this button holds when the callback runs.
                        state.setHost(host)
                    }
                } else {
                    container.visibility = View.GONE
                    reset()
                }
            } else {
                container.visibility = View.GONE
                reset()
            }
        })
        // Acts on the child selected when this line is reached; the script callback may switch the
        // child afterwards.
        selected?.onRecycle()
    }

    override fun setHost(host: ButtonHost?) {
        this.host = host
        selected?.setHost(host)
    }

    override fun getTag(): String? {
        return tag
    }
}
