package app.sidemenu

import app.di.factory.ConfigResult

/**
 * A side menu entry: its title and icon, and the url it opens in the section.
 */
class NavBarButtonItem(val title: String, val icon: ConfigResult, val url: String)
