package com.solvilia.dpstips.native_.webview;

import android.view.MotionEvent;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.analytics.UrlDestination;
import com.solvilia.dpstips.native_.content.overlays.web.WebOverlayView;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.WebviewOverlay;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;
import com.solvilia.dpstips.native_.utils.UriUtils;

import javax.inject.Inject;

/**
 * <p>
 * Allow Gestures to be listened to by the WebOverlayView only, NOT the underlying FolioOverlayView.
 * </p>
 *
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

	@Inject TrackerService _trackerService;
	private final DpsAbstractWebView _dpsWebView;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
		_dpsWebView = dpsWebView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Track Start
		if (_dpsWebView instanceof WebOverlayView) {
			((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
		}

		// Early return, as overlay invisible.
		if (_dpsWebView.getVisibility() != View.VISIBLE) {
			return true;
		}

		// INTERACT: Consume gesture as we're dealing with a Webview we want to interact with.
		return _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// PASS-THROUGH: Early return, don't consume tap, as overlay already visible.
		if (_dpsWebView.getVisibility() == View.VISIBLE) {
			return false;
		}

		// Load content of the not yet visible WebView on tap.
		if (_dpsWebView.loadContent()) {
			// Track WebView clicks
			if (_dpsWebView instanceof WebOverlayView) {
				WebviewOverlay folioOverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
				if (UriUtils.isHttpUri(folioOverlay.uri)) {
					_trackerService.trackURLClicks(folioOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, folioOverlay.id, OverlayType.WEBVIEW);
				}
			}
		}

		// Consume taps so pass-through window can't receive them
		return true;
	}

	/**
	 * Allows scrolling with the original scroll vector unchanged.
	 */
	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D originalScrollVelocity) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", originalScrollVelocity.x, originalScrollVelocity.y);
		return originalScrollVelocity;
	}
}
