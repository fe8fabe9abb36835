/*
 * Holds a three-part version and packs the parts into one integer that drives ordering, equality
 * and hashing; each part must be in 0..255.
 */
package i

internal class e_2(private val b: Int, private val c: Int, private val d: Int) : Comparable<e_2> {
    private val a = b(b, c, d)

    /**
     * @returns version as a string (e.g. `1.4.0`)
     */
    override fun toString(): String = "$b.$c.$d"

    private fun b(major: Int, minor: Int, patch: Int): Int {
        if (major !in 0..255 ||
            minor !in 0..255 ||
            patch !in 0..255) {
            throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
        }

        // For example, 1.4.0 packs to 65536 + 1024 + 0 = 66560, so comparing packed values orders
        // versions part by part.
        return (major shl 16) + (minor shl 8) + (patch)
    }

    override fun compareTo(other: e_2): Int = a - other.a

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        return (other as? e_2)?.let { a == it.a } ?: false
    }

    override fun hashCode(): Int {
        return a
    }

    companion object {
        @JvmField
        val e: e_2 = f_2.a()
    }
}
