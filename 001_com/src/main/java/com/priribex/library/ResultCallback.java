package com.priribex.library;

/**
 * Called once when an operation ends: with its results (null or empty when it has none) and
 * null, or with the exception that stopped it.
 */
@FunctionalInterface
public interface ResultCallback {
	void onResult(Object[] results, Exception e);
}
