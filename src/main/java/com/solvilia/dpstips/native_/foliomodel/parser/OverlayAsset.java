/*
 * Describes one overlay asset entry, with its id, orientation, source, size and tag. Its type
 * defaults to RASTER.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import com.solvilia.dpstips.native_.foliomodel.Dimension;

class OverlayAsset {
    public String id;
    public boolean isLandscape;
    public String source;
    public Dimension size;
    public AssetType type = AssetType.RASTER;
    public String tag;
}
