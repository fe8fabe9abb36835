/*
 * Declares an empty final class with no members or behavior.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

public final class EmptyHolder {}
