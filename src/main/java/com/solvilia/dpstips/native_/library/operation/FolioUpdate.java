package com.solvilia.dpstips.native_.library.operation;

import android.util.Base64;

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
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brings an installed folio up to the version the server holds. Sections that are installed are
 * updated in place ({@link SectionUpdate}: changed parts are replaced by new ones and the old ones
 * set aside); sections never installed are downloaded ({@link SectionDownload}). The parts set
 * aside are deleted once the update is complete; on cancel the folio is reset as for any download
 * and they are deleted with it.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

	/**
	 * The suffix SectionUpdate gives the directory of a replaced non-article part.
	 */
	private static final String BACKUP_SUFFIX = "TEMP_BACKUP";

	private static Dao<FolioUpdate, String> _dao = null;

	public static Dao<FolioUpdate, String> getDao() throws SQLException {
		if (null == _dao) {
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	/**
	 * Base64 list of the parts set aside by finished section updates, so they can still be deleted
	 * after a restart.
	 */
	@DatabaseField(columnName = "serializedOrphanedParts")
	protected String _serializedOrphanedParts;
	private final AtomicBoolean _haveLoadedOrphanedParts = new AtomicBoolean(false);
	private final List<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();

	public FolioUpdate() {
		super();
	}

	@Override
	public void postConstruct() {
		if (getId() != null) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			} catch (final SQLException sqle) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", sqle);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public void persist() throws SQLException {
		List<FolioPart<?>> orphanedParts = _getOrphanedParts();
		synchronized (orphanedParts) {
			if (!orphanedParts.isEmpty()) {
				List<List<FolioPart<?>>> collections = new ArrayList<List<FolioPart<?>>>(1);
				collections.add(new ArrayList<FolioPart<?>>(orphanedParts));
				try {
					_serializedOrphanedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the orphaned parts of folioupdate [%s]", this);
				}
			}
		}
		super.persist();
	}

	/**
	 * A section needs work when it was never installed, or when any of its parts is not
	 * installed, has a newer version on the server, or was dropped from the server (version -1).
	 */
	@Override
	protected boolean shouldDownloadSection(Section section) {
		if (!section.isInstalled() || section.canUpdate()) {
			return true;
		}
		for (FolioPart<?> part : section.getPartsMap().values()) {
			if (!part.isInstalled() || part.canUpdate() || part.getCurrentServerVersion() == -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void downloadSection(Section section) {
		Operation<?> operation = section.isInstalled()
				? _operationFactory.createSectionUpdate(section)
				: _operationFactory.createSectionDownload(section);

		watchOperation(section);

		try {
			operation.start(_executor);
		} catch (final Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	/**
	 * Keeps the parts a finished section update set aside, to delete them when the folio update
	 * is complete.
	 */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
		if (operation instanceof SectionUpdate && operation.getState() == OperationState.COMPLETED) {
			List<FolioPart<?>> orphanedParts = _getOrphanedParts();
			synchronized (orphanedParts) {
				for (FolioPart<?> part : ((SectionUpdate) operation).getSectionBackupInfo().getOrphanedParts()) {
					if (!orphanedParts.contains(part)) {
						orphanedParts.add(part);
					}
				}
			}
			persistIfStarted();
		}
	}

	@Override
	protected void postDownload() throws FolioDownloadException {
		super.postDownload();
		deleteOrphanedParts(true);
	}

	/**
	 * The folio is reset by the base class, which removes its files; the rows of the parts set
	 * aside go with it.
	 */
	@Override
	protected void cleanUp() {
		super.cleanUp();
		deleteOrphanedParts(false);
	}

	/**
	 * Removes the parts set aside from the database and, if asked, their files from disk, except
	 * a directory a current part of the same id still uses.
	 */
	private void deleteOrphanedParts(boolean deleteFiles) {
		List<FolioPart<?>> orphanedParts = _getOrphanedParts();
		List<FolioPart<?>> toDelete;
		synchronized (orphanedParts) {
			toDelete = new ArrayList<FolioPart<?>>(orphanedParts);
			orphanedParts.clear();
		}
		if (toDelete.isEmpty()) {
			return;
		}

		Folio folio = _getFolio();
		Set<String> currentIds = new HashSet<String>();
		for (FolioPart<?> part : folio.getPartsMap().values()) {
			currentIds.add(part.getId());
		}
		File folioRoot = folio.getRoot();

		for (FolioPart<?> part : toDelete) {
			File root = null;
			try {
				root = part.getRoot();
			} catch (RuntimeException e) {
				// An orphan no longer has a folio to derive its root from.
			}
			boolean sharedRoot = currentIds.contains(part.getId())
					&& (root == null || !root.getName().endsWith(BACKUP_SUFFIX));
			try {
				if (sharedRoot || !deleteFiles) {
					// The replacement part was unpacked into the same directory, or the folio
					// reset has removed the files already.
					part.unpersist();
				} else {
					part.delete();
					if (root == null && folioRoot != null && part.getId() != null) {
						root = _fileUtils.createFile(folioRoot, part.getId());
					}
					if (root != null && root.exists()) {
						_fileUtils.recursiveDelete(root, null);
					}
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove orphaned part [%s]", part);
			}
		}
		DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate removed %d orphaned parts of %s", toDelete.size(), folio);
		_serializedOrphanedParts = null;
		persistIfStarted();
	}

	private List<FolioPart<?>> _getOrphanedParts() {
		synchronized (_haveLoadedOrphanedParts) {
			if (!_haveLoadedOrphanedParts.getAndSet(true)
					&& _serializedOrphanedParts != null && _serializedOrphanedParts.length() > 0) {
				try {
					ObjectInputStream ois = new ObjectInputStream(
							new ByteArrayInputStream(Base64.decode(_serializedOrphanedParts, Base64.DEFAULT)));
					_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, new Queryable<FolioPart<?>>() {
						@Override
						public FolioPart<?> queryForId(String key) throws SQLException {
							return FolioPart.queryForId(key);
						}
					});
					ois.close();
				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for folioupdate [%s]", this);
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for folioupdate [%s]", this);
				}
			}
		}
		return _orphanedParts;
	}

	/***********************************
	 * ANALYTICS: an update is reported with the folio download events.
	 ***********************************/

	@Override
	protected void trackStartResume() {
		_trackerService.trackFolioDownloadResume(_getFolio().getId());
	}

	@Override
	protected void trackComplete() {
		final Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
				PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
				folio.getSubscriberId(), folio.getSubscriberType());
	}

	@Override
	protected void trackFailure(Throwable t) {
		AnalyticsFolioDownloadErrorType type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
		if (t instanceof MetadataRetrievalFailedException || t instanceof ManifestRetrievalFailedException) {
			final ViewerExceptionCode errorCode = ((ViewerException) t).getErrorCode();
			if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				type = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
			} else if (errorCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR
					|| errorCode == ViewerExceptionCode.PARSE_ERROR) {
				type = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
			}
		}
		_trackerService.trackFolioDownloadFailed(_getFolio(), type);
	}

	@Override
	protected void trackCancel() {
		_trackerService.trackFolioDownloadCancelled(_getFolio());
	}

	@Override
	protected void trackRecoverableError(Throwable t) {
		_trackerService.trackFolioDownloadRecoverableError(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
	}

	@Override
	protected void trackPaused() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}
}
