/*
 * Builds and drives the horizontally scrolling view of one Folio, one article per page. The
 * constructor injects dependencies, inflates the drawer layout, finds the TOC and folio views and
 * subscribes to the folio's scroll-position signal; the first size callback then creates the
 * ScrollView2D, scales it, sets the start position and subscribes to activity-lifecycle and
 * memory-invalidation signals. User scrolling comes in through onScrollChanged, which writes a
 * ScrollPosition back to the folio; the resulting change signal updates immediate visibility,
 * media focus and memory windows, and scrolls the view only for changes sent by someone else.
 * Article controllers are kept by article index in a loaded and an unloaded SparseArray and move
 * between them as updateContentLifecycleWindows assigns window locations outward from the focus
 * article, within the memory budget.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.AnalyticsFolioController;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.toc.TocListView;
import com.solvilia.dpstips.native_.folioview.view.FolioDrawerLayout;
import com.solvilia.dpstips.native_.folioview.view.FolioView;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingArrayList;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.CollectionUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.DpsIterator;
import com.solvilia.dpstips.native_.utils.concurrent.CalledFromWrongThreadException;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class FolioViewController implements ScrollView2D.ScrollListener {
	/**
	 * Number of WindowLocation constants; it sizes _controllerAtWindowLocation and bounds the
	 * budget loops, so each location's ordinal is used directly as an array index.
	 */
	private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

	/**
	 * These fields are filled by the inject(this) call in the constructor and are null before it,
	 * so anything that reads them must run after that call.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject NavigationController _navController;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;
	@Inject FolioViewModel _folioViewModel;
	@Inject MediaPlaybackManager _mediaManager;

	/**
	 * Set in the constructor and nulled by onDestroy; the pause and resume handlers check it so
	 * they do nothing once the controller is destroyed.
	 */
	private Folio _folio = null;

	/**
	 * Article indexes made visible by the previous handleImmediateVisibilityChange; the next call
	 * compares against it to find articles that have left the visible range.
	 */
	private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

	private Context _context = null;
	private ScrollView2D _scrollView = null;
	/**
	 * Scale computed by layoutFolioScrollView and passed to each new article controller; it stays
	 * 1 until the first layout.
	 */
	private float _folioScale = 1;
	/**
	 * Set when an update is requested while a memory pass is active; the running pass then repeats
	 * itself once it finishes instead of nesting.
	 */
	private boolean _needsLifecycleWindowUpdate = false;
	/**
	 * While true, scroll changes are stored rather than handled. Only the latest message is kept,
	 * so earlier changes made during the pause are overwritten.
	 */
	private boolean _activityPaused = false;
	private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
	/**
	 * Scratch set of window locations not yet claimed during one pass; it is reset at the start of
	 * each pass and shrinks as articles claim locations.
	 */
	private final WindowSize _remainingWindowSize = new WindowSize();
	/**
	 * For one pass, maps each location's ordinal to the single controller that claimed it; null
	 * means no article got that location.
	 */
	private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

	/**
	 * Assigned only in layoutFolioScrollView and only when scale-to-fill is on; otherwise it stays
	 * null and null is passed to new controllers.
	 */
	private Dimension _scaleHtmlArticlesToFillDimension;
	/**
	 * Read once from settings in the constructor, so a change to the setting takes effect only for
	 * a new controller.
	 */
	private final boolean _scaleHtmlArticlesToFill;

	/**
	 * Registered in the constructor and removed in onDestroy.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
		new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			handleScrollPositionChange(message);
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			if (activity instanceof FolioActivity) {
				if (_folio != null) {
					_activityPaused = true;
				}
			}
		}
	};

	/**
	 * Replays the one stored change exactly once and then clears it, so a later resume does not
	 * handle it again.
	 */
	private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			if (activity instanceof FolioActivity) {
				if (_folio != null) {
					_activityPaused = false;
					if (_scrollChangeWhilePaused != null) {
						handleScrollPositionChange(_scrollChangeWhilePaused);
						_scrollChangeWhilePaused = null;
					}
				}
			}
		}
	};

	/**
	 * Removes the handlers that initializeViews registered, including this one; the folio's
	 * position handler is removed by onDestroy instead.
	 */
	private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			if (activity instanceof FolioActivity) {
				_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
				_activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
				_activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
				_memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
			}
		}
	};

	/**
	 * Recomputes the windows from the folio's current position whenever the memory manager
	 * invalidates reserved memory.
	 */
	private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void obj) {
			updateContentLifecycleWindows(_folio.getScrollPosition());
		}
	};

	/**
	 * An article index should be in at most one of these maps; disableArticleController throws if
	 * an index is missing from the loaded map or already in the unloaded one.
	 */
	private final SparseArray<ArticleViewController> _loadedArticleControllers;
	private final SparseArray<ArticleViewController> _unloadedArticleControllers;

	FolioViewController(Folio folio, Context context) {
		if (folio == null) {
			throw new IllegalArgumentException("Folio must not be null.");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		// Must come before the settings read and the view creation below, which use injected
		// fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_context = context;
		_folio = folio;

		_scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

		_loadedArticleControllers = new SparseArray<ArticleViewController>();
		_unloadedArticleControllers = new SparseArray<ArticleViewController>();
		_drawerLayout = _viewFactory.createFolioView(_context);

		_tocView = (TocListView)_drawerLayout.findViewById(R.id.toc_list);
		_folioView = (FolioView)_drawerLayout.findViewById(R.id.folio_view);

		// The scroll view is built only once the folio view knows its size, because the scale and
		// content size depend on it.
		_folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				initializeViews(w, h);
			}
		});

		_folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}

	/**
	 * Builds the scroll view on the first size callback only; later calls, for example after
	 * rotation, just log and keep the first layout.
	 */
	private void initializeViews(int w, int h) {
		if (_scrollView == null) {
			_scrollView = _viewFactory.createScrollView(_context);
			_scrollView.addScrollListener(this);
			_scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
			// Index 0 places the scroll view behind any other children of the folio view.
			_folioView.addView(_scrollView, 0);

			// Layout has to run before positioning, because scrollToCurrentPosition and
			// setFolioPosition scroll inside the content sized here.
			layoutFolioScrollView(w, h);

			// A folio at the beginning starts on its last article when it is right-bound and on
			// its first otherwise; either branch assumes the folio has at least one article.
			if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
				if (_folio.isRightBinding()) {
					Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
					_navController.setFolioPosition(article);
				} else {
					_navController.setFolioPosition(_folio.getArticles().get(0));
				}
			} else {
				scrollToCurrentPosition();
			}

			// Lifecycle and memory signals are registered only after the first layout, so their
			// handlers always find a scroll view.
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
			_activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
			_activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
			_memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
			_memoryManager.onLifecycleWindowsInvalidated();
		} else {
			//for now, not supporting re-initialization when rotated
			DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
		}
	}

	/*
	 * Reacts to folio scroll position changes. While the activity is paused the latest
	 * change is kept and handled once the activity resumes.
	 */
	private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message) {
		if (_activityPaused) {
			_scrollChangeWhilePaused = message;
		} else {
			ScrollPosition oldPosition = message.getOldValue();
			ScrollPosition newPosition = message.getNewValue();
			// The checks are independent. For example, going from articles 2–3 with focus 2 to
			// article 3 only with focus 3 refreshes visibility and also signals the media and
			// memory managers.
			if ((oldPosition.getFirstIndex() != newPosition.getFirstIndex()) || (oldPosition.getLastIndex() != newPosition.getLastIndex())) {
				handleImmediateVisibilityChange(newPosition);
			}

			if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
				_mediaManager.onFocusArticleChanged();
				_memoryManager.onLifecycleWindowsInvalidated();
			}

			// Changes sent by this controller come from onScrollChanged, where the view is already
			// in place; any other sender makes the view finish its animation and jump to the new
			// focus.
			if (message.getSender() != this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}
		}
	}

	/**
	 * Works out the folio scale and content size for a view of w by h and configures the scroll
	 * view with them.
	 */
	private void layoutFolioScrollView(int w, int h) {
		Dimension dimens;

		// In fill mode the view size itself becomes the folio dimension and is also given to the
		// folio.
		if (_scaleHtmlArticlesToFill) {
			_scaleHtmlArticlesToFillDimension = new Dimension(w, h);
			dimens = _scaleHtmlArticlesToFillDimension;
			_folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
		} else {
			dimens = _folioViewUtils.getCurrentFolioDimensions(_folio);
		}

		int folioWidth = dimens.width;
		int folioHeight = dimens.height;
		float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();

		float widthScale = (float) w / dimens.width;
		float heightScale = (float) h / dimens.height;
		if (_scaleHtmlArticlesToFill) {
			_folioScale = 1.0f;
		} else {
			// Fits the folio inside the view, capped by the scale-up maximum. For example, a
			// 1024x768 folio in a 2048x1536 view gives 2.0 on both axes, which is capped to 1.5
			// when the maximum is 1.5, giving 1536x1152 scaled content.
			_folioScale = Math.min(Math.min(widthScale, heightScale), scaleUpFoliosMaximum);
		}

		_folioViewModel.setCurrentFolioAnchorScale(_folioScale);

		int scaledContentWidth = Math.round(dimens.width * _folioScale);
		int scaledContentHeight = Math.round(dimens.height * _folioScale);

		_scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledContentWidth, scaledContentHeight), true);
		FrameLayout.LayoutParams scrollViewParams =
				new FrameLayout.LayoutParams(scaledContentWidth, scaledContentHeight, Gravity.CENTER);
		_scrollView.setLayoutParams(scrollViewParams);

		int articleCount = _folio.getArticles().size();
		// The scrollable content is the unscaled folio size repeated once per article horizontally
		// and once vertically, snapping only horizontally; onScrollChanged reads the chunk indexes
		// back as article indexes.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, folioWidth, articleCount, folioHeight, 1);
	}

	private boolean getScaleHtmlArticlesToFill() {
		Boolean value = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
		// A missing setting counts as false.
		return (value != null) && value;
	}

	private float getScaleUpFoliosMaximum() {
		Float value = _settingsService.getFloat("ScaleUpFoliosMaximum");
		// A missing setting becomes 1.0, and values below 1 are raised to 1: 0.5 gives 1.0 and 2.0
		// gives 2.0. The folio scale can still fall below 1 when the view is smaller than the
		// folio.
		return Math.max(value == null ? 1.0f : value, 1.0f);
	}

	/**
	 * Gives articles window locations outward from the focus article, then sets each one's content
	 * lifecycle state within the memory budget; articles that get no location are disabled.
	 */
	private void updateContentLifecycleWindows(ScrollPosition scrollPosition) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
		}

		// A request that arrives during an active pass, including one raised by this pass's own
		// calls, only sets the flag; the pass checks the flag at its end.
		if (_memoryManager.isMemoryPassActive()) {
			_needsLifecycleWindowUpdate = true;
		} else {
			_memoryManager.startMemoryPass();

			_remainingWindowSize.setLocationsToInitialValues();
			for (int i = 0; i < _controllerAtWindowLocation.length; ++i) {
				_controllerAtWindowLocation[i] = null;
			}

			// Starts by assuming every loaded controller will be disabled; each article the walk
			// reaches is removed from this set.
			Set<ArticleViewController> articlesToDisable = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
			Set<ArticleViewController> articlesToEnable = new HashSet<ArticleViewController>();
			SignalingArrayList<Article> articles = _folio.getArticles();
			int focusIndex = scrollPosition.getFocusIndex();
			int lowestIndex = focusIndex;
			int highestIndex = focusIndex;

			DpsIterator<Article> articleIterator = new DpsIterator<Article>(
					articles,
					focusIndex,
					DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
					false);

			while (articleIterator.hasNext()) {
				int index = articleIterator.getIndexOfNextItem();

				// lowestIndex and highestIndex record how far the walk has reached on each side,
				// even for articles that are then skipped.
				if (index > focusIndex) {
					highestIndex = index;
				} else if (index < focusIndex) {
					lowestIndex = index;
				}

				Article article = articleIterator.next();
				// Once one side has no free locations, articles on that side are skipped, but the
				// walk continues so the other side can still be filled.
				if (index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
					continue;
				} else if (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
					continue;
				}

				int distanceFromFocus;
				// For right-bound folios the distance is measured in reversed order. With 10
				// articles, getIndex() 7 and focus 2, it is (10-7-1)-2 = 0, so that article is
				// treated as the focus article.
				if (_folio.isRightBinding()) {
					distanceFromFocus = (articles.size() - article.getIndex() - 1) - focusIndex;
				} else {
					distanceFromFocus = article.getIndex() - focusIndex;
				}

				boolean isFocusArticle = distanceFromFocus == 0;
				ArticleViewController articleController =
						getArticleController(article, index, distanceFromFocus, isFocusArticle);
				articlesToDisable.remove(articleController);

				// The focus article is offered every free location and has its center set to
				// IN_VIEW; articles on the right are offered only right-side locations and those
				// on the left only left-side ones.
				WindowSize controllerWindowSize = articleController.getWindowSize();
				if (index == focusIndex) {
					controllerWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
					controllerWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
				} else if (index > focusIndex) {
					controllerWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
				} else {
					controllerWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
				}

				articleController.updateWindowSize(controllerWindowSize);
				// The free locations lose whatever the controller holds after updateWindowSize, so
				// later articles cannot claim them.
				_remainingWindowSize.disableFrom(controllerWindowSize);

				for (WindowLocation location : WindowLocation.values()) {
					if (controllerWindowSize.get(location)) {
						int windowIndex = location.ordinal();
						// A location already held by an earlier article in this pass throws.
						if (_controllerAtWindowLocation[windowIndex] != null) {
							throw new IllegalStateException("Article controller was not null at location " + location);
						}

						_controllerAtWindowLocation[windowIndex] = articleController;
						articlesToEnable.add(articleController);
					}
				}

				// The walk stops when nothing useful is left. After the focus article, that means
				// no free location remains. After an article on the right, it means the right side
				// is full and the left side is also full or the walk has already reached index 0.
				// The left case mirrors this using the last index.
				boolean foundAllAvailableContent = false;
				if (index == focusIndex) {
					if (!_remainingWindowSize.containsEnabledWindowLocation()) {
						foundAllAvailableContent = true;
					}
				} else if (index > focusIndex) {
					if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && (
							(lowestIndex <= 0) || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
						foundAllAvailableContent = true;
					}
				} else {
					if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && (
							(highestIndex >= articles.size() - 1) || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
						foundAllAvailableContent = true;
					}
				}

				if (foundAllAvailableContent) {
					break;
				}
			}

			// Leftover controllers are disabled before the enabled ones start their lifecycle
			// update.
			for (ArticleViewController controller : articlesToDisable) {
				disableArticleController(controller);
			}

			for (ArticleViewController controller : articlesToEnable) {
				controller.onLifecycleUpdateStarting();
			}

			for (ArticleViewController controller : articlesToEnable) {
				int articleIndex = controller.getIndex();
				// Distances here are plain index differences from the focus, independent of
				// binding direction.
				int distanceFromFocus = articleIndex - focusIndex;
				controller.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus == 0);
				if (distanceFromFocus != 0) {
					// If the content is not the focus article, it should always be at default scale.
					// E.g., if an article had been user zoomed, and then the user navigates
					// to another article, that non-focus article should be returned to the default scale.
					controller.setArticleScaleToDefault();
				}
			}

			int i = 0;
			boolean lastArticleWithinBudget = true;

			// Walk the window locations in order, adding memory estimates until the budget runs out;
			// content from that location on is set FAR, content before it gets its location's lifecycle state.
			for (; i < WINDOW_LOCATION_LENGTH; ++i) {
				ArticleViewController articleController = _controllerAtWindowLocation[i];

				if (articleController != null) {
					// For example, if the estimate fails at ordinal 3, the loop stops with i = 3:
					// ordinals 0–2 keep their own states and ordinal 3 onward becomes FAR. If
					// every estimate fits, i reaches the array length and nothing is set to FAR.
					lastArticleWithinBudget = articleController.addMemoryEstimate(WindowLocation.values()[i]);
					if (!lastArticleWithinBudget) {
						DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);
						break;
					}
				}
			}

			int furthestVisitedWindowLocation = i;

			// This includes the location whose estimate failed.
			for (i = furthestVisitedWindowLocation; i < WINDOW_LOCATION_LENGTH; ++i) {
				ArticleViewController articleController = _controllerAtWindowLocation[i];
				if (articleController != null) {
					articleController.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
				}
			}

			for (i = 0; i < furthestVisitedWindowLocation; ++i) {
				ArticleViewController articleController = _controllerAtWindowLocation[i];
				if (articleController != null) {
					WindowLocation location = WindowLocation.values()[i];
					articleController.setContentLifecycle(location, location.getLifecycleState());
				}
			}

			_memoryManager.endMemoryPass();

			// Reruns once with the folio's current position; the rerun may repeat if it is itself
			// interrupted.
			if (_needsLifecycleWindowUpdate) {
				_needsLifecycleWindowUpdate = false;
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
				updateContentLifecycleWindows(_folio.getScrollPosition());
			}
		}
	}

	/**
	 * Makes every article from first to last index immediately visible, creating or reloading
	 * controllers as needed, and hides articles that were visible before but are now outside the
	 * range. For example, going from {2, 3} to the range 3–4 shows 3 and 4 and hides 2. An article
	 * hidden this way is skipped if its controller has since been unloaded.
	 */
	private void handleImmediateVisibilityChange(ScrollPosition scrollPosition) {
		HashSet<Integer> wasVisible = _lastVisibleWindowSet;
		_lastVisibleWindowSet = new HashSet<Integer>();

		for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); ++i) {
			Article article = _folio.getArticles().get(i);
			ArticleViewController articleController =
					getArticleController(article, i, i - scrollPosition.getFocusIndex(), true);
			articleController.setImmediateVisibility(true);
			wasVisible.remove(i);
			_lastVisibleWindowSet.add(i);
		}

		for (Integer index : wasVisible) {
			ArticleViewController articleController = _loadedArticleControllers.get(index);
			if (articleController != null) {
				articleController.setImmediateVisibility(false);
			}
		}
	}

	/**
	 * Found by id in the constructor and destroyed in onDestroy.
	 */
	private final TocListView _tocView;
	/**
	 * Moves the focus only when both viewport edges are on the same side of it. With focus 2:
	 * edges 3 and 3 give focus 3, edges 2 and 3 keep 2 while straddling, and edges 0 and 1 give 1.
	 */
	@Override public void onScrollChanged(View who, int l, int t, int oldl, int oldt) {
		int leftArticlePosition = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		int rightArticlePosition = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		ScrollPosition currentPosition = _folio.getScrollPosition();
		int focusArticlePosition = currentPosition.getFocusIndex();

		if (leftArticlePosition >= focusArticlePosition && rightArticlePosition > focusArticlePosition) {
			focusArticlePosition = leftArticlePosition;
		} else if (leftArticlePosition < focusArticlePosition && rightArticlePosition <= focusArticlePosition) {
			focusArticlePosition = rightArticlePosition;
		}

		ScrollPosition scrollPosition =
				new ScrollPosition(l, leftArticlePosition, rightArticlePosition, focusArticlePosition);
		// Passing this as the sender makes handleScrollPositionChange skip scrolling the view
		// back.
		_folio.setScrollPosition(scrollPosition, this, false);
	}

	/**
	 * Returns the root drawer layout, which holds both the TOC and the folio view.
	 */
	public View getView() {
		return _drawerLayout;
	}

	/**
	 * A second call skips the folio cleanup because _folio is already null.
	 */
	public void onDestroy() {
		if (_folio != null) {
			_folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
			_folio = null;
		}

		if (_tocView != null) {
			_tocView.onDestroy();
		}

		// Iterates over a copy because disableArticleController removes entries from
		// _loadedArticleControllers; afterwards every controller sits in the unloaded map.
		SparseArray<ArticleViewController> articleViewControllerList = _loadedArticleControllers.clone();
		for (int index = 0; index < articleViewControllerList.size(); ++index) {
			ArticleViewController articleViewController = articleViewControllerList.valueAt(index);
			disableArticleController(articleViewController);
		}

		articleViewControllerList.clear();
		_analyticsFolioController.notifyOfRemovingFolio();
	}

	/**
	 * Removes the controller's content, then moves it from the loaded map to the unloaded map,
	 * throwing if it was not loaded or is already in the unloaded map.
	 */
	private void disableArticleController(ArticleViewController articleController) {
		articleController.removeContentAndDisableController();

		int index = articleController.getIndex();
		if (_loadedArticleControllers.get(index) == null) {
			throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
		}
		_loadedArticleControllers.remove(index);

		if (_unloadedArticleControllers.get(index) != null) {
			throw new IllegalStateException("We already created a controller for article with index " + index);
		}
		_unloadedArticleControllers.put(index, articleController);
	}

	/**
	 * Returns the controller for an article index in one of three ways. A loaded controller is
	 * reused. An unloaded one is re-enabled, moved back to the loaded map and given its distance.
	 * Otherwise a new one is created and added to the scroll view. isFocusedArticle is used only
	 * in the last two cases.
	 */
	private ArticleViewController getArticleController(
			Article article,
			int index,
			int distanceFromFocusArticle,
			boolean isFocusedArticle) {

		ArticleViewController articleController = _loadedArticleControllers.get(index);

		if (articleController == null) {
			articleController = _unloadedArticleControllers.get(index);

			if (articleController == null) {
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());
				articleController =
					_controllerFactory.createArticleController(article, index, _context, distanceFromFocusArticle, isFocusedArticle, _folioScale,
					_scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

				Dimension dimens = _folioViewUtils.getCurrentFolioDimensions(_folio);
				RelativeLayout.LayoutParams articleParams = null;

				if (_scaleHtmlArticlesToFill) {
					articleParams = new RelativeLayout.LayoutParams(
							_scaleHtmlArticlesToFillDimension.width,
							_scaleHtmlArticlesToFillDimension.height);
					// Each article is placed one folio width per index from the left, for example
					// 1024 × 3 = 3072 for index 3.
					articleParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
				} else {
					articleParams = new RelativeLayout.LayoutParams(
							dimens.width, 
							dimens.height);
					articleParams.leftMargin = dimens.width * index;
				}

				// The view id is the article index.
				articleController.getView().setId(index);
				_scrollView.addView(articleController.getView(), articleParams);

				updateFlattenedArticlePosition(articleController, distanceFromFocusArticle);
			} else {
				_unloadedArticleControllers.remove(index);
				articleController.enableController();
				updateFlattenedArticlePosition(articleController, distanceFromFocusArticle);
				articleController.setDistanceFromFocusArticle(distanceFromFocusArticle, isFocusedArticle);
			}

			_loadedArticleControllers.put(index, articleController);
		} else {
			updateFlattenedArticlePosition(articleController, distanceFromFocusArticle);
		}

		return articleController;
	}

	/**
	 * For articles with a horizontal layout, those left of the focus are set to their last page
	 * and those to the right to their first page. The focus article and articles with other
	 * layouts are left alone.
	 */
	private void updateFlattenedArticlePosition(ArticleViewController articleController, int distanceFromFocusArticle) {
		if (distanceFromFocusArticle != 0) {
			Article article = articleController.getArticle();
			if (distanceFromFocusArticle < 0 &&
					_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
				_navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
			} else if (distanceFromFocusArticle > 0 &&
					_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
				_navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
			}
		}
	}

	/**
	 * Both views are found or created in the constructor and never change.
	 */
	private final FolioView _folioView;
	private final FolioDrawerLayout _drawerLayout;

	/**
	 * Scrolls horizontally to focus index times folio width, for example 3 × 1024 = 3072, with
	 * vertical position 0.
	 */
	private void scrollToCurrentPosition() {
		// Scroll to position with new Dimensions in mind.
		Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
		_scrollView.scrollToScaledPosition(dimension.width * _folio.getScrollPosition().getFocusIndex(), 0);
	}
}
