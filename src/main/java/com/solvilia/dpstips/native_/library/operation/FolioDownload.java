/*
 * An operation that downloads a folio section by section and keeps its progress in an ORMLite
 * table. For each section that is not installed, it starts a SectionDownload on the executor and
 * listens for that download's priority-done signal, which marks the folio viewable and saves it.
 * Callers can ask for an article to be prioritised. A request is queued if pre-download is not
 * finished or the article's section has no running SectionDownload. preDownloadExtra later replays
 * the queue in order against one active section's download. The analytics methods turn start,
 * resume, pause, cancel, completion and errors into tracker events.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.analytics.AnalyticsFolioDownloadErrorType;
import com.solvilia.dpstips.native_.analytics.AnalyticsFolioDownloadPathingState;
import com.solvilia.dpstips.native_.analytics.PurchaseType;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.exceptions.FolioDownloadException;
import com.solvilia.dpstips.native_.library.operation.exceptions.ManifestRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.MetadataRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.SectionDownloadException;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.persistence.ModelObjectCache;
import com.solvilia.dpstips.native_.signal.Signal;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Iterator;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

	/***********************************
	* STATIC VARS
	***********************************/
	
	private static Dao<FolioDownload, String> _dao = null;
	
	/************************************
	* STATIC FUNCTIONS
	************************************/
	
	public static Dao<FolioDownload, String> getDao() throws java.sql.SQLException
	{
        // Created on first call and cached; _persistenceManager must already be set at that point.
        if (null == _dao)
        {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }
	
	/**************************************
	* MEMBERS
	**************************************/
	
	private Article _lastPrioratized = null;
    
	/**
	 * Articles waiting to be prioritised, oldest first. The queue object is also the lock for
	 * every access to it.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = 
        new ArrayDeque<Article>();
	
	/***************************************
	* FUNCTIONS
	***************************************/
	
	@Override
    public void postConstruct() 
	{
        // Only an object that already has an id is put into the DAO's object cache under that id.
        // A failure here is logged and construction continues.
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
            }
            catch (final java.sql.SQLException sqle)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", sqle);
            }
        }
        super.postConstruct();
    }

    public boolean prioritizeArticle(final Article article) 
    {
        // Identity comparison: asking again for the article that was last prioritised does nothing
        // and reports success.
        if (article == _lastPrioratized) 
        {
            /*
             * All good, just chill out and do nothing...
             */
            return true;
        }
        else if (!_getFolio().isViewable()) 
        {
            /*
             * Reject a request to reprioritize, if the folio...
             * 
             * ...is not entirely viewable yet.
             */
            return false;
        }
        else 
        {
            // The section counts as active only after preDownloadExtra has run and while the
            // section is in the active set. Only then can its SectionDownload take the request
            // directly.
            final boolean isDownloadActive = _preDownloadComplete && _getActiveSections().contains(
                article.getSection());
            if (isDownloadActive) 
            {
                final Operation operation = article.getSection().getCurrentStateChangingOperation();
                // If the section's current operation is not a running SectionDownload, the code
                // falls through and queues the article instead.
                if (operation instanceof SectionDownload && operation.isActive()) {
                    _lastPrioratized = article;
                    ((SectionDownload)operation).reprioritizeArticle(article);
                    return true;
                }
            }
            // Removing before adding moves a repeated article to the tail. With queue [A, B],
            // prioritising A again gives [B, A], so A is applied last.
            synchronized (_pendingPrioritizedArticleQueue)
            {
                _pendingPrioritizedArticleQueue.remove(article);
                _pendingPrioritizedArticleQueue.add(article);
            }
        }
        // Also returns true when the article was only queued. false is returned only while the
        // folio is not viewable.
        return true;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao()
        throws SQLException 
    {
        return getDao();
    }

    @Override
    protected void preDownloadExtra() 
    {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // Set before the queue is drained, so prioritizeArticle calls from now on can go straight
        // to an active SectionDownload.
        _preDownloadComplete = true;
        if (_getActiveSections().size() > 0) 
        {
            // Pending articles go to the operation of the first element of the active set's array.
            // With no active sections, the queue is left as it is.
            final SectionDownload sectionDownload = (SectionDownload)((Section)_getActiveSections().toArray()[0])
                .getCurrentStateChangingOperation();
            prioritizePendingArticles(sectionDownload);   
        }
    }

    /**
     * Implementation for base class. Filter out any installed sections.
     */
    @Override
    protected boolean shouldDownloadSection(Section section) 
    {
        return !section.isInstalled();
    }
    
    /**
     * watchOperation is given the section, not the new operation, and reads the section's current
     * state-changing operation itself.
     */
    @Override
    protected void downloadSection(Section section) 
    {
        // Instantiate a new SectionDownload
        Operation operation = _operationFactory.createSectionDownload(section);
        
        // Listen for its events as per usual
        watchOperation(section);

        // A DoubleStartException from start is logged and otherwise ignored.
        try 
        {
            operation.start(_executor);
        }
        catch (final Operation.DoubleStartException e) 
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }
    
    @Override
    protected void watchOperation(Section section) 
    {
        super.watchOperation(section);

        Operation operation = section.getCurrentStateChangingOperation();
        // Only a SectionDownload gets the priority-done handler; other operation types are watched
        // only by the base class.
        if (operation instanceof SectionDownload) 
        {
            ((SectionDownload)operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }
    
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) 
    {
        
    }
    
    /**
     * Listen for priority download complete.
     */
    private final Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() 
    {
        @Override
        public void onDispatch(final Void other) 
        {
            // Only a dispatch that finds the folio not yet viewable has any effect; later ones
            // find it viewable and do nothing. The database write is posted to the executor so the
            // dispatching thread does not wait on it, and a failure there is only logged.
            if (!_getFolio().isViewable()) 
            {
                _getFolio().setViewable(_key, true);
                final Folio folio = _getFolio();
                final Runnable r = new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        try 
                        {
                            folio.persist();
                        }
                        catch (final java.sql.SQLException e) 
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Error when trying to persist folio [%s] to database", folio);
                        }
                    }
                };
                _executor.execute(r);
            }
        }
    };

    /**
     * Replays queued articles in insertion order and records the last one as _lastPrioratized. The
     * queue is cleared even when sectionDownload is null, in which case those requests are
     * dropped.
     */
    private void prioritizePendingArticles(SectionDownload sectionDownload) 
    {
        synchronized (_pendingPrioritizedArticleQueue) 
        {
            if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) 
            {
                final Iterator<Article> articles = _pendingPrioritizedArticleQueue.iterator();
                while (articles.hasNext()) 
                {
                    sectionDownload.reprioritizeArticle(articles.next());
                }
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }
    
    /***********************************
    * ANALYTICS
    ***********************************/

    @Override
    protected void trackStartResume() 
    {
        final Folio folio = _getFolio();
        // This counts as a fresh start only when no section is active and no bytes have arrived.
        // In that case the entitlement type is worked out and stored on the folio, and
        // trackComplete later reads it back. Otherwise the event is reported as a resume.
        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) 
        {
            final PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());
            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), purchaseType,
                folio.getSubscriberId(), folio.getSubscriberType());
        }
        else 
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() 
    {
        final Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
            PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
            folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e)
    {
        // Metadata and manifest failures are classed by error code. NETWORK_UNAVAILABLE is a
        // network error, INTERNAL_SERVER_ERROR and PARSE_ERROR are fulfilment errors, and any
        // other code is a viewer error. Every other exception type is also a viewer error.
        if (e instanceof MetadataRetrievalFailedException || e instanceof ManifestRetrievalFailedException) 
        {
            final ViewerExceptionCode errorCode = ((ViewerException)e).getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) 
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if (errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR
                    || errorCode == ViewerExceptionCode.PARSE_ERROR) 
            {
                    _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else 
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        }
        else 
        {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() 
    {
        // A cancel is reported only if the download got going, meaning some section is active or
        // at least one byte has been downloaded.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0L) 
        {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }
    
    @Override
    protected void trackRecoverableError(Throwable e) 
    {
        /*
         * Map exceptions to a error type. With some exceptions we take no action (hence the return
         * statement).
         */
        AnalyticsFolioDownloadErrorType type = null;
        // For example, SD_FILESYSTEM_ERROR and NO_FREE_DISK_SPACE both map to DISK_ERROR, and
        // codes not listed map to VIEWER_ERROR.
        if (e instanceof SectionDownloadException) 
        {
            final SectionDownloadException sde = (SectionDownloadException)e;
            switch (sde.getErrorCode()) 
            {
	            case UNKNOWN_ERROR:
	            	type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
	            	break;
	            case SD_FILESYSTEM_ERROR:
	            case NO_FREE_DISK_SPACE:
	            	type = AnalyticsFolioDownloadErrorType.DISK_ERROR;
	            	break;
	            case FULFILLMENT_ERROR:
	                type = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
	                break;
	            case NETWORK_UNAVAILABLE:
	                type = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
	                break;
	            default:
	                type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        }
        else if (e instanceof FolioDownloadException) 
        {
        	FolioDownloadException fde = (FolioDownloadException) e;
        	// Among FolioDownloadExceptions, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported; any
        	// other code returns without tracking anything.
        	if (fde.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
        	{
        		return;
        	}
        	type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }
        // Only exceptions of some other kind reach this point with type still null, and they fall
        // back to VIEWER_ERROR.
        type = MoreObjects.firstNonNull(type, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), type);
    }

    @Override
    protected void trackPaused() 
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() 
    {
        // The same event as trackPaused, but tagged PAUSED_BY_DOWNLOAD instead of PAUSED_BY_USER.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }    
}
