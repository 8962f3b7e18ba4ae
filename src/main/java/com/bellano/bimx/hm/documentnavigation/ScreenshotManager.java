/*
 * Offers screen capture and save calls; neither body contains statements.
 */
package com.bellano.bimx.hm.documentnavigation;

public class ScreenshotManager {
    public void captureScreen() {
    }

    public void saveCapturedScreen(int windowId, String name) {

    }
}
