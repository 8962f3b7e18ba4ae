package com.bellano.bimx.hm.modelbrowser;

/**
 * Call back class for the native merger lib.
 * This class receives progress indication. The implemetor class should
 * forward this indication to the ui, so the user can see what is happening.
 */
public class HyperPackerProgressCallBack {

}
