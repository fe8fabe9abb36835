@file:JvmName("n")

package i

    /** Creates an instance of the failure marker class [m.b] for the given exception. */
    public inline fun a(exception: Throwable): Any = m.b(exception)

    /** Throws the encapsulated exception if the value is a failure. */
    public inline fun b(value: Any?) {
        // Any value other than a failure marker, including null, passes without effect.
        if (value is m.b) throw value.a
    }
