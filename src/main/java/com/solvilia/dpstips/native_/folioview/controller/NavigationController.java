/*
 * Moves the reader around a folio by writing ScrollPosition objects into the folio, which picks
 * the focused article, and into single articles, which picks the shown tile or page, passing this
 * controller as the source of each change. setCurrentFolio must run first: it stores the folio and
 * builds a back stack manager, and most public methods throw IllegalStateException until then.
 * handleNavToUri turns a navto URI into a target article index plus an optional fragment;
 * handleFragments positions that article from the fragment before setFolioPosition scrolls the
 * folio to it. Right binding reverses article order, and for horizontal articles it also reverses
 * page order.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.solvilia.dpstips.native_.InAppBrowserActivity;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingList;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides various ways to navigate within a folio.  States the view should
 * adhere to when navigating:
 *
 * 1) The article scroll position is set to the left of the first tile.
 * 2) The folio scroll position is centered on the focused article.
 *
 * Given these assumptions, navigation to any article can be achieved by:
 * 1) Set the article position to the first or last tile.
 * 2) Set the folio's scroll position to the article index.
 */
@Singleton
public class NavigationController {
    /**
     * Which end of an article's tile list to scroll to; callers flip FIRST and LAST for
     * right-bound horizontal articles, whose tiles run against reading order.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * RESET_ARTICLE_POSITION makes setFolioPosition also move the target article to its starting
     * tile before the folio scrolls.
     */
    public enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION
    }

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Both fields stay null until setCurrentFolio; verifyInitialized checks only _folio.
     */
    private volatile Folio _folio;
    private volatile FolioBackStackManager _backStackManager;

    @Inject
    public NavigationController() {
        _folio = null;
        _backStackManager = null;
    }

    public void setCurrentFolio(Folio folio) {
        _folio = folio;

        // A new back stack manager is created on every call and tied to this folio, so saved
        // positions are per folio.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Scrolls article within the layout to the first or last tile, as given by the boundary.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary,
                                   ScrollPosition.ScrollPositionOptions options) {
        verifyInitialized();
        if (boundary == null) { throw new IllegalArgumentException("boundary argument should not be null."); }
        if (article == null) { throw new IllegalArgumentException("article argument should not be null."); }

        // A null tile list means no layout for the current orientation; navigation is dropped with
        // a warning rather than an exception.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in " +
                    "article %s.", article.getId());

            return;
        }

        // FIRST picks tile 0 and LAST the final tile; an empty list gives index -1 (or 0 past the
        // end), which getOffsetForTileIndex turns into -1, so the call ends without moving.
        int tileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : (tiles.size() - 1);

        int offset = getOffsetForTileIndex(article, tileIndex);
        if (offset < 0) {
            return;
        }

        // The offset is the tile's leading edge and the same tile index fills all three index
        // slots; LAST on a 5-tile article gives index 4 and tile 4's left or top.
        ScrollPosition newScrollPosition = new ScrollPosition(offset, tileIndex, tileIndex, tileIndex);
        newScrollPosition.setOptions(options);

        article.setScrollPosition(newScrollPosition, this, true);
    }

    /**
     * Same as above with no scroll options.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Scrolls article index to pageNumber.  If flattenedAndRightBinding, converts the page number to an unflattened index.
     */
    public void setArticlePosition(int articleIndex, double pageNumber, boolean flattenedAndRightBinding) {
        verifyInitialized();
        // pageNumber may be fractional: 2.5 means halfway through tile 2.
        if (pageNumber < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.",
                    pageNumber, articleIndex);

            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.",
                    articleIndex);

            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in " +
                         "article index %s.", articleIndex);

            return;
        }

        // Valid pages are in [0, tiles.size()); with 4 tiles, 3.9 passes and 4 is rejected.
        if (pageNumber >= tiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.",
                    pageNumber, articleIndex);

            return;
        }

        // Right-bound horizontal tiles are in reverse order, so page p becomes index size - p - 1:
        // with 4 tiles page 0 becomes 3 and 1.25 becomes 1.75; 3.5 would give -0.5, which Math.max
        // clamps to 0.
        if (flattenedAndRightBinding &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            pageNumber = Math.max(0, tiles.size() - pageNumber - 1);
        }

        // The integer part picks the tile and the fraction is the share of that tile's length
        // added to its leading edge.
        double integralPart = Math.floor(pageNumber);
        double percentOfTile = pageNumber - integralPart;

        Tile tile = tiles.get((int) integralPart);
        Rect tileBounds = tile.bounds;

        int offset;

        // Horizontal uses the left edge and width, otherwise the top edge and height; page 1.25 on
        // a tile with left 1000 and width 800 gives 1000 + 200 = 1200.
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            offset = tileBounds.left + (int) Math.round(percentOfTile * tileBounds.width());
        }
        else {
            offset = tileBounds.top + (int) Math.round(percentOfTile * tileBounds.height());
        }

        // Casting truncates the fraction, which for non-negative pages equals the floor, so the
        // focus indexes name the tile holding the offset.
        ScrollPosition newScrollPosition = new ScrollPosition(offset, (int) pageNumber, (int) pageNumber,
                (int) pageNumber);

        // This overload always forces the reset option, unlike the boundary overload, which takes
        // options from its caller.
        newScrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);

        article.setScrollPosition(newScrollPosition, this, true);
    }

    /**
     * Scrolls folio to a given article, leaving the article position alone.
     */
    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Scrolls folio to a given article with any specified options for resetting the article position.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();
        // An unknown id gives -1, which the index overload ignores; a null article throws
        // NullPointerException at getId.
        int articleIndex = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIndex, options);
    }

    /**
     * Scrolls folio to a given article index.
     * The article position is reset only when RESET_ARTICLE_POSITION is given; otherwise the article
     * stays at whatever offset it was at the last time it was scrolled to.
     */
    public void setFolioPosition(int articleIndex, SetFolioPositionOptions options) {
        verifyInitialized();
        // Out-of-range indexes, including the -1 from a failed id lookup, are ignored without
        // logging.
        if (articleIndex < 0 || articleIndex >= _folio.getArticles().size()) {
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);

        // The article is reset before the folio scrolls, so it is on its starting tile when it
        // comes into focus: the last tile for right-bound horizontal articles, the first
        // otherwise.
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            boolean flattenedAndRightBinding = isFlattenedAndRightBinding(article);

            setArticlePosition(article,
                    flattenedAndRightBinding ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // Each article takes one folio width, so the offset is index times width; index 3 at width
        // 1024 gives 3072.
        ScrollPosition newScrollPosition = new ScrollPosition(
                folioDimensions.width * articleIndex, articleIndex, articleIndex, articleIndex);

        // Set the current scroll position
        _folio.setScrollPosition(newScrollPosition, this, true);
    }

    public void handleNavToUri(Uri uri) {
        verifyInitialized();
        // The scheme match ignores case; any other scheme is logged and ignored.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);

            return;
        }

        // The authority is either the word relative or an article id; the lookup runs either way
        // and gives -1 when no article has that id.
        String schemeSpecificPart = uri.getAuthority();

        int articleIndex = getArticleIndexById(_folio, schemeSpecificPart);
        List<String> qualifierSeqments = uri.getPathSegments();
        String fragment = uri.getFragment();

        // relative with no path segments falls through to the absolute branch below.
        if (schemeSpecificPart.equalsIgnoreCase("relative") &&
                 qualifierSeqments != null &&
                 !qualifierSeqments.isEmpty()) {

            // relative navigation
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);

            // More than one path segment is only logged and nothing moves.
            if (qualifierSeqments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSeqments.size());
            }
            else {
                String qualifer = qualifierSeqments.get(0);

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifer);

                // Every relative target is measured from the folio's focused article index.
                int currentFolioPos = _folio.getScrollPosition().getFocusIndex();

                if (qualifer.equalsIgnoreCase("first")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifer);

                    // first means first in reading order: the last index for right binding, 0
                    // otherwise.
                    articleIndex = _folio.isRightBinding() ? (_folio.getArticles().size() - 1) : 0;

                    // Targeting the already focused article is a no-op, so its current page is
                    // kept.
                    if (articleIndex ==  currentFolioPos) {
                        // same article, do nothing
                        return;
                    }

                    handleFragments(fragment, articleIndex);

                    setFolioPosition(articleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
                else if (qualifer.equalsIgnoreCase("last")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifer);

                    // last mirrors first: index 0 for right binding, the final index otherwise.
                    articleIndex = _folio.isRightBinding() ? 0 : (_folio.getArticles().size() - 1);

                    if (articleIndex ==  currentFolioPos) {
                        // same article, do nothing
                        return;
                    }

                    handleFragments(fragment, articleIndex);

                    setFolioPosition(articleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
                else if (qualifer.equalsIgnoreCase("next")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s]" +" currentFolioPos [%s]", uri, qualifer, currentFolioPos);

                    // Right binding reverses direction, so next is the focus index minus one;
                    // focus 2 goes to 1, and focus 0 gives -1, which stops here.
                    articleIndex = _folio.isRightBinding() ? (currentFolioPos - 1) : (currentFolioPos + 1);

                    if (!isArticleIndexValid(articleIndex)) { //there's no "next" article
                        return;
                    }
                    else if (articleIndex ==  currentFolioPos) {
                    // same article, do nothing
                        return;
                    }

                    handleFragments(fragment, articleIndex);

                    setFolioPosition(articleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
                else if (qualifer.equalsIgnoreCase("previous")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifer);

                    // previous is the mirror of next: focus plus one for right binding, minus one
                    // otherwise.
                    articleIndex = _folio.isRightBinding() ? (currentFolioPos + 1) : (currentFolioPos - 1);

                    if (!isArticleIndexValid(articleIndex)) { //there's no "previous" article
                        return;
                    }
                    else if (articleIndex ==  currentFolioPos) {
                        // same article, do nothing
                        return;
                    }

                    handleFragments(fragment, articleIndex);

                    setFolioPosition(articleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
                else if (isInteger(qualifer)) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifer);

                    // The number counts articles in reading order; in a right-bound folio of 10
                    // articles, 0 maps to index 9 and 3 to index 6, and results out of range stop
                    // silently.
                    articleIndex = _folio.isRightBinding()
                            ? (_folio.getArticles().size() - Integer.parseInt(qualifer) - 1)
                            : Integer.parseInt(qualifer);

                    if (!isArticleIndexValid(articleIndex)) { //there's no article at the given index
                        return;
                    }
                    else if (articleIndex ==  currentFolioPos) {
                        // same article, do nothing
                        return;
                    }

                    handleFragments(fragment, articleIndex);

                    setFolioPosition(articleIndex, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
                else if (qualifer.equalsIgnoreCase("current")) {
                    // here currentFolioPos is equal to articleIndex, just reset the article position
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifer);
                    // current allows the fragment to page relatively with next or previous; the
                    // article is reset only when there is no fragment, so a fragment's positioning
                    // is not undone.
                    articleIndex = currentFolioPos;
                    handleFragments(fragment, articleIndex, true);
                    SetFolioPositionOptions options = (fragment == null)
                            ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE;
                    setFolioPosition(articleIndex, options);
                }
                else if (qualifer.equalsIgnoreCase("reset")) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifer);
                    // reset scrolls to the first reading-order article, resets every article and
                    // restarts the folio activity.
                    resetToBeginningOfFolio();
                }
                else {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifer);
                }
            }

        }
        else {
            // absolute article ID navigation
            handleFragments(fragment, articleIndex);

            // With a fragment the position it set is kept; without one the article returns to its
            // start. An unknown id gives -1, so both steps do nothing.
            SetFolioPositionOptions options = fragment == null
                    ? SetFolioPositionOptions.RESET_ARTICLE_POSITION
                    : SetFolioPositionOptions.NONE;

            setFolioPosition(articleIndex, options);
        }
    }

    /**
     * Handles a uri, either by opening it inside an in-app browser or redirecting it to an external app.
     */
    public void handleUri(final Uri uri, boolean launchBrowserForHttp) {
        String mimeType = UriUtils.getMimeType(uri);

        // A null or HTML MIME type opens the in-app browser when launchBrowserForHttp is set;
        // every other case, including non-HTML types, goes to the external intent handler.
        // Locale.ENGLISH keeps the html match independent of the device locale.
        if (launchBrowserForHttp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity currentActivity = MainApplication.getCurrentActivity();

            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);

                intent.putExtra("url", uri.toString());
                // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }

    public void handleGoToUri(Uri uri) {
        verifyInitialized();
        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);

            return;
        }

        String schemeSpecificPart = uri.getAuthority();
        String pathSpecificPart = uri.getPath();

        // Authority and path must match exactly and case-sensitively, unlike the scheme; any other
        // goto target is ignored with no log.
        if (schemeSpecificPart.compareTo("ApplicationViewState") == 0 &&
                pathSpecificPart.compareTo("/library") == 0) {
            gotoLibrary();
        }else if(schemeSpecificPart.compareTo("FolioNavigation") == 0 &&
                 pathSpecificPart.compareTo("/lastview") == 0){
            goToLastSavedPosition();
        }
    }

    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {

            Intent intent = new Intent(currentActivity, LibraryActivity.class);

            // CLEAR_TOP with SINGLE_TOP returns to an existing library activity in the task,
            // finishing those above it, instead of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

            currentActivity.startActivity(intent);

        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    /**
     * Tells the back stack manager to go to the previous position (if any).
     */
    public void goToLastSavedPosition() {
        verifyInitialized();

        // The manager is non-null here because setCurrentFolio sets it together with the checked
        // folio.
        _backStackManager.goBackToLastSavedLocation();
    }

    /**
     * Is there a reading position that can be navigated to?
     *
     * @return true if back button should be enabled
     */
    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();

        return _backStackManager.canGoToPreviousReadingPosition();
    }

    /**
     * This signal fires whenever a new previous position is saved - either when
     * a non-contiguous navigation occurs, or from a save of a new bookmark.
     *
     * @return The signal.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();

        return _backStackManager.getNewPositionSavedSignal();
    }

    /**
     * Called after a navigation has occurred and will cause the back stack to navigate backward to the previous
     * contiguous location.
     */
    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();

        return _backStackManager.getNavigatedBackSignal();
    }

    /**
     * Parse and set any named anchor location, or position the page if the uriFragment is a number.
     */
    private void handleFragments(String uriFragment, int articleIndex) {
        handleFragments(uriFragment, articleIndex, false);
    }

    private void handleFragments(String uriFragment, int articleIndex, boolean supportRelativePaging) {
        // A null fragment leaves the article's position untouched, which is why callers then
        // choose RESET_ARTICLE_POSITION.
        if (uriFragment == null) {
            // No fragments to handle
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown " +
                            "article index %s.",
                    uriFragment, articleIndex);

            return;
        }

        Article article = _folio.getArticles().get(articleIndex);

        // HTML articles take any fragment text as a named anchor, including numbers and first or
        // last.
        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            // Not flattened, so set named anchor on article
            article.setNamedAnchor(uriFragment);
            return;
        }

        ArticleBoundary boundary = parseBoundary(uriFragment);

        // FIRST and LAST are in reading order, so they are flipped for right-bound horizontal
        // articles, whose tiles run in reverse.
        if (boundary != null) {
            // The article is flattened, so is either going to be set to FIRST or LAST.
            if (isFlattenedAndRightBinding(article)) {
                // reverse the order, flip the boundary
                boundary = (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
            }

            setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
        } else if (supportRelativePaging && uriFragment.equalsIgnoreCase("next")) { // Next and previous only with relative paging
            // go to the next page if possible
            int targetPage = getCurrentFocusedPageNumber(article) + 1;

            // A target equal to the page count passes here; setArticlePosition then rejects it
            // unless it is below the tile count.
            if (targetPage < 0 || targetPage > _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                return;
            }

            // Passing isRightBinding lets setArticlePosition map the reading-order page back to a
            // tile index, undoing the mapping in getCurrentFocusedPageNumber.
            setArticlePosition(articleIndex, targetPage, _folio.isRightBinding());
        } else if (supportRelativePaging && uriFragment.equalsIgnoreCase("previous")) {
            // go to the previous page if possible
            int targetPage = getCurrentFocusedPageNumber(article) - 1;

            if (targetPage < 0 || targetPage > _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                return;
            }

            setArticlePosition(articleIndex, targetPage, _folio.isRightBinding());
        } else {
            try {
                // The article is flattened, so set the offset appropriately.
                double pageNumber = Double.valueOf(uriFragment);

                setArticlePosition(articleIndex, pageNumber, _folio.isRightBinding());
            } catch (NumberFormatException ex) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
            }
        }
    }

    private int getOffsetForTileIndex(Article article, int tileIndex) {
        List<Tile> tileList = _folioViewUtils.getCurrentArticleTiles(article, null);
        // Missing tiles or an out-of-range index return -1, which callers treat as no move.
        if (tileList == null || (tileIndex < 0 || tileIndex >= tileList.size())) {
            return -1;
        }

        // The offset is the tile's left edge for horizontal layout, otherwise its top edge.
        return _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL ?
                tileList.get(tileIndex).bounds.left : tileList.get(tileIndex).bounds.top;
    }

    /**
     * Case-insensitive linear scan: the first match wins among duplicate ids, -1 means no match,
     * and a null id matches nothing because equalsIgnoreCase(null) is false.
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();

        int index;

        for (index = 0; index < articles.size(); index++) {
            if (articles.get(index).getId().equalsIgnoreCase(articleId)) {
                break;
            }
        }

        return index == articles.size() ? -1 : index;
    }

    /**
     * Only the folio is checked; it is the marker that setCurrentFolio has run.
     */
    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Returns null for anything but first or last, ignoring case, so callers fall through to other
     * fragment forms.
     */
    private static ArticleBoundary parseBoundary(String boundary) {
        if (boundary.equalsIgnoreCase("first")) {
            return ArticleBoundary.FIRST;
        }
        else if (boundary.equalsIgnoreCase("last")) {
            return ArticleBoundary.LAST;
        }

        return null;
    }

    /**
     * True for anything Integer.parseInt accepts, including signs such as -3 or +2; values outside
     * the int range give false.
     */
    private boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null-safe, so it can be used without verifyInitialized.
     */
    private boolean isArticleIndexValid(int articleIndex) {
        return _folio != null &&
                articleIndex >= 0 &&
                articleIndex < _folio.getArticles().size();
    }

    /**
     * Reset the folio to an initial state.
     * The folio position should be to the first/last article.
     * All articles should have their scroll positions reset to the first/last tile.
     */
    private void resetToBeginningOfFolio() {

        // reset folio's article index
        if (_folio.isRightBinding()) {
            // The starting article is the last index for right binding and 0 otherwise.
            setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
        else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }

        // reset page
        for (Article article : _folio.getArticles()) {
            // Every article, not only the focused one, goes back to its starting tile.
            boolean flattenedAndRightBinding = isFlattenedAndRightBinding(article);
            setArticlePosition(article,
                    flattenedAndRightBinding ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        // The folio activity is restarted only after all positions are written.
        reopenFolioActivity();
    }

    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);

            // CLEAR_TOP finishes activities above an existing folio activity; folioId names the
            // folio to show and isResetActivity marks the restart.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());

            intent.putExtra("isResetActivity", true);

            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    // return the given page number, takes into account HORIZONTAL layout policy and reverses page number
    private int getCurrentFocusedPageNumber(Article article) {
        // Converts the focused tile index to a reading-order page: in a right-bound horizontal
        // article with 8 pages, focus 7 is page 0 and focus 0 is page 7.
        ScrollPosition scrollPosition = article.getScrollPosition();

        int pageNum;
        if (isFlattenedAndRightBinding(article)) {
            pageNum = _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - scrollPosition.getFocusIndex() - 1;
        }
        else {
            pageNum = scrollPosition.getFocusIndex();
        }
        return pageNum;
    }

    /**
     * Page order is reversed only when the folio is right-bound and the article's current layout
     * is horizontal.
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        return _folio.isRightBinding() &&
               _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
    }
}
