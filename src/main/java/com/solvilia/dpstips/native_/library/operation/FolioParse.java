/*
 * Parses every article of one folio on the operation's thread, in an order centred on the article
 * the reader is focused on. doWork builds a priority queue from the folio's articles and polls it,
 * parsing each article whose manifest is not loaded once that article is installed or ready to be
 * parsed. An article that is not ready gets a change handler. When that handler, or the end of the
 * article's PartDownload, sees it become ready, it puts the article back on the queue and notifies
 * _lock to wake the loop. A scroll-position handler records a new focus index so the loop rebuilds
 * the queue around it. _lock guards the queue, the index and the reprioritize flag shared between
 * these threads.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress> {
  public FolioParse(Folio folio, int currentArticleIndex) {
    super(false);

    // Not pausable but cancelable; cancel and suspend below wake the loop if it is blocked on
    // _lock.
    _isPausable = false;
    _isCancelable = true;
    _isDeterminate = true;
    _folio = folio;
    _currentArticleIndex = currentArticleIndex;
  }

  /**
   * Registers with the folio only now, once the operation has its id.
   */
  @Override
  public void postConstruct() {
    super.postConstruct();
    setOwner(_folio);
  }

  public String getFolioId() {
    return _folio.getId();
  }

  @Override
  public void doWork() throws Throwable {
    // Read once, so the first queue and every rebuilt queue order the window in the same
    // direction.
    boolean isRightBinding = _folio.isRightBinding();

    synchronized (_lock) {
      _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBinding);
    }
    // A folio with zero articles yields a null queue, so the operation ends here before any
    // handler is registered.
    if (_articleQueue == null) {
      DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
      return;
    }

    try {
      // Registered before the loop so focus changes during parsing mark the queue for rebuilding;
      // the finally block removes it however the loop ends.
      _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

      DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);

      boolean triggeredByDownloadSignal = false; // Set once the loop has waited for an article to be added back to the queue

      // The loop keeps going while articles wait on a download, even with an empty queue, and
      // blocks on _lock until a handler adds one back.
      while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
        // Runs on each pass, before the queue is touched; the catch below logs a
        // CancellationException or SuspensionException and rethrows it.
        checkForInterruption(true);

        synchronized (_lock) {
          if (_needToReprioritize) {
            _needToReprioritize = false;
            // Skip reprioritizing once the loop has waited for an article, or when at most one article is left
            if (triggeredByDownloadSignal || _articleQueue.size() <= 1) {
              // The flag is already cleared, so the next pass polls the current queue without
              // rebuilding it.
              continue;
            }
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
            // Drains every remaining article into a new queue ordered around the new focus index;
            // articles waiting on a download are not in the queue and keep their place in
            // _needToBeInstalled.
            _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBinding);
          }
        }

        // poll does not block, so an empty queue gives null while articles may still be waiting on
        // their downloads.
        Article article = _articleQueue.poll();
        if (article == null) {
          synchronized (_lock) {
            // Waits until a handler adds an article and notifies, or until cancel or suspend move
            // the state away from ACTIVE and notify; the loop re-checks both after every wake-up.
            while ((_articleQueue.size() == 0) && (getState().equals(OperationState.ACTIVE))) {
              _lock.wait();
            }
          }
          // Once set, this stays true for the rest of the run, so no later focus change reorders
          // the queue.
          triggeredByDownloadSignal = true;
          continue;
        }

        // An article whose manifest is already loaded is simply dropped from the queue.
        if (article.isArticleManifestLoaded()) {
          // No need to parse
        } else {
          if ((article.isInstalled() || article.isReadyToBeParsed()) && article.isNewStateChangingOperationAllowed()) {
            parseArticle(article);
          } else {
            // Recording the article in _needToBeInstalled also keeps the outer loop alive while
            // the queue is empty.
            addSignalHandler(article);

            // Just in case the article finished its download between the evaluation of the conditional
            // and adding of the signal handler, check the article's state again before waiting
            if ((article.isInstalled() || article.isReadyToBeParsed()) && article.isNewStateChangingOperationAllowed()) {
              // Detached before parsing so a later isInstalled signal cannot queue the same
              // article a second time.
              removeSignalHandler(article);
              parseArticle(article);
            } else {
              // The article is now out of the queue; it comes back only through _changeHandler or
              // _partDownloadDoneHandler.
              continue; // Loop around to wait for download then process signal
            }
          }
        }
      }
    } catch (Throwable t) {
      if (t instanceof CancellationException) {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
      } else if (t instanceof Operation.SuspensionException) {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
      }
      throw t;

    } finally {
      // Runs on success, error, cancel and suspend, so no handler is left that could add to the
      // queue after doWork has returned.
      _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
      synchronized (_lock) {
        Iterator<Article> iterator = _needToBeInstalled.iterator();
        while (iterator.hasNext()) {
          Article article = iterator.next();
          article.getChangedSignal().remove(_changeHandler);
        }
        _needToBeInstalled.clear();
      }
    }

    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
  }

  @Override
  public boolean cancel() {
    // Only a successful state change notifies; a refused cancel leaves a waiting loop asleep.
    if (super.cancel()) {
      synchronized (_lock) {
        _lock.notify(); // Interrupt potential wait so we can handle the state change
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean suspend() {
    if (super.suspend()) {
      synchronized (_lock) {
        _lock.notify(); // Interrupt potential wait so we can handle the state change
      }
      return true;
    }
    return false;
  }

  /**
   * Monitor for the queue swap, the focus index, the reprioritize flag and the wait/notify
   * handshake between the parse loop and the signal handlers.
   */
  private final Object _lock = new Object();
  private boolean _needToReprioritize = false;

  private final Folio _folio;
  @Inject
  OperationFactory _operationFactory;
  /**
   * Volatile because it is also read outside _lock for logging; the scroll handler writes it under
   * _lock.
   */
  private volatile int _currentArticleIndex;
  /**
   * Null until doWork builds it and replaced as a whole on each rebuild, so a reference to it must
   * be read again rather than kept.
   */
  PriorityBlockingQueue<Article> _articleQueue = null;

  private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>()); // Articles whose change handlers must be detached when done

  /**
   * Flags a rebuild only when the focus index really changes: a new position still in article 4
   * leaves the queue alone, while moving to article 6 sets the flag.
   */
  private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
    @Override
    public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
      ScrollPosition scrollPosition = message.getNewValue();
      int currentArticleIndex = scrollPosition.getFocusIndex();

      synchronized (_lock) {
        if (_currentArticleIndex != currentArticleIndex) {
          _currentArticleIndex = currentArticleIndex;
          _needToReprioritize = true;
        }
      }
    }
  };

  private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      for (PropertyChange<Article> change : changes) {
        // Only changes to the isInstalled property are acted on; every other property change in
        // the batch is ignored.
        if (change.getPropertyName().equals("isInstalled")) {
          Article article = change.getChangedObject();

          if (article.isInstalled() || article.isReadyToBeParsed()) {
            // If a state-changing operation is still attached, it is treated as a PartDownload,
            // and the article is queued only when that download's removed signal fires, and only
            // once.
            if (article.getCurrentStateChangingOperation() != null) {
              PartDownload partDownload = (PartDownload) article.getCurrentStateChangingOperation();
              // Only update the priority queue once the download is complete
              partDownload.getRemovedSignal().addOnce(_partDownloadDoneHandler);
            } else {
              synchronized (_lock) {
                _articleQueue.add(article); // Wake up the parse loop if it is waiting
                // Detaching also removes the article from _needToBeInstalled, so the loop's exit
                // condition now counts it only through the queue.
                removeSignalHandler(article);
                _lock.notify();
              }
            }
          }
        }
      }
    }
  };

  private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
    @Override
    public void onDispatch(Operation<PartDownload.Progress> operation) {
      // The download's owner is the article it fetched; readiness is checked again before queuing,
      // and an article that is not ready is not queued.
      Article article = (Article) operation.getOwner();
      if (article.isInstalled() || article.isReadyToBeParsed()) {
        synchronized (_lock) {
          _articleQueue.add(article); // Wake up the parse loop if it is waiting
          removeSignalHandler(article);
          _lock.notify();
        }
      }
    }
  };

  /**
   * Runs the ArticleParse on this same thread, so articles are parsed one at a time in queue
   * order; a parse failure is rethrown and ends doWork.
   */
  private void parseArticle(Article article) throws Throwable {
    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

    ArticleParse parse = _operationFactory.createArticleParse(article, _folio.isRightBinding());

    parse.run();
    Throwable t = parse.getThrowable();
    if (t != null) {
      throw t;
    }

    // Every article must report exactly the folio's supported orientations; any mismatch fails the
    // whole folio parse.
    if (_folio.getSupportedOrientations() != article.getOrientations()) {
      throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
    }

    // One progress update per parsed article, carrying that article.
    updateProgress(new Progress(article));
  }

  /**
   * Paired with removeSignalHandler; the set it fills is what the finally block walks to detach
   * handlers.
   */
  private void addSignalHandler(Article article) {
    _needToBeInstalled.add(article);
    article.getChangedSignal().add(_changeHandler);
  }

  private void removeSignalHandler(Article article) {
    _needToBeInstalled.remove(article);
    article.getChangedSignal().remove(_changeHandler);
  }

  /**
   * Returns null for an empty list, otherwise a queue holding every article ordered around the
   * initial index. An out-of-range index falls back to 0: an index of 12 with 10 articles orders
   * from the first article.
   */
  static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> sl, int initialArticleIndex, boolean isRightBinding) {
    PriorityBlockingQueue<Article> articleQueue = null;
    int count = sl.size();

    if (count < 1) {
      articleQueue = null;
    } else {
      // Safeguard against initialArticleIndex being out of range.
      int validInitialArticleIndex = initialArticleIndex >= 0 && initialArticleIndex < count ? initialArticleIndex : 0;

      // Initial capacity equals the article count, and the comparator alone fixes the order, so
      // the order in which articles are added does not matter.
      articleQueue = new PriorityBlockingQueue<Article>(count, new WindowThenRemainderOrder(validInitialArticleIndex, isRightBinding));

      for (int i = 0; i < count; i++) {
        articleQueue.add(sl.get(i));
      }
    }

    return articleQueue;
  }

  static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> oldQueue, int newInitialArticleIndex, boolean isRightBinding) {
    PriorityBlockingQueue<Article> newQueue = null;

    int count = oldQueue.size();
    newQueue = new PriorityBlockingQueue<Article>(count, new WindowThenRemainderOrder(newInitialArticleIndex, isRightBinding));

    // drainTo moves every remaining article into the new queue, leaving the old one empty.
    oldQueue.drainTo(newQueue);

    return newQueue;
  }

  // Orders the initial article first, then the articles within OUT_OF_3_WINDOW_LIMIT of it, then the rest
  private static final class WindowThenRemainderOrder implements Comparator<Article> {
    /**
     * Radius of the priority window around the initial article, measured in article indexes:
     * distances 1 to 3 fall inside it.
     */
    final static private int OUT_OF_3_WINDOW_LIMIT = 3;
    final int _initialArticleIndex;
    final boolean _isRightToLeft;

    WindowThenRemainderOrder(int initialArticleIndex, boolean isRighToLeft) {
      _initialArticleIndex = initialArticleIndex;
      _isRightToLeft = isRighToLeft;
    }

    /**
     * Worked order for initial index 5 in a folio of articles 0 to 10 with left-to-right binding:
     * 5, then the window 6, 7, 8, 4, 3, 2, then the rest 9, 10, 1, 0. Inside the window the after
     * side comes first and nearer comes first within a side. With right-to-left binding the window
     * becomes 4, 3, 2, 6, 7, 8.
     */
    @Override
    public int compare(Article lhs, Article rhs) {
      int lhsIndex = lhs.getIndex();
      if (lhsIndex == _initialArticleIndex) return -1;
      int rhsIndex = rhs.getIndex();
      if (rhsIndex == _initialArticleIndex) return 1;

      int lhsDistance = Math.abs(lhsIndex - _initialArticleIndex);
      int rhsDistance = Math.abs(rhsIndex - _initialArticleIndex);
      boolean lhsAfterCurrentArticle = lhsIndex > _initialArticleIndex;
      boolean rhsAfterCurrentArticle = rhsIndex > _initialArticleIndex;
      // With initial index 0 there is no window step: every other article lies after it and is
      // ordered by distance alone.
      if (_initialArticleIndex > 0) {
        boolean lhsWithinOutOfWindowLimit  = lhsDistance <= OUT_OF_3_WINDOW_LIMIT;
        boolean rhsWithinOutOfWindowLimit  = rhsDistance <= OUT_OF_3_WINDOW_LIMIT;

        if (lhsWithinOutOfWindowLimit) {
          if (rhsWithinOutOfWindowLimit) {
            if (lhsAfterCurrentArticle != rhsAfterCurrentArticle) {
              // Opposite sides of the initial article: the binding decides which side goes first
              if (_isRightToLeft) {
                return lhsAfterCurrentArticle ? 1 : -1;
              }
              return lhsAfterCurrentArticle ? -1 : 1;
            }
            if (lhsDistance < rhsDistance) {
              return -1; // lhs gets priority
            }
            return 1; // rhs gets priority
          }
          return -1; // lhs gets priority
        } else if (rhsWithinOutOfWindowLimit) {
          return 1; // rhs gets priority
        }
        // else continue on
      }

      // When both are outside the window, articles after the initial one come before those before
      // it, whatever the binding direction.
      if (lhsAfterCurrentArticle && !rhsAfterCurrentArticle) {
        return -1;
      }
      if (!lhsAfterCurrentArticle && rhsAfterCurrentArticle) {
        return 1;
      }

      // Both on the same side of the initial article
      return lhsDistance >= rhsDistance ? 1 : -1;
    }
  }

  /**
   * Progress value that parseArticle hands to updateProgress, holding the article just parsed.
   */
  public final static class Progress {
    Progress(Article article) {
      _article = article;
    }
    private Article _article;
  }
}
