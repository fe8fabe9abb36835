/*
 * Computes a value lazily, once, under a lock, and caches it in a volatile field in which r.a
 * marks the uninitialized state; reads made after initialization skip the lock.
 */
package i

import java.io.Serializable

internal class o<out T>(initializer: () -> T, lock: Any? = null) : g_2<T>, Serializable {
    private var a: (() -> T)? = initializer
    @Volatile private var b: Any? = r.a
    private val c = lock ?: this

    override val value: T
        get() {
            val _v1 = b
            if (_v1 !== r.a) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(c) {
                // This second check, made inside the lock, stops a thread that was waiting from
                // running the initializer again. If the initializer throws, b stays r.a and the
                // next access tries again.
                val _v2 = b
                if (_v2 !== r.a) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = a!!()
                    b = typedValue
                    a = null
                    typedValue
                }
            }
        }

    fun i(): Boolean = b !== r.a

    override fun toString(): String = if (i()) value.toString() else "Lazy value not initialized yet."
}
