/*
 * Tests the app's web views from outside: a library page's JavaScript call that opens a dialog
 * page, a folio link that opens the in-app browser, and the scripts injected into web overlays and
 * HTML articles. The RecordingWebView shadow from WebHost records what web views evaluate, and
 * WebHost.Page plays a page's side of the JavaScript bridge (ready handshake, actions, received
 * messages). Activities are built with Robolectric. Started activities are taken from the shadow's
 * intent queue and built from those intents, so each hop is checked before the next screen is
 * driven.
 */
package com.solvilia.dpstips.native_.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.InAppBrowserActivity;
import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.WebViewActivity;
import com.solvilia.dpstips.native_.content.HtmlAssetView;
import com.solvilia.dpstips.native_.content.overlays.FolioReader;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.jsapi.ReadingApiMediator;
import com.solvilia.dpstips.native_.jsapi.WebHost;
import com.solvilia.dpstips.native_.library.HtmlLibraryView;
import com.solvilia.dpstips.native_.testing.HostedTest;

import com.google.common.io.ByteStreams;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The web views around the reader and the library (dialog pages, in-app browser, injected scripts). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHost.RecordingWebView.class)
public class WebViewsTest extends HostedTest {

    @Before
    public void setUp() throws Exception {
        // Clears what WebHost recorded earlier, so each test reads only its own web view activity;
        // it runs after HostedTest's startDevice, because JUnit runs a superclass's @Before
        // methods first.
        WebHost.clearRecorded();
    }

    @Test
    public void aDialogOpenCallShowsWebViewActivity() throws Exception {
        WebHost.publisherPages("library/index.html");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        WebHost.Page page = new WebHost.Page(WebHost.find(library.getWindow().getDecorView(), HtmlLibraryView.class));
        // Completes the ready handshake before the action is sent.
        page.ready("LibraryAPIReady", "lib");
        String url = "http://127.0.0.1:18080/pages/privacy.html";
        // A dialogService open call with the URL in its JSON argument; the assertions below expect
        // the library to start WebViewActivity carrying this URL.
        page.action("LibraryAPIActions", "call", "dialogService", "{\"method\":\"open\",\"url\":\"" + url + "\"}");

        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog activity is built from the exact intent the library started, so the URL must
        // travel in that intent for the web view to load it.
        WebViewActivity dialog = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = WebHost.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aLinkInAFolioOpensTheInAppBrowserWithWorkingButtons() throws Exception {
        // A link of the cover's web overlay that opens a new window (the injected script hands it over).
        FolioReader reader = FolioReader.open(null, null);
        WebOverlayView overlay = WebHost.find(reader.activity().getWindow().getDecorView(), WebOverlayView.class);
        String first = "http://127.0.0.1:18080/pages/privacy.html";
        ((DpsWebViewJavascriptInterface) shadowOf(overlay).getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow(first);
        Intent intent = shadowOf(reader.activity()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(first, intent.getStringExtra("url"));

        ActivityController<InAppBrowserActivity> browserController = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup();
        InAppBrowserActivity browser = browserController.get();
        // Lets posted work run for 100 ms so the web view has loaded before its URL is read.
        reader.idle(100);
        WebView webView = WebHost.find(browser.getWindow().getDecorView(), WebView.class);
        assertEquals(first, webView.getUrl());
        View bar = browser.getActionBar().getCustomView();
        ImageButton back = (ImageButton) bar.findViewById(R.id.actionBarBackButton);
        ImageButton forward = (ImageButton) bar.findViewById(R.id.actionBarForwardButton);
        ImageButton refresh = (ImageButton) bar.findViewById(R.id.actionBarCancelRefreshButton);
        ImageButton external = (ImageButton) bar.findViewById(R.id.actionBarExternalButton);
        // Back starts disabled because the first page has no history behind it.
        assertFalse(back.isEnabled());
        assertEquals(browser.getString(R.string.action_bar_refresh_description), refresh.getContentDescription());

        // A link in the page stays in the browser; back and forward walk the history.
        String second = "http://127.0.0.1:18080/pages/forgot-password.html";
        // A true result means the browser's client took the link and loads it in the same web
        // view, rather than leaving it to WebView's default handling.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, second));
        reader.idle(100);
        assertEquals(second, webView.getUrl());
        // Trace: with history [first, second] at second, back is on and forward off; Back moves to
        // first (back off, forward on); Forward returns to second.
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        assertEquals(first, webView.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(second, webView.getUrl());

        // Refresh reloads the loaded page; the external button hands it to the device's browser.
        refresh.performClick();
        // The refresh button reloads the current page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        external.performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The external view intent carries second, the page shown after Forward.
        assertEquals(second, view.getDataString());

        // Leaving the browser destroys its web view.
        browserController.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
    }

    @Test
    public void webOverlaysAndHtmlPagesGetTheirScripts() throws Exception {
        FolioReader reader = FolioReader.open(null, null);
        WebOverlayView overlay = WebHost.find(reader.activity().getWindow().getDecorView(), WebOverlayView.class);
        // The cover's web overlay is checked by the tail of its loaded URL; the message argument
        // shows the whole URL on failure.
        assertTrue(shadowOf(overlay).getLastLoadedUrl(), shadowOf(overlay).getLastLoadedUrl().endsWith("/cover/web/panel.html"));
        assertScripts();

        // Emptied so that the second assertScripts counts only what the article evaluates, not the
        // overlay's four scripts.
        WebHost.RecordingWebView.evaluated.clear();
        reader.goTo(3, 0);
        HtmlAssetView article = WebHost.find(reader.activity().getWindow().getDecorView(), HtmlAssetView.class);
        // After goTo(3, 0), the window must hold an HtmlAssetView that loaded portrait.html.
        assertTrue(shadowOf(article).getLastLoadedUrl(), shadowOf(article).getLastLoadedUrl().endsWith("/web/html/portrait.html"));
        assertScripts();

        // The article is trusted content: its page reaches the reading API through the same bridge name.
        WebHost.Page page = new WebHost.Page(article);
        // The article page's bridge is the ReadingApiMediator, so the reading API handshake below
        // goes through it.
        assertTrue(page.bridge() instanceof ReadingApiMediator);
        page.ready("ReadingAPIReady", "read");
        // Checks for the given JSON fragments among what the page received: the reading service's
        // current folio with its title, then the folio data service's article total.
        assertTrue(page.received("\"path\":\"readingService\"", "\"currentFolio\":{", "\"title\":\"Solvilia Tips\""));
        assertTrue(page.received("\"path\":\"folioDataService\"", "\"totalArticlesInFolio\":4"));
    }

    /** The four scripts, in order, with the API-level marker filled in. */
    private static void assertScripts() throws Exception {
        // Order matters: entry i of evaluated must equal the i-th asset in names exactly, so an
        // added, dropped or reordered injection fails either the size check or the comparison.
        List<String> evaluated = WebHost.RecordingWebView.evaluated;
        assertEquals(4, evaluated.size());
        String[] names = { "adobe_event_bridge_early.js", "adobe_event_bridge.js", "adobedps_walk_dom_elements.js",
            "adobedps_new_windows.js" };
        for (int i = 0; i < names.length; i++) {
            String script = new String(ByteStreams.toByteArray(MainApplication.getAppContext().getAssets()
                    .open("webview/" + names[i])), StandardCharsets.UTF_8);
            // The expected text is the asset under webview/ with every VALUE_FROM_JAVA__IS_API_15
            // replaced by false, the value the app fills in on this test device; the script name
            // serves as the failure message.
            assertEquals(names[i], script.replace("VALUE_FROM_JAVA__IS_API_15", "false"), evaluated.get(i));
        }
    }
}
