package com.priribex.library;

/**
 * The name most of the app calls UiUtils by. Its static members and nested types (Size,
 * DialogButtons, AnimationType, ...) are reached through this name as through UiUtils.
 */
public class AndroidUtils extends UiUtils {
}
