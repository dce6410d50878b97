package maps

import s2.d

object MapUtils {
    /** A map of the given pairs, later keys replacing earlier ones. */
    @JvmStatic
    fun mapOfPairs(vararg pairs: d): HashMap<String, Any?> {
        val map = HashMap<String, Any?>(pairs.size * 2)
        for (pair in pairs) map[pair.key] = pair.value
        return map
    }
}
