/*
 * Thread subclass whose run only defers to Thread.run.
 */
package com.bellano.bimx.hm.documentnavigation;

public class Screenshot3DTask extends Thread {


    @Override
    public void run() {
        super.run();
    }
}
