/*
 * For requests that behaviour.shouldHandle accepts, refetches the resource itself over
 * HttpURLConnection, copying the WebView's request headers and cookies. It decodes the body,
 * gunzipping when the server reports gzip, and passes the whole text through
 * behaviour.rewriteBody. The result is returned as a WebResourceResponse. Any other request, or
 * any failure while fetching, returns null so the WebView loads the resource normally. The body is
 * buffered fully in memory before the response is built.
 */
package app.webview.intercept2

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.webview.intercept.ResponseInterceptor
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class WebResourceInterceptor(private val behaviour: InterceptBehaviour) : ResponseInterceptor {

    interface InterceptBehaviour {
        fun shouldHandle(request: WebResourceRequest): Boolean
        fun rewriteBody(body: String): String
    }

    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
        if (behaviour.shouldHandle(request)) {
            // openConnection does not connect yet, so request properties can still be set below.
            val connection = URL(request.url.toString()).openConnection() as HttpURLConnection
            for ((key, value) in request.requestHeaders) { connection.setRequestProperty(key, value) }

            // Overrides any Accept-Encoding copied above, so the reply is gzip or plain, the two
            // cases getTransformedStream decodes.
            connection.setRequestProperty("Accept-Encoding", "gzip")
            // The WebView's cookies live in CookieManager, not in java.net's cookie handling, so
            // they are copied in by hand.
            connection.setRequestProperty("cookie", CookieManager.getInstance().getCookie(request.url.toString()))
            connection.useCaches = true

            try {
                // getTransformedStream reads the whole body here into an in-memory stream, so
                // disconnecting in finally does not cut off what the WebView later reads.
                val response =  WebResourceResponse(getMimeType(connection), "utf-8", getTransformedStream(connection))
                // Multi-valued headers are joined with ", ", so two Set-Cookie values become "a=1,
                // b=2".
                response.responseHeaders = connection.headerFields.mapValues { (_, value) -> value.joinToString() }
                return response

            } catch (e: Exception) { e.printStackTrace() }
            finally { connection.disconnect() }
        }

        return null
    }

    fun getMimeType(connection: HttpURLConnection): String {
        // Keeps the text before the first semicolon, so "text/html; charset=UTF-8" gives
        // "text/html".
        return connection.contentType.split(";")[0]
    }

    @Throws(IOException::class)
    fun getTransformedStream(connection: HttpURLConnection): InputStream {
        val body = StringBuilder()
        val inputStreamReader = when (connection.contentEncoding) {
            "gzip" -> InputStreamReader(GZIPInputStream(connection.inputStream), "UTF-8")
            else -> InputStreamReader(connection.inputStream, "UTF-8")
        }

        BufferedReader(inputStreamReader).use { reader ->
            var c = reader.read()
            while (c != -1) {  // end of stream not reached
                body.append(c.toChar())
                c = reader.read()
            }
        }

        val modifiedBody = behaviour.rewriteBody(body.toString())
        // toByteArray encodes as UTF-8, matching the "utf-8" encoding declared for the response.
        return ByteArrayInputStream(modifiedBody.toByteArray())
    }
}
