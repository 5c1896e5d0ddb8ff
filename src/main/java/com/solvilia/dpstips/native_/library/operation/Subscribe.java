/*
 * Applies the result of a subscription purchase to the library. With an OK response and a receipt,
 * the factory builds a Subscription and the library's map is checked by its hash key. A new
 * subscription has its receipt registered with the entitlement service and is then added and
 * persisted. An existing one is updated in place and persisted only if that update changed it.
 * Already-owned, unavailable and error responses just log, while a missing response, a missing
 * receipt or an unrecognised response throws PurchasingException.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.exceptions.PurchasingException;
import com.solvilia.dpstips.native_.model.FolioFactory;
import com.solvilia.dpstips.native_.model.Subscription;
import com.solvilia.dpstips.native_.purchasing.PurchasingService;
import com.solvilia.dpstips.native_.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
  /**
   * Stores the library, product id and purchase response for doWork; the injected fields are not
   * set here and are filled separately by the injection adapter.
   */
  protected Subscribe(LibraryModel libraryModel, 
                      String productId,
                      PurchasingService.PurchaseResponse response)
  {
    super(true);
    
    _libraryModel = libraryModel;
    _response = response;
    _productId = productId;
  }
  
  @Override
  public void postConstruct()
  {
    // Superclass setup runs first, then the library model becomes the owner of this operation.
    super.postConstruct();
    
    setOwner(_libraryModel);
  }
  
  @Override
  protected void doWork() throws Throwable
  {
    // A null response fails the operation instead of being treated as a no-op.
    if (_response == null){
      throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
    }
    
    if (_response.response == PurchasingService.Response.OK)
    {
      DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
      
      // An OK response without a receipt can be neither registered nor stored, so it fails instead
      // of succeeding silently.
      if (_response.receipt == null)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
        throw new PurchasingException("No receipt found");
      }
      
      Subscription subscription = _folioFactory.createSubscription(_response.receipt);
      // The hash key of the freshly built Subscription decides between adding a new entry and
      // updating the one the library already holds.
      if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
      {
        //Only register receipts the library doesn't already hold
        registerSubscriptionReceipt(_response.receipt);
        
        // Reached only after registration succeeded; if registerSubscriptionReceipt throws,
        // nothing is added or persisted.
        _libraryModel.addSubscriptions(this._key, Arrays.asList(subscription));
        subscription.persist();
      }
      else
      {
        Subscription currentSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
        // updateWith reports whether anything changed, and persist runs only when it returns true.
        boolean persist = currentSubscription.updateWith(this._key, _response.receipt);
        
        if (persist)
        {
          currentSubscription.persist();
        }
      }
    }
    else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
    {
      // The already-owned, unavailable and error responses each end the operation normally after
      // logging, so the caller sees no exception.
      DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
      return;
    }
    else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
    {
      DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
      return;
    }
    else if (_response.response == PurchasingService.Response.ERROR) 
    {
      DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
      return;
    }
    else
    {
      // Any response value not handled above fails the operation.
      DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
      
      throw new PurchasingException("Reponse: " + _response);
    }    
  }
  
  /**
   * Registers the receipt and turns any failure into a PurchasingException. INVALID_PURCHASE and
   * PUBLICATION_CONFIGURATION carry an alert string id with a null message, which
   * PurchasingException replaces with its default text. NOT_FOUND and every other failure carry a
   * message and alert id 0. The original exception is logged but is not set as the cause.
   */
  private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
  {
    try
    {
      _entitlementService.registerSubscriptionReceipt(receipt);
    }
    catch (Exception e)
    {
      if (e instanceof ViewerException && 
          ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT,e, "Subscription receipt validation reported INVALID_PURCHASE.");
        throw new PurchasingException(null, R.string.alert_subscription_invalid_purchase);
      }
      else if (e instanceof ViewerException && 
          ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT,e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
        throw new PurchasingException(null, R.string.alert_subscription_publication_configuration); 
      }
      else if (e instanceof ViewerException &&
          ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT,e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
        throw new PurchasingException("Account ID not found");
      }
      else
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT,e, "Subscription receipt validation failed.");
        throw new PurchasingException("Subscription receipt validation failed.");
      }
    }  
  }

  /**
   * Filled by the injection adapter; doWork and registerSubscriptionReceipt both depend on them
   * being set.
   */
  @Inject EntitlementService _entitlementService;
  @Inject FolioFactory _folioFactory;
  
  private LibraryModel _libraryModel;
  private PurchasingService.PurchaseResponse _response;
  private String _productId;
}
