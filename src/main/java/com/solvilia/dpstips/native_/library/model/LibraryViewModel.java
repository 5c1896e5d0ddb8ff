/*
 * Keeps a filtered, sorted list of the library's folios for display and signals when that list
 * changes. A change handler on LibraryModel watches for a new state-changing operation. When that
 * operation is a library update or sign-out, a one-shot handler refreshes the list on the
 * background executor once the operation succeeds. updateDisplayableFolios copies the model's
 * folios, drops those hidden by viewer mode or the text filter, and sorts the rest. It dispatches
 * the changed signal only when the result differs from the previous list. The filter text is held
 * behind synchronized accessors because a refresh may run on the executor thread.
 */
package com.solvilia.dpstips.native_.library.model;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioDownloadProgress;
import com.solvilia.dpstips.native_.library.operation.LibraryUpdate;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationManager;
import com.solvilia.dpstips.native_.library.operation.SignOut;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal.Handler;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.signal.SignalFactory.SignalImpl;
import com.solvilia.dpstips.native_.utils.RenditionUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {
    // region Member Variables
    private List<Folio> _displayableFolios = null;
    /**
     * When this is null or empty, no folio is filtered out by text.
     */
    private String _filterConstraint = null;

    /**
     * Assigned during construction through the application graph, before the constructor reads
     * _operationManager.
     */
    @Inject BackgroundExecutor _executor;
    @Inject LibraryModel _libraryModel;
    @Inject OperationManager _operationManager;
    @Inject RenditionUtils _renditionUtils;
    @Inject SettingsService _settingsService;

    /**
     * Runs on each batch of LibraryModel property changes and only acts on
     * "currentStateChangingOperation".
     */
    private final Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> libraryModelPropertyChange : changes) {
                String propertyName = libraryModelPropertyChange.getPropertyName();
                if (propertyName.equals("currentStateChangingOperation")) {
                    Operation op = _libraryModel.getCurrentStateChangingOperation();
                    if (op instanceof LibraryUpdate || op instanceof SignOut) {
                        // addOnce ties the refresh to this one operation's completion, so each
                        // update or sign-out triggers at most one refresh.
                        op.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Handler<Operation<Void>> _updateDoneHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // A failed operation (non-null throwable) leaves the displayed list as it was.
            if (operation.getThrowable() == null) {
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
        }
    };

    private final Handler<Operation<Void>> _folioArchiveDoneHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
        }
    };

    private final Handler<List<Operation<?>>> _operationAddedHandler = new Handler<List<Operation<?>>>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onDispatch(List<Operation<?>> operationList) {
            // Only the first operation in the dispatched list is inspected, and get(0) throws if
            // the list is empty.
            Operation addedOperation = operationList.get(0);
            if (addedOperation != null) {
                if (addedOperation instanceof FolioDownload) {
                    final FolioDownload op = (FolioDownload) addedOperation;
                    op.getRemovedSignal().add(_folioDownloadDoneHandler);
                } else if (addedOperation instanceof FolioArchive) {
                    ((FolioArchive) addedOperation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Orders by date with the newest first, then by magazine title, then by folio number (both
     * case-insensitive), then stage folios first; at each level a null value sorts before a
     * non-null one.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio lhs, Folio rhs) {
            int diff = 0;
            Date lhsDate = lhs.getDate();
            Date rhsDate = rhs.getDate();
            if (lhsDate == null && rhsDate == null) {
                diff = 0;
            } else if (lhsDate == null) {
                // A folio without a date sorts ahead of every dated folio.
                diff = -1;
            } else if (rhsDate == null) {
                diff = 1;
            } else {
                // Sort by date, newest first
                diff = -lhsDate.compareTo(rhsDate);
            }

            if (diff == 0) {
                String lhsTitle = lhs.getMagazineTitle();
                String rhsTitle = rhs.getMagazineTitle();
                if (lhsTitle == null && rhsTitle == null) {
                    diff = 0;
                } else if (lhsTitle == null) {
                    diff = -1;
                } else if (rhsTitle == null) {
                    diff = 1;
                } else {
                    // sort by magazine title
                    diff = lhsTitle.compareToIgnoreCase(rhsTitle);
                }

                // Folio numbers compare as text, so with equal date and title, "10" sorts before
                // "2".
                if (diff == 0) {
                    String lhsFolioNumber = lhs.getFolioNumber();
                    String rhsFolioNumber = rhs.getFolioNumber();
                    if (lhsFolioNumber == null && rhsFolioNumber == null) {
                        diff = 0;
                    } else if (lhsFolioNumber == null) {
                        diff = -1;
                    } else if (rhsFolioNumber == null) {
                        diff = 1;
                    } else {
                        // finally, sort by folio number
                        diff = lhsFolioNumber.compareToIgnoreCase(rhsFolioNumber);
                    }
                }
                if (diff == 0) {
                    // Sort stage folios above other folios
                    diff = Boolean.valueOf(rhs.isStage()).compareTo(lhs.isStage());
                }
            }

            return diff;
        }
    };

    // endregion

    // region Public Signals
    private final SignalImpl<Void> _changedSignal;
    /**
     * Dispatches carry a null payload; listeners should call getDisplayableFolios for the new
     * list.
     */
    public SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }
    // endregion

    @Inject
    public LibraryViewModel(final SignalFactory signalFactory, LibraryModel libraryModel) {
        // Must come first, since the next line dereferences _operationManager, which is null until
        // injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

        _changedSignal = signalFactory.createSignal();

        // Registers on the constructor argument, while later reads go through the injected
        // _libraryModel field.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    // region Public API
    public void updateDisplayableFoliosAsync() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios() {
        // Read once, so a constraint set during this pass does not mix two filters.
        String constraint = getFilterConstraint();

        // Copies the values, so removing entries below never alters the model's own map.
        List<Folio> foliosToDisplay = new ArrayList<Folio>(_libraryModel.getFolios().values());

        for (Iterator<Folio> iterator = foliosToDisplay.iterator(); iterator.hasNext();) {
            Folio folio = iterator.next();
            if (_settingsService.isAdobeContentViewer()) {
                // Because && binds tighter than ||, a folio is dropped if it is neither free nor
                // viewable, or if it fails the text filter.
                if (!folio.isFree() && !folio.isViewable() || !folioMatchesConstraint(folio, constraint)) {
                    iterator.remove();
                }
            } else {
                // Outside that mode a folio is kept if it is viewable, has a running operation, is
                // free, or has a non-empty entitlement type or price, and it also matches the
                // filter.
                if (!((folio.isViewable())
                        || folio.getCurrentStateChangingOperation() != null
                        || folio.isFree()
                        || !Strings.isNullOrEmpty(folio.getEntitlementType())
                        || !Strings.isNullOrEmpty(folio.getPrice()))
                        || !folioMatchesConstraint(folio, constraint)) {
                    iterator.remove();
                }
            }
        }

        Collections.sort(foliosToDisplay, _folioComparator);

        // On the first call the field is null, so equals is false and the signal always fires
        // once; afterwards it fires only when the contents or order differ.
        if (!foliosToDisplay.equals(_displayableFolios)) {
            _displayableFolios = foliosToDisplay;
            _changedSignal.dispatch(null);
        }
    }

    public List<Folio> getDisplayableFolios() {
        // Returns null until the first refresh completes.
        return _displayableFolios;
    }
    // endregion

    // region Private API
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {
        boolean folioMatches = true;
        if (constraint != null && constraint.length() != 0) {
            // Case-insensitive substring match on title, folio number or product id; for example,
            // constraint "ab" matches title "Fab Weekly".
            String upperConstraint = constraint.toString().toUpperCase();
            folioMatches = (
                    (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(upperConstraint))
                            || (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(upperConstraint))
                            || (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(upperConstraint))
            );
        }
        return folioMatches;
    }
    // endregion

    // region Accessors
    public synchronized void setFilterConstraint(String filterConstraint) {
        _filterConstraint = filterConstraint;
    }

    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }
    // endregion
}
