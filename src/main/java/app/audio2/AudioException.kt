/*
 * An exception that pairs a string error code with the message it reports.
 */
package app.audio2

class AudioException : Exception {
	val errorCode: String
	val detailMessage: String
	
	constructor(errorCode: String, message: String) : super(message) {
		this.errorCode = errorCode
		this.detailMessage = message
	}
	
	override val message: String
		get() = detailMessage
}
