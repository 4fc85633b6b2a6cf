/*
 * An empty final class with no fields or methods.
 */
package app.download;

public final class DownloadHelper {
}
