package app.sidemenu

import app.di.factory.ConfigResult

/**
 * A side menu entry: its title, its icon if it has one, and the url it opens in the section.
 */
class NavBarButtonItem(val title: String, val icon: ConfigResult?, val url: String)
