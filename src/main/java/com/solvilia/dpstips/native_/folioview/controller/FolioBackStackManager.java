/*
 * Keeps a bounded history of reading positions for a folio so the reader can step back to earlier
 * places. The constructor subscribes to the folio's scroll signal and to each article's change
 * signal. For loaded articles with a horizontal layout it also subscribes to the article's scroll
 * signal, and parsedArticle does the same once a manifest loads. Handlers ignore changes sent by
 * this manager and otherwise call saveCurrentReadingPosition, which compares the current folio and
 * article positions with the top entry and pushes a new one when they differ.
 * goBackToLastSavedLocation pops the top entry and reapplies the one below, naming this manager as
 * sender so the restore is not recorded again.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.LayoutType;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.model.ScrollPosition;
import com.solvilia.dpstips.native_.signal.ChangeSignalMessage;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * This class implements some rules about keeping track of the Folio's scroll position within back-stacks.
 * In its constructor, the BackStackManager adds signal handlers to the Folio and its articles.
 * When a signal occurs, the FolioBackStackManager saves the state of the Folio to the _readingPositions stack.
 */

public class FolioBackStackManager {
    /**
     * This sentinel is compared by reference in goBackToLastSavedLocation to mean "no article
     * position saved"; an equal but distinct ScrollPosition would not count as the sentinel.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1,-1,-1,-1);

    private Folio _folio = null;
    /**
     * The top entry is the current reading position and the one below it is the back target;
     * saveReadingPosition caps the stack at 26 entries.
     */
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
	FolioViewUtils _folioViewUtils;

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtilities) {
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }

        _folioViewUtils = folioViewUtilities;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();

        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        for (Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);

            if (article.isArticleManifestLoaded()) {
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }
                // Only the article that currently has folio focus seeds a reading position;
                // indexOf returns -1 for an article not in the list, which never matches.
                if (_folio.getArticles().indexOf(article)==_folio.getScrollPosition().getFocusIndex()) {
                	saveCurrentReadingPosition();
                }
            }
        }
    }

    private void parsedArticle(Article article) {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }
        if (_folio.getArticles().indexOf(article)==_folio.getScrollPosition().getFocusIndex()) {
        	saveCurrentReadingPosition();
        }
    }

    private void saveReadingPosition(ReadingPosition readingPosition) {
        _readingPositions.push(readingPosition);

        // Once a push makes 27 entries, the bottom entry at index 0, the oldest one, is dropped,
        // so the newest 26 are kept.
        if (_readingPositions.size()>26) {
            _readingPositions.remove(0);
        }

        // The signal is sent on every save once at least two entries exist, not just on the first
        // time going back becomes possible.
        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    private void saveCurrentReadingPosition() {
    	boolean saved = false;
        ReadingPosition readingPosition = null;

        // An empty stack is seeded from the current folio position. Because the focus index then
        // matches, the entry is saved unchanged unless a right-binding or layout rule below clears
        // saved.
        if (_readingPositions.isEmpty()) {
            readingPosition = new ReadingPosition();
            readingPosition.folioPosition = _folio.getScrollPosition();
            saved = true;
        } else {
            readingPosition = _readingPositions.peek();
        }

        ScrollPosition previousPosition = readingPosition.folioPosition;
        int index = previousPosition.getFocusIndex();
        int currentIndex = _folio.getScrollPosition().getFocusIndex();
        ReadingPosition newPosition = new ReadingPosition();
        newPosition.folioPosition = previousPosition;

        // First, check if the user scrolled the folio.
        Dimension size = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // A right-binding folio at its beginning position is not saved.
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition())) {
        	saved = false;
        } else if (currentIndex != index) {
            // The saved position snaps to the start of the focused page; for example, width 1024
            // and focus index 3 give ScrollPosition(3072, 3, 3, 3).
            newPosition.folioPosition = new ScrollPosition(currentIndex * size.width, currentIndex, currentIndex, currentIndex);
            saved = true;
        }

        // then check for article scrolling.
        Article article = _folio.getArticles().get(currentIndex);

        // Only the portrait policy is checked. When it is null, nothing is saved, even if the
        // folio position changed above.
        LayoutType layoutPolicy = article.getPortraitLayoutPolicy();

        if (layoutPolicy != null) {
	        if (layoutPolicy == LayoutType.HORIZONTAL) {
	            // For the seeded or vertical entries this reads -1 from DEFAULT_ARTICLE_POSITION,
	            // so any visible page counts as past it.
	            int previousIndex = readingPosition.articlePosition.getFirstIndex();
	            ScrollPosition articlePosition = article.getScrollPosition();
                int first = articlePosition.getFirstIndex();
                int last = articlePosition.getLastIndex();
                // For example, with a previous first index of 5, pages 2..3 save page 3 and pages
                // 7..8 save page 7. Pages 4..6 straddle 5, so the position is only carried along
                // and not saved on its own.
                if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
                    // Same as with the folio position: a right-binding article at its beginning is not saved.
                    saved = false;
                } else if (first < previousIndex && last < previousIndex) {
	                newPosition.articlePosition = new ScrollPosition(last * size.width, last, last, last);
	                saved = true;
                } else if (first > previousIndex && last > previousIndex) {
                    newPosition.articlePosition = new ScrollPosition(first * size.width, first, first, first);
                    saved = true;
	            } else {
	                newPosition.articlePosition = articlePosition;
	            }
	        }
        } else {
            // The article hasn't been laid out yet.
            saved = false;
        }

        // newPosition is pushed only when one of the rules above set saved, so small moves within
        // the same page range leave the history unchanged.
        if (saved) {
            saveReadingPosition(newPosition);
        }
    }

    /**
     * Drops the current reading position and restores the previous one: the article's scroll position,
     * if one was saved, and the folio's scroll position. Then dispatches the navigated-back signal.
     */
    public void goBackToLastSavedLocation() {
        // Two entries are required: the top one, which is discarded, and the one below it, which
        // becomes the new current position.
        if (canGoToPreviousReadingPosition()) {
            _readingPositions.pop();
            ReadingPosition readingPosition = _readingPositions.peek();

            // Only entries that saved a real article position restore it; the article is found by
            // the saved folio focus index, not by the current one.
            if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                Article article = _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex());
                // Passing this as sender makes the manager's handlers skip the change, so
                // restoring does not push a new entry.
                article.setScrollPosition(readingPosition.articlePosition, this, true);
            }

            // The article is repositioned before the folio, so it is already at its saved page
            // when the folio scrolls to it.
            _folio.setScrollPosition(readingPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }

    public boolean canGoToPreviousReadingPosition() {
        return _readingPositions.size() >= 2;
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> signalMessage) {
                    // Changes sent by this manager are its own restores and must not be recorded
                    // again.
                    if (signalMessage.getSender() != FolioBackStackManager.this) {
                    	saveCurrentReadingPosition();
                    }
                }
            };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> signalMessage) {
                    if (signalMessage.getSender() != FolioBackStackManager.this) {
                    	saveCurrentReadingPosition();
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Article>> changes) {
                    for (PropertyChange<Article> change : changes) {
                        String property = change.getPropertyName();

                        // Only the first "isArticleManifestLoaded" change in a batch is processed,
                        // and parsedArticle then subscribes to scroll changes for horizontal
                        // layouts.
                        if (property.equals("isArticleManifestLoaded")) {
                            parsedArticle(change.getChangedObject());
                            break;
                        }
                    }
                }
            };

    /**
     * One history entry pairs the folio position with the focused article's position, which
     * defaults to the sentinel when none applies.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition;
        public ScrollPosition articlePosition;

        public ReadingPosition() {
            folioPosition = ScrollPosition.BEGINNING;
            articlePosition = DEFAULT_ARTICLE_POSITION;
        }
    }
}
