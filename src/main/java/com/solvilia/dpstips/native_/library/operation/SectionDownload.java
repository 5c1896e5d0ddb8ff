package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.OtherFolioPart;
import com.solvilia.dpstips.native_.model.vo.DownloadPriority;
import com.solvilia.dpstips.native_.persistence.ModelObjectCache;
import com.solvilia.dpstips.native_.persistence.Persistable;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Subclass for {@link BaseSectionDownload}. Use this to download a section that is not yet
 * installed.
 */
@DatabaseTable
public class SectionDownload
		extends BaseSectionDownload<SectionDownload>
		implements Persistable, PostConstruct {

	/**
	 * Created on the first getDao() call and then shared by every SectionDownload instance.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	/**
	 * True while a high priority part is still pending, so that {@link #_highPriorityDoneSignal}
	 * is dispatched once all high priority parts are done.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;
	/**
	 * Null until postConstruct() runs, because it is created only at the end of that method.
	 */
	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;

	/**
	 * Returns handle to the object used to perform database actions on orm-lite objects of type
	 * {@link SectionDownload}.
	 * @return
	 * @throws SQLException - if the data store is unavailable for any reason.
	 */
	public static Dao<SectionDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}

	/**
	 * This should only ever be created via OrmLite.
	 */
	SectionDownload() {
		super();
	}

	/**
	 * Raises the priority of the provided {@link Article}. This only applies if the parent
	 * {@link Section}'s corresponding {@link Folio} is viewable, the article is not already
	 * at the head of the download queue, and the article is not already installed.
	 * @param article - The article whose priority is to be raised.
	 * @return false if the folio is not viewable, true otherwise.
	 */
	boolean reprioritizeArticle(Article article) {
		boolean success = true;
		// A non-viewable folio returns false and leaves the queue and the active downloads
		// unchanged.
		if (_getSection().getFolio().isViewable())
		{
			// An article that is already installed, or already at the head of the queue, leaves
			// everything unchanged and still returns true.
			if (!article.isInstalled() && _downloadQueue.peek() != article) {
				// Purpose of this boolean is to track if our provided article is currently being
				// downloaded. If it is, it is kept active instead of being suspended.
				boolean prioratizedArticleCurrentlyDownloading = false;
				_prioratizedArticle = article;
				synchronized (_activeDownloads) {
					// Iterate through the current active downloads and suspend any that are not
					// the prioratizedArticle. If the prioratizedArticle _is_ one of the active
					// downloads, set prioratizedArticleCurrentlyDownloading to true.
					for (FolioPart part : _activeDownloads) {
						// Every active part other than the running prioritized article is
						// suspended. The active set is then emptied, so only that article can come
						// back into it.
						Operation operation = part.getCurrentStateChangingOperation();
						if (part.equals(article) && operation != null && !operation.isCancelled() && !operation.isSuspended()) {
							prioratizedArticleCurrentlyDownloading = true;
							continue;
						}
						if (operation != null) {
							operation.suspend();
						}
					}
					_activeDownloads.clear();
					if (prioratizedArticleCurrentlyDownloading) {
						// Keeps the prioritized article's running download going instead of
						// restarting it.
						Operation op = article.getCurrentStateChangingOperation();
						if (!op.isActive()) {
							// This should be redundent, but just in case.
							op.resume();
						}
						_activeDownloads.add(article);
					}
				}
				synchronized (_downloadQueue) {
					// Pause the SectionDownload operation.
					this.setState(OperationState.PAUSED);
					// Clear the download queue and re-populate it with all parts that are not
					// yet installed.
					_downloadQueue.clear();
					// The queue is rebuilt from every uninstalled part, including the ones just
					// suspended, so those parts are downloaded again later.
					for (FolioPart part : getSection().getPartsMap().values()) {
						if (!part.isInstalled()) {
							_downloadQueue.add(part);
						}
					}
				}
				// Since we currently pause all active downloads (for any prioratization), handling
				// of the reprioratization is easy if the limit is set to 1.
				BaseSectionDownload.NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
				// Simply resume the operation, and the FolioParts corresponding to our active downloads
				// will be added to _activeDownloads, which will trigger the active download.
				resume();
			}
		}
		else
		{
			success = false;
		}
		return success;
	}

	/**
	 * Handles the postConstruction of the object.
	 */
	@Override
	public void postConstruct() {
		// Only an object with an id goes into the DAO's object cache. A cache failure is logged,
		// and construction still continues.
		if (getId() != null) {
			try {
				ModelObjectCache modelObjectCache = (ModelObjectCache) SectionDownload.getDao().getObjectCache();
				modelObjectCache.silentPut(SectionDownload.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}
		super.postConstruct();
		// Created after super.postConstruct(), so anything that super call triggers sees a null
		// signal.
		this._highPriorityDoneSignal = _signalFactory.createSignal();
	}

	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
		return _highPriorityDoneSignal;
	}

	/**
	 * Returns the handle to the object used to persist {@link SectionDownload} objects to the
	 * database. Used by the parent {@link com.solvilia.dpstips.native_.persistence.Persistable}
	 * object.
	 * @return
	 * @throws java.sql.SQLException
	 */
	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void notifyOthersPartDone() {
		// Dispatches at most once per preDownloadSection(). The flag is cleared first, and
		// dispatch happens only once no high priority part is active or at the head of the queue.
		if (_shouldNotifyHighPriorityDone && !this.hasHighPriorityPart()) {
			_shouldNotifyHighPriorityDone = false;
			_highPriorityDoneSignal.dispatch(null);
		}
	}

	/**
	 * This method implements the contractual obligation {@link BaseSectionDownload} has with
	 * {@link SectionDownload}s to set (persist) the installed version equal to the server version
	 * before the download actually takes place.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			persist();
			// persist() runs first. If it throws, the installed version is not set and the queue
			// is not rebuilt.
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
			// The locks are nested with active downloads outside and the queue inside. Nesting
			// them the other way round elsewhere could deadlock.
			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					_downloadQueue.clear();
					for (FolioPart part : getSection().getPartsMap().values()){
						if(!part.isInstalled()){
							_downloadQueue.add(part);
						}
					}
					// Set only if a high priority part is active or queued at the start. Otherwise
					// notifyOthersPartDone() never dispatches.
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private boolean hasHighPriorityPart() {
		synchronized (_activeDownloads) {
			for (FolioPart part : _activeDownloads) {
				if (isHighPriorityPart(part)) {
					return true;
				}
			}
		}
		// Only the head of the queue is checked, not every queued part.
		FolioPart part = _getDownloadQueue().peek();
		return part != null && isHighPriorityPart(part);
	}

	/**
	 * High priority means any one of these: priority HIGH, any OtherFolioPart, or the article at
	 * index 0.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part) {
		return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
				part instanceof OtherFolioPart ||
				part instanceof Article && ((Article)part).getIndex() == 0;

	}

}
