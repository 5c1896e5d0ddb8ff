/*
 * A stand-in for com.adobe.widget.ProgressBar (a backport of the platform progress bar with its own
 * attributes), not the real thing: it is the platform's android.widget.ProgressBar, with the app's
 * ProgressBar styleable (res/values/attrs.xml) applied on top of the platform attributes, and the
 * app theme's progressBarStyle as its default style when the theme sets one.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.solvilia.dpstips.native_.R;

import java.lang.reflect.Field;

public class ProgressBar extends android.widget.ProgressBar {

    private boolean _indeterminateOnly = false;
    private boolean _mirrorForRtl = false;
    private int _minWidth = -1;
    private int _maxWidth = -1;
    private int _minHeight = -1;
    private int _maxHeight = -1;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, platformDefStyle(context, defStyle));
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * The app's style attribute when the theme sets it, else the platform's progress bar style, so
     * the bar always has drawables.
     */
    private static int platformDefStyle(Context context, int defStyle) {
        TypedValue value = new TypedValue();
        if (defStyle != 0 && context.getTheme().resolveAttribute(defStyle, value, true)) {
            return defStyle;
        }
        return android.R.attr.progressBarStyle;
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
        try {
            if (a.hasValue(R.styleable.ProgressBar_max)) {
                setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
            }
            if (a.hasValue(R.styleable.ProgressBar_progress)) {
                setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
            }
            if (a.hasValue(R.styleable.ProgressBar_secondaryProgress)) {
                setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
            }
            if (a.hasValue(R.styleable.ProgressBar_progressDrawable)) {
                Drawable drawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
                if (drawable != null) {
                    setProgressDrawable(drawable);
                }
            }
            if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable)) {
                Drawable drawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
                if (drawable != null) {
                    setIndeterminateDrawable(drawable);
                }
            }
            if (a.hasValue(R.styleable.ProgressBar_indeterminateDuration)) {
                setPlatformField("mDuration", a.getInt(R.styleable.ProgressBar_indeterminateDuration, 4000));
            }
            if (a.hasValue(R.styleable.ProgressBar_indeterminateBehavior)) {
                setPlatformField("mBehavior", a.getInt(R.styleable.ProgressBar_indeterminateBehavior, 1));
            }
            if (a.hasValue(R.styleable.ProgressBar_interpolator)) {
                int interpolator = a.getResourceId(R.styleable.ProgressBar_interpolator, 0);
                if (interpolator != 0) {
                    setInterpolator(context, interpolator);
                }
            }
            _minWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, -1);
            _maxWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, -1);
            _minHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, -1);
            _maxHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, -1);
            _mirrorForRtl = a.getBoolean(R.styleable.ProgressBar_mirrorForRtl, false);

            // indeterminateOnly wins over indeterminate.
            _indeterminateOnly = a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false);
            if (_indeterminateOnly) {
                super.setIndeterminate(true);
            } else if (a.hasValue(R.styleable.ProgressBar_indeterminate)) {
                setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * The platform keeps these without a public setter; where the platform refuses the access the
     * platform default stays.
     */
    private void setPlatformField(String name, int value) {
        try {
            Field field = android.widget.ProgressBar.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(this, value);
        } catch (Exception e) {
            // The platform default stays.
        }
    }

    @Override
    public synchronized void setIndeterminate(boolean indeterminate) {
        // A bar that is only indeterminate stays so. The platform constructor calls this before
        // the attributes are read.
        if (_indeterminateOnly && !indeterminate) {
            return;
        }
        super.setIndeterminate(indeterminate);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (_minWidth < 0 && _maxWidth < 0 && _minHeight < 0 && _maxHeight < 0) {
            return;
        }

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int width = clamp(getMeasuredWidth() - horizontalPadding, _minWidth, _maxWidth) + horizontalPadding;
        int height = clamp(getMeasuredHeight() - verticalPadding, _minHeight, _maxHeight) + verticalPadding;
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    private static int clamp(int value, int min, int max) {
        if (min >= 0 && value < min) {
            value = min;
        }
        if (max >= 0 && value > max) {
            value = max;
        }
        return value;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (_mirrorForRtl && Build.VERSION.SDK_INT >= 17 && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int saved = canvas.save();
            canvas.scale(-1.0f, 1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        } else {
            super.onDraw(canvas);
        }
    }
}
