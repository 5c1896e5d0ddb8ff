/*
 * Base model for a piece of content that tracks its server and installed versions, install state,
 * storage location and the operations running on it, and stores itself through an ORMLite DAO that
 * the subclass supplies. A read/write lock guards the fields, and the mutators that notify
 * listeners release the write lock before they dispatch a list of PropertyChange events on
 * _changedSignal. Each such list also carries derived changes to canDownload, canArchive and
 * canUpdate, found by taking a snapshot of those three before the change and comparing it with
 * their values afterwards. At most one state-changing operation may be registered at a time, and
 * on registration it is handed the ModificationKey that the keyed setters demand; completing it
 * replaces the key. Mutations clear _persisted so that the next persist call writes the row once,
 * while unpersist deletes the row and stops later writes. postConstruct must run before anything
 * dispatches, because it creates the signal.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.persistence.ModelObjectCache;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.StorageLocation;
import com.solvilia.dpstips.native_.utils.StorageUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * T is the concrete subclass type: getTyped casts this object to T so it can be handed to the DAO
 * and placed in change events.
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {

    /**
     * Token that selects the public constructor, which builds a fresh unsaved object, rather than
     * the no-argument constructor, which treats the object as already stored.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

    //<editor-fold defaultstate="collapsed" desc="Fields">
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * The injected fields are filled in by the members injector after construction, so they are
     * still null inside both constructors.
     */
    @Inject SignalFactory _signalFactory;

    /**
     * A key that can be used to enforce that public modification of
     * this object is done only by holders of the key.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject PersistenceManager _persistenceManager;
    @Inject StorageUtils _storageUtils;

    /**
     * The lock that is used for thread safe access to this object
     * by multiple threads.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Read access to the inner state of this
     */
    protected final Lock _readLock = _lock.readLock();

    /**
     * Write access to the inner state of this
     */
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Names the storage volume that holds this content; getRoot resolves it through StorageUtils,
     * and while it is null the root follows the currently selected volume and is not cached.
     */
    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    /**
     * These are the current operations (StateChanging and StateNeutral) that are
     * contained on this
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations =
            new SignalingHashMap<String, Operation<?>>();

    /**
     * This is the current version of the content that has been determined to be
     * at the server. Until the content is determined to be at the server, this
     * value will be -1, indicating that we are unaware of any such data.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * This is the version of the content that has been installed. It is changed
     * via setInstalledVersion(ModificationKey, int).
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    /**
     * This describes whether or not the content has been fully installed, and
     * thus is "ready for reading". A value of true for this field indicates
     * that the installedVersion is ready and okay to use.
     */
    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    /**
     * Changed only through setShouldPersist, which marks the row dirty but dispatches no change
     * event.
     */
    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * Tracks whether the persisted state changing operation has already been
     * loaded from the database.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * Because this is a foreign field, a row read from the database may hold an Operation with
     * only its id filled in; _getCurrentStateChangingOperation swaps it for the full object on
     * first access.
     */
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * A temporary file in the application's cache directory.
     */
    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    /**
     * This is the point where we can pull in a LocalFile Handle from. This isn't
     * set until it has been requested.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * True while the stored row is taken to be current. Mutators clear it, and persist sets it
     * back before writing, so of several concurrent persist calls only one writes for each change.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Set once by unpersist and never cleared in this class; after that, persist writes nothing.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private boolean _hasPostConstructed = false;

    /**
     * Primary key of the row. New instances get a random UUID, and the id also serves as the cache
     * key, the root folder name and the temp file prefix.
     */
    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    ContentImpl() {
        // An object built this way is taken to match its stored row, so persist writes nothing
        // until a field changes, and the stored operation is still waiting to be loaded.
        _persisted.set(true);
    }

    public ContentImpl(NewInstanceKey key) {
        // A random UUID gives a unique id without querying the database.
        _localStorageId = UUID.randomUUID().toString();
        // A new object has no stored operation to fetch, so the lazy load is marked as already
        // done.
        _haveLoadedCurrentStateChangingOperation.set(true);
        // Left false so that the first persist inserts the row.
        _persisted.set(false);
    }
    //</editor-fold>

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // The signal exists only from this point on, and every dispatching mutator dereferences
        // it.
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    //<editor-fold defaultstate="collapsed" desc="Caching">
    protected void addToCache(Class<T> tClass) {
        try {
            // The cast assumes the DAO's object cache is a ModelObjectCache; the entry is keyed by
            // the given class and this storage id.
            ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
            cache.silentPut(tClass, this._localStorageId, getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Operations">
    //<editor-fold defaultstate="collapsed" desc="Getters">
    /**
     * Returns the current Operations (state changing and state neutral) that are
     * active on this {@link Content}. There is an additional getter
     * {@link #getCurrentStateChangingOperation()} for handling the state changing
     * Operation directly.
     *
     * @return A Map of Operations keyed by their id
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        // The read lock guards only the fetch of the reference; the map itself is returned live,
        // so callers use it without holding this lock.
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    public Operation<?> getCurrentStateChangingOperation() {
        return _getCurrentStateChangingOperation();
    }

    protected Operation<?> _getCurrentStateChangingOperation() {
        // Synchronizing on the flag makes one thread perform the load while other callers wait and
        // then see its result.
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            // getAndSet marks the load as done before it is tried, so an empty lookup is not
            // retried, while a failed one clears the mark. A null field has nothing to load.
            if ((!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) && _currentStateChangingOperation != null) {
                try {
                    /*
                    * The persisted operation is loaded only once, the first time
                    * it is requested.
                    */
                    _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
                    // A lookup that finds nothing leaves the field null, so from then on there is
                    // no current state-changing operation.
                    if (_currentStateChangingOperation != null) {
                        _currentStateChangingOperation.setOwner(this);

                        // we want to make sure that this object is also contained within the list
                        _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                    }
                } catch (SQLException e) {
                    // Clearing the flag lets the next call try the load again after a database
                    // error.
                    _haveLoadedCurrentStateChangingOperation.set(false);
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                }
            }
        }

        // Callers that already hold the write lock, such as registerOperation, can still take this
        // read lock, because ReentrantReadWriteLock lets the writer acquire it.
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }
    //</editor-fold>

    @Override
    public void registerOperation(final Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try {
            // Snapshot of canDownload, canArchive and canUpdate taken before the change, compared
            // afterwards to report derived changes.
            oldValues = getCalculatedPropertyValues();
            if (operation.isStateChanging()) {
                Operation<?> _currentOp = _getCurrentStateChangingOperation();
                // A different operation is refused, while re-registering the same one (same
                // reference, equal, or same id) goes through; for example, current id A with
                // incoming id B throws, and incoming id A continues.
                if (_currentOp != null && !(_currentOp.equals(operation) || _currentOp.getId().equals(operation.getId()))) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }

                // The field is replaced only when it is a different reference, so re-registering
                // the identical object neither dirties the row nor sends an event.
                if (_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);
                    changes = PropertyChange.createList(
                            getTyped(),
                            "currentStateChangingOperation",
                            null,
                            _getCurrentStateChangingOperation()
                    );
                }

                // Every state-changing registration hands the operation the current key, which
                // lets it call the keyed setters.
                operation.provideKey(this.modificationKey);

                if (changes != null) {
                    // Runs on the executor because this thread holds the write lock; persist needs
                    // the read lock, so the write starts only after this method unlocks.
                    backgroundPersist();
                }
            }

            // Every operation, state-changing or not, is tracked by its id.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
            // Events go out after unlocking, so listeners that read this object do not block, and
            // the derived diff is computed against the new state.
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    private void backgroundPersist() {
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        }, null);

        _executor.execute(task);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            _currentOperations.remove(operation.getId());
            // Only the current state-changing operation clears the slot; completing a
            // state-neutral one just removes it from the map.
            if (_getCurrentStateChangingOperation() == operation) {
                _currentStateChangingOperation = null;
                _persisted.set(false);
                // The state changing operation has completed, so rotate the modification
                // key in order to guard against the use of the old key by someone that a
                // previous operation has granted it to.
                modificationKey = new ModificationKey();

                changes = PropertyChange.createList(
                        getTyped(),
                        "currentStateChangingOperation",
                        operation,
                        null
                );
            }
        } finally {
            _writeLock.unlock();
            if (changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {
            // Runs synchronously on every completion; if nothing changed, _persisted is still true
            // and no write happens.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * If for any reason, we receive a message from the server that we no longer have access
     * to the content, we should convey that message by marking this Content for
     * deletion using this method.
     *
     * @param key The access ModificationKey for the write.
     */
    public void markForDeletion(ModificationKey key) {
        // The key is checked before locking, so a caller without the current key fails without
        // touching any state.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        int oldVersion = _currentServerVersion;
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            // -1 means no known server version, which makes canUpdate return false.
            _currentServerVersion = -1;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
            // An event is sent even when the version was already -1, in which case its old and new
            // values are equal.
            changes = PropertyChange.createList(getTyped(), "currentServerVersion", oldVersion, _currentServerVersion);
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();
        try {
            return _shouldPersist;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * isNewStateChangingOperationAllowed is called in each can method before the read lock is
     * taken, since it may run the one-time database load under its own monitor.
     */
    public boolean canDownload() {
        //noinspection SimplifiableIfStatement
        boolean downloadable = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            if (downloadable) {
                // Downloadable only when nothing is installed and no version was ever recorded;
                // for example, installed version 3 with isInstalled false still returns false.
                return !_isInstalled && _installedVersion == -1;
            }

            return false;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean canArchive() {
        //noinspection SimplifiableIfStatement
        boolean archiveable = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            if (archiveable) {
                return _isInstalled;
            }

            return false;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean canUpdate() {
        //noinspection SimplifiableIfStatement
        boolean updateable = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            if (updateable) {
                // For example, installed 2 with server 5 gives true; installed 2 with server -1
                // (unknown or marked for deletion) gives false; installed -1 gives false whatever
                // the server version.
                return _installedVersion > -1
                        && _currentServerVersion != -1
                        && _installedVersion != _currentServerVersion;
            }

            return false;
        } finally {
            _readLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Setters">
    public void setInstalledVersion(ModificationKey key, int serverVersion) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            // An equal value produces no event and leaves the row clean.
            if (_installedVersion != serverVersion) {
                Queue<Object> oldValues = getCalculatedPropertyValues();
                changes.add(new PropertyChange<T>(getTyped(), "installedVersion", _installedVersion, serverVersion));
                _installedVersion = serverVersion;
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            if (changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes;
        // The comparison and the old-value snapshot are read before the write lock is taken; only
        // the assignment is made under the lock.
        if (_isInstalled != installed) {
            changes = new ArrayList<PropertyChange<T>>();
            Queue<Object> oldValues = getCalculatedPropertyValues();
            changes.add(new PropertyChange<T>(
                    getTyped(),
                    "isInstalled",
                    _isInstalled,
                    installed
            ));

            _writeLock.lock();
            try {
                _isInstalled = installed;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldValues));
                if (changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // No change event is sent for this property.
        if (_shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                _shouldPersist = shouldPersist;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    public File getTempFile(ModificationKey key) throws IOException {
        // Here the key is checked under the write lock, unlike in the other keyed methods.
        _writeLock.lock();
        try {
            if (!validateKey(key)) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }

            // A new file is made when none is recorded or the recorded one no longer exists, and
            // because the path is stored, the row is marked dirty.
            if (_tempFile == null || !_tempFile.exists()) {
                File cacheDir = MainApplication.getAppContext().getCacheDir();

                // The UUID prefix meets createTempFile's three-character minimum, and the method
                // inserts random characters before the suffix, so each new file gets a distinct
                // name.
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
                _persisted.set(false);
            }

            return _tempFile;
        } finally {
            _writeLock.unlock();
        }
    }

    public File getRoot() {
        _writeLock.lock();
        try {
            if (_root == null) {
                if (_volumeId == null) {
                    // Without an assigned volume the root is derived from the selected location and not kept
                    StorageLocation selectedLocation = _storageUtils.getLocation(
                            _storageUtils.getSelectedLocationVolumeId()
                    );
                    // Any missing location or directory yields null rather than an exception.
                    if (selectedLocation == null) {
                        return null;
                    }
                    File selectedFile = selectedLocation.getFile();
                    if (selectedFile == null) {
                        return null;
                    }
                    // This path is not stored in _root, so a later change of the selected volume
                    // changes the result.
                    return _fileUtils.createFile(selectedFile, getLocalStorageId());
                }
                StorageLocation location = _storageUtils.getLocation(_volumeId);
                if (location == null) {
                    return null;
                }
                File locationFile = location.getFile();
                if (locationFile == null) {
                    return null;
                }
                // The root is cached only once a volume id is set; after that it stays fixed even
                // if setVolumeId changes _volumeId.
                _root = _fileUtils.createFile(locationFile, getLocalStorageId());
                _persisted.set(false);
            }

            return _root;
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public void setVolumeId(ModificationKey key, String volumeId) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Guava's Objects.equal treats two nulls as equal, so setting null twice does not
            // dirty the row.
            if (!Objects.equal(volumeId, this._volumeId)) {
                _volumeId = volumeId;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public String getVolumeId() {
        _readLock.lock();
        try {
            return _volumeId;
        } finally {
            _readLock.unlock();
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Notification">
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        // Null until postConstruct has run.
        return _changedSignal;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Operation Intelligence">
    public boolean isNewStateChangingOperationAllowed() {
        // May trigger the one-time database load of the stored operation.
        return _getCurrentStateChangingOperation() == null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utility">
    protected Queue<Object> getCalculatedPropertyValues() {
        // The order is fixed (download, archive, update), and getCalculatedChanges removes the
        // values in the same order.
        Queue<Object> list = new LinkedList<Object>();
        list.add(canDownload());
        list.add(canArchive());
        list.add(canUpdate());

        return list;
    }

    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

        // peek returns null on an empty queue, so a queue holding fewer than three values, or
        // holding a null, throws here; the queue is consumed as it is read.
        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        Object oldCanDownload = oldValues.remove();
        // safeAssign turns a null into false before the comparison with the live value.
        if (safeAssign((Boolean) oldCanDownload) != this.canDownload()) {
            changes.add(new PropertyChange<T>(
                    getTyped(),
                    "canDownload",
                    oldCanDownload,
                    this.canDownload()
            ));
        }

        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        Object oldCanArchive = oldValues.remove();
        // For example, after setInstalled(key, false) with no operation running, the old
        // canArchive true now reads false, giving a canArchive change from true to false.
        if (safeAssign((Boolean) oldCanArchive) != this.canArchive()) {
            changes.add(new PropertyChange<T>(
                    getTyped(),
                    "canArchive",
                    oldCanArchive,
                    this.canArchive()
            ));
        }

        if (oldValues.peek() == null) {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldCanUpdate = oldValues.remove();

        if (safeAssign((Boolean) oldCanUpdate) != this.canUpdate()) {
            changes.add(new PropertyChange<T>(
                    getTyped(),
                    "canUpdate",
                    oldCanUpdate,
                    this.canUpdate()
            ));
        }

        return changes;
    }

    /**
     * These overloads map null to a default: false for Boolean, and -1 for Integer and Long.
     */
    protected boolean safeAssign(Boolean boolVal) {
        return boolVal != null ? boolVal : false;
    }

    protected int safeAssign(Integer intVal) {
        return intVal != null ? intVal : -1;
    }

    protected long safeAssign(Long longVal) {
        return longVal != null ? longVal : -1;
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Access">
    public boolean validateKey(ModificationKey key) {
        _readLock.lock();
        try {
            // Identity comparison: only the exact key object held now matches, so a key handed out
            // before a rotation stops working.
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Persistence">
    private T getTyped() {
        return (T) this;
    }

    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the write, so only one of several concurrent callers reaches the
            // DAO, and nothing is written after unpersist; if createOrUpdate throws, the flag
            // stays true until another mutation clears it.
            if ((!_persisted.getAndSet(true)) && !_unpersisted.get()) {
                getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            // getAndSet makes the delete run at most once, however many times this is called.
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete(getTyped());
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Each subclass supplies the DAO for its own table; persist, unpersist and addToCache all go
     * through it.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;
    //</editor-fold>

    protected static class NewInstanceKey {
    }
}
