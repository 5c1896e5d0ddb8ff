package com.solvilia.dpstips.native_.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.solvilia.dpstips.native_.library.model.LibraryViewModel;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.library.preview.PreviewLoadPriority;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.signal.Signal;

import java.util.List;

/**
 * Each list position is a row (a CoverGroup) holding up to _numColumns folios. Positions count
 * rows, not folios.
 */
public class CoverAdapter extends BaseAdapter implements Filterable {

    private int _numColumns;
    private int _verticalSpacing;
    private int _horizontalSpacing;

    private List<Folio> _folioList = null;
    private CoverFilter _coverFilter = null;
    private final Activity _activity;
    private LibraryViewModel _libraryViewModel;
    private final Signal.Handler<Void> _changeHandler;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    FolioPreviewProvider _previewProvider;

    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folios) {

        _numColumns = 1;
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folios;
        _libraryViewModel = libraryViewModel;

        // Reloads the displayable folios whenever the view model signals a change. The list swap
        // itself happens on the UI thread in setFolioList.
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void aVoid) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };

        libraryViewModel.getChangedSignal().add(_changeHandler);

        // A single generator is shared by every CoverGroup this adapter creates, with IN_VIEW as
        // the load reason.
        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(int numColumns) {
        // Keeps _numColumns positive, since getCount divides by it. Notifying only on a real
        // change matters because CoverGridView.onMeasure calls this on every measure pass.
        if(numColumns > 0 && _numColumns != numColumns) {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    public void setSpacing(int horizontalSpacing, int verticalSpacing) {
        // Spacing only reaches CoverGroups created afterwards. Reused rows keep the spacing they
        // were built with.
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last row counts: 7 folios in 3 columns gives ceil(7/3) = 3 rows.
        double rows = _folioList == null ? 0 : Math.ceil((double)_folioList.size() / (double)_numColumns);
        return (int)rows;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Gets the row of folios at the specified position.
     * @param position The number of the row to get, with 0 being the first row.
     * @return A List<Folio> with the folios in the given row.
     */
    @Override
    public Object getItem(int position) {
        // Row 2 with 3 columns over 7 folios gives startIndex 6 and endIndex min(9, 7) = 7, so a
        // one-folio row.
        int startIndex = position * _numColumns;
        int endIndex = Math.min(startIndex + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(startIndex, endIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets a view for a row of folios at the specified position. If you
     * pass in a convertView and it's not null or the wrong sort of view, it
     * may be ignored.
     * @param position The row in the grid to get the view for.
     * @param convertView A view that was originally meant as a CoverGroup (or null).
     * If it isn't a CoverGroup, or it is, but it isn't the right number of columns,
     * convertView will be ignored and this method will get a new view for the specified
     * position.
     * @param parent The parent of the view.
     * @return A CoverGroup with the folios at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverGroup coverGroup;
        // A recycled row is reused only if its column count matches. After a column change, every
        // row is rebuilt.
        if(convertView instanceof CoverGroup && ((CoverGroup) convertView).getNumColumns() == _numColumns) {
            coverGroup = (CoverGroup)convertView;
        } else {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing,
                    _loadPriorityGenerator, _previewProvider);
        }
        for(int i = 0; i < _numColumns; i++) {
            // Cells past the end of the list in the last row get null, so a recycled cell shows no
            // stale folio.
            int folioIndex = _numColumns * position + i;
            CoverView coverView = coverGroup.getCoverView(i);
            if(folioIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
            } else {
                coverView.setFolio(null);
            }
        }
        return coverGroup;
    }

    private void setFolioList(final List<Folio> newList) {
        // The list is swapped on the UI thread. A null list is ignored and keeps the old one; an
        // equal list skips the notify.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(newList != null && !newList.equals(_folioList)) {
                    _folioList = newList;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        if(_coverFilter == null) {
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }

    /**
     * Filtering ignores the query and only asks the view model to recompute. New data arrives
     * through the changed signal, so publishResults has nothing to do.
     */
    private class CoverFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

        }
    }
}
