/*
 * Holds an optional error code together with a message.
 */
package app.audio2

class SheetImportException(
  val code: String?,
  override val message: String,
) : Exception(message)
