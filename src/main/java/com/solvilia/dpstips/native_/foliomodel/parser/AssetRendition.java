/*
 * Describes one rendition of an asset: its type, size and source Uri, plus includesOverlays and
 * paginated flags that both default to false.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import android.net.Uri;

import com.solvilia.dpstips.native_.foliomodel.Dimension;

class AssetRendition {
    public AssetType type;
    public Dimension size;
    public Uri source;
    public boolean includesOverlays = false;
    public boolean paginated = false;
}
