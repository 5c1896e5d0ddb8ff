/*
 * Builds the view for one article of a folio and keeps it in step with the article's loading
 * state. The constructor injects dependencies, creates an ArticleView and then fills it. When the
 * manifest is loaded or cached data can be read, a content controller supplies the view; otherwise
 * an inflated info view is shown as a placeholder. A handler on the article's change signal swaps
 * the placeholder for content on the UI thread once the manifest loads, then invalidates the
 * MemoryManager's lifecycle windows. Most other methods forward focus distance, visibility,
 * window, memory and lifecycle calls to the content controller when one exists.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.folioview.cache.ArticleCacheUtilities;
import com.solvilia.dpstips.native_.folioview.view.ArticleInfoView;
import com.solvilia.dpstips.native_.folioview.view.ArticleView;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {
    @Inject ViewControllerFactory _controllerFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ArticleCacheUtilities _articleCacheUtilities;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject NavigationController _navController;

    /**
     * Holds cached descriptor data only while the manifest is not loaded; it is reset to null once
     * the manifest is loaded, so later content is built from the manifest.
     */
    private Article _article = null;
    private int _index = -1;
    private ArticleDescriptor _cachedArticle = null;
    private Context _context = null;
    private ArticleContentViewController _contentController = null;
    /**
     * Starts at Integer.MAX_VALUE, the farthest possible distance, until the constructor stores
     * the real value.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;

    private WindowSize _windowSize = new WindowSize();

    private final ArticleView _articleView;
    private float _scale = 1f;
    private ArticleInfoView _articleInfoView;

    ArticleViewController(Article article,
                          int index,
                          Context context,
                          int distanceFromFocusArticle,
                          boolean visibleToUser,
                          float scale,
                          Dimension scaleHtmlArticlesToFillDimension) {

        // Fails fast, because initContentViews dereferences both the article and the context.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Injection must come before _viewFactory is used below; without it every @Inject field is
        // still null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;

        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        // The view must exist before initContentViews, which adds children to it.
        _articleView = _viewFactory.createArticleView(_context);

        initContentViews();
    }

    /* Creates content views for this Article. If the Article's Manifest or its cached data is available,
     * the Controller will pass it to a new content controller and add that to its view. If it is not available,
     * the controller will display an info view and add it as a child to the ArticleView.
     */
    private void initContentViews() {
        _cachedArticle = null;
        // This snapshot is compared with the live value further down to detect a manifest load
        // that finished in the meantime.
        boolean isArticleManifestLoaded = _article.isArticleManifestLoaded();

        // The disk cache is consulted only when the manifest is missing; if readCachedArticleData
        // yields null, no content is shown yet and the info view is added below.
        if (!isArticleManifestLoaded) {
            File articleRoot = _article.getRoot();
            _cachedArticle = _articleCacheUtilities.readCachedArticleData(articleRoot);
        }

        if (isArticleManifestLoaded || _cachedArticle != null) {
            displayArticleContent();
        }

        // For a right-binding folio sitting at its beginning, the article is moved to its reading
        // start through the navigation controller.
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        // The handler is added only after the first display attempt. The check that follows
        // catches a manifest load that completed before the handler was registered, which the
        // handler itself would otherwise miss.
        addSignalHandlers();

        // If the article was cached but has since been loaded by another object.
        if (!isArticleManifestLoaded && _article.isArticleManifestLoaded()) {
            _cachedArticle = null;
            displayArticleContent();
        }

        // This shares the lock with the block in displayArticleContent, so the info view is added
        // only while no content controller exists and is removed under the same lock.
        synchronized (this) {
            // Adds info view as a child of the _articleView.
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Article info view layout resource
                _articleInfoView = (ArticleInfoView)inflater.inflate(R.layout.view_article_info, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }

    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    private void resetRightBindingPositionToBeginning() {
        // This is called only for right-binding folios, so the layout decides the boundary:
        // horizontal layout gives LAST, any other layout gives FIRST.
        NavigationController.ArticleBoundary boundary = _article.getFolio().isRightBinding() &&
                _folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL ?
                NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;

        _navController.setArticlePosition(_article, boundary);
    }

    void displayArticleContent() {
        // There are three outcomes. An existing controller refreshes its content. With no
        // controller and tiles available, a controller is created. With no tiles, nothing changes
        // and any info view stays.
        if (_contentController != null) {
            _contentController.updateContent();

            if (_article.isArticleManifestLoaded()) {
                _cachedArticle = null;
            }
        } else if (_folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle) != null) {
            // getCurrentArticleTiles receives the cached descriptor, so tiles can be found from
            // cache data before the manifest loads.
            synchronized (this) {
                if (_articleInfoView != null) {
                    // All children are cleared before the content view is added, so the article
                    // view never shows the placeholder and content together.
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }

                _contentController = _controllerFactory.createArticleContentController(
                        _article,
                        _cachedArticle,
                        _context,
                        _distanceFromFocusArticle,
                        _visibleToUser,
                        _scale,
                        _scaleHtmlArticlesToFillDimension);

                View contentView = _contentController.getView();
                _articleView.addView(contentView);
            }
        }
    }

    /**
     * One instance is kept so the same runnable is posted each time. After the content is built,
     * the MemoryManager's lifecycle windows are invalidated because the article's content changed.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    /**
     * Only the first "isArticleManifestLoaded" change in a batch is handled, and the loop breaks
     * after it. The cached descriptor is dropped, and the view update is posted through
     * runOnUiThread rather than run inline.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                String property = change.getPropertyName();

                if (property.equals("isArticleManifestLoaded")) {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
                        resetRightBindingPositionToBeginning();
                    }

                    _cachedArticle = null;
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    break;
                }
            }
        }
    };

    public Article getArticle() {
        return _article;
    }

    /** Removes the signal handlers, then removes the content of the content controller and disables it. */
    public void removeContentAndDisableController() {
        // The handler is detached first, so a manifest load during disabling cannot rebuild
        // content.
        removeSignalHandlers();

        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    /** Enables child view and models created from the Article's manifest. */
    public void enableController() {
        // displayArticleContent may create the content controller here if the manifest loaded
        // while disabled; the new controller is then enabled like an existing one.
        addSignalHandlers();
        displayArticleContent();
        if (_contentController != null) {
            _contentController.enableController();
        }
    }

    /**
     * The values are stored even when they are only forwarded, so a controller created later
     * receives them through the factory call.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
        } else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
        }
    }

    void setImmediateVisibility(boolean visible) {
        // A call is forwarded only when visibility actually changes, so repeated calls with the
        // same value do nothing.
        if (_visibleToUser != visible) {
            _visibleToUser = visible;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visible);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    /** Notifies the content controller that a lifecycle update is starting. */
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void updateWindowSize(WindowSize windowSize) {
        // An article with no content still consumes one vertical slice of the shared window size.
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // Without a content controller this returns true and adds no estimate.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, state);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    public View getView() {
        return _articleView;
    }
}
