// Stand-in for ThinDownloadManager's DownloadStatusListener (com.mani:ThinDownloadManager is not served).
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, int progress);
}
