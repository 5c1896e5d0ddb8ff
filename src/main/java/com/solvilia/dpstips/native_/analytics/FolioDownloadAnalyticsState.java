/*
 * Names whether a folio download is running or paused; toString gives the analytics label, such as
 * "DownloadPaused".
 */
package com.solvilia.dpstips.native_.analytics;

public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused")
    ;

    FolioDownloadAnalyticsState(String downloadState) {
        _downloadState = downloadState;
    }

    public String toString() {
        return _downloadState;
    }

    String _downloadState;
}
