package i

import java.io.Serializable

/**
 * Holds either a success value, which may be null, or an m.b failure marker.
 */
@JvmInline
public value class m<out T>(val value: Any?) : Serializable {

    public companion object a_2

    /**
     * Any value that is not a failure marker counts as success, including null.
     */
    public fun d(): Boolean = value !is b

    public fun c(): Boolean = value is b

    // ------------------------- Inner class -------------------------
    /**
     * Represents a failure of computation. Contains an encapsulated exception with the cause of failure.
     */
    public class b(
            /**
             * The exception with the cause of failure.
             */
            @JvmField
            public val a: Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(other: Any?) = other is b && a == other.a
        override fun hashCode() = a.hashCode()
        override fun toString() = "Failure($a)"
    }

    /**
     * Returns the encapsulated [Throwable] exception if this instance represents a failure or `null`
     * if it is a success.
     */
    public fun b(): Throwable? = when (value) {
        is b -> value.a
        else -> null
    }
}
