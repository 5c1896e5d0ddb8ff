package com.solvilia.dpstips.native_.analytics;

public enum AnalyticsFolioDownloadPathingState {
    /**
     * This code indicates download has started by the user
     */
    USER_STARTED("user started"),

    /**
     * This code indicates that the download has been paused due to an error.
     */
    PAUSED_BY_ERROR("paused by error"),

    /**
     * This code indicates that the download has been paused by the user
     */
    PAUSED_BY_USER("user paused"),

    /**
     * This code indicates  that the download has been paused by the system due another active download
     */
    PAUSED_BY_DOWNLOAD("paused by another download"),

    /**
     * This code indicates that the download has terminated
     */
    FAILED("terminated"),

    /**
     * This code indicates download has been cancelled by the user
     */
    CANCELLED("cancelled"),

    /**
     * This code indicates download has completed successfully.
     */
    COMPLETED("completed"),

    /**
     * This code indicates NETWORK_ERROR
     */
    NETWORK_ERROR("Network Error"),

    /**
     * This code indicates DISK_ERROR.
     */
    DISK_ERROR ("Disk Space Error"),

    /**
     * This code indicates VIEWER_ERROR.
     */
    VIEWER_ERROR ("Viewer Error"),

    /**
     * This code indicates FULFILLMENT_ERROR.
     */
    FULFILLMENT_ERROR ("Fulfillment Service Error");

    /**
     * The label used by toString and matched by fromString.
     */
    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) {
        _downloadStatus = downloadStatus;
    }

    /**
     * Matches labels case-insensitively, not constant names. The first match in declaration order
     * wins, so labels must stay distinct. Null or unknown input throws IllegalArgumentException.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String downloadStatus) {
        if (downloadStatus != null) {
            // The four error labels are the same as in AnalyticsFolioDownloadErrorType, so those
            // values map across by label.
            for(AnalyticsFolioDownloadPathingState pathingState : AnalyticsFolioDownloadPathingState.values()) {
                if (downloadStatus.equalsIgnoreCase(pathingState.toString())) {
                    return pathingState;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }

    @Override
    public String toString() {
        return _downloadStatus;
    }
}
