@file:JvmName("b")

package i

/**
 * Adds the specified exception to the list of exceptions that were
 * suppressed to deliver this exception.
 */
internal inline fun Throwable.addSuppressed(exception: Throwable) {
    // An exception is never recorded as suppressed by itself.
    if (this !== exception) {
        i.x.b.a.a(this, exception)
    }
}
