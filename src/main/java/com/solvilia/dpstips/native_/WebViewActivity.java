package com.solvilia.dpstips.native_;

/**
 * Shows the web page of the "url" extra for the JS dialog service (DialogApi.open). It is the
 * in-app browser: the same layout (0x7f030002), the same InAppBrowserFragment with its back,
 * forward, refresh and open-externally buttons, under the activity name DialogApi starts.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
