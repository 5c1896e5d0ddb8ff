/*
 * Serializable value object holding one article's metadata as public fields that callers fill and
 * read directly. Every field starts as null, so an unset property can be told apart from a false,
 * zero or empty value. Nothing here validates, derives or keeps fields consistent with each other.
 */
package com.solvilia.dpstips.native_.model.vo;

import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Java serialization writes every non-transient field, so Tile, Version, TargetDimension and the
 * other field types must also be Serializable for an instance to serialize.
 */
public class ArticleDescriptor
    implements Serializable
{
    public String id = null;
    public String serverId = null;
    public Integer serverVersion = null;
    public Integer index = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;
    public String md5 = null;
    public String section = null;
    /**
     * Null means no priority was given; DownloadPriority.fromString also returns null for a null
     * or unrecognised string.
     */
    public DownloadPriority downloadPriority = null;
    public Integer portraitPages = null;
    public Integer landscapePages = null;
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;
    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;
    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
    public String author = null;
    public String kicker = null;
    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;
    public Boolean hideFromToc = null;
    public TargetDimension targetDimensions = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;
    public Date lastUpdated = null;
    public Boolean alwaysDisplayOverlays = null;
    public Boolean enableZooming = null;
    /**
     * Unlike the descriptor lists in FolioDescriptor, tags and intents start null, so readers must
     * check for null before iterating.
     */
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;

    // Other metadata that doesn't fit in the above property categories.
    public HashMap<String, String> otherMetadata = null; // name-value pairs

    /**
     * Points at the article's files on disk; null until something assigns it.
     */
    public File root = null;  // root file
    public Boolean isTrustedContent = null;
}
