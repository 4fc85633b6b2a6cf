/*
 * Binds side menu items to rows, reusing recycled views. Each row's title is tinted by the theme.
 * An icon, when present, is loaded in a coroutine on the main thread that is not tied to the row.
 * Each row's click is wired to the section controller.
 */
package app.sidemenu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.config.model.ButtonConfig
import app.login.view.LoginView
import com.july.pacsun.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The rows of a side menu. A tap closes the menus and opens the item's url in the section.
 */
class NavBarAdapter(
    private val context: AppCompatActivity,
    private val controller: LoginView,
    private val items: List<NavBarButtonItem>,
    private val theme: ButtonConfig
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): NavBarButtonItem = items[position]

    /**
     * Positions double as ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // When convertView is given it is reused, so the title and click listener are set again on
        // every bind.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.side_menu_item, parent, false)
        view.findViewById<TextView>(R.id.menu_title).apply {
            text = item.title
            // parseColor throws IllegalArgumentException on a malformed color string. A null
            // titleColor leaves the text color untouched.
            theme.titleColor?.let { setTextColor(Color.parseColor(it)) }
        }
        // An item without an icon shows its title alone
        if (item.icon != null) GlobalScope.launch(Dispatchers.Main) { item.loadMenuIcon(view) }
        // The listener captures this position's item. A view rebound to another position gets a
        // new listener.
        view.setOnClickListener {
            controller.closeDrawers()
            controller.navigateTo(item.url)
        }
        return view
    }
}
