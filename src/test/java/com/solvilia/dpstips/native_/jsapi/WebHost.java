package com.solvilia.dpstips.native_.jsapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solvilia.dpstips.native_.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the web tests share: the publisher's pages put in place (the app ships none), web views that keep every URL
 * and script they are given, and a page's side of the JS bridge.
 */
public final class WebHost {

    /**
     * A web view that keeps all it loads and evaluates (the platform's shadow keeps the last one only), and loads
     * pages as a device does: each page load goes into the history, runs the client's callbacks (page started,
     * progress, page finished) and then reports full progress; javascript: URLs run no page load.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> loaded = new CopyOnWriteArrayList<String>();
        public static final List<String> evaluated = new CopyOnWriteArrayList<String>();

        private int _progress = 0;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            if (url.startsWith("javascript:")) {
                performNoPageLoadClientCallbacks();
                super.loadUrl(url);
            } else {
                _progress = 0;
                performSuccessfulPageLoadClientCallbacks();
                super.loadUrl(url);
                pushEntryToHistory(url);
                new Handler(Looper.getMainLooper()).post(() -> _progress = 100);
            }
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected int getProgress() {
            return _progress;
        }
    }

    private WebHost() {
    }

    /** Forgets what the web views have loaded and evaluated (the lists outlive a test). */
    public static void clearRecorded() {
        RecordingWebView.loaded.clear();
        RecordingWebView.evaluated.clear();
    }

    /**
     * Puts publisher pages (plain HTML, no scripts) at the given asset paths, e.g. "library/index.html", as an
     * extra asset package of this run's app: the app reads them through its own AssetManager.
     */
    public static void publisherPages(String... paths) throws Exception {
        File apk = File.createTempFile("publisher-pages", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String path : paths) {
                out.putNextEntry(new ZipEntry("assets/" + path));
                out.write("<!DOCTYPE html><html><body><p>Publisher page</p></body></html>".getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        AssetManager assets = MainApplication.getAppContext().getAssets();
        if ((Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath()) == 0) {
            throw new IllegalStateException("asset package not added: " + apk);
        }
    }

    /** The first view of a type under a view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page's side of _adobedps_native_bridge: what it sends, and what the native side has sent it. */
    public static class Page {
        private final WebView _webView;
        private final JsApiMediator _bridge;

        public Page(WebView webView) {
            _webView = webView;
            _bridge = (JsApiMediator) shadowOf(webView).getJavascriptInterface("_adobedps_native_bridge");
        }

        public JsApiMediator bridge() {
            return _bridge;
        }

        /**
         * Sends a message as the page does: the platform calls the bridge on its own JavaBridge thread, not the main
         * one. Returns once the native side has taken it, and runs what it posted to the main thread.
         */
        public void out(final String message) {
            final Throwable[] failure = new Throwable[1];
            Thread javaBridge = new Thread(() -> {
                try {
                    _bridge.out(message);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "JavaBridge");
            javaBridge.start();
            try {
                javaBridge.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (failure[0] != null) {
                throw new AssertionError("the bridge failed on " + message, failure[0]);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** The handshake a page makes: bridge location, then the API ready event. */
        public void ready(String readyType, String apiId) {
            out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}},"
                    + "{\"event\":{\"type\":\"" + readyType + "\",\"version\":\"2.0\",\"id\":\"" + apiId + "\"}}]");
        }

        /** One action of the given actions event type, e.g. ("LibraryAPIActions", "add", "transactionManager", {...}). */
        public void action(String actionsType, String action, String path, String data) {
            out("{\"event\":{\"type\":\"" + actionsType + "\",\"actions\":[{\"action\":\"" + action
                    + "\",\"path\":\"" + path.replace("\"", "\\\"") + "\",\"data\":" + data + "}]}}");
        }

        /**
         * Every message the native side has put to the page's input(...), as [type, element] pairs: type is
         * _initialize or _update, element one entry of the array (a service's path with its data).
         */
        public List<String[]> messages() {
            List<String[]> messages = new ArrayList<String[]>();
            String prefix = "o.input(";
            for (String url : RecordingWebView.loaded) {
                int start = url.indexOf(prefix);
                if (url.startsWith("javascript:") && start > 0 && url.endsWith("(\"adobeDPS.bridge\".split('.'))")) {
                    String call = url.substring(start + prefix.length(), url.lastIndexOf("');})("));
                    int comma = call.lastIndexOf(",'");
                    try {
                        JSONArray elements = new JSONArray(call.substring(0, comma));
                        for (int i = 0; i < elements.length(); i++) {
                            messages.add(new String[] { call.substring(comma + 2), elements.get(i).toString() });
                        }
                    } catch (JSONException e) {
                        throw new AssertionError("not a JSON array: " + url, e);
                    }
                }
            }
            return messages;
        }

        /** Whether one message element holds all the parts. */
        public boolean received(String... parts) {
            return received(null, parts);
        }

        /** Whether one element of an _update message holds all the parts. */
        public boolean updated(String... parts) {
            return received("_update", parts);
        }

        private boolean received(String type, String... parts) {
            for (String[] message : messages()) {
                boolean all = type == null || type.equals(message[0]);
                for (String part : parts) {
                    all &= message[1].contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        public WebView webView() {
            return _webView;
        }
    }
}
