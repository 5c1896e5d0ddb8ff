package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.exceptions.OperationException;
import com.solvilia.dpstips.native_.library.operation.exceptions.SectionDownloadException;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.FolioPart;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.persistence.Persistable;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, keeping up to {@link #NUM_SIMULTANEOUS_PART_DOWNLOADS}
 * {@link PartDownload}s running and summing their progress. Parts that fail do not stop the
 * others; their errors are thrown together as a {@link SectionDownloadException} once the rest are
 * done. A failed section download stays registered with its section (and in the database), so the
 * folio download can resume it. Pause, resume, cancel and suspend are passed on to the running part
 * downloads.
 *
 * Subclasses decide what happens before the parts are queued ({@link #preDownloadSection()}) and
 * which parts are queued ({@link #createQueuesAndProgress()}).
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress>
		implements Persistable, PostConstruct {

	/**
	 * How many parts download at once. Lowered to 1 once an article has been prioritized.
	 */
	public static int NUM_SIMULTANEOUS_PART_DOWNLOADS = 2;

	/**
	 * How long the loop waits before trying again to start a part whose previous operation has
	 * not yet left it.
	 */
	private static final long RETRY_WAIT_MS = 200;

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	OperationFactory _operationFactory;

	/**
	 * Stored as a foreign key, so after a database reload only the id may be filled in;
	 * _getSection loads the full row on first use.
	 */
	@DatabaseField(columnName = "sectionId", foreign = true)
	private Section _section;
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	/**
	 * The article to download before every other part, if any.
	 */
	protected Article _prioratizedArticle = null;

	/**
	 * Parts waiting to download: the prioritized article first, then by part priority, then
	 * articles in reading order.
	 */
	protected PriorityBlockingQueue<FolioPart<?>> _downloadQueue =
			new PriorityBlockingQueue<FolioPart<?>>(11, new Comparator<FolioPart<?>>() {
				@Override
				public int compare(FolioPart<?> lhs, FolioPart<?> rhs) {
					final Article prioritized = _prioratizedArticle;
					if (prioritized != null && lhs != rhs) {
						if (lhs == prioritized) {
							return -1;
						}
						if (rhs == prioritized) {
							return 1;
						}
					}
					int result = lhs.compareTo(rhs);
					if (result == 0 && lhs instanceof Article && rhs instanceof Article) {
						int lhsIndex = ((Article) lhs).getIndex();
						int rhsIndex = ((Article) rhs).getIndex();
						result = lhsIndex < rhsIndex ? -1 : (lhsIndex == rhsIndex ? 0 : 1);
					}
					return result;
				}
			});

	/**
	 * Parts whose download is running or paused. Synchronize on it; when both are needed, lock it
	 * before the queue.
	 */
	protected Collection<FolioPart<?>> _activeDownloads =
			Collections.synchronizedSet(new LinkedHashSet<FolioPart<?>>());

	/**
	 * The part downloads this operation watches, guarded by _activeDownloads.
	 */
	private final Map<FolioPart<?>, PartDownload> _partOperations = new HashMap<FolioPart<?>, PartDownload>();
	/**
	 * Parts that failed in the current run, and why; guarded by _activeDownloads.
	 */
	private final Set<FolioPart<?>> _failedParts = new HashSet<FolioPart<?>>();
	private final List<Throwable> _partThrowables = new ArrayList<Throwable>();

	/**
	 * doWork waits on this for a part to finish or the state to change.
	 */
	private final Object _partLock = new Object();
	private boolean _partEvent = false;

	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	protected BaseSectionDownload() {
		super(true);

		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		// A failed section stays with its section so the folio download can resume it.
		_isFailureTerminal = false;
	}

	/**
	 * Sets the section to download and makes it the owner.
	 */
	public void setSection(Section section) {
		synchronized (_haveLoadedSection) {
			_section = section;
			_haveLoadedSection.set(true);
		}
		setOwner(section);
	}

	public Section getSection() {
		return _getSection();
	}

	/**
	 * The section, loaded in full from the database on first use after a reload.
	 */
	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				try {
					Section section = Section.getDao().queryForId(_section.getLocalStorageId());
					if (section != null) {
						_section = section;
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s",
							_section.getLocalStorageId());
				}
			}
			return _section;
		}
	}

	protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
		return _downloadQueue;
	}

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Runs first in every run of the download, before the parts are queued.
	 */
	protected abstract void preDownloadSection();

	/**
	 * Called after each part download that completed, while this download goes on.
	 */
	protected void notifyOthersPartDone() {
	}

	/**
	 * Queues every part that is not installed and not already queued or running, and starts the
	 * progress from the installed parts.
	 */
	protected void createQueuesAndProgress() {
		synchronized (_activeDownloads) {
			synchronized (_downloadQueue) {
				for (FolioPart<?> part : _getSection().getPartsMap().values()) {
					if (!part.isInstalled() && !_downloadQueue.contains(part) && !_activeDownloads.contains(part)) {
						_downloadQueue.add(part);
					}
				}
			}
		}
		updateProgress(createInitialProgress());
	}

	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			if (super.getProgress() == null) {
				setProgress(createInitialProgress());
			}
			return super.getProgress();
		}
	}

	@Override
	protected void doWork() throws Throwable {
		if (_getSection() == null) {
			throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
		}

		synchronized (_activeDownloads) {
			_activeDownloads.clear();
			_failedParts.clear();
			_partThrowables.clear();
		}

		preDownloadSection();
		createQueuesAndProgress();

		while (true) {
			checkForInterruption();

			boolean blocked = startPartDownloads();

			synchronized (_partLock) {
				synchronized (_activeDownloads) {
					if (_activeDownloads.isEmpty() && _downloadQueue.isEmpty()) {
						break;
					}
				}
				if (!_partEvent) {
					// Without a part event, look again after a while anyway: a part whose previous
					// operation is still leaving it can then be started.
					_partLock.wait(blocked ? RETRY_WAIT_MS : 1000);
				}
				_partEvent = false;
			}
		}

		List<Throwable> throwables;
		synchronized (_activeDownloads) {
			throwables = new ArrayList<Throwable>(_partThrowables);
		}
		if (!throwables.isEmpty()) {
			throw new SectionDownloadException("Failed to download " + throwables.size() + " part(s) of " + _getSection(),
					throwables);
		}

		Progress done = getProgress().clone();
		done._bytesDownloaded = done._totalBytes;
		done._bytesValidated = done._totalBytes;
		done._bytesExtracted = done._totalBytes;
		updateProgress(done);

		_getSection().setInstalled(_key, true);
		_getSection().persist();
	}

	@Override
	public boolean pause() {
		boolean paused = super.pause();
		if (paused) {
			for (Operation<?> operation : getActivePartOperations()) {
				operation.pause();
			}
		}
		signalPartEvent();
		return paused;
	}

	@Override
	public boolean resume() {
		boolean resumed = super.resume();
		for (Operation<?> operation : getActivePartOperations()) {
			if (operation.isPaused()) {
				operation.resume();
			}
		}
		signalPartEvent();
		return resumed;
	}

	@Override
	public boolean cancel() {
		boolean cancelled = super.cancel();
		if (cancelled) {
			for (Operation<?> operation : getActivePartOperations()) {
				operation.cancel();
			}
		}
		signalPartEvent();
		return cancelled;
	}

	@Override
	public boolean suspend() {
		boolean suspended = super.suspend();
		for (Operation<?> operation : getActivePartOperations()) {
			operation.suspend();
		}
		signalPartEvent();
		return suspended;
	}

	@Override
	protected void cleanUp() {
		for (Operation<?> operation : getActivePartOperations()) {
			operation.cancel();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void persist() throws SQLException {
		synchronized (_persistenceLock) {
			if (!_unpersisted.get()) {
				getInternalDao().createOrUpdate((T) this);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void unpersist() throws SQLException {
		if (!_unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getInternalDao().delete((T) this);
			}
		}
	}

	@Override
	protected void triggerCompletion(boolean force) throws OperationException {
		super.triggerCompletion(force);

		// A failure that is not terminal keeps the row, so the download can be resumed later.
		if (force || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	/**
	 * Starts queued parts while there is room.
	 *
	 * @return true if a part could not start yet because another operation still holds it
	 */
	private boolean startPartDownloads() {
		synchronized (_activeDownloads) {
			while (_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS) {
				FolioPart<?> part;
				synchronized (_downloadQueue) {
					part = _downloadQueue.poll();
				}
				if (part == null) {
					return false;
				}
				if (part.isInstalled() || _activeDownloads.contains(part) || _failedParts.contains(part)) {
					continue;
				}
				if (!startPartDownload(part)) {
					synchronized (_downloadQueue) {
						_downloadQueue.add(part);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resumes the part's paused download, watches its running one, or starts a new one. Holds
	 * _activeDownloads.
	 *
	 * @return false if the part is held by another operation for now
	 */
	private boolean startPartDownload(FolioPart<?> part) {
		Operation<?> current = part.getCurrentStateChangingOperation();
		if (current instanceof PartDownload && !current.isDone()) {
			PartDownload download = (PartDownload) current;
			watchPartDownload(download);
			if (download.isDone()) {
				// It ended before the handlers were attached; look at the part again later.
				download.getProgressSignal().remove(_partProgressHandler);
				download.getWorkDoneSignal().remove(_partDoneHandler);
				_partOperations.remove(part);
				return false;
			}
			_activeDownloads.add(part);
			if (!download.isActive()) {
				download.resume();
			}
			return true;
		}
		if (current != null) {
			// Another operation (a parse, or a download on its way out) has the part.
			return false;
		}

		PartDownload download;
		try {
			download = _operationFactory.createPartDownload(part);
		} catch (IllegalArgumentException e) {
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Part %s is busy, trying again later", part);
			return false;
		}
		watchPartDownload(download);
		_activeDownloads.add(part);
		try {
			download.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
		return true;
	}

	private void watchPartDownload(PartDownload download) {
		_partOperations.put(download.getPart(), download);
		download.getProgressSignal().add(_partProgressHandler);
		download.getWorkDoneSignal().add(_partDoneHandler);
	}

	private List<Operation<?>> getActivePartOperations() {
		List<Operation<?>> operations = new ArrayList<Operation<?>>();
		synchronized (_activeDownloads) {
			for (FolioPart<?> part : _activeDownloads) {
				Operation<?> operation = part.getCurrentStateChangingOperation();
				// A part download that has ended is left alone: cancelling it again would undo its
				// part with a key it no longer holds.
				if (operation instanceof PartDownload && !operation.isDone()) {
					operations.add(operation);
				}
			}
		}
		return operations;
	}

	private void signalPartEvent() {
		synchronized (_partLock) {
			_partEvent = true;
			_partLock.notifyAll();
		}
	}

	/**
	 * The installed parts count as done; so does what is known of the parts downloading now.
	 */
	private Progress createInitialProgress() {
		Section section = _getSection();
		if (section == null) {
			return new Progress(null, 0);
		}
		Progress progress = new Progress(section, section.getDownloadSize());
		for (FolioPart<?> part : section.getPartsMap().values()) {
			if (part.isInstalled()) {
				progress._bytesDownloaded += part.getDownloadSize();
				progress._bytesValidated += part.getDownloadSize();
				progress._bytesExtracted += part.getDownloadSize();
			} else {
				PartDownload.Progress partProgress = Progress._partProgressMap.get(part);
				if (partProgress != null) {
					progress._bytesDownloaded += partProgress.getBytesDownloaded();
					progress._bytesValidated += partProgress.getBytesValidated();
					progress._bytesExtracted += partProgress.getBytesExtracted();
				}
			}
		}
		return progress;
	}

	/**
	 * Adds what a part gained since its last report to the section's progress.
	 */
	private void onPartProgress(FolioPart<?> part, PartDownload.Progress partProgress) {
		if (partProgress == null) {
			return;
		}
		synchronized (_progressLock) {
			PartDownload.Progress previous = Progress._partProgressMap.put(part, partProgress.clone());
			Progress progress = getProgress().clone();
			progress._bytesDownloaded = clamp(progress._bytesDownloaded + partProgress.getBytesDownloaded()
					- (previous == null ? 0 : previous.getBytesDownloaded()), progress._totalBytes);
			progress._bytesValidated = clamp(progress._bytesValidated + partProgress.getBytesValidated()
					- (previous == null ? 0 : previous.getBytesValidated()), progress._totalBytes);
			progress._bytesExtracted = clamp(progress._bytesExtracted + partProgress.getBytesExtracted()
					- (previous == null ? 0 : previous.getBytesExtracted()), progress._totalBytes);
			updateProgress(progress);
		}
	}

	private static long clamp(long value, long max) {
		return max >= 0 ? Math.max(0, Math.min(value, max)) : Math.max(0, value);
	}

	private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler =
			new Signal.Handler<Operation<PartDownload.Progress>>() {
				@Override
				public void onDispatch(Operation<PartDownload.Progress> operation) {
					PartDownload download = (PartDownload) operation;
					onPartProgress(download.getPart(), download.getProgress());
				}
			};

	private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler =
			new Signal.Handler<Operation<PartDownload.Progress>>() {
				@Override
				public void onDispatch(Operation<PartDownload.Progress> operation) {
					PartDownload download = (PartDownload) operation;
					FolioPart<?> part = download.getPart();
					download.getProgressSignal().remove(_partProgressHandler);
					download.getWorkDoneSignal().remove(_partDoneHandler);

					OperationState state = download.getState();
					synchronized (_activeDownloads) {
						if (_partOperations.get(part) == download) {
							_partOperations.remove(part);
							_activeDownloads.remove(part);
						}
						if (state == OperationState.COMPLETED) {
							Progress._partProgressMap.remove(part);
						} else if (state == OperationState.FAILED) {
							_failedParts.add(part);
							Throwable throwable = download.getThrowable();
							_partThrowables.add(throwable != null ? throwable
									: new IllegalStateException("Download of " + part + " failed"));
						}
					}

					// A part cancelled or suspended with this download is not done: it must not make
					// the folio viewable after the cancel has reset it.
					if (state == OperationState.COMPLETED && !isCancelled() && !isSuspended()) {
						notifyOthersPartDone();
					}
					signalPartEvent();
				}
			};

	/**
	 * A section's download progress, summed over its parts.
	 */
	public static class Progress extends PartDownload.Progress {

		/**
		 * The last progress seen for each part being downloaded, as the base for the next delta.
		 */
		static Map<FolioPart<?>, PartDownload.Progress> _partProgressMap =
				new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

		public Progress(Section section, long totalBytes) {
			super(totalBytes, section);
		}

		@Override
		public Progress clone() {
			Progress progress = new Progress((Section) _content, _totalBytes);
			progress._bytesDownloaded = _bytesDownloaded;
			progress._bytesValidated = _bytesValidated;
			progress._bytesExtracted = _bytesExtracted;
			return progress;
		}
	}
}
