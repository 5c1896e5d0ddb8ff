/*
 * Stacks an optional background, a required foreground and an optional scalable viewport as
 * full-size children, and fades the foreground in once it becomes fully ready. Lifecycle events,
 * visibility blockers, scaling and memory estimates fan out from this view to the children, while
 * ready-state signals flow back up through handlers that recompute this view's own ready state.
 * The foreground ready handler drives the fade: not-ready blocks this view and cancels any fade,
 * fully ready removes the block, and a successful removal starts the fade. Fades run only on the
 * UI thread; other threads post them, or defer them to onAttachedToWindow while the view has no
 * handler.
 */
package com.solvilia.dpstips.native_.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
	@Inject
	ThreadUtils _threadUtils;
	
    @SuppressWarnings("NullableProblems")
    private Signal.Handler<IContent> _backgroundReadyHandler = null;

	/**
	 * Records a fade requested off the UI thread while detached; it also serves as the lock that
	 * keeps the getHandler check and onAttachedToWindow from interleaving.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
	/**
	 * True from the moment a fade is requested until its animation ends or is cancelled; while
	 * true, the foreground turning visible does not hide the background.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	/**
	 * Last applied scale; it starts at 1, so an unforced call with scale 1 does nothing.
	 */
	private float _viewportViewScale = 1;
    /**
     * Scratch rects reused under the instance lock: this view's bounds and the viewport child's
     * converted rect.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Fade length in milliseconds for AlphaAnimation; zero or less skips the animation.
	 */
	private final int _crossfadeDuration;

    private final Signal.Handler<IContent> _foregroundReadyHandler;

	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

	public CrossfadeView(Context context,
                         LoadPriority.ContentType contentType,
                         IContent backgroundView,
                         IContent foregroundView,
                         IContent viewportView,
                         SignalFactory signalFactory,
                         int crossfadeDuration)
	{
		super(context);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        if (foregroundView == null)
            throw new IllegalArgumentException("Foreground view was null");

        // The viewport child is cast to IScalableContent in the scaling methods, so its type is
        // checked up front.
        if (viewportView != null && !(viewportView instanceof IScalableContent))
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");

		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
        _viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;

		// Each lifecycle step goes to background, foreground and viewport in that order before the
		// base delegate handles this view.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
		{
			@Override
			public void onInView()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onInView();
				_foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().onInView();
				super.onInView();
			}

			@Override
			public void onNear(int priority, WindowLocation windowLocation)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onNear(priority, windowLocation);
				_foregroundView.getLifecycleDelegate().onNear(priority, windowLocation);
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().onNear(priority, windowLocation);
				super.onNear(priority, windowLocation);
			}

			@Override
			public void onFar(int priority, WindowLocation windowLocation)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onFar(priority, windowLocation);
				_foregroundView.getLifecycleDelegate().onFar(priority, windowLocation);
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().onFar(priority, windowLocation);

				// Ready state is re-derived only after the children have processed the far step.
				CrossfadeView.this.updateReadyState();

				super.onFar(priority, windowLocation);
			}

			@Override
			public void onOutside()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onOutside();
				_foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().onOutside();
				// Leaving or exiting the far range resets readiness to NONE whatever the children
				// report.
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onExitFar();
				_foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().onExitFar();
				setReadyState(IContentLifecycle.ReadyState.NONE);
				super.onExitFar();
			}
            
            // Blockers on this view go to the viewport and foreground, not the background; only
            // the foreground's result is returned.
            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker)
            {
                if (_viewportView != null)
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);

                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
            }
            
            @Override
            public boolean removeVisibilityBlocker(Object visibilityBlocker)
            {
                if (_viewportView != null)
                        _viewportView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker);

                boolean returnValue = _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker);

                // Only a true result from the foreground starts the fade; a false result leaves
                // any fade as it is.
                if (returnValue)
                    CrossfadeView.this.postCrossfadeToForegroundView();

                return returnValue;
            }
		};

		// Anything short of FULL cancels the fade and blocks this view; FULL unblocks it, which
		// through removeVisibilityBlocker above starts the fade.
		_foregroundReadyHandler = new Signal.Handler<IContent>()
		{
			@Override
			public void onDispatch(IContent content)
			{
                if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
                {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                }
                else
                {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }

				updateReadyState();
			}
		};

		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

		if (_backgroundView != null)
		{
			// Added first so it draws beneath the foreground and viewport.
			addView(_backgroundView.getView(), -1);

			_backgroundReadyHandler = new Signal.Handler<IContent>()
			{
				@Override
				public void onDispatch(IContent content)
				{
                    updateReadyState();
				}
			};

			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

			// The foreground turning VISIBLE blocks the background unless a fade is under way, and
			// turning INVISIBLE unblocks it; other values such as GONE are ignored.
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
			{
				@Override
				public void onDispatch(Integer visibility)
				{
					switch (visibility)
					{
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get())
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            break;
						case View.INVISIBLE:
							_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
							break;
					}
				}
			};

			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		else
		{
			// Without a background there is nothing to hide, so no visibility handler is
			// registered.
			_foregroundChangingVisibilityHandler = null;
		}

		// foreground on top
		addView(_foregroundView.getView(), -1);

        if (_viewportView != null)
            addView(_viewportView.getView(), -1);
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// The background gets the call only if it listens for it and the foreground is not yet
		// FULL, that is, while the background is what is shown.
		if (_backgroundView instanceof OnImmediateScreenChangeListener &&
            _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
			((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
	}

	@Override
	public void onImmediateScreenExit()
	{
	}

    /**
     * Example: foreground NONE with background PARTIAL gives PARTIAL; foreground NONE with no
     * background gives NONE; foreground FULL gives FULL whatever the background is.
     */
    private void updateReadyState()
    {
        switch (_foregroundView.getLifecycleDelegate().getReadyState())
        {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null &&
                    _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                else
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                break;
            default:
                break;
        }
    }

	private final Runnable _crossfadeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			crossfadeToForegroundView();
		}
	};

	/**
	 * The flag is set before any thread check, so a foreground turning VISIBLE meanwhile leaves
	 * the background shown. Off the UI thread, under the attach lock, the fade is posted if the
	 * view has a handler, or else deferred to onAttachedToWindow.
	 */
	private void postCrossfadeToForegroundView()
	{
		_crossfadeToForegroundInitiated.set(true);

		if (_threadUtils.isMainThread())
		{
			crossfadeToForegroundView();
		}
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				if (getHandler() == null)
					_needsCrossfadeOnAttach.set(true);
				else
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
			}
		}
	}

	/**
	 * Does nothing if the fade was cancelled before it ran. With a positive duration the
	 * foreground fades from alpha 0 to 1, and on end the background is blocked and the flag
	 * cleared; otherwise the flag is just cleared.
	 */
	private void crossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		if (_crossfadeToForegroundInitiated.get())
		{
			if (_crossfadeDuration > 0)
			{
				AlphaAnimation animation = new AlphaAnimation(0f, 1f);
				animation.setDuration(_crossfadeDuration);
				// Keeps the final alpha of 1 applied after the animation finishes.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						if (_backgroundView != null)
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				// An explicit start time is needed because setAnimation, unlike startAnimation,
				// does not start the animation by itself.
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				_foregroundView.getView().setAnimation(animation);
			}
			else
			{
				_crossfadeToForegroundInitiated.set(false);
			}
		}
	}

	/**
	 * Mirrors postCrossfadeToForegroundView: on the UI thread it cancels at once; otherwise it
	 * clears the deferred request while detached, or posts the cancel.
	 */
	private void postCancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
		{
			cancelCrossfadeToForegroundView();
		}
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				if (getHandler() == null)
					_needsCrossfadeOnAttach.set(false);
				else
					post(new Runnable()
					{
						@Override
						public void run()
						{
							cancelCrossfadeToForegroundView();
						}
					});
			}
		}
	}

	private void cancelCrossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		// getAndSet clears the flag so a fade already posted becomes a no-op, and the animation is
		// cleared only if a fade was in progress.
		if (_crossfadeToForegroundInitiated.getAndSet(false))
			_foregroundView.getView().clearAnimation();
	}

	/**
	 * Replays a fade requested off the UI thread while detached; the shared lock stops a request
	 * from slipping between the handler check and this replay.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		synchronized (_needsCrossfadeOnAttach)
		{
			if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0)
				postCrossfadeToForegroundView();
		}
	}

	/**
	 * A new positive scale, or the same one when forced, goes to every child under the instance
	 * lock; background and foreground get a null layout rect, then layout is requested. A zero or
	 * negative scale is ignored.
	 */
	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect layoutRect, boolean forceUpdate)
	{
        synchronized (this)
		{
			if ((forceUpdate || scalingFactor != _viewportViewScale) && scalingFactor > 0)
			{
                _viewportViewScale = scalingFactor;

				if (_backgroundView != null)
					((IScalableContent)_backgroundView).setScalingFactor(anchorScalingFactor, scalingFactor, null, forceUpdate);

				((IScalableContent) _foregroundView).setScalingFactor(anchorScalingFactor, scalingFactor, null, forceUpdate);

                if (_viewportView != null)
                {
                    // The viewport child gets layoutRect converted relative to this view's
                    // current bounds.
                    _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                    UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, layoutRect, _viewportRect);

                    ((IScalableContent) _viewportView).setScalingFactor(anchorScalingFactor, scalingFactor, _viewportRect, forceUpdate);
                }

				requestLayout();
			}
		}
	}

	/**
	 * Only the viewport child tracks the visible region. It reuses the same scratch rects as
	 * setScalingFactor, which is why both methods lock on this.
	 */
	@Override
	public void setViewportWhenScaled(Rect viewportRect, boolean forceUpdate)
	{
        synchronized (this)
		{
            if (_viewportView != null)
            {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());

                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);

                ((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, forceUpdate);
            }
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	/**
	 * Sum of the children's estimates for the given state; absent children add nothing.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		int estimate = _foregroundView.getMemoryEstimate(lifecycleState);

		if (_backgroundView != null)
			estimate += _backgroundView.getMemoryEstimate(lifecycleState);

        if (_viewportView != null)
            estimate += _viewportView.getMemoryEstimate(lifecycleState);

		return estimate;
	}

	/**
	 * Takes the offered size whatever the spec mode and lets each child take up to that size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);

		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
			                      MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Every non-GONE child is stretched over this view's full bounds, so children overlap and draw
	 * in the order they were added.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int width = getWidth();
		final int height = getHeight();

		for (int i = 0; i < getChildCount(); i++)
		{
			View view = getChildAt(i);
			if (view.getVisibility() != GONE)
				view.layout(0, 0, width, height);
		}
	}
}
