/*
 * Declares a single public method whose empty body does nothing when called.
 */
package com.bellano.bimx.hm.documentnavigation.tasks;

public class Viewer3DOpenFileTask {
    public void doSg() {
    }
}
