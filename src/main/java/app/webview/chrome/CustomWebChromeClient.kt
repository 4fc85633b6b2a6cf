/*
 * Routes a CustomizableWebView's browser-chrome callbacks to delegates on that view, or answers
 * them itself with dialogs. Geolocation, fullscreen custom views, window closing and progress go
 * to optional delegates and listeners on the view. Where a delegate is missing, the code falls
 * back to the WebChromeClient default or ends the request. Permission requests and JavaScript
 * alert, confirm and prompt calls are shown as AlertDialogs, and file choosing goes to the view's
 * jsService. New windows become child CustomizableWebViews stored in the view's selfRef and handed
 * back through the WebView transport message.
 */
package app.webview.chrome

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.webview.handler.DownloadStartAdapter
import app.webview.handler.PageLoadTracker
import app.webview.handler.ShouldOverrideUrlInvoker
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import com.july.pacsun.R

class CustomWebChromeClient(@JvmField val webView: CustomizableWebView) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // With a null callback or no locationDelegate the prompt is neither shown nor answered; a
        // null origin is passed on as an empty string.
        if (callback != null) {
            webView.locationDelegate?.let { locationDelegate ->
                locationDelegate.onGeolocationPermissionsShowPrompt(origin ?: "", callback)
            }
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val builder = AlertDialog.Builder(webView.context)
        // The message shows the origin, a blank line, then each requested resource id on its own
        // line.
        builder.setMessage("${request.origin}\n\n${request.resources.joinToString("\n")}")
        builder.setPositiveButton(R.string.js_positive, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                // Grants every resource the page asked for; there is no per-resource choice.
                request.grant(request.resources)
            }
        })
        builder.setNegativeButton(R.string.js_negative, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                request.deny()
            }
        })
        // Dismissing the dialog with back or an outside tap counts as a denial.
        builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(
                dialog: DialogInterface
            ) {
                request.deny()
            }
        })
        builder.show()
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // A null page URL is reported as an empty string.
        webView.customClient.eventListener?.onProgressChanged(view.url ?: "", newProgress)
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean {
        // The delegate is only dereferenced, which throws when it is null; the dialog itself is
        // built here. Returning true tells WebView the alert is handled, and the page's script
        // waits until result is confirmed or cancelled.
        webView.jsDialogDelegate!!.let {
            val builder = AlertDialog.Builder(webView.context)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.js_positive, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    result.confirm()
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(
                    dialog: DialogInterface
                ) {
                    result.cancel()
                }
            })
            builder.show()
        }
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult
    ): Boolean {
        // Same pattern as onJsAlert; the negative button and cancelling the dialog both resolve
        // the confirm as false.
        webView.jsDialogDelegate!!.let {
            val builder = AlertDialog.Builder(webView.context)
            builder.setMessage(message)
            builder.setPositiveButton(R.string.js_positive, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    result.confirm()
                }
            })
            builder.setNegativeButton(R.string.js_negative, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    result.cancel()
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(
                    dialog: DialogInterface
                ) {
                    result.cancel()
                }
            })
            builder.show()
        }
        return true
    }

    @SuppressLint("InflateParams")
    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean {
        webView.jsDialogDelegate!!.let {
            // Inflated with a null parent because AlertDialog supplies the container through
            // setView.
            val dialogView: View = LayoutInflater.from(webView.context).inflate(R.layout.dialog_prompt, null)
            (dialogView.findViewById<View>(R.id.message) as TextView).text = message
            (dialogView.findViewById<View>(R.id.value) as EditText).setText(defaultValue ?: "")
            val builder = AlertDialog.Builder(webView.context)
            builder.setView(dialogView)
            builder.setPositiveButton(R.string.js_positive, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    // The EditText is looked up again on click, so the text the user has typed is
                    // returned rather than the default value.
                    result.confirm((dialogView.findViewById<View>(R.id.value) as EditText).text.toString())
                }
            })
            builder.setNegativeButton(R.string.js_negative, object : DialogInterface.OnClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    result.cancel()
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(
                    dialog: DialogInterface
                ) {
                    result.cancel()
                }
            })
            builder.show()
        }
        return true
    }

    override fun onHideCustomView() {
        // hideCustomView() returns Unit rather than null, so super runs only when no delegate is
        // set.
        webView.customViewDelegate?.hideCustomView() ?: super.onHideCustomView()
    }

    @Suppress("DEPRECATION")
    override fun onShowCustomView(
        view: View?,
        requestedOrientation: Int,
        callback: CustomViewCallback?
    ) {
        // The requested orientation is ignored and the call goes to the two-argument overload.
        onShowCustomView(view, callback)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Without a delegate the callback is told at once that the view is hidden, so WebView does
        // not stay waiting in fullscreen mode.
        webView.customViewDelegate?.showCustomView(view, callback)
            ?: callback?.onCustomViewHidden()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The callback-side webView parameter shadows the field, so the field is reached through
        // this. Returning true means a file chooser is in progress, and WebView expects
        // filePathCallback to be invoked later.
        this.webView.jsService.onShowFileChooser(filePathCallback, fileChooserParams)
        return true
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // The child view copies the parent's user agent and enables JavaScript and DOM storage.
        // Its download, page-state and URL-override handlers are each given this client.
        webView.selfRef = CustomizableWebView(webView.context).apply {
            setDownloadListener(DownloadStartAdapter(this@CustomWebChromeClient))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.userAgentString = webView.settings.userAgentString
            setSupportsOpeningNewWindows(false)
            setCustomPageStateListener(PageLoadTracker(this@CustomWebChromeClient))
            setCustomShouldOverrideUrl(ShouldOverrideUrlInvoker(this@CustomWebChromeClient))
        }
        // Placing the new view in the transport and sending the message is what attaches it to the
        // window the page opened; returning true reports that a window was created.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.setWebView(webView.selfRef)
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(view: WebView?) {
        // As with onHideCustomView, super runs only when no close delegate is set.
        webView.customCloseWindowDelegate?.invoke() ?: super.onCloseWindow(view)
    }

    /**
     * Returns a 10 by 10 ARGB_8888 bitmap, which starts fully transparent, as the poster in place
     * of WebView's default.
     */
    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
}
