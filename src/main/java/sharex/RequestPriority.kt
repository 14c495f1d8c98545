package sharex

/**
 * Each extension clears defaultPriority on the request's builder and returns the receiver for
 * chaining.
 */
fun<T: Request> T.light(): T {
    getBuilder().priority(Job.Priority.LIGHT)
    return this
}

fun<T: Request> T.main(): T {
    getBuilder().priority(Job.Priority.MAIN)
    return this
}

fun<T: Request> T.logic(): T {
    getBuilder().priority(Job.Priority.LOGIC)
    return this
}
