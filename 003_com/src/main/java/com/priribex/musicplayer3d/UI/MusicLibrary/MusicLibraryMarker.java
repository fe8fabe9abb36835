/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

public final class MusicLibraryMarker {}
