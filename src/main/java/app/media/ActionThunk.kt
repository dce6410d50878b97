/*
 * Runs one of several deferred actions chosen by actionId, casting target and argument to the
 * types that action expects. Id 2 merges incoming settings into connection.u, hands an id 3 thunk
 * holding the merged copy to e3.c_2.b, then shifts each stream's g. Any id other than 0, 1 or 2
 * takes the else branch.
 */
package app.media

import io.flutter.plugin.common.MethodChannel
import java.io.IOException

class ActionThunk(
    private val actionId: Int,
    private val target: Any?,
    private val argument: Any?,
) : () -> Unit {
    override fun invoke() {
        // A target or argument of the wrong type fails with ClassCastException only when that
        // branch runs.
        when (actionId) {
            0 -> {
                val plugin = target as TakeVideoPlugin
                val result = argument as MethodChannel.Result
                plugin.replyOnMainThread(result, null)
            }
            1 -> {
                val connection = target as i3.q_2
                val stream = argument as i3.y_2
                // On IOException the failure is logged at level 4, then stream.c is called with
                // PROTOCOL_ERROR and the exception; an IOException from that call is dropped.
                try {
                    connection.a.b(stream)
                } catch (e: IOException) {
                    l3.e_2.a.j("Http2Connection.Listener failure for ${connection.c}", 4, e)
                    try {
                        stream.c(i3.b_2.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
            }
            2 -> {
                val reader = target as i3.p_2
                val settings = argument as i3.C_2
                val connection = reader.b
                var delta = 0L
                var streams: Array<i3.y_2>? = null
                lateinit var merged: i3.C_2
                // Locks are taken as connection.z first, then connection; z stays held while
                // merged is passed to z.b.
                synchronized(connection.z) {
                    synchronized(connection) {
                        val previous = connection.u
                        merged = i3.C_2()
                        merged.b(previous)
                        merged.b(settings)
                        // If previous.a() is 4 and merged.a() is 10, delta is 6. Streams are
                        // copied only when delta is nonzero and connection.b has entries.
                        delta = merged.a().toLong() - previous.a()
                        if (delta != 0L && !connection.b.isEmpty()) {
                            streams = connection.b.values.toTypedArray()
                        }
                        connection.u = merged
                        e3.c_2.b(
                            connection.m,
                            connection.c + " onSettings",
                            ActionThunk(3, connection, merged),
                        )
                    }

                    try {
                        connection.z.b(merged)
                    } catch (e: IOException) {
                        val errorCode = i3.b_2.PROTOCOL_ERROR
                        connection.b(errorCode, errorCode, e)
                    }
                }
                // Runs after both locks are released, taking one stream lock at a time; a positive
                // delta wakes threads waiting on the stream, while a negative one only lowers g.
                streams?.let {
                    for (stream in it) {
                        synchronized(stream) {
                            stream.g += delta
                            if (delta > 0L) {
                                (stream as Object).notifyAll()
                            }
                        }
                    }
                }
            }
            else -> {
                val connection = target as i3.q_2
                val settings = argument as i3.C_2
                connection.a.a(connection, settings)
            }
        }
    }
}
