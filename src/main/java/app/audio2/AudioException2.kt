package app.audio2

/**
 * Carries an error code, which may be null, with its message.
 */
class AudioException2(
  val code: String?,
  override val message: String,
) : Exception(message)
