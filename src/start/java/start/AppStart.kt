package start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays Dart's part from the script named
 * by the system property `script`, one command a line (`#` starts a comment). See the README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val path = System.getProperty("script")
        require(!path.isNullOrBlank() && !path.startsWith("\${")) { "Name the script with -Dscript=FILE." }
        val lines = File(path).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        val dart = Dart()
        for (line in lines) {
            System.out.flush()
            if (!dart.run(line)) println("unknown $line")
        }
        if (!dart.launched) dart.launch()
        dart.finish()
        System.out.flush()
    }
}
