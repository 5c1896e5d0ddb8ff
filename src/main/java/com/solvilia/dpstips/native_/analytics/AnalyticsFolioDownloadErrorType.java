package com.solvilia.dpstips.native_.analytics;

public enum AnalyticsFolioDownloadErrorType {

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
     * This label is what toString reports. name() still returns the constant's identifier.
     */
    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType) {
        _errorType = errorType;
    }

    @Override
    public String toString(){
        return _errorType;
    }
}
