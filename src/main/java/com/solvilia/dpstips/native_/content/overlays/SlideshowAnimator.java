package com.solvilia.dpstips.native_.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Crossfades two StateViews with alpha animators. Visibility is handed over through visibility
 * blockers keyed on _msoView.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
    private final AnimatorSet _animatorSet;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final Object _synchronizer;
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;
    private Signal.Handler<StateView> _handler;
    private final MultiStateOverlayView _msoView;
    final private boolean _needsSoftwareRendering;

    @Inject AnimatorSetFactory _animatorSetFactory;

    /**
     * Constructor for a crossfade animation.
     * @param fadeInView The view fading in.  May be null if there is only a view fading out.
     * @param duration The duration of the animation in milliseconds.
     */
    public SlideshowAnimator(MultiStateOverlayView msoView,
                             StateView fadeInView,
                             StateView fadeOutView,
                             int duration,
                             SignalFactory signalFactory,
                             Object synchronizer)
    {
        // Injection must come first because _animatorSetFactory is used below.
        MainApplication.getApplication().getApplicationGraph().inject( this );

        if(fadeInView == null && fadeOutView == null)
        {
            throw new InvalidParameterException(
                      "Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();

        Collection<Animator> animatorList = new ArrayList<>();
        if(fadeInView != null)
        {
            ObjectAnimator fadeInAnim =
                ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            fadeInAnim.setDuration(duration);
            animatorList.add(fadeInAnim);
        }
        if(fadeOutView != null)
        {
            ObjectAnimator fadeOutAnim =
                ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            fadeOutAnim.setDuration(duration);
            animatorList.add(fadeOutAnim);
        }

        _animatorSet.addListener(this);
        _animatorSet.playTogether(animatorList);
        // Software layers are used during the fade only when the device runs API level 15.
        _needsSoftwareRendering = (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        _handler = handler;
    }



    /**
     * Starts the animator.
     */
    public void start()
    {
        // All state changes share the caller's synchronizer, so start() and terminate() on
        // different threads run one at a time. start() after termination does nothing.
        synchronized(_synchronizer)
        {
            if(!_isTerminated)
            {
                if(_fadeInView != null)
                {
                    //Work around a known issue with hardware accelerated layers on API15.
                    if(_needsSoftwareRendering)
                    {
                        //Use software rendering during the fade.  It gets set back to
                        // hardware when the animation is cancelled.
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    //Let the fade-in view become visible.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }

                if(_fadeOutView != null)
                {
                    if(_needsSoftwareRendering)
                    {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }

                _animatorSet.start();
            }
        }
    }


    /**
     * Cancels the animation.  Even after cancelling the animations will still trigger their
     * onAnimationEnd event.
     */
    public void cancel()
    {
        terminate(false /*fromEndEvent*/);
    }


    /**
     * Returns true if the animation has been cancelled.  This would be true after {@link #cancel()}
     * is called.  Even after cancelling the animations will still trigger their onAnimationEnd
     * event.
     * @return True if the animation has been cancelled.
     */
    public boolean isCanceled() { return _isCanceled; }


    private void terminate(boolean fromEndEvent)
    {
        synchronized(_synchronizer)
        {
            // Only a cancel sets _isCanceled. A natural end does not, so cancel() after the end
            // event still runs the cancel branch and adds the blocker again.
            if(_isCanceled)
            {
                //Was cancelled previously.
                return;
            }

            _isTerminated = true;

            //Check if the call is from a cancel instead of the end event from the animation.
            if(!fromEndEvent)
            {
                // Set before end() so that the onAnimationEnd() it may fire re-enters terminate()
                // on the same thread and returns at the check above. Because _isCanceled is set,
                // the completion handler is not dispatched.
                _isCanceled = true;

                //Check to see if the animation hasn't finished running.
                if(_animatorSet.isRunning())
                {
                    //This may fire the onAnimationEnd event but only if an end listener is added.
                    _animatorSet.end();
                }

                //Workaround to an API15 hardware acceleration issue.  If a view fades out with
                //          software rendering set it can get stuck never going back to be made
                //          visible again.  Setting the rendering back to hardware is not
                //          problematic.
                if(_fadeInView != null && _needsSoftwareRendering)
                {
                    _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }

                if(_fadeOutView != null && _needsSoftwareRendering)
                {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }
            }

            // The fade-out view is blocked both on cancel and on natural end.
            if(_fadeOutView != null)
            {
                //Start the fade-out for removal if allowed.
                _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
            }

            if(fromEndEvent && _handler != null)
            {
                // Dispatched only on a natural end. The argument is null when there was only a
                // fade-out view.
                _handler.onDispatch(_fadeInView);
            }
        }
    }


    @Override public void onAnimationStart(Animator animator) { }

    @Override public void onAnimationRepeat(Animator animator) { }

    @Override public void onAnimationEnd(Animator animator) { terminate(true /*fromEndEvent*/); }

    @Override public void onAnimationCancel(Animator animator) { }
}
