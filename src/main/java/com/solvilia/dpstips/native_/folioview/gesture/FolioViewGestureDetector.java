/*
 * Feeds a folio view's touch events to both a scale detector and the platform gesture detector,
 * with long press turned off. While a two-pointer scale is in progress, the event counts as
 * handled and the base detection is skipped. Down, up and cancel actions update a pointer-handling
 * flag, and up also reports to the listener's onUp. The scaling flag is cleared on the next down,
 * or 100 ms after an up, through a main-looper handler.
 */
package com.solvilia.dpstips.native_.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector
{

	private FolioViewGestureListener _gestureListener;
	private FolioViewScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer =false;

    private boolean _isScaling = false;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Runnable _resetIsScaling = new Runnable() {
        @Override public void run() {
            _isScaling = false;

        }
    };

	@Inject
	public FolioViewGestureDetector(Context context, FolioViewGestureListener listener)
	{
		super(context, listener);
		// The check runs after super, since super must come first, so a null listener throws only
		// after the base constructor has run.
		if (listener == null)
		{
			throw new IllegalArgumentException("Listener must not be null.");
		}

		setIsLongpressEnabled(false);
		_gestureListener = listener;
		_scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean didHandle = false;

        // The scale detector sees every event first, so isInProgress below reflects this event.
        _scaleGestureDetector.onTouchEvent(event);
        // A two-finger scale in progress consumes the event instead of the regular gesture detector
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            _isScaling = true;
            didHandle = true;
        } else {
            didHandle |= super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        Handler handler = _handler;
        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            // Drops a pending reset from an earlier up, so a down 50 ms after an up is not cleared
            // by that stale reset.
            handler.removeCallbacks(_resetIsScaling);
        }
        else if (action == MotionEvent.ACTION_UP) {
            didHandle |= _gestureListener.onUp(event);
            _dpsHandlingPointer = false;
            // Keeps isScaling true for 100 ms after lift-off.
            handler.postDelayed(_resetIsScaling, 100);
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            _dpsHandlingPointer = false;
        }

		return didHandle;
	}

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }
}
