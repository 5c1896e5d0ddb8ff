/*
 * Groups the content, thumbnail and scrubber renditions of one stack asset.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

class ContentStackAsset {
    public AssetRendition content;

    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
