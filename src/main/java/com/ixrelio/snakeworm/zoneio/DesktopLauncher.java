package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the game in a desktop window on libGDX's LWJGL3 backend.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        // Uses the backend's default window settings. The constructor returns only when the
        // application exits.
        new Lwjgl3Application(new Game(), new Lwjgl3ApplicationConfiguration());
    }
}
