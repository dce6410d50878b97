package errors

import app.audio2.AudioException2

/** The error that the sheet importer throws when a file cannot be read or written. */
fun readFailedError(message: String) = AudioException2("read_failed", message)
