package com.priribex.library;

/**
 * The name some UI classes call UiUtils by. Its static members and nested types are reached
 * through this name as through UiUtils.
 */
public class Utility extends UiUtils {
}
