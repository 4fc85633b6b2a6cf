package app.browser.links

/**
 * A download parked until the storage permission is granted.
 */
class PendingDownload(
    val url: String,
    val mimeType: String,
    val userAgent: String,
    val contentDisposition: String
)
