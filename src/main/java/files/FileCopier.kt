/*
 * Streams one file's bytes into another, closing both streams even when copying fails.
 */
package files

import java.io.File

object FileCopier {
    /** Copies [source] over [target]. */
    fun copy(source: File, target: File) {
        source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
    }
}
