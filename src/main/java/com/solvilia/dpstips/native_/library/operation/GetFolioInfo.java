/*
 * Refreshes the library entry for one product id. doWork first reads any stored Folio with that
 * id, then fetches its descriptor from the distribution service and validates the response. Next
 * it reconciles store receipts and subscriptions with the entitlement service and the library. It
 * then applies the entitlement and the store's price and description to the descriptor, and
 * finally updates, replaces or creates the Folio in the LibraryModel. Between network stages,
 * checkForInterruption lets a cancelled run stop early. The services arrive through injected
 * fields, so they must be set before doWork runs.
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
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void>
{
    private final String _productId;
    /**
     * The stored folio, and later the result. doWork only queries the database while this is null.
     * It may be swapped for a replacement built from a descriptor with a different id.
     */
    protected Folio _existingFolio = null;

    private LibraryModel _libraryModel;

    @Inject
    DistributionService _distributionService;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    SettingsService _settingsService;

    public GetFolioInfo(LibraryModel libraryModel, String productId)
    {
        super(true);
        _libraryModel = libraryModel;
        // Marks the operation as cancelable, which gives the checkForInterruption calls in doWork
        // a way to end the run.
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Runs after the base class's setup so that the library model passed to the constructor
        // becomes this operation's owner.
        setOwner(_libraryModel);
    }

    public Folio getFolio()
    {
        // Null until doWork has found or built a folio. After the early return at 201 it still
        // refers to the folio that was just removed and unpersisted.
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable
    {
        if (_existingFolio == null)
        {
            try
            {
                // If several rows share the product id, only the first is used.
                List<Folio> existingFolios = Folio.getDao().queryForEq("productId", _productId);
                if (existingFolios != null && existingFolios.size() > 0)
                {
                    _existingFolio = existingFolios.get(0);
                }
                else
                {
                    _existingFolio = null;
                }
            }
            catch (SQLException e)
            {
                // A database failure is only logged. _existingFolio stays null and the run
                // continues as if nothing were stored.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);

        final DistributionException exception = validate(response);
        if (exception != null)
        {
            // The alert is shown before the exception is thrown, so callers see both the dialog
            // and the failure.
            handleException(exception, response);
            throw exception;
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        FolioDescriptor descriptor = null;
        boolean oldNeedsPersist = false;

        // If the response code is not counted as successful (for example a 304 that validate let
        // through), the descriptor stays null and the run ends at the IllegalArgumentException
        // below.
        if (response != null && response.descriptors != null &&
             HttpUtils.isHttpSuccessful(response.responseCode))
        {
            if (response.descriptors.size() > 0)
            {
                // Only the first descriptor left after rendition filtering is used.
                List<FolioDescriptor> folios = _renditionUtils.filterFolioByRenditions(response.descriptors);
                descriptor = folios.get(0);
            }

            if (descriptor == null && _existingFolio != null)
            {
                // The server no longer lists a folio we have stored, so it is removed from both
                // the model and the database. The method then returns normally instead of
                // throwing.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }
        
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        if (descriptor != null && !Strings.isNullOrEmpty(descriptor.productId))
        {
            if (_existingFolio != null && !_existingFolio.isFree() && descriptor.isFree)
            {
                // A folio that was paid and is now free has its price cleared. The price is
                // overwritten again below whenever the store returns product info.
                descriptor.price = "";
            }

            // Working copy of the subscriptions map. Each subscription found in a receipt is
            // removed from the copy, so anything left over is no longer in the store. For example,
            // if the library holds A and B and the receipts contain only A, then B is removed
            // below.
            Map<Subscription.SubscriptionHashKey, Subscription> subsCopy = _libraryModel.getSubscriptions().clone();

            List<Receipt> allReceipts = null;

            // Register receipts for this folio and sync subscriptions with the purchasing store.
            try
            {
                // A null purchasing service leaves allReceipts null, which skips the whole
                // reconciliation block, including removal of stale subscriptions.
                if (_purchasingServiceFactory.getPurchasingService() != null)
                {
                    allReceipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            }
            catch (InterruptedException e)
            {
                // An interruption is only logged. The run goes on without receipts, which also
                // skips the subscription sync.
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            boolean added = false;
            if (allReceipts != null)
            {
                for (Receipt subReceipt : allReceipts)
                {
                    if (subReceipt.type == Product.Type.SINGLE)
                    {
                        if (subReceipt.productId.equals(descriptor.productId))
                        {
                            String entitlementType = _existingFolio != null ? _existingFolio.getEntitlementType() : null;
                            // Registration is skipped when the stored folio already has an
                            // entitlement type other than UNSYNCED. It is only attempted for new
                            // folios, folios without an entitlement, and folios whose earlier
                            // registration failed in a way that left them UNSYNCED.
                            if (!Strings.isNullOrEmpty(entitlementType) && !entitlementType.equals("UNSYNCED"))
                            {
                                continue;
                            }

                            try
                            {
                                _entitlementService.registerReceipt(descriptor.id, subReceipt);
                                // The "receipt" mark can still be replaced by the entitlement
                                // lookup below whenever that lookup returns a list.
                                descriptor.entitlementType = "receipt";
                            }
                            //registration failed.
                            catch(Exception e)
                            {
                                //We catch these and just don't mark the folios as entitled.
                                if (e instanceof ViewerException && 
                                    (((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                    ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                    ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
                                {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                }
                                else
                                {
                                    // Any other failure counts as retryable. The UNSYNCED type
                                    // makes the check at 242 try registration again on a later
                                    // run.
                                    descriptor.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                }
                            }
                        }
                    }
                    else if (subReceipt.type == Product.Type.SUBSCRIPTION)
                    {
                        // Ensure that each subscription is correct
                        Subscription subscription = _folioFactory.createSubscription(subReceipt);

                        // A subscription not yet in the library is added only if its receipt
                        // registers. One that is already known is updated from the receipt
                        // instead.
                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
                        {
                            try
                            {
                                _entitlementService.registerSubscriptionReceipt(subReceipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                                added = true;
                            }
                            catch(Exception e)
                            {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", subReceipt.productId);
                            }
                        }
                        else
                        {
                            added = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, subReceipt) || added;
                        }

                        // The subscription leaves the copy even when its registration failed, so a
                        // failed new subscription is never treated as stale.
                        subsCopy.remove(subscription.getHashKey());
                    }
                }

                // Subscriptions not in store any more, remove them from the library.
                if (subsCopy.size() > 0)
                {
                    // The leftovers are copied into a list, then dropped from the model and
                    // deleted from the database with unpersist.
                    ArrayList<Subscription> toRemove = new ArrayList<Subscription>(subsCopy.values());
                    _libraryModel.removeSubscriptions(_key, toRemove);
                    // Subscriptions should be removed from DB.
                    for (Subscription subscription : toRemove)
                    {
                        subscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            ////////////      GET ENTITLEMENT FOR FOLIO       ////////////
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));
            // A null result keeps whatever entitlement type the receipt step set. An empty list
            // clears it to "", overriding "receipt" or "UNSYNCED".
            if (entitlements != null)
            {
                Entitlement myEntitlement = null;
                if (entitlements.size() > 0)
                {
                    myEntitlement = entitlements.get(0);
                }

                if (myEntitlement != null)
                {
                    // nullToEmpty keeps these descriptor fields non-null before they reach the
                    // folio.
                    descriptor.entitlementType = Strings.nullToEmpty(myEntitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(myEntitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(myEntitlement.subscriberType);
                }
                else
                {
                    descriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();


            List<Product> productInfo = getProductInfo(_productId);

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            if (productInfo != null)
            {
                // When several products come back, the descriptor's price and description are left
                // unchanged.
                if (productInfo.size() > 1)
                {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                }
                else if (productInfo.size() == 1)
                {
                    // Update the descriptor with information retrieved from the store.
                    Product product = productInfo.get(0);
                    updatePrice(descriptor, product.price);
                    updateStoreDescription(descriptor, product.description);
                }
                else
                {
                    // The store knows no such product, so the price is cleared. The store
                    // description is left as it was.
                    updatePrice(descriptor, null);
                }
            }

            // The model is persisted at the end only when a descriptor with a product id was
            // processed.
            oldNeedsPersist = true;
        }
        else
        {
            oldNeedsPersist = false;
        }

        if (descriptor == null)
        {
            // Reached when the response code was not counted as successful, or when no descriptor
            // was found and nothing was stored.
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        if (_existingFolio != null)
        {
            if (_existingFolio.getId().equals(descriptor.id))
            {
                // Same folio id, so the stored folio is updated in place and keeps its local
                // state.
                _existingFolio.updateWith(_key, descriptor);
            }
            else if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading())
            {
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                Folio myNewFolio = _folioFactory.createFolio(descriptor);
                List<Folio> folios = Lists.newArrayList(myNewFolio);
                _libraryModel.addFolios(_key, folios);
                _existingFolio = myNewFolio;
            }
        }
        else
        {
            Folio myNewFolio = _folioFactory.createFolio(descriptor);
            // A folio with no stored counterpart joins the model with setShouldPersist(false),
            // unlike the replacement built above.
            myNewFolio.setShouldPersist(_key, false);
            List<Folio> folios = Lists.newArrayList(myNewFolio);
            _libraryModel.addFolios(_key, folios);
            _existingFolio = myNewFolio;
        }

        if (oldNeedsPersist)
        {
            // Persists the whole library model, including the subscription changes made above.
            _libraryModel.persist();
        }
    }

    private List<Product> getProductInfo(String productId)
    {
        // Stays null when there is no purchasing service or the call is interrupted. The caller
        // then leaves the price and description untouched.
        List<Product> productInfo = null;
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                productInfo = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        }
        catch (final InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return productInfo;
    }

    private DistributionException validate(DistributionService.GetFoliosResponse response)
    {
        DistributionException exception = null;
        // The checks run in order, and the first match wins. An expired ticket gives
        // INVALID_TICKET. A null response, or a successful code with no descriptors, gives
        // UNKNOWN_ERROR. Any other unsuccessful code gives BAD_RESPONSE carrying that code, so a
        // 500 yields BAD_RESPONSE(500). A 304 yields no exception.
        if (response != null && response.ticketIsExpired)
        {
            exception = new DistributionException(ViewerExceptionCode.INVALID_TICKET, 
                                                "UpdateLibrary failed due to expired ticket", null, null, 0);
        }
        else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) 
        {
            exception = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, 
                    "UpdateLibrary Failed due to null response", null, null, 0);
        }
        else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304)
        {
            exception = new DistributionException(ViewerExceptionCode.BAD_RESPONSE, 
                    "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
        
        return exception;
    }

    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response)
    {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // Only alert when the library is empty or the ticket has expired.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // Any other case, including a different activity type or a LibraryActivity that
            // disables native alerts, falls to the log line below.
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert())
            {
                // The dialog is built on the UI thread through runOnUiThread, which posts it and
                // returns. The throw in doWork does not wait for the dialog to appear.
                currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String message = e.getUserFacingErrorMessage();
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(message);
                        builder.setNegativeButton(R.string.ok, null);
                        builder.create().show();
                    }
                });
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    private void updatePrice(FolioDescriptor folioInfo, String price)
    {
        // Null and empty prices both become "", so the descriptor never carries a null price.
        if (!Strings.isNullOrEmpty(price))
        {
            folioInfo.price = price;
        }
        else
        {
            folioInfo.price = "";
        }
    }

    private void updateStoreDescription(FolioDescriptor folioInfo, String description)
    {
        // Null and empty descriptions both become "".
        if (!Strings.isNullOrEmpty(description))
        {
            folioInfo.storeDescription = description;
        }
        else
        {
            folioInfo.storeDescription = "";
        }
    }
}
