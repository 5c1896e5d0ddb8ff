/*
 * Value object holding four byte counters for a download: total, downloaded, validated and
 * extracted. Equality and hashing cover all four. Only the downloaded count has a setter;
 * validated and extracted change only when override writes them into another instance.
 */
package com.solvilia.dpstips.native_.library.operation;

public class DownloadProgress {
    /**
     * All counters start at zero, and total is set only by the constructor or override.
     */
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;

    public DownloadProgress(final long totalBytes) {
        this._totalBytes = totalBytes;
    }

    protected void setBytesDownloaded(final long bytesDownloaded) {
        this._bytesDownloaded = bytesDownloaded;
    }

    public long getTotalBytes() {
        return _totalBytes;
    }

    public long getBytesDownloaded() {
        return _bytesDownloaded;
    }

    public long getBytesValidated() {
        return _bytesValidated;
    }

    public long getBytesExtracted() {
        return _bytesExtracted;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded into an int by XOR of its high and low halves; for example,
        // 0x1_00000002 becomes 1 ^ 2 = 3.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance with equal counters is not equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadProgress other = (DownloadProgress) obj;
        if (_bytesDownloaded != other._bytesDownloaded) {
            return false;
        }
        if (_bytesExtracted != other._bytesExtracted) {
            return false;
        }
        if (_bytesValidated != other._bytesValidated) {
            return false;
        }
        if (_totalBytes != other._totalBytes) {
            return false;
        }

        return true;
    }

    /**
     * Copies this object's counters into copy, replacing any that receive a non-null argument; for
     * example, override(copy, null, 500L, null, null) keeps this total and sets downloaded to 500.
     * Note that bytesExtracted comes before bytesValidated in the parameter list.
     */
    protected void override(DownloadProgress copy, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
        copy._totalBytes = (totalBytes != null) ? totalBytes : this._totalBytes;
        copy._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : this._bytesDownloaded;
        copy._bytesValidated = (bytesValidated != null) ? bytesValidated : this._bytesValidated;
        copy._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : this._bytesExtracted;
    }
}
