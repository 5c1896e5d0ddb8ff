/*
 * Extends the folio descriptor with the parsed data of one content stack. This covers layout and
 * scrolling options, display metadata, content flags, and per-orientation asset and overlay lists.
 * Text fields default to empty strings, and flags default to false except alwaysDisplayOverlays.
 * The asset and overlay lists, contentId, lastUpdated, toc and subFolio stay null until assigned,
 * so readers must check for null.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import android.net.Uri;

import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {
    private static final long serialVersionUID = 1L;

    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

    public LayoutType layout = LayoutType.VERTICAL;

    public boolean alwaysDisplayOverlays = true;

    public boolean enableZooming = false;

    public String title = "";
    public String description = "";
    public String author = "";
    public String kicker = "";

    public String contentId;

    public ArrayList<String> tags = new ArrayList<>();
    public ArrayList<String> intents = new ArrayList<>();
    public boolean hasPhoto = false;
    public boolean hasVideo = false;
    public boolean hasAudio = false;
    public boolean hasSlideshow = false;
    public boolean isAdvertisement = false;
    public boolean hideFromToc = false;
    public HashMap<String, String> otherMetadata = new HashMap<>();

    public Date lastUpdated;

    public List<ContentStackAsset> portraitAssets;
    public List<ContentStackAsset> landscapeAssets;

    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;

    public String section = "";
    public boolean isTrustedContent = false;

    public Uri toc;
    public String subFolio;
}
