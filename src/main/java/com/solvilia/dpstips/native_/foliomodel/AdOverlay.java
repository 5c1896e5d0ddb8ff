/*
 * Ad overlay data: a provider and slot name plus keyword sets and key-value pairs, all starting
 * empty rather than null.
 */
package com.solvilia.dpstips.native_.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    public String provider = "";
    
    public String slotName = "";
    
    /**
     * Linked sets drop duplicate keywords while keeping insertion order, and the linked map keeps
     * key order the same way.
     */
    public Set<String> keywords = new LinkedHashSet<String>();
    
    public Set<String> blockingKeywords = new LinkedHashSet<String>();
    
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();
    
    public AdOverlay(String id)
    {
        super(id);
    }
}
