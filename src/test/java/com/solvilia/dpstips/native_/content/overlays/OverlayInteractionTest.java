/*
 * Each test opens the sample folio through FolioReader, sometimes after rewriting one article's
 * Folio.xml, moves to an article page and finds an overlay among the shown views. It then
 * dispatches real touch events and checks state names, pressed flags, scroll offsets or private
 * fields read by reflection. Timing comes from FolioReader.idle, which runs the main looper in 20
 * ms steps and sleeps alongside. Because tap already waits 400 ms, an assertion right after a tap
 * sees the confirmed single tap. The withButtons and withFarBinding helpers splice extra overlay
 * XML in just before the closing overlays tag.
 */
package com.solvilia.dpstips.native_.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solvilia.dpstips.native_.InAppBrowserActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.delegates.IPlayable;
import com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.folioview.view.ScrollView2D;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.testing.HostedTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The interactive overlays of the sample folio free-spring, opened in FolioActivity and driven by taps, swipes and
 * pinches on the screen: cover (hyperlink, web view), features (slideshow with its buttons, audio), gallery (image
 * pan, 360 image sequence, scrollable frame, multi-state container with a button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayInteractionTest extends HostedTest {

    /**
     * Returns the first shown ButtonOverlayView whose data id matches. find waits up to 5 s and
     * throws AssertionError if none appears.
     */
    private static ButtonOverlayView button(FolioReader reader, String id) throws Exception {
        return reader.find(ButtonOverlayView.class, b -> b.getData().id.equals(id));
    }

    @Test
    public void slideshowChangesStateByItselfAndOnTapSwipeAndItsButtons() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.FEATURES, 0);
        MultiStateOverlayView slides = reader.find(MultiStateOverlayView.class);
        assertEquals("s1", slides.getCurrentStateName());
        // autoStart: after a second's delay it plays on by itself
        assertTrue(reader.idleUntil(() -> "s2".equals(slides.getCurrentStateName()), 8000));

        // A confirmed tap moves the show one state on, from s2 to s3.
        reader.tap(slides);
        assertEquals("s3", slides.getCurrentStateName());
        // A right-to-left drag, from 90% to 10% of the width, goes forward and wraps from the last
        // state s3 to s1.
        reader.swipe(slides, 0.9f, 0.5f, 0.1f, 0.5f);
        assertEquals("s1", slides.getCurrentStateName());
        // A left-to-right drag goes back and wraps from s1 to s3.
        reader.swipe(slides, 0.1f, 0.5f, 0.9f, 0.5f);
        assertEquals("s3", slides.getCurrentStateName());

        // a layout button stops the show and changes to its slide, and shows itself selected
        ButtonOverlayView second = button(reader, "slides.button1");
        reader.tap(second);
        // Gives the button's action time to finish before its state is checked.
        reader.idle(500);
        assertEquals("s2", slides.getCurrentStateName());
        assertTrue(second.isPressed());
        assertFalse(button(reader, "slides.button2").isPressed());
        // advance moves only the looper clock. A still-unchanged s2 after 3 s shows that the
        // automatic playing has stopped.
        reader.advance(3000);
        assertEquals("s2", slides.getCurrentStateName());
    }

    /**
     * Builds a 100×60 portrait button at height 1300 whose click runs the given action XML. The x
     * values used are 180, 300, 420, 540 and 660, which leave 20-unit gaps, so no two buttons
     * overlap.
     */
    private static String button(String id, int x, String actions) {
        return "<overlay id=\"" + id + "\" type=\"button\"><portraitBounds x=\"" + x + "\" y=\"1300\" width=\"100\" height=\"60\"/>"
                + "<data><overlayAsset landscape=\"false\" source=\"img/play.png\" tag=\"normal\"/></data>"
                + "<bindings><onEvent type=\"click\">" + actions + "</onEvent></bindings></overlay>";
    }

    /** The features article with five more buttons on its second page. */
    private static String withButtons(String xml) {
        // If the article has no closing overlays tag, replace changes nothing and none of the
        // buttons exist.
        return xml.replace("</overlays>",
                button("go", 300, "<group type=\"sequence\" loopCount=\"1\"><group type=\"parallel\" loopCount=\"1\">"
                        + "<action type=\"start\" target=\"tone\"/><action type=\"sleep\" timeInMs=\"600\"/></group>"
                        + "<action type=\"changeState\" target=\"slides\" state=\"s3\"/></group>")
                + button("back", 180, "<group type=\"parallel\" loopCount=\"2\"><action type=\"previousState\" target=\"slides\"/></group>")
                + button("hold", 420, "<action type=\"pause\" target=\"tone\"/>")
                + button("halt", 540, "<action type=\"stop\" target=\"tone\"/>")
                + button("out", 660, "<action type=\"openLink\" url=\"http://127.0.0.1:18080/pages/privacy.html\" openInApp=\"true\"/>")
                + "</overlays>");
    }

    @Test
    public void buttonsRunTheirActions() throws Exception {
        // Every media source reports a 3000 ms clip, so the "tone" audio can be started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        FolioReader reader = FolioReader.open("features", OverlayInteractionTest::withButtons);
        reader.goTo(FolioReader.FEATURES, 1);
        AudioOverlayView tone = reader.find(AudioOverlayView.class);
        // The slideshow is fetched from the binding service by the audio overlay's article and the
        // id "slides", rather than searched among shown views.
        MultiStateOverlayView slides = (MultiStateOverlayView) MainApplication.getApplication().getApplicationGraph()
                .get(OverlayBindingActionService.class).getOverlayById(tone.getArticle(), "slides");

        // sequence [parallel [start tone, sleep 600 ms], change the slideshow to s3]: the change waits for the group
        reader.press(button(reader, "go"));
        // press skips tap's 400 ms wait, so the gap between the start and the state change can be
        // timed.
        assertTrue(reader.idleUntil(() -> tone.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING, 1000));
        long started = System.currentTimeMillis();
        assertEquals("s1", slides.getCurrentStateName());
        assertTrue(reader.idleUntil(() -> "s3".equals(slides.getCurrentStateName()), 3000));
        // The change to s3 comes after the parallel group, which includes the 600 ms sleep. Timing
        // starts only once PLAYING is seen, so the bound is set below 600.
        assertTrue(System.currentTimeMillis() - started >= 300);

        reader.tap(button(reader, "hold"));
        // The "hold" button pauses the tone.
        assertEquals(IPlayable.PlayState.PAUSED, tone.getPlayDelegate().getPlayState());
        reader.tap(button(reader, "halt"));
        // The "stop" action leaves the player in RESET rather than PAUSED.
        assertEquals(IPlayable.PlayState.RESET, tone.getPlayDelegate().getPlayState());
        // a parallel group of one action with a loop count of 2 runs it twice: s3, s2, s1
        assertEquals("s3", slides.getCurrentStateName());
        reader.tap(button(reader, "back"));
        // The result is not asserted here; the following assertEquals does the check.
        reader.idleUntil(() -> "s1".equals(slides.getCurrentStateName()), 1000);
        assertEquals("s1", slides.getCurrentStateName());
        reader.tap(button(reader, "out"));
        // openLink with openInApp starts InAppBrowserActivity, and Robolectric records the intent
        // instead of launching it.
        Intent browser = shadowOf(reader.activity()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/privacy.html", browser.getStringExtra("url"));
    }

    @Test
    public void containerSwipesAndItsButtonFollowsItsState() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        // The third gallery page holds a two-state container "tabs" (a, b) and a button "flip".
        reader.goTo(FolioReader.GALLERY, 2);
        MultiStateOverlayView tabs = reader.find(MultiStateOverlayView.class);
        ButtonOverlayView flip = button(reader, "flip");
        assertEquals("a", tabs.getCurrentStateName());
        assertFalse(flip.isPressed());

        // the button's sequence [next state, sleep]; its match binding selects it on state b
        reader.tap(flip);
        // Waits past the sleep in the button's sequence.
        reader.idle(500);
        assertEquals("b", tabs.getCurrentStateName());
        // The button's match binding shows it pressed while tabs is on state b.
        assertTrue(flip.isPressed());
        // the container does not wrap: no state after the last
        reader.tap(flip);
        reader.idle(500);
        assertEquals("b", tabs.getCurrentStateName());
        // A left-to-right drag goes back to a, and the button's pressed state follows.
        reader.swipe(tabs, 0.1f, 0.5f, 0.9f, 0.5f);
        assertEquals("a", tabs.getCurrentStateName());
        assertFalse(flip.isPressed());
    }

    /**
     * The gallery with three more portrait pages: a button "mark" on the first page whose binding turns the tabs to b
     * when the button "bell" on the fourth page is clicked.
     */
    private static String withFarBinding(String xml) {
        // Takes the text from the portrait asset up to the landscape asset. If either marker is
        // missing, indexOf gives -1 and substring throws.
        String portraitPages = xml.substring(xml.indexOf("<asset landscape=\"false\">"), xml.indexOf("<asset landscape=\"true\">"));
        // Doubling the portrait page list adds pages after the originals. "mark" sits at x 100 on
        // the first page and "bell" further right, at x 2604.
        return xml.replace(portraitPages, portraitPages + portraitPages).replace("</overlays>",
                "<overlay id=\"mark\" type=\"button\"><portraitBounds x=\"100\" y=\"900\" width=\"100\" height=\"60\"/>"
                + "<data><overlayAsset landscape=\"false\" source=\"img/next.png\" tag=\"normal\"/></data><bindings>"
                + "<onEvent type=\"click\" target=\"bell\"><action type=\"changeState\" target=\"tabs\" state=\"b\"/></onEvent>"
                + "</bindings></overlay><overlay id=\"bell\" type=\"button\"><portraitBounds x=\"2604\" y=\"900\" width=\"100\" height=\"60\"/>"
                + "<data><overlayAsset landscape=\"false\" source=\"img/next.png\" tag=\"normal\"/></data></overlay></overlays>");
    }

    @Test
    public void aButtonsBindingGoesWhenItsPageIsUnloaded() throws Exception {
        FolioReader reader = FolioReader.open("gallery", OverlayInteractionTest::withFarBinding);
        // on the third page both buttons are loaded and the binding is hooked up; on the fourth the first page is
        // unloaded
        reader.goTo(FolioReader.GALLERY, 2);
        // Reaching the fourth page unloads the first, so mark's binding on bell should be gone.
        reader.goTo(FolioReader.GALLERY, 3);
        ButtonOverlayView bell = button(reader, "bell");
        // tabs is looked up through the binding service by article and id, not by searching the
        // shown views.
        MultiStateOverlayView tabs = (MultiStateOverlayView) MainApplication.getApplication().getApplicationGraph()
                .get(OverlayBindingActionService.class).getOverlayById(bell.getArticle(), "tabs");
        reader.tap(bell);
        reader.idle(500);
        // tabs staying on a shows that the click on bell reached no binding.
        assertEquals("a", tabs.getCurrentStateName());
    }

    @Test
    public void hyperlinkOpensItsArticle() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        // Reads the activity's private _navigationController, then that controller's _folio, by
        // reflection.
        Folio folio = (Folio) FolioReader.field(FolioReader.field(reader.activity(), "_navigationController"), "_folio");
        assertEquals(FolioReader.COVER, folio.getScrollPosition().getFocusIndex());
        // The "toFeatures" hyperlink button should move the folio's focus from the cover (0) to
        // the features article (1).
        reader.tap(button(reader, "toFeatures"));
        reader.idle(500);
        assertEquals(FolioReader.FEATURES, folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void webOverlayLoadsItsPage() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        WebOverlayView web = reader.find(WebOverlayView.class);
        assertTrue(reader.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 2000));
        assertEquals(new File(reader.folioDir, "cover/web/panel.html").toURI().toString().replace("file:/", "file:///"),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void imagePanPansAndZooms() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.GALLERY, 0);
        // Chooses a ScrollView2D with content whose grandparent is not an ArticleView and that is
        // under 300 wide. This skips the article's own scrollers and keeps the small pan overlay.
        ScrollView2D pan = reader.find(ScrollView2D.class, v -> v.getChildCount() > 0 && v.getParent() != null
                && !(v.getParent().getParent() instanceof com.solvilia.dpstips.native_.folioview.view.ArticleView) && v.getWidth() < 300);
        // shown as its start image until tapped
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());
        reader.tap(pan);
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        // A drag from 70% to 30% on both axes moves the content up and left, so both scroll
        // offsets turn positive.
        reader.swipe(pan, 0.7f, 0.7f, 0.3f, 0.3f);
        assertTrue(pan.getScrollX() > 0 && pan.getScrollY() > 0);
        float zoom = (Float) FolioReader.field(pan, "_zoom");
        // With a factor of 0.7, the fingers end at 0.7 of their starting distance, which is a
        // pinch inward that lowers _zoom.
        reader.pinch(pan, 0.7f);
        assertTrue((Float) FolioReader.field(pan, "_zoom") < zoom);
    }

    @Test
    public void imageSequenceTurnsOnTapAndSwipe() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.GALLERY, 1);
        ImageSequenceOverlayView spin = reader.find(ImageSequenceOverlayView.class);
        // field returns an Integer, which equals the boxed 0.
        assertEquals(0, FolioReader.field(spin, "_frameIndex"));
        reader.tap(spin);
        assertTrue((Boolean) FolioReader.field(spin, "_playing"));
        // Together with the 400 ms inside tap, the sequence plays about 600 ms, so it moves past
        // frame 0.
        reader.idle(200);
        reader.tap(spin);
        assertFalse((Boolean) FolioReader.field(spin, "_playing"));
        int stopped = (Integer) FolioReader.field(spin, "_frameIndex");
        assertNotEquals(0, stopped);
        // A horizontal drag turns the sequence to another frame.
        reader.swipe(spin, 0.9f, 0.5f, 0.1f, 0.5f);
        assertNotEquals(stopped, FolioReader.field(spin, "_frameIndex"));
    }

    @Test
    public void scrollableFrameScrolls() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        reader.goTo(FolioReader.GALLERY, 2);
        ScrollableFrameOverlayView frame = reader.find(ScrollableFrameOverlayView.class);
        // The frame's first child is the scroller that holds its content.
        ScrollView2D scroller = (ScrollView2D) frame.getChildAt(0);
        assertEquals(0, scroller.getScrollY());
        // An upward drag, from 90% to 10% of the height, scrolls the content down.
        reader.swipe(frame, 0.5f, 0.9f, 0.5f, 0.1f);
        assertTrue(scroller.getScrollY() > 0);
        // vertical only
        assertEquals(0, scroller.getScrollX());
    }
}
