/*
 * Test-only shim: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in a
 * method signature, and android-all for SDK 35 lacks it, so WallpaperManager can't load. An empty
 * class lets the shadow load; nothing calls it.
 */
package android.app.wallpaper;

/**
 * Must keep this exact package and name, since the shadow's signature refers to the class by that
 * name.
 */
public final class WallpaperDescription {
}
