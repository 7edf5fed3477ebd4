package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this Android 16 class even on Android 15, where it
 * does not exist; this empty class lets the shadow load there.
 */
public final class WallpaperDescription {
}
