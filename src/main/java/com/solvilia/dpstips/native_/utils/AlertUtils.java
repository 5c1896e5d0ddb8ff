/*
 * Builds alert dialogs on the current activity and can gate an action behind a metered-network
 * warning. The warning method checks a stored opt-out preference and the network state. If the
 * user has not opted out and the network is metered, it moves to the UI thread and shows a
 * non-cancelable dialog that routes each button to the caller's runnables. Otherwise it runs the
 * positive runnable at once on the calling thread.
 */
package com.solvilia.dpstips.native_.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
    /**
     * These three fields are filled by injection after construction and stay null until then.
     */
    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * This returns null when MainApplication reports no current activity, so callers must check
     * the result before use.
     */
    public AlertDialog.Builder createAlertBuilder() {

        AlertDialog.Builder builder = null;
        if (MainApplication.getCurrentActivity() != null) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return builder;
    }

    /**
     * conditionally adds a warning alert to verify that the user wants to connect to a metered
     * connection
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable,
                                                          final Runnable negativeRunnable) {

        // The preference defaults to false, so the warning appears on metered networks until the
        // user opts out. positiveRunnable must be non-null, while negativeRunnable may be null.
        if (!_preferencesService.getBoolean(R.string.key_allowMeteredDownloads, false)
                && _networkUtils.isNetworkMetered()) {
            // update the thread to be on the ui thread if it isn't already
            _threadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // With no activity to host the dialog, the action is treated as declined: only
                    // the negative runnable runs.
                    if (builder == null) {
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        return;
                    }
                    builder.setTitle(R.string.annoyingAlertWarningTitle);
                    builder.setMessage(R.string.annoyingAlertWarningText);
                    // Back presses cannot dismiss the dialog, so exactly one of the three buttons
                    // decides the outcome.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            positiveRunnable.run();
                            dialog.dismiss();

                        }

                    });
                    // This button proceeds like confirm but also stores the opt-out, so later
                    // calls skip the dialog and run the positive runnable directly.
                    builder.setNeutralButton(R.string.noticedIt, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            //don't show it again
                            _preferencesService.setBoolean(R.string.key_allowMeteredDownloads, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    // Cancel runs the negative runnable only if one was given, then closes the
                    // dialog.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    }
                    );
                    builder.show();
                }
            }
            );
        } else {
            // dont show an alert as we are not currently on a metered connection or we have opted out of info
            // alerts
            // so just run the positive op
            positiveRunnable.run();
        }
    }

}
