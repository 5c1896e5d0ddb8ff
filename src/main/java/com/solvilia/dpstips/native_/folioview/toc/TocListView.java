package com.solvilia.dpstips.native_.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.folioview.view.FolioDrawerLayout;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;

import javax.inject.Inject;

/**
 * The drawer list of the current folio's articles. A click navigates to the chosen article, and
 * the checked row follows the article the folio is showing.
 */
public class TocListView extends ListView {
  // Dependencies
  @Inject
  FolioViewModel _viewModel;

  @Inject
  NavigationController _navController;

  @Inject
  FolioViewUtils _folioViewUtils;

  private Folio _folio = null;

  private FolioDrawerLayout _drawerLayout = null;

  private final TocListAdapter _adapter;

  public TocListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Injection must happen before _viewModel is read on the next line.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    // Attach this list to the current folio
    _folio = _viewModel.getCurrentFolio();

    if (_folio == null) {
      throw new IllegalStateException("Folio must be set before creating the ToC");
    }

    // Attach a new ToC adapter
    _adapter = new TocListAdapter(context,
        _folio.getArticles(),
        _folio.isRightBinding());

    // The adapter has to be set before updateSelectedArticle, which reads its count and items.
    setAdapter(_adapter);

    // Setup a click event for transitioning to the selected Article.
    setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        // Scroll to the selected article.
        Article selectedArticle = ((TocListItemView)view).getArticle();

        // The row carries its own article, so the clicked position never has to be mapped back
        // through filtering or reversal.
        _navController.setFolioPosition(selectedArticle,
            NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

        if (_drawerLayout != null) {
          _drawerLayout.closeDrawers();
        }
      }
    });

    // ToC title string resource
    setContentDescription(this.getResources().getString(R.string.toc_content_description));

    // Note: this doesn't seem to have any effect if the list has its own
    // contentDescription set like above. So, if we want to use it to support
    // accessibility, we'll need to add explicit content descriptions for each
    // row.
    setChoiceMode(CHOICE_MODE_SINGLE);

    // Select the article the folio is currently showing.
    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
    _drawerLayout = drawerLayout;

    // This replaces any listener already set on the drawer layout.
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
      @Override
      public void onDrawerStateChanged(int newState) {
        switch (newState) {
          case 1: // dragging
            if (_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
              // If closing
              // Nothing to do here since We don't really want the color to go
              // away right away.
            } else {
              // If opening
              updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
            break;

          default:
            break;
        }
      }

      @Override
      public void onDrawerOpening(int drawerGravity) {
        // Reselects on every opening so the checked row matches where the folio has scrolled since
        // the last time.
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }
    });
  }

  /**
   * Clear the background selection color and set the view to the given index
   */
  private void updateSelectedArticle(int index) {
    // Convert SignalingList to array
    Article[] articleArray = new Article[_folio.getArticles().size()];
    _folio.getArticles().toArray(articleArray);

    // Ensure index is in bounds
    index = Math.max(0, Math.min(articleArray.length - 1, index));

    // Iterate the articles until...
    // 1. We hit index 0, OR
    // 2. The current model article exists in the adapter and is not an ad
    int itemCount = _adapter.getCount();

    Article currentModelArticle = articleArray[index];

    // Walks back to the nearest earlier article that appears in the ToC. It stops at 0 even if
    // that article is hidden or an ad.
    while ((currentModelArticle.isAdvertisement() || currentModelArticle.hideFromToc()) && index > 0) {
      currentModelArticle = articleArray[--index];
    }

    // Apply the article that we fell upon...
    String currentModelArticleId = currentModelArticle.getId();

    // Finds that article's row in the adapter. The row can differ from the folio index because of
    // filtering and reversal.
    int firstItem = 0;
    while (firstItem < itemCount) {
      if (((Article)_adapter.getItem(firstItem)).getId() == currentModelArticleId) {
        break;
      }

      firstItem++;
    }

    // With no matching row, the first row is checked.
    if (firstItem == itemCount) {
      firstItem = 0;
    }

    // Checking the row paints it through TocListItemView.setChecked; setSelection then scrolls it
    // into view.
    setItemChecked(firstItem, true);
    setSelection(firstItem);
  }

  /**
   * Call this to cleanup event listeners, etc.
   */
  public void onDestroy() {
    // Only the adapter holds article listeners. The owner must call this when the view is
    // discarded.
    _adapter.onDestroy();
  }
}
