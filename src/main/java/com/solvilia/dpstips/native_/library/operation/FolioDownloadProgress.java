/*
 * A snapshot of a folio download's progress. On top of the byte counts held by DownloadProgress,
 * it adds a phase from State and a total of requested bytes. New snapshots come from
 * cloneForUpdate, which copies this one and overrides only the arguments that are not null. equals
 * and hashCode include both added fields, so two snapshots match only when the phase and requested
 * total also agree.
 */
package com.solvilia.dpstips.native_.library.operation;

public class FolioDownloadProgress extends DownloadProgress 
{

	/********************************
	* Members
	********************************/
	
    private State _state = State.QUOTA_PENDING;
    
    /**
     * Starts at 0 and is set only through override on a clone.
     */
    private long _totalRequestedBytes = 0;

    
    /********************************
    * CONSTRUCTORS
    ********************************/
    
    public FolioDownloadProgress(long totalBytes) 
    {
        super(totalBytes);
    }
    
    /**********************************
    * FUNCTIONS
    **********************************/
    
    public enum State 
    {
        /**
         * A new progress object starts in QUOTA_PENDING.
         */
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED
    }
    

    public State getState() 
    {
        return _state;
    }

    public long getTotalRequestedBytes() 
    {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into 32 bits by xoring its halves. For example, 2^32 + 1 gives 1
        // ^ (2^32 + 1) = 2^32, which truncates to 0.
        result = prime * result + (int)(_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a
        // FolioDownloadProgress, even with the same fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final FolioDownloadProgress other = (FolioDownloadProgress)obj;
        if (_state != other._state)
        {
            return false;
        }
        if (_totalRequestedBytes != other._totalRequestedBytes)
        {
            return false;
        }
        return true;
    }

    /**
     * A null argument keeps the current value. For example, cloneForUpdate(null, null, 500L, null,
     * null, State.DOWNLOADING) returns a copy with the same totals, 500 bytes downloaded and state
     * DOWNLOADING.
     */
    public FolioDownloadProgress cloneForUpdate(
            final Long totalBytes,
            final Long totalRequestedBytes, 
            final Long bytesDownloaded,
            final Long bytesRequested,
            final Long bytesFailed,
            final State state) 
    {
        final FolioDownloadProgress clone = new FolioDownloadProgress(
            totalBytes != null ? totalBytes : this.getTotalBytes());
        // The base class fills the inherited counters on the clone; the constructor argument has
        // already covered totalBytes.
        super.override(clone, totalBytes, bytesDownloaded, bytesRequested, bytesFailed);

        override(clone, totalRequestedBytes, state);
        
        return clone;
    }

    protected void override(
            final FolioDownloadProgress clone,
            final Long totalRequestedBytes,
            final State state) 
    {
        // The fallback values are read from this object, so calling override on the snapshot being
        // replaced carries its fields forward.
        clone._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
        clone._state = state != null ? state : _state;
    }


}
