/*
 * Plays one audio overlay through an Android MediaPlayer and exposes play, pause, reset, release
 * and volume control through a ContentPlayDelegate built in the constructor. The player is created
 * on the first play(), prepared asynchronously, and started either from onPrepared or from a later
 * play() once it is prepared. reset() and release() tear the player down and give up audio focus.
 * _seekProgress is shared by every path: release() saves the position, reset() zeroes it, and
 * onPrepared seeks to it. A self-rescheduling runnable reports progress to an optional listener,
 * and the audio-focus, completion and overlay-action callbacks all route back into the delegate.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.overlays.OverlayTracker;
import com.solvilia.dpstips.native_.content.IPlayableContent;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.delegates.ContentPlayDelegate;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.content.overlays.binding.IOverlayActionTarget;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.PauseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StartOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.StopOverlayAction;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.utils.MediaUtils;
import com.solvilia.dpstips.native_.utils.concurrent.CalledFromWrongThreadException;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

/**
 * A class that wraps an {@link com.solvilia.dpstips.native_.foliomodel.AudioOverlay} for playback
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener,
											MediaPlayer.OnCompletionListener,
											MediaPlayer.OnErrorListener,
											MediaPlayer.OnPreparedListener,
											IPlayableContent, IOverlayActionTarget {

	private final OverlayTracker _tracker;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;
	private final Article _article;
	private final AudioOverlay _audioOverlay;
	private final InstantViewingUtils _instantViewingUtils;
	private final IPlayable _playDelegate;
	/**
	 * Count of pause assets; when positive, onPrepared uses it to shorten the progress update
	 * interval.
	 */
	private final int _pauseAssetCount;

	private MediaPlayer _mediaPlayer = null;
	/**
	 * True only while autoStart() is inside its play() call, so play() skips tracking a
	 * user-initiated start.
	 */
	private boolean _autoStarting = false;
	/**
	 * _seekProgress is the position the next preparation seeks to; _duration stays 0 until
	 * onPrepared reads it from the player, both in MediaPlayer milliseconds.
	 */
	private int _seekProgress = 0,
				_duration = 0;
	/**
	 * The focus flag lets abandonFocus() act only after a granted request; the prepared flag gates
	 * player calls that need the prepared state.
	 */
	private boolean _hasDeviceAudioFocus = false,
					_isMediaPlayerPrepared = false;
	private ProgressListener _progressListener = null;
	/**
	 * Delay between progress reports while playing; onPrepared may lower it but never sets it
	 * above this starting value.
	 */
	private int _progressUpdateInterval = 314;
	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (_progressListener != null) {
				// Reports while the player is prepared and reposts itself only while it is
				// playing, so the loop ends by itself after a pause or stop and must be restarted
				// by gainFocusAndStartPlaying or setProgressListener.
				if (_mediaPlayer != null && _isMediaPlayerPrepared) {
					boolean isPlaying = false;
					try {
						isPlaying = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
						// do nothing if we're not in a state that let's us get this data
					}

					// If the player threw above, this reports the last saved position with
					// isPlaying false.
					_progressListener.onProgress(isPlaying, _seekProgress, _duration);

					if (isPlaying) {
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}

				} else {
					// media player isn't in a state to provide progress, but whatever we're bound to
					// still needs to know
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
			}
		}
	};

	public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount,
						 OverlayTracker tracker, ThreadUtils threadUtils, MediaUtils mediaUtils,
						 MediaPlaybackManager mediaPlaybackManager,
						 InstantViewingUtils instantViewingUtils) {
		_pauseAssetCount = pauseAssetCount;
		_tracker = tracker;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_instantViewingUtils = instantViewingUtils;
		_article = article;
		_audioOverlay = audioOverlay;

		// play, pause and reset do player work only when the base delegate's version returns true,
		// while release always continues after the base call; all except changeVolume throw
		// CalledFromWrongThreadException off the main thread.
		_playDelegate = new ContentPlayDelegate(this) {
			@Override
			public boolean play() {
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call play() on main thread");
				}
				if (super.play()) {
					if (!_autoStarting) {
						_tracker.trackStart(false);
					}

					// No player after construction, reset or release: register with the playback
					// manager, build a new player and prepare it asynchronously, leaving the
					// actual start to onPrepared.
					if (_mediaPlayer == null) {
						try {
							DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing " +
									"player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

							// Background-capable overlays become the manager's background
							// playable, which BackgroundAudioService reads for its notification;
							// others become the focus content.
							if (_audioOverlay.continuePlayingInBackground) {
								_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
							} else {
								_mediaPlaybackManager.setFocusContent(AudioPlayable.this);
							}

							_mediaPlayer = _mediaUtils.getMediaPlayer();
							_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
							_mediaPlayer.setOnErrorListener(AudioPlayable.this);
							_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
							_mediaPlayer.setDataSource(
									MainApplication.getAppContext(),
									_instantViewingUtils
											.getRemoteUriIfNecessary(_audioOverlay.uri)
							);
							_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							_mediaPlayer.prepareAsync();
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", AudioPlayable.this._audioOverlay.id);
							reset();
							release();
						}
					} else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
						gainFocusAndStartPlaying();
					}
					return true;
				}

				return false;
			}

			@Override
			public boolean pause() {
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call pause() on main thread");
				}
				if (super.pause()) {
					// The player is paused only if it is actually playing, but the stop is tracked
					// whenever the base pause succeeds.
					if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
						DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
						_mediaPlayer.pause();
					}
					_tracker.trackStop();
					return true;
				}
				return false;
			}

			@Override
			public boolean reset() {
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call reset() on main thread");
				}
				// The position is zeroed first, so the listener sees 0 and the next preparation
				// seeks to the start.
				_seekProgress = 0;
				if (_progressListener != null) {
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
				// Read before the base reset runs so the stop is tracked against the state on
				// entry.
				boolean wasPlaying = getPlayState() == IPlayable.PlayState.PLAYING;
				if (super.reset()) {
					DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
					if (wasPlaying) {
						_tracker.trackStop();
					}

					// The player is released outright rather than stopped; a later play() builds
					// and prepares a new one.
					if (_mediaPlayer != null) {
						_mediaPlayer.release();
						_mediaPlayer = null;
						_isMediaPlayerPrepared = false;
						abandonFocus();
					}
					return true;
				}

				return false;
			}

			@Override
			public void release() {
				if (!_threadUtils.isMainThread()) {
					throw new CalledFromWrongThreadException("Must call release() on main thread");
				}
				super.release();

				if (_mediaPlayer != null) {
					DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

					// The listener gets isPlaying false with the previously saved position, then
					// the live position is stored so a later play() resumes there through
					// onPrepared's seekTo.
					if (_progressListener != null) {
						_progressListener.onProgress(false, _seekProgress, _duration);
					}
					_seekProgress = _mediaPlayer.getCurrentPosition();
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;
					abandonFocus();
				}
			}

			@Override
			public boolean changeVolume(float newVolume) {
				if (super.changeVolume(newVolume)) {
					// An unprepared player is left untouched; onPrepared applies the delegate's
					// volume once preparation finishes.
					if (_mediaPlayer != null && _isMediaPlayerPrepared) {
						_mediaPlayer.setVolume(newVolume, newVolume);
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * A non-null listener gets an immediate report through a zero-delay post; setting null stops
	 * future reports because the runnable checks the field on every run.
	 */
	public void setProgressListener(ProgressListener listener) {
		_progressListener = listener;
		if (_progressListener != null) {
			_threadUtils.postOnUiThread(_progressRunnable, 0, true);
		}
	}

	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * Starts only when focus is granted, and a zero-delay post then restarts the progress loop; a
	 * denied request pauses through the delegate instead.
	 */
	private void gainFocusAndStartPlaying() {
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);

		if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_hasDeviceAudioFocus = true;
			_mediaPlayer.start();
			if (_progressListener != null) {
				_threadUtils.postOnUiThread(_progressRunnable, 0, true);
			}
		} else {
			_playDelegate.pause();
		}
	}

	/**
	 * Called after the player is released in reset and release; the flag keeps it from abandoning
	 * focus that was never granted or abandoning it twice.
	 */
	private void abandonFocus() {
		if (_hasDeviceAudioFocus) {
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}

	/** Tracks an automatic start, and plays without also tracking a user-initiated one. */
	public void autoStart() {
		_tracker.trackStart(true);
		// The flag must be set before play() and cleared after it, because play() runs
		// synchronously on the main thread and reads it once.
		_autoStarting = true;
		_playDelegate.play();
		_autoStarting = false;
	}

	public String getDisplayTitle() {
		String title = _article.getTitle();
		// A null or blank article title falls back to the overlay id; for example a title of "  "
		// yields the id, and " Intro " yields "Intro".
		title = title == null || title.trim().isEmpty() ? _audioOverlay.id : title;
		return title.trim();
	}

	/**
	 * Prefers the folio number, falls back to the magazine title when that is null or blank, and
	 * returns an empty string when there is no folio or no text.
	 */
	public String getDisplaySubtext() {
		String subtext = null;
		Folio folio = _article.getFolio();
		if (folio != null) {
			subtext = folio.getFolioNumber();
			subtext = subtext == null || subtext.trim().isEmpty() ? folio.getMagazineTitle() : subtext;
		}
		return subtext == null ? "" : subtext.trim();
	}

	public int getDuration() {
		return _duration;
	}

	public int getProgress() {
		return _seekProgress;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type bindingType) {
		// Start plays, Pause pauses, and Stop resets to the beginning and releases the player; any
		// other action type changes nothing.
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PauseOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof StopOverlayAction) {
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Callbacks from a player other than the current one, such as one already released, are
		// ignored.
		if (player != null && _mediaPlayer == player) {

			DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

			_isMediaPlayerPrepared = true;
			_duration = _mediaPlayer.getDuration();
			// Example: a 60000 ms clip with 100 pause assets gives 60000/100/2 = 300, so reports
			// come every 300 ms; with 10 assets the result is 3000, which exceeds 314, so the
			// interval is 314.
			if (_duration > 0 && _pauseAssetCount > 0) {
				_progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
			}

			// Restores the position saved by release(), or 0 after reset(), and then applies any
			// volume that was set while preparing.
			_mediaPlayer.seekTo(_seekProgress);
			_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

			// Starts only if the delegate is still PLAYING; a pause that arrived during
			// preparation leaves the player prepared but idle.
			switch (_playDelegate.getPlayState()) {
				case PLAYING:
					gainFocusAndStartPlaying();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != null && _mediaPlayer == player) {

			DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
			// Reset comes before release so the position returns to zero and a tracked stop is
			// recorded, making the next play() start from the beginning.
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback " +
				"(what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
		// Returning false makes MediaPlayer call onCompletion, which resets and releases this
		// overlay.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Ducking lowers volume to 0.2 and a regain restores 1.0; a transient loss only pauses,
		// while a permanent loss pauses and releases, saving the position for a later play().
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				DpsLog.d(DpsLogCategory.AUDIO,
						"Gained audio focus. Restoring the audio volume back to normal. %s",
						_audioOverlay.id);
				_playDelegate.changeVolume(1.0F);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				DpsLog.d(DpsLogCategory.AUDIO,
						"Lost audio focus. Resetting the audio overlay. %s",
						_audioOverlay.id);
				_playDelegate.pause();
				_playDelegate.release();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				DpsLog.d(DpsLogCategory.AUDIO,
						"Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
						_audioOverlay.id);
				_playDelegate.changeVolume(0.2F);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				DpsLog.d(DpsLogCategory.AUDIO,
						"Lost audio focus. Pausing the audio overlay. %s",
						_audioOverlay.id);
				_playDelegate.pause();
				break;
			default:
				DpsLog.v(DpsLogCategory.AUDIO,
						"Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
				break;
		}
	}

	/**
	 * Receives the play state plus position and duration in MediaPlayer milliseconds; duration is
	 * 0 before preparation.
	 */
	public interface ProgressListener {
		void onProgress(boolean isPlaying, int progress, int duration);
	}
}
