/*
 * A library cover widget that binds to one Folio and turns its state into a preview image, a
 * title, a state line, a progress bar and two buttons. setFolio and the attach and detach
 * callbacks move the folio's change subscription, drop the old preview and watched download,
 * resize the preview and call syncWithFolio. syncWithFolio reads the folio's current operation and
 * flags to choose the state text and the primary action, and hooks the progress and state signals
 * of a running download through watchDownload. Preview requests go to FolioPreviewProvider, and
 * the done handler retains the bitmap before posting it to the UI thread, where it is shown or
 * released. Every signal handler posts to a main-looper Handler, so view fields change only on
 * that thread.
 */
package com.solvilia.dpstips.native_.library;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioDownloadProgress;
import com.solvilia.dpstips.native_.library.operation.FolioPurchase;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.library.preview.PreviewDescriptor;
import com.solvilia.dpstips.native_.library.preview.PreviewLoadPriority;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.purchasing.PurchasingActivity;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the native library: the folio's portrait preview, its title, its state, a download
 * progress bar and the actions the folio allows. The primary button buys, downloads, updates,
 * opens or cancels a download; the archive button archives. A tap on the preview opens a viewable
 * folio. Rows are recycled, so setFolio resets everything that belonged to the previous folio.
 */
public class CoverView extends LinearLayout
{

    // --- VARIABLES -----------------------------------

    @Inject OperationFactory _operationFactory;
    /**
     * These are filled by the application graph's inject call in initialize, so they are null
     * until the constructor has run that step.
     */
    @Inject FolioOpenController _folioOpenController;
    @Inject FolioPreviewProvider _previewProvider;
    @Inject BackgroundExecutor _executor;

    /**
     * These are found in onFinishInflate and are null before it, which is why syncWithFolio,
     * updatePreviewHeight and clearPreview check a child view for null first.
     */
    private ImageView _previewView;
    private CoverTextView _titleView;
    private CoverTextView _stateView;
    private ProgressBar _progressBar;
    private Button _actionButton;
    private Button _archiveButton;
    /**
     * This comes from the CoverView styleable attribute and may be null; dispatchDraw paints it
     * over the preview bounds.
     */
    private Drawable _selector;

    /**
     * All signal handlers post their work here, so every read of _folio, _watchedDownload and
     * _previewFuture in their runnables happens on the main thread.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The signal runnables compare against this by identity, so events for a folio the recycled
     * row no longer shows are dropped.
     */
    private Folio _folio = null;
    /**
     * Zero means no width has been set yet; createDescriptor returns null and updatePreviewHeight
     * does nothing until it is positive.
     */
    private int _coverWidth = 0;
    /** View.isAttachedToWindow needs API 19. */
    private boolean _attached = false;
    /**
     * requestPreview does nothing while this is null, and each request takes its priority from
     * getNext().
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;

    /** The preview request in flight, if any. Only touched on the UI thread. */
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    /** The shown preview, with the reference this view holds on it. Only touched on the UI thread. */
    private RefCountedBitmap _previewBitmap = null;
    /**
     * The descriptor of the shown bitmap; requestPreview compares it with a new descriptor to skip
     * asking again for the same preview.
     */
    private PreviewDescriptor _previewDescriptor = null;

    /** The operation whose progress is shown, with the progress handler on it. */
    private BaseFolioDownload<?> _watchedDownload = null;

    /** What the primary button does now. */
    private enum Action { NONE, BUY, DOWNLOAD, UPDATE, VIEW, CANCEL }
    /**
     * performPrimaryAction switches on this, so it must match the button label, which
     * setPrimaryAction keeps in step.
     */
    private Action _primaryAction = Action.NONE;

    // Signals hold their handlers weakly; these fields keep them alive as long as this view.

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(final List<PropertyChange<Folio>> changes)
        {
            // A null or empty change list yields a null folio, and the runnable then syncs
            // whatever folio is shown.
            final Folio folio = changes != null && !changes.isEmpty() ? changes.get(0).getChangedObject() : null;
            // The sync is posted to the main looper because syncWithFolio changes child views.
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A change of a folio this view no longer shows is stale.
                    if (folio == null || folio == _folio)
                    {
                        syncWithFolio();
                    }
                }
            });
        }
    };

    /**
     * Only refreshes the progress bar and state text; a state change goes through
     * _stateChangeHandler instead.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The identity check drops events from a download this view stopped watching
                    // between dispatch and run.
                    if (operation == _watchedDownload)
                    {
                        showDownloadProgress(_watchedDownload);
                    }
                }
            });
        }
    };

    /**
     * A download that fails stays on its folio to be resumed; the folio signals nothing then.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (operation == _watchedDownload)
                    {
                        // A full sync is needed because the new state may be FAILED or PAUSED,
                        // which swaps the progress for a download button.
                        syncWithFolio();
                    }
                }
            });
        }
    };

    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            // The handler removes itself first, so the future's signal holds no handler after its
            // single completion.
            future.getDoneSignal().remove(this);
            if (future.isCancelled())
            {
                return;
            }

            RefCountedBitmap bitmap = null;
            try
            {
                // get can throw for a failed request; the failure is logged and bitmap stays null,
                // so nothing is shown.
                bitmap = future.get();
            }
            catch (Exception e)
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Cover] [%s] Preview request failed.", future.getDescriptor());
            }

            // Retained here, while the fulfiller still holds its own reference; the fulfiller
            // releases that right after this signal.
            if (bitmap != null)
            {
                bitmap.retain();
            }

            final RefCountedBitmap result = bitmap;
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The preview may have been cancelled or replaced between dispatch and this
                    // run; the reference taken above is then released so the count stays balanced.
                    if (future != _previewFuture)
                    {
                        // Superseded meanwhile.
                        if (result != null)
                        {
                            result.release();
                        }
                        return;
                    }
                    // Cleared before showing, so requestPreview no longer treats this request as
                    // in flight.
                    _previewFuture = null;
                    if (result != null)
                    {
                        // showPreview takes over the reference retained on the signalling thread.
                        showPreview(future.getDescriptor(), result);
                    }
                }
            });
        }
    };

    // --- CONSTRUCTORS --------------------------------

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors run the same setup, so injection and the selector are ready before
        // inflation finishes.
        initialize(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        setOrientation(VERTICAL);

        // The typed array must be recycled after the selector is read from it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = typedArray.getDrawable(R.styleable.CoverView_selector);
        typedArray.recycle();

        if (_selector != null)
        {
            // The callback lets the selector's own invalidations reach this view; verifyDrawable
            // accepts them.
            _selector.setCallback(this);
        }

        // Drawn over the preview by dispatchDraw.
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The casts require the layout to use these view types for these ids; a missing id fails
        // here.
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _stateView = (CoverTextView) findViewById(R.id.cover_state);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
        _actionButton = (Button) findViewById(R.id.cover_action_button);
        _archiveButton = (Button) findViewById(R.id.cover_archive_button);

        _previewView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A tap on the preview opens the folio only when it is viewable, whatever the
                // primary action is.
                if (_folio != null && _folio.isViewable())
                {
                    _folioOpenController.openFolio(_folio);
                }
            }
        });

        _actionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                performPrimaryAction();
            }
        });

        _archiveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                archive();
            }
        });

        // The first sync happens here because any earlier call returned early while _titleView was
        // null.
        syncWithFolio();
    }

    // --- PROPERTIES ----------------------------------

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator)
    {
        _loadPriorityGenerator = generator;
    }

    /**
     * Sets the width the cover is laid out at. The preview's height follows from the folio's
     * aspect, so the cover reports its own height when measured at this width.
     */
    public void setCoverWidth(int width)
    {
        // An equal width returns early, so re-layout at the same width sends no new preview
        // request.
        if (width == _coverWidth)
        {
            return;
        }
        _coverWidth = width;
        // The caller measures this view right after, so no layout request is needed here.
        updatePreviewHeight();
        // The new width gives a new descriptor, and requestPreview cancels any request still in
        // flight for the old one.
        requestPreview();
    }

    /**
     * Shows a folio, or nothing for null.
     */
    public void setFolio(Folio folio)
    {
        // Rebinding the same folio keeps its preview, request and subscriptions untouched.
        if (folio == _folio)
        {
            return;
        }

        if (_folio != null)
        {
            // The old folio must lose this handler before the switch, or its changes would keep
            // syncing this recycled row.
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        // Cancelling first stops the old folio's preview from arriving after clearPreview has
        // released the shown one.
        cancelPreviewRequest();
        clearPreview();

        _folio = folio;

        // Only an attached view subscribes; onAttachedToWindow adds the handler otherwise, so it
        // is never added twice.
        if (_folio != null && _attached)
        {
            _folio.getChangedSignal().add(_folioChangedHandler);
        }

        // Layout is requested only when the preview height changed, for example between folios of
        // different aspect.
        if (updatePreviewHeight())
        {
            requestLayout();
        }
        syncWithFolio();
        requestPreview();
    }

    // --- LIFECYCLE -----------------------------------

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        _attached = true;
        if (_folio != null)
        {
            _folio.getChangedSignal().add(_folioChangedHandler);
            syncWithFolio();
            // Detaching released the preview, so a reattached cover asks for it again; a shown
            // preview is kept.
            if (_previewBitmap == null)
            {
                requestPreview();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Everything the folio and provider hold for this view is dropped here, and the shown
        // bitmap goes back to its pool.
        _attached = false;
        if (_folio != null)
        {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        watchDownload(null);
        cancelPreviewRequest();
        clearPreview();
        super.onDetachedFromWindow();
    }

    // --- PREVIEW -------------------------------------

    private PreviewDescriptor createDescriptor()
    {
        if (_folio == null || _coverWidth <= 0)
        {
            return null;
        }
        // Descriptor equality decides in requestPreview whether a preview is already shown or on
        // its way.
        return new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
    }

    /**
     * Sizes the preview to the folio's portrait aspect at the cover width.
     *
     * @return true if its height changed.
     */
    private boolean updatePreviewHeight()
    {
        if (_previewView == null || _coverWidth <= 0)
        {
            return false;
        }

        int height;
        PreviewDescriptor descriptor = createDescriptor();
        if (descriptor != null)
        {
            height = descriptor.dimensions.height;
        }
        else
        {
            // No folio: the same 16:9 a folio without target dimensions gets.
            height = (int) (_coverWidth * 1.777);
        }

        ViewGroup.LayoutParams params = _previewView.getLayoutParams();
        // The layout params are changed in place; the caller requests layout or relies on the
        // measure that follows.
        if (params.height == height)
        {
            return false;
        }
        params.height = height;
        return true;
    }

    private void requestPreview()
    {
        PreviewDescriptor descriptor = createDescriptor();
        // Without a folio, a width or a priority generator no request can be built, and a later
        // setter retries.
        if (descriptor == null || _loadPriorityGenerator == null)
        {
            return;
        }

        // Already shown or on its way.
        if (_previewBitmap != null && descriptor.equals(_previewDescriptor))
        {
            return;
        }
        if (_previewFuture != null && descriptor.equals(_previewFuture.getDescriptor()))
        {
            return;
        }

        // Any request for another descriptor is cancelled before the new one replaces it.
        cancelPreviewRequest();

        FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        // The future is stored before submit, so the posted completion finds it equal to
        // _previewFuture.
        _previewFuture = future;
        future.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(future);
    }

    private void cancelPreviewRequest()
    {
        FolioPreviewProvider.RequestFuture future = _previewFuture;
        // The field is cleared first, so a completion already posted fails the identity check and
        // releases its bitmap.
        _previewFuture = null;
        if (future != null)
        {
            future.getDoneSignal().remove(_previewDoneHandler);
            // cancel(false) does not interrupt a request that is already running.
            future.cancel(false);
        }
    }

    private void showPreview(PreviewDescriptor descriptor, RefCountedBitmap bitmap)
    {
        RefCountedBitmap old = _previewBitmap;
        // The new bitmap is set on the ImageView before the old reference is released, so the view
        // never draws a bitmap handed back to the pool.
        _previewBitmap = bitmap;
        _previewDescriptor = descriptor;
        _previewView.setImageBitmap(bitmap.getBitmap());
        if (old != null)
        {
            old.release();
        }
    }

    private void clearPreview()
    {
        if (_previewView != null)
        {
            // The ImageView drops the bitmap before the release, so it is not drawn after
            // returning to the pool.
            _previewView.setImageDrawable(null);
        }
        if (_previewBitmap != null)
        {
            _previewBitmap.release();
            _previewBitmap = null;
        }
        _previewDescriptor = null;
    }

    // --- STATE ---------------------------------------

    /**
     * Shows the folio's title, state and the actions it allows now.
     */
    private void syncWithFolio()
    {
        if (_titleView == null)
        {
            // Not inflated yet; onFinishInflate syncs.
            return;
        }

        Folio folio = _folio;
        if (folio == null)
        {
            // INVISIBLE rather than GONE keeps the empty cell's space in the grid.
            setVisibility(INVISIBLE);
            watchDownload(null);
            _titleView.setText("");
            _stateView.setText("");
            _progressBar.setVisibility(GONE);
            _actionButton.setVisibility(INVISIBLE);
            _archiveButton.setVisibility(GONE);
            _primaryAction = Action.NONE;
            return;
        }
        setVisibility(VISIBLE);

        String title = Strings.nullToEmpty(folio.getMagazineTitle());
        _titleView.setText(title);
        _titleView.setContentDescription(title);
        _titleView.setDefaultColor();

        // The current operation takes precedence over the folio's flags; a download gets the
        // progress branch, any other operation the busy branch.
        Operation<?> operation = folio.getCurrentStateChangingOperation();
        if (operation instanceof BaseFolioDownload)
        {
            BaseFolioDownload<?> download = (BaseFolioDownload<?>) operation;
            watchDownload(download);
            _archiveButton.setVisibility(GONE);
            if (download.getState() == OperationState.FAILED || download.getState() == OperationState.PAUSED)
            {
                // Failed (the alert said why) or paused (a restart leaves it so): the download action resumes it.
                _progressBar.setVisibility(GONE);
                _stateView.setText("");
                setPrimaryAction(Action.DOWNLOAD);
                return;
            }
            // A running download shows its progress and offers cancel only when it can be
            // cancelled.
            showDownloadProgress(download);
            _stateView.setHighlightColor();
            setPrimaryAction(download.isCancelable() ? Action.CANCEL : Action.NONE);
            return;
        }
        // Outside a download nothing is watched, so progress events from an earlier download are
        // ignored.
        watchDownload(null);

        if (operation != null)
        {
            // Purchasing, archiving or any other work on the folio: busy, nothing to tap.
            _progressBar.setVisibility(VISIBLE);
            _progressBar.setIndeterminate(true);
            _stateView.setText(operation instanceof FolioPurchase ? getResources().getString(R.string.cover_state_purchasing)
                    : operation instanceof FolioArchive ? getResources().getString(R.string.cover_state_archiving) : "");
            _stateView.setHighlightColor();
            setPrimaryAction(Action.NONE);
            _archiveButton.setVisibility(GONE);
            return;
        }

        _progressBar.setVisibility(GONE);

        // The state text order is downloaded, then free, then price, then empty.
        if (folio.isViewable() || folio.isInstalled())
        {
            _stateView.setText(R.string.cover_state_downloaded);
            _stateView.setDefaultColor();
        }
        else if (folio.isFree())
        {
            _stateView.setText(R.string.price_free);
            _stateView.setDefaultColor();
        }
        else if (folio.canPurchase())
        {
            _stateView.setText(Strings.nullToEmpty(folio.getPrice()));
            _stateView.setHighlightColor();
        }
        else
        {
            _stateView.setText("");
            _stateView.setDefaultColor();
        }

        // The primary action order is update, view, buy, download; a viewable folio with an update
        // shows the update button.
        if (folio.canUpdate())
        {
            setPrimaryAction(Action.UPDATE);
        }
        else if (folio.isViewable())
        {
            setPrimaryAction(Action.VIEW);
        }
        else if (folio.canPurchase())
        {
            setPrimaryAction(Action.BUY);
        }
        else if (folio.canDownload())
        {
            setPrimaryAction(Action.DOWNLOAD);
        }
        else
        {
            // Neither bought nor for sale here.
            setPrimaryAction(Action.NONE);
            _stateView.setDarkColor();
        }

        // The archive button appears only in this idle branch; all operation branches hide it.
        _archiveButton.setVisibility(folio.canArchive() ? VISIBLE : GONE);
    }

    private void setPrimaryAction(Action action)
    {
        _primaryAction = action;
        int label;
        switch (action)
        {
            case BUY:
                label = R.string.cover_buy;
                break;
            case DOWNLOAD:
                label = R.string.cover_download;
                break;
            case UPDATE:
                label = R.string.cover_update;
                break;
            case VIEW:
                label = R.string.cover_view;
                break;
            case CANCEL:
                label = R.string.cover_cancel;
                break;
            default:
                // NONE hides the button with INVISIBLE, so the row keeps its height.
                _actionButton.setVisibility(INVISIBLE);
                return;
        }
        _actionButton.setText(label);
        _actionButton.setVisibility(VISIBLE);
    }

    private void watchDownload(BaseFolioDownload<?> download)
    {
        // Rewatching the same download returns early, so its handlers are never added twice.
        if (download == _watchedDownload)
        {
            return;
        }
        if (_watchedDownload != null)
        {
            _watchedDownload.getProgressSignal().remove(_progressHandler);
            _watchedDownload.getStateChangeSignal().remove(_stateChangeHandler);
        }
        _watchedDownload = download;
        if (_watchedDownload != null)
        {
            _watchedDownload.getProgressSignal().add(_progressHandler);
            _watchedDownload.getStateChangeSignal().add(_stateChangeHandler);
        }
    }

    private void showDownloadProgress(BaseFolioDownload<?> download)
    {
        FolioDownloadProgress progress = download.getProgress();
        // With no progress object the total is 0 and the bar stays indeterminate.
        long total = progress == null ? 0 : progress.getTotalBytes();
        _progressBar.setVisibility(VISIBLE);
        if (total > 0 && progress.getState() == FolioDownloadProgress.State.DOWNLOADING)
        {
            // For example 250 of 1000 bytes gives 250 per mille, shown as 25; min caps it at 1000
            // if more bytes arrive than the total.
            int permille = (int) Math.min(1000, progress.getBytesDownloaded() * 1000 / total);
            _progressBar.setIndeterminate(false);
            _progressBar.setMax(1000);
            _progressBar.setProgress(permille);
            _stateView.setText(getResources().getString(R.string.cover_state_downloading, permille / 10));
        }
        else
        {
            // Checking quota, entitlement or metadata: no byte count yet.
            _progressBar.setIndeterminate(true);
            _stateView.setText(getResources().getString(R.string.cover_state_downloading, 0));
        }
    }

    // --- ACTIONS -------------------------------------

    private void performPrimaryAction()
    {
        Folio folio = _folio;
        if (folio == null)
        {
            return;
        }

        switch (_primaryAction)
        {
            case VIEW:
                _folioOpenController.openFolio(folio);
                return;
            case CANCEL:
                // This cancels the folio's operation at tap time, which may differ from the one
                // the button was labelled for.
                Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (operation != null && operation.isCancelable())
                {
                    operation.cancel();
                }
                return;
            case BUY:
                // The purchase needs the activity found by walking the context chain.
                PurchasingActivity activity = findPurchasingActivity();
                if (activity == null)
                {
                    DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Cannot buy %s: no purchasing activity", folio);
                    return;
                }
                if (folio.canPurchase())
                {
                    startOperation(folio, _operationFactory.createFolioPurchase(folio, activity));
                }
                return;
            case DOWNLOAD:
                Operation<?> failed = folio.getCurrentStateChangingOperation();
                // A failed or paused download is resumed in place rather than replaced by a new
                // one, and the sync then shows its progress.
                if (failed instanceof BaseFolioDownload
                        && (failed.getState() == OperationState.FAILED || failed.getState() == OperationState.PAUSED))
                {
                    failed.resume();
                    syncWithFolio();
                }
                else if (folio.canDownload())
                {
                    // canDownload is checked again because the folio may have changed since the
                    // label was set.
                    startOperation(folio, _operationFactory.createFolioDownload(folio));
                }
                return;
            case UPDATE:
                if (folio.canUpdate())
                {
                    startOperation(folio, _operationFactory.createFolioUpdate(folio));
                }
                return;
            default:
                return;
        }
    }

    private void archive()
    {
        Folio folio = _folio;
        if (folio != null && folio.canArchive())
        {
            startOperation(folio, _operationFactory.createFolioArchive(folio));
        }
    }

    /**
     * Starts an operation the folio has just taken on. Operations made here get "Native-" ids,
     * which lets a finished download open by itself.
     */
    private void startOperation(Folio folio, Operation<?> operation)
    {
        try
        {
            // A double start is only logged, and the sync runs either way so the cover shows the
            // folio's actual state.
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_VIEW, e, "Operation on %s was already started", folio);
        }
        syncWithFolio();
    }

    private PurchasingActivity findPurchasingActivity()
    {
        Context context = getContext();
        // The walk stops at the first Activity in the chain; if it is not a PurchasingActivity,
        // the application's current activity is tried instead.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof PurchasingActivity)
            {
                return (PurchasingActivity) context;
            }
            if (context instanceof Activity)
            {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity current = MainApplication.getCurrentActivity();
        return current instanceof PurchasingActivity ? (PurchasingActivity) current : null;
    }

    // --- DRAWING -------------------------------------

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first, so the selector lies on top of the preview.
        super.dispatchDraw(canvas);

        // The selector lies over the preview and follows its pressed state.
        if (_selector != null && _previewView != null && _folio != null)
        {
            _selector.setBounds(_previewView.getLeft(), _previewView.getTop(), _previewView.getRight(), _previewView.getBottom());
            // The selector copies the preview's drawable state, so it shows pressed while the
            // preview is pressed.
            _selector.setState(_previewView.getDrawableState());
            _selector.draw(canvas);
        }
    }

    @Override
    public void childDrawableStateChanged(View child)
    {
        super.childDrawableStateChanged(child);
        if (child == _previewView)
        {
            // The preview's pressed state changes what the selector shows, so the cover must
            // redraw.
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        // Without this the selector's invalidations and animations would not be accepted by this
        // view.
        return who == _selector || super.verifyDrawable(who);
    }
}
