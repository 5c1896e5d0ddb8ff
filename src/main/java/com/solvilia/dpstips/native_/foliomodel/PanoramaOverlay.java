/*
 * Panorama overlay data: view limits, initial rotation, field of view settings and six assets per
 * orientation.
 */
package com.solvilia.dpstips.native_.foliomodel;

public class PanoramaOverlay extends Overlay
{

    public float upLimit = 0.0f;
    public float downLimit = 0.0f;
    public float leftLimit = 0.0f;
    public float rightLimit = 0.0f;
    public float rotX = 0.0f;
    public float rotY = 0.0f;
    public float initialFieldOfView = 55.0f;
    public float minFieldOfView = 0.0f;
    public float maxFieldOfView = 100.0f;
    public boolean useRectilinearFieldOfView = false;
    /**
     * Fixed arrays of six slots, each null until assigned.
     */
    public Asset[] portraitAssets = new Asset[6];
    public Asset[] landscapeAssets = new Asset[6];

    public PanoramaOverlay(String id)
    {
        super(id);
    }
}
