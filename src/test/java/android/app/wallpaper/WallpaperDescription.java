/*
 * Not project code: Robolectric 4.18.1's ShadowWallpaperManager refers to this class, which the
 * SDK 35 android-all lacks. This empty class only lets the host load that shadow.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
