/*
 * Shows an article's kicker, title, author and description, and keeps a status label and progress
 * bar in step with that article's download. setArticle fills the text and attaches to any part
 * download already running. setDistanceFromFocusArticle(0) schedules a task on the injected
 * executor 300 ms later; that task watches for a download to start, shows a waiting message, asks
 * the folio download to prioritize this article, and offers to resume it if it is paused or
 * failed. Any other distance calls removeContent, which unhooks every handler. Injection runs in
 * each constructor, so the injected fields are set before setArticle can be called.
 */
package com.solvilia.dpstips.native_.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioDownloadProgress;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.PartDownload;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal.Handler;
import com.solvilia.dpstips.native_.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ArticleInfoView extends LinearLayout
{
    /**
     * Injected executor that runs the delayed dwell task on its own thread, which is why the UI
     * updates inside that task are posted back to the view.
     */
    @Inject ScheduledExecutorService _executor;
    /**
     * Handle of the most recently scheduled dwell task. removeContent cancels it; each new
     * schedule overwrites the previous handle.
     */
    ScheduledFuture<?> _future;
    private Article _article;
    /**
     * Field initializers run after the LinearLayout super constructor, so getResources is already
     * usable here.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.waiting_to_download);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.initializing_download);
    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
    /**
     * Last percent applied to the progress bar. The starting value of 0 doubles as "nothing shown
     * yet", which makes the first progress change swap the status text for the bar.
     */
    private int _downloadPercent = 0;
    private ProgressBar _progressBar;
    private TextView _downloadState;
    @Inject AlertUtils _alertUtils;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bootstrapInjection(context);
    }

    /**
     * The application context must be a MainApplication or the cast throws. The graph fills
     * _executor and _alertUtils.
     */
    private void bootstrapInjection(Context context) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);
    }

    /**
     * Must run before setDistanceFromFocusArticle or removeContent, which dereference _article.
     * The child views must already be inflated, because initContentView looks them up by id.
     */
    public void setArticle(Article article) {
        _article = article;
        initContentView();
    }

    /**
     * Runs once the view has held focus for the dwell delay, on the executor thread rather than
     * the UI thread.
     */
    Runnable _dwellingRunnable = new Runnable() {
        @Override
        public void run() {
            // The change handler is registered before the operation is read, so a download that
            // starts after this check is still caught.
            _article.getChangedSignal().add(_articleChangeHandler);
            Operation op = _article.getCurrentStateChangingOperation();
            // Decide what the info panel state should be.
            if (op instanceof PartDownload && !op.isSuspended() && !op.isCancelled()) {
                // A live download already exists, so the change handler is dropped and the state
                // handler is called directly to show any failure message.
                _article.getChangedSignal().remove(_articleChangeHandler);

                PartDownload articledownloadOp = (PartDownload)op;
                addSignalHandlers(articledownloadOp);
                // now explicitly Dispatch changed signal to force sync up view with current download state.
                _articleDownloadStateChangeHandler.onDispatch(articledownloadOp);
            } else {
                // Posted because widgets may only be touched on the UI thread, and this code runs
                // on the executor thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }

            // if it's stopped folio downloading operation, resume it.
            Folio folio = _article.getFolio();
            // Declared final so the resume runnable below can capture it.
            final Operation folioOp = folio.getCurrentStateChangingOperation();
            // Only a FolioDownload gets the work-done handler and the request to prioritize this
            // article. Other operations fall through to the error log.
            if (folioOp instanceof FolioDownload) {
                ((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                ((FolioDownload)folioOp).prioritizeArticle(_article);

                // If it's paused or failed, resume it after warning about a metered connection.
                if(folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
                // AlertUtils decides which runnable runs. The first resumes the folio download;
                // the second hides the status label.
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable(){
                    public void run() {
                        folioOp.resume();
                    }
                },
                new Runnable(){
                    public void run() {
                        _downloadState.setVisibility(View.INVISIBLE);
                    }
                });}
            } else {
                DpsLog.e(LOG_CAT, "folio download cannot be null unless ArticleInfoView is alive.");
            }
        }
    };

    /**
     * Looks up the child views, fills the article text, and if a part download is running,
     * attaches handlers and replays both its state and its progress so the panel matches it at
     * once.
     */
    private void initContentView() {
        this._downloadState  = (TextView)findViewById(R.id.download_state);
        _progressBar  = (ProgressBar)findViewById(R.id.progress_bar);

        final TextView kicker = (TextView)findViewById(R.id.kicker);
        kicker.setText(_article.getKicker());
        final TextView title = (TextView)findViewById(R.id.title);
        title.setText(_article.getTitle());
        final TextView author = (TextView)findViewById(R.id.author);
        author.setText(_article.getAuthor());
        final TextView desc = (TextView)findViewById(R.id.description);
        desc.setText(_article.getDescription());

        final Operation currentOperation = _article.getCurrentStateChangingOperation();

        if(currentOperation instanceof PartDownload) {
            // sync up UI with the current download operation
            addSignalHandlers((PartDownload)(currentOperation));
            _articleDownloadStateChangeHandler.onDispatch((PartDownload)(currentOperation));
            _articleDownloadProgressHandler.onDispatch((PartDownload)(currentOperation));
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");

    }

    /**
     * cancel(false) leaves a dwell task that has already started to finish. The method then
     * detaches the part-download handlers, the article change handler and the folio work-done
     * handler. The folio is null-checked here, whereas the dwell task dereferences it directly.
     */
    public void removeContent() {
        if (this._future != null) {
            this._future.cancel(false);
        }
        final Operation currentOperation = this._article.getCurrentStateChangingOperation();
        if(currentOperation instanceof PartDownload) {
            removeSignalHandlers((PartDownload)(currentOperation));
        }
        this._article.getChangedSignal().remove(_articleChangeHandler);
        Folio folio = this._article.getFolio();
        if (folio != null) {
            Operation folioOp = folio.getCurrentStateChangingOperation();
            if (folioOp instanceof BaseFolioDownload) {
                ((BaseFolioDownload)folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
        }
    }

    /**
     * A distance of 0 means this article is in focus. Handlers are attached at once, while the
     * prioritize and resume work waits 300 ms so that articles swiped past quickly trigger
     * nothing.
     */
    public void setDistanceFromFocusArticle(int distance) {
        if (distance == 0) {
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
            final Operation currentOperation = this._article.getCurrentStateChangingOperation();
            if(currentOperation instanceof PartDownload) {
                // sync up UI with the current download operation
                addSignalHandlers((PartDownload)(currentOperation));
            }

        } else {
            // Every nonzero distance, negative included, tears down the listeners.
            removeContent();
        }
    }

    //==============================================================
    //---- helpers
    //==============================================================

    // handle download state changes
    private final Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler =
            new Handler<Operation<PartDownload.Progress>>() {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> o) {
                    DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, o.getState().toString());
                    // Only a FAILED state carrying a ViewerException changes the UI, by showing
                    // its user-facing message. Other states are only logged.
                    if (o.getState() == OperationState.FAILED) {
                        Throwable t = o.getThrowable();
                        if (t instanceof ViewerException) {
                            final String errorMsg = ((ViewerException) t).getUserFacingErrorMessage();
                            ArticleInfoView.this.post(new Runnable(){
                                @Override
                                public void run() {
                                    _downloadState.setText(errorMsg);
                                    _downloadState.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            };

    private Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler
            = new Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> o) {
            PartDownload.Progress progress = o.getProgress();
            // The byte count is a long, so the multiplication by 100 cannot overflow an int. For
            // example, 512 of 2048 bytes gives 51200 / 2048 = 25. Total bytes must be nonzero,
            // because long division by zero throws.
            int percent = (int)(progress.getBytesDownloaded() * 100L / progress.getTotalBytes());

            if (percent != _downloadPercent) {
                // The progress bar is revealed on the first change, or whenever a status message
                // is currently showing over it.
                if(_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE) {
                    ArticleInfoView.this.post(new Runnable() {
                        @Override
                        public void run() {
                        _downloadState.setVisibility(View.INVISIBLE);
                        _progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
                _downloadPercent = percent;
                // At 100% the bar switches to indeterminate, since work continues after the bytes
                // arrive.
                if (percent < 100) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgress(percent);
                } else {
                    // indeterminate once the download reaches 100%
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };
    /**
     * Shows a folio-level failure message, and only when the ViewerException supplies a non-null
     * message.
     */
    private final Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> o) {
            if (o.getState() == OperationState.FAILED) {
                Throwable t = o.getThrowable();
                if (t instanceof ViewerException) {
                    final String errorMsg = ((ViewerException) t).getUserFacingErrorMessage();
                    if (errorMsg != null) {
                        ArticleInfoView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(errorMsg);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Fires when the part download is removed. It detaches all three part handlers and the folio
     * work-done handler, so this view stops reacting to that download.
     */
    private Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler
            = new Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> o) {
            removeSignalHandlers((PartDownload)o);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            Folio f = _article.getFolio();
            if (f!= null) {
                Operation op = f.getCurrentStateChangingOperation();
                // if op is a folio download
                if (op instanceof BaseFolioDownload)
                    ((BaseFolioDownload)op).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
        }
    };

    /**
     * Watches for the article's currentStateChangingOperation property to become a PartDownload.
     * When it does, this handler attaches the download handlers, shows the initializing text, and
     * then removes itself, so only the first such change is handled.
     */
    private final Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> v) {
            for (PropertyChange<Article> change : v) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation op = (Operation) change.getNewValue();
                    if (op instanceof PartDownload) {
                        addSignalHandlers((PartDownload) op);
                        ArticleInfoView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                        _article.getChangedSignal().remove(_articleChangeHandler);
                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };

    /**
     * Attaches the three part-download handlers. removeSignalHandlers below must remove the same
     * three, or this view keeps receiving dispatches.
     */
    private void addSignalHandlers(PartDownload op) {
        op.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        op.getProgressSignal().add(_articleDownloadProgressHandler);
        op.getRemovedSignal().add(_articleDownloadDoneHandler);
    }
    private void removeSignalHandlers(PartDownload op) {
        op.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        op.getProgressSignal().remove(_articleDownloadProgressHandler);
        op.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }


}
