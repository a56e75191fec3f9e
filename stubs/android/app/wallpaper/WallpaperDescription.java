// Host stand-in: an empty copy of an SDK 36 class that Robolectric 4.18.1's WallpaperManager shadow
// names and android-all 15 lacks. Without it WallpaperManager.getInstance throws NoClassDefFoundError.
package android.app.wallpaper;

public final class WallpaperDescription {
}
