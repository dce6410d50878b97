/*
 * Recognises invite links in view intents and passes them to Dart over the channel. Links are
 * queued until Dart's first pending call drains the queue and sets flushed; after that, each
 * accepted link is sent at once as an opened call. handleIntent returns true only when it claims
 * an intent, so the caller can offer declined intents to other handlers.
 */
package app.channels

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/// Forwards invite links to Dart over [channel].
///
/// A link may arrive before Dart has started listening. It is kept until Dart asks for
/// whatever arrived early.
class InviteLinkHandler(
    private val channel: MethodChannel,
    private val moveToBackCallback: () -> Boolean,
) : MethodChannel.MethodCallHandler {

    /// Links that arrived before Dart asked for them.
    private val pendingUrls = mutableListOf<String>()
    /**
     * Only ever set to true, by the pending call, so nothing is queued after Dart has asked once.
     */
    private var flushed = false

    /// Hosts and path prefixes of invite links that arrive as web links.
    private val linkHosts = setOf("bandroom.example", "www.bandroom.example")
    private val linkPaths = listOf("/i/", "/c/", "/l/")

    fun handleIntent(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val uri = intent.data ?: return false
        when (uri.scheme?.lowercase()) {
            "belmedex" -> {
                when (uri.host?.lowercase()) {
                    "invite", "partner-login" -> {}
                    else -> return false
                }
            }
            "https", "http" -> {
                when (uri.host?.lowercase()) {
                    null -> return false
                    in linkHosts -> {}
                    else -> return false
                }
                val path = uri.path
                // Scheme and host are lowercased before matching but the path is not, and each
                // prefix ends in a slash, so a bare /i or a path starting /I/ is refused.
                if (path == null || linkPaths.none { path.startsWith(it) }) return false
            }
            else -> return false
        }
        if (flushed) {
            channel.invokeMethod("opened", uri.toString())
        } else {
            pendingUrls.add(uri.toString())
        }
        return true
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pending" -> {
                flushed = true
                // The list is copied before it is cleared, so Dart keeps the queued links and a
                // second pending call gets an empty list.
                result.success(pendingUrls.toList())
                pendingUrls.clear()
            }
            "moveToBack" -> result.success(moveToBackCallback.invoke())
            else -> result.notImplemented()
        }
    }
}
