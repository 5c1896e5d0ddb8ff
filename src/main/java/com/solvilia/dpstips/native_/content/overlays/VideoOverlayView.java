/*
 * Shows one video overlay on an article page, either playing the video in place or handing it to a
 * fullscreen activity when playInContext is off. Play, pause, release and reset requests go
 * through _playDelegate, which updates its own state and then posts the matching private method to
 * the UI thread. _lifecycleDelegate drives subscription, auto-start and unloading as the overlay
 * nears, enters or leaves view. Callbacks from the video view, signals from the shared view model,
 * overlay actions and taps all feed back into the play delegate, and _tracker records analytics
 * along the way. Seek time and play state live in the shared VideoOverlayViewModel, which is also
 * how the fullscreen activity resumes playback.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.overlays.ITrackableOverlay;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.analytics.overlays.VideoOverlayTracker;
import com.solvilia.dpstips.native_.content.IPlayableContent;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.delegates.ContentPlayDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.content.overlays.binding.IOverlayActionTarget;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PauseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StartOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StopOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.VideoOverlay;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnDoubleTapListener;
import com.solvilia.dpstips.native_.folioview.gesture.HasOnGestureListener;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.folioview.model.ContentViewModel;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.model.VideoOverlayViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements
			ITrackableOverlay, IPlayableContent, 
			CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, 
			CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, 
			IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

	/**
	 * These six fields are filled by VideoOverlayView$$InjectAdapter when the constructor calls
	 * inject(this), and they stay null before that call.
	 */
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewModel _folioViewModel;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject ThreadUtils _threadUtils;
	@Inject InstantViewingUtils _instantViewingUtils;

	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final VideoOverlayTracker _tracker;
	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	/**
	 * Stays null when playInContext is false, so every path that uses it checks playInContext
	 * first.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * Keeps prepare() from adding the seek and is-playing handlers twice, and tells unload()
	 * whether there is anything to remove.
	 */
	private boolean _listeningToViewModel = false;
	/**
	 * The delegate of the last start action still waiting to finish. onFinishedPlaying marks it
	 * done; reset, onError, play and a newer start action cancel it.
	 */
	private ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play() and cleared by reset(). It decides whether a tap toggles playback and
	 * controls, and whether onReady restores the model's seek time.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so that a release() during the handoff skips
	 * trackVideoStop.
	 */
	private boolean _launchingFullScreen = false;
	/**
	 * Written in onAutoStart and read and cleared in play(), which runs through runOnUiThread, so
	 * the flag is volatile to be seen across threads. It keeps an auto-start from also being
	 * tracked as a manual start.
	 */
	private volatile boolean _autoStarting = false;

	public VideoOverlayView(
			Context context,
			Article article,
			VideoOverlayViewModel videoViewModel,
			Orientation orientation,
			OverlayBindingActionService overlayBindingActionService,
			ActivityLifecycleService activityLifecycleService,
			SignalFactory signalFactory) {
		super(context);

		this._article = article;
		this._videoViewModel = videoViewModel;
		this._orientation = orientation;

		// Must come before initView, because initView calls _instantViewingUtils, which is null
		// until injected.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Read from the view model, so it is shared with whatever else holds the same model.
		this._tracker = this._videoViewModel.getTracker();

		initView();

		if (this._videoViewModel.model.contentDescriptionForAutomation != null) {
			this.setContentDescription(this._videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override first lets ContentPlayDelegate update its state, then schedules the
		// matching private method of this view on the UI thread. play() returns false only when
		// the base refused and the video plays in place. In fullscreen mode the view's play() is
		// scheduled even after a refusal, so a later request can start the fullscreen activity
		// again.
		this._playDelegate = new ContentPlayDelegate(this) {
			@Override public boolean play() {
				boolean playing = super.play();
				if (!playing && _videoViewModel.model.playInContext) {
					return false;
				}
				_threadUtils.runOnUiThread(new Runnable() {
					@Override public void run() { VideoOverlayView.this.play(); }
				});
				return true;
			};
			@Override public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override public void run() { VideoOverlayView.this.pause(); }
					});
					return true;
				}
				return false;
			};
			// Unlike the others, release always schedules the view-side release, whatever the base
			// class did.
			@Override public void release() {
				super.release();
				_threadUtils.runOnUiThread(new Runnable() {
					@Override public void run() { VideoOverlayView.this.release(); }
				});
			}
			@Override public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() {
						@Override public void run() { VideoOverlayView.this.reset(); }
					});
					return true;
				}
				return false;
			}
			@Override public boolean changeVolume(float volume) {
				return super.changeVolume(volume);
			}
		};
		// Built with the model's auto-start settings and the injected executor. _executor is
		// already set here because injection happened earlier in the constructor.
		this._lifecycleDelegate = new OverlayLifecycleDelegate(
				this,
				overlayBindingActionService,
				this._videoViewModel.model.autoStart,
				this._videoViewModel.model.autoStartDelay,
				this._executor,
				activityLifecycleService,
				signalFactory) {
			// Both near and in-view states call prepare(). It adds the handlers only once, so
			// repeated calls are harmless.
			@Override public void onNear(int subPriority, WindowLocation location) { super.onNear(subPriority, location); VideoOverlayView.this.prepare(); }
			@Override public void onInView() { super.onInView(); _tracker.trackView(); VideoOverlayView.this.prepare(); }
			// The start is tracked as automatic before playing. The flag is cleared again if the
			// delegate refuses, so a later manual play() is not mistaken for an auto-start.
			@Override public void onAutoStart() {
				_tracker.trackStart(true);
				_autoStarting = true;
				if (!VideoOverlayView.this.getPlayDelegate().play()) {
					_autoStarting = false;
				}
			}
			@Override public void onExitFar() { super.onExitFar(); VideoOverlayView.this.unload(); }
			// Losing focus rewinds and hides the video through reset, then closes it and drops the
			// view-model handlers.
			@Override public void onUnfocus() { super.onUnfocus(); _playDelegate.reset(); VideoOverlayView.this.unload(); }
			@Override public IContentLifecycle.ReadyState getReadyState() { return IContentLifecycle.ReadyState.FULL; }
			// While the delegate reports PLAYING, no visibility blocker is accepted and false is
			// returned.
			@Override public boolean addVisibilityBlocker(Object visibilityLock) { 
				return _playDelegate.getPlayState() != IPlayable.PlayState.PLAYING ? super.addVisibilityBlocker(visibilityLock) : false;
			}};

		// A model that already reports playing when the view is built resumes playback at once
		// through the delegate.
		if (this._videoViewModel.isPlaying()) {
			this._playDelegate.play();
		}
	}

	private void initView() {
		// The orientation picks which authored bounds apply. A null entry means the overlay has no
		// frame for that orientation.
		Rect bounds = this._orientation == Orientation.PORTRAIT ? this._videoViewModel.model.portraitBounds : this._videoViewModel.model.landscapeBounds;

		// Returning here skips inflation, so _videoControls, _videoContainer and _videoView all
		// stay null.
		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
			return;
		}

		// The overlay takes exactly the authored width and height in pixels of the chosen bounds.
		this.setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));

		this.inflate(this.getContext(), R.layout.folioapp_overlay_view_video, this);

		this._videoControls = (CustomVideoControls)findViewById(R.id.folioApp_overlay_view_video_controls);

		// Only in-place playback wires up the video view: its data URI, its listeners and the
		// control signals. In fullscreen mode only the container and the controls are looked up.
		if (this._videoViewModel.model.playInContext) {
			this._videoView = (CustomVideoView)findViewById(R.id.folioApp_overlay_view_video);
			// The authored URI may be swapped for a remote one before it is handed to the video
			// view.
			this._videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(this._videoViewModel.model.uri));
			this._videoView.addOnFinishedListener(this);
			this._videoView.addOnReadyListener(this);
			this._videoView.addOnErrorListener(this);
			this._videoView.addOnPlayStateChangeListener(this);

			this._videoView.setSize(new Dimension(bounds.width(), bounds.height()));
			this._videoControls.setCustomVideoView(this._videoView);
			this._videoControls.getTogglePlayClickedSignal().add(this._togglePlayClickedHandler);
			this._videoControls.getFullscreenClickedSignal().add(this._fullScreenClickedHandler);
			this._videoView.getCreatingMediaPlayerSignal().add(this._creatingMediaPlayerHandler);
		}

		// The container and the controls both start hidden. playVideo shows the container, and a
		// tap can show the controls.
		this._videoContainer = findViewById(R.id.folioApp_overlay_view_video_container);
		this._videoContainer.setVisibility(View.INVISIBLE);
		this._videoControls.setVisibility(View.INVISIBLE);
	}


	private void prepare() {
		// Subscribes to the shared model only for in-place playback, because the handlers drive
		// _videoView.
		if (this._videoViewModel.model.playInContext && !this._listeningToViewModel) {
			this._videoViewModel.getSeekTimeChangedSignal().add(this._seekChangedHandler);
			this._videoViewModel.getIsPlayingChangedSignal().add(this._isPlayingChangedHandler);
			this._listeningToViewModel = true;
		}
	}

	public void unload() {
		// Closes the video view first, then detaches the model handlers if prepare() attached
		// them.
		if (this._videoViewModel.model.playInContext) {
			this._videoView.close();
			if (this._listeningToViewModel) {
				this._videoViewModel.getSeekTimeChangedSignal().remove(this._seekChangedHandler);
				this._videoViewModel.getIsPlayingChangedSignal().remove(this._isPlayingChangedHandler);
				this._listeningToViewModel = false;
			}
		}
	}

	// IOverlayView
	@Override public View getView() { return this; }

	@Override public boolean setLayerType(int layerType) { return false; }

	@Override public int getMemoryEstimate(IContentLifecycle.LifecycleState state) { return 0; }

	// Private methods
	private void play() {
		// The auto-start flag is read and cleared before the lifecycle check, so it never outlives
		// one call even when playback is refused.
		boolean autoStarting = this._autoStarting;
		this._autoStarting = false;
		// Playback starts only while the overlay is IN_VIEW. In any other lifecycle state the call
		// does nothing.
		if (this._lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
			if (!autoStarting) {
				this._tracker.trackStart(false);
			}

			// get rid of execution delegate
			if (this._currentExecutionDelegate != null) {
				// A pending start action is cancelled here rather than completed, and the field is
				// cleared.
				this._currentExecutionDelegate.cancel();
				this._currentExecutionDelegate = null;
			}

			// Marks that playback happened, which changes what a tap does and stops onReady from
			// seeking to the model's time.
			this._hasPlayedSinceLastReset = true;
			// Tells the lifecycle delegate that playback has started.
			this._lifecycleDelegate.manuallyStart();
			if (this._videoViewModel.model.playInContext) {
				playVideo();
			} else {
				launchFullScreenActivity();
			}
		}
	}

	private void launchFullScreenActivity() {
		// Used only as a fallback while the in-place video is not prepared.
		boolean playing = this._videoViewModel.isPlaying();
		boolean playingVideo = true;
		if (this._videoViewModel.model.playInContext) {
			// Example: if the in-place video is prepared and paused, playingVideo is false and the
			// fullscreen activity opens paused. In fullscreen-only mode the value stays true, so
			// playback starts there.
			playingVideo = this._videoView.isPrepared() ? this._videoView.getState() == CustomVideoView.State.PLAYING : playing;
			this._videoView.pause();
		} 

		// The flag stays set across setFocusContent(null) and startActivity, so any release() that
		// runs during them skips trackVideoStop.
		this._launchingFullScreen = true;
		// Gives up media focus. _creatingMediaPlayerHandler claims it again when the in-place
		// player is recreated.
		this._mediaManager.setFocusContent(null);
		// DispatchChange.NO updates the shared model silently, so this view's own seek and
		// is-playing handlers do not react to the handoff.
		this._videoViewModel.setPlaying(playingVideo, this._videoView, ContentViewModel.DispatchChange.NO);
		// The seek position comes from the control bar, not from the video view.
		this._videoViewModel.setSeekTime(this._videoControls.getSeekBarProgress(), this._videoView, ContentViewModel.DispatchChange.NO);
		// The fullscreen activity picks up the view model from the shared folio view model
		this._folioViewModel.setFullscreenVideoOverlay(this._videoViewModel);
		// REORDER_TO_FRONT brings an existing fullscreen activity forward instead of stacking a
		// new one.
		Intent intent = new Intent(this.getContext(), FullscreenVideoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.getContext().startActivity(intent);
		// Cleared as soon as startActivity returns.
		this._launchingFullScreen = false;
	}

	private void playVideo() {
		// show the video container
		this._videoContainer.setVisibility(View.VISIBLE);

		// An unprepared video is not tracked here. onReady tracks the start once it becomes ready
		// and is playing.
		if (this._videoView.getState() != CustomVideoView.State.UNPREPARED) {
			this._tracker.trackVideoStart(this._videoView.getDuration(), this._videoView.getProgress());
		}
		// Starts in-place playback. Play-state changes come back through onPlayStateChange.
		this._videoView.play();
	}

	private void pause() {
		if (this._videoViewModel.model.playInContext) {
			this._videoView.pause();
		}
		// Passes _videoView as the source, so _isPlayingChangedHandler on this same view ignores
		// the change.
		this._videoViewModel.setPlaying(false, this._videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release() {
		if (this._videoViewModel.model.playInContext) {
			// A stop is tracked only if the video had been prepared and no fullscreen handoff is
			// underway.
			if (this._videoView.getState() != CustomVideoView.State.UNPREPARED && !this._launchingFullScreen) {
				this._tracker.trackVideoStop(this._videoView.getProgress());
			}
			this._videoView.unprepare();
		}
	}

	private void reset() {
		// Reset ends a pending start action by cancelling it, not by marking it done.
		if (this._currentExecutionDelegate != null) {
			this._currentExecutionDelegate.cancel();
			this._currentExecutionDelegate = null;
		}
		this._hasPlayedSinceLastReset = false;

		if (this._videoViewModel.model.playInContext) {
			// The stop is tracked before pausing and rewinding, so it carries the position
			// reached.
			this._tracker.trackVideoStop(this._videoView.getProgress());

			this._videoView.pause();
			// Rewinds to 0 and hides both the controls and the container, returning the overlay to
			// its first look.
			this._videoView.seekTo(0, false);
			this._videoControls.setVisibility(View.INVISIBLE);
			this._videoContainer.setVisibility(View.INVISIBLE);
		}
		// Clears the shared model state as well, after the local view has been reset.
		this._videoViewModel.reset();
	}

	// Video view handlers
	@Override public void onFinishedPlaying() {
		// With hideWhenFinishedPlaying the stop is tracked by reset().
		if (this._videoViewModel.model.playInContext && !this._videoViewModel.model.hideWhenFinishedPlaying) {
			this._tracker.trackVideoStop(this._videoView.getProgress());
		}
		// The recorded end position is later compared with the current position. The toggle
		// handler rewinds when they match, and the seek handler resets when they match.
		this._videoViewModel.setFinishedSeekTime(this._videoView.getProgress());
		// With hideWhenFinishedPlaying the overlay is reset, which rewinds and hides it. Otherwise
		// it is only paused at the end.
		if (this._videoViewModel.model.hideWhenFinishedPlaying) {
			this._playDelegate.reset();
		} else {
			this._playDelegate.pause();
		}
		// This is the one place a pending start action is completed with done() rather than
		// cancelled.
		if (this._currentExecutionDelegate != null) {
			this._currentExecutionDelegate.done();
			this._currentExecutionDelegate = null;
		}
	}

	@Override public VideoOverlay getData() { return (VideoOverlay)this._videoViewModel.model; }

	@Override public Article getArticle() { return this._article; }

	@Override public void onReady() {

		// Tracks a start for a video that is already playing when it becomes ready, which
		// playVideo skipped because it was unprepared.
		if (this._videoViewModel.model.playInContext && this._videoView.getState() == CustomVideoView.State.READY && this._videoView.isPlaying()) {
			this._tracker.trackVideoStart(this._videoView.getDuration(), this._videoView.getProgress());
		}

		// If we've never played then we want to ensure we are at the seek time
		// from the view model
		if (!this._hasPlayedSinceLastReset && this._videoViewModel.getSeekTime() != this._videoView.getProgress()) {
			this._videoView.seekTo(this._videoViewModel.getSeekTime(), true);
		}
	}
	// Actions
	@Override public void executeAction(OverlayAction overlayAction, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type eventType) {

		if (overlayAction instanceof StartOverlayAction) {
			// A start action is ignored while the in-place video is already playing, and its
			// delegate is neither stored nor finished.
			if (this._videoViewModel.model.playInContext && this._videoView.isPlaying()) return;
			// Only one start action is tracked at a time, so an earlier one still pending is
			// cancelled.
			if (this._currentExecutionDelegate != null) {
				this._currentExecutionDelegate.cancel();
			}
			this._currentExecutionDelegate = executionDelegate;
			// post defers the play to the view's message queue, after this method has stored the
			// new delegate.
			post(new Runnable() {
				@Override public void run() { 
					_playDelegate.play();
				}});
		} else if(overlayAction instanceof PauseOverlayAction) {
			post(new Runnable() {
				@Override public void run() {
					_playDelegate.pause();
				}});
			// Pause completes its action at once, without waiting for the posted pause to run.
			executionDelegate.done();
		} else if(overlayAction instanceof StopOverlayAction) {
			post(new Runnable() {
				@Override public void run() {
					_playDelegate.reset();
				}});
			// Stop also completes at once. Action types other than start, pause and stop leave
			// their delegate untouched.
			executionDelegate.done();
		}
	}

	// Gesture listeners
	@Override public OnGestureListener getOnGestureListener() { return this._gestureListener; }

	/**
	 * The same listener object serves both the gesture and the double-tap interfaces.
	 */
	@Override public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() { return this._gestureListener; }

	// Tracker
	public OverlayTracker getTracker() { return this._tracker; }

	@Override public void onError(MediaPlayer mp, int what, int extra) {

		// Logs the MediaPlayer what/extra codes together with the overlay id.
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, this._videoViewModel.model.id);
		// Any pending start action is cancelled, because the video failed.
		if (this._currentExecutionDelegate != null) {
			this._currentExecutionDelegate.cancel();
			this._currentExecutionDelegate = null;
		}
		// Unloads and rewinds only if the delegate accepted the pause. If it was not playing, the
		// view is left as it is.
		if (this._playDelegate.pause()) {
			unload();
			this._videoView.seekTo(0, false);
		}
	}

	public OverlayLifecycleDelegate getLifecycleDelegate() {
		return this._lifecycleDelegate;
	}

	public IPlayable getPlayDelegate() {
		return this._playDelegate;
	}

	// Keeps the play delegate in sync with the video view's play state
	@Override public void onPlayStateChange(Playing playing) {
		// Keeps the delegate and the tracker in step with pauses and resumes that start inside the
		// video view, for example from its own controls.
		if (this._videoViewModel.model.playInContext) {
			if (playing == Playing.NO) {
				this._playDelegate.pause();
				this._tracker.trackVideoPause(this._videoView.getProgress());
			} else {
				this._playDelegate.play();
				this._tracker.trackVideoResume(this._videoView.getProgress());
			}
		}
}

	public void onWindowSystemUiVisibilityChanged (int visibility) {
		// Works around the video freezing on Jelly Bean (API 16) when the system UI is hidden.
		// We only want to run this if the video view is playing.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && this._videoView != null &&
				this._videoView.isPlaying() && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
			// Invalidates after a 400 ms delay on the view's message queue, reading _videoView
			// when the runnable runs.
			this.postDelayed(new Runnable() {
				@Override public void run() {
					DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
					_videoView.invalidate();
				}}, 400);
		}
	}

	// Signal handlers
	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override public void onDispatch(IPlayable.PlayState playState) {
			// A PLAYING request at the recorded end rewinds first. Example: if playback finished
			// at 30000 ms and the progress still reads 30000, the video seeks to 0 and then plays.
			if (playState == IPlayable.PlayState.PLAYING) {
				// Check to see if we finished playing, if we did then we rewind to the beginning.
				if (VideoOverlayView.this._videoView.getProgress() == VideoOverlayView.this._videoViewModel.getFinishedSeekTime()) {
					VideoOverlayView.this._videoView.seekTo(0, true);
				}
				VideoOverlayView.this._playDelegate.play();
			} else if (playState == IPlayable.PlayState.PAUSED) {
				VideoOverlayView.this._playDelegate.pause();
			} else {
				// The controls are expected to signal only PLAYING or PAUSED; any other state
				// throws.
				throw new IllegalArgumentException("Unexpected play state: " + playState);
			}
		}
	};
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
		@Override public void onDispatch(Void args) {
			VideoOverlayView.this.launchFullScreenActivity();
		}
	};
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
		@Override public void onDispatch(CustomVideoView videoView) {
			// Fired when the video view creates its MediaPlayer, so this overlay takes media
			// focus.
			VideoOverlayView.this._mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};
	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
		@Override public void onDispatch(CustomVideoView source) {
			// Ignore changes that this view's own video view made
			if (source == VideoOverlayView.this._videoView) return;
			// A seek that lands on the finished time of a hide-when-finished video resets the
			// overlay. Any other seek is copied into both the video and the seek bar.
			if ((VideoOverlayView.this._videoViewModel.getSeekTime() == VideoOverlayView.this._videoViewModel.getFinishedSeekTime() 
					&& VideoOverlayView.this._videoViewModel.model.hideWhenFinishedPlaying)) {
				VideoOverlayView.this._playDelegate.reset();
			} else {
				int seekTime = VideoOverlayView.this._videoViewModel.getSeekTime();
				VideoOverlayView.this._videoView.seekTo(seekTime, true);
				VideoOverlayView.this._videoControls.setSeekBarProgress(seekTime);
			}
		}
	};
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override public void onDispatch(Object source) {
			// Ignore changes that this view's own video view made
			if (source == VideoOverlayView.this._videoView) return;
			// Plays only when the model says playing and the video is shown in place; in every
			// other case the delegate is paused.
			if (VideoOverlayView.this._videoViewModel.isPlaying() && VideoOverlayView.this._videoViewModel.model.playInContext) {
				VideoOverlayView.this._playDelegate.play();
			} else {
				VideoOverlayView.this._playDelegate.pause();
			}
		}
	};

	// Gesture listener
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
		// While the controls are visible, their auto-hide timer stops during a touch. onUp
		// restarts it.
		@Override public boolean onDown(MotionEvent e) {
			if (VideoOverlayView.this._videoControls.getVisibility() == View.VISIBLE) {
				VideoOverlayView.this._videoControls.setHideTimerEnabled(false);
			}
			return true;
		}
		@Override public boolean onUp(MotionEvent e) {
			if (VideoOverlayView.this._videoControls.getVisibility() == View.VISIBLE) {
				VideoOverlayView.this._videoControls.setHideTimerEnabled(true);
			}
			// onUp returns false, so it does not consume the event.
			return false;
		}
		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			// When pausing is not allowed, a tap on an auto-starting in-place video is ignored.
			// Any other combination only logs a warning and goes on.
			if (!VideoOverlayView.this._videoViewModel.model.allowPause) {
				if (VideoOverlayView.this._videoViewModel.model.playInContext && VideoOverlayView.this._videoViewModel.model.autoStart) {
					return false;
				}
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}

			// If the video has not played since it was last reset, then we want 
			// to permit authors to play video by touching it
			if (VideoOverlayView.this._videoViewModel.model.playInContext && VideoOverlayView.this._hasPlayedSinceLastReset) {
				if (!VideoOverlayView.this._videoViewModel.model.allowPause) {
					if (VideoOverlayView.this._videoViewModel.model.playInContext && VideoOverlayView.this._videoViewModel.model.autoStart) {
						return false;
					}
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
				}
				if (VideoOverlayView.this._videoViewModel.model.showControlsByDefault) {
					VideoOverlayView.this._tracker.trackStart(false);
					// Switches the controls between VISIBLE and INVISIBLE and starts the hide
					// timer only when they end up shown.
					int newVisibility = VideoOverlayView.this._videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
					VideoOverlayView.this._videoControls.setVisibility(newVisibility);
					if (VideoOverlayView.this._videoControls.getVisibility() == View.VISIBLE) {
						VideoOverlayView.this._videoControls.setHideTimerEnabled(true);
					}
					return true;
				} else {
					if (VideoOverlayView.this._videoView.getState() == CustomVideoView.State.PLAYING) {
						VideoOverlayView.this._playDelegate.pause();
					} else {
						VideoOverlayView.this._playDelegate.play();
					}
					return true;
				}
			} else {
				// Taps before the first play, and every tap in fullscreen mode, go to play. In
				// fullscreen mode that launches the fullscreen activity.
				VideoOverlayView.this._playDelegate.play();
				return true;
			}
		}
	};
}
