/*
 * Wraps the system AudioManager to register and unregister a media-button receiver and a
 * RemoteControlClient. It also hands out new MediaPlayer objects and starts the background audio
 * service. registerRemoteControlClient records the receiver component, and
 * unregisterRemoteControlClient uses that record to undo both registrations, so the two calls are
 * meant to be paired.
 */
package com.solvilia.dpstips.native_.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.overlays.AudioPlayable;
import com.solvilia.dpstips.native_.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
    @Inject
    public MediaUtils()
    {
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        AudioManager audioManager = this._audioManager;
        // Only the receiver's runtime class name is used; the receiver instance itself is not
        // registered.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        audioManager.registerMediaButtonEventReceiver(componentName);
    }
    
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver)
    {
        this.registerMediaButtonEventReceiver(receiver);
        
        AudioManager audioManager = this._audioManager;

        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        // Request code 0 with no flags.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0 /* flags */);
        RemoteControlClient mediaControlClient = new RemoteControlClient(mediaPendingIntent);

        audioManager.registerRemoteControlClient(mediaControlClient);
        // Kept so unregisterRemoteControlClient can also remove the button receiver.
        this._mediaButtonReceiver = componentName;

        // The client reports play, pause and stop as its supported transport keys.
        int controlFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        controlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
        mediaControlClient.setTransportControlFlags(controlFlags);
        
        return mediaControlClient;
    }
    
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        this._audioManager.unregisterRemoteControlClient(remoteControlClient);
        // The field is cleared after use, so a repeated call skips the button-receiver step.
        if (this._mediaButtonReceiver != null) {
            this._audioManager.unregisterMediaButtonEventReceiver(this._mediaButtonReceiver);
            this._mediaButtonReceiver = null;
        }
    }

    public AudioManager getAudioManager() {
        return this._audioManager;
    }

    public MediaPlayer getMediaPlayer()
    {
        // Returns a fresh player on every call, and the caller owns its release.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable playable, String intendedServiceAction)
    {
        Intent audioServiceIntent = new Intent(intendedServiceAction);
        // String.valueOf turns a null uri into the text "null".
        audioServiceIntent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        audioServiceIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(audioServiceIntent);
    }
    
    /**
     * Looked up once from the application context when the singleton is built.
     */
    private final AudioManager _audioManager = (AudioManager)MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    private ComponentName _mediaButtonReceiver;
}
