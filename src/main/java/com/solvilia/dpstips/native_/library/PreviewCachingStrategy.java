/*
 * Keeps preview caches in step with the rows of a cover grid. As the list scrolls or is laid out
 * again, it gathers the folios of rows near the visible range and hands them to the preview
 * provider, using a narrow window for memory and a wide one for disk. onScroll and onLayoutChange
 * both feed updateCachingWindows, which remembers the first visible row of each window's last
 * update to skip needless recalculation.
 */
package com.solvilia.dpstips.native_.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
    // --- VARIABLES -----------------------------------

    private final FolioPreviewProvider _previewProvider;
    private final CoverGridView _view;

    /**
     * Both hold the first visible row at the last update; -1 forces the next update to recompute.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    // --- CONSTRUCTORS --------------------------------

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider folioPreviewProvider)
    {
        _previewProvider = folioPreviewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    // --- METHODS -------------------------------------

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Adjust the caching window
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @SuppressWarnings("unchecked")
    private void updateCachingWindows(int firstVisibleItem, int rowsVisible, int totalNumRows)
    {
        // An empty list or zero visible rows leaves both windows unchanged.
        if(rowsVisible > 0 && totalNumRows > 0)
        {
            if(_lastMemoryUpdatePosition != firstVisibleItem)
            {
                final int MEMORY_CACHE_WINDOW = 8;
                // Takes eight rows either side of the visible range, clamped to the list: first
                // row 20, three rows visible and 100 rows give rows 12 to 30.
                int firstRow = Math.max(0, firstVisibleItem - MEMORY_CACHE_WINDOW);
                int lastRow = Math.max(0, Math.min(totalNumRows - 1, firstVisibleItem + (rowsVisible - 1) + MEMORY_CACHE_WINDOW));

                List<Folio> foliosToCacheInMemory = new ArrayList<Folio>(lastRow - firstRow + 1);
                for(int row = firstRow; row <= lastRow; row++)
                {
                    // Each list item is a row given as a list of folios; null rows are skipped.
                    List<Folio> rowFolios = (List<Folio>) _view.getItemAtPosition(row);
                    if(rowFolios != null)
                    {
                        foliosToCacheInMemory.addAll(rowFolios);
                    }
                }
                _previewProvider.setFoliosToCacheInMemory(foliosToCacheInMemory);

                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", firstRow, lastRow);

                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // The disk window is rebuilt only on the first update or after the view moves 250 or
            // more rows from the last rebuild. With its 500-row margin, first row 20 in a 100-row
            // list covers rows 0 to 99.
            if(_lastDiskUpdatePosition == -1 || (Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= 250))
            {
                final int DISK_CACHE_WINDOW = 500;
                int firstRow = Math.max(0, firstVisibleItem - DISK_CACHE_WINDOW);
                int lastRow = Math.max(0, Math.min(totalNumRows - 1, firstVisibleItem + (rowsVisible - 1) + DISK_CACHE_WINDOW));

                List<Folio> foliosToCacheOnDisk = new ArrayList<Folio>(lastRow - firstRow + 1);
                for(int row = firstRow; row <= lastRow; row++)
                {
                    List<Folio> rowFolios = (List<Folio>) _view.getItemAtPosition(row);
                    if(rowFolios != null)
                    {
                        foliosToCacheOnDisk.addAll(rowFolios);
                    }
                }
                _previewProvider.setFoliosToCacheOnDisk(foliosToCacheOnDisk);

                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", firstRow, lastRow);

                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }
    }

    private void invalidateCurrentCachingWindow()
    {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // This listener gets no scroll arguments, so the visible range is read from the view
        // itself.
        int rowsVisible = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        if(rowsVisible > 0)
        {
            // Resetting both positions makes the update below rebuild both windows even if the
            // first visible row didn't change.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), rowsVisible, _view.getAdapter().getCount());
        }
    }
}
