/*
 * Declares an empty final class with no fields or methods.
 */
package com.priribex.musicplayer3d.UI;

public final class UiPlaceholder {
}
