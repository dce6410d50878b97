package s2

/** One key and its value, for [maps.MapUtils.mapOfPairs]. */
class d(val key: String, val value: Any?)
