@file:JvmName("i_2")

package i

/**
 * Creates a new instance of [g_2] that uses the specified initialization function [initializer].
 *
 * If the initialization of a value throws an exception, it will attempt to reinitialize the value at next access.
 *
 * Note that the returned instance uses itself to synchronize on. Do not synchronize from external code on
 * the returned instance as it may cause accidental deadlock.
 */
public fun <T> a(initializer: () -> T): g_2<T> = o(initializer)
