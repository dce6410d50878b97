package channels

import io.flutter.plugin.common.MethodChannel
import java.io.File

/** Answers a decoded stem: its path, which `open` takes, its size in bytes and whether the source had audio. */
class FileReply(
    val result: MethodChannel.Result,
    val file: File,
    val size: Long,
    val hasAudio: Boolean,
) : Runnable {
    override fun run() = result.success(
        hashMapOf("path" to file.absolutePath, "size" to size, "hasAudio" to hasAudio)
    )
}
