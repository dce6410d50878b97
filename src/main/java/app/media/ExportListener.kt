/*
 * Answers a Media3 export started by VideoExporter. Success clears activeTransformer, sets
 * exportDone and starts a TaskDispatcher for the output on a new thread. Failure clears
 * activeTransformer, deletes the partial output and passes the error message to errorCallback.
 */
package app.media

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import app.tasks.TaskDispatcher
import java.io.File

class ExportListener(
    private val outputFile: File,
    private val project: ExportFilm,
    private val errorCallback: ExportErrorCallback,
) : Transformer.Listener {

    override fun onCompleted(
        composition: Composition,
        exportResult: ExportResult,
    ) {
        VideoExporter.activeTransformer = null
        VideoExporter.exportDone = true
        Thread(TaskDispatcher(outputFile, project, errorCallback, 18))
            .start()
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException,
    ) {
        VideoExporter.activeTransformer = null
        outputFile.delete()
        // A null exception message is reported as export failed.
        errorCallback.invoke(exportException.message ?: "export failed")
    }
}
