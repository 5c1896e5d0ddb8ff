/*
 * Foreground service that shows a notification for the background audio playable held by
 * MediaPlaybackManager. It turns notification taps and other start intents into play, pause,
 * toggle, stop or refresh calls on that playable's delegate. onCreate injects dependencies and
 * builds the notification parts, and each start command re-reads the playable first, so the
 * notification text follows the manager's current playable. The service stops itself when there is
 * no playable or when playback is reset.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

	@Inject OverlayFactory _overlayFactory;
	@Inject MediaPlaybackManager _mediaPlaybackManager;

	/**
	 * Set as the explicit component on the notification intents so that taps are delivered to this
	 * service.
	 */
	public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
	public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

	/**
	 * Intent actions that onStartCommand dispatches on; the toggle and stop actions are wired to
	 * the notification buttons.
	 */
	private static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
	private static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
	private static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
	private static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";
	private static final String UPDATE_BACKGROUND_AUDIO_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";


	private AudioPlayable _playable = null;
	private RemoteViews _remoteView = null;
	private NotificationCompat.Builder _builder = null;

	@Override
	public void onCreate() {
		// Injection must come first because the following lines use the injected factory.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_remoteView = _overlayFactory.getViewForAudioNotification();
		_remoteView.setImageViewResource(R.id.notification_icon, R.drawable.ic_stat_dig_complete);

		_builder = _overlayFactory.getBuilderForAudioNotification(this);
		_builder.setSmallIcon(R.drawable.icon_copy);
		_builder.setOngoing(true);
		_builder.setContent(_remoteView);

		updatePlayable();
	}

	private void updatePlayable() {
		_playable = _mediaPlaybackManager.getBackgroundAudioPlayable();

		if (_playable == null) {
			DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
			// With no playable, the service stops without entering the foreground.
			stopSelf();
		} else {

			String ticker = _playable.getDisplayTitle();

			_builder.setTicker(ticker);

			_remoteView.setTextViewText(R.id.notification_title, ticker);
			_remoteView.setTextViewText(R.id.notification_subtitle, _playable.getDisplaySubtext());

			Intent toggleIntent = new Intent(TOGGLE_BACKGROUND_AUDIO);
			toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			toggleIntent.setClassName(PACKAGE_NAME, CLASS_NAME);

			// Both PendingIntents use request code 0, but their actions differ, so
			// FLAG_UPDATE_CURRENT refreshes each one's extras instead of one replacing the other.
			_remoteView.setOnClickPendingIntent(R.id.toggle_play_pause_button,
					PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			Intent stopIntent = new Intent(STOP_BACKGROUND_AUDIO);
			stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
			stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
			_remoteView.setOnClickPendingIntent(R.id.stop_button,
					PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			// Posting under the same id every time replaces the existing notification rather than
			// adding another.
			startForeground(11, _builder.build());
		}
	}

	/**
	 * Refreshes the play/pause icon for the current state; RESET stops the service and returns
	 * before the notification is posted again.
	 */
	private void updatePlayState() {

		switch (_playable.getPlayDelegate().getPlayState()) {
			case PLAYING:
				_remoteView.setImageViewResource(R.id.toggle_play_pause_button, R.drawable.ic_notification_pause_white);
				break;
			case PAUSED:
				_remoteView.setImageViewResource(R.id.toggle_play_pause_button, R.drawable.icon_copy);
				break;
			case RESET:
				stopSelf();
				return;
			default:
				break;
		}

		startForeground(11, _builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;
		// Runs on every command, so a changed background playable updates the notification text
		// before the action is handled.
		updatePlayable();

		if (_playable != null) {
			IPlayable playDelegate = _playable.getPlayDelegate();

			// Toggle plays from PAUSED and pauses from PLAYING; states other than RESET do
			// nothing.
			if (TOGGLE_BACKGROUND_AUDIO.equals(action)) {
				switch (playDelegate.getPlayState()) {
					case PAUSED:
						playDelegate.play();
						break;
					case PLAYING:
						playDelegate.pause();
						break;
					case RESET:
						stopSelf();
						break;
					default:
						break;
				}
			} else if (PLAY_BACKGROUND_AUDIO.equals(action)) {
				playDelegate.play();
			} else if (PAUSE_BACKGROUND_AUDIO.equals(action)) {
				playDelegate.pause();
			} else if (UPDATE_BACKGROUND_AUDIO_NOTIFICATION.equals(action)) {
				updatePlayState();
			} else if (STOP_BACKGROUND_AUDIO.equals(action)) {
				// The manager's background playable is cleared after the reset so that later
				// commands find none and stop at once.
				playDelegate.reset();
				_mediaPlaybackManager.setBackgroundAudioPlayable(null);
				stopSelf();
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed; a null or
		// unknown action then only refreshes the notification through updatePlayable.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
