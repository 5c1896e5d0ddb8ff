/*
 * Installs a newer version of an already installed section by replacing each outdated part with a
 * fresh one and queuing it for download. When the operation is active, createQueuesAndProgress
 * walks the section's parts, orphans old or withdrawn ones, creates replacements through the
 * FolioFactory, queues them and publishes a Progress that counts untouched installed parts as
 * already done. The orphaned and new lists live in memory, are stored as one Base64 string column
 * on persist, and are rebuilt lazily from that column at most once per object. preDownloadSection
 * persists before moving the section's installed version to the server version.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.util.Base64;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.OtherFolioPart;
import com.solvilia.dpstips.native_.model.vo.ArticleInstallationDescriptor;
import com.solvilia.dpstips.native_.persistence.ModelObjectCache;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Subclass for {@link BaseSectionDownload}. Use this to install an update to a
 * section that's already installed.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {

	/**
	 * Holds the two lists returned by getSectionBackupInfo; they are the same list objects the
	 * update keeps, so changes made through either side show up in both.
	 */
	public static class SectionBackupInfo {
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts) {
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;

		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}
		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;
		}
	}

	/**
	 * Base64 encoded serialization of the orphaned and the new
	 * {@link com.solvilia.dpstips.native_.model.FolioPart} collections.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	/**
	 * Set once the stored column has been turned back into the two lists, so the decode in
	 * loadSerializedData runs at most once per object.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

	/**
	 * An arraylist containing the old parts, to be deleted after the download is complete.
	 */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();

	/**
	 * An arraylist containing the new parts, which are added to the download queue.
	 */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	/**
	 * Created on the first getDao call and then shared by every SectionUpdate.
	 */
	private static Dao<SectionUpdate, String> _dao = null;

	@Inject FolioFactory _folioFactory;

	/**
	 * Returns handle to the object used to perform database actions on orm-lite objects of type
	 * {@link SectionUpdate}.
	 * @return
	 * @throws SQLException - if the data store is unavailable for any reason.
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}

	/**
	 * This should only ever be created via OrmLite.
	 */
	SectionUpdate() {
		super();
	}

	/**
	 * Handles tidying and post-creation procedures for the object.
	 */
	@Override
	public void postConstruct() {
		// Only objects that already have an id are registered in the DAO's ModelObjectCache under
		// that id, before the superclass setup runs.
		if (getId() != null) {
			try {
				ModelObjectCache modelObjectCache = (ModelObjectCache) SectionUpdate.getDao().getObjectCache();
				modelObjectCache.silentPut(SectionUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	/**
	 * Serializes the orphaned and new {@link com.solvilia.dpstips.native_.model.FolioPart}
	 * collections and persists this object to the database.
	 * @see com.solvilia.dpstips.native_.persistence.Persistable
	 * @throws SQLException
	 */
	@Override
	public void persist() throws SQLException {
		// The getters decode any stored column first; the column is rewritten only when a list
		// holds something, otherwise the old string stays and only the base fields are saved.
		if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", this.getId(), this.getSection());
			// Orphaned parts go at index 0 and new parts at index 1; loadSerializedData reads them
			// back in that same order.
			ArrayList<ArrayList<FolioPart<?>>> array = new ArrayList<ArrayList<FolioPart<?>>>(2);
			array.add(0, _getOrphanedParts());
			array.add(1, _getNewParts());
			try {
				this._serializedUpdatedParts = super._persistenceUtils.writeObjectCollectionsForPersistence(array);
			} catch (IOException e) {
				// A failed serialization is only logged; super.persist still runs with whatever
				// string the field held before.
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}
		super.persist();
	}

	/**
	 * Get the orphaned and new {@link FolioPart}s of this update.
	 * @return a {@link SectionBackupInfo} holding the orphaned and new parts
	 */
	public SectionBackupInfo getSectionBackupInfo() {
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void createQueuesAndProgress() {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", this.getState().toString());
		// Only an active update rebuilds the queue from the part map; in any other state the base
		// class builds the queues and progress.
		if(this.getState() != OperationState.ACTIVE){
			super.createQueuesAndProgress();
		} else {
			long totalDownloadSize = 0;
			long bytesDownloaded = 0;
			long bytesValidated = 0;
			long bytesXtracted = 0;
			SignalingMap<String, FolioPart<?>> parts = this.getSection().getPartsMap();
			synchronized (_downloadQueue) {
				ArrayList<FolioPart<?>> orphans = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> otherNewParts = new ArrayList<FolioPart<?>>();
				// A snapshot: creating a replacement part adds it to the section's map.
				for (FolioPart part : new ArrayList<FolioPart<?>>(parts.values())) {
					// A server version of -1 marks a part the server no longer lists; it is
					// orphaned and its size is left out of the total.
					if (part.getCurrentServerVersion() != -1) {
						totalDownloadSize += part.getDownloadSize();
						// Example: parts of 100, 200 and 300 bytes, where the first is installed
						// and current, the second installed but updatable and the third never
						// installed, give a total of 600 bytes with 100 already downloaded,
						// validated and extracted.
						if(part.isInstalled() && !part.canUpdate()){
							bytesDownloaded += part.getDownloadSize();
							bytesValidated += part.getDownloadSize();
							bytesXtracted += part.getDownloadSize();
							continue;
						} else if(part.getInstalledVersion() > -1){
							Progress._partProgressMap.remove(part);
							FolioPart<?> newFolioPart = null;
							ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
							if (part instanceof Article) {
								newFolioPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
							} else if (part instanceof OtherFolioPart) {
								// The old root directory is moved to a backup name before the
								// replacement is created, so the old files remain under a
								// different path.
								backupOtherFolioPartDir(part);
								newFolioPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
							}
							//Replace new FolioPart
							DpsLog.d(DpsLogCategory.DOWNLOAD,
									"FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
									part.getLocalStorageId(), newFolioPart.getLocalStorageId());
							orphans.add(part);
							otherNewParts.add(newFolioPart);
						} else {
							// A listed part that was never installed is kept as it is and only
							// needs to be queued.
							otherNewParts.add(part);
						}
					} else {
						orphans.add(part);
					}
				}
				// Each orphan is marked, saved and removed from progress tracking; a failed save
				// is logged and the loop goes on.
				for (FolioPart part : orphans) {
					part.orphan();
					try {
						part.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}
				_getOrphanedParts().addAll(orphans);
				for (FolioPart newPart : otherNewParts) {
					newPart.associateSection(_getSection(), true);
					newPart.associateFolio(_getSection().getFolio());
					// A part already queued or downloading is not queued twice, but it is still
					// saved and added to the new-parts list.
					if( !_getDownloadQueue().contains(newPart) && !_activeDownloads.contains(newPart) ){
						_getDownloadQueue().add(newPart);
					}
					try {
						newPart.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(newPart);
				}
				_getNewParts().addAll(otherNewParts);
				// The new articles change the folio's article list, so the list is re-sorted by
				// index using the folio's binding direction.
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
			}
			// Notify the download progress.
			Progress sectionProgress = new Progress(this._getSection(), totalDownloadSize);
			sectionProgress._bytesDownloaded = bytesDownloaded;
			sectionProgress._bytesValidated = bytesValidated;
			sectionProgress._bytesExtracted = bytesXtracted;
			this.updateProgress(sectionProgress);
		}
	}

	/**
	 * This method implements the contractual obligation {@link BaseSectionDownload} has with
	 * {@link SectionUpdate}s to set (persist) the installed version equal to the server version
	 * before the download actually takes place.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			// The part lists are stored before the installed version is raised; an SQLException
			// from persist skips the version change.
			persist();
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}

	private ArrayList<FolioPart<?>> _getOrphanedParts() {
		this.loadSerializedData();
		return this._orphanedParts;
	}

	private ArrayList<FolioPart<?>> _getNewParts() {
		this.loadSerializedData();
		return this._newParts;
	}

	/**
	 * Locks the flag and then each list, so concurrent callers wait until decoding has finished.
	 * The flag flips before decoding, so a read that throws leaves the lists as they are and later
	 * calls do not read again.
	 */
	private void loadSerializedData() {
		synchronized (this._haveLoadedSerializedData) {
			if (!this._haveLoadedSerializedData.getAndSet(true)) {
				try {
					synchronized (this._orphanedParts) {
						synchronized (_newParts) {
							// Decoding fills only empty lists, so parts added in memory before the
							// first read are never merged with stored ones.
							if ((_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0) &&
									(_orphanedParts.size() == 0 && _newParts.size() == 0)) {
								byte[] decodedData = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream (decodedData));
								// The reader resolves each stored entry through this lookup, which
								// fetches the part by its key with FolioPart.queryForId.
								Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
									@Override
									public FolioPart<?> queryForId(String key)
											throws SQLException {
										return FolioPart.queryForId(key);
									}
								};
								_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);
								ois.close();
							}
						}
					}
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}

	/**
	 * Renames the root directory of an OtherFolioPart and points the part at the new path. A null
	 * or non-directory root changes nothing, and a failed rename or exception is only logged.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> part) {
		if (part instanceof OtherFolioPart) {
			File oldRootDir = part.getRoot();
			if (oldRootDir != null) {
				try {
					if (oldRootDir.isDirectory()) {
						// The suffix is appended with no separator, so a root at parts/abc becomes
						// parts/abcTEMP_BACKUP.
						File newFile = new File(oldRootDir.getAbsolutePath()+"TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s",
								part.getRoot().getAbsolutePath(), newFile.getAbsolutePath());
						if (oldRootDir.renameTo(newFile)) {
							((OtherFolioPart)part).setRoot(_key, newFile);
						} else {
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed",
									newFile.getAbsolutePath());
						}
					}
				} catch (SecurityException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException",
							oldRootDir.getAbsolutePath());
				} catch (NullPointerException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException",
							oldRootDir.getAbsolutePath());
				}
			}
		}
	}
}
