/*
 * Builds comparable priorities for preview loads, each holding a load reason and a tiebreaker
 * drawn from one counter shared by all generators. compareTo orders first by the reason's enum
 * position and then by tiebreaker, so within one reason an earlier-generated priority compares
 * lower.
 */
package com.solvilia.dpstips.native_.library.preview;

import java.util.concurrent.atomic.AtomicLong;

// Orders preview load requests by load reason first, then by the order in which the
// priorities were generated.

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority>
{
  public static enum LoadReason {
    /**
     * Declaration order sets the reason order in compareTo: IN_VIEW compares lower than
     * MEMORY_PRE_CACHE, which compares lower than DISK_PRE_CACHE.
     */
    IN_VIEW, MEMORY_PRE_CACHE, DISK_PRE_CACHE;
  }
  
  /**
   * This counter is static, so tiebreakers keep increasing across every generator and reason. The
   * first value handed out is 1.
   */
  private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);
  
  private final LoadReason _reason;
  private final Long _tiebreaker;
  
  public static class PreviewLoadPriorityGenerator
  {
    private final LoadReason _reason;
    
    public PreviewLoadPriorityGenerator(LoadReason reason)
    {
      _reason = reason;
    }
    
    public synchronized PreviewLoadPriority getNext()
    {
      return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
    }
  }
  
  @Override
  public int compareTo(PreviewLoadPriority other) {
    if (other == null) {
      throw new IllegalArgumentException("Cannot compare to null.");
    }
    
    int reasonOrder = _reason.compareTo(other._reason);
    
    if (reasonOrder == 0) {
      // For example, two MEMORY_PRE_CACHE priorities with tiebreakers 5 and 9 compare negative
      // from the first to the second.
      return _tiebreaker.compareTo(other._tiebreaker);
    }
    
    return reasonOrder;
  }
  
  @Override
  public String toString() {
    return _reason.toString() + ", " + _tiebreaker.toString();
  }
  
  PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
    _reason = reason;
    _tiebreaker = tiebreaker;
  }
  
  private static Long getLowestPriorityTiebreaker() {
	  return _lowestPriorityTieBreaker.incrementAndGet();
  }
}
