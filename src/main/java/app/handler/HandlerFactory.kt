/*
 * Builds Android Handlers for a looper, plain or asynchronous. On API 28 and newer the async
 * handler comes from the static Handler.createAsync, called reflectively. On older releases it
 * comes from the hidden (Looper, Callback, boolean) constructor, and a plain handler is used when
 * that constructor is missing. The companion init wraps an async main-looper handler as a
 * coroutine dispatcher once and discards the result.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.android.asCoroutineDispatcher

class HandlerFactory internal constructor() {

  companion object {

    @JvmStatic
    fun createHandler(looper: Looper, isAsync: Boolean): Handler {
      return when {
        isAsync -> createAsyncHandler(looper)
        else -> Handler(looper)
      }
    }

    private fun createAsyncHandler(looper: Looper): Handler {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // createAsync is static, so the receiver passed to invoke is null.
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        .invoke(null, looper) as Handler
      }

      val constructor = try {
        Handler::class.java.getDeclaredConstructor(
          Looper::class.java,
          Handler.Callback::class.java,
          Boolean::class.javaPrimitiveType ?: Boolean::class.java
        )
      } catch (ignored: NoSuchMethodException) {
        // Hidden constructor absent: fall back to a plain handler.
        return Handler(looper)
      }

      return constructor.newInstance(
        looper,
        null,
        true
      )
    }

    init {
      // Builds the main-looper wrapper once; a failure is ignored.
      kotlin.runCatching {
        createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
      }
    }
  }
}
