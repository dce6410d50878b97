package errors

import app.audio2.SheetImportException

/** The error that the sheet importer throws when a file cannot be read or written. */
fun readFailedError(message: String) = SheetImportException("read_failed", message)
