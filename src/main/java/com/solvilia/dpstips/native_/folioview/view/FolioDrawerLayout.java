/*
 * A drawer layout that opens the left drawer only for touch gestures starting within a set
 * distance of the screen's left edge. It intercepts child touches only while the left drawer is
 * visible. Calling openDrawer also notifies the DpsDrawerListener given to setDrawerListener,
 * which must be set first.
 */
package com.solvilia.dpstips.native_.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;

public class FolioDrawerLayout extends DrawerLayout {
    /**
     * Edge width in pixels, read once at class load from a dimension resource and rounded to the
     * nearest integer.
     */
    private static final int SWIPE_OPEN_THRESHOLD = (int)Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.swipe_open_threshold));
    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // Throws if setDrawerListener has not been called, because the listener stays null until
        // then.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener)
    {
        super.setDrawerListener(listener);
        // Any listener that is not a DpsDrawerListener makes this cast throw.
        _drawerListener = (DpsDrawerListener)listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // A gesture counts as an edge swipe only if its ACTION_DOWN lands left of the threshold.
        // For example, with a 40 px threshold, a press at raw x 25 is captured, while one at 60 is
        // not.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            if(ev.getRawX() < SWIPE_OPEN_THRESHOLD){
                _forceConsumeGesture = true;
            }
        }

        if(_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)){
            // The flag stays set through the whole gesture and clears on UP or CANCEL. Those
            // events are still passed to the drawer and consumed.
            _forceConsumeGesture = ( ev.getAction()!=MotionEvent.ACTION_UP && ev.getAction()!=MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(ev);
            intercept = true;
        }

        return intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isDrawerVisible(Gravity.LEFT)) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming sizes are kept, but the mode is forced to EXACTLY, which DrawerLayout
        // requires when it measures.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds onDrawerOpening, which fires on programmatic openDrawer calls before the drawer has
     * finished sliding.
     */
    public static abstract class DpsDrawerListener extends SimpleDrawerListener {
        public abstract void onDrawerOpening(int gravity);
    }
}
