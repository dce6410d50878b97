package app.audio

import android.content.Context

object InputRouteUtils {
    /** The input route that recording would take now, named as [AudioRouteUtils.routeName] names it. */
    fun inputRoute(context: Context): String? = AudioRouteUtils.routeName(context)
}
