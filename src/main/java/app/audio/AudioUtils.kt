/*
 * Gathers standalone helpers: checks that throw formatted argument, state, index and null errors;
 * a timed wait on a future that rewraps its failures; a date-text parser driven by a token
 * scanner; step alignment; file reading; an in-place byte cipher; list and future builders; and a
 * small key-to-value record store kept in encrypted preferences. Shared state is limited to the
 * record store, guarded by its object lock, and the cache of checked exception classes that
 * awaitFuture fills. parseDateToMillis splits its input with indexOfToken, and the position checks
 * build their messages through formatPositionMessage.
 */
package app.audio

import collect.CollectChecks
import collect.EffectFactory
import dates.DatePatterns
import dates.TimeZones
import errors.ErrorWrapper
import exceptions.RuntimeWrapper
import functions.Transform
import futures.CheckedExceptionFactory
import futures.DeferrableSurface
import futures.DirectExecutor
import futures.ExceptionClassCache
import futures.ListBuilder
import futures.ListenerExecutor
import futures.ListenerFuture
import futures.SettableFailure
import prefs.PrefStore
import text.StringConcat
import com.google.android.gms.internal.play_billing.v0_2
import androidx.media3.common.VideoFrameProcessingException
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.text.TextUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.ByteOrder
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.reflect.KClass

/**
 * Scans [start, end) and classifies each char as a token char (digits, ASCII letters, colon,
 * control chars other than tab, and anything from DEL up) or a delimiter. With findFirstInvalid
 * false it returns the first token char, and with true the first delimiter. If there is none it
 * returns end. For "12 Jan", scanning from 0 with false gives 0, and from 1 with true gives 2.
 */
fun indexOfToken(start: Int, end: Int, input: String, findFirstInvalid: Boolean): Int {
        for (i in start until end) {
            val c = input[i]
            val isValidTime = (c < ' ' && c != '\t') || c >= '\u007f' || c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c == ':'

            if (isValidTime == !findFirstInvalid) return i
        }
        return end
    }

    @Throws(VideoFrameProcessingException::class)
    fun awaitFuture(future: Future<*>): Any? {
        // The class is checked once and then remembered through a weak reference, so later calls
        // skip the reflection-based constructor probe.
        val validClasses = ExceptionClassCache.validClasses
        if (validClasses.none { VideoFrameProcessingException::class.java == (it as WeakReference<*>).get() }) {
            checkArgument(
                "Futures.getChecked exception type (%s) must not be a RuntimeException",
                !RuntimeException::class.java.isAssignableFrom(VideoFrameProcessingException::class.java),
                VideoFrameProcessingException::class.java,
            )
            var hasValidConstructor = true
            try {
                // Probes whether the factory can build the wrapper exception; any throwable here
                // marks the type as unusable.
                CheckedExceptionFactory.newWithCause(Exception())
            } catch (e: Throwable) {
                hasValidConstructor = false
            }
            checkArgument(
                "Futures.getChecked exception type (%s) must be an accessible class with an accessible constructor whose parameters (if any) must be of type String and/or Throwable",
                hasValidConstructor,
                VideoFrameProcessingException::class.java,
            )
            // Keeps the cache of validated classes from growing without bound
            if (validClasses.size > 1000) {
                validClasses.clear()
            }
            validClasses.add(WeakReference(VideoFrameProcessingException::class.java))
        }
        try {
            return future.get(500000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before rethrowing, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt()
            throw CheckedExceptionFactory.newWithCause(e)
        } catch (e: TimeoutException) {
            throw CheckedExceptionFactory.newWithCause(e)
        } catch (e: ExecutionException) {
            // An Error cause becomes ErrorWrapper and a RuntimeException cause becomes
            // RuntimeWrapper; any other cause goes into the checked exception type.
            val cause = e.cause
            if (cause is Error) {
                throw ErrorWrapper(cause)
            } else if (cause is RuntimeException) {
                throw RuntimeWrapper(cause)
            }
            throw CheckedExceptionFactory.newWithCause(cause)
        }
    }

/**
 * For a positive step it returns the largest value at or below max that is congruent to value
 * modulo step, and max itself when value >= max. Example: value 3, max 10, step 4 gives vm 2, vl
 * 3, (2-3) mod 4 = 3, result 7. For a negative step it returns the smallest value at or above max
 * congruent to value modulo -step. Example: value 10, max 3, step -4 gives 3 + 3 = 6.
 */
fun floorToStep(value: Int, max: Int, step: Int): Int {
        if (step > 0) {
            if (value >= max) return max
            val vm = max.mod(step)
            val vl = value.mod(step)
            val modVal = (vm - vl).mod(step)
            return max - modVal
        } else if (step < 0) {
            if (value <= max) return max
            val vm = value.mod(-step)
            val mm = max.mod(-step)
            val modMax = (vm - mm).mod(-step)
            return max + modMax
        }
        throw IllegalArgumentException("Step is zero.")
    }

/**
 * Returns a future that is already completed with the given exception.
 */
fun failedFuture(e: Exception): SettableFailure =
    SettableFailure().apply {
        setException(e)
    }

inline fun <T> lazyValue(noinline initializer: () -> T): Lazy<T> =
    lazy(initializer)

/**
 * Walks the input token by token and takes the first token that fits each pattern, tried in a
 * fixed order: time, then day of month, then month name, then year. A field that is already set is
 * not overwritten, so a later token can only fill the fields still at -1.
 */
fun parseDateToMillis(end: Int, input: String): Long {
        var pos = indexOfToken(0, end, input, false)
        val matcher = DatePatterns.TIME_PATTERN.matcher(input)
        var year = -1
        var month = -1
        var dayOfMonth = -1
        var hour = -1
        var minute = -1
        var second = -1

        while (pos < end) {
            val valueEnd: Int = indexOfToken(pos + 1, end, input, true)
            matcher.region(pos, valueEnd)

            if (hour == -1 && matcher.usePattern(DatePatterns.TIME_PATTERN).matches()) {
                hour = matcher.group(1).toInt()
                minute = matcher.group(2).toInt()
                second = matcher.group(3).toInt()
            } else if (dayOfMonth == -1 && matcher.usePattern(DatePatterns.DAY_OF_MONTH_PATTERN).matches()) {
                dayOfMonth = matcher.group(1).toInt()
            } else if (month == -1 && matcher.usePattern(DatePatterns.MONTH_PATTERN).matches()) {
                val monthStr = matcher.group(1).lowercase(Locale.US)
                // The month number follows from where its name sits in the pattern text
                month = DatePatterns.MONTH_PATTERN.pattern().indexOf(monthStr) / 4
            } else if (year == -1 && matcher.usePattern(DatePatterns.YEAR_PATTERN).matches()) {
                year = matcher.group(1).toInt()
            }

            pos = indexOfToken(valueEnd + 1, end, input, false)
        }

        // Two-digit years pivot at 70: "94" becomes 1994, and "05" becomes 2005.
        if (70 <= year && year < 100) year += 1900
        if (year in 0..69) year += 2000

        // Any field left at -1, or out of range, fails here with IllegalArgumentException.
        require(year >= 1601)
        require(month != -1)
        require(dayOfMonth in 1..31)
        require(hour in 0..23)
        require(minute in 0..59)
        require(second in 0..59)

        val calendar = GregorianCalendar(TimeZones.DEFAULT)
        // A non-lenient calendar rejects impossible dates such as 30 February when timeInMillis is
        // computed, instead of rolling them into the next month.
        calendar.isLenient = false
        calendar.set(Calendar.YEAR, year)
        // Calendar months are zero-based, while the parsed month is one-based.
        calendar.set(Calendar.MONTH, month - 1)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

/**
 * Registers the returned future as a listener on input and returns it at once; the transform runs
 * when input notifies. The direct executor is passed as is, and any other executor is wrapped
 * together with the future.
 */
fun addCallback(
        input: DeferrableSurface,
        transform: Transform,
        executor: Executor,
    ): ListenerFuture {
        val future = ListenerFuture(input, transform)
        input.addListener(
            future,
            if (executor == DirectExecutor.INSTANCE) executor else ListenerExecutor(executor, future),
        )
        return future
    }

/**
 * Checks only the first count slots, so count must not exceed elements.size. The exception message
 * carries the index of the first null.
 */
fun checkNoNullElements(count: Int, elements: Array<out Any?>) {
        for (i in 0 until count) {
            if (elements[i] == null) throw NullPointerException(StringConcat.appendInt(i, "at index "))
        }
    }

/**
 * Returns null only when the file does not exist. readLine strips line terminators, so lines are
 * joined with no separator: "a\nb" is returned as "ab".
 */
fun readFileContent(directory: String, fileName: String): String? {
        val builder = StringBuilder()
        var reader: BufferedReader? = null
        try {
            val file = File(directory, fileName)
            if (!file.exists()) {
                return null
            }
            reader = BufferedReader(InputStreamReader(FileInputStream(file), "UTF-8"))
            while (true) {
                val line = reader.readLine() ?: break
                builder.append(line)
            }
        } catch (e: IOException) {
            // Whatever was read before the error is returned
        } finally {
            try {
                reader?.close()
            } catch (e: Throwable) {
                // Closing errors are ignored
            }
        }
        return builder.toString()
    }

/**
 * Every method locks the same object, so the read-modify-write sequences in remove and append
 * cannot interleave. Their nested calls re-enter the lock they already hold.
 */
object RecordPref {

    private const val KEY_RECORD = "alipay_cashier_statistic_record"
    private const val KEY_PREF = "RecordPref"
    private const val MAX_SIZE = 20

    @Synchronized
    fun readStatRecord(context: Context): EventBuffer {
        return try {
            val read = PrefStore.readEncryptedPref(context, null, KEY_RECORD, null)
            if (TextUtils.isEmpty(read)) EventBuffer(0) else EventBuffer(read)
        } catch (t: Throwable) {
            v0_2.d(t)
            EventBuffer(0)
        }
    }

    @Synchronized
    fun saveStatRecord(context: Context, buffer: EventBuffer) {
        try {
            val s = buffer.serialize()
            PrefStore.writeEncryptedPref(context, null, KEY_RECORD, s)
        } catch (e: Throwable) {
            v0_2.d(e)
        }
    }

    @Synchronized
    fun removeStatRecords(context: Context?, s: String?) {
        v0_2.c(KEY_PREF, "stat remove $s")
        if (context == null || TextUtils.isEmpty(s)) {
            return
        }
        val entry = readStatRecord(context)
        if (entry.entries.isEmpty()) {
            return
        }
        try {
            // Matching keys are collected first and removed afterwards, because removing from the
            // map while iterating its entries would break the iteration.
            val arrayList = ArrayList<String>()
            for (entry2 in entry.entries.entries) {
                if (s == entry2.value) {
                    arrayList.add(entry2.key)
                }
            }
            for (next in arrayList) {
                entry.entries.remove(next)
            }

            saveStatRecord(context, entry)
        } catch (t: Throwable) {
            v0_2.d(t)

            // If filtering or saving fails, the store is overwritten with an empty buffer,
            // discarding all records.
            saveStatRecord(context, EventBuffer(0))
        }
    }

    @Synchronized
    fun appendStatRecord(context: Context?, s: String?, s2: String?) {
        v0_2.c(KEY_PREF, "stat append " + s2 + " , " + s)
        if (context == null || TextUtils.isEmpty(s)) {
            return
        }
        // s2 is the key and s is the value; an empty key is replaced by a random UUID, so each
        // such append adds a new record.
        var s3 = s2
        if (TextUtils.isEmpty(s3)) {
            s3 = UUID.randomUUID().toString()
        }
        val entryBuffer = readStatRecord(context)
        // The map is cleared only once it holds more than MAX_SIZE entries, so it can reach
        // MAX_SIZE + 1 before the next append empties it.
        if (entryBuffer.entries.size > MAX_SIZE) {
            entryBuffer.entries.clear()
        }
        entryBuffer.entries[s3!!] = s!!
        saveStatRecord(context, entryBuffer)
    }
}

/**
 * Builds a 256-entry permutation from the key, then XORs each byte with a keystream drawn from
 * that permutation. The input array is overwritten and returned, and the state starts fresh on
 * each call. Applying the function twice to the same bytes therefore restores them.
 */
fun xorStreamCipher(bytes: ByteArray): ByteArray? {
        val key = "RC4_KEY_PLACEHOLDER"
        val S = IntArray(256) { it }
        var j = 0
        var keyIndex = 0
        for (i in 0..255) {
            try {
                j = (key[keyIndex].code + S[i] + j) % 256
            } catch (e: Exception) { return null }
            val tmp = S[i]; S[i] = S[j]; S[j] = tmp
            keyIndex = (keyIndex + 1) % key.length
        }
        var i = 0; var j2 = 0
        for (k in bytes.indices) {
            i = (i + 1) % 256
            j2 = (j2 + S[i]) % 256
            val tmp = S[i]; S[i] = S[j2]; S[j2] = tmp
            bytes[k] = (bytes[k].toInt() xor S[(S[i] + S[j2]) % 256]).toByte()
        }
        return bytes
    }

fun createFromList(arrayList: ArrayList<*>): ListBuilder {
        val copy = EffectFactory.copyOf(arrayList)
        val builder = ListBuilder(copy, true, true)
        val items: MutableList<Any?>
        // The shared empty list is never modified, because the fill loop below runs zero times for
        // an empty copy.
        if (copy.isEmpty()) {
            items = Collections.EMPTY_LIST
        } else {
            val size = copy.size
            CollectChecks.checkNonnegative(size, "initialArraySize")
            items = ArrayList(size)
        }
        // The item list gets one null placeholder per copied element, and it must be assigned
        // before finish() is called.
        for (i in 0 until copy.size) {
            items.add(null)
        }
        builder.items = items
        builder.finish()
        return builder
    }

/**
 * Picks the message from the first case that applies: a negative index, then a negative size
 * (which throws instead of returning), and otherwise an index past size.
 */
fun formatPositionMessage(index: Int, size: Int, positionMessage: String): String {
        if (index < 0) {
            return Logger2.format("%s (%s) must not be negative", positionMessage, index)
        } else if (size < 0) {
            throw IllegalArgumentException(StringConcat.appendInt(size, "negative size: "))
        } else {
            return Logger2.format("%s (%s) must not be greater than size (%s)", positionMessage, index, size)
        }
    }

/**
 * A null value is never an instance, so null always throws.
 */
fun castOrThrow(c: KClass<*>, o: Any?) {
        if (!c.isInstance(o)) throw ClassCastException("Value cannot be cast to ${c.qualifiedName}")
    }

fun checkArgumentRange(i1: Int, i2: Int, unsafeFormat: String, z: Boolean) {
        if (!z) {
            throw IllegalArgumentException(Logger2.format(unsafeFormat, i1, i2))
        }
    }

fun checkArgumentIndex(index: Int, message: String, isLessThanSize: Boolean) {
        if (!isLessThanSize) {
            throw IllegalArgumentException(Logger2.format(message, index))
        }
    }

fun checkArgument(label: String, condition: Boolean, arg: Any?) {
        if (!condition) {
            throw IllegalArgumentException(Logger2.format(label, arg))
        }
    }

fun requireTrue(condition: Boolean) {
        if (!condition) {
            throw IllegalArgumentException()
        }
    }

/**
 * The message is converted to text only on failure; a null message becomes the text "null".
 */
fun Boolean.requireTrueOr(lazyMessage: Any?) {
        if (!this) {
            throw IllegalArgumentException(lazyMessage.toString())
        }
    }

fun checkArgumentLong(z: Boolean, format: String, i1: Long) {
        if (!z) {
            throw IllegalArgumentException(Logger2.format(format, i1))
        }
    }

fun checkArgumentTwoLongs(z: Boolean, format: String, i1: Long, i2: Long) {
        if (!z) {
            throw IllegalArgumentException(Logger2.format(format, i1, i2))
        }
    }

fun checkArgumentTwoObjects(z: Boolean, format: String, objA: Any?, objB: Any?) {
        if (!z) {
            throw IllegalArgumentException(Logger2.format(format, objA, objB))
        }
    }

/**
 * Requires 0 <= index < size, so for size 3 index 3 fails, while checkPositionIndex would accept
 * it.
 */
fun checkElementIndex(index: Int, size: Int) {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException(
                when {
                    index < 0 -> Logger2.format("%s (%s) must not be negative", "index", index)
                    size < 0 -> throw IllegalArgumentException(StringConcat.appendInt(size, "negative size: "))
                    else -> Logger2.format("%s (%s) must be less than size (%s)", "index", index, size)
                },
            )
        }
    }

fun Any?.requireNonNull() {
        if (this == null) throw NullPointerException()
    }

fun checkNotNullWithMessage(arg: Any?, message: Any?) {
        if (arg == null) throw NullPointerException(message.toString())
    }

/**
 * A position may equal size, which marks the slot just past the last element.
 */
fun checkPositionIndex(index: Int, size: Int) {
        if (index < 0 || index > size) throw IndexOutOfBoundsException(formatPositionMessage(index, size, "index"))
    }

/**
 * Checks start first, then end, then their order. An empty range with start == end passes.
 * Example: start 2, end 1, size 5 reports that end is less than start.
 */
fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        val badIndex = when {
            start < 0 || start > size -> formatPositionMessage(start, size, "start index")
            end < 0 || end > size -> formatPositionMessage(end, size, "end index")
            end >= start -> return
            else -> Logger2.format("end index (%s) must not be less than start index (%s)", end, start)
        }
        throw IndexOutOfBoundsException(badIndex)
    }

fun checkStateWithIndex(index: Int, unsafeFormat: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(Logger2.format(unsafeFormat, index))
    }

fun checkStateWithMessage(format: String, z: Boolean, obj: Any?) {
        if (!z) {
            throw IllegalStateException(Logger2.format(format, obj))
        }
    }

fun checkState(z: Boolean) {
        if (!z) throw IllegalStateException()
    }

fun Boolean.checkStateWithObject(errorMessage: Any?) {
        if (!this) throw IllegalStateException(errorMessage.toString())
    }
