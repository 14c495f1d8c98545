/*
 * Each extension sets a priority on the request's builder, created if absent, and returns the
 * request.
 */
package sharex

fun<T: Request> T.lightPriority(): T {
    getBuilder().priority(Job.Priority.LIGHT)
    return this
}

fun<T: Request> T.mainPriority(): T {
    getBuilder().priority(Job.Priority.MAIN)
    return this
}

fun<T: Request> T.logicPriority(): T {
    getBuilder().priority(Job.Priority.LOGIC)
    return this
}
