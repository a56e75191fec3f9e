// Host stand-in: the device's wallpaper service. Robolectric's own answers a desired wallpaper height
// of 0; this one answers a phone's, so that the wallpaper can be scaled to it.
package com.bradeza.zwpf;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaperManager extends ShadowWallpaperManager {
    public static final int DESIRED_HEIGHT = 1920;

    /**
     * Fixed height, unlike the real WallpaperManager's device-dependent value.
     */
    @Implementation
    protected int getDesiredMinimumHeight() {
        return DESIRED_HEIGHT;
    }
}
