/*
 * Pairs an abstract SQL query wrapper with a companion object of static helpers. The class
 * forwards value binding to a delegate binder and reads its sql, arguments and noResult settings
 * through getValue, which subclasses supply. The companion's protocol-buffer wire-format readers
 * share one context object: varint readers leave their result in ctx.a or ctx.b and return the
 * next offset, message readers leave the parsed value in ctx.c, and ctx.d counts nesting depth,
 * capped below 100. It also holds password-based AES helpers with hex output, bounds checks, and
 * small numeric and display conversions.
 */
package app.audio

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import app.db.SqlBinder
import app.db.SqlQuery
import app.mathutil.MathUtils
import com.google.android.gms.internal.play_billing.C0_2
import com.google.android.gms.internal.play_billing.F0_2
import com.google.android.gms.internal.play_billing.O0_2
import com.google.android.gms.internal.play_billing.U0_2
import com.google.android.gms.internal.play_billing.Y0_2
import com.google.android.gms.internal.play_billing.l0_2
import com.google.android.gms.internal.play_billing.p0
import com.google.android.gms.internal.play_billing.y0_2
import com.google.android.gms.internal.play_billing.z0_2
import java.io.Closeable
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply the delegate, the command and the getValue lookup; this class only forwards
 * binding calls and formats the values it reads back.
 */
abstract class BaseQuery : SqlBinder {

    /**
     * Every bindValue and bindNamed call is forwarded here unchanged, so the delegate holds the
     * actual bound state.
     */
    abstract val delegate: SqlBinder

    /**
     * Printed as the first part of toString.
     */
    abstract val command: String

    /**
     * Looked up with the keys "sql", "arguments" and "noResult"; a missing key is expected to give
     * null, which the callers below accept.
     */
    abstract fun getValue(key: String): Any?

    abstract fun requiresResult(): Boolean

    /**
     * Fixed at 8 and not open, so toString always takes its first branch.
     */
    val type: Int = 8

    /**
     * True only when the stored value equals Boolean true; null, false or any other value gives
     * false.
     */
    val isNoResult: Boolean
        get() = getValue("noResult") == true

    override fun bindValue(value: Serializable) = delegate.bindValue(value)

    override fun bindNamed(key: String, map: HashMap<String, Any?>) = delegate.bindNamed(key, map)

    /**
     * Gives the command, the SQL text and the argument list separated by spaces, and prints "null"
     * for a missing sql or arguments value.
     */
    override fun toString(): String = when (type) {
        8 -> "$command ${getValue("sql") as String?} ${getValue("arguments") as List<*>?}"
        else -> super.toString()
    }

    /**
     * The "sql" value must be a String or null, otherwise the cast throws ClassCastException. The
     * list cast is unchecked, so non-String elements only fail later, when an element is read as a
     * String.
     */
    @Suppress("UNCHECKED_CAST")
    fun toSqlQuery() = SqlQuery(
        getValue("sql") as String?,
        getValue("arguments") as List<String?>?
    )

    companion object {
        // Reads a length-delimited field at offset: a varint length, then that many bytes. The
        // value goes into ctx.c and the offset just past the data is returned. For example, a
        // length byte 0x03 followed by three bytes returns offset + 4.
        fun readBytes(bytes: ByteArray, offset: Int, ctx: l0_2): Int {
            val dataStart = readVarint32(bytes, offset, ctx)
            val length = ctx.a
            // A length whose varint has the top bit set decodes to a negative Int.
            if (length < 0) {
                throw F0_2("CodedInputStream encountered an embedded string or message which claimed to have negative size.")
            }
            // Compared against what is left after the length prefix, so the slice given to p0.g
            // never runs past the array.
            if (length > bytes.size - dataStart) {
                throw F0_2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.")
            } else if (length == 0) {
                ctx.c = p0.c
                return dataStart
            } else {
                val dataEnd = dataStart + length
                ctx.c = p0.g(bytes, dataStart, length)
                return dataEnd
            }
        }

        // Little-endian: bytes 0x01 0x02 0x03 0x04 give 0x04030201. Needs four readable bytes from
        // offset, otherwise the array access throws.
        fun readFixed32(bytes: ByteArray, offset: Int): Int {
            val b0 = bytes[offset].toInt() and 255
            val b1 = (bytes[offset + 1].toInt() and 255) shl 8
            val b2 = (bytes[offset + 2].toInt() and 255) shl 16
            return b1 or b0 or b2 or (bytes[offset + 3].toInt() and 255).shl(0x18)
        }

        // Accepts 0 <= index < size. For example, checkIndex(3, 3) throws
        // IndexOutOfBoundsException with "index (3) must be less than size (3)", and a
        // non-negative index with a negative size throws IllegalArgumentException instead.
        fun checkIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                val s: String = if (index < 0) {
                    AudioError.format("%s (%s) must not be negative", "index", index)
                } else if (size < 0) {
                    // The capacity 15 is the length of "negative size: ", plus the digits of the
                    // size.
                    val sb = StringBuilder(15 + size.toString().length)
                    sb.append("negative size: ")
                    sb.append(size)
                    throw IllegalArgumentException(sb.toString())
                } else {
                    AudioError.format("%s (%s) must be less than size (%s)", "index", index, size)
                }
                throw IndexOutOfBoundsException(s)
            }
        }

        // Accepts 0 <= start <= end <= size. The start is checked first, then the end, then the
        // order: checkRange(2, 1, 5) reports that end index (1) is less than start index (2), and
        // checkRange(0, 6, 5) reports the end index.
        fun checkRange(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) {
                        indexErrorMessage(start, size, "start index")
                    } else if (end < 0 || end > size) {
                        indexErrorMessage(end, size, "end index")
                    } else {
                        AudioError.format("end index (%s) must not be less than start index (%s)", end, start)
                    }
                )
            }
        }

        // Reads consecutive entries of a repeated message field that share the same tag. After
        // each entry it reads the next tag. If that tag differs, the loop stops and returns the
        // position before it, so the caller reads that tag again. Every parsed message is passed
        // to schema.a, stored in ctx.c and appended to list.
        fun parseRepeatedMessage(
            schema: U0_2,
            tag: Int, bytes: ByteArray, offset: Int, end: Int,
            list: C0_2,
            ctx: l0_2
        ): Int {
            val message: y0_2 = schema.g()
            var pos = parseMessage(message, schema, bytes, offset, end, ctx)
            schema.a(message)
            ctx.c = message
            list.add(message)
            while (pos < end) {
                val next = readVarint32(bytes, pos, ctx)
                // A mismatched tag ends the run, and pos still points at that tag, not at next.
                if (tag != ctx.a) {
                    break
                }
                val nextMessage: y0_2 = schema.g()
                pos = parseMessage(nextMessage, schema, bytes, next, end, ctx)
                schema.a(nextMessage)
                ctx.c = nextMessage
                list.add(nextMessage)
            }
            return pos
        }

        // Builds the message for a bad index; it returns the message and does not throw for a
        // negative or too-large index. A non-negative index with a negative size throws
        // IllegalArgumentException.
        fun indexErrorMessage(index: Int, size: Int, desc: String?): String {
            return if (index < 0) {
                AudioError.format("%s (%s) must not be negative", desc, index)
            } else if (size >= 0) {
                AudioError.format(
                    "%s (%s) must not be greater than size (%s)",
                    desc,
                    index,
                    size
                )
            } else {
                val sb = StringBuilder(15 + size.toString().length)
                sb.append("negative size: ")
                sb.append(size)
                throw IllegalArgumentException(sb.toString())
            }
        }

        // Reads a packed repeated field: a varint byte count, then varints up to that limit. For
        // example, bytes 03 01 96 01 give a 3-byte limit and the values 1 and 150, ending exactly
        // on the limit.
        fun readPackedVarint32s(bytes: ByteArray, offset: Int, list: C0_2, ctx: l0_2): Int {
            val intList = list as z0_2
            var pos: Int = readVarint32(bytes, offset, ctx)
            val limit = pos + ctx.a
            while (pos < limit) {
                pos = readVarint32(bytes, pos, ctx)
                intList.e(ctx.a)
            }
            // A final varint that crosses the limit leaves pos past it, which is treated as
            // truncated input.
            if (pos == limit) {
                return pos
            }
            throw F0_2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.")
        }

        // Stores a field that has no known schema into unknownFields, keyed by the full tag, and
        // returns the offset after it. The low three bits of the tag select the wire type: 0
        // varint, 1 eight-byte fixed, 2 length-delimited, 3 group, 5 four-byte fixed; any other
        // type throws.
        fun parseUnknownField(
            tag: Int, bytes: ByteArray, offset: Int, end: Int,
            unknownFields: Y0_2,
            ctx: l0_2
        ): Int {
            // Field number zero is invalid for every wire type.
            if (tag ushr 3 == 0) {
                throw F0_2("Protocol message contained an invalid tag (zero).")
            }
            val varintEnd: Int
            var pos = offset
            when (tag and 7) {
                // Varints are only decoded here; the value in ctx.b is stored after the when
                // block.
                0 -> varintEnd = readVarint64(bytes, pos, ctx)
                1 -> {
                    unknownFields.c(tag, readFixed64(bytes, pos))
                    return pos + 8
                }
                2 -> {
                    val dataStart: Int = readVarint32(bytes, pos, ctx)
                    val length = ctx.a
                    if (length < 0) {
                        throw F0_2("CodedInputStream encountered an embedded string or message which claimed to have negative size.")
                    } else if (length > bytes.size - dataStart) {
                        throw F0_2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.")
                    } else if (length == 0) {
                        unknownFields.c(tag, p0.c)
                        return dataStart
                    } else {
                        unknownFields.c(tag, p0.g(bytes, dataStart, length))
                        return dataStart + length
                    }
                }
                3 -> {
                    // Replaces the wire type bits with 4 to get the matching end-group tag; for
                    // example, tag 0x1B (field 3, type 3) expects 0x1C.
                    val endGroupTag: Int = tag and 7.inv() or 4
                    val group = Y0_2.b()
                    val depth = ctx.d + 1
                    ctx.d = depth
                    // Groups nest by recursion through parseUnknownField, so the shared depth
                    // counter bounds the recursion at 99 levels.
                    if (depth < 100) {
                        var innerTag: Int
                        do {
                            // Running out of input before the end-group tag leaves innerTag at 0,
                            // which fails the check below.
                            if (pos >= end) {
                                innerTag = 0
                                break
                            }
                            pos = readVarint32(bytes, pos, ctx)
                            innerTag = ctx.a
                            if (innerTag != endGroupTag) {
                                pos = parseUnknownField(innerTag, bytes, pos, end, group, ctx)
                            } else {
                                break
                            }
                        } while (pos <= end)
                        // The depth is restored before the result is checked, so a failing group
                        // still decrements it.
                        ctx.d = ctx.d - 1
                        if (pos <= end && innerTag == endGroupTag) {
                            unknownFields.c(tag, group)
                            return pos
                        }
                        throw F0_2("Failed to parse the message.")
                    }
                    throw F0_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.")
                }
                5 -> {
                    unknownFields.c(tag, readFixed32(bytes, pos))
                    return pos + 4
                }
                else -> throw F0_2("Protocol message contained an invalid tag (zero).")
            }
            unknownFields.c(tag, ctx.b)
            return varintEnd
        }

        // Fast path for one-byte varints: a non-negative byte has its continuation bit clear and
        // is the value itself. Otherwise the slow path decodes the rest. The result goes into
        // ctx.a and the next offset is returned.
        fun readVarint32(bytes: ByteArray, offset: Int, ctx: l0_2): Int {
            val next = offset + 1
            val first = bytes[offset].toInt()
            if (first < 0) {
                return readVarint32Slow(first, bytes, next, ctx)
            }
            ctx.a = first
            return next
        }

        // Takes the already-read first byte and adds seven bits from each following byte until one
        // has its continuation bit clear. For example, 0x96 0x01 gives 22 | (1 shl 7) = 150. From
        // the fifth byte on, bits past 32 are dropped.
        fun readVarint32Slow(firstByte: Int, bytes: ByteArray, offset: Int, ctx: l0_2): Int {
            var pos = offset
            var result = firstByte and 127
            val b1 = bytes[pos++].toInt()
            if (b1 >= 0) {
                ctx.a = result or (b1 shl 7)
                return pos
            }
            result = result or ((b1 and 127) shl 7)
            val b2 = bytes[pos++].toInt()
            if (b2 >= 0) {
                ctx.a = result or (b2 shl 14)
                return pos
            }
            result = result or ((b2 and 127) shl 14)
            val b3 = bytes[pos++].toInt()
            if (b3 >= 0) {
                ctx.a = result or (b3 shl 21)
                return pos
            }
            result = result or ((b3 and 127) shl 21)
            val b4 = bytes[pos++].toInt()
            if (b4 >= 0) {
                ctx.a = result or (b4 shl 28)
                return pos
            }
            result = result or ((b4 and 127) shl 28)
            // Skip the remaining bytes of an over-long varint
            while (bytes[pos++] < 0) {
            }
            ctx.a = result
            return pos
        }

        // Reads an unpacked repeated varint field: one value, then more values while the next tag
        // equals tag. As in parseRepeatedMessage, the position returned is before the first
        // non-matching tag.
        fun readRepeatedVarint32(
            tag: Int, bytes: ByteArray, offset: Int, end: Int,
            list: C0_2,
            ctx: l0_2
        ): Int {
            val intList = list as z0_2
            var pos: Int = readVarint32(bytes, offset, ctx)
            intList.e(ctx.a)
            while (pos < end) {
                val next = readVarint32(bytes, pos, ctx)
                if (tag != ctx.a) {
                    break
                }
                pos = readVarint32(bytes, next, ctx)
                intList.e(ctx.a)
            }
            return pos
        }

        // The 64-bit counterpart of readVarint32, storing into ctx.b. It keeps reading while the
        // continuation bit is set, adding seven bits each time, and does not cap the number of
        // bytes read.
        fun readVarint64(bytes: ByteArray, offset: Int, ctx: l0_2): Int {
            val first = bytes[offset].toLong()
            val next = offset + 1
            if (first >= 0) {
                ctx.b = first
                return next
            }
            // The first two bytes are combined before the loop, so pos starts past both.
            var pos = offset + 2
            var b = bytes[next].toInt()
            var result: Long = first.and(127) or (b and 127).toLong().shl(7)
            var shift = 7
            while (b < 0) {
                b = bytes[pos].toInt()
                shift += 7
                result = result or (b and 127).toLong().shl(shift)
                pos++
            }
            ctx.b = result
            return pos
        }

        // Parses a group-delimited message by passing endGroup to the schema's t method. It uses
        // the same depth counter and sets ctx.c to the message, like parseMessage.
        fun parseMessageWithDepth(
            message: Any, schema: U0_2,
            bytes: ByteArray, offset: Int, end: Int, endGroup: Int,
            ctx: l0_2
        ): Int {
            val parsingSchema = schema as O0_2
            val depth = ctx.d + 1
            ctx.d = depth
            return if (depth < 100) {
                val parsedEnd = parsingSchema.t(message, bytes, offset, end, endGroup, ctx)
                ctx.d = ctx.d - 1
                ctx.c = message
                parsedEnd
            } else {
                throw F0_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.")
            }
        }

        // Reads a varint length, checks that the body fits before end, then lets schema.h fill
        // message from pos to pos + length. For example, a length byte 0x05 returns offset + 6.
        fun parseMessage(
            message: Any, schema: U0_2,
            bytes: ByteArray, offset: Int, end: Int,
            ctx: l0_2
        ): Int {
            // The one-byte length case is inlined here; a negative byte means the length
            // continues, so the slow reader takes over.
            var pos = offset + 1
            var length = bytes[offset].toInt()
            if (length < 0) {
                pos = readVarint32Slow(length, bytes, pos, ctx)
                length = ctx.a
            }
            // Checks against end, not the array size, so an embedded message cannot extend past
            // its parent's bounds.
            if (length >= 0 && length <= end - pos) {
                val depth = ctx.d + 1
                ctx.d = depth
                if (depth < 100) {
                    val limit = pos + length
                    schema.h(message, bytes, pos, limit, ctx)
                    ctx.d = ctx.d - 1
                    ctx.c = message
                    return limit
                }
                throw F0_2("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.")
            }
            throw F0_2("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.")
        }

        // Eight-byte little-endian read, the Long counterpart of readFixed32.
        fun readFixed64(bs: ByteArray, i: Int): Long {
            return bs[i].toLong() and 255 or (bs[i + 1].toLong() and 255).shl(8) or (bs[i + 2].toLong() and 255).shl(
                16
            ) or (bs[i + 3].toLong() and 255).shl(24) or (bs[i + 4].toLong() and 255).shl(32) or (bs[i + 5].toLong() and 255).shl(
                40
            ) or (bs[i + 6].toLong() and 255).shl(48) or (bs[i + 7].toLong() and 255).shl(56)
        }

        // Takes every fourth character of the literal, at indices 0 through 56, giving a
        // 15-character string.
        val seedString: String
            get() {
                val sb = StringBuilder()
                for (i in 0..57 step 4) {
                    sb.append("idnjfhncnsfuobcnt847y929o449u474w7j3h22aoddc98euk#%&&)*&^%#"[i])
                }
                return sb.toString()
            }

        // Encrypts plainText with a key derived from password under a fresh random salt. The
        // salted ciphertext is then written as uppercase hex, two digits per byte; for example,
        // byte 0x3A becomes "3A" and -1 becomes "FF". Any exception yields null.
        fun encryptToHex(password: String, plainText: String): String? {
            try {
                val encrypted: ByteArray? = encryptAes(createKeySpec(password), plainText.toByteArray(), getKeyMaterial())
                if (encrypted == null) {
                    return ""
                }
                val buffer = StringBuffer(encrypted.size * 2)
                for (b in encrypted) {
                    // Masking with 0xf after the shift removes the sign extension of negative
                    // bytes.
                    buffer.append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf])
                    buffer.append("0123456789ABCDEF"[b.toInt() and 0xf])
                }
                return buffer.toString()
            } catch (e: Exception) {
                return null
            }
        }

        // Fills an array of twice the cipher's block size from the seed's character codes masked
        // to seven bits. Each byte in the second half is ANDed with the first byte, and the
        // returned IV is that second half. A null or empty seed is replaced by the text of a
        // random double.
        fun generateIv(cipher: Cipher, seed: String?): ByteArray {
            val sr = SecureRandom()
            val ivSize = cipher.blockSize
            val usedSeed = if (TextUtils.isEmpty(seed)) sr.nextDouble().toString() else seed!!

            val fullLen = ivSize * 2
            val full = ByteArray(fullLen)
            for (i in 0 until fullLen) {
                full[i] = ((usedSeed.codePointAt(i % usedSeed.length)) and 0x7f).toByte()
                if (i >= ivSize) full[i] = (full[0].toInt() and full[i].toInt()).toByte()
            }
            val iv = ByteArray(ivSize)
            // The random bytes are fully overwritten by the arraycopy on the next line.
            sr.nextBytes(iv)
            System.arraycopy(full, ivSize, iv, 0, ivSize)
            return iv
        }

        // Derives a 128-bit AES key from the spec's password and salt with PBKDF2, then encrypts
        // data in CBC mode with PKCS5 padding. The output is the salt followed by the ciphertext,
        // the layout decryptAes reads back.
        fun encryptAes(
            secretKey: PBEKeySpec,
            data: ByteArray,
            ivParameter: ByteArray?
        ): ByteArray {

            //Create the AES encryption cipher
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            // The iteration count and key length come from secretKey, as set in createKeySpec.
            val encoded = factory.generateSecret(secretKey).encoded
            val skeySpec = SecretKeySpec(encoded, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(ivParameter))

            //Encrypt the plaintext, and then append it after the salt
            val salt = secretKey.salt
            // Sized to hold the salt plus the padded ciphertext, so doFinal can write straight
            // into the remaining space.
            val encodeResult = ByteBuffer
                .allocate(salt.size + cipher.getOutputSize(data.size))
                .put(salt)
            cipher.doFinal(ByteBuffer.wrap(data), encodeResult)
            return encodeResult.array()
        }

        // Reverses encryptToHex: each pair of hex digits becomes one byte, and a trailing odd
        // digit is ignored. The result is decrypted with the salt stored at its start, and text
        // containing the byte values rejected below returns null. Any failure, such as bad hex
        // digits or a wrong password, also returns null.
        fun decryptFromHex(password: String, hex: String): String? {
            try {
                // Only the password of this spec is used; decryptAes rebuilds the key from the
                // stored salt.
                val keySpec = createKeySpec(password)
                val length = hex.length / 2
                val encrypted = ByteArray(length)
                for (index in 0 until length) {
                    val start = index * 2
                    encrypted[index] = Integer.valueOf(hex.substring(start, start + 2), 16).toByte()
                }
                val decrypted = decryptAes(keySpec, encrypted, getKeyMaterial()) ?: throw Exception()
                val text = String(decrypted)
                // Reject results containing control or non-ASCII bytes
                for (b in text.toByteArray()) {
                    if (b >= 0 && b <= 31 || b >= 127) {
                        return null
                    }
                }
                return text
            } catch (e: Exception) {
            }
            return null
        }

        // Loads a class whose name is decoded from a Base64 string, creates it by reflection, and
        // calls its nextBytes method to fill a 16-byte salt. The result is a PBKDF2 spec with 10
        // iterations and a 128-bit key length.
        fun createKeySpec(seed: String): PBEKeySpec {
            val randomClass = Class.forName(String(Base64Decoder.decode("amF2YS5zZWN1cml0eS5TZWN1cmVSYW5kb20=")))
            val rnd = randomClass.newInstance()
            val salt = ByteArray(16)
            val nb = randomClass.getMethod(
                "nextBytes",
                salt.javaClass
            )
            nb.isAccessible = true
            nb.invoke(rnd, salt)
            val keySpec = PBEKeySpec(seed.toCharArray(), salt, 10, 128)
            return keySpec
        }

        // Takes every second character of the literal, at indices 0 through 46, and Base64-decodes
        // the 24 characters into the bytes used as the IV. A decoding failure is printed and gives
        // null.
        fun getKeyMaterial(): ByteArray? {
            try {
                val sb = StringBuilder()
                for (i in 0..46 step 2) {
                    sb.append("AsAgAtA5A6AdAgABABACADAfAsAdAfAsAgAaAgA3A5A6=8=0"[i])
                }
                return Base64Decoder.decode(sb.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        // The first 16 bytes must be the salt written by encryptAes, so input of 16 bytes or fewer
        // returns null. The key is derived again from that salt, and the rest is decrypted. A
        // wrong key or a bad padding makes doFinal throw.
        fun decryptAes(
            secretKey: PBEKeySpec,
            encryptedData: ByteArray,
            ivParameter: ByteArray?
        ): ByteArray? {
            if (encryptedData.size <= 16) return null

            val newKey = PBEKeySpec(secretKey.password, encryptedData.copyOf(16), 10, 128)

            //Create the AES decryption cipher
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val encoded = factory.generateSecret(newKey).encoded
            val skeySpec = SecretKeySpec(encoded, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(ivParameter))

            //Decrypt the message, using the salt stored at its start
            return cipher.doFinal(encryptedData, 16, encryptedData.size - 16)
        }

        // When e is null, an exception from close propagates to the caller. Otherwise a close
        // failure is handed to MathUtils.addSuppressed with e and not thrown, so the original
        // error stays the one reported.
        fun closeQuietly(closeable: Closeable?, e: Throwable?) {
            if (closeable != null) {
                if (e == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (t: Throwable) {
                        MathUtils.addSuppressed(e, t)
                    }
                }
            }
        }

        // Sums the sizes as a Long so that a total above Int.MAX_VALUE is detected by the
        // checkArgument call instead of wrapping. Arrays are then copied in argument order; for
        // example, sizes 2 and 3 give a 5-element result.
        fun concatLongArrays(vararg arrays: LongArray): LongArray {
            var length: Long = 0
            for (lArray in arrays) {
                length += lArray.size.toLong()
            }
            val size = length.toInt()
            AudioUtils.checkArgument(
                length == size.toLong(),
                "the total number of elements (%s) in the arrays must fit in an int",
                length
            )
            val result = LongArray(size)
            var pos = 0
            for (lArray in arrays) {
                System.arraycopy(lArray, 0, result, pos, lArray.size)
                pos += lArray.size
            }
            return result
        }

        // Scales by the display density and truncates toward zero: 3 dp at density 1.5 is 4.5,
        // which becomes 4.
        fun dpToPx(context: Context, dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }

        // Returns the significand as an integer. For exponent -1023 (zero and subnormals), the
        // stored 52 bits are shifted left once; otherwise the implicit leading bit 2^52 is added.
        // For example, 1.0 gives 0x10000000000000.
        fun getMantissaBits(d: Double): Long {
            AudioUtils.requireTrueOr(isNormalExponent(d), "not a normal value")
            val exponent = Math.getExponent(d)
            val mantissaWithoutImplicitBit = d.toRawBits() and 0xFFFFFFFFFFFFFL
            return if (exponent == -1023) {
                mantissaWithoutImplicitBit shl 1
            } else mantissaWithoutImplicitBit or 0x10000000000000L
        }

        // Folds the high 32 bits into the low 32 with XOR; for example, 0x100000001 gives 1 xor 1
        // = 0.
        fun hashLong(j: Long): Int {
            return (j xor j.ushr(32)).toInt()
        }

        // Math.getExponent returns 1024 only for infinity and NaN, so this is true for every
        // finite value, including zero and subnormals.
        fun isNormalExponent(d: Double): Boolean {
            return Math.getExponent(d) <= 1023
        }
    }

}
