/*
 * Receives progress updates and a final success flag for a copy operation.
 */
package com.bellano.bimx.hm.modelbrowser;

public interface CopyListener {
    void onCopyFinished(boolean isSuccessful);
    void updateCopyProgressBar(int progress);
}
