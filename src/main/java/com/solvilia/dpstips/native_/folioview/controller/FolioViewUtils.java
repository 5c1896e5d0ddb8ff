/*
 * Works out values for showing a folio and its articles that depend on orientation: the
 * orientation itself, overlay bounds, target size, tiles, page count, layout policy and smooth
 * scrolling. Each article query first takes the orientation from the article's folio. That step
 * asks the statically injected DeviceUtils only when the folio supports both orientations. For
 * tiles, page count, layout policy and target size, an ArticleDescriptor's values are used while
 * the article's manifest is not loaded; once it is loaded, the Article's own values are used.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HtmlAsset;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.SupportedOrientations;
import com.solvilia.dpstips.native_.foliomodel.TargetDimension;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {

    @Inject
    public FolioViewUtils() { }

    /**
     * Null until FolioViewUtils$$StaticInjection runs inject, so a folio that supports both
     * orientations cannot be resolved before then.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    public Orientation getCurrentFolioOrientation(Folio folio) {
        // Portrait is the default for any value other than BOTH and LANDSCAPE_ONLY. For example,
        // BOTH follows the device's current orientation, LANDSCAPE_ONLY gives landscape, and every
        // other value gives portrait.
        Orientation newOrientation = Orientation.PORTRAIT;

        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            newOrientation = _deviceUtils.getCurrentOrientation();
        }
        else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            newOrientation = Orientation.LANDSCAPE;
        }
        return newOrientation;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        // Any orientation other than PORTRAIT, including null, selects the landscape bounds. The
        // overlay's own Rect object is returned, so a caller that changes it changes the overlay.
        Rect newBounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
        return newBounds;
    }

    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    public Orientation getArticleOrientation(Article article) {
        // An article has no orientation of its own here; it always uses its folio's orientation.
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    public Dimension getCurrentFolioDimensions(Folio folio) {
        Dimension dimension;

        TargetDimension folioTargetDimension = folio.getTargetDimensions();
        Orientation orientation = getCurrentFolioOrientation(folio);
        // Portrait passes (narrow, wide) and landscape swaps them. With narrow 768 and wide 1024,
        // portrait gives (768, 1024) and landscape gives (1024, 768).
        if(orientation == Orientation.PORTRAIT) {
            dimension = new Dimension(folioTargetDimension.narrowDimension, folioTargetDimension.wideDimension);
        } else {
            dimension = new Dimension(folioTargetDimension.wideDimension, folioTargetDimension.narrowDimension);
        }
        return dimension;
    }

    public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
        List<Tile> tiles;
        boolean usePortraitValues = articleIsPortrait(article);
        if (usePortraitValues) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                tiles = articleDescriptor.portraitTiles;
            } else {
                tiles = article.getPortraitTiles();
            }
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                tiles = articleDescriptor.landscapeTiles;
            } else {
                tiles = article.getLandscapeTiles();
            }
        }

        return tiles;
    }

    public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
        int pages;
        boolean usePortraitValues = articleIsPortrait(article);
        if (usePortraitValues) {
            // Descriptor page counts are returned as they are, without the -1 fallback below.
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                pages = articleDescriptor.portraitPages;
            } else {
                pages = article.getPortraitPages();
                // -1 marks an unknown count, so the tile count is used instead. For example, -1
                // with 5 portrait tiles gives 5, and -1 with null tiles stays -1.
                if (pages == -1) {
                    List<Tile> tiles = article.getPortraitTiles();
                    if (tiles != null) {
                        pages = tiles.size();
                    }
                }
            }
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                pages = articleDescriptor.landscapePages;
            } else {
                pages = article.getLandscapePages();
                // Same -1 to tile-count fallback as the portrait branch, but using the landscape
                // tiles.
                if (pages == -1) {
                    List<Tile> tiles = article.getLandscapeTiles();
                    if (tiles != null) {
                        pages = tiles.size();
                    }
                }
            }
        }
        return pages;
    }

    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
        LayoutType layoutType;
        boolean usePortraitValues = articleIsPortrait(article);
        if (usePortraitValues) {
            // Same source rule as for tiles: descriptor values before the manifest loads, Article
            // values after.
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                layoutType = articleDescriptor.portraitLayoutPolicy;
            } else {
                layoutType = article.getPortraitLayoutPolicy();
            }
        } else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                layoutType = articleDescriptor.landscapeLayoutPolicy;
            } else {
                layoutType = article.getLandscapeLayoutPolicy();
            }
        }
        return layoutType;
    }

    /**
     * Unlike the other article queries, this one has no descriptor fallback and always reads from
     * the Article.
     */
    public boolean isCurrentArticleSmoothscrolling(Article article) {
        boolean result;
        boolean usePortraitValues = articleIsPortrait(article);
        if (usePortraitValues) {
            result = article.isPortraitSmoothscrolling();
        } else {
            result =  article.isLandscapeSmoothscrolling();
        }
        return result;
    }

    public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {
        Dimension dimension;

        TargetDimension articleTargetDimension;
        // The data source is chosen before orientation is checked, so both orientations take their
        // size from the same TargetDimension.
        if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
            articleTargetDimension = articleDescriptor.targetDimensions;
        } else {
            articleTargetDimension = article.getTargetDimensions();
        }

        // The same narrow/wide swap as for folios, but driven by the folio's current orientation.
        if(articleIsPortrait(article)) {
            dimension = new Dimension(articleTargetDimension.narrowDimension, articleTargetDimension.wideDimension);
        } else {
            dimension = new Dimension(articleTargetDimension.wideDimension, articleTargetDimension.narrowDimension);
        }
        return dimension;
    }

    public boolean isCurrentArticleHTML(Article article) {
        // A null descriptor makes this read the Article's own tiles. The result is true as soon as
        // any tile holds an HtmlAsset, and false for a null or empty list.
        List<Tile> tiles = getCurrentArticleTiles(article, null);
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (tile.content instanceof HtmlAsset) {
                    return true;
                }
            }
        }
        return false;
    }
}
