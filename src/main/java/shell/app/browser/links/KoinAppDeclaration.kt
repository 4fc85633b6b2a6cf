/*
 * A function object handed to Koin's startup. Given the KoinApplication, it first registers the
 * application as the Android context, then loads AppModules, whose definitions read
 * androidContext().
 */
package shell.app.browser.links

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import shell.app.browser.links.modules.AppModules

/**
 * The startKoin block of the application: the Android context, then the app modules, which also
 * create Koin's root scope.
 */
class KoinAppDeclaration(private val application: Application) : (KoinApplication) -> Unit {
    override fun invoke(koinApplication: KoinApplication) {
        koinApplication.androidContext(application)
        koinApplication.modules(AppModules.modules)
    }
}
