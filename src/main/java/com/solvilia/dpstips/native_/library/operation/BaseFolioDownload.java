/*
 * Runs a persistable, pausable and cancellable download of a whole folio as an Operation whose
 * progress is a FolioDownloadProgress. doWork first runs a pre-download phase, where download
 * allowance, entitlement, a free-space check and manifest and metadata fetches run as futures on
 * the background executor, then drains a priority queue of sections with at most one section
 * active, handing each to the subclass's downloadSection. Section operations report back through
 * two signal handlers that add byte deltas to folio progress and, on completion, record failures,
 * requeue sections and wake the worker thread blocked on _workLock. The section queue and active
 * set are serialized into a string column, stored through the subclass's DAO, and restored from it
 * on first access. For instant-viewable folios a second pass fetches article manifests,
 * thumbnails, tile assets and overlays, with a bounded retry pass for failed articles.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.distribution.EntitlementVerificationResponse;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.Tile;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioReaderException;
import com.solvilia.dpstips.native_.foliomodel.parser.FolioXmlReader;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.instantviewing.ContentProviderLocationReponse;
import com.solvilia.dpstips.native_.instantviewing.InstantDownloadUtils;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.library.operation.exceptions.FolioDownloadException;
import com.solvilia.dpstips.native_.library.operation.exceptions.ManifestRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.MetadataRetrievalFailedException;
import com.solvilia.dpstips.native_.library.operation.exceptions.NetworkUnavailableException;
import com.solvilia.dpstips.native_.library.operation.exceptions.OperationException;
import com.solvilia.dpstips.native_.library.operation.exceptions.SectionDownloadException;
import com.solvilia.dpstips.native_.library.preview.FolioPreviewProvider;
import com.solvilia.dpstips.native_.logging.LoggingService;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.model.vo.ArticleDescriptor;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.persistence.Persistable;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.collection.SignalingArrayList;
import com.solvilia.dpstips.native_.utils.AlertUtils;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.NotificationHelper;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete type stored by getInternalDao; persist and unpersist cast this object to T, so
 * a subclass must be a T itself.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress>
		implements Persistable, PostConstruct
{
	/**
	 * Stored as a foreign key, so after an ORM load this object may hold only the folio's id;
	 * _getFolio replaces it with the full row on first access.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;
	/**
	 * Starts false, so the first _getFolio call queries the folio by _folio's id unless setFolio
	 * ran earlier.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	/**
	 * Holds the section queue followed by the active sections; persist writes it and
	 * loadSerializedPersistenceData decodes it from Base64 once.
	 */
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;
	/**
	 * Guards the one-time restoration of the two section collections from
	 * _serializedPersistenceData.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	/**
	 * Sections waiting to download, taken in the order given by Section's natural ordering.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * Capacity one, so at most one section is active at a time; add throws IllegalStateException
	 * if a second section is added while one is present.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
	/**
	 * Last progress seen from each running section operation; _progressHandler uses it as the
	 * baseline for turning absolute section counts into deltas.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<>();

	/**
	 * Throwable from the latest failed section, set by _doneHandler, rethrown by checkForFailure
	 * and cleared by resume; it is serialized into the row, so a failure is kept across a restart.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;
	/**
	 * The doWork thread waits on this between loop passes; doMoreWork, cancel and _doneHandler
	 * wake it.
	 */
	private final Object _workLock = new Object();
	/**
	 * Serializes the executor-side DAO writes of persist and unpersist so an update and a delete
	 * never run at the same time.
	 */
	private final Object _persistenceLock = new Object();
	/**
	 * Set once by unpersist and never cleared here; from then on persist does nothing, so a
	 * deleted row is not written back.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	/**
	 * Set by preDownloadExtra and reset by resume, so a resumed download repeats the entitlement,
	 * quota and manifest steps.
	 */
	protected boolean _preDownloadComplete = false;

	/**
	 * A new lock is created by each acquireWifiLock call and released in doWork's finally block.
	 */
	private WifiManager.WifiLock _wifiLock = null;

	private final Object _exceptionLock = new Object();

	/**
	 * Static, so every download shares the instance set by the static injection.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	DistributionService _distributionService;
	@Inject
	NotificationHelper _notificationHelper;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	TrackerService _trackerService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	AlertUtils _alertUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	InstantViewingUtils _instantViewingUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	InstantDownloadUtils _instantDownloadUtils;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;

	/**
	 * _er holds the entitlement result from preDownload; postDownload reads its
	 * downloadCompleteNonce, so preDownload must have succeeded before completion.
	 */
	protected EntitlementVerificationResponse _er;

	/**
	 * Marks the download as cancellable, pausable and with determinate progress.
	 */
	public BaseFolioDownload()
	{
		super(true);

		this._isCancelable = true;
		this._isPausable = true;
		this._isDeterminate = true;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// A cancelled download restored from the database still has its row, so the folio reset
		// and a forced triggerCompletion run on the executor; forcing makes triggerCompletion
		// unpersist the row.
		if (getState().equals(OperationState.CANCELLED))
		{
			// This can happen if there was a cancellation but we didn't make it to triggerCompletion
			// before the app was killed.
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					_getFolio().reset(_key);

					try
					{
						triggerCompletion(true);
					}
					catch (OperationException oe)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, oe);
					}
				}
			});
		}
	}

	/**
	 * Marking the folio as loaded stops _getFolio from replacing it with a database copy, and the
	 * folio becomes this operation's owner.
	 */
	public void setFolio(Folio folio)
	{
		this._folio = folio;
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}

	@Override
	public FolioDownloadProgress getProgress()
	{
		// Progress is created lazily under _progressLock so concurrent first calls build it once;
		// resetProgress derives the starting byte count from active and installed sections.
		synchronized (_progressLock)
		{
			if (super.getProgress() == null)
			{
				resetProgress();
			}

			return (FolioDownloadProgress) super.getProgress();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doWork() throws Throwable
	{
		// Counts runs of the instant-viewing manifest probe below, which only happens while it is
		// still 0.
		int preload = 0;
		try
		{
			_downloadManager.monitor(this);

			// reset these in case a retry
			synchronized (_isFailureTerminalLock)
			{
				_isFailureTerminal = false;
			}

			// Network, folio presence and viewer compatibility are checked before the Wi-Fi lock
			// is taken and before anything is persisted, so these failures leave no row behind.
			if (!_networkUtils.isOnline())
			{
				throw new NetworkUnavailableException();
			}

			if (_getFolio() == null)
			{
				throw new IllegalStateException("setFolio was never called for FolioDownload");
			}

			if (!_getFolio().isCompatible())
			{
				throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
						"Attempting to downlaod a " + _getFolio() + " that is newer (V"
								+ _getFolio().getTargetViewerVersion() + ") than this viewer (V"
								+ MainApplication.VIEWER_VERSION + ") supports.");
			}

			acquireWifiLock();

			// Queues the row write before the first interruption check, so a download paused or
			// cancelled right away is still recorded.
			persist();
			checkForInterruption(false);

			// The server version is recorded as installed before any section is fetched.
			_getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

			// A folio that already has a volume id keeps it rather than switching to the currently
			// selected storage location.
			if (_getFolio().getVolumeId() == null)
			{
				_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
			}
			else
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
			}

			final long start = System.currentTimeMillis();

			// Only a download with both an empty queue and no active section seeds the queue with
			// every section; a restored download continues from its persisted collections.
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
			{
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}

			// Each pass may retry pre-download, start the next section and then block until a
			// section finishes; the loop ends once pre-download is done and both the queue and the
			// active set are empty.
			while (!_preDownloadComplete
					|| _getSectionQueue().size() > 0
					|| _getActiveSections().size() > 0)
			{
				preDownloadIfNecessary();
				// preload == 0 limits the probe of the first article's manifest to once per doWork
				// call, and only after pre-download has completed.
				if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && preload == 0) {
					// Check the first article's manifest once to learn whether the folio is instant viewable
					SignalingArrayList<Article> articles = _folio.getArticles();
					if (articles.size() > 0) {
						Article a = articles.get(0);
						if (a != null) {
							String serverId = a.getServerId();
							String serverVersion = String.valueOf(a.getCurrentServerVersion());
							if (serverId != null) {
								try {
									// An IOException is only logged, so the folio keeps its
									// previous instant-viewable flag.
									ContentProviderLocationReponse resp = _instantViewingUtils.downloadManifest(serverId, serverVersion, null);
									_folio.setInstantViewable(_key, resp.getInstantViewable());
								}
								catch (IOException e)
								{
									DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
								}
							}
						}
					}
					preload++;
				}

				if (_preDownloadComplete)
				{
					try
					{
						processQueue();
					}
					catch (PausedException pe)
					{
						// do nothing. This will happen if we are paused while waiting on a lock.
					}
				}

				// Waits only while pre-download is unfinished or a section is active; after a
				// pause inside pre-download the thread stays here until resume calls doMoreWork or
				// cancel notifies.
				synchronized (_workLock)
				{
					if (!_preDownloadComplete || !_getActiveSections().isEmpty())
					{
						_workLock.wait();
					}
				}

				checkForInterruption();
				// Rethrows a section failure recorded by _doneHandler, after pausing this
				// download, which ends the loop.
				checkForFailure();
			}

			// Instant-viewable folios have their article assets fetched in the background pass
			// before the download-complete call.
			if (_folio.isInstantViewable()) {
				backgroundDownloadFolio(_getFolio());
			}

			postDownload();

			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - start));

		}
		catch (Throwable t)
		{
			// May show the error's user-facing message as an alert, then the original throwable is
			// rethrown unchanged.
			handleDownloadException(t);

			throw t;
		}
		finally
		{
			// Runs on every exit path, including failures thrown from checkForFailure.
			releaseWifiLock();
		}
	}

	protected void backgroundDownloadFolio(Folio folio) throws Throwable
	{
		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());

		if (!folio.getArticles().isEmpty())
		{
			// First pass.
			Queue<Article> pending = new ArrayDeque<>();
			Queue<Article> failedQueue = new ArrayDeque<>();
			pending.addAll(folio.getArticles());

			// Set the starting point for background download progress.
			_instantDownloadUtils.initBackgroundDownload(this.getProgress().getBytesDownloaded(),
					this.getProgress().getTotalBytes());

			// Installed articles only add their size to the running byte count: two installed
			// articles of 100 and 250 bytes reset background progress to 350.
			Article article = pending.poll();

			long bytesDownloaded = 0;

			while (null != article)
			{
				checkForInterruption();

				if (article.isInstalled())
				{
					bytesDownloaded += article.getDownloadSize();
					_instantDownloadUtils.resetProgress(bytesDownloaded);

				}
				else
				{
					boolean result = backgroundDownloadArticle(folio, article);
					if (!result)
					{
						// A failed article is set aside for the retry pass rather than stopping
						// the first pass.
						failedQueue.add(article);
					}
					else
					{
						article.setInstalled(_key, true);
						article.persist();
					}
				}

				article = pending.poll();
			}

			// Retry article download for failed articles, with retry limit.
			int retries = failedQueue.size();
			// The retry budget equals the number of first-pass failures and is shared by all
			// retries: with 2 failed articles A and B, retrying A fails and requeues it (budget
			// 1), B succeeds (budget 0), then polling A again with no budget left fails the folio
			// with DOWNLOAD_ARTICLE_ASSETS_FAILED.
			article = failedQueue.poll();
			while (null != article)
			{
				checkForInterruption();
				if (0 < retries)
				{
					DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.",
							article.getServerId());
					// An article already installed by the time it is retried is skipped but still
					// uses up one retry.
					if (!article.isInstalled())
					{
						boolean success = backgroundDownloadArticle(folio, article);
						if (!success)
						{
							failedQueue.add(article);
						}
						else
						{
							article.setInstalled(_key, true);
							article.persist();
						}
					}
					retries--;
				}
				else
				{
					int numFailed = failedQueue.size() + 1;
					FolioDownloadException fde = new FolioDownloadException(
							ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
							"Articles failed to download.");
					throw fde;
				}
				article = failedQueue.poll();
			}
		}

		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
	}

	/**
	 * This method iterates through all the assets of an article and attempts to download
	 * those that it doesn't already have.
	 *
	 * @param folio   the folio containing the article
	 * @param article the article from which to download assets
	 * @return true if all assets were downloaded, false if they weren't
	 * @throws InterruptedException
	 */
	protected boolean backgroundDownloadArticle(Folio folio, Article article)
			throws InterruptedException
	{
		boolean success = false;
		// Checks the article's own folio, not the folio parameter; when it is not instant viewable
		// nothing is fetched and false is returned, which backgroundDownloadFolio counts as a
		// failure.
		if (!article.getFolio().isInstantViewable())
		{
			DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
		}
		else
		{
			DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.",
					article.getServerId());

			success = true;

			List<Tile> portraitTiles = null;
			List<Tile> landscapeTiles = null;
			File f = null;

			// A manifest already parsed supplies the tiles directly; otherwise Folio.xml under the
			// article root is read, after downloading it first if the file is missing.
			boolean manifestAlreadyLoaded = article.isArticleManifestLoaded();
			if (manifestAlreadyLoaded)
			{
				portraitTiles = article.getPortraitTiles();
				landscapeTiles = article.getLandscapeTiles();
			}
			else
			{
				try
				{
					File articleRoot = article.getRoot();

					// download manifest if needed
					f = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
					if (!f.exists())
					{
						String serverId = article.getServerId();
						String ver = String.valueOf(article.getCurrentServerVersion());
						_instantViewingUtils.downloadManifest(serverId, ver, f.getPath());
					}

					InputStream stream = _streamFactory.createFileInputStream(f);
					ArticleDescriptor manifest = _folioXmlReader.readArticleFolioXml(stream, articleRoot, folio.isRightBinding());

					portraitTiles = manifest.portraitTiles;
					landscapeTiles = manifest.landscapeTiles;
				}
				catch (FolioReaderException fre)
				{
					// A manifest that fails to parse is deleted so the next attempt downloads it
					// again.
					if (null != f)
					{
						f.delete();
					}
					return false;
				}
				catch (IOException ioe)
				{
					// An I/O failure is reported as a missing-data article error carrying the
					// exception message, and the article counts as failed.
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					payload.message =ioe.getMessage() ;
					_loggingService
							.createLogBuilder()
							.setIssueId(folio.getId())
							.setClientEvent(
									LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
							.setExternalErrorCode(payload.httpStatusCode)
							.setClientEventErrorType(
									LoggingService.ClientEventErrorType.MISSING_DATA)
							.setArticleId(article.getId())
							.setClientEventUnderlyingReason(
									LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
							.setPayload(payload).send();

					return false;
				}
			}

			// Thumbnail
			if (success && null != article.getTocThumbnail())
			{
				// A negative result marks a failure; any other value is a byte count added to
				// background progress.
				long result = _instantViewingUtils.backgroundDownloadAsset(folio,
						article.getTocThumbnail().getPath());
				if (result < 0)
				{
					success = false;
				}
				else
				{
					_instantDownloadUtils.incBytesDownloaded(result);
				}
			}

			// Tiles
			if (null != portraitTiles)
			{
				for (Tile tile : portraitTiles)
				{
					checkForInterruption();
					// The tile download sits before && so every tile is still attempted after a
					// failure; success only records whether any tile failed.
					success = backgroundDownloadTile(folio, tile) && success;
					updateBackgroundDownloadProgress();
				}
			}

			if (null != landscapeTiles)
			{
				for (Tile tile : landscapeTiles)
				{
					checkForInterruption();
					success = backgroundDownloadTile(folio, tile) && success;
					updateBackgroundDownloadProgress();
				}
			}

			DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.",
					article.getServerId());
		}

		return success;
	}

	/**
	 * This method iterates through all the assets of a tile and attempts to download
	 * those that it doesn't already have.
	 *
	 * @param folio the folio containing the tile
	 * @param tile  the tile from which to download assets
	 * @return true if all assets were downloaded, false if they weren't
	 * @throws InterruptedException
	 */
	private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException
	{
		// Browse thumbnail, content and scrubber thumbnail are each fetched only when both the
		// asset and its uri are set; one failure marks the tile failed, but the remaining assets
		// are still tried.
		boolean success = true;

		// browse
		if (null != tile.browseThumbnail && null != tile.browseThumbnail.uri)
		{
			long result = _instantViewingUtils.backgroundDownloadAsset(folio,
					tile.browseThumbnail.uri.getPath());
			if (result < 0)
			{
				success = false;
			}
			else
			{
				_instantDownloadUtils.incBytesDownloaded(result);
			}
		}

		// content
		if (null != tile.content && null != tile.content.uri)
		{
			long result = _instantViewingUtils.backgroundDownloadAsset(folio,
					tile.content.uri.getPath());
			if (result < 0)
			{
				success = false;
			}
			else
			{
				_instantDownloadUtils.incBytesDownloaded(result);
			}
		}

		// scrubber
		if (null != tile.scrubberThumbnail && null != tile.scrubberThumbnail.uri)
		{
			long result = _instantViewingUtils.backgroundDownloadAsset(folio,
					tile.scrubberThumbnail.uri.getPath());
			if (result < 0)
			{
				success = false;
			}
			else
			{
				_instantDownloadUtils.incBytesDownloaded(result);
			}
		}

		// overlays
		if (!tile.overlays.isEmpty())
		{
			// Interruption is checked before each overlay, so a pause or cancel takes effect
			// partway through a tile.
			for (Overlay overlay : tile.overlays)
			{
				checkForInterruption();

				if (!_instantDownloadUtils.handleOverlays(folio, overlay))
				{
					success = false;
				}

				updateBackgroundDownloadProgress();
			}
		}

		return success;
	}

	private void updateBackgroundDownloadProgress()
	{
		// Only update if every 30000 bytes
		long bytesDownloaded = _instantDownloadUtils.getBytesDownloaded();
		// Bytes are grouped into 30000-byte blocks and progress is published only when the block
		// index grows: going from 59999 to 60000 bytes moves from block 1 to block 2 and sends one
		// update, while 30001 to 59999 sends none.
		long currentBlock = bytesDownloaded / 30000L;
		if (currentBlock > _instantDownloadUtils.getPreviousBlock())
		{
			_instantDownloadUtils.setPreviousBlock(currentBlock);

			FolioDownloadProgress current = getProgress();
			long totalBytes = current.getTotalBytes();
			DpsLog.d(DpsLogCategory.INSTANTVIEWING,
					"** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",
					bytesDownloaded, totalBytes);
			// Downloaded, extracted and validated counts all get the same value; requested bytes
			// are passed as null and stay unchanged.
			current = current.cloneForUpdate(totalBytes, null, bytesDownloaded, bytesDownloaded,
					bytesDownloaded, FolioDownloadProgress.State.DOWNLOADING);

			// send a signal to the view to drive message pump.
			if (OperationState.ACTIVE.equals(getState()))
			{
				// Only an active operation publishes progress, so updates that come after a pause
				// or cancel are dropped.
				updateProgress(current);
			}
		}
	}

	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException
	{
		// Skipped once pre-download has finished; a pause inside it leaves _preDownloadComplete
		// false, so a later loop pass tries again.
		if (!_preDownloadComplete)
		{
			try
			{
				preDownload();
			}
			catch (PausedException pe)
			{
				// do nothing. This will happen if we are paused while waiting on a lock.
			}
		}
	}

	/**
	 * Pop error codes that meet certain requirements up to the user in the form of a native alert.
	 */
	private void handleDownloadException(Throwable t)
	{
		// Only a ViewerException with a user-facing message produces an alert, and only when the
		// current activity is a LibraryActivity that does not disable native alerts.
		if (t instanceof ViewerException)
		{
			final ViewerException ve = (ViewerException) t;
			if (ve.getUserFacingErrorMessage() != null)
			{
				try
				{
					Activity activity = MainApplication.getCurrentActivity();
					if (activity instanceof LibraryActivity && !((LibraryActivity) activity).shouldDisableNativeAlert())
					{
						// The dialog is built and shown on the UI thread; any exception there is
						// swallowed, so a failed alert never replaces the download error that
						// doWork rethrows.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String userFacingErrorMessage = ve.getUserFacingErrorMessage();
								try
								{
									AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
									if (builder != null)
									{
										builder.setMessage(userFacingErrorMessage);
										builder.setNegativeButton(R.string.ok, null);
										AlertDialog alert = builder.create();

										// Make sure the current activity is still the library activity
										Activity activity = MainApplication.getCurrentActivity();
										if (activity instanceof LibraryActivity)
										{
											alert.show();
										}
									}
								}
								catch (Throwable e)
								{
									// No-op - if we threw showing this, we need to gracefully recover.
								}
							}
						});
					}
				}
				catch (Throwable tt)
				{
					// No-op - if we threw showing this, we need to gracefully recover.
				}
			}
		}
	}

	/////////////////////////////////////////////
	///////////  Operation Controls /////////////
	/////////////////////////////////////////////

	@Override
	public boolean cancel()
	{
		boolean changed = false;

		// cancel parent stuff first
		if (super.cancel())
		{
			// Active section operations are cancelled only if this operation's own state changed;
			// the worker is then woken so doWork can leave its wait and finish.
			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.cancel();
				}
			}

			changed = true;

			synchronized (_workLock)
			{
				// if we're waiting on stuff, cancel and notify so we can cancel and clean up.
				_workLock.notifyAll();
			}
		}

		return changed;
	}

	@Override
	public boolean suspend()
	{
		boolean changed = false;

		if (super.suspend())
		{
			// Suspends the running section operations; unlike cancel, it does not wake the worker
			// thread.
			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.suspend();
				}
			}

			changed = true;
		}

		return changed;
	}

	@Override
	public boolean pause()
	{
		boolean changed = false;

		// if we have not failed, we are just pausing by user triggered event
		// otherwise the failure (eg. distribution or unzip) is the natural consequence
		if (this._executionException == null)
		{
			trackPaused();
		}

		// checkForFailure also calls pause after a section failure, which is why trackPaused above
		// is skipped when _executionException is set.
		if (super.pause())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

			for (Section section : _getActiveSections())
			{
				Operation currentOperation = section.getCurrentStateChangingOperation();
				if (currentOperation != null)
				{
					currentOperation.pause();
				}
			}

			changed = true;
			persistIfStarted();
		}

		return changed;
	}

	@Override
	public boolean resume()
	{
		boolean changed = false;

		// if we are attempting a resume make sure we reset the state of the operation so we attempt it again.
		this._preDownloadComplete = false;
		// Both values are cleared before super.resume so the resumed loop repeats pre-download and
		// checkForFailure does not rethrow the old failure.
		this._executionException = null;

		if (super.resume())
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

			// State stays QUOTA_PENDING until preDownload moves it to METADATA and then
			// preDownloadExtra moves it to DOWNLOADING.
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
			changed = true;
			persistIfStarted();

			doMoreWork(); // we probably paused while waiting on a lock.
		}

		return changed;
	}

	/////////////////////////////////////////////
	///////////  Section Management  ////////////
	/////////////////////////////////////////////

	public boolean addSection(Section section)
	{
		boolean sectionQueued = false;

		// Queues only a section of this folio that the subclass wants, and adds its size to the
		// requested bytes: 5000 requested plus a 1200-byte section gives 6200.
		if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section))
		{
			// Holding the queue's lock keeps the add and the requested-bytes update together
			// relative to processQueue's synchronized poll.
			synchronized (_getSectionQueue())
			{
				sectionQueued = _getSectionQueue().add(section);
				updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
				persistIfStarted();
			}
		}

		return sectionQueued;
	}

	/////////////////////////////////////////////
	///////////  Persistable Methods  ///////////
	/////////////////////////////////////////////

	@SuppressWarnings("unchecked") // yes, it's ugly but it's necessary
	public void persist() throws SQLException
	{
		// Does nothing once unpersisted; otherwise serialization and the database write both
		// happen later on the executor, so callers return before the row is written.
		if (!this._unpersisted.get())
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
					// Index 0 is the queue and index 1 the active set, the same order in which
					// loadSerializedPersistenceData reads them back.
					ArrayList<Collection<Section>> coll = new ArrayList<Collection<Section>>(2);
					coll.add(0, _getSectionQueue());
					coll.add(1, _getActiveSections());

					try
					{
						_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(coll);
					}
					catch (IOException e)
					{
						// On a serialization failure the row is still written, carrying the
						// previously serialized data.
						DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
					}

					synchronized (_persistenceLock)
					{
						try
						{
							// Checked again under the lock because unpersist may have run after
							// this write was scheduled; without it a deleted row could be created
							// again.
							if (!_unpersisted.get())
							{
								getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
							}
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
						}
					}
				}
			});
		}
	}

	@SuppressWarnings("unchecked") // yes, it's ugly but it's necessary
	public void unpersist() throws SQLException
	{
		// getAndSet schedules the delete at most once and immediately stops later and pending
		// persists from writing.
		if (!this._unpersisted.getAndSet(true))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_persistenceLock)
					{
						try
						{
							getInternalDao().delete((T) BaseFolioDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
						}
					}
				}
			});
		}
	}

	/////////////////////////////////////////////
	///////////     Internal Stuff    ///////////
	/////////////////////////////////////////////

	public Folio getFolio()
	{
		return _getFolio();
	}

	protected Folio _getFolio()
	{
		// Synchronizing on the flag makes concurrent first calls wait for a single reload of the
		// full folio row; if the query fails, the flag stays set and the id-only object is kept.
		synchronized (_haveLoadedFolio)
		{
			if (!_haveLoadedFolio.getAndSet(true))
			{
				try
				{
					setFolio(Folio.getDao().queryForId(this._folio.getLocalStorageId()));
				}
				catch (SQLException sqle)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", this._folio.getLocalStorageId());
				}
			}
		}

		return this._folio;
	}

	@Override
	protected void cleanUp()
	{
		try
		{
			persist(); // we need to persist the error status
		}
		catch (SQLException e1)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e1, "Failed to persist BaseFolioDownload during cleanup");
		}

		_getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean force) throws OperationException
	{
		super.triggerCompletion(force);

		if (getState() == OperationState.CANCELLED)
		{
			trackCancel();
		}

		// The row is removed when forced, when the download did not fail, or when the failure is
		// terminal; a non-terminal failure keeps the row so the download's state is still stored.
		if (force || !(getState() == OperationState.FAILED) || this.isFailureTerminal())
		{
			try
			{
				unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	//////////////////////////////////////////////////
	/////////////  Protected Abstracts ///////////////
	//////////////////////////////////////////////////

	protected abstract boolean shouldDownloadSection(Section section);

	/**
	 * Must start the section's download operation; processQueue calls it with the section already
	 * in the active set.
	 */
	protected abstract void downloadSection(Section section);

	/**
	 * Called from _doneHandler after the active set and queue are updated and before the worker is
	 * woken.
	 */
	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

	/**
	 * DAO for the concrete type T, used on the executor by persist and unpersist.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;

	protected abstract void trackComplete();

	protected abstract void trackPaused();

	protected abstract void trackPausedByAnotherDownload();

	protected abstract void trackCancel();

	protected abstract void trackStartResume();

	/**
	 * Used for pre-download failures from the manifest, metadata and unwrapped future errors.
	 */
	protected abstract void trackFailure(Throwable t);

	/**
	 * Used by checkForFailure for section failures that pause the download before being rethrown.
	 */
	protected abstract void trackRecoverableError(Throwable t);

	//////////////////////////////////////////////////
	//////////////  Private  Methods  ////////////////
	//////////////////////////////////////////////////

	protected PriorityBlockingQueue<Section> _getSectionQueue()
	{
		// Every access restores persisted sections first, so callers always see the restored
		// queue.
		loadSerializedPersistenceData();
		return _sectionQueue;
	}

	protected Collection<Section> _getActiveSections()
	{
		loadSerializedPersistenceData();
		return _activeSections;
	}

	@SuppressWarnings({"unchecked", "resource"})
	private void loadSerializedPersistenceData()
	{
		synchronized (_haveLoadedQueues)
		{
			// Runs only on the first access; later calls return at once, even if that first read
			// failed.
			if (!this._haveLoadedQueues.getAndSet(true))
			{
				try
				{
					if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
					{
						// The Base64 text decodes to a Java object stream holding the two
						// collections in write order.
						byte[] decodedBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);

						ObjectInputStream objectInputStream = new ObjectInputStream(
								new ByteArrayInputStream(decodedBytes));

						// Lets readPersistedObjectCollection resolve each stored section by id
						// through Section's DAO.
						Queryable<Section> sectionQueryable = new Queryable<Section>()
						{
							@Override
							public Section queryForId(String sectionId) throws SQLException
							{
								return Section.getDao().queryForId(sectionId);
							}

						};

						_persistenceUtils.readPersistedObjectCollection(objectInputStream, _sectionQueue, sectionQueryable);
						_persistenceUtils.readPersistedObjectCollection(objectInputStream, _activeSections, sectionQueryable);

						objectInputStream.close();
					}
				}
				catch (IOException e)
				{
					// An IOException is logged as an error and an SQLException as a warning; in
					// both cases the collections keep whatever was read before the failure.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}

	private void acquireWifiLock()
	{
		Context context = MainApplication.getAppContext();

		if (null != context)
		{
			// acquire wifi lock
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (null != wifiManager)
			{
				// A new full-mode Wi-Fi lock tagged with the download category name is created
				// each call and acquired only if it is not already held.
				_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
						DpsLogCategory.DOWNLOAD.name());
				if (!_wifiLock.isHeld())
				{
					_wifiLock.acquire();
				}
			}
		}
	}

	private void releaseWifiLock()
	{
		// release wifi lock
		if (null != _wifiLock && _wifiLock.isHeld())
		{
			_wifiLock.release();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException
	{
		checkForInterruption(true);

		// Allowance, entitlement and quota are built as futures; the quota check needs the
		// entitlement's folio descriptor, so it is started only after that descriptor is applied.
		FutureTask<Boolean> authTask = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return _distributionService.verifyDownloadAllowed();
			}
		});

		FutureTask<EntitlementVerificationResponse> entitlementTask = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>()
		{
			public EntitlementVerificationResponse call() throws Exception
			{
				return _distributionService.verifyEntitlement(_getFolio());
			}
		});

		// Returns the failure rather than throwing it, so quotaTask.get yields the exception
		// directly and preDownload throws it without unwrapping an ExecutionException.
		FutureTask<FolioDownloadException> quotaTask = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>()
		{
			public FolioDownloadException call() throws Exception
			{
				// Folios below the minimum parseable format version are rejected before any disk
				// check.
				if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0){
					return new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
							"Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
				}
				else {
					StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
					if (null != location && location.canWrite()) {
						// stat covers the folio root's parent and stat2 the temp file's parent,
						// which may be on another volume.
						StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
						StatFs stat2 = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());

						long blockSize;
						long availableBlocks;
						long blockSize2;
						long availableBlocks2;

						// The long getters exist only from JELLY_BEAN_MR2; older platforms use the
						// int getters.
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							availableBlocks = stat.getAvailableBlocks();
							blockSize = stat.getBlockSize();
							availableBlocks2 = stat2.getAvailableBlocks();
							blockSize2 = stat2.getBlockSize();
						} else {
							availableBlocks = stat.getAvailableBlocksLong();
							blockSize = stat.getBlockSizeLong();
							availableBlocks2 = stat2.getAvailableBlocksLong();
							blockSize2 = stat2.getBlockSizeLong();
						}

						// Equal free-block counts are taken to mean one filesystem, which must
						// then hold the download and its uncompressed size together: 1000 free
						// blocks of 4096 bytes give 4096000, enough for a 3000000-byte download
						// plus 1000000 uncompressed.
						if (availableBlocks == availableBlocks2) { // Same filesystem
							long available = availableBlocks * blockSize;
							long required = _getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize();

							if (available < required) {
								return new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
										"There is not enough space to download " + _getFolio());
							}
						} else { // Different filesystems
							// On separate filesystems the temp side must hold the download and the
							// root side the uncompressed content, each checked on its own.
							long availableSd = availableBlocks2 * blockSize2;
							long requiredSd = _getFolio().getDownloadSize();
							long availableLocal = availableBlocks * blockSize;
							long requiredLocal = _getFolio().calculateUncompressedSize();

							if (availableSd < requiredSd || availableLocal < requiredLocal) {
								return new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
										"There is not enough space to download " + _getFolio());
							}
						}
					}
					else
					{
						// An unknown or unwritable storage location fails with
						// SD_FILESYSTEM_ERROR.
						return new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
								"External storage is not present! Cannot download content.");
					}
					return null;
				}
			}
		});

		final FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
		final FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

		// Entitlement, allowance, manifest and metadata run in parallel; their results are then
		// awaited in a fixed order, with an interruption check after each wait.
		_executor.execute(entitlementTask);
		_executor.execute(authTask);
		_executor.execute(manifestTask);
		_executor.execute(metadataTask);

		try
		{
			if (!authTask.get())
			{
				throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
			}
			checkForInterruption(true);

			_er = entitlementTask.get();
			checkForInterruption(true);

			if (_er == null)
			{
				throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
			}

			// The entitlement's descriptor is applied first so the quota check sees current
			// download and uncompressed sizes.
			_getFolio().updateWith(_key, _er.folioDescriptor); // grab folio descriptor so we have asset info

			_executor.execute(quotaTask);
			checkForInterruption(true);

			FolioDownloadException e = quotaTask.get();

			if (e != null)
			{
				throw e;
			}

			checkForInterruption(true);

			// Initialize progres bar
			long downloadSize = 0;

			for (Section section : _getSectionQueue())
			{
				downloadSize += section.getDownloadSize();
			}

			// Total bytes come from the folio; requested bytes come from the queued sections only
			// when none were requested yet (sections of 400 and 600 give 1000), otherwise null
			// keeps the current value.
			updateProgress(getProgress().cloneForUpdate(
					_getFolio().getDownloadSize(),
					getProgress().getTotalRequestedBytes() <= 0 ? downloadSize
							: null, null, null, null,
					FolioDownloadProgress.State.METADATA));

			trackStartResume();

			FolioDescriptor manifest = manifestTask.get();
			checkForInterruption(true);

			// A null result counts as a failure and is tracked before it is thrown.
			if (manifest == null)
			{
				ManifestRetrievalFailedException e0 = new ManifestRetrievalFailedException(
						ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(e0);
				throw e0;
			}

			_getFolio().updateWith(_key, manifest);
			checkForInterruption(true);
			FolioDescriptor metadata = metadataTask.get();
			checkForInterruption(true);

			if (metadata == null)
			{
				MetadataRetrievalFailedException e1 = new MetadataRetrievalFailedException(
						ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(e1);
				throw e1;
			}

			_getFolio().updateWith(_key, metadata); // grab folio metadata so we have asset info

		}
		catch (ExecutionException ee)
		{
			// Only three causes are unwrapped and rethrown; any other cause is only logged, and
			// execution falls through to persisting the folio and preDownloadExtra.
			Throwable t = ee.getCause();

			if (t instanceof IllegalArgumentException)
			{
				trackFailure(t);
				throw (IllegalArgumentException) t;
			}
			else if (t instanceof ManifestRetrievalFailedException)
			{
				trackFailure(t);
				throw (ManifestRetrievalFailedException) t;
			}
			else if (t instanceof MetadataRetrievalFailedException)
			{
				trackFailure(t);
				throw (MetadataRetrievalFailedException) t;
			}
			else
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, ee, "Caught unexpected pre-download exception");
			}
		}

		checkForInterruption(true);

		// The folio row is saved on the executor, so pre-download does not wait for the write.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// now persist folio
				try
				{
					_getFolio().persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
				}
			}

		});

		preDownloadExtra();
	}

	/**
	 * An override must still set _preDownloadComplete, since doWork only moves on to sections once
	 * it is true.
	 */
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;
	}

	private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
	{
		// The future is returned unstarted; preDownload runs it on the executor.
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
		{
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveManifest(_folio);
			}
		});
	}

	private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
	{
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>()
		{
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveMetadata(_folio);
			}
		});
	}

	protected void postDownload() throws FolioDownloadException
	{
		updateProgressState(FolioDownloadProgress.State.NONCE);

		// Reports completion with the nonce from _er; if the service refuses it, the exception is
		// thrown and the folio is not marked installed.
		if (!this._distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
		{
			throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
		}
		else
		{
			updateProgressState(FolioDownloadProgress.State.COMPLETED);
			trackComplete();

			_getFolio().setInstalled(_key, true);
			_getFolio().setViewable(_key, true); // should already be true, but just to be safe...
		}
	}

	private void processQueue() throws InterruptedException
	{
		checkForInterruption(true);

		synchronized (this)
		{
			// Re-attaches to the active section first: with no operation it is started through
			// downloadSection, a stopped operation is watched and resumed, and a running one has
			// the handlers added again.
			if (!_getActiveSections().isEmpty()) // if we have section to this ourselves
			{
				for (Section section : _getActiveSections())
				{
					final Operation currentOperation = section.getCurrentStateChangingOperation();

					if (currentOperation == null)
					{
						downloadSection(section);
					}
					else if (!currentOperation.isActive())
					{
						watchOperation(section);
						currentOperation.resume();
					}
					else
					{
						watchOperation(section); // we reset this just in case it was paused and resumed on its own.
					}
				}
			}

			// Fills the single active slot, dropping queued sections the subclass no longer wants;
			// an empty queue returns early, which also skips the persist below.
			while (_getActiveSections().size() < 1)
			{
				final Section section;

				synchronized (_getSectionQueue())
				{
					section = _getSectionQueue().poll();
				}

				if (section == null)
				{
					// if we have no section and nothing active we're done for now
					return;
				}
				else if (!shouldDownloadSection(section)) // TODO this might be better in the add method...
				{
					// if it's not a section we should download, skip to the next iteration.
					continue;
				}

				_getActiveSections().add(section);

				final Operation currentOperation = section.getCurrentStateChangingOperation();

				if (currentOperation != null) // kind of weird that we'd already have an operation running, but better to be safe.
				{
					watchOperation(section);
					currentOperation.resume();
				}
				else
				{
					downloadSection(section);
				}
			}
		}

		try
		{
			// Reached only after a section has taken the active slot, so the new queue and active
			// set are stored.
			persist();
		}
		catch (SQLException sqle)
		{
			DpsLog.e(DpsLogCategory.DATABASE, sqle, "There was a problem persisting the queue changes for foliodownload [%s]", this);
		}
	}

	protected void watchOperation(Section section)
	{
		final Operation currentOperation = section.getCurrentStateChangingOperation();

		// Only BaseSectionDownload operations are watched; any other operation type gets no
		// progress or completion handling.
		if (currentOperation instanceof BaseSectionDownload)
		{
			final BaseSectionDownload download = (BaseSectionDownload) currentOperation;
			download.getProgressSignal().add(_progressHandler);
			download.getWorkDoneSignal().add(_doneHandler);
		}
	}

	private void doMoreWork()
	{
		synchronized (_workLock)
		{
			// notify wakes a single waiter, the doWork thread; cancel uses notifyAll instead.
			_workLock.notify();
		}
	}

	private void updateDownloadProgress(DownloadProgress downloadProgress)
	{

		// Copies the absolute counters from the given progress while passing null for requested
		// bytes and state, which keeps them unchanged.
		synchronized (_progressLock)
		{
			FolioDownloadProgress currentProgress = getProgress();
			currentProgress = currentProgress.cloneForUpdate(
					downloadProgress.getTotalBytes(),
					null,
					downloadProgress.getBytesDownloaded(),
					downloadProgress.getBytesExtracted(),
					downloadProgress.getBytesValidated(), null);

			// do this last so progresses are consistent
			updateProgress(currentProgress);
		}
	}

	protected void updateProgressState(FolioDownloadProgress.State state)
	{
		synchronized (this._progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
		}
	}

	protected void updateRequestedBytesProgress(long requestedBytes)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
		}
	}

	private void checkForFailure() throws Throwable
	{
		// A FAILED state while this loop is still running is treated as an illegal state.
		if (getState() == OperationState.FAILED)
		{
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
		}

		synchronized (_exceptionLock)
		{
			if (_executionException != null) // we got a failure and haven't pause self yet.
			{
				// pause self
				pause();
				// The failure is tracked and rethrown on the doWork thread after the download has
				// been paused.
				trackRecoverableError(_executionException);

				throw _executionException;
			}
		}
	}

	private void resetProgress()
	{
		// Starting bytes are the in-flight section progress plus the full size of installed
		// sections: an active section at 300 bytes plus installed sections of 1000 and 2000 gives
		// 3300.
		FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

		long sectionBytesDownloaded = 0;

		// Set bytes downloaded to be sum of bytes downloaded for sections currently downloading
		// and for already completed sections
		for (Section section : _getActiveSections())
		{
			section.associateFolio(_getFolio());
			if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				BaseSectionDownload op = (BaseSectionDownload) section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress sectionProgress = op.getProgress();
				sectionBytesDownloaded += sectionProgress.getBytesDownloaded();
				// Stored as the baseline so the first delta from this operation does not count
				// these bytes again.
				_operationProgress.put(op, sectionProgress);
			}
		}

		for (Section section : _getFolio().getSections().values())
		{
			// Only count existing assets for requests
			if (section.isInstalled())
			{
				sectionBytesDownloaded += section.getDownloadSize();
			}
		}

		progress.setBytesDownloaded(sectionBytesDownloaded);
		setProgress(progress);
	}

	protected void persistIfStarted()
	{
		// only persist if we've started the operation. Otherwise all this info is pointless.
		if (_started.get())
		{
			try
			{
				persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	//////////////////////////////////////////////////
	////////////  Private Attributes  ////////////////
	//////////////////////////////////////////////////

	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		// Synchronized on the handler so concurrent section updates never compute deltas from the
		// same baseline.
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> context)
		{
			// Add up delta of change - could be death by a thousand cuts
			// for each download progress update add delta to current value;

			BaseSectionDownload.Progress previousProgress = _operationProgress.get(context);
			long previousDownloadBytes = previousProgress == null ? 0 : previousProgress.getBytesDownloaded();
			long previousExtractBytes = previousProgress == null ? 0 : previousProgress.getBytesExtracted();
			long previousValidateBytes = previousProgress == null ? 0 : previousProgress.getBytesValidated();

			// Deltas against the stored baseline are added to the folio totals: a section going
			// from 400 to 700 downloaded bytes adds 300.
			long deltaDownloadBytes = context.getProgress().getBytesDownloaded() - previousDownloadBytes;
			long deltaExtractBytes = context.getProgress().getBytesExtracted() - previousExtractBytes;
			long deltaValidateBytes = context.getProgress().getBytesValidated() - previousValidateBytes;

			FolioDownloadProgress newProgress = getProgress().cloneForUpdate(
					null,
					null,
					getProgress().getBytesDownloaded() + deltaDownloadBytes,
					getProgress().getBytesExtracted() + deltaExtractBytes,
					getProgress().getBytesValidated() + deltaValidateBytes,
					null);
			// A clone is stored so the baseline stays fixed even if the section's progress object
			// changes later.
			_operationProgress.put(context, context.getProgress().clone());

			// send a signal to the view to drive message pump.
			if (OperationState.ACTIVE.equals(getState()))
			{
				// Folio progress only changes while this download is ACTIVE.
				updateDownloadProgress(newProgress);
			}
		}
	};

	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> context)
		{
			// Only a section error overwrites the stored failure; a clean finish keeps any earlier
			// one.
			synchronized (_exceptionLock)
			{
				if (context.getThrowable() != null)
				{
					_executionException = context.getThrowable();
				}
			}

			// Both handlers are detached, so a resumed section operation gets them again only
			// through watchOperation.
			context.getWorkDoneSignal().remove(_doneHandler);
			context.getProgressSignal().remove(_progressHandler);

			// If the download is interrupted due to network failure, intentional pause, etc.
			// do not remove section from queue or reset progress.
			if (context.isFailureTerminal() || _executionException == null)
			{
				// A clean finish or terminal failure frees the active slot and its baseline; with
				// a stored failure the owning section is also put back in the queue.
				_getActiveSections().remove(((BaseSectionDownload) context).getSection());
				_operationProgress.remove(context);
				if (_executionException != null)
				{
					// if we had a failure add to queue
					_getSectionQueue().add((Section) context.getOwner());
				}
			}

			// Runs after the collections are updated and before the worker wakes, so the next
			// processQueue pass sees the subclass's changes.
			onSectionDownloadDone(context);

			// we may have more to process
			doMoreWork();
		}
	};

	public String getFolioName()
	{
		return _getFolio().getMagazineTitle() + ": "
				+ _getFolio().getProductId() + ": " + _getFolio().getIssueId();
	}

}
