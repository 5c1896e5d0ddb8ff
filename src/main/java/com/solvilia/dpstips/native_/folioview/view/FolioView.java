package com.solvilia.dpstips.native_.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main content of the reader's drawer layout. It holds the folio's ScrollView2D, which is only
 * built once the view knows its size, so the size is reported to a listener.
 */
public class FolioView extends FrameLayout
{
    public interface OnSizeChangedListener
    {
        void onSizeChanged(int w, int h);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _onSizeChangedListener = listener;
    }

    /**
     * Only real sizes are reported; an empty size would give the folio a zero scale. The listener
     * runs after the layout pass this call comes from: a view it adds during that pass would be
     * placed unmeasured (0x0) and its later layout requests would stop at it.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_onSizeChangedListener != null && w > 0 && h > 0)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_onSizeChangedListener != null)
                    {
                        _onSizeChangedListener.onSizeChanged(w, h);
                    }
                }
            });
        }
    }
}
