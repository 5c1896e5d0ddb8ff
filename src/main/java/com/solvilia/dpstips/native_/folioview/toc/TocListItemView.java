package com.solvilia.dpstips.native_.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * A view representing an article container in the ToC.
 *
 */
public class TocListItemView extends LinearLayout implements Checkable {
  /**
   * Holds the view weakly, so a pending post doesn't keep a discarded row alive. If the view is
   * gone, the update is dropped.
   */
  static class UpdateRunnable implements Runnable {
    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(TocListItemView view) {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run() {
      TocListItemView view = _view.get();
      if (view != null) {
        view.syncWithArticle();
      }
    }
  }

  /**
   * Resolved once, when the class is initialised, through the application. MainApplication must
   * therefore exist before the first row is created.
   */
  private final static int CHECKED_ITEM_COLOR =
    MainApplication.getApplication().getResources().getColor(R.color.toc_item_checked_background);

  private Article _article = null;

  private boolean _isChecked = false;

  /** The shown thumbnail's reference, released when the next sync replaces it. */
  private RefCountedBitmap _thumb = null;

  /**
   * Sync the UI with the current article data when properties change
   */
  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
    new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      // Posting defers the sync to the view's own message queue, so the UI is updated on the
      // view's thread wherever the signal was dispatched.
      TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
    }
  };

  // Injected dependencies

  @Inject
  BitmapFactory _bitmapFactory;

  public TocListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The application context must be a MainApplication, or this cast throws ClassCastException.
    MainApplication app = (MainApplication)context.getApplicationContext();
    app.getApplicationGraph().inject(this);
  }

  /**
   * Attach a new article to this layout.
   */
  public void setArticle(Article article) {
    if (article == null) {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    // Remove the listener from the previous article.
    if (_article != null) {
      // Detaching first means a recycled row reacts only to the article it currently shows.
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    _article = article;

    // Add a listener to the new article.
    _article.getChangedSignal().add(_propertyChangedHandler);

    // Syncs at once so a recycled row never keeps showing the previous article's data.
    syncWithArticle();
  }

  /**
   * Returns the article that is attached to this layout.
   */
  public Article getArticle() {
    return _article;
  }

  /**
   * Sync the UI with the currently attached article.
   */
  private void syncWithArticle() {
    // These defaults leave the row blank when no article is attached.
    Bitmap bitmap = null;
    RefCountedBitmap thumb = null;
    String kicker = "";
    String title = "";

    if (_article != null) {
      // Get the thumbnail Uri
      Uri tocThumbnailUri = _article.getTocThumbnail();

      // Load the thumbnail image
      if (tocThumbnailUri != null) {
        thumb = _bitmapFactory.decodeFile(tocThumbnailUri.getPath());
        // If decoding fails, the thumbnail is simply left empty.
        if (thumb != null) {
          bitmap = thumb.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    // Set the thumbnail image
    ImageView thumbView = (ImageView)findViewById(R.id.toc_item_thumbnail);
    thumbView.setImageBitmap(bitmap);
    if (_thumb != null) {
      _thumb.release();
    }
    _thumb = thumb;

    // Set the kicker text
    TextView kickerView = (TextView)findViewById(R.id.toc_item_kicker);
    kickerView.setText(kicker);
    kickerView.setContentDescription(kicker);

    // Set the title text
    TextView titleView = (TextView)findViewById(R.id.toc_item_title);
    titleView.setText(title);
    titleView.setContentDescription(title);
  }

  @Override
  public void setChecked(boolean checked) {
    // Unchecked items get a transparent background
    setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);

    _isChecked = checked;
  }

  @Override
  public boolean isChecked() {
    return _isChecked;
  }

  @Override
  public void toggle() {
    setChecked(!_isChecked);
  }
}
