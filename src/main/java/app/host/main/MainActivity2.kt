/*
 * Hosts a presenter-driven main screen: the activity builds a MainScreenPresenter around its inner
 * ActivityView, and the presenter calls back into that view to show progress, tab views, login and
 * a full screen browser. Lifecycle, back presses, new intents and unhandled activity results are
 * forwarded to the presenter. File upload, location and download requests from web content arrive
 * through ActivityView and are parked in fields (fileChooserParams, filePathCallback,
 * pendingDownload, permissionCallbacks) until the matching permission or activity result comes
 * back, after which the parked work resumes. An init block publishes the activity and a
 * BrowserLauncher through ActivityRegistry so other code can open browsers over the content.
 */
package app.host.main

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.exifinterface.media.ExifInterface
import app.browser.links.BrowserDialogFragment
import app.browser.links.PendingDownload
import app.browser.links.UiRefreshTask
import app.browser.links.registry.ActivityRegistry
import app.login.injection.JsInjection
import app.login.js.provider.StringSupplier
import app.login.view.LoginView
import app.webview.events.UrlEventHandler
import app.webview.callback.DownloadListener2
import app.webview.client.PageLoadListener
import app.webview.intercept.ResponseInterceptor
import com.mivario.mobile.framework.FollowAnalyticsApplication
import com.mivario.mobile.framework.MainScreenPresenter
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.ui.browsers.InternalBrowser
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import com.google.gson.JsonObject
import com.july.pacsun.R
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.android.ext.android.getKoin
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Main container activity hosting the sections, the login screen and the full screen browser.
 */
open class MainActivity : AppCompatActivity() {

    /**
     * Hook run from ActivityView.onSectionsReady once the presenter reports its sections; the base
     * version does nothing and subclasses override it.
     */
    open fun onSectionsLoaded() {}

    // Makes this activity and its browser launcher reachable for the rest of the framework
    init {
        // Runs during construction, before onCreate, so the registry refers to this instance even
        // before any view exists.
        ActivityRegistry.activity = this
        ActivityRegistry.pageLoadListener = BrowserLauncher()
    }

    /**
     * The presenter is built as a field initializer, so its three dependencies are resolved from
     * Koin by type when the activity is instantiated, and Koin must already be started by then.
     */
    @JvmField
    val presenter =
        MainScreenPresenter(ActivityView(), getKoin().get(), getKoin().get(), getKoin().get())
    /**
     * Index into tabViews of the tab currently shown; switchToTab updates it and clearViews resets
     * it to 0.
     */
    private var selectedTab = 0
    /**
     * Filled in the order showContent receives views, so a tab position given to switchToTab
     * indexes directly into this list.
     */
    private val tabViews = mutableListOf<View>()

    /**
     * Non-null exactly while a browser opened by BrowserLauncher is attached;
     * isShowingFullScreenBrowser and the back handling test this reference.
     */
    @JvmField
    var fullScreenBrowser: InternalBrowser? = null

    /**
     * Stored by requestFileUpload so the chooser can be reopened after the camera permission
     * answer; cleared once onActivityResult delivers a result.
     */
    private var fileChooserParams: FileChooserParams? = null
    /**
     * Receives the chosen Uris exactly once in onActivityResult and is then nulled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * File Uri of the temp JPEG created by openFileChooser; used as the result when the returned
     * intent carries no data, as after a camera capture.
     */
    private var cameraImageUri: Uri? = null

    companion object {
        /**
         * Lets onActivityResult tell the chooser's result apart from results meant for the
         * presenter.
         */
        private const val FILE_CHOOSER_RESULT = 987
    }

    /**
     * Recomputed on every read by mapping each presenter section to its screen data.
     */
    open val sections: List<LoginView> get() = presenter.sections.map { it.getScreenData() }

    open val loginListeners: List<LoginEventListener>
        get() = emptyList()

    open fun createSplashView(): View = View.inflate(this, R.layout.default_splash, null)

    /**
     * True between onStart and onStop.
     */
    @JvmField
    var started = false

    /**
     * Download arguments held while the storage permission is requested; consumed in the
     * EXTERNAL_STORAGE_REQUEST_CODE branch.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * A new Handler is created on every onStart.
     */
    @JvmField
    var handler: Handler? = null

    /**
     * Appends the application version to the fixed "FABUILD/" prefix; ActivityView exposes it as
     * userAgentSuffix.
     */
    open fun buildUserAgentSuffix(): String =
        StringBuilder("FABUILD/")
            .append(FollowAnalyticsApplication.getVersion())
            .toString()

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Null is passed instead of savedInstanceState, so the superclass gets no saved state to
        // restore.
        super.onCreate(null)
        setContentView(R.layout.main_activity)
        // The splash goes in before presenter.initialize so it is on screen while the presenter
        // loads.
        findViewById<ViewGroup>(R.id.progress_container).addView(createSplashView())
        presenter.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    override fun onBackPressed() {
        // Back handling is left entirely to the presenter, which can hand it back through
        // ActivityView.sendBackButtonClickToSystem.
        presenter.onBackButton()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run before onNewDeepLink because deepLinkUrl reads the activity's current
        // intent.
        setIntent(intent)
        presenter.onNewDeepLink()
    }

    override fun onResume() {
        super.onResume()

        // Registers a keyboard visibility listener that ignores the changes
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {}
        })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // These local codes must equal the literals used in requestLocationPermission (13423),
        // requestFileUpload (13424) and the download delegate (13425); the range 13423..13425
        // covers exactly these three and lets other codes fall through untouched.
        val LOCATION_PERMISSION_REQUEST_CODE = 13423
        val GET_FILE_UPLOAD_ACCESS_REQUEST_CODE = 13424
        val EXTERNAL_STORAGE_REQUEST_CODE = 13425
        val PermissionRequestCodeRange = LOCATION_PERMISSION_REQUEST_CODE..EXTERNAL_STORAGE_REQUEST_CODE

        if (requestCode in PermissionRequestCodeRange) {
            when (requestCode) {
                LOCATION_PERMISSION_REQUEST_CODE -> {
                    // Every queued location callback gets the same answer, taken from the first
                    // grant entry; clearing the list lets the next request show a new system
                    // prompt.
                    for (callback in permissionCallbacks) {
                        callback.invoke(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    }
                    permissionCallbacks.clear()
                }
                EXTERNAL_STORAGE_REQUEST_CODE -> {
                    // Only on a grant is the parked download started and pendingDownload cleared.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        pendingDownload?.let {
                            startDownload(
                                    it.url,
                                    it.mimeType,
                                    it.userAgent,
                                    it.contentDisposition)
                        }
                        pendingDownload = null
                    }
                }
                GET_FILE_UPLOAD_ACCESS_REQUEST_CODE -> {
                    // The chooser opens whatever the camera answer was; openFileChooser itself
                    // adds camera intents only when the permission is granted.
                    openFileChooser(fileChooserParams!!)
                    return
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        handler = Handler()
        // UiRefreshTask receives this activity and runs 100 ms after each start.
        handler!!.postDelayed(UiRefreshTask(this), 100)

    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    /**
     * The overlay is stretched to fill user_overlay_container and added on top of its existing
     * children.
     */
    fun setOverlay(overlay: View) {
        val overlayParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        overlay.setLayoutParams(overlayParams)
        findViewById<ViewGroup>(R.id.user_overlay_container).addView(overlay)
    }

    /**
     * Same as setOverlay but targets section_overlay_container.
     */
    fun setSectionOverlay(overlay: View) {
        val overlayParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        overlay.setLayoutParams(overlayParams)

        findViewById<ViewGroup>(R.id.section_overlay_container)
            .addView(overlay)
    }

    /**
     * Implementation of the presenter's view contract; it reads and writes the activity's fields,
     * so it only works through the enclosing activity.
     */
    inner class ActivityView : MainScreenPresenter.View {
        override fun showProgress() {
            val progressContainer = findViewById<ViewGroup>(R.id.progress_container)
            progressContainer.visibility = View.VISIBLE
        }

        /**
         * Each view is added INVISIBLE, which keeps its layout but hides it, and appended to
         * tabViews; no tab shows until switchToTab makes one visible.
         */
        override fun showContent(views: List<View>) {
            val container = findViewById<ViewGroup>(R.id.container)
            for (view in views) {
                view.visibility = View.INVISIBLE
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                )

                view.layoutParams = params
                tabViews.add(view)
                container.addView(view)
            }
            container.visibility = View.VISIBLE
        }

        /**
         * A new progress view is inflated on every read.
         */
        override val sectionProgress: View
            get() = View.inflate(this@MainActivity, R.layout.default_progress, null)

        /**
         * The login view fills the login container, which is made visible over the content.
         */
        override fun showLogin(view: View) {
            val loginContainer = findViewById<ViewGroup>(R.id.login_container)

            view.layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            loginContainer.addView(view)
            loginContainer.visibility = View.VISIBLE
        }

        override fun hideLogin() {
            val loginContainer = findViewById<ViewGroup>(R.id.login_container)
            loginContainer.removeAllViews()
            loginContainer.visibility = View.GONE
        }

        override fun onLoginSectionReady() {}

        /**
         * Example: with selectedTab 0 and position 2, tab 0 becomes INVISIBLE, tab 2 VISIBLE and
         * selectedTab becomes 2; position must be a valid index of tabViews.
         */
        override fun switchToTab(position: Int) {
            tabViews[selectedTab].visibility = View.INVISIBLE
            tabViews[position].visibility = View.VISIBLE
            selectedTab = position
        }

        /**
         * Empties the login and tab containers and the tab list; overlays and the browser
         * container are left as they are.
         */
        override fun clearViews() {
            tabViews.clear()
            selectedTab = 0
            findViewById<ViewGroup>(R.id.login_container).removeAllViews()
            findViewById<ViewGroup>(R.id.container).removeAllViews()
        }

        override fun hideProgress() {
            hideContainer(findViewById(R.id.progress_container))
        }

        override val homeSectionIndex: Int
            get() = 0

        override val config: JsonObject?
            get() = null

        override val configFileName: String
            get() = "config.json"

        override val configUserAgent: String
            get() = "FABUILD"

        override fun onSectionsReady() {
            onSectionsLoaded()
        }

        override fun onFullScreenBrowserBackButton(): Boolean {
            // False when no browser is open or it has no page to go back to.
            return fullScreenBrowser?.goBackIfPossible() ?: false
        }

        override fun isShowingFullScreenBrowser(): Boolean {
            return fullScreenBrowser != null
        }

        override fun sendBackButtonClickToSystem() {
            onBackPressedDispatcher.onBackPressed()
        }

        /**
         * Removing the view and nulling the reference together makes isShowingFullScreenBrowser
         * false again.
         */
        override fun hideFullScreenBrowser() {
            findViewById<ViewGroup>(R.id.browser_container).removeView(fullScreenBrowser)
            fullScreenBrowser = null
        }

        /**
         * Params and callback are stored before the permission request so the 13424 branch in
         * onRequestPermissionsResult can reopen the chooser with them.
         */
        override fun requestFileUpload(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams) {
            this@MainActivity.fileChooserParams = fileChooserParams
            this@MainActivity.filePathCallback = filePathCallback
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.CAMERA),
                    13424
                )
            } else {
                openFileChooser(fileChooserParams)
            }
        }

        override val deepLinkUrl: String?
            get() {
                val intentData: Uri? = intent?.data
                return intentData?.run {
                    buildUpon().scheme("https").build().toString()
                }
            }

        override fun shouldOverrideDeepLink(deepLink: String): Boolean = false

        override fun areCssInterceptorsEnabled(): Boolean = true

        /**
         * Grants already held are answered at once; otherwise the callback is queued, and only the
         * first queued callback triggers the system request, so concurrent callers share one
         * prompt and one answer.
         */
        override fun requestLocationPermission(callback: (Boolean) -> Unit) {
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                callback.invoke(true)
            } else {
                val hasNotAddedCallback: Boolean = permissionCallbacks.isEmpty()
                permissionCallbacks.add(callback)
                if (hasNotAddedCallback) {
                    ActivityCompat.requestPermissions(
                        this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 13423
                    )
                }
            }
        }

        override val userAgentSuffix: String
            get() = this@MainActivity.buildUserAgentSuffix()

        override val loginListeners: List<LoginEventListener>
            get() = this@MainActivity.loginListeners

        override val jsInterfaces: List<StringSupplier>
            get() = this@MainActivity.jsInterfaces

        override val barcodeDelegates: Map<Int, BarcodeDelegate>
            get() = emptyMap()

        override val sectionListeners: Map<Int, List<UrlEventHandler>>
            get() = emptyMap()

        override val interceptors: List<ResponseInterceptor>
            get() = emptyList()

        override val jsInjections: Map<Int, List<JsInjection>>
            get() = emptyMap()

        /**
         * A new delegate object is created on every read.
         */
        override val defaultFileDownloadDelegate: DownloadListener2
            get() = object : DownloadListener2 {
                override fun onDownload(
                    url: String,
                    userAgent: String,
                    contentDisposition: String,
                    mimeType: String,
                    contentLength: Long
                ) : Boolean {
                    // URLs not beginning with "http" (which includes "https") return false so the
                    // download is left to other handlers.
                    if(!url.startsWith("http")) return false

                    // Storage permission is needed only below Android Q (API 29); on Q and later
                    // the download starts directly.
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Required permission missing
                        // Request permission and start download immediately in the callback
                        pendingDownload = PendingDownload(url, mimeType, userAgent, contentDisposition)
                        ActivityCompat.requestPermissions(this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 13425)
                    } else {
                        // Permission exists or is not required, start download immediately
                        startDownload(url, mimeType, userAgent, contentDisposition)
                    }

                    // True tells the caller the download was taken over, whether it started now or
                    // was parked.
                    return true
                }
            }

        override val userDefinedFileDownloadDelegate: DownloadListener2
            get() = this@MainActivity.createFileDownloadDelegate()
    }

    /**
     * Subclasses override this to supply their own delegate; the default one declines every
     * download.
     */
    open fun createFileDownloadDelegate(): DownloadListener2 = NoOpDownloadDelegate()

    /**
     * Declines every download by returning false.
     */
    class NoOpDownloadDelegate : DownloadListener2 {
        override fun onDownload(
            url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long
        ) = false
    }

    /**
     * Registered in the init block; opens pages either in a full screen view over the content or
     * in a dialog.
     */
    inner class BrowserLauncher : PageLoadListener {

        override fun openBrowser(webView: WebView?, url: String, userAgent: String) {
            // Each call creates a new browser and replaces the stored reference.
            fullScreenBrowser = InternalBrowser(this@MainActivity)
            fullScreenBrowser!!.listener =
                object : InternalBrowser.BrowserListener {

                    // Closing goes through presenter.view so the view is removed and
                    // fullScreenBrowser nulled in one place.
                    override fun onCloseWindow() {
                        // window.close() from the page closes the browser
                        presenter.view.hideFullScreenBrowser()
                    }

                    override fun onPageStarted(url: String) {
                    }

                    override fun onPageFinished(url: String) {
                    }

                }
            findViewById<ViewGroup>(R.id.browser_container).addView(fullScreenBrowser)
            fullScreenBrowser!!.loadPage(webView, url, userAgent)
        }

        override fun openBrowserDialog(
            webView: CustomizableWebView?,
            url: String,
            userAgent: String
        ) {
            // The URL travels as the "key_url" argument while the web view and user agent are set
            // as fields; the dialog is shown without a tag.
            val containerTransform = BrowserDialogFragment()
            val args = Bundle()
            args.putString("key_url", url)
            containerTransform.arguments = args
            containerTransform.webView = webView
            containerTransform.userAgent = userAgent
            containerTransform.show(
                (supportFragmentManager),
                null
            )
        }
    }

    /**
     * Open so subclasses can change how containers are hidden, for example with an animation.
     */
    open fun hideContainer(container: ViewGroup)
    {
        container.visibility = View.GONE
    }

    /**
     * Throws FileNotFoundException when external storage has no pictures directory; the temp file
     * is named after the current time in milliseconds with a .jpg suffix.
     */
    fun openFileChooser(params: FileChooserParams)
    {
        val filesDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: throw FileNotFoundException()
        if (!filesDir.exists()) {
            filesDir.mkdir()
        }
        val cameraPhotoPath = File.createTempFile(
            System.currentTimeMillis().toString(),
            ".jpg",
            filesDir
        )
        cameraImageUri = Uri.fromFile(cameraPhotoPath)
        // Camera apps get a content Uri from the "<package>.fileprovider" authority, while the
        // file Uri in cameraImageUri is kept for reading the photo back.
        val cameraPhotoPathUriProvider = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", cameraPhotoPath)

        val intentList = ArrayList<Intent>()
        // Intent for the file picker
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        intentList.add(contentIntent)
        // Intent for the camera if permissions are granted
        if (ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val resolveInfo: List<ResolveInfo> = packageManager.queryIntentActivities(captureIntent, 0)
            // One explicit intent per camera activity, each allowed to write the photo to the
            // shared Uri.
            for (res in resolveInfo) {
                val packageName = res.activityInfo.packageName
                val intent = Intent(captureIntent)
                intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
                intent.setPackage(packageName)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoPathUriProvider)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intentList.add(intent)
            }
        }
        // Open the chooser
        var chooser: Intent? = if (intentList.isNotEmpty()) {
            // The first intent (the content picker) becomes the chooser's main target and the
            // camera intents are offered as initial intents.
            Intent.createChooser(intentList.removeAt(0), null)
                .apply {
                    if (intentList.isNotEmpty()) {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
                    }
                }
        } else {
            null
        }
        if (chooser != null) {
            startActivityForResult(chooser, FILE_CHOOSER_RESULT)
        }
    }


    /**
     * Cookies held by the WebView cookie store for the URL and the user agent are forwarded so the
     * server sees the same session; the file lands in the public Downloads directory under a name
     * guessed from URL, content disposition and MIME type, with a notification shown on
     * completion.
     */
    fun startDownload(url: String?, mimeType: String?, userAgent: String?, contentDisposition: String?) {
        val request = DownloadManager.Request(Uri.parse(url))
        val cookies = CookieManager.getInstance().getCookie(url)

        request.setMimeType(mimeType)
        request.addRequestHeader("cookie", cookies)
        request.addRequestHeader("User-Agent", userAgent)
        request.setDescription("Downloading a document...")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            URLUtil.guessFileName(
                url, contentDisposition, mimeType
            )
        )
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(
            this@MainActivity,
            "Downloading File",  //To notify the user that the file is being downloaded
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Location callbacks waiting for the system answer; drained in onRequestPermissionsResult.
     */
    private val permissionCallbacks: MutableList<(Boolean) -> Unit> = ArrayList<(Boolean) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Codes other than the chooser's go to the presenter first and reach the superclass only
        // if the presenter does not handle them.
        if (requestCode != FILE_CHOOSER_RESULT) {
            if (!presenter.onActivityResult(requestCode, resultCode, intent)) {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        } else {
            val result: Array<Uri>
            if (resultCode == RESULT_OK) {
                val clipData = intent?.clipData
                // Multiple selections arrive as clip data and are returned as they are, without
                // orientation fixing.
                if (clipData != null) {
                    val uris = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        uris.add(item.uri)
                    }
                    result = uris.toTypedArray()
                } else {
                    // A single pick uses the returned data Uri, and a camera capture falls back to
                    // the temp file Uri.
                    result = fixImageOrientation(intent?.data ?: cameraImageUri!!)
                }
            } else {
                // A cancelled chooser yields an empty array, telling the WebView no file was
                // chosen.
                result = emptyArray()
            }
            filePathCallback?.onReceiveValue(result)
            fileChooserParams = null
            filePathCallback = null
        }
    }

    /**
     * Only file Uris, such as the camera temp file, are inspected; content Uris are returned
     * unchanged. EXIF 90, 180 and 270 rotate the image in place, and any other value leaves it
     * untouched.
     */
    fun fixImageOrientation(imageUri: Uri): Array<Uri> {
        if (imageUri.scheme == "file") {
            val uriFile = imageUri.toFile()
            val exif = ExifInterface(uriFile.absolutePath)
            val orientation: Int = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            Timber.d(
                "Photo orientation is $orientation"
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(imageUri, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(imageUri, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(imageUri, 270f)
                ExifInterface.ORIENTATION_NORMAL -> {
                }
            }
        }
        return arrayOf(imageUri)
    }

    /**
     * Decodes the JPEG, deletes the file, rotates the pixels and writes them back to the same path
     * at quality 95; a 4000x3000 photo tagged ROTATE_90 becomes 3000x4000. The new JPEG is encoded
     * from pixels alone, so the old EXIF orientation tag is not carried over and viewers do not
     * rotate it again.
     */
    fun rotateImage(imageUri: Uri, rotationAngle: Float) {
        val imagePath = imageUri.toFile().absolutePath
        val original = BitmapFactory.decodeFile(imagePath)
        Timber.d("Photo size (start)  is ${original.byteCount}")
        imageUri.toFile().delete()
        val matrix = Matrix()
        matrix.postRotate(rotationAngle)
        val rotatedBitmap =
            Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
        Timber.d("Photo size (result) is ${rotatedBitmap.byteCount}")
        val out = FileOutputStream(imagePath)
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        out.close()
    }

    /**
     * Passed to the presenter through ActivityView.jsInterfaces; subclasses override to add
     * interfaces.
     */
    open val jsInterfaces: List<StringSupplier>
        get() = emptyList()
}
