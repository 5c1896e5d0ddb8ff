/*
 * Each test opens the sample folio through FolioReader, goes to the second page of the features
 * article and drives the video or audio overlay with taps or control clicks. It then reads player
 * states from CustomVideoView or the play delegate. Robolectric's ShadowMediaPlayer supplies the
 * media, set by media() before each test. Fullscreen playback and the background audio service are
 * launched by hand from the intents Robolectric records, and the activity lifecycle is stepped in
 * the order Android would use.
 */
package com.solvilia.dpstips.native_.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Video and audio overlays of the sample folio's features article (second page), played in FolioActivity through
 * taps on the screen. Robolectric's media player stands in for the device's: every clip is 3 s long.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayMediaTest extends HostedTest {

    /**
     * Runs before each test so that every source is a 3000 ms clip. A test can replace the
     * provider after this, as the unopenable-video test does.
     */
    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    @Test
    public void videoPlaysInlineWithItsControlsAndGoesFullscreenAndBack() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.FEATURES, 1);
        VideoOverlayView video = reader.find(VideoOverlayView.class);
        CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.folioApp_overlay_view_video);
        View controls = video.findViewById(R.id.folioApp_overlay_view_video_controls);

        // The first tap starts playback, and the second only shows the controls.
        reader.tap(video);
        assertTrue(reader.idleUntil(() -> inline.getState() == CustomVideoView.State.PLAYING, 2000));
        reader.tap(video);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // performClick calls the control directly, without touch dispatch.
        controls.findViewById(R.id.toggle_play_button).performClick();
        assertEquals(CustomVideoView.State.PAUSED, inline.getState());
        controls.findViewById(R.id.toggle_play_button).performClick();
        assertEquals(CustomVideoView.State.PLAYING, inline.getState());

        controls.findViewById(R.id.toggle_fullscreen_button).performClick();
        Intent fullscreen = shadowOf(reader.activity()).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The reader is paused, the fullscreen activity set up and the reader stopped, which is
        // the order Android uses when one activity starts another.
        reader.controller.pause();
        ActivityController<FullscreenVideoActivity> full = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
        reader.controller.stop();
        CustomVideoView fullView = (CustomVideoView) full.get().findViewById(R.id.fullscreenVideoView);
        assertTrue(reader.idleUntil(() -> fullView.getState() == CustomVideoView.State.PLAYING, 2000));
        reader.idle(500);
        // The position after about 500 ms of fullscreen playback is the lower bound for the inline
        // video once it comes back.
        int fullscreenPosition = fullView.getProgress();

        // the shrink button leaves fullscreen; the inline video goes on from there
        full.get().findViewById(R.id.toggle_fullscreen_button).performClick();
        // The shrink button finishes the fullscreen activity, and the test then steps the
        // lifecycle back to the reader by hand.
        assertTrue(full.get().isFinishing());
        full.pause();
        reader.controller.restart().resume();
        full.stop().destroy();
        assertTrue(reader.idleUntil(() -> inline.getState() == CustomVideoView.State.PLAYING, 2000));
        // Progress not below the fullscreen position shows that the inline video took over from
        // there rather than restarting.
        assertTrue(inline.getProgress() >= fullscreenPosition);
    }

    @Test
    public void anAutoStartedVideoStartsItsDelayInSecondsAfterItsPageShows() throws Exception {
        // The match includes the newline and indentation of Folio.xml. If the whitespace differs,
        // nothing is replaced and autoStart stays false. autoStartDelay is 2, in seconds.
        FolioReader reader = FolioReader.open("features", xml -> xml.replace("<autoStart>false</autoStart>\n              <hideWhenFinishedPlaying>",
                "<autoStart>true</autoStart><autoStartDelay>2</autoStartDelay><hideWhenFinishedPlaying>"));
        reader.goTo(FolioReader.FEATURES, 1);
        VideoOverlayView video = reader.find(VideoOverlayView.class);
        CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.folioApp_overlay_view_video);
        // After 1 s, still inside the 2 s delay, the video must not play yet.
        reader.idle(1000);
        assertNotEquals(CustomVideoView.State.PLAYING, inline.getState());
        // Within the next 3 s the delay has passed and playback has begun.
        assertTrue(reader.idleUntil(() -> inline.getState() == CustomVideoView.State.PLAYING, 3000));
    }

    @Test
    public void audioPlaysPausesAndGoesOnInTheBackgroundWithItsNotificationUntilUnplugged() throws Exception {
        // continuePlayingInBackground true lets the audio outlive the reader's activity.
        FolioReader reader = FolioReader.open("features", xml -> xml.replace("<continuePlayingInBackground>false", "<continuePlayingInBackground>true"));
        reader.goTo(FolioReader.FEATURES, 1);
        AudioOverlayView audio = reader.find(AudioOverlayView.class);

        // Each tap toggles between playing and paused.
        reader.tap(audio);
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
        reader.tap(audio);
        assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
        reader.tap(audio);
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());

        // the notification of the background audio service names the article
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("UPDATE_BACKGROUND_AUDIO_NOTIFICATION", update.getAction());
        // Builds the service from the recorded intent and delivers that intent through
        // startCommand (flags 0, start id 1).
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, update).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The ticker text is the article's title.
        assertEquals("Features", notification.tickerText.toString());

        // the reader leaves; the audio goes on until the headphones are unplugged
        reader.controller.pause().stop();
        reader.idle(500);
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
        // This broadcast is what the system sends when headphones are unplugged. The 100 ms idle
        // lets it be delivered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        reader.idle(100);
        assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
    }

    @Test
    public void foregroundAudioPausesWhenHeadphonesAreUnplugged() throws Exception {
        // The same unplug pause, here with the reader still in the foreground and background
        // playing left off.
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.FEATURES, 1);
        AudioOverlayView audio = reader.find(AudioOverlayView.class);
        reader.tap(audio);
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        reader.idle(100);
        assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
    }

    @Test
    public void videoThatCannotBeOpenedGoesBackToItsStart() throws Exception {
        // No media info for any source, so the clip cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.FEATURES, 1);
        VideoOverlayView video = reader.find(VideoOverlayView.class);
        CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.folioApp_overlay_view_video);
        reader.tap(video);
        reader.idle(200);
        // After the failure the view stays UNPREPARED, the delegate reports PAUSED and the
        // position is back at 0.
        assertEquals(CustomVideoView.State.UNPREPARED, inline.getState());
        assertEquals(IPlayable.PlayState.PAUSED, video.getPlayDelegate().getPlayState());
        assertEquals(0, inline.getProgress());
    }
}
