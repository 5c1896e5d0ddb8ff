package com.solvilia.dpstips.native_.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingList;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The adapter for a list of Articles in the ToC.
 *
 */
public class TocListAdapter extends BaseAdapter {
  /**
   * The properties of the attached article that cause the ArticlesList dataset
   * to change --- when any of these are updated the view must be refreshed.
   */
  private static final String[] DATA_SET_CHANGE_PROPERTIES = {
    "title",
    "kicker",
    "tocThumbnail",
    "hideFromToc"
  };

  /**
   * The folio's full, unfiltered article list. The adapter only listens to it and reads it; it
   * never adds, removes or reorders entries.
   */
  private final SignalingList<Article> _articles;

  /**
   * When true, the visible order is reversed, so the folio's first article appears last in the
   * ToC.
   */
  private final boolean _isRightBinding;

  /**
   * What the list actually shows: articles not hidden from the ToC, reversed for right binding.
   * Positions passed to getItem, getItemId and getView index into this list, not into _articles.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();

  /**
   * Used to maintain the filteredArticles collection.
   */
  private final Runnable _updateArticlesRunnable = new Runnable() {
    // The rebuild and the notify run together so getCount never disagrees with what getView reads.
    @Override
    public void run() {
      updateFilteredArticles();
      notifyDataSetChanged();
    }
  };

  /**
   * This handles the following events on the _articles list:
   *  articlesAdd
   *  articlesRemove
   *  articlesReorder
   */
  private final Signal.Handler<List<Article>> _articleListChangeHandler =
    new Signal.Handler<List<Article>>() {
    // Any add, remove or reorder triggers a full rebuild and ignores the argument. The rebuild is
    // posted because a BaseAdapter's data must only change on the UI thread.
    @Override
    public void onDispatch(List<Article> articles) {
      // Update the filtered articles list for the new _articles.
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
    }
  };

  /**
   * Handles changedSignal on attached articles.
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
    new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      // Returns after the first relevant property, so one batch of changes posts at most one
      // rebuild. Changes to other properties are ignored.
      for (PropertyChange<Article> change : changes) {
        String changedProperty = change.getPropertyName();

        for (String property : DATA_SET_CHANGE_PROPERTIES) {
          if (property.equals(changedProperty)) {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
            return;
          }
        }
      }
    }
  };

  // dependencies
  @Inject
  ThreadUtils _threadUtils;

  private final LayoutInflater _layoutInflater;

  public TocListAdapter(Context context,
      SignalingList<Article> articles,
      boolean isRightBinding) {
    if (context == null) {
      throw new IllegalArgumentException("Expected a non-null context.");
    }
    if (articles == null) {
      throw new IllegalArgumentException("Expected a non-null list of articles.");
    }

    // Injection must come first, because the signal handlers use _threadUtils as soon as they are
    // registered.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _articles = articles;
    _layoutInflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    _isRightBinding = isRightBinding;

    // Listen for list change events
    articles.getAddSignal().add(_articleListChangeHandler);
    articles.getRemoveSignal().add(_articleListChangeHandler);
    articles.getReorderSignal().add(_articleListChangeHandler);

    // Initialize the _filteredArticles collection
    updateFilteredArticles();
  }

  /**
   * Call this to cleanup event listeners, etc.
   */
  public void onDestroy() {
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    // Iterates over a separately allocated array rather than over the SignalingList itself.
    Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    for (Article a : articles) {
      a.getChangedSignal().remove(_articleChangeHandler);
    }
  }

  @Override
  public int getCount() {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(int position) {
    // Positions are checked explicitly, so a stale position throws IllegalArgumentException
    // instead of an index error from the list.
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }

    return _filteredArticles.get(position);
  }

  @Override
  public long getItemId(int position) {
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested id for item that doesn't exist!");
    }

    // IDs are positions and are not stable across rebuilds. For example, if the article at
    // position 0 becomes hidden, the article that was at 1 then gets ID 0.
    return (long) position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TocListItemView container;

    // A recycled row is reused as it is; setArticle moves its change listener to the new article.
    if (convertView != null) {
      container = (TocListItemView)convertView;
    } else {
      // Inflate the ToC list item layout
      container = (TocListItemView)_layoutInflater.inflate(
          R.layout.toc_list_item, parent, false);
    }

    container.setArticle(_filteredArticles.get(position));

    return container;
  }

  /**
   * Regenerates the list of filtered articles and listens for change events on
   * any newly added articles.
   */
  private void updateFilteredArticles() {
    // Remove all existing articles from the list
    _filteredArticles.clear();

    Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    // Generate the list of filtered articles
    for (Article a : articles) {
      a.getChangedSignal().add(_articleChangeHandler);

      // Filter articles *after* adding change listeners just in case the
      // property change affects whether the article should be filtered
      if (!a.hideFromToc()) {
        _filteredArticles.add(a);
      }
    }

    // Example: visible articles A, B, C are shown as C, B, A.
    if (_isRightBinding) {
      Collections.reverse(_filteredArticles);
    }
  }
}
