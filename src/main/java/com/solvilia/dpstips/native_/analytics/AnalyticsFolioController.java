/*
 * Keeps track of the folio, article and screen in view and turns each change into tracker calls.
 * updateAnalyticsContentInformation is the entry point. It first switches folio state when the
 * folio id changes. Then, for the focused article only, it reloads article data on an article
 * change and marks pages viewed. Viewed pages are bits in the article's BitSet, and end of article
 * is reported once every page below the page count is set. HTML articles derive the page count
 * from content and view heights and feed scroll positions back through
 * markPageViewedForHtmlContent.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the folio, article and screen currently being viewed, reporting content views and
 * end of article views to the {@link TrackerService}.
 */
@Singleton
public class AnalyticsFolioController {
    /**
     * -1 means no stack is current, so any real article index counts as an article change.
     */
    private int _currentStackIndex = -1;
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * Integer.MAX_VALUE stands for an unknown page count; with it, the end-of-article check cannot
     * be met in practice.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
    private HtmlAssetView _htmlView = null;
    /**
     * Zero means the view height is unknown; markPageViewedForHtmlContent returns early while it
     * is zero, which also avoids dividing by it.
     */
    private int _htmlViewHeight = 0;
    private String _folioId = null;

    @Inject TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * Resets every field to its nothing-in-view value and detaches this controller from the
     * current HTML view, if any.
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;

        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();

        }
        _htmlView = null;
    }

    /**
     * Updates the folio tracker with folio information when a different folio is viewed.
     * @param folio {@link Folio} containing folio info.
     */
    private void updateFolioInformation(Folio folio) {
        // Acts only on the first folio or a different folio id. Clearing first stops a stack index
        // left from the old folio from matching an index in the new folio and hiding an article
        // change.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            clearCurrentPosition();
            _folioId = folio.getId();

            _trackerService.setFolio(
                _folioId,
                folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(),
                folio.getSubscriberType(),
                folio.getSupportedOrientations());
        }
    }


    /**
     * Updates the folio stack and screen being viewed, and tracks the article and screen view
     * in the analytics tracker.
     * @param article the {@link Article} that is now being viewed.
     */
    public void updateAnalyticsContentInformation(
              final Article article,
              final ArticleDescriptor descriptor,
              final boolean isHtmlArticle,
              final IContent contentView) {
        final Folio folio = article.getFolio();

        updateFolioInformation(folio);

        int articleIndex = article.getIndex();
        ScrollPosition folioScrollPosition = folio.getScrollPosition();
        // Only the article at the folio's focus index is tracked; calls for any other article
        // leave article and page state untouched.
        if (articleIndex == folioScrollPosition.getFocusIndex()) {
            boolean articleHasChanged = (_currentStackIndex != articleIndex);

            if (articleHasChanged) {
                updateArticleInformation(
                    articleIndex,
                    isHtmlArticle,
                    contentView,
                    article,
                    descriptor,
                    folio);
            }

            // Runs on every call, even when the article is unchanged, so screen changes and
            // scrolling within the article are still recorded.
            updatePageInformation(articleHasChanged, isHtmlArticle, descriptor, folio);
        }
    }

    private void updateArticleInformation(
              final int articleIndex,
              final boolean isHtmlArticle,
              final IContent contentView,
              final Article article,
              final ArticleDescriptor descriptor,
              final Folio folio) {
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }

        _trackerService.setArticleInformation(
                article.getTitle(),
                article.isAdvertisement(),
                articleIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(article, descriptor));

        _currentStackIndex = articleIndex;
        _currentArticle = article;

        if (isHtmlArticle) {
            processHtmlArticle(contentView);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages =
                _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle, descriptor);
        }

        // Loaded after the page count is set. A null result is only logged, and markPageViewed
        // then skips every mark for this article.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    private void processHtmlArticle(IContent contentView) {
        if (contentView instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) contentView;

            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            // A non-positive height means sizes are not known yet. The page count goes back to
            // unknown and the view height to zero, which blocks page marking until
            // htmlContentHeightUpdated sets real values.
            if (contentHeight <= 0 || _htmlViewHeight <= 0) {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            } else {
                // Rounds up so a partial last page counts: content height 2500 over a 1000 view
                // gives ceil(2.5) = 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / _htmlViewHeight);
            }
            _htmlView.setAnalyticsContentTracker(this, contentHeight <= 0);
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article," +
                    " but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;
        }
    }

    /**
     * Recomputes the page count from the new heights and re-marks the page at the current scroll.
     * It needs _htmlView set, since getScrollY is called on it.
     */
    public void htmlContentHeightUpdated(int contentHeight, int viewHeight) {
        _htmlViewHeight = viewHeight;
        _currentArticleNumberOfPages = (int)Math.ceil((double) contentHeight / _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollY) {
        //We can't calculate the number of pages if the htmlview height isn't set
        if (_htmlViewHeight == 0) {
            return;
        }

        // Rounds the scroll to the nearest page: scrollY 1600 with height 1000 gives 1.6, which is
        // page 2.
        float currentPageFloat = ((float) scrollY / _htmlViewHeight);
        int currentPage = Math.round(currentPageFloat);

        //We can't mark a page viewed if that page is greater than or equal to
        //the number of pages
        if (currentPage > _currentArticleNumberOfPages - 1) {
            return;
        }

        markPageViewed(currentPage);
        if (currentPageFloat > currentPage) {
            // When the view sits between pages and the next page up is the last one, the last page
            // is marked too. With 3 pages, scrollY 1400 gives 1.4 and marks page 1; since
            // ceil(1.4) = 2 = 3 - 1, page 2 is marked as well.
            if (Math.ceil(currentPageFloat) == _currentArticleNumberOfPages - 1) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        }
    }

    private void updatePageInformation(boolean articleHasChanged, final boolean isHtmlArticle,
                                       final ArticleDescriptor descriptor,
                                       final Folio folio) {
        boolean smoothscrollingArticle = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition stackOrArticleScrollPosition = _currentArticle.getScrollPosition();

        // Smoothscrolling articles always report screen 0, so scrolling inside them never causes a
        // new content view.
        int newScreenIndex = smoothscrollingArticle?
            0 : stackOrArticleScrollPosition.getFocusIndex();

        // A content view is tracked only on an article change or a new screen index; repeated
        // calls for the same screen send nothing.
        if (articleHasChanged || _currentScreenIndex != newScreenIndex) {
            _trackerService.trackFolioContentView(newScreenIndex);
            _currentScreenIndex = newScreenIndex;
        }

        if (!isHtmlArticle) {
            markPageViewed(stackOrArticleScrollPosition.getFocusIndex());
            // For smoothscrolling articles the last visible index is also checked, so reaching the
            // end marks the final page even if it never gains focus. With 5 pages and a last index
            // of 4, page 4 is marked.
            if (smoothscrollingArticle &&
                    stackOrArticleScrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        } else if (_htmlView != null) {
            int scrollY = _htmlView.getScrollY();
            markPageViewedForHtmlContent(scrollY);
        }
    }

    private void markPageViewed(final int pageIndex) {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
            return;
        }

        // Only a newly set bit notifies the article and rechecks end of article, so revisiting a
        // page reports nothing again.
        if (!_pagesViewedForCurrentArticle.get(pageIndex)) {
            _pagesViewedForCurrentArticle.set(pageIndex);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary() {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "[End of Article] Pages viewed bitset is null!");
            return;
        }

        // nextClearBit(0) is the first unviewed page. A value at or past the page count means
        // pages 0 to count-1 are all viewed; for example, bits 0-2 set with 3 pages gives 3.
        if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    public void notifyOfRemovingFolio() {
        // During a recreation caused by a configuration change, state is kept. The returning view
        // then finds the same stack and screen and tracks no new content view.
        if(!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()){
            //Make sure not to clear current article info if folio is removed during a config change
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio" +
                    " view is exited.");
            clearCurrentPosition();
        }
    }
}
