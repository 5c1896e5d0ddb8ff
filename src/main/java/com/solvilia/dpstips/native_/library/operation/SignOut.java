/*
 * Signs the user out and then brings the library's folios in line with the loss of authorization.
 * doWork logs out through the AuthenticationProvider and takes one of two paths, chosen by
 * SettingsService. One path cancels folio downloads and deletes every folio that is not installed.
 * The other cancels entitled downloads and groups folios by product ID; when online, it rewrites
 * their entitlement data from a fresh entitlement list, and otherwise it clears only folios tagged
 * integrator. Both paths change folios through updateWith or removeFolios with the operation's
 * _key, and they persist the LibraryModel only when something changed.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.Entitlement;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementException;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

    /**
     * Injected fields are package-private so SignOut$$InjectAdapter can assign them; all are null
     * until injection, so doWork depends on it having run.
     */
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        this.setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        boolean needsPersist = false;

        _authenticationProvider.logout();
        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else { // Integrator
            // Cancel entitled downloads and refresh or clear the entitlements of folios.

            // Map all folios with a product ID to that product ID.
            Multimap<String, Folio> productIdToFolioMapping = HashMultimap.create();
            for (Folio folio : _libraryModel.getFolios().values()) {
                // Folios with a null or empty product ID are left out of the map, so they are
                // neither cancelled, updated nor cleared.
                if (Strings.isNullOrEmpty(folio.getProductId())) {
                    // null or empty ProductId
                    continue;
                }

                productIdToFolioMapping.put(folio.getProductId(), folio);

                // Only paid folios that are downloading and carry an entitlement type have their
                // download cancelled; every mapped folio, downloading or not, still takes part in
                // the entitlement update.
                if (folio.isFree() || !folio.isDownloading() || folio.getEntitlementType() == null) {
                    continue;
                }

                Operation stateChangingOp = folio.getCurrentStateChangingOperation();
                if (stateChangingOp != null && stateChangingOp instanceof BaseFolioDownload) {
                    // cancel any in progress download operations. we may not have the authorization any longer.
                    stateChangingOp.cancel();
                }
            }

            // Try to get the latest list of entitlements. If offline or unsuccessful,
            // clear the integrator entitlements instead.
            if (_networkUtils.isOnline()) {
                try {
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();
                    // A null list skips both the update and the fallback clearing, so control
                    // falls through to the final persist check with nothing changed.
                    if (entitlements != null) {
                        for (Entitlement entitlement : entitlements) {
                            // Example: folios A and B have product p1, C has p2, and the
                            // entitlements cover p1 only. A and B get p1's type and subscriber
                            // data, p1 is removed from the map, and C is left for the clearing
                            // loop below.
                            Collection<Folio> pendingUpdateFolios = productIdToFolioMapping.get(entitlement.productId);
                            if (!pendingUpdateFolios.isEmpty()) {
                                for (Folio pendingUpdateFolio : pendingUpdateFolios) {
                                    FolioDescriptor update = new FolioDescriptor();
                                    update.id = pendingUpdateFolio.getId();
                                    update.entitlementType = Strings.nullToEmpty(entitlement.type);
                                    update.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                                    update.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                                    // updateWith sits on the left of || so it still runs once
                                    // needsPersist is true; the flag ends true if any update
                                    // reported a change.
                                    needsPersist = pendingUpdateFolio.updateWith(_key, update) || needsPersist;
                                }

                                // Removing the product leaves only folios without a matching
                                // entitlement in the map; a second entitlement with the same
                                // product ID then finds an empty collection and is logged as not
                                // found.
                                productIdToFolioMapping.removeAll(entitlement.productId);
                            } else {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s"
                                        + "could not complete because the folio could not be found.", entitlement.productId);
                            }
                        }

                        // Clear the entitlements of all remaining folios.
                        for (Folio toUpdate : productIdToFolioMapping.values()) {
                            FolioDescriptor update = new FolioDescriptor();
                            update.id = toUpdate.getId();
                            update.entitlementType = "";
                            needsPersist = toUpdate.updateWith(_key, update) || needsPersist;
                        }

                        // Persist changes, if necessary
                        if (needsPersist) {
                            // The return below skips the persist check at the end of doWork, so
                            // this path must persist on its own.
                            _libraryModel.persist();
                        }

                        // All updates are handled, so there is nothing more to process.
                        return;
                    }
                } catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
                    // On failure, only folios whose entitlement type is exactly integrator are
                    // cleared; folios with other entitlement types keep them.
                    needsPersist = clearIntegratorEntitlements(productIdToFolioMapping.values()) || needsPersist;

                    // Clear (only) any Library Application tagged folios.
                }
            } else {
                // Clear (only) any Library Application tagged folios.
                needsPersist = clearIntegratorEntitlements(productIdToFolioMapping.values()) || needsPersist;
            }

            // Only persist here if necessary.
            if (needsPersist) {
                _libraryModel.persist();
            }
        }
    }

    /**
     * Cancels running downloads and removes all folios that are not installed.
     */
    private void doWorkForAdobeContentViewer() throws Throwable {
        List<Folio> toRemove = new ArrayList<Folio>();
        for (Folio folio : _libraryModel.getFolios().values()) {
            // Downloads are cancelled for every folio here, with no check of free or entitlement
            // state.
            Operation stateChangingOp = folio.getCurrentStateChangingOperation();
            if (stateChangingOp != null && stateChangingOp instanceof BaseFolioDownload) {
                // Cancel any in progress download operations.
                stateChangingOp.cancel();
            }

            if (!folio.isInstalled()) {
                toRemove.add(folio);
            }
        }

        // The model is persisted after removeFolios and before each folio's unpersist call, whose
        // result is not checked; with nothing to remove, nothing is persisted.
        if (toRemove.size() > 0) {
            // Remove the folios.
            _libraryModel.removeFolios(_key, toRemove);

            // Persist changes
            _libraryModel.persist();

            // Don't care if this removal fails or not.
            for (Folio folio : toRemove) {
                folio.unpersist();
            }
        }
    }

    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean needsPersist = false;
        for (Folio folio : folios) {
            // The comparison is null-safe, so a folio with no entitlement type is skipped.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor folioDescriptor = new FolioDescriptor();
                folioDescriptor.id = folio.getId();
                folioDescriptor.entitlementType = "";
                needsPersist = folio.updateWith(_key, folioDescriptor) || needsPersist;
            }
        }

        // True if any cleared folio reported a change, which tells the caller to persist.
        return needsPersist;
    }
}
