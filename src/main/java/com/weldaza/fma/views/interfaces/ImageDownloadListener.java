package com.weldaza.fma.views.interfaces;

/**
 * Interface definition for a callback to be invoked after an image file is downloaded.
 */
public interface ImageDownloadListener {
    /**
     * Called when download has finished successfully.
     */
    void downloadSucceded();

    /**
     * Called when download has finished with an error.
     */
    void downloadFinishedWithError();
}
