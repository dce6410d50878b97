/*
 * Accepts VIEW intents whose URI matches the app's link patterns and passes the full URI string to
 * Dart. Links that arrive before Dart has called "pending" wait in pendingLinks. That first
 * "pending" call returns them and sets ready, and after that each link is sent at once as
 * "opened". The handleIntent result tells the caller whether the link was taken.
 */
package app.audio2

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class DeepLinkHandler(private val channel: MethodChannel) :
  MethodChannel.MethodCallHandler {

  private val pendingLinks = ArrayList<String>()
  private var ready = false

  fun handleIntent(intent: Intent?): Boolean {
    if (intent == null || intent.action != Intent.ACTION_VIEW) {
      return false
    }
    val uri = intent.data ?: return false
    // Locale.ROOT keeps the lowercasing the same on every device locale; a null scheme matches no
    // branch and is rejected.
    when (uri.scheme?.lowercase(Locale.ROOT)) {
      "exampleapp" -> {
        val host = uri.host?.lowercase(Locale.ROOT)
        // The custom scheme accepts only the two hosts listed here.
        if (host != "invite" && host != "partner-login") {
          return false
        }
      }

      "https", "http" -> {
        val host = uri.host?.lowercase(Locale.ROOT)
        if (host != "links.example" && host != "www.links.example") {
          return false
        }
        // A missing path becomes empty, so it fails every prefix test below.
        val path = uri.path.orEmpty()
        if (!path.startsWith("/i/") && !path.startsWith("/c/") && !path.startsWith("/l/")) {
          return false
        }
      }

      else -> return false
    }
    val link = uri.toString()
    // Until Dart has asked for pending links, they are queued here.
    if (ready) {
      channel.invokeMethod("opened", link)
    } else {
      pendingLinks.add(link)
    }
    return true
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "pending") {
      result.notImplemented()
      return
    }
    // Set before replying, so any link arriving afterwards goes straight to "opened".
    ready = true
    // Reply with a copy, then clear the queue.
    result.success(pendingLinks.toList())
    pendingLinks.clear()
  }
}
