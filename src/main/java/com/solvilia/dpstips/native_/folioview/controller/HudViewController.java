/*
 * Controls the reading HUD, meaning the action bar and the system bars, for an activity showing a
 * folio. initWithFolio makes the action bar overlay the content and shows the folio's title and
 * number. showHud reveals the bars and starts a 3-second timer posted on the content view; when it
 * fires, it calls hideHud, which hides the bars and clears the timer. The activity is held through
 * a WeakReference, so once it is collected its getters return null and the guarded calls are
 * skipped.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {

	/**
	 * Posted through View.postDelayed, so run executes on the UI thread.
	 */
	static final class HudTimerTask implements Runnable {

		private final HudViewController _controller;

		HudTimerTask(final HudViewController controller) {
			_controller = controller;
		}

		@Override
		public void run() {
			_controller.hideHud();
		}
	}

	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;
	/**
	 * Non-null only while an auto-hide is pending. It is read and replaced only inside the
	 * synchronized start and stop methods.
	 */
	private Runnable _hudTimerTask = null;

	HudViewController(final Activity activity, final SettingsService settings) {
		if (activity == null) {
			throw new NullPointerException("Expected a non-null activity!");
		}

		_activity = new WeakReference<Activity>(activity);
		_settingsService = settings;
	}

	/**
	 * Android only accepts requestWindowFeature before content is added, so this must run before
	 * the activity sets its content view.
	 */
	public void initWithFolio(final Folio folio) {
		final Activity activity = _activity.get();
		if (activity != null) {
			// Have the action bar render over the root view
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

			// Set up the action bar
			final ActionBar actionBar = activity.getActionBar();

			final boolean usingSamsung =
					_settingsService.getMarketplace() == Marketplace.SAMSUNG;
			// On the Samsung marketplace, the home-as-up button is left disabled.
			if (!usingSamsung) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
	}

	public synchronized void startHudTimer() {
		// Cancelling first keeps at most one hide pending, so each call restarts the full 3000 ms
		// countdown.
		stopHudTimer();

		_hudTimerTask = new HudTimerTask(this);
		final View v = getContentView();
		v.postDelayed(_hudTimerTask, 3000);
	}

	public synchronized void stopHudTimer() {
		if (null != _hudTimerTask) {
			final View v = getContentView();
			v.removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}

	@SuppressLint("InlinedApi")
	public void hideHud() {
		final Activity activity = _activity.get();
		if (activity != null) {
			final ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}

		final View contentView = getContentView();
		if (contentView != null) {
			// This block runs only on API 16 and above, where these layout and fullscreen flags
			// are applied.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
				contentView.setSystemUiVisibility(uiOptions);

				// The fullscreen window flag is added only while the window has focus; otherwise
				// only the system UI flags are set.
				if (activity.hasWindowFocus()) {
					activity.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}

			// This clears the pending task, including when hideHud was itself triggered by that
			// task.
			stopHudTimer();
		}
	}

	@SuppressLint("InlinedApi")
	public void showHud() {
		final Activity activity = _activity.get();
		if (activity != null) {
			final ActionBar actionBar = activity.getActionBar();
			actionBar.show();

			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		final View contentView = getContentView();
		if (contentView != null) {
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				// LAYOUT_STABLE and LAYOUT_FULLSCREEN stay set, keeping the content laid out
				// behind the bars so it does not shift, while dropping FULLSCREEN brings the
				// status bar back.
				final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				contentView.setSystemUiVisibility(uiOptions);
			}

			// Every showHud restarts the auto-hide countdown.
			startHudTimer();
		}
	}

	/**
	 * Reports only the action bar's state, and false once the activity is gone.
	 */
	public boolean hudIsVisible() {
		boolean result = false;

		final Activity activity = _activity.get();
		if (activity != null) {
			final ActionBar actionBar = activity.getActionBar();
			result = actionBar.isShowing();
		}

		return result;
	}

	/**
	 * android.R.id.content is the frame that holds the activity's content. This returns null after
	 * the activity is collected.
	 */
	private View getContentView() {
		View result = null;

		final Activity activity = _activity.get();
		if (activity != null) {
			result = activity.findViewById(android.R.id.content);
		}

		return result;
	}

}
