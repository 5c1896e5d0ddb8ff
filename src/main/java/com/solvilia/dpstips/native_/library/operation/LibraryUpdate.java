/*
 * Synchronises the local LibraryModel with the distribution server, the purchasing store and the
 * entitlement service as one cancelable Operation, then persists the model if anything changed.
 * doWork runs every step in a fixed order: fetch and check the folio list, reconcile local folios
 * with it, apply receipts and subscriptions, attach entitlements, then fetch store products for
 * prices and descriptions. Two working maps are shared across the helpers. _pendingRemovals starts
 * as a copy of every local folio and shrinks as the server confirms them, while
 * _pendingFolioUpdates collects descriptors by product ID until store data is merged in. Both maps
 * exist only while doWork runs, so the helpers must not be called outside it.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.entitlement.Entitlement;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.entitlement.exceptions.EntitlementException;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.exceptions.DistributionException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.Subscription;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.Product;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.purchasing.Receipt;
import com.solvilia.dpstips.native_.utils.HttpUtils;
import com.solvilia.dpstips.native_.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void>
{
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;

    /**
     * Copy of the model's folio map, keyed by folio ID. Anything still in it after reconciliation
     * is treated as missing from the server.
     */
    Map<String,Folio> _pendingRemovals = null;
    /**
     * Descriptors waiting for receipt, entitlement and store product data, keyed by product ID.
     * Several descriptors may share one product ID.
     */
    Multimap<String,FolioDescriptor> _pendingFolioUpdates = null;

    private LibraryModel _libraryModel;

    public LibraryUpdate( LibraryModel libraryModel )
    {
        // Marks the operation cancelable. The model is kept so that postConstruct can make it the
        // owner of this operation.
        super(true);

        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // Ownership is set here, after the superclass's postConstruct, rather than in the
        // constructor.
        this.setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable
    {
        // The working maps are rebuilt on every run. Working on a copy means that removing
        // confirmed folios from _pendingRemovals does not touch the model's own map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingFolioUpdates = HashMultimap.create();

        boolean shouldPersist = false;
        // A fetch failure does not stop the run. The exception is kept, the rest of the update
        // still works from local data, and the exception is rethrown at the very end after any
        // persisting.
        DistributionException distributionException = null;

        DistributionService.GetFoliosResponse foliosResponse = null;
        // The server is asked only when the content-viewer flag is off or the user is
        // authenticated; otherwise foliosResponse stays null and the local-only branch below runs.
        // The stored last-modified date is sent along, which is why a 304 response is handled
        // below.
        if( !_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated() )
        {
            foliosResponse = _distributionService.getFolios( _libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString() );
            try
            {
                checkResponse( foliosResponse );
            }
            catch( DistributionException e )
            {
                // handleException only logs the failure and may show a dialog; it does not
                // rethrow.
                distributionException = e;
                handleException( distributionException, foliosResponse );
            }
        }

        DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()" );
        checkForInterruption();

        // Full reconciliation needs both a successful code and a descriptor list. A successful
        // response with null descriptors has already been turned into an error by checkResponse,
        // and it still lands in the else branch here.
        if( foliosResponse != null && foliosResponse.descriptors != null && HttpUtils.isHttpSuccessful( foliosResponse.responseCode ) )
        {
            if( processLatestFolioList( foliosResponse ) )
            {
                shouldPersist = true;
            }
        }
        else
        {
            // A 304 brings no fresh list, so only folios that are not viewable and have server
            // version -1 are dropped. When the fetch failed or was skipped, nothing is removed.
            if( foliosResponse != null && foliosResponse.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED )
            {
                if( removeUnavailableFolios() )
                {
                    shouldPersist = true;
                }
            }
            // queue every local folio with a product ID for a store update
            for (Folio folio : _libraryModel.getFolios().values())
            {
                // The descriptor carries only the folio ID. The receipt, entitlement and price
                // steps fill in the rest before it is applied.
                if (!Strings.isNullOrEmpty(folio.getProductId()))
                {
                    FolioDescriptor folioDescriptor = new FolioDescriptor();
                    folioDescriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), folioDescriptor);
                }
                checkForInterruption();
            }
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();
        // Receipts, entitlements and store prices are skipped when the content-viewer flag is on.
        // In that case queued descriptors go straight to the final apply loop.
        if (!_settingsService.isAdobeContentViewer())
        {
            //Update receipts/subscriptions
            if (updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || shouldPersist)
            {
                shouldPersist = true;
            }
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            //the folioDescriptors were stuffed in pending updates.
            if (_pendingFolioUpdates.size() > 0)
            {
                updatePendingFolioDescriptorsWithEntitlements();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                List<Product> products = getProducts();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // When products is null (no purchasing service, or an interrupted lookup) nothing
                // is applied here. The descriptors stay queued and reach the final loop without
                // store data.
                if (products != null)
                {
                    // apply to folio descriptors
                    for (Product product : products)
                    {
                        String productId = product.id;
                        // This is an empty collection when no descriptor is queued for a returned
                        // product, so the inner loop then does nothing.
                        Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(productId);

                        for (FolioDescriptor folioDescriptor : folioDescriptors)
                        {
                            updatePrice(folioDescriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
                            updateStoreDescription(folioDescriptor, product.description);
                            applyDescriptorForFolio(folioDescriptor);
                        }
                        // Removing the product's entries means the loop below sees only
                        // descriptors for which the store returned nothing.
                        _pendingFolioUpdates.removeAll(productId);//clear the folioUpdate list.
                    }
                    // Queued descriptors with no matching product get their price, micros and
                    // currency set to empty strings and are then applied; their store description
                    // is left as it is. E.g. if products come back for p1 only, descriptors under
                    // p2 are cleared and applied here.
                    Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
                    while(iterator.hasNext())
                    {//clear the folioUpdate list.
                        FolioDescriptor folioDescriptor = iterator.next();
                        updatePrice(folioDescriptor, null, null, null);
                        applyDescriptorForFolio(folioDescriptor);
                        iterator.remove();
                    }
                }
                // Set even when products is null, because the queued descriptors are still applied
                // afterwards.
                shouldPersist = true;
            }
        }

        //need to find the products that can't match to inform the folio model.
        if( _pendingFolioUpdates.size() > 0 )
        {
            // Reached when the store steps were skipped or products was null. Descriptors whose
            // folio is missing stay in the map, which is discarded shortly after anyway.
            Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
            while( iterator.hasNext() )
            {//clear the folioUpdate list
                FolioDescriptor folioDescriptor = iterator.next();
                if( applyDescriptorForFolio( folioDescriptor ) )
                {
                    iterator.remove();
                }
            }
            shouldPersist = true;
        }

        //Processed all the operations above, persist if necessary
        if( shouldPersist )
        {
            // A single persist call covers every change made above.
            _libraryModel.persist();
        }

        // The working maps are dropped so their state does not outlive the run.
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        //Re-throw the distribution error, if any
        if( distributionException != null )
        {
            // Rethrown only after persisting, so local changes are saved even when the server
            // fetch failed.
            throw distributionException;
        }
    }

    /**
     * Used only on a 304 response, when _pendingRemovals still holds every local folio. Returns
     * true if at least one folio was removed.
     */
    private boolean removeUnavailableFolios() throws SQLException
    {
        boolean foliosWereRemoved = false;
        List<Folio> foliosToBeRemoved = new ArrayList<Folio>();

        // collect folios that are not viewable and have a server version of -1
        for( Folio folio : _pendingRemovals.values() )
        {
            // Both conditions are required. A folio that is viewable, or has any server version
            // other than -1, is kept.
            if( !(folio.isViewable()) && folio.getCurrentServerVersion() == -1 )
            {
                foliosToBeRemoved.add( folio );
            }
        }

        // remove folios that should be remove
        if( foliosToBeRemoved.size() > 0 )
        {
            // Each folio is removed from the model first and then deleted from storage with
            // unpersist.
            _libraryModel.removeFolios( _key, foliosToBeRemoved );
            for( Folio removedFolio : foliosToBeRemoved )
            {
                removedFolio.unpersist();
            }
            foliosWereRemoved = true;
        }

        return foliosWereRemoved;
    }

    //Update library model with latest folios from the Store
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse folioList) throws SQLException {
        // Returns true when a folio was added, removed, newly flagged to persist or changed by its
        // descriptor; marking folios for deletion alone does not set it. E.g. with local A and B
        // and server B and C: B is updated and taken out of _pendingRemovals, and C is created and
        // added. A is removed if it is not viewable, or marked for deletion otherwise.
        boolean shouldPersist = false;

        List<Folio> foliosToBeAdded = new ArrayList<Folio>();
        List<Folio> foliosToBeRemoved = new ArrayList<Folio>();

        List<FolioDescriptor> folios;
        // Descriptors whose renditions are filtered out here count as absent from the server, so
        // matching local folios end up in the removal pass below.
        folios = _renditionUtils.filterFolioByRenditions(folioList.descriptors);

        //Compare  existing folios to newly downloaded folios so that we know which folios need to be added or removed from the library
        //The newly downloaded folios will have passed the rendition filtering. So, those renditions, not yet supported, will be removed as well
        for( FolioDescriptor descriptor : folios )
        {
            // The lookup uses the working copy, so a folio found here is one the server still
            // lists.
            Folio localFolio = _pendingRemovals.get( descriptor.id );
            if( localFolio != null )
            {
                //Make sure the folio is persisted in the DB
                if( !localFolio.shouldPersist() )
                {
                    shouldPersist = true;
                    // Flags folios that were not yet persisted so that the next persist stores
                    // them.
                    localFolio.setShouldPersist( _key, true );
                }

                //Process the updated details of the folio
                if( processUpdatedFolioDetails( descriptor, localFolio ) )
                {
                    shouldPersist = true;
                }
            }
            else
            {
                // Only new folios with a product ID are queued for store data. The same descriptor
                // is queued, and applyDescriptorForFolio later merges the store data into the new
                // folio by its ID.
                foliosToBeAdded.add( _folioFactory.createFolio( descriptor ) );
                if(!Strings.isNullOrEmpty(descriptor.productId))
                {
                    _pendingFolioUpdates.put(descriptor.productId, descriptor);
                }
            }
        }

        // Remove downloaded folios from the list. The remaining folios in the map are no longer in the store
        for( Folio folio : _pendingRemovals.values() )
        {
            // remove any folios that are not viewable
            if( !( folio.isViewable() ) )
            {
                foliosToBeRemoved.add( folio );
            }
            else
            {
                // if we already have the folio locally, we don't want to delete it, but we are keeping track of when a folio is not returned from the server
                folio.markForDeletion(_key);
            }
        }

        // if we have any folios to be added to the list
        if( foliosToBeAdded.size() > 0 )
        {
            _libraryModel.addFolios( _key, foliosToBeAdded );
            shouldPersist = true;
        }
        //If we need to remove folios, we do it here
        if( foliosToBeRemoved.size() > 0 )
        {
            _libraryModel.removeFolios( _key, foliosToBeRemoved );
            for( Folio removedFolio : foliosToBeRemoved )
            {
                removedFolio.unpersist();
            }
            shouldPersist = true;
        }

        // Stored even when nothing changed, so the next request carries this list's date.
        _libraryModel.setServerLastModifiedDate( _key, folioList.lastModified );

        return shouldPersist;
    }

    //By this point, the folio has already been added to the library model, so we only need to update the existing folio
    private boolean processUpdatedFolioDetails(FolioDescriptor fd, Folio localFolio)
    {
        // Returns true only when the descriptor was applied at once and changed the folio. A
        // queued descriptor returns false; doWork sets shouldPersist for it later because the
        // queue is not empty.
        boolean shouldPersist = false;

        //If the returned folio was originally paid, when it is now free, we want to clear out the price metadata
        if( !localFolio.isFree() && fd.isFree )
        {
            // Clears the descriptor's price fields when a paid folio becomes free, so the old
            // price is not carried over when the descriptor is applied.
            fd.price = "";
            fd.priceAmountMicros = "";
            fd.priceCurrencyCode = "";
        }

        //The local folio is no longer eligible for deletion
        _pendingRemovals.remove( fd.id );

        //Check if this folio has a product ID associated with it
        if(!Strings.isNullOrEmpty(localFolio.getProductId()) && !Strings.isNullOrEmpty(fd.productId))
        {
            // Queued only when both sides have a product ID. The folio is then updated later with
            // store data by applyDescriptorForFolio, instead of now.
            _pendingFolioUpdates.put(fd.productId, fd);
        }
        else
        {
            // update the local folio with fd values if there is a difference
            if( localFolio.updateWith( _key, fd ) )
            {
                shouldPersist = true;
            }
        }

        return shouldPersist;
    }

    /**
     * Asks for every queued product ID in one call. Returns null when there is no purchasing
     * service or the lookup is interrupted; the interrupt is logged, not rethrown.
     */
    private List<Product> getProducts()
    {
        List<Product> products = null;
        try
        {
            if( _purchasingServiceFactory.getPurchasingService() != null )
            {
                products = _purchasingServiceFactory.getPurchasingService().getProducts( new ArrayList<String>( _pendingFolioUpdates.keySet() ) );
            }
        }
        catch( InterruptedException e )
        {
            DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store." );
        }

        return products;
    }


    /**
     * Copies entitlement type and subscriber fields from the entitlement service into queued
     * descriptors. If fetching entitlements fails, the descriptors are left as they were.
     */
    private void updatePendingFolioDescriptorsWithEntitlements()
    {
        // Copy of the queue. Entries are removed as entitlements match them, so what remains is
        // the set without an entitlement.
        Multimap<String, FolioDescriptor> unsyncedFolioDescriptors = HashMultimap.create(_pendingFolioUpdates);

        List<Entitlement> entitlements = null;
        try
        {
            entitlements = _entitlementService.getEntitlements();
        }
        catch( EntitlementException e )
        {
            DpsLog.e( DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements." );
            entitlements = null;
        }

        if( entitlements != null )
        {
            //Copy the entitlement info into the pending folio descriptors and track the ones left without an entitlement
            for( Entitlement entitlement : entitlements )
            {
                // Every descriptor for the product gets the entitlement, because several folios
                // can share one product ID.
                Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get( entitlement.productId );
                for( FolioDescriptor fd : folioDescriptors )
                {
                    // populate entitlement information in the folio
                    fd.entitlementType = Strings.nullToEmpty( entitlement.type );
                    // Null values become empty strings, so the descriptor never carries null
                    // entitlement fields.
                    fd.subscriberId = Strings.nullToEmpty( entitlement.subscriberId );
                    fd.subscriberType = Strings.nullToEmpty( entitlement.subscriberType );
                    unsyncedFolioDescriptors.remove( entitlement.productId, fd );
                }

                // An entitlement with no queued descriptor is only logged.
                if (folioDescriptors.isEmpty())
                {
                    DpsLog.w( DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId );
                }
            }

            // For all unentitled folios that are not unsynced, clear the entitlement type
            for (FolioDescriptor fd : unsyncedFolioDescriptors.values())
            {
                // Descriptors without an entitlement lose their type unless the local folio is
                // UNSYNCED, in which case the descriptor's value is left alone. The receipt step
                // retries registration for UNSYNCED folios on later runs.
                Folio folio = _libraryModel.getFolios().get(fd.id);
                String folioEntitlementType = folio.getEntitlementType();
                if (!"UNSYNCED".equals(folioEntitlementType))
                {
                    fd.entitlementType = "";
                }
            }
        }
    }

    /**
     * Registers single-issue purchase receipts and syncs subscriptions with the store's receipts.
     * Returns true only when a subscription was added or updated. Receipt entitlements are written
     * to queued descriptors, which doWork persists because the queue is not empty.
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
    {
        List<Receipt> receipts = null;
        boolean dataChanged = false;

        // Copy of the model's subscriptions; each one matched by a subscription receipt is taken
        // out, and those left at the end are removed. If receipts stays null (no purchasing
        // service, or an interrupted call), nothing is taken out and every subscription is
        // removed.
        Map<Subscription.SubscriptionHashKey,Subscription> subscriptionClone = _libraryModel.getSubscriptions().clone();

        try
        {
            if( _purchasingServiceFactory.getPurchasingService() != null )
            {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        }
        catch( InterruptedException e )
        {
            DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store." );
            receipts = null;
        }

        if( receipts != null )
        {
            for( Receipt receipt : receipts )
            {
                if( receipt.type == Product.Type.SINGLE )
                {
                    // Only the first queued descriptor for the product gets the receipt.
                    // HashMultimap keeps no order, so when several folios share a product, which
                    // one gets it is unspecified.
                    FolioDescriptor fd = Iterables.getFirst(_pendingFolioUpdates.get( receipt.productId ), null);
                    if( fd != null )
                    {
                        Folio folio = _libraryModel.getFolios().get( fd.id );
                        String entitlementType = folio.getEntitlementType();

                        //Register the receipt if the folio has no entitlement yet or is unsynced
                        if( Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED") )
                        {
                            try
                            {
                                _entitlementService.registerReceipt( fd.id, receipt );
                                fd.entitlementType = "receipt";
                            }
                            catch( Exception e )
                            {
                                // if there is a permanent purchase validation failure
                                if( e instanceof ViewerException &&
                                    ( ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                      ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                      ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.NOT_FOUND ) )
                                {
                                    DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", fd.productId );
                                }
                                else
                                {
                                    // if there is a transient validation failure
                                    fd.entitlementType = "UNSYNCED";
                                    DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", fd.productId );
                                }
                            }
                        }
                    }
                    else
                    {
                        DpsLog.w( DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId );
                    }
                }
                else if( receipt.type == Product.Type.SUBSCRIPTION )
                {
                    Subscription subscription = _folioFactory.createSubscription( receipt );

                    //If the subscription is not in the library model yet, register it and add it to the library model
                    if( !_libraryModel.getSubscriptions().containsKey( subscription.getHashKey() ) )
                    {
                        try
                        {
                            _entitlementService.registerSubscriptionReceipt( receipt );
                            _libraryModel.addSubscriptions( _key, Arrays.asList(subscription) );
                            dataChanged = true;
                        }
                        catch( Exception e)
                        {
                            DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId );
                        }
                    }
                    else
                    {
                        //The subscription is already in the library model, so we update it with the receipt details
                        Subscription librarySubscription = _libraryModel.getSubscriptions().get( subscription.getHashKey() );
                        // updateWith is evaluated first, so the update always runs even when
                        // dataChanged is already true.
                        dataChanged = librarySubscription.updateWith(_key, receipt) || dataChanged;
                    }
                    // Taken out of the removal copy even if registering a new subscription failed,
                    // so that failure does not remove anything.
                    subscriptionClone.remove( subscription.getHashKey() );
                }
            }
        }

        //Any subscription remaining in the remove set has no receipt anymore
        if( subscriptionClone.size() > 0 )
        {
            ArrayList<Subscription> subscriptionModels = new ArrayList<Subscription>( subscriptionClone.values() );
            // Removed from the model first, then each subscription is deleted from storage.
            _libraryModel.removeSubscriptions( _key, subscriptionModels );
            for( Subscription removedSubscription : subscriptionModels )
            {
                removedSubscription.unpersist();
            }
        }

        return dataChanged;
    }

    //Applies the descriptor to its folio; returns false if the folio cannot be found
    private boolean applyDescriptorForFolio(FolioDescriptor folioDescriptor)
    {
        // The result of updateWith is ignored: true means only that the folio was found. The final
        // loop in doWork keeps descriptors for which this returns false.
        boolean pricingUpdateCompleted = false;
        Folio folio = _libraryModel.getFolios().get( folioDescriptor.id );
        if (folio != null)
        {
            folio.updateWith(_key, folioDescriptor);
            pricingUpdateCompleted = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", folioDescriptor.id);
        }

        return pricingUpdateCompleted;
    }

    /**
     * An expired ticket takes precedence over any response code. Otherwise, a null response, or a
     * successful code with null descriptors, is UNKNOWN_ERROR. Any other unsuccessful code except
     * 304 is BAD_RESPONSE carrying that code. E.g. a 500 throws BAD_RESPONSE with 500, and a 304
     * is never a BAD_RESPONSE.
     */
    private void checkResponse( DistributionService.GetFoliosResponse foliosResponse ) throws DistributionException
    {
        if( foliosResponse != null && foliosResponse.ticketIsExpired )
        {
            throw new DistributionException( ViewerExceptionCode.INVALID_TICKET,"UpdateLibrary failed due to expired ticket", null,
                                             null, 0 );
        }
        else
        {
            if( foliosResponse == null)
            {
                throw new DistributionException( ViewerExceptionCode.UNKNOWN_ERROR,"UpdateLibrary Failed due to null response", null, null, 0 );
            }
            else if( HttpUtils.isHttpSuccessful( foliosResponse.responseCode ) && foliosResponse.descriptors == null)
            {
                throw new DistributionException( ViewerExceptionCode.UNKNOWN_ERROR,"UpdateLibrary Failed due to null response", null, null, 0 );
            }
            else if( !HttpUtils.isHttpSuccessful( foliosResponse.responseCode ) && foliosResponse.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED )
            {
                throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE,"UpdateLibrary Failed due to Bad Distribution Response", null, null, foliosResponse.responseCode );
            }
        }
    }

    /**
     * Logs every failure, but alerts the user only when the library is empty or the ticket is
     * invalid. Even then, the alert appears only if the current activity is a LibraryActivity that
     * allows native alerts.
     */
    private void handleException(final DistributionException e, final DistributionService.GetFoliosResponse foliosResponse )
    {
        DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", foliosResponse );

        //Only show the error to the user if there are no folios in the library model or the ticket is invalid
        if(_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if( currentActivity != null && currentActivity instanceof LibraryActivity && !( ( LibraryActivity ) currentActivity).shouldDisableNativeAlert() )
            {
                // Android dialogs must be shown from the UI thread, so the dialog is built inside
                // runOnUiThread.
                currentActivity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String errorMessage = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity );
                        builder.setMessage( errorMessage );

                        // A single OK button with no listener, so tapping it only closes the
                        // dialog.
                        builder.setNegativeButton( R.string.ok, null );
                        builder.create().show();
                    }
                } );
            }
            else
            {
                DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null" );
            }
        }
    }

    /**
     * Null or empty inputs become empty strings, so each of the three price fields is always
     * overwritten. E.g. updatePrice(fd, null, null, null) clears all three.
     */
    private void updatePrice( FolioDescriptor fd, String fullPrice, String priceInMicroCurrency, String priceCurrencyCode )
    {
        //Update price
        if( !Strings.isNullOrEmpty(fullPrice) )
        {
            fd.price = fullPrice;
        }
        else
        {
            fd.price = "";
        }

        //Update price in micro currency
        if( !Strings.isNullOrEmpty( priceInMicroCurrency ) )
        {
            fd.priceAmountMicros = priceInMicroCurrency;
        }
        else
        {
            fd.priceAmountMicros = "";
        }

        //Update price currency
        if( !Strings.isNullOrEmpty( priceCurrencyCode ) )
        {
            fd.priceCurrencyCode = priceCurrencyCode;
        }
        else
        {
            fd.priceCurrencyCode = "";
        }
    }

    /**
     * Same rule as for prices: a null or empty description becomes an empty string.
     */
    private void updateStoreDescription( FolioDescriptor fd, String description )
    {
        if( !Strings.isNullOrEmpty( description ) )
        {
            fd.storeDescription = description;
        }
        else
        {
            fd.storeDescription = "";
        }
    }
}
