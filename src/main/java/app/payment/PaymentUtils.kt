/*
 * Static helpers for a payment flow: preference values encrypted with a key derived from the
 * package name, trade-token extraction from a result string, Parcel writing and reading with a
 * null marker, header name and value checks, byte escaping, NaN-checked rounding and an already
 * failed TaskSource. saveTradeToken runs extractTradeToken and then writeEncryptedPref, which
 * encrypts with getEncryptionKey, Base64-encodes and stores under the same preference key;
 * readEncryptedPref reverses that order. Once computed, the key is cached in encryptionKey, and
 * both preference methods are synchronized on the object.
 */
package app.payment

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import android.text.TextUtils
import app.audio.EventBuffer
import app.audio.EventLogger
import app.codec.Base64Codec
import app.logging.LogContext
import app.tasks.TaskSource
import app.time.TimeUnitSpec
import app.util.StringChecks
import com.google.android.gms.internal.play_billing.v0_2
import com.google.android.play.core.review.ReviewException
import com.google.crypto.tink.shaded.protobuf.ByteString
import java.util.Collections

object PaymentUtils {
    /**
     * Cached key: getEncryptionKey recomputes it only while it is null or empty, so any value
     * assigned here overrides the derived one.
     */
    @JvmField
    var encryptionKey: String? = null

    @JvmField
    var loggingEnabled = false

    @JvmField
    var traceEnabled = false

    @JvmStatic
    fun getEncryptionKey(context: Context): String? {
        // The key always has 24 chars; e.g. package "com.a.b" (7 chars) gets 17 zeros appended,
        // and longer names are cut to their first 24 chars.
        var string: String?
        if (TextUtils.isEmpty(encryptionKey)) {
            try {
                string = context.applicationContext.packageName
            } catch (th: Throwable) {
                v0_2.d(th)
                string = ""
            }
            // the package name padded with zeros and cut to 24 chars
            encryptionKey = (string + "0000000000000000000000000000").substring(
                0,
                24
            )
        }
        return encryptionKey
    }

    @JvmStatic
    @kotlin.Synchronized
    fun readEncryptedPref(
        context: Context,
        contextJson: LogContext?,
        key: String,
        defaultValue: String?
    ): String? {
        // Returns null when nothing is stored or when decoding or decryption fails; those failures
        // are swallowed and show up only through the logEvent below, which records the key and the
        // stored text.
        var decrypted: String? = null
        try {
            val stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue)
            if (!TextUtils.isEmpty(stored)) {
                val encryptionKey = getEncryptionKey(context)
                try {
                    decrypted = String(
                        EventLogger.decrypt(
                            encryptionKey,
                            key,
                            Base64Codec.decode(stored!!)
                        )
                    )
                } catch (ignored: Exception) {
                }
            }
            // Fires only when something was stored but nothing usable came out, i.e. decryption
            // failed or produced an empty string.
            if (!TextUtils.isEmpty(stored) && TextUtils.isEmpty(decrypted)) {
                EventLogger.logEvent(
                    contextJson,
                    "cp",
                    "TriDesEncryptError",
                    key + "," + stored
                )
            }
        } catch (th: Exception) {
            // Errors reading preferences go to v0_2.d, and null is returned.
            v0_2.d(th)
        }
        return decrypted
    }

    /**
     * Splits on ';', takes parts shaped result={...}, splits their body on '&' and returns a
     * trade_token field without its quotes; e.g. a;result={x=1&trade_token="ab"} gives ab. A later
     * matching part overwrites an earlier token.
     */
    @JvmStatic
    fun extractTradeToken(res: String?): String? {
        if (TextUtils.isEmpty(res)) {
            return null
        }
        val parts = res!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var token: String? = null
        var i = 0
        while (i < parts.size) {
            if (parts[i].startsWith("result={") && parts[i].endsWith("}")) {
                val part = parts[i]
                val fields = part.substring("result={".length, part.length - 1)
                    .split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var j = 0
                while (true) {
                    if (j < fields.size) {
                        // The quoted form is tested first; an unquoted value is taken verbatim, so
                        // trade_token="ab (no closing quote) yields "ab with its opening quote.
                        if (fields[j].startsWith("trade_token=\"") && fields[j].endsWith("\"")) {
                            val field = fields[j]
                            token = field.substring("trade_token=\"".length, field.length - 1)
                            break
                        } else if (fields[j].startsWith("trade_token=")) {
                            token = fields[j].substring("trade_token=".length)
                            break
                        } else {
                            j++
                        }
                    } else {
                        break
                    }
                }
            }
            i++
        }
        return token
    }

    @JvmStatic
    fun saveTradeToken(bizContext: LogContext?, context: Context, msg: String?) {
        // When no token is found nothing is written, so a token saved earlier under
        // pref_trade_token is kept.
        try {
            val token = extractTradeToken(msg)
            v0_2.c("mspl", "trade token: " + if (TextUtils.isEmpty(token)) token else "***")
            if (TextUtils.isEmpty(token)) {
                return
            }
            writeEncryptedPref(
                context,
                bizContext,
                "pref_trade_token",
                token!!
            )
        } catch (th: Throwable) {
            // Errors are logged as SaveTradeTokenError and not rethrown.
            EventLogger.logError(bizContext, "biz", "SaveTradeTokenError", th)
            v0_2.d(th)
        }
    }

    @JvmStatic
    fun readParcelable(
        dest: Parcel,
        creator: Parcelable.Creator<*>
    ): Any? {
        // Reads the marker from writeParcelable: 0 means null, and any other value means an object
        // follows for creator to read.
        return if (dest.readInt() != 0) {
            creator.createFromParcel(dest)
        } else {
            null
        }
    }

    @JvmStatic
    fun writeParcelableList(
        dest: Parcel,
        list: List<Parcelable?>?
    ) {
        // Writes -1 for a null list, otherwise the size followed by each element with its own 1/0
        // marker.
        if (list == null) {
            dest.writeInt(-1)
            return
        }
        dest.writeInt(list.size)
        for (parcelable in list) {
            writeParcelable(dest, parcelable, 0)
        }
    }

    @JvmStatic
    @kotlin.Synchronized
    fun writeEncryptedPref(
        context: Context,
        contextJson: LogContext?,
        key: String,
        value: String?
    ) {
        try {
            val encryptionKey = getEncryptionKey(context)
            // A null value makes the !! throw inside the inner try, so encrypted stays null, and
            // putString with null removes the key.
            var encrypted: String? = null
            try {
                encrypted = Base64Codec.encode(
                    EventLogger.encrypt(
                        encryptionKey,
                        key,
                        value!!.toByteArray()
                    )
                )
            } catch (ignored: Exception) {
            }
            // Logged only when a non-empty value failed to encrypt; the old stored value is still
            // removed below.
            if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(encrypted)) {
                EventLogger.logEvent(
                    contextJson,
                    "cp",
                    "TriDesDecryptError",
                    key
                )
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, encrypted).apply()
        } catch (th: Throwable) {
            v0_2.d(th)
        }
    }

    @JvmStatic
    fun addHeader(
        buffer: EventBuffer,
        name: String?,
        value: String
    ) {
        // namesAndValues must be an ArrayList or the cast throws; each header adds two entries, so
        // names sit at even indices and values at odd ones.
        val list = buffer.namesAndValues as ArrayList<String?>
        list.add(name)
        list.add(value.trim())
    }

    @JvmStatic
    fun convertTimeUnit(duration: Long, sourceUnit: TimeUnitSpec, targetUnit: TimeUnitSpec): Long {
        // Example: 1500 milliseconds to seconds gives 1, since TimeUnit.convert truncates.
        return targetUnit.timeUnit.convert(duration, sourceUnit.timeUnit)
    }

    @JvmStatic
    fun escapeBytes(input: ByteString): String {
        val builder = StringBuilder(input.size())
        var i = 0
        while (i < input.size()) {
            // byteAt gives a signed byte, so bytes 0x80 to 0xff arrive negative and take the octal
            // branch.
            val b = input.byteAt(i).toInt()
            when (b) {
                7 -> builder.append("\\a")
                8 -> builder.append("\\b")
                9 -> builder.append("\\t")
                10 -> builder.append("\\n")
                11 -> builder.append("\\v")
                12 -> builder.append("\\f")
                13 -> builder.append("\\r")
                34 -> builder.append("\\\"")
                39 -> builder.append("\\'")
                92 -> builder.append("\\\\")
                else -> if (b >= 32 && b <= 126) {
                    builder.append(b.toChar())
                } else {
                    // non-printable bytes as a three-digit octal escape
                    builder.append('\\')
                    // Example: byte 0x01 becomes \001, and 0xff, seen here as -1, still yields
                    // \377 because each group is masked.
                    builder.append(((b ushr 6 and 3) + 48).toChar())
                    builder.append(((b ushr 3 and 7) + 48).toChar())
                    builder.append(((b and 7) + 48).toChar())
                }
            }
            i++
        }
        return builder.toString()
    }

    @JvmStatic
    fun taskFromException(exception: ReviewException): TaskSource {
        val source = TaskSource()
        // Completion and the exception are set under source.lock, and listeners are flushed only
        // after the lock is released.
        synchronized(source.lock) {
            source.checkNotComplete()
            source.complete = true
            source.exception = exception
        }
        source.listeners.flush(source)
        return source
    }

    @JvmStatic
    fun validateHeaderName(name: String) {
        if (name.length <= 0) {
            throw IllegalArgumentException("name is empty")
        } else {
            var i = 0
            while (i < name.length) {
                val c: Char = name[i]
                // Only '!' (0x21) through '~' (0x7e) pass, so space, tab, control chars and
                // non-ASCII are rejected; e.g. a space at index 3 reports "0x20 at 3".
                if ('!' > c || c >= '\u007f') {
                    var str = Integer.toHexString(c.code)
                    // Pads to two hex digits, e.g. a char with code 9 prints as 09; codes above
                    // 0xff print with more digits.
                    if (str.length < 2) {
                        str = "0$str"
                    }
                    throw IllegalArgumentException("Unexpected char 0x$str at $i in header name: $name")
                }
                ++i
            }

        }
    }

    @JvmStatic
    fun validateHeaderValue(value: String, headerName: String?) {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // Unlike names, values may contain space and tab, and an empty value passes; the value
            // is left out of the message when StringChecks.isSensitive holds for headerName.
            if (c != '\t' && (' ' > c || c >= '\u007f')) {
                var str = Integer.toHexString(c.code)
                if (str.length < 2) {
                    str = "0$str"
                }
                throw IllegalArgumentException(
                    "Unexpected char 0x$str at $i in $headerName value" + (if (StringChecks.isSensitive(
                            headerName
                        )
                    ) "" else ": $value")
                )
            }
            ++i
        }

    }

    @JvmStatic
    fun toSingletonList(obj: Any?): List<Any?> {
        // The returned list is immutable and may hold a single null.
        val singletonList = Collections.singletonList(obj)
        return singletonList
    }

    @JvmStatic
    fun roundToInt(x: Double): Int {
        // NaN throws, values outside the Int range clamp to its bounds, and the rest round half up
        // via Math.round, e.g. 2.5 gives 3 and -2.5 gives -2.
        if (x.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        } else if (x > Int.MAX_VALUE) {
            return Int.MAX_VALUE
        } else {
            if (x < Int.MIN_VALUE) {
                return Int.MIN_VALUE
            } else {
                return Math.round(x).toInt()
            }
        }
    }

    @JvmStatic
    fun roundFloatToInt(f: Float): Int {
        // Math.round on a Float already saturates at the Int bounds, so only NaN needs rejecting.
        if (f.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        } else {
            return Math.round(f)
        }
    }

    @JvmStatic
    fun roundToLong(x: Double): Long {
        // Math.round on a Double saturates at the Long bounds; only NaN is rejected.
        if (x.isNaN()) {
            throw IllegalArgumentException("Cannot round NaN value.")
        } else {
            return Math.round(x)
        }
    }

    @JvmStatic
    fun writeParcelable(dest: Parcel, parcelable: Parcelable?, flags: Int) {
        // Writes the 1/0 marker that readParcelable checks before the object's own fields.
        if (parcelable != null) {
            dest.writeInt(1)
            parcelable.writeToParcel(dest, flags)
        } else {
            dest.writeInt(0)
        }

    }
}
