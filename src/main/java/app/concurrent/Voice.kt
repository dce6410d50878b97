package app.concurrent

/**
 * A named unit of work; [step] runs it once.
 */
abstract class Voice(val name:String)
{
    /** task runner to which this voice belongs **/
    var group:TaskRunner? = null

    val ready: Boolean = true

    /** when the voice wants to be woken up **/
    var nextTime: Long = -1L

    /** step into the next state.  returns the next time the voice wants to be called **/
    abstract fun step():Long

    /**
     * Final, so printing any voice always shows exactly its name.
     */
    final override fun toString(): String = name
}
