package com.solvilia.dpstips.native_.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.analytics.UrlDestination;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class that handles launching {@link Intent Intents} and {@link Uri Uris} outside of the app.
 */
@Singleton
public class ExternalIntentHandler
{
    @Inject
    TrackerService _trackerService;

    /**
     * Creates a new ExternalIntentHandler.
     */
    public ExternalIntentHandler()
    {
        // Fields are injected from the application graph here, so even a plain new
        // ExternalIntentHandler() has its tracker set.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Handles the Uri using the
     * {@linkplain #handleUri(android.net.Uri) handleUri} method. If the Uri is an HTTP or HTTPS
     * URL, additionally attempts to track the action.
     *
     * @param uri the Uri to open. Must not be null.
     * @param sourceIdentifier the identifier of the element which the Uri originates from.
     * @param rootElementType the element type for the root of the overlay element hierarchy which
     * contains the source element that the Uri should originate from.
     * @return {@code true} if an activity exists on the device to handle the Uri, {@code false}
     * otherwise.
     */
    public boolean handleUriWithAnalytics(Uri uri,
                                          String sourceIdentifier,
                                          OverlayType rootElementType)
    {
        boolean launched = false;

        // Only HTTP(S) links are tracked, and only while a current activity is registered. The
        // link is launched in every case and the launch result is returned.
        if (UriUtils.isHttpUri(uri))
        {
            if (MainApplication.getCurrentActivity() != null)
            {
                _trackerService.trackURLClicks(
                        uri.toString(),
                        UrlDestination.IN_DEVICE_BROWSER,
                        sourceIdentifier,
                        rootElementType);
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        launched = handleUri(uri);

        return launched;
    }


    /**
     * Handles the Uri by launching the Uri in an {@link Intent} if an activity exists on the device
     * to handle the given Uri.
     *
     * @param uri the Uri to open. Must not be null.
     */
    public boolean handleUri(Uri uri)
    {
        String mimeType = UriUtils.getMimeType(uri);

        boolean launched = false;

        // Local HTML files are opened directly in a browser.
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            //Try chrome.
            Intent chrome = new Intent(Intent.ACTION_VIEW);
            chrome.setDataAndType(uri, mimeType);
            // Explicit component, so this intent resolves only if that package and activity are
            // installed.
            chrome.setClassName("com.android.chrome", "com.android.chrome.Main");

            //Try stock.
            Intent stock = new Intent(Intent.ACTION_VIEW);
            stock.setDataAndType(uri, mimeType);
            stock.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuit: the stock browser intent is tried only if the Chrome intent finds no
            // activity.
            if (handleIntent(chrome) || handleIntent(stock))
            {
                launched = true;
            }
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Carries the MIME type from UriUtils, so resolution matches on type as well as data.
            intent.setDataAndType(uri, mimeType);

            if (handleIntent(intent))
            {
                launched = true;
            }
        }

        if (!launched)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return launched;
    }

    /**
     * Returns whether an activity exists on the device to handle the Uri.
     * <p/>
     * Note: This cannot guarantee that the Uri will be handled successfully.
     * If the Uri is handled successfully depends on factors external to the device and the
     * application.
     *
     * @param uri the Uri to check whether the device can open or not.
     * @return {@code true} if an activity exists on the device to handle the Uri, {@code false}
     * otherwise.
     */
    public boolean canHandleUri(Uri uri)
    {
        boolean canHandle = false;

        // A null Uri or no current activity both report false.
        if (uri != null)
        {
            Context context = MainApplication.getCurrentActivity();

            if (context != null)
            {
                // Resolves on the Uri alone, without the MIME type that handleUri sets.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

                if (list != null && !list.isEmpty())
                {
                    canHandle = true;
                }
            }
        }

        return canHandle;
    }

    /**
     * Opens the intent through the current activity context. The current activity context must exist
     * for the intent to be launched.
     *
     * @param intent the intent to be launched.
     * @return {@code true} if an activity exists on the device to handle the Intent,
     * {@code false} otherwise.
     */
    public boolean handleIntent(Intent intent)
    {
        boolean successfullyHandled = false;
        // Launches from the current activity. With none registered, nothing is launched and false
        // is returned.
        Activity activityContext = MainApplication.getCurrentActivity();

        if (activityContext != null)
        {
            successfullyHandled = handleIntent(intent, activityContext);
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No context available for the external intent: " + intent.getDataString());
        }

        return successfullyHandled;
    }

    /**
     * Opens the intent through the provided activity context.
     *
     * @param intent the intent to be launched.
     * @param context the context for which the intent will launch from.
     * @return {@code true} if an activity exists on the device to handle the Intent,
     * {@code false} otherwise.
     */
    private boolean handleIntent(Intent intent, Context context)
    {
        boolean successfullyHandled = false;

        // Resolving first means startActivity is only called when at least one activity can take
        // the intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty())
        {
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException exception)
            {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, exception);
            }

            successfullyHandled = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that " +
                    "can perform intent: " + intent.getDataString());
        }

        return successfullyHandled;
    }
}
