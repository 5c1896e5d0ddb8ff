/*
 * Lays out one row of cover views side by side for a cover grid, one child per column. The
 * constructor inflates a cover layout for each column and adds it both to a list and as a child.
 * onMeasure splits the available width evenly into a shared cover width, passes it to each cover
 * and to the preview provider, and takes the tallest cover as the row height. onLayout then places
 * the covers left to right using that width, so measure must run before layout.
 */
package com.solvilia.dpstips.native_.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup
{

    // --- VARIABLES -----------------------------------

    private Dimension _coverDimension = new Dimension(0, 0);
    /**
     * Set by onMeasure and read by onLayout as the step between columns; it stays zero until the
     * first measure pass.
     */
    private int _coverWidth = 0;

    private int _numColumns;
    private final int _horizontalSpacing;
    private final int _paddingLeft;
    private final int _paddingRight;
    private final int _verticalSpacing;

    private List<CoverView> _coverViews;
    private FolioPreviewProvider _previewProvider;



    // --- CONSTRUCTORS --------------------------------

    public CoverGroup(Context context,
                      int columns,
                      int spaceBetweenCovers,
                      int bottomSpace,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                      FolioPreviewProvider folioPreviewProvider)
    {
        super(context);

        _numColumns = columns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = folioPreviewProvider;

        _horizontalSpacing = spaceBetweenCovers;
        _verticalSpacing = bottomSpace;
        _paddingLeft = spaceBetweenCovers;
        _paddingRight = spaceBetweenCovers;

        // The column count fixes the number of children, so getCoverView accepts positions 0 to
        // columns - 1.
        for (int i = 0; i < columns; i++)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CoverView coverView = (CoverView) inflater.inflate(R.layout.cover, null);
            coverView.setLoadPriorityGenerator(priorityGenerator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }

    // --- PROPERTIES ----------------------------------

    public CoverView getCoverView(int position)
    {
        return _coverViews.get(position);
    }

    public int getNumColumns()
    {
        return _numColumns;
    }

    public int getCoverWidth()
    {
        return _coverWidth;
    }

    // --- METHODS -------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int left = _paddingLeft;
        for (int i = 0; i < _numColumns; i++)
        {
            CoverView cover = getCoverView(i);
            // Covers are bottom-aligned: each bottom sits _verticalSpacing above the row's bottom,
            // so shorter covers leave space above them.
            cover.layout(left, getMeasuredHeight() - cover.getMeasuredHeight() - _verticalSpacing, left + cover.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);
            left += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int tallest = 0;
        // Uses integer division: width 1000, spacing 20 and three columns give (1000 - 40 - 20 -
        // 20) / 3 = 306, and onLayout then puts the lefts at 20, 346 and 672. _numColumns is the
        // divisor, so it must be at least one.
        _coverWidth = (widthSize - (_horizontalSpacing * (_numColumns - 1)) - _paddingLeft  - _paddingRight) / _numColumns;

        if (_coverDimension.width != _coverWidth)
        {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        for (int i = 0; i < _numColumns; i++)
        {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // forceLayout makes the cover measure again even if the spec matches its previous one,
            // so the new cover width takes effect.
            coverView.forceLayout();
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = coverView.getMeasuredHeight();
            if (height > tallest)
            {
                tallest = height;
            }
        }

        setMeasuredDimension(widthSize, tallest + _verticalSpacing);
    }
}
