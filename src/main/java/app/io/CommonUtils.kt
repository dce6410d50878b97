/*
 * Top-level helpers with no shared state: string and StringBuilder concatenation, filling CameraX
 * SurfaceCombination objects, translating between two sets of integer result codes and their
 * messages, and naming integer JSON token kinds. The StringBuilder helpers come in two kinds. Some
 * append to a builder the caller passes in and return its whole content. Others create a new
 * builder and hand it back so the caller can keep appending. The code functions work together:
 * toErrorCode turns an external code into a small code from 1 to 8, fromErrorCode maps it back,
 * and getMessage returns the text for the small code.
 */
package app.io

import functions.CameraListener
import functions.Callback

import androidx.camera.core.impl.SurfaceCombination
import androidx.camera.core.impl.SurfaceConfig

/**
 * Passes the sum to block; Int addition wraps on overflow, so Int.MAX_VALUE plus 1 delivers
 * Int.MIN_VALUE.
 */
fun invokeWithSum(left: Int, right: Int, block: CameraListener) {
    block.invoke(left+right)
}

/**
 * Adds two surface configs to result in this order: first the one built from sizeA and sizeB, then
 * the one from type and config. sizeA supplies the config type and sizeB the size.
 */
fun addSurfaceConfigPair(
    sizeA: SurfaceConfig.ConfigType,
    sizeB: SurfaceConfig.ConfigSize,
    result: SurfaceCombination,
    type: SurfaceConfig.ConfigType,
    config: SurfaceConfig.ConfigSize
) {
    result.addSurfaceConfig(
        SurfaceConfig.create(sizeA, sizeB)
    )

    result.addSurfaceConfig(
        SurfaceConfig.create(type, config)
    )
}

fun concat(a: String, b: String) = a + b

fun concatThree(a: String, b: String, c: String) = a + b + c

/**
 * Maps token ordinals 1 through 10 to their names; any other number yields the four-letter text
 * "null", not a Kotlin null, so the result is never null.
 */
fun jsonTokenName(token: Int): String {
    val value = when (token) {
        1 -> "BEGIN_ARRAY"
        2 -> "END_ARRAY"
        3 -> "BEGIN_OBJECT"
        4 -> "END_OBJECT"
        5 -> "NAME"
        6 -> "STRING"
        7 -> "NUMBER"
        8 -> "BOOLEAN"
        9 -> "NULL"
        10 -> "END_DOCUMENT"
        else -> "null"
    }
    return value
}

/**
 * Unlisted codes, 4000 among them, fall through to 2. For 4001, 5000, 8000, 9000, 6001 and 6002,
 * fromErrorCode gives back the input, e.g. 6001 becomes 3 and then 6001 again.
 */
fun toErrorCode(code: Int): Int {
    when (code) {
        4001 -> {
            return 6;
        }
        5000 -> {
            return 7;
        }
        8000 -> {
            return 8;
        }
        9000 -> {
            return 1;
        }
        6001 -> {
            return 3;
        }
        6002 -> {
            return 4;
        }
        else -> {
            return 2;
        }
    }
}


/**
 * Every code from 1 to 8 has an external value, and any other input throws NullPointerException.
 * Code 5 maps to 6007, which toErrorCode sends to 2 rather than back to 5.
 */
fun fromErrorCode(code: Int): Int {
    when (code) {
        1 -> {
            return 9000;
        }

        2 -> {
            return 4000;
        }

        3 -> {
            return 6001;
        }

        4 -> {
            return 6002;
        }

        5 -> {
            return 6007;
        }

        6 -> {
            return 4001;
        }

        7 -> {
            return 5000;
        }

        8 -> {
            return 8000;
        }

        else -> {
            throw NullPointerException()
        }
    }
}

/**
 * Returns fixed message text for the small codes 1 to 8; other codes throw NullPointerException,
 * as in fromErrorCode.
 */
fun getMessage(code: Int): String {
    when (code) {
        1 -> {
            return "处理成功";
        }

        2 -> {
            return "系统繁忙，请稍后再试";
        }

        3 -> {
            return "用户取消";
        }

        4 -> {
            return "网络连接异常";
        }

        5 -> {
            return "支付未完成";
        }

        6 -> {
            return "参数错误";
        }

        7 -> {
            return "重复请求";
        }

        8 -> {
            return "支付结果确认中";
        }

        else -> {
            throw NullPointerException()
        }
    }
}

/**
 * Multiplies before dividing in integer arithmetic, so 7, 3, 2, 1 gives 21 / 2 = 10, plus 1 = 11,
 * where dividing first would give 9 + 1 = 10; a c of zero throws ArithmeticException.
 */
fun scaleAndOffset(
    a: Int,
    b: Int,
    c: Int,
    d: Int
) = a * b / c + d

/**
 * The new config goes into current, while the list receives existing, not current; the caller gets
 * a fresh empty SurfaceCombination to fill next.
 */
fun addSurfaceConfigToList(
    configA: SurfaceConfig.ConfigType,
    sizeA: SurfaceConfig.ConfigSize,
    current: SurfaceCombination,
    cacheList: ArrayList<SurfaceCombination>,
    existing: SurfaceCombination
): SurfaceCombination {
    current.addSurfaceConfig(
        SurfaceConfig.create(configA, sizeA)
    )

    cacheList += existing
    return SurfaceCombination()
}

/**
 * Same bookkeeping as addSurfaceConfigToList without adding a config: another joins cacheList and
 * a new empty combination comes back.
 */
fun addCombination(
    cacheList: ArrayList<SurfaceCombination>,
    another: SurfaceCombination
): SurfaceCombination {
    cacheList += another
    return SurfaceCombination()
}

/**
 * The string comes first and the number after it: appendInt(5, "id") returns "id5".
 */
fun appendInt(l: Int, r: String): String {
    return StringBuilder(r)
        .append(l)
        .toString()
}

fun appendIntWith(l: Int, r: String, second: String): String {
    return StringBuilder(r)
        .append(l)
        .append(second)
        .toString()
}

/**
 * Here the String leads and the Long follows: appendLong("t", 42L) gives "t42".
 */
fun appendLong(l: String, r: Long): String {
    return StringBuilder(l)
        .append(r)
        .toString()
}

fun appendString(l: String, r: String): String {
    return StringBuilder(l)
        .append(r)
        .toString()
}

fun joinThree(a: String, b: String, c: String): String {
    return StringBuilder(a)
        .append(b)
        .append(c)
        .toString()
}

/**
 * Mutates the caller's buffer and returns its whole content, not just the appended char, so
 * repeated calls keep growing the same builder.
 */
fun appendCharChecked(buffer: StringBuilder, ch: Char, divider: String): String {
    buffer.append(ch)
    return buffer.toString()
}

/**
 * The number and then the suffix go onto the caller's builder: a builder already holding "a", with
 * 3 and "x", returns "a3x".
 */
fun appendIntTo(builder: StringBuilder, number: Int, suffix: String): String {
    builder.append(number)
    builder.append(suffix)
    return builder.toString()
}

fun appendLongTo(builder: StringBuilder, number: Long, suffix: String): String {
    builder.append(number)
    builder.append(suffix)
    return builder.toString()
}

fun appendBoth(builder: StringBuilder, left: String, right: String): String {
    builder.append(left)
    builder.append(right)
    return builder.toString()
}

/**
 * Returns the builder itself rather than a String so callers can keep appending: newBuilderInt(2,
 * "[", "]") holds "[2]".
 */
fun newBuilderInt(number: Int, prefix: String, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(number).append(suffix)
}

fun newBuilderLong(number: Long, prefix: String, suffix: String): StringBuilder {
    return StringBuilder(prefix).append(number).append(suffix)
}

/**
 * Result is a fresh builder holding word alone; the builder passed in is not changed.
 */
fun checkedAppendIntAction(
    builder: CharSequence,
    prefix: String,
    action: CameraListener,
    suffix: String,
    word: CharSequence
): StringBuilder {
    return StringBuilder().append(word)
}

fun checkedAppendObjAction(
    builder: CharSequence,
    prefix: String,
    action: Callback,
    suffix: String,
    word: CharSequence
): StringBuilder {
    return StringBuilder().append(word)
}

fun checkedAppendSeq(
    builder: CharSequence,
    prefix: String,
    tail: CharSequence,
    suffix: String,
    word: CharSequence
): StringBuilder {
    return StringBuilder().append(word)
}

fun newBuilder(suffix: String): StringBuilder {
    return StringBuilder()
        .append(suffix)
}

/**
 * Appends in parameter order: "w=", 640, ",h=", 480, ";" gives "w=640,h=480;".
 */
fun buildMixed(prefix: String, number: Int, mid: String, number2: Int, suffix: String): StringBuilder {
    return StringBuilder(prefix)
        .append(number)
        .append(mid)
        .append(number2)
        .append(suffix)
}

fun concatNew(left: String, right: String): StringBuilder {
    return StringBuilder()
        .append(left)
        .append(right)
}

fun newBuilderThree(prefix: String, mid: String, suffix: String): StringBuilder {
    return StringBuilder(prefix)
        .append(mid)
        .append(suffix)
}

/**
 * Appends the five strings in parameter order, so separator ends up last.
 */
fun newBuilderFour(prefix: String, start: String, end: String, quote: String, separator: String): StringBuilder {
    return StringBuilder(prefix)
        .append(start)
        .append(end)
        .append(quote)
        .append(separator)
}
