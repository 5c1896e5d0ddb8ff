/*
 * Keeps one focused foreground playable and one background audio playable, and starting either one
 * stops the other. A play-state listener on the current background playable keeps a notification,
 * driven through MediaUtils service actions, and a RemoteControlClient in step with playback. As a
 * BroadcastReceiver it pauses playback when audio output becomes noisy and turns media button
 * presses into background audio service actions. A FolioActivity pause releases foreground
 * playback, and archiving or cancelling a folio's download stops that folio's background audio.
 */
package com.solvilia.dpstips.native_.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.content.overlays.AudioPlayable;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.AudioOverlay;
import com.solvilia.dpstips.native_.folioview.FolioActivity;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
    /**
     * This field is static, so every instance of this class shares the background playable. The
     * listener and stopBackgroundAudio compare against it by reference.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;

    // ---------------------------------------------------- //
    // ---------------- Injected Members ----------------- //
    // ---------------------------------------------------- //
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MediaUtils _mediaUtils;

    // ---------------------------------------------------- //
    // -------------------- Members ---------------------- //
    // ---------------------------------------------------- //

    private IPlayableContent _foregroundPlayable = null;
    /**
     * Non-null after a non-null background playable is set, and cleared when the playable is set
     * to null.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    // ---------------------------------------------------- //
    // ------------------ Listeners ----------------------- //
    // ---------------------------------------------------- //

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playableContent, IPlayable.PlayState playState) {
            // Events from any playable other than the current background one are ignored, so they
            // change nothing.
            if(_backgroundAudioPlayable == playableContent) {
                // Each state change reissues the notification update action, so the notification
                // tracks play and pause.
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable,
                    "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if(_backgroundAudioRemoteControlClient != null) {
                    _backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING
                            ? RemoteControlClient.PLAYSTATE_PLAYING
                            : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only pauses of a FolioActivity matter, and only while foreground content is set.
            if(activity instanceof FolioActivity && _foregroundPlayable != null) {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();

                // Playback is released on every pause, but the reference is kept unless the
                // activity is finishing. After a plain pause, getFocusContent still returns it.
                if(activity.isFinishing()) {
                    _foregroundPlayable = null;
                }
            }
        }
    };

    // ---------------------------------------------------- //
    // ------------------- Constructor --------------------//
    // ---------------------------------------------------- //

    @Inject
    public MediaPlaybackManager() {
        // When no application exists yet, the injected fields stay null and the paused handler is
        // not registered.
        if(MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        if(_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * Setting the same content again does nothing. A different non-null content stops background
     * audio and the old foreground, while null stops only the old foreground.
     */
    public void setFocusContent(IPlayableContent foregroundPlayable) {
        if(_foregroundPlayable != foregroundPlayable) {
            stopPlayables(foregroundPlayable != null, true);
            _foregroundPlayable = foregroundPlayable;
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable) {
        if(_backgroundAudioPlayable != backgroundAudioPlayable) {
            // The old background audio is always stopped. The foreground is stopped only when new
            // background audio is being set, so clearing background audio leaves foreground
            // playback alone.
            stopPlayables(true, backgroundAudioPlayable != null);

            if(_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = backgroundAudioPlayable;

            if(_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Firing the listener once by hand pushes the current play state to the
                // notification without waiting for a change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
                        _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs on every call, even when the same playable is passed, so the remote client and its
        // metadata are refreshed each time.
        if(_backgroundAudioPlayable != null) {
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            String subtextStr = _backgroundAudioPlayable.getDisplaySubtext();
            // Passing true starts from empty metadata. The one subtext string fills artist, author
            // and album, and the duration comes from the playable.
            RemoteControlClient.MetadataEditor mdEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subtextStr)
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subtextStr)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subtextStr)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

            mdEditor.apply();
            // After the metadata is applied, the remote client is told that playback is playing,
            // whatever the playable's own state.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        } else if(_backgroundAudioRemoteControlClient != null) {
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    /**
     * Each selected playable is paused before it is released. Only the foreground reference is
     * cleared here; setBackgroundAudioPlayable reassigns the background field.
     */
    private void stopPlayables(boolean stopBackgroundAudioPlayable, boolean stopForegroundPlayable) {
        if(_backgroundAudioPlayable != null && stopBackgroundAudioPlayable) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if(_foregroundPlayable != null && stopForegroundPlayable) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Uses reset rather than pause before releasing, and drops the foreground reference.
     * Background audio is untouched.
     */
    public void onFocusArticleChanged() {
        if(_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        String audioServiceControlAction = null;

        if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            // Foreground content is paused here only when it is audio. The instanceof test is also
            // false when the content is null.
            if(_foregroundPlayable instanceof AudioPlayable) {
                final IPlayable playable = _foregroundPlayable.getPlayDelegate();
                final AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);
                playable.pause();
            }

            if(_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }

        } else if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            if(_backgroundAudioPlayable != null) {
                // Only a key release triggers an action, so one press sends one action rather than
                // one for key down and another for key up.
                if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch(keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // Both keys toggle playback
                            audioServiceControlAction = "TOGGLE_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            audioServiceControlAction = "STOP_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            audioServiceControlAction = "PAUSE_BACKGROUND_AUDIO";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            audioServiceControlAction = "PLAY_BACKGROUND_AUDIO";
                            break;
                    }
                }

                // Unlisted key codes and key-down events leave the action null, so no service call
                // is made.
                if(audioServiceControlAction != null) {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, audioServiceControlAction);
                }
            }
        }
    }

    public void informOfArchive(Folio folio) {
        stopBackgroundAudio(folio);
    }

    public void informOfDownloadCancellation(Folio folio) {
        stopBackgroundAudio(folio);
    }

    private void stopBackgroundAudio(Folio folio) {
        // Stop any background audio playback associated with the given Folio
        if(_backgroundAudioPlayable != null && _backgroundAudioPlayable.getArticle().getFolio() == folio) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
        }
    }
}
