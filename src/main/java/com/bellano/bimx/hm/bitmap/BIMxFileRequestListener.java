package com.bellano.bimx.hm.bitmap;

/**
 * Listener for clients that send image requests to BIMxFilePreviewQueue.
 */
public interface BIMxFileRequestListener {
    /**
     * @param request The request object that originated the result.
     */
    public void onImageReady(BIMxFileRequest request);
}
