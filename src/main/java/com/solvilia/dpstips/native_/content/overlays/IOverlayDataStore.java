package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.foliomodel.Overlay;

/**
 * Stores overlay data.
 *
 */
public interface IOverlayDataStore {

    /**
     * Retrieves the data stored for an overlay.
     *
     * @param overlay overlay whose data is to be retrieved.
     * @return the stored data.
     */
    public Object retrieveDataForOverlay(Overlay overlay);

    /**
     * Stores data for an overlay.
     *
     * @param overlay The overlay whose data is to be stored.
     * @param data Data to be stored.
     */
    public void storeDataForOverlay(Overlay overlay, Object data);
}
