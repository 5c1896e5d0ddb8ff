/*
 * Groups one tile's index, content asset, bounds within the content stack and two thumbnail
 * assets. Its overlay list is final but starts empty and is filled after construction.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
    public final int index;

    // content
    public final Asset content;

    // bounds within the content stack
    public final Rect bounds;

    // a thumbnail image for this content
    public final Asset browseThumbnail;

    public final Asset scrubberThumbnail;

    public final List<Overlay> overlays = new ArrayList<>();

    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
