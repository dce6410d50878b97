/*
 * Checks how the invite-links channel handles VIEW intents: a link in the launch intent is held
 * until Dart asks for "pending", a later link is sent to Dart as an "opened" call, and links of
 * other schemes, hosts or paths are sent nowhere.
 */
package app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Dart

@RunWith(RobolectricTestRunner::class)
class InviteLinksTest {
    private val lines = ArrayList<String>()
    private val dart = Dart { lines.add(it) }

    @Test
    fun launchLinkIsPendingAndLaterLinksAreSent() {
        dart.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://bandroom.example/i/abc")))
        assertEquals(listOf("https://bandroom.example/i/abc"), dart.call("cleverjazz/invite_links", "pending")!![1])
        dart.intent(Dart.intentOf(listOf(Intent.ACTION_VIEW, "belmedex://partner-login/x")))
        assertEquals("dart cleverjazz/invite_links opened \"belmedex://partner-login/x\"", lines.last())
        assertEquals(true, dart.call("cleverjazz/invite_links", "moveToBack")!![1])
    }

    @Test
    fun linksOfOtherSchemesHostsOrPathsAreNotClaimed() {
        dart.launch()
        // Fetching the pending link first mirrors the other test, so the cleared lines hold only
        // what the following intents cause.
        dart.call("cleverjazz/invite_links", "pending")
        lines.clear()
        // Wrong scheme, wrong host, an upper-case path segment, the app scheme with another host,
        // and a path with nothing after its segment.
        for (link in listOf("ftp://bandroom.example/i/a", "https://evil.example/i/a", "https://bandroom.example/I/a",
                "belmedex://settings/x", "https://bandroom.example/i")) {
            dart.intent(Dart.intentOf(listOf(Intent.ACTION_VIEW, link)))
        }
        assertTrue(lines.toString(), lines.none { it.startsWith("dart cleverjazz/invite_links") })
        // Expected to be claimed despite the http scheme, the upper-case www host and the other
        // path segment.
        dart.intent(Dart.intentOf(listOf(Intent.ACTION_VIEW, "http://WWW.bandroom.example/l/a")))
        assertEquals(1, lines.count { it.startsWith("dart cleverjazz/invite_links opened") })
    }
}
