package actions

/** A job that a worker runs for its value. */
typealias Action = () -> Any?
