package com.solvilia.dpstips.native_.folioview.controller;

import static com.solvilia.dpstips.native_.debug.log.DpsLogCategory.CONTENT_LIFECYCLE;
import static com.solvilia.dpstips.native_.debug.log.DpsLogCategory.FOLIO_CONTROLLER;
import static com.solvilia.dpstips.native_.debug.log.DpsLogCategory.FOLIO_PROCESSING;
import static com.solvilia.dpstips.native_.debug.log.DpsLogCategory.FOLIO_VIEW;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.AnalyticsFolioController;
import com.solvilia.dpstips.native_.content.ContentFactory;
import com.solvilia.dpstips.native_.content.ContentReadyHandler;
import com.solvilia.dpstips.native_.content.CrossfadeView;
import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.IContent;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.OnImmediateScreenChangeListener;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.overlays.IOverlayDataStore;
import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.content.overlays.OverlayFactory;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.CollectionUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Encapsulates the logic for displaying the content (either browse or tile sized) for an article as well as any
 * overlays
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {

	/**
	 * Reference-counted wrapper so one overlay view can be shared by every tile whose overlay list
	 * holds the same Overlay. The count starts at 1 for the tile that created the view. The view
	 * is detached only when the count falls below 1.
	 */
	private static final class OverlayContentRef {

		public int refCount = 1;
		public final IOverlayView _content;

		OverlayContentRef(IOverlayView content){
			_content = content;
		}
	}

	// Dependencies
	@Inject
	ViewFactory _viewFactory;
	@Inject
	ContentFactory _contentFactory;
	@Inject
	OverlayFactory _overlayFactory;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	AnalyticsFolioController _analyticsFolioController;
	@Inject
	SignalFactory _signalFactory;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	ThreadUtils _threadUtils;

	// ChunkView for displaying article contents
	private ScrollView2D _scrollView = null;

	// Cached model for article. Settable while article is waiting on rotation.
	private ArticleDescriptor _cachedArticle = null;
	/**
	 * Filled lazily by getArticleTiles; setting it to null forces a reload from the current model.
	 */
	private List<Tile> _articleTiles = null;

	// ==== These members have a dual-role based on the current view configuration.
	// When in Tile DF Mode, the assets and overlays are tracked by Tile.
	// When in Browse DF Mode, only the viewport-based indexes are tracked.

	// DF MODE: Both
	private final SparseArray<Tile> _loadedTiles = new SparseArray<>();

	// DF MODE: Both
	/**
	 * Map of all tiles to their coresponding IAssetView's.  Assets are only mapped to this ivar on the UI thread.
	 */
	private final Map<Tile, IContent> _assetViews = new HashMap<>();

	/**
	 * Map of all overlays to their IOverlayView's.  Assets are only mapped to this ivar on the UI thread
	 */
	private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();

	// DF MODE: Both
	/**
	 * Map of ContentReadyHandlers for all Tiles` and their overlays
	 */
	private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();

	// DF MODE: Both
	/**
	 * Set of all Tiles` that are currently visible shown
	 */
	private final Set<Tile> _visibleTiles = new HashSet<>();

	// DF MODE: Browse
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();

	// DF MODE: Both
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;

	// DF MODE: Both
	private boolean _visibleToUser = false;

	// DF MODE: Both
	private WindowSize _windowSize = null;

	// DF MODE: Both
	private final int[] _windowTileRange = {-1, -1};


	/**
	 * Shared by overlays of this article. It is cleared when this stops being the focus article.
	 */
	final private Map<Overlay, Object> _overlayDataStore = new HashMap<>();

	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<String> msg) {
			Object sender = msg.getSender();
			if (sender instanceof Article) {
				Article article = (Article) sender;
				String anchor = article.getAndResetNamedAnchor();
				// The anchor is read and reset once, then sent to every HTML tile asset; other
				// assets are skipped.
				for (Tile tile : _assetViews.keySet()) {
					IContent iContent = _assetViews.get(tile);
					if (iContent instanceof HtmlAssetView) {
						((HtmlAssetView) iContent).navToNamedAnchor(anchor);
					}
				}
			}
		}
	};

	/**
	 * Handler for position changes.  Updated the currently visible tiles and
	 * overlays
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(final ChangeSignalMessage<ScrollPosition> changeMessage) {
			boolean forceScale = false;
			final ScrollPosition oldPosition = changeMessage.getOldValue();
			final ScrollPosition newPosition = changeMessage.getNewValue();

			// Only when the visiblity changes should we update this stuff.
			if (!oldPosition.equalsIntervalIndexWindow(newPosition))
				handleImmediateVisibilityChange(oldPosition, newPosition);

			switch (newPosition.getOptions()) {
				case NONE:
					// If the position has changed, then force an update
					if (!(_articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition)
							|| !_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex()))
						break;
				case FORCE_LIFECYCLE_UPDATE:
					_memoryManager.onLifecycleWindowsInvalidated();
					break;
				case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
					_memoryManager.onLifecycleWindowsInvalidated();
					forceScale = true;
					break;
				default:
					DpsLog.w(FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
			}

			// Positions set by this controller come from its own scroll view, so only positions
			// sent by others end any running animation and jump the view.
			if (changeMessage.getSender() != ArticleContentViewController.this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}

			if (forceScale)
				setContentScaleToDefault();
		}
	};

	private final Context _context;
	private final Article _article;
	private final Set<Overlay> _previouslyLoadedOverlays;
	private final Set<Overlay> _previouslyEstimatedOverlays;
	private boolean _articleIsSmoothscrolling;
	private boolean _articleIsHorizontal;
	private final Dimension _scaleHtmlArticlesToFillDimension;
	private final boolean _isHtmlArticle;

	public ArticleContentViewController(Article article, ArticleDescriptor articleDescriptor, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
		if (article == null || context == null)
			throw new IllegalArgumentException("Article and Context must not be null");

		// This must run before the assignments below, which read _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Set Properties
		_article = article;
		_cachedArticle = articleDescriptor;
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL;
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		_previouslyLoadedOverlays = new HashSet<>();
		_previouslyEstimatedOverlays = new HashSet<>();
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

		// Init scrollView
		initContentViews(scale);

		// Setup signal handlers
		addSignalHandlers();
	}

	private void initContentViews(float scale) {
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);

		if (_isHtmlArticle){
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}

		setScrollDimensionsAndScrollBehavior(scale);

		// Position the scroll view at the correct location
		scrollToCurrentPosition();

		// true forces the focus and visibility pass, even though these values equal the ones just
		// stored.
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}

	void updateContent() {
		if (_article.isArticleManifestLoaded() && _cachedArticle != null) {
			DpsLog.d(FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());

			// Now that the rotation is over, we can update the VM
			_cachedArticle = null;
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
			List<Tile> newTiles = _folioViewUtils.getCurrentArticleTiles(_article, null);

			// A swap is only tried when the tile count is unchanged. Each loaded tile must then
			// map by list position to a compatible new tile.
			boolean shouldSwap = (_articleTiles != null && newTiles != null && _articleTiles.size() == newTiles.size());

			if (shouldSwap) {
				int size = _loadedTiles.size();
				Tile oldTile, newTile;
				for (int i = 0; i < size; i++) {
					oldTile = _loadedTiles.valueAt(i);
					int oldIndex = _articleTiles.indexOf(oldTile);
					shouldSwap = oldIndex >= 0 && oldIndex < newTiles.size();
					if (shouldSwap) {
						newTile = newTiles.get(oldIndex);
						shouldSwap = tilesAreCompatible(newTile, oldTile);
						if (shouldSwap)
							_loadedTiles.setValueAt(i, newTile);
					} else {
						newTile = null;
					}
					// A CrossfadeView asset is re-keyed to the new tile and keeps its view. Any
					// other asset gets onExitFar and leaves _assetViews.
					if (shouldSwap) {
						// If there is no newTile, then dispose the old one.  Otherwise, swap in the new content.
						IContent tileAsset = _assetViews.get(oldTile);
						_assetViews.remove(oldTile);
						if (tileAsset != null) {
							// Check that the new view is a crossfade view
							if (newTile != null && tileAsset instanceof CrossfadeView)
								_assetViews.put(newTile, (CrossfadeView) tileAsset);
							else
								tileAsset.getLifecycleDelegate().onExitFar();
						}
					} else {
						break;
					}
				}
			}
			// With no loaded tiles, the size check alone decides. The break above leaves
			// shouldSwap false, so a single incompatible tile discards the whole model.
			if (shouldSwap)
				_articleTiles = newTiles;
			else {
				// We cannot update the tiles; they are way too different.  Simply throw away the model and unload
				// everything.
				DpsLog.w(FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
				_articleTiles = null;
				unloadAndRemoveAllTiles();
			}
		}

		// A new lifecycle pass is requested only once a window size with an enabled location
		// exists.
		if (_windowSize != null && _windowSize.containsEnabledWindowLocation())
			_memoryManager.onLifecycleWindowsInvalidated();
	}

	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
	}

	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
	}

	private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser, boolean doNotTestEquality) {
		// doNotTestEquality forces the focus pass even when the distance is unchanged.
		if (distanceFromFocusArticle != _distanceFromFocusArticle || doNotTestEquality) {
			// Unfocus all content when this stops being the focus article
			if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
				for (Tile tile : getArticleTiles()) {
					IContent tileAsset = _assetViews.get(tile);
					if (tileAsset != null)
						tileAsset.getLifecycleDelegate().onUnfocus();
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef ref = _overlayViews.get(overlay);
						if (ref != null && ref._content != null)
							ref._content.getLifecycleDelegate().onUnfocus();
					}
				}

				// When there is no longer any intersection with the focus article, we
				// should clear the shared data store.
				_overlayDataStore.clear();
			}

			_distanceFromFocusArticle = distanceFromFocusArticle;

			// Focus all content if this is the focus article now.
			if (distanceFromFocusArticle == 0) {
				for (Tile tile : getArticleTiles()) {
					IContent tileAsset = _assetViews.get(tile);
					if (tileAsset != null)
						tileAsset.getLifecycleDelegate().onFocus();
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef content = _overlayViews.get(overlay);
						if (content != null && content._content != null) {
							content._content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}
		// Visibility is applied even when the distance did not change.
		setImmediateVisibility(visibleToUser, doNotTestEquality);
	}

	void onLifecycleUpdateStarting() {
		// Reset the set of previously estimated assets.
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}

	// DF MODE: both
	void updateWindowSize(WindowSize newWindowSize) {
		final ScrollPosition scrollPosition = _article.getScrollPosition();
		final int focusIndex = scrollPosition.getFocusIndex();
		final int maxTilesIndex = getArticleTiles().size() - 1;

		// _windowTileRange is handed to the window size as it slices around the focus tile along
		// the scroll axis, within 0..maxTilesIndex. The loop below uses the resulting range as
		// bounds.
		if (_articleIsHorizontal)
			newWindowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, 0, maxTilesIndex);
		else
			newWindowSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, 0, maxTilesIndex);
		_windowSize = newWindowSize;

		// For all the tiles outside the window product, make them exit far.
		for (Tile tile : CollectionUtils.sparseArrayToSet(_loadedTiles))
			if (tile.index < _windowTileRange[0] || tile.index > _windowTileRange[1])
				setTileExitFar(tile);
	}

	// DF MODE: both
	boolean addMemoryEstimate(WindowLocation location) {
		// An out-of-range index counts as success with nothing added. This includes -1 for a
		// location that does not apply on this scroll axis.
		final List<Tile> tiles = getArticleTiles();
		final int index = getTileIndex(location);
		if (index < 0 || index >= tiles.size())
			return true;

		final Tile tile = tiles.get(index);
		final IContentLifecycle.LifecycleState desiredState = location.getLifecycleState();
		// The tile is created first so its real asset can be given to the memory manager.
		createAndPlaceTile(tile, true);
		final IContent tileAsset = _assetViews.get(tile);
		// If the asset does not fit, its estimate is removed again and no overlay is tried.
		if (tileAsset != null && !_memoryManager.addContent(tileAsset, location, desiredState)) {
			_memoryManager.removeContent(tileAsset, location, desiredState);
			return false;
		}

		final List<Overlay> estimatedOverlays = new ArrayList<>();
		boolean succeeded = true;
		for (Overlay overlay : tile.overlays) {
			// Overlays are estimated at most once per lifecycle pass, and the set is cleared in
			// onLifecycleUpdateStarting. That way an overlay shared between tiles is not counted
			// twice.
			if (!_previouslyEstimatedOverlays.contains(overlay)) {
				estimatedOverlays.add(overlay);
				final OverlayContentRef ref = _overlayViews.get(overlay);
				if (ref != null && ref._content != null) {
					if (!_memoryManager.addContent(ref._content, location, desiredState)) {
						succeeded = false;
						break;
					}
				}
			}

		}
		if (succeeded) {
			for (Overlay overlay : estimatedOverlays)
				_previouslyEstimatedOverlays.add(overlay);
		} else {
			// On failure, remove is called for every overlay in this call's list, including the
			// one whose add failed, matching the asset handling above. None of them is marked as
			// estimated.
			for (Overlay overlay : estimatedOverlays) {
				OverlayContentRef ref = _overlayViews.get(overlay);
				if (ref != null && ref._content != null)
					_memoryManager.removeContent(ref._content, location, desiredState);
			}
		}
		return succeeded;
	}

	/**
	 * Applies the lifecycle state to the tile at the given window location.
	 */
	// DF MODE: Both
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
		final List<Tile> tiles = getArticleTiles();
		final ScrollPosition scrollPosition = _article.getScrollPosition();
		final int focusIndex = scrollPosition.getFocusIndex();
		final int index = getTileIndex(location);
		// _windowSize must already be set by updateWindowSize.
		final WindowLocation centerLocation = _windowSize.getCenterLocation();
		// -1 comes from getTileIndex when the location lies on the other axis.
		if (index == -1) {
			DpsLog.v(CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), focusIndex, location, state, centerLocation);
		} else if (index < 0 || index >= tiles.size()) {
			DpsLog.v(CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
					_article.getIndex(), index, focusIndex, location, state, centerLocation);
		} else {
			// If the focus article is smooth scrolling and the tile lies within the visible
			// range, set it to IN_VIEW.
			if (_articleIsSmoothscrolling &&
					_distanceFromFocusArticle == 0 &&
					index >= scrollPosition.getFirstIndex() &&
					index <= scrollPosition.getLastIndex()) {
				DpsLog.d(CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
						_article.getIndex(), index);
				state = IContentLifecycle.LifecycleState.IN_VIEW;
			} else if (location == WindowLocation.IN_VIEW) {
				// If we are in view, always enter that state.
				state = IContentLifecycle.LifecycleState.IN_VIEW;
			}
			setTileLifecycleState(tiles.get(index), state, location);
		}
	}

	/**
	 * Maps a window location to a tile index relative to the focus, offset by the center
	 * location's distance. For example, a horizontal article with focusIndex 4, location distance
	 * 2 and center distance 0 gives tile 6. Off-axis locations give -1, except that on a vertical
	 * article a horizontal location equal to the center maps to the focus.
	 */
	private int getTileIndex(WindowLocation location) {
		final ScrollPosition scrollPosition = _article.getScrollPosition();
		final int focusIndex = scrollPosition.getFocusIndex();
		final WindowLocation centerLocation = _windowSize.getCenterLocation();
		switch (location) {
			case IN_VIEW:
				return focusIndex;

			case NEAR_LEFT:
			case FAR_LEFT:
			case NEAR_RIGHT:
			case FAR_RIGHT:
				if (_articleIsHorizontal)
					return focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				if (_windowSize.getCenterLocation() == location)
					return focusIndex;
				break;

			case NEAR_UP:
			case FAR_UP:
			case NEAR_DOWN:
			case FAR_DOWN:
				if (!_articleIsHorizontal)
					return focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				break;

			default:
				throw new IllegalArgumentException("Unhandled window location " + location);
		}
		return -1;
	}

	// DF MODE: Both
	private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState state, WindowLocation location) {
		// Every state that keeps the tile creates it, with its overlays, first. EXIT_FAR and
		// OUTSIDE both tear it down.
		switch (state) {
			case IN_VIEW:
				createAndPlaceTile(tile, true);
				setTileInView(tile);
				break;
			case NEAR:
				createAndPlaceTile(tile, true);
				setTileNear(tile, location);
				break;
			case FAR:
				createAndPlaceTile(tile, true);
				setTileFar(tile, location);
				break;
			case EXIT_FAR:
			case OUTSIDE:
				setTileExitFar(tile);
				break;
			default:
				break;
		}
	}

	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}

	private void setImmediateVisibility(boolean visibleToUser, boolean doNotTestEquality) {
		if (_visibleToUser != visibleToUser || doNotTestEquality) {
			_visibleToUser = visibleToUser;

			final ScrollPosition scrollPosition = _article.getScrollPosition();
			int firstIndex = scrollPosition.getFirstIndex();
			final int lastIndex = scrollPosition.getLastIndex();

			final List<Tile> tiles = getArticleTiles();

			if (_visibleToUser) {
				// The loop is bounded by the tile count as well, so a window reaching past the
				// last tile stops there.
				for (; firstIndex <= lastIndex && firstIndex < tiles.size(); firstIndex++) {
					final Tile tile = tiles.get(firstIndex);
					if (_loadedTiles.get(firstIndex) == null)
						createAndPlaceTile(tile, _cachedArticle == null);
					tileImmediateScreenEnter(tile);
				}
			} else {
				// Only tiles that are loaded get an exit call.
				for (; firstIndex <= lastIndex && firstIndex < tiles.size(); firstIndex++) {
					final Tile tile = tiles.get(firstIndex);
					if (_loadedTiles.get(firstIndex) != null)
						tileImmediateScreenExit(tile);
				}
			}
		}
	}

	void removeContentAndDisableController() {
		removeSignalHandlers();

		if (_windowSize != null)
			_windowSize.setLocationsToDisabled();

		// Integer.MAX_VALUE is never the focus distance, so this unfocuses all content and clears
		// the overlay data store before the tiles are unloaded.
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		unloadAndRemoveAllTiles();

		// Reset the content scale (before the controller gets reenabled w/changed tiles!)
		setContentScaleToDefault();
	}

	void enableController() {
		addSignalHandlers();
		scrollToCurrentPosition();
	}

    /**
     * Reset the content scale, if the controller still has a valid handle to its ScrollView
     */
    public void setContentScaleToDefault() {
        if (_scrollView != null)
			_scrollView.setScaleToDefault();
    }

	List<Tile> getArticleTiles() {
		if (_articleTiles == null) {
			final List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
			_articleTiles = tiles;
		}
		return _articleTiles;
	}


	/**
	 * Set the dimensions of the scroll view, given the page size.
	 * Page size is used for scrolling and snapping.
	 */
	private void setScrollDimensionsAndScrollBehavior(float scale) {
		Dimension folioDimensions;
		// In case of HTML, we scale to fill
		if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle){
			folioDimensions = _scaleHtmlArticlesToFillDimension;
		} else
			// Use default Dimension otherwise
			folioDimensions = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
		final LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);

		// Based on layout type, create various settings for the scroll
		final int overallScaledWidth;
		final int overallScaledHeight;
		final int numHorizontalPages;
		final int numVerticalPages;

		List<Tile> tiles = getArticleTiles();
		// Horizontal layout has one page per tile. The width is the sum of the tile widths unless
		// HTML is scaled to fill, in which case every tile gets the fill width; for example, 3
		// tiles at 1024 give 3072.
		if (layoutPolicy == LayoutType.HORIZONTAL) {
			overallScaledHeight = folioDimensions.height;
			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
				overallScaledWidth = folioDimensions.width * tiles.size();
			else {
				int widthTotal = 0;
				for (Tile tile : tiles)
					widthTotal += tile.bounds.width();
				overallScaledWidth = widthTotal;
			}
			numHorizontalPages = tiles.size();
			numVerticalPages = 1;
		} else {
			overallScaledWidth = folioDimensions.width;
			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
				overallScaledHeight = folioDimensions.height * tiles.size();
			else {
				int heightTotal = 0;
				for (Tile tile : tiles)
					heightTotal += tile.bounds.height();
				overallScaledHeight = heightTotal;
			}
			numHorizontalPages = 1;
			numVerticalPages = tiles.size();
			// Vertical articles never overscroll vertically.
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
		}

		// Number of pages in each direction, capped at the page count
		float cols = Math.min(overallScaledWidth / (float) folioDimensions.width, numHorizontalPages);
		float rows = Math.min(overallScaledHeight / (float) folioDimensions.height, numVerticalPages);

		// Define the dimensions of the content; smooth scrolling articles do not snap
		ScrollView2D.SnappingType snapping = ScrollView2D.SnappingType.NONE;

		if (!_articleIsSmoothscrolling) {
			snapping = (layoutPolicy == LayoutType.HORIZONTAL) ?
					ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;
		}

		_scrollView.setDimensionsOfScrollableContent(
				snapping, folioDimensions.width, cols, folioDimensions.height, rows);

		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		// Set current zoom scale
		int scaledWidth = Math.round(folioDimensions.width * scale);
		int scaledHeight = Math.round(folioDimensions.height * scale);

		_scrollView.setScalingFactor(scale, scale, new Rect(0, 0, scaledWidth, scaledHeight), true);
	}

	private void scrollToCurrentPosition() {
		// The position is clamped first, so the scroll below uses the corrected offset.
		updateArticlePosition();

		final int offset = _article.getScrollPosition().getPixelOffset();
		final int offsetX = (_articleIsHorizontal) ? offset : 0;
		final int offsetY = (!_articleIsHorizontal) ? offset : 0;
		_scrollView.scrollToScaledPosition(offsetX, offsetY);
	}

	/**
	 * Ensure that the focus position is not out-of-bounds
	 */
	private void updateArticlePosition() {
		final ScrollPosition scrollPosition = _article.getScrollPosition();
		int pixelOffset = scrollPosition.getPixelOffset();

		// First make sure that the pixel offset is correct
		final Dimension folioDims = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		final int tileSize = _articleIsHorizontal ? folioDims.width : folioDims.height;
		boolean dirty = false;
		// For paged articles, the page implied by the offset must equal the stored focus index.
		// Otherwise the offset is recomputed and the position is marked dirty.
		if (!_articleIsSmoothscrolling && pixelOffset / tileSize != scrollPosition.getFocusIndex()) {
			// Compute based on the scroll direction
			pixelOffset = (pixelOffset / tileSize) * tileSize;
			dirty = true;
		}

		// Compute the focus index based on the shift of if we are smooth scrolling.
		int computedFocusIndex = pixelOffset / tileSize + (_articleIsSmoothscrolling && pixelOffset % tileSize > tileSize / 2 ? 1 : 0);

		// Put a cap on the focus index
		final int maxFocusIndex = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1;
		// This caps the index at the last tile. With no tiles, the cap is -1.
		computedFocusIndex = Math.min(computedFocusIndex, maxFocusIndex);

		// Change the pixel offset if the focus index is potentially different
		if (scrollPosition.getFocusIndex() != computedFocusIndex || dirty)
			_article.setScrollPosition(new ScrollPosition(pixelOffset, Math.min(scrollPosition.getFirstIndex(), computedFocusIndex), Math.max(scrollPosition.getLastIndex(), computedFocusIndex), computedFocusIndex), this, false);
	}

	@Override
	public void onScrollChanged(View sender, int x, int y, int lastX, int lastY) {
		final int newFirstIndex;
		final int newLastIndex;

		// Get new partitions based on direction
		final int rawOffset;
		if (_articleIsHorizontal) {
			rawOffset = x;
			newFirstIndex = ((ScrollView2D) sender).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			newLastIndex = ((ScrollView2D) sender).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		} else {
			rawOffset = y;
			newFirstIndex = ((ScrollView2D) sender).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			newLastIndex = ((ScrollView2D) sender).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
		}

		// Handle the case where the index's have a bad order
		final int correctNewFirstIndex = Math.min(newFirstIndex, newLastIndex);
		final int correctNewLastIndex = Math.max(newFirstIndex, newLastIndex);

		// Compute the focus index
		final int currentFocusIndex = _article.getScrollPosition().getFocusIndex();
		// The focus moves only when the visible range no longer straddles it. With focus 2, range
		// 3..4 gives 3, range 0..1 gives 1, and range 1..3 keeps 2.
		final int newFocusIndex = correctNewFirstIndex >= currentFocusIndex && correctNewLastIndex > currentFocusIndex ?
				correctNewFirstIndex :
				correctNewFirstIndex < currentFocusIndex && correctNewLastIndex <= currentFocusIndex ? correctNewLastIndex : currentFocusIndex;

		// Save the information
		_article.setScrollPosition(new ScrollPosition(rawOffset, correctNewFirstIndex, correctNewLastIndex, newFocusIndex), this, false);
	}


	/**
	 * Iterate through the list of Tile`s and check if the relative indexes have
	 * any that are missing.
	 * Tile`s that were not in the old window get an immediate screen enter. Their
	 * indexes are removed from the previous visible set.
	 * Finally any remaining Tile`s in that set get an immediate screen exit
	 * because they were not hit by the for loop
	 * @param oldPosition the previous scroll position
	 * @param scrollPosition the new scroll position
	 */
	private void handleImmediateVisibilityChange(ScrollPosition oldPosition, ScrollPosition scrollPosition) {
		// A copy of the previous visible indexes. Whatever is left after removing the new window
		// gets an exit.
		final Set<Integer> differenceSet = (Set<Integer>)_lastVisibleWindowSet.clone();
		final Range<Integer> oldWindow = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());
		_lastVisibleWindowSet.clear();

		final List<Tile> tiles = getArticleTiles();

		for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); i++) {
			differenceSet.remove(i);
			_lastVisibleWindowSet.add(i);
			// Only indexes new to the window get an enter. tiles.get(i) requires the new window to
			// lie within the tile list.
			if (_visibleToUser && !oldWindow.contains(i)) {
				Tile tile = tiles.get(i);
				if (_loadedTiles.get(i) == null)
					createAndPlaceTile(tile, _cachedArticle == null);
				tileImmediateScreenEnter(tile);
			}

		}

		for (Integer exitTileIndex : differenceSet) {
			Tile tile = tiles.get(exitTileIndex);
			if (_visibleToUser && _loadedTiles.get(exitTileIndex) != null)
				tileImmediateScreenExit(tile);
		}
	}

	/**
	 * Create the overlays for the given article, using the z-index to place the view in the span.
	 *
	 * @param tile The tile model.
	 */
	private void createAndPlaceTileOverlays(Tile tile) {

		// Positioned Overlays
		int previousOverlayZIndex = -1;
		// Walks the overlays from last to first. The first one placed goes on top of the content
		// view, and each earlier overlay is inserted at the child index of the one placed before
		// it, which pushes that one up. For example, with two children already present and
		// overlays [A, B, C], C goes to 2, then B to 2 (C moves to 3), then A to 2. That leaves A,
		// B, C at 2, 3, 4, so list order is bottom-to-top. An overlay that is not placed returns
		// -1, and the previous anchor is kept.
		for (int index = tile.overlays.size() - 1; index >= 0; index--) {
			final Overlay overlay = tile.overlays.get(index);
			final int overlayZIndex = createAndPlaceOverlay(_article, overlay, previousOverlayZIndex);
			previousOverlayZIndex = (overlayZIndex != -1) ? overlayZIndex : previousOverlayZIndex;
		}
	}
	/**
	 * Creates a tile's asset and, optionally, its overlays if the tile is not loaded yet.  The asset is also added
	 * to the content view.
	 * @param tile The tile model for all its assets and overlays.
	 */
	// DF MODE: Tile
	private void createAndPlaceTile(Tile tile, boolean createOverlays) {
		if (_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) {
			if (_loadedTiles.get(tile.index) == null) {
				createAndPlaceTileAsset(_article, tile);
				if (createOverlays)
					createAndPlaceTileOverlays(tile);
				// Keyed by tile.index, the same key that setTileExitFar removes.
				_loadedTiles.put(tile.index, tile);
			}
		}
	}

	// DF MODE: Tile
	private void setTileInView(Tile tile) {

		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent asset = _assetViews.get(tile);
		if (asset != null)
			asset.getLifecycleDelegate().onInView();

		// Analytics is updated even when the tile has no asset.
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _cachedArticle, _isHtmlArticle, asset);

		for (Overlay overlay : tile.overlays) {
			// Each overlay receives at most one lifecycle call per pass, so a shared overlay keeps
			// the state of the first tile that reached it.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef content = _overlayViews.get(overlay);
				if (content != null && content._content != null)
					content._content.getLifecycleDelegate().onInView();
				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, WindowLocation.IN_VIEW);

	}

	private void setTileNear(Tile tile, WindowLocation distanceFromInViewContents) {

		int priority = distanceFromInViewContents.getSubPriorityWithinWindow();
		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, distanceFromInViewContents, tile.content.uri, priority);

		IContent asset = _assetViews.get(tile);
		if (asset != null)
			asset.getLifecycleDelegate().onNear(priority, distanceFromInViewContents);
		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef content = _overlayViews.get(overlay);
				if (content != null)
					content._content.getLifecycleDelegate().onNear(priority, distanceFromInViewContents);
				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, distanceFromInViewContents);

	}

	private void setTileFar(Tile tile, WindowLocation distanceFromInViewContents) {

		int priority = distanceFromInViewContents.getSubPriorityWithinWindow();
		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
				_article.getId(), _article.getIndex(), tile.index, distanceFromInViewContents, tile.content.uri, priority);

		IContent asset = _assetViews.get(tile);
		if (asset != null)
			asset.getLifecycleDelegate().onFar(priority, distanceFromInViewContents);
		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef content = _overlayViews.get(overlay);
				if (content != null)
					content._content.getLifecycleDelegate().onFar(priority, distanceFromInViewContents);
				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, distanceFromInViewContents);
	}

	private void setTileExitFar(Tile tile) {

		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		// Only a tile with an _assetViews entry is torn down. Clearing its _loadedTiles slot last
		// lets createAndPlaceTile build it again later.
		if (_assetViews.containsKey(tile)) {
			unregisterReadyListeners(tile);
			removeAndUnloadTileAsset(tile);
			for (Overlay overlay : tile.overlays)
				removeAndUnloadOverlay(overlay);
			_loadedTiles.remove(tile.index);
		}
	}

	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent tileAsset = _assetViews.get(tile);
		if (tileAsset != null && tileAsset instanceof OnImmediateScreenChangeListener)
			((OnImmediateScreenChangeListener) tileAsset).onImmediateScreenEnter();

		for (Overlay overlay : tile.overlays) {
			OverlayContentRef refWrapper = _overlayViews.get(overlay);
			if (refWrapper != null && refWrapper._content instanceof OnImmediateScreenChangeListener)
				((OnImmediateScreenChangeListener) refWrapper._content).onImmediateScreenEnter();
		}
	}

	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s",
				_article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent tileAsset = _assetViews.get(tile);
		if (tileAsset != null && tileAsset instanceof OnImmediateScreenChangeListener)
			((OnImmediateScreenChangeListener) tileAsset).onImmediateScreenExit();

		for (Overlay overlay : tile.overlays) {
			OverlayContentRef ref = _overlayViews.get(overlay);
			if (ref != null && ref._content instanceof OnImmediateScreenChangeListener)
				((OnImmediateScreenChangeListener) ref._content).onImmediateScreenExit();
		}
	}

	// DF MODE: Both
	void unloadAndRemoveAllTiles() {
		_previouslyLoadedOverlays.clear();
		// The keys are copied first because setTileExitFar removes entries from _assetViews.
		// Iterating the HashMap key set directly would throw ConcurrentModificationException.
		Tile[] tiles = new Tile[_assetViews.size()];
		_assetViews.keySet().toArray(tiles);
		for (Tile aTile : tiles)
			setTileExitFar(aTile);

		// Finally, cleanup any stragglers
		if (!_assetViews.isEmpty() ||
				!_overlayViews.isEmpty() ||
				_loadedTiles.size() != 0 ||
				!_contentReadyHandlers.isEmpty() ||
				!_visibleTiles.isEmpty()) {
			DpsLog.e(FOLIO_CONTROLLER, "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d",
					_article.getIndex(),
					_article.getId(),
					_assetViews.size(),
					_overlayViews.size(),
					_loadedTiles.size(),
					_contentReadyHandlers.size(),
					_visibleTiles.size());

			_assetViews.clear();
			_overlayViews.clear();
			_loadedTiles.clear();
			for (ContentReadyHandler handler : _contentReadyHandlers.values())
				handler.setEnabled(false);
			_contentReadyHandlers.clear();
			_visibleTiles.clear();
		}
	}

	/**
	 * Creates the asset and places it in the scrollview
	 * @param article Active Article
	 * @param tile    The Tile that contains the asset
	 */
	private void createAndPlaceTileAsset(Article article, Tile tile) {
		// The entry is stored even when the factory returns null. That keeps containsKey true, so
		// the factory is not asked again, and setTileExitFar still finds the tile and clears it.
		if (!_assetViews.containsKey(tile)) {
			final IContent assetView = _contentFactory.contentForTile(article, tile, _context);
			_assetViews.put(tile, assetView);

			if (assetView != null) {
				if (!_isHtmlArticle) {
					// Non-HTML assets start blocked from becoming visible. showContent lifts the
					// block once the tile's ContentReadyHandler reports readiness.
					assetView.getLifecycleDelegate().addVisibilityBlocker(this);
				}

				DpsLog.d(FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

				View assetParentView = assetView.getView();

				// Accessibility support - add content desciption for views
				int pageNumFromZeroIndex = tile.index + 1;
				String pageAbbrev = _context.getString(R.string.desc_page_abbrev);
				String articleTitle = _article.getTitle();
				String articleDesc;
				if ((articleTitle != null) && !articleTitle.isEmpty())
					articleDesc = articleTitle + ", " + pageAbbrev + " " + pageNumFromZeroIndex;
				else
					articleDesc = pageAbbrev + " " + pageNumFromZeroIndex;
				assetParentView.setContentDescription(articleDesc);

				// Layout contents taking into account tile boundaries

				final RelativeLayout.LayoutParams layoutParams;
				if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
					layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					layoutParams.leftMargin = tile.bounds.left;
					layoutParams.topMargin = tile.bounds.top;
				} else {
					layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
					layoutParams.leftMargin = tile.bounds.left;
					layoutParams.topMargin = tile.bounds.top;
				}
				// Index 0 places the tile asset beneath every existing child, including overlays
				// already placed.
				_scrollView.addView(assetParentView, 0, layoutParams);
				// Content created after this became the focus article would otherwise never
				// receive onFocus, since the focus pass only reaches content that already exists.
				if (_distanceFromFocusArticle == 0 && !assetView.getLifecycleDelegate().isFocused()) {
					assetView.getLifecycleDelegate().onFocus();
				}
			}
		}
	}

	// DF MODE: Tile
	private void removeAndUnloadTileAsset(Tile tile) {
		if (_assetViews.containsKey(tile)) {
			DpsLog.d(FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
			IContent tileAsset = _assetViews.get(tile);
			// Remove the item from the chunk view
			if (tileAsset != null) {
				// Exit first: an HTML page posts its unload to its view, which runs only while attached.
				tileAsset.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(tileAsset.getView());
			}
			_assetViews.remove(tile);
		}
	}

	/**
	 * @param article Active Article
	 * @param overlay The Overlay to create
	 * @return the new overlay z-index
	 */
	// DF MODE: Both
	private int createAndPlaceOverlay(Article article, Overlay overlay, int zIndex) {

		// Positioned Overlays
		if (zIndex < -1)
			throw new IllegalArgumentException("Unsupported z level " + zIndex);

		// An overlay already placed by another tile is shared, not recreated. The returned z-index
		// is its current child position, so the next overlay of this tile is inserted beneath it.
		if (_overlayViews.containsKey(overlay)) {
			// The overlay is already placed; count one more reference to it
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			contentRef.refCount++;
			zIndex = _scrollView.getContentView().indexOfChild(contentRef._content.getView());
		} else {
			final Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			final IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay,
					this, orientation);
			if (overlayView != null) {
				// get overlay location/size based on bounds
				final Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
				if (bounds != null) {

					final View overlayParentView = overlayView.getView();

					// add lifecycle blocker
					overlayView.getLifecycleDelegate().addVisibilityBlocker(this);

					final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							bounds.width(), bounds.height());
					layoutParams.leftMargin = bounds.left;
					layoutParams.topMargin = bounds.top;
					overlayParentView.setLayoutParams(layoutParams);
					// -1 means there is no anchor, so the overlay is appended above every existing
					// child.
					if (zIndex == -1) {
						zIndex = _scrollView.getContentView().getChildCount();
					}
					_scrollView.addView(overlayParentView, zIndex);
					if (_distanceFromFocusArticle == 0 && !overlayView.getLifecycleDelegate().isFocused()) {
						overlayView.getLifecycleDelegate().onFocus();
					}
					OverlayContentRef contentRef = new OverlayContentRef(overlayView);
					_overlayViews.put(overlay, contentRef);
				} else {
					DpsLog.d(FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s",
							overlay.id, orientation.toString());
					// Overlay bounds will be nul if this is the wrong orientation
					zIndex = -1;
				}
			} else
				zIndex = -1;
		}

		return zIndex;
	}

	// DF MODE: Both
	private void removeAndUnloadOverlay(Overlay overlay) {

		if (_overlayViews.containsKey(overlay)) {

			OverlayContentRef content = _overlayViews.get(overlay);
			// Each tile exit releases one reference. Only the last release detaches the view and
			// sends onExitFar.
			content.refCount--;

			if (content.refCount < 1) {

				IOverlayView overlayView = content._content;

				// Remove the overlay from Chunk View
				_scrollView.removeView(overlayView.getView());

				// Remove from data structure
				_overlayViews.remove(overlay);

				overlayView.getLifecycleDelegate().onExitFar();
			}
		}
	}

	/**
	 * Bounds must be identical. A missing thumbnail on either side is then enough; if both have
	 * one, size, class and URI must all match.
	 */
	static boolean tilesAreCompatible(Tile newTile, Tile oldTile) {
		boolean compatible = false;
		if (!newTile.bounds.equals(oldTile.bounds)) {
			// Tiles cannot be different bounds
		} else if (newTile.browseThumbnail == null || oldTile.browseThumbnail == null) {
			// Non-thumb tiles can swap in content.
			compatible = true;
		} else if (!newTile.browseThumbnail.size.equals(oldTile.browseThumbnail.size)) {
			// Thumbnails cannot have different sizes
		} else if (!newTile.browseThumbnail.getClass().equals(oldTile.browseThumbnail.getClass())) {
			// Thumbnails cannot have different types
		} else {
			// Thumbnails must have the same URI to be compatible.
			compatible = newTile.browseThumbnail.uri.equals(oldTile.browseThumbnail.uri);
		}
		return compatible;
	}

	// DF MODE: Both
	private void registerReadyListeners(Tile tile, WindowLocation priorityLocation) {

		// Registration happens once per tile. The handler keeps the content list present at that
		// moment, so content placed later is not included.
		if (!_contentReadyHandlers.containsKey(tile)) {

			IContent tileAsset = _assetViews.get(tile);
			List<IContent> contentList = new ArrayList<>();
			if (tileAsset != null)
				contentList.add(tileAsset);
			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayView = _overlayViews.get(overlay);
				if (overlayView != null)
					contentList.add(overlayView._content);
			}

			ContentReadyHandler.ContentReadyListener readyListener = new ContentReadyHandler.ContentReadyListener() {
				@Override
				public void onShowContent(Object apiContext) {
					// The context is the tile given to the handler. The asset is re-read from the
					// map when the callback fires.
					Tile t = (Tile) apiContext;
					showContent(t, _assetViews.get(t));
				}

				@Override
				public void onHideContent(Object apiContext) {
					Tile t = (Tile) apiContext;
					hideContent(t, _assetViews.get(t));
				}
			};

			ContentReadyHandler readyHandler = new ContentReadyHandler(tile, contentList,
					readyListener, IContentLifecycle.ReadyState.FULL, _threadUtils);

			_contentReadyHandlers.put(tile, readyHandler);
		}
	}

	// DF MODE: Both
	private void unregisterReadyListeners(Tile tile) {
		// Visibility is forgotten too, so the next showContent for this tile runs again.
		ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
		if (handler != null)
			handler.setEnabled(false);
		_visibleTiles.remove(tile);
	}

	// DF MODE: Both
	private void showContent(Tile tile, IContent tileAsset) {
		// The _visibleTiles guard makes blocker removal and addition happen once per transition,
		// keeping the calls paired.
		if (!_visibleTiles.contains(tile)) {
			DpsLog.v(FOLIO_CONTROLLER, "showContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.add(tile);

			if (tileAsset != null && !_isHtmlArticle)
				tileAsset.getLifecycleDelegate().removeVisibilityBlocker(this);

			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayView = _overlayViews.get(overlay);
				if (overlayView != null && overlayView._content != null)
					overlayView._content.getLifecycleDelegate().removeVisibilityBlocker(this);
			}
		}
	}

	// DF MODE: Both
	private void hideContent(Tile tile, IContent contentDesc) {
		if (_visibleTiles.contains(tile)) {
			DpsLog.v(FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.remove(tile);

			if (contentDesc != null && !_isHtmlArticle)
				contentDesc.getLifecycleDelegate().addVisibilityBlocker(this);

			for (Overlay overlay : tile.overlays) {
				OverlayContentRef overlayView = _overlayViews.get(overlay);
				if (overlayView != null) {
					// A shared overlay (refCount above 1) is not blocked here, because another
					// tile holding it may still be showing.
					if ((overlayView._content != null) && (overlayView.refCount == 1))
						overlayView._content.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////
	// Getters / Setters
	////////////////////////////////////////////////////////////////
	public View getView() {
		return _scrollView;
	}

	////////////////////////////////////////////////////////////////
	// IOverlayDataStore
	////////////////////////////////////////////////////////////////
	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
		// null removes the entry, so retrieve returns null both for data never stored and data
		// cleared.
		if (data != null)
			_overlayDataStore.put(overlay, data);
		else
			_overlayDataStore.remove(overlay);
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}
}
