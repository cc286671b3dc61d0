/*
 * Two public static fields, with no synchronization, shared by the whole process; any code may
 * read them, and it sees the defaults until they are overwritten.
 */
package com.evvono.quran.Pashto.translation;

/**
 * Largest bitmap the GPU can draw, as read by MaxTextureSizeView on its first accelerated draw.
 * Until then it holds 2048, the size every device supports.
 */
public final class BitmapLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
