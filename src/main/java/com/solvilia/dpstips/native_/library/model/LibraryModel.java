package com.solvilia.dpstips.native_.library.model;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationFactory;
import com.solvilia.dpstips.native_.library.operation.OperationOwner;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.library.operation.SignOut;
import com.solvilia.dpstips.native_.library.operation.Subscribe;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.model.Subscription;
import com.solvilia.dpstips.native_.model.Subscription.SubscriptionHashKey;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.PurchasingService;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.AssetUtils;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared library state. Changing folios, subscriptions or the last-modified date needs the current
 * modification key, which only the running state-changing operation holds. At most one such
 * operation runs at a time.
 */
@Singleton
public class LibraryModel implements OperationOwner {
    /**
     * Attributes
     */
    @Inject PersistenceManager _persistenceManager;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject FolioFactory _folioFactory;
    @Inject AssetUtils _assetUtils;
    @Inject SettingsService _settingsService;

    /**
     * Replaced whenever the state-changing operation completes, so a key handed out earlier stops
     * validating.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * Also serves as the lock for the one-time folio load. It is set before loading, so the load
     * is tried once even if it fails.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<SubscriptionHashKey, Subscription>();
    private String _serverLastModifiedDate = null;
    private Subscription _activeSubscription = null;

    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    final AuthenticationProvider _authenticationProvider;

    /**
     * Field initializers, including the handlers below, run before this body, so the handler added
     * here is not null. _changedSignal is assigned first because that handler dispatches on it.
     */
    @Inject public LibraryModel(SignalFactory signalFactory_, AuthenticationProvider authenticationProvider_) {
        _changedSignal = signalFactory_.createSignal();
        _authenticationProvider = authenticationProvider_;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * @return map of folios currently on device
     */
    public SignalingMap<String, Folio> getFolios() {
        try {
            return _getFolios();
        } catch (SQLException ex) {
            // Falls back to the map as loaded so far, which may be empty.
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
            return _folios;
        }
    }
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized (_haveLoadedFolios) {
            // The flag is set before loading, so later callers skip the load and get the map as it
            // stands.
            if (_haveLoadedFolios.getAndSet(true) == false) {
                synchronized (this) {
                    try {
                        // Load Folios from database into _folios map
                        for (Folio folio: Folio.getDao()) {
                            // Keeps a folio that should persist or has an installed version above
                            // -1. The rest are removed from storage and left out of the map.
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1) {
                                _folios.put(folio.getId(), folio);
                            } else {
                                folio.unpersist();
                            }
                        }
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                    }
                }
            }
        }

        return _folios;
    }

    /**
     * @return map of the user's subscriptions
     */
    public SignalingMap<SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }
    private SignalingHashMap<SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            // Set before loading, so the refresh below, which calls back into _getSubscriptions on
            // this thread, gets the map instead of loading again.
            if (_haveLoadedSubscriptions.getAndSet(true) == false) {
                try {
                    synchronized (this) {
                        // Load Subscriptions from database into _subscriptions map
                        for (Subscription subscription: Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }

                        // The active subscription is only derived by the refresh, so it must run
                        // after the initial load.
                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                }
            }
        }

        return _subscriptions;
    }


    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Add a list of folios to the library's _folios map.
     * Dispatches the Library.'foliosAdded'.SignalingMap.changedSignal, which can be listened to using
     * folios.getChangedSignal().
     *
     * @throws IllegalArgumentException if you do not have a valid modificationKey (obtained from
     * registerOperation). In general, this means you cannot add folios without being involved in an
     * operation modifying the library (like library.update() or library.subscribe())
     *
     * @param modificationKey authorizing modification of folios
     * @param folios list of folios
     */
    public void addFolios(ModificationKey modificationKey, List<Folio> folios) {
        // Identity check against the current key, so a key from a finished operation fails.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            // Folios with the same id collapse into one entry, and the last one in the list wins.
            Map<String, Folio> foliosToAdd = new HashMap<String, Folio>();
            for (Folio folio: folios) {
                foliosToAdd.put(folio.getId(), folio);
            }
            // Loads before taking the lock on this, so the load lock is taken before this lock, as
            // in _getFolios.
            SignalingHashMap<String, Folio> folioMap = _getFolios();
            synchronized (this) {
                folioMap.putAll(foliosToAdd);
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
        }
    }

    /**
     * Remove a list of folios from the library's _folios map.
     * Dispatches the folios map's changed signal, which can be listened to using
     * folios.getChangedSignal().
     *
     * @throws IllegalArgumentException if you do not have a valid modificationKey (obtained from
     * registerOperation) and not every folio accepts the key. In general, this means you cannot remove
     * folios without being involved in an operation modifying the library or those folios
     *
     * @param modificationKey authorizing modification of folios
     * @param folios list of folios
     */
    public void removeFolios(ModificationKey modificationKey, List<Folio> folios) {
        // Allowed if the library key matches, otherwise only if every folio accepts the key. An
        // empty list with a non-library key is refused, since the loop never sets the flag.
        boolean areFoliosOwned = validateKey(modificationKey);
        if( !areFoliosOwned ){
            for( Folio folio : folios){
                areFoliosOwned = folio.validateKey(modificationKey);
                if( !areFoliosOwned){
                    break;
                }
            }
        }
        if( ! areFoliosOwned ){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            List<String> foliosToRemove = new ArrayList<String>();
            for (Folio folio: folios) {
                foliosToRemove.add(folio.getId());
            }

            SignalingHashMap<String, Folio> folioMap = _getFolios();
            synchronized (this) {
                folioMap.removeAll(foliosToRemove);
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
        }
    }

    public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptionList) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        Map<SubscriptionHashKey, Subscription> subscriptionsToAdd = new HashMap<SubscriptionHashKey, Subscription>();
        for (Subscription subscription: subscriptionList) {
            subscriptionsToAdd.put(subscription.getHashKey(), subscription);
        }

        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        synchronized (this) {
            subscriptions.putAll(subscriptionsToAdd);
            // Adding or removing can change which subscription has no end date, so the active one
            // is recomputed in the same locked step.
            refreshIsCurrentlySubscribed();
        }
    }
    public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptionList) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<SubscriptionHashKey> subscriptionsToRemove = new ArrayList<SubscriptionHashKey>();
        for (Subscription subscription: subscriptionList) {
            subscriptionsToRemove.add(subscription.getHashKey());
        }

        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
        synchronized (this) {
            subscriptions.removeAll(subscriptionsToRemove);
            refreshIsCurrentlySubscribed();
        }
    }

    /**
     * LibraryUpdate builder method
     * Starts a library update unless a state-changing operation is already running.
     */
    public LibraryUpdate update() {
        // Returns null and starts nothing while any state-changing operation runs, or if start
        // reports a double start.
        if (getCurrentStateChangingOperation() == null) {
            LibraryUpdate operation = _operationFactory.createUpdate(this);

            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }

        return null;
    }

    /**
     * SignIn builder method
     * Starts a sign-in unless a state-changing operation is already running.
     * @param username string to authenticate
     * @param password string to authenticate
     */
    public SignIn signIn(String username, String password) {
        if (getCurrentStateChangingOperation() == null) {
            SignIn operation = _operationFactory.createSignIn(username, password, null);

            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }

        return null;
    }

    /**
     * SignOut builder method
     * If there is a currentStateChangingOperation but it is an update, the update is cancelled and
     * sign-out is scheduled to run when that operation is removed.
     */
    public SignOut signOut() {
        SignOut signOutOperation = null;
        // Returns null when the sign-out is chained behind an update. It also returns null when a
        // different state-changing operation is running, and then no sign-out happens at all.
        Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
        if( stateChangingOperation == null ){
            signOutOperation = _signOut();
        }
        else if ( stateChangingOperation instanceof LibraryUpdate){
            // Stop the update and sign out when it is complete.
            LibraryUpdate update = (LibraryUpdate)stateChangingOperation;
            // Attached before cancelling, so the removal signal cannot fire before the handler is
            // listening.
            update.getRemovedSignal().addOnce(_chainedSignOutHandler);
            stateChangingOperation.cancel();
        }

        return signOutOperation;
    }

    /**
     * Rechecks, because another state-changing operation may have registered before the chained
     * handler runs; in that case nothing starts.
     */
    private SignOut _signOut() {
        if (getCurrentStateChangingOperation() == null) {
            SignOut operation = _operationFactory.createSignOut();

            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }

        return null;
    }

    public Subscribe subscribe(String platformProductId, PurchasingService.PurchaseResponse purchaseResponse) {
        Subscribe operation = null;

        // Unlike the other builders, this returns the operation even if start reported a double
        // start. It returns null only when another state-changing operation runs.
        if(getCurrentStateChangingOperation() == null) {
            operation = _operationFactory.createSubscribe(this, platformProductId, purchaseResponse);

            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
            }
        }

        return operation;
    }

    /**
     * Checks whether modificationKey matches the library's _modificationKey.
     * This should be used by anyone wishing to modify library state.
     *
     * @param modificationKey the key to check against
     * @return Does the key match?
     */
    public synchronized boolean validateKey(ModificationKey modificationKey) {
        // Reference equality, so only the exact instance handed out by registerOperation matches.
        return ( modificationKey == this._modificationKey );
    }

    /**
     * Getter for _currentStateChangingOperation.
     */
    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /**
     * Register an operation with the library, which would modify the library state upon completion.
     * This may only be called by operations, and all operations must call this in order to ensure
     * mutual exclusion and invalidation of modification rights when the operation ends
     *
     * @param operation the operation to register
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> propertyChanges = null;
        // Only state-changing operations receive the key; other operations are just tracked in
        // _currentOperations.
        if (operation.isStateChanging()) {
            // The rejected operation is neither keyed nor added to _currentOperations.
            if (_currentStateChangingOperation != null) {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }

            // Do not run two state-changing operations at once
            _currentStateChangingOperation = operation;
            operation.provideKey(_modificationKey);
            propertyChanges = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
        }

        _currentOperations.put(operation.getId(), operation);

        if(propertyChanges != null) {
            // Listeners run while the lock on this is still held.
            _changedSignal.dispatch(propertyChanges);
        }
    }

    /**
     * Unregister running operation
     *
     * @param operation the operation which is complete
     */
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        // For an operation that is not state-changing, this removal is all that happens and the
        // key stays valid.
        _currentOperations.remove(operation.getId());
        if (_currentStateChangingOperation == operation) {
            // Get a new modification Key
            _currentStateChangingOperation = null;
            // Invalidates the key the finished operation held.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changeList = PropertyChange.createList(this, "currentStateChangingOperation",
                    operation, null);
            _changedSignal.dispatch(changeList);
        }
    }

    /**
     * Getters and Setters
     */

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }
    public void setServerLastModifiedDate(ModificationKey modificationKey, String lastModifiedDateString) {
        // validateKey takes the lock by itself; the assignment takes it again separately.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        synchronized (this) {
            _serverLastModifiedDate = lastModifiedDateString;
        }
    }

    /**
     * Get whether the user is signed in.
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Get whether the user is subscribed
     */
    public boolean isCurrentlySubscribed() {
        // Make sure we've loaded activeSubscription
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }

        // True while the tracked subscription has no end date.
        return _activeSubscription != null;
    }
    /**
     * Picks the first subscription without an end date in the map's iteration order, which a
     * HashMap leaves unspecified. It watches only that subscription, so an end date set later
     * triggers another refresh.
     */
    private void refreshIsCurrentlySubscribed() {
        // make sure we've loaded all _subscriptions
        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();

        boolean dispatchChange = false;
        boolean newIsCurrentlySubscribed = false;

        // synchronize for exclusive access to subscriptions
        synchronized (this) {
            // Determine if the user is currently subscribed and at this time what their
            // active subscription is (the first one without an end date)
            for (Subscription subscription : subscriptions.values()) {
                // if this subscription has no end-date, we're currently subscribed through it
                if (subscription.getEndDate() == null) {
                    newIsCurrentlySubscribed = true;

                    // check if we need to start watching the Subscription change signal
                    if (_activeSubscription != subscription) {
                        // if we were already observing a Subscription signal, stop
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }

                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                        dispatchChange = true;
                    }
                    break;
                }
            }

            // No subscription without an end date remains, so the user is no longer subscribed.
            if (!newIsCurrentlySubscribed && _activeSubscription != null) {
                _activeSubscription = null;
                dispatchChange = true;
            }
        }

        // Dispatched after this block. Callers such as addSubscriptions may still hold the lock.
        // The old value is given as the opposite of the new one.
        if (dispatchChange) {
            _changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !newIsCurrentlySubscribed, newIsCurrentlySubscribed));
        }
    }

    /**
     * Persistence
     */
    public void persist() {
        // Subscriptions are written before folios. An SQLException stops the rest, so a failure
        // among subscriptions leaves every folio unwritten.
        try {
            Map<SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
            for (Subscription subscription: subscriptions.values()) {
                subscription.persist();
            }

            Map<String, Folio> folios = _getFolios();
            for ( Folio folio : folios.values() ){
                folio.persist();
            }
        } catch (SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Error when trying to persist LibraryModel state to database");
        }
    }

    /**
     * Handlers
     */

    // Handle call to sign out while performing a LibraryUpdate
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        // Added with addOnce, so it runs once when the cancelled update is removed.
        @Override
        public void onDispatch(Operation<Void> param) {
            // The update operation has been removed, so sign out.
            _signOut();
        }
    };

    // Handle changes in the Library Subscriptions model
    // (Check to see whether a subscription we're watching has an endDate modified)
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> changeList) {
            for (PropertyChange<Subscription> subscriptionChange : changeList) {
                // Only endDate can change the subscribed state; other properties are ignored.
                if (subscriptionChange.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    // Handle changes in the Library AuthenticationProvider model
    // (Check to see whether the user has signed in or signed out and update accordingly)
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean signedIn) {
            // Republished as an isSignedIn change on the library's own signal, with the old value
            // taken as the opposite of the new one.
            LibraryModel.this._changedSignal.dispatch(PropertyChange.createList(LibraryModel.this,"isSignedIn", !signedIn, signedIn));
        }
    };
}
