package com.solvilia.dpstips.native_.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One page of the folio's ScrollView2D, one folio size wide and high. It shows either the article's
 * info view (while its manifest is not there) or the article's own ScrollView2D, filling the page.
 */
public class ArticleView extends FrameLayout
{
    public ArticleView(Context context)
    {
        super(context);
    }
}
