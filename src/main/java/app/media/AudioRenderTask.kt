package app.media

import app.audio.renderMixToFile
import io.flutter.plugin.common.MethodChannel
import mixer.AudioSource

/**
 * Mixes [sources] into the AAC file [outPath], [duration] seconds long (0 for the longest
 * source), loudness-normalized when [enhance], and answers outPath through the plugin.
 */
class AudioRenderTask(
    val sources: List<AudioSource>,
    val outPath: String,
    val duration: Double,
    val enhance: Boolean,
    val plugin: TakeVideoPlugin,
    val result: MethodChannel.Result,
) : Runnable {
    override fun run() {
        if (sources.isEmpty()) {
            plugin.mainHandler.post { result.error("INVALID_ARGS", "renderAudio needs sources", null) }
            return
        }
        try {
            renderMixToFile(ArrayList(sources), outPath, duration, enhance)
            plugin.replyOnMainThread(result, outPath)
        } catch (e: Throwable) {
            val text = e.message ?: e.javaClass.simpleName
            plugin.mainHandler.post { result.error("RENDER_FAILED", text, null) }
        }
    }
}
