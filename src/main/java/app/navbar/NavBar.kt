/*
 * Builds a navigation bar once from a layout and caches that view. It fills the left and right
 * button rows, then places a title whose width limit depends on the measured widths of those rows.
 * Title clicks, button tags and NavBarEvents go to the listener, which handleEvent and onClick
 * cast to WebSectionView. Events become URL loads, page scripts, barcode scans, drawer opening or
 * drawer item changes on that listener's controller view. Until setListener is called, a null
 * listener makes all of these no-ops.
 */
package app.navbar

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import app.browser.links.dpToPx
import app.config.model.ButtonConfig
import app.navbar.buttons.NavBarButton
import app.navbar.events.BarcodeEvent
import app.navbar.events.ButtonHost
import app.navbar.events.ButtonsEvent
import app.navbar.events.ClickElementEvent
import app.navbar.events.EvalScriptEvent
import app.navbar.events.NavBarEvent
import app.navbar.events.OpenSideEvent
import app.navbar.events.OpenUrlEvent
import app.navbar.events.ToggleDrawerEvent
import app.navbar.title.NavBarTitle
import app.web.section.WebSectionView
import com.mivario.mobile.framework.js.injections.JsInjectionKt.getEmptyResultHandler
import com.july.pacsun.R
import timber.log.Timber
import kotlin.math.max

class NavBar(
    private val context: AppCompatActivity,
    private val style: ButtonConfig,
    private val defaultTitle: NavBarTitle,
    private val titlePosition: TitlePosition,
    private val leftButtons: List<NavBarButton>,
    private val rightButtons: List<NavBarButton>
) : NavBarContract, ButtonHost, View.OnClickListener {

    /**
     * These are set only inside the first createView call and reused after that.
     */
    private lateinit var _currentTitleView: View
    private lateinit var leftButtonContainer: ViewGroup
    private lateinit var rightButtonContainer: ViewGroup

    private var listener: NavBarListener? = null
    /**
     * This is null until the first createView; later calls return this cached view and ignore
     * their parent argument.
     */
    private var navbar: ViewGroup? = null

    /**
     * Works out title constraints from the measured widths of the two button rows. A width of 0
     * makes the title match its constraints, capped by matchConstraintMaxWidth.
     */
    sealed class TitlePosition {
        abstract fun generateConstraints(
            params: ConstraintLayout.LayoutParams,
            context: Context,
            style: ButtonConfig,
            leftWidth: Int,
            rightWidth: Int
        ): ConstraintLayout.LayoutParams

        object CenteredPosition : TitlePosition() {
            override fun generateConstraints(
                params: ConstraintLayout.LayoutParams,
                context: Context,
                style: ButtonConfig,
                leftWidth: Int,
                rightWidth: Int
            ) = params.apply {
                leftToLeft = R.id.navbar
                rightToRight = R.id.navbar
                topToTop = R.id.navbar
                bottomToBottom = R.id.navbar

                // Doubled because createView pads the bar by this amount on both sides.
                val padding = style.padding.dpToPx(context) * 2

                val maxWidth = context.resources.displayMetrics.widthPixels
                // Reserving the wider row on both sides keeps a centered title clear of either
                // row. For example, a 1080 px screen with a 200 px left row, a 120 px right row
                // and 16 px padding on each side gives 1080 - 400 - 32 = 648.
                val halfSize = max(leftWidth, rightWidth)
                width = 0
                matchConstraintMaxWidth = maxWidth - (halfSize * 2) - padding
            }
        }

        object LeadingPosition : TitlePosition() {
            override fun generateConstraints(
                params: ConstraintLayout.LayoutParams,
                context: Context,
                style: ButtonConfig,
                leftWidth: Int,
                rightWidth: Int
            ) = params.apply {
                // The title starts after the left buttons, so each row is subtracted only once;
                // with the same numbers this gives 1080 - 200 - 120 - 32 = 728.
                leftToRight = R.id.leftButtonsContainer
                topToTop = R.id.navbar
                bottomToBottom = R.id.navbar

                val padding = style.padding.dpToPx(context) * 2

                val maxWidth = context.resources.displayMetrics.widthPixels
                width = 0
                matchConstraintMaxWidth = maxWidth - leftWidth - rightWidth - padding
            }
        }
    }

    override fun createView(parent: ViewGroup): View {
        if (navbar == null) {
            // attachToRoot is false, so the view is returned for the caller to attach.
            val view = LayoutInflater.from(context).inflate(R.layout.navbar_test, parent, false)
            (view as ViewGroup).let {
                leftButtonContainer = it.findViewById(R.id.leftButtonsContainer)
                rightButtonContainer = it.findViewById(R.id.rightButtonsContainer)

                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                it.setBackgroundColor(Color.parseColor(style.backgroundColor))
                it.setPadding(
                    style.padding.dpToPx(context),
                    0,
                    style.padding.dpToPx(context),
                    0
                )
                it.visibility = View.VISIBLE

                _currentTitleView = defaultTitle.generateView(it)

                addButtons(leftButtonContainer, leftButtons)
                // Measuring with UNSPECIFIED gives each row its natural width before layout, and
                // the title constraints below need that width, so the buttons must be added first.
                leftButtonContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )

                addButtons(rightButtonContainer, rightButtons)
                rightButtonContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )

                // generateView must give the title ConstraintLayout.LayoutParams, or this cast
                // throws; the params are changed in place before the title is added to the bar.
                titlePosition.generateConstraints(
                    _currentTitleView.layoutParams as ConstraintLayout.LayoutParams,
                    it.context,
                    style,
                    leftButtonContainer.measuredWidth,
                    rightButtonContainer.measuredWidth
                )

                it.addView(_currentTitleView)
                // Title clicks reach onClick below.
                _currentTitleView.setOnClickListener(this)

                navbar = it
            }
        }

        return navbar!!
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun handleEvent(event: NavBarEvent) {
        // With no listener set, events are dropped.
        listener?.let {
            val v = (it as WebSectionView)
            val presenter = v.controller
            when (event) {
                is OpenUrlEvent -> {
                    // The URL is loaded only when the controller's shouldOverrideUrl declines it.
                    if (!presenter.shouldOverrideUrl(event.url))
                        (it.controller.view as WebSectionView).loadUrl(event.url)
                }
                is ClickElementEvent -> {
                    val view = (it.controller.view as WebSectionView)
                    // The selector goes inside a single-quoted string for querySelector, and the
                    // script's result is discarded through the empty handler.
                    val query = "document.querySelector('${event.selector}').click();"

                    view.evaluateScript(query, getEmptyResultHandler())
                }
                is EvalScriptEvent -> {
                    val view = (it.controller.view as WebSectionView)
                    view.evaluateScript(event.script, event.callback)
                }
                is BarcodeEvent -> {
                    val view = (it.controller.view as WebSectionView)
                    Timber.d("Going to barcode")
                    // The event's urlPattern is handed to the view's barcode handler.
                    view.barcodeHandler.startScan(event.urlPattern)
                }
                is ToggleDrawerEvent -> {
                    val view = (it.controller.view as WebSectionView)
                    when (event.side) {
                        // Both sides open a view looked up in the same root DrawerLayout.
                        ToggleDrawerEvent.Side.LEFT -> view.rootView.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(
                            view.rootView.findViewById<View>(R.id.nav_view_left)
                        )

                        ToggleDrawerEvent.Side.RIGHT -> view.rootView.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(
                            view.rootView.findViewById<View>(R.id.nav_view_right)
                        )
                    }
                }
                is ButtonsEvent -> {
                    val view = (it.controller.view as WebSectionView)
                    // ButtonsEvent sets the side's drawer items, while OpenSideEvent below sets an
                    // empty list for its side.
                    view.setDrawerItems(event.side, event.items)
                }
                is OpenSideEvent ->{
                    val view = (it.controller.view as WebSectionView)
                    view.setDrawerItems(event.side, listOf())
                }
            }
        }
    }

    /**
     * A click on the title is forwarded to the title click listener, if one is set.
     */
    override fun onClick(view: View?) {
        listener?.let {
            (it as WebSectionView).titleClickListener?.onTrigger()
        }
    }

    /**
     * A clicked button's tag goes to the section's nav button listener.
     */
    override fun eval(tag: String?) {
        // Unlike in handleEvent, a listener of another type is skipped by the safe cast, and so is
        // a null tag.
        if (tag != null) (listener as? WebSectionView)?.navButtonListener?.onMessage(tag)
    }

    override fun setListener(listener: NavBarListener) {
        this.listener = listener
    }

    /**
     * Refreshes the buttons only; the inflated view stays cached.
     */
    override fun refresh() {
        // Every button gets onRecycle, left row first, then right.
        leftButtons.forEach { it.onRecycle() }
        rightButtons.forEach { it.onRecycle() }
    }

    private fun addButtons(group: ViewGroup, list: List<NavBarButton>) {
        // For example, three buttons with spacing 8 give button, space, button, space, button,
        // which is five children. No spacer follows the last button, and none is added when
        // spacing is 0.
        list.forEachIndexed { index, navBarButton ->
            val lay = navBarButton.getView()
            lay.layoutParams = ViewGroup.LayoutParams(
                (style.buttonWidth).dpToPx(group.context),
                (style.buttonHeight).dpToPx(group.context)
            )
            group.addView(lay)
            // Registers this bar as the button's host.
            navBarButton.setHost(this)

            // Add spacing
            if (index < list.size - 1 && style.spacing > 0) {
                val spacer = Space(group.context)
                spacer.layoutParams = ViewGroup.LayoutParams(
                    (style.spacing).dpToPx(group.context),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                group.addView(spacer)
            }
        }
    }
}
