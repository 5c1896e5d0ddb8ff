/*
 * Buys one folio through the store purchasing service, then records the entitlement on the folio.
 * doWork logs a start event and asks the service to purchase the folio's product id from the given
 * activity. It then branches on the response: OK logs completion, ITEM_ALREADY_OWNED looks up the
 * matching receipt, and BILLING_UNAVAILABLE or any other response fails with a
 * PurchasingException. On OK or owned, the receipt is registered with the entitlement service, and
 * setEntitled updates and persists the folio. alert shows failures to the user only when the
 * library screen is in front.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.solvilia.dpstips.native_.LibraryActivity;
import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.analytics.PurchaseType;
import com.solvilia.dpstips.native_.analytics.TrackEventType;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.library.operation.exceptions.PurchasingException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.PurchasingActivity;
import com.solvilia.dpstips.native_.purchasing.PurchasingService;
import com.solvilia.dpstips.native_.purchasing.PurchasingServiceFactory;
import com.solvilia.dpstips.native_.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {
  // The activity the purchase is made from
  private PurchasingActivity _activity;
  private Folio _folio;

  @Inject
  EntitlementService _entitlementService;
  @Inject
  TrackerService _trackerService;
  @Inject
  PurchasingServiceFactory _purchasingServiceFactory;
  @Inject
  PersistenceManager _persistenceManager;

  protected FolioPurchase(Folio folio, PurchasingActivity activity) {
    super(true);

    _folio = folio;
    _activity = activity;
  }

  @Override
  public void postConstruct() {
    super.postConstruct();
    // Ties the operation to its folio once the base class has finished its own setup.
    setOwner(_folio);
  }

  @Override
  protected void doWork() throws Throwable {
    String productId = _folio.getProductId();

    _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START,
        PurchaseType.SINGLE,
        productId,
        _folio.getId(),
        _folio.getIssueId(),
        _folio.getPrice(),
        _folio.getPriceAmountMicros(),
        _folio.getPriceCurrencyCode());

    // Checked up front so a missing service fails before any store call; the service is fetched
    // again from the factory each time it is used.
    if (_purchasingServiceFactory.getPurchasingService() == null) {
      throw new PurchasingException(null);
    }

    PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");

    // A null response indicates something went wrong
    if (response == null) {
      throw new PurchasingException(null);
    }

    // OK and ITEM_ALREADY_OWNED both end with the folio entitled, unless receipt registration
    // reports one of the hard rejections below.
    if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK) {
      // Track the completed purchase.
      if (response.response == PurchasingService.Response.OK) {
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE,
            PurchaseType.SINGLE,
            productId,
            _folio.getId(),
            _folio.getIssueId(),
            _folio.getPrice(),
            _folio.getPriceAmountMicros(),
            _folio.getPriceCurrencyCode());
      } else {
        DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
        List<Receipt> receipts = null;
        try {
          // An interrupted lookup is only logged; receipts stays null and the missing-receipt path
          // below fails the purchase.
          receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
        } catch (InterruptedException e) {
          DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }
        if (receipts != null) {
          for (Receipt r : receipts) {
            // Takes the first receipt whose product id matches and attaches it to the response, so
            // the registration below treats it like a fresh purchase.
            if (productId.equals(r.productId)) {
              response.receipt = r;
              DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
              break;
            }
          }
        }
        if (response.receipt == null) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
          alert(MainApplication.getResourceString(R.string.alert_library_not_found_receipt_error));
          throw new PurchasingException("Response: " + response.response);
        }
      }

      try {
        _entitlementService.registerReceipt(_folio.getId(), response.receipt);
        // Entitlement type receipt marks a purchase that the entitlement service accepted.
        setEntitled("receipt");
      } catch (Exception e) {
        if (e instanceof ViewerException) {
          ViewerException ve = (ViewerException) e;
          // Only these three error codes leave the folio unentitled; each one alerts and throws,
          // so the UNSYNCED fallback below is skipped.
          switch (ve.getErrorCode()) {
          case PUBLICATION_CONFIGURATION:
          case INVALID_PURCHASE:
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
            alert(ve.getUserFacingErrorMessage());
            // Operation errored, and purchase remains unregistered.
            throw new PurchasingException(null);
          case NOT_FOUND:
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
            alert(MainApplication.getResourceString(R.string.alert_server_product_purchased_nonexistent));
            // Operation errored, and purchase remains unregistered.
            throw new PurchasingException(null);
          default:
            // This is fine. Entitle the item anyway.
            break;
          }
        }
        // Any other failure: entitle the item anyway.
        setEntitled("UNSYNCED");
        // Logged after entitling, so the folio is already marked UNSYNCED even though registration
        // threw.
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
      }
    }

    else if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
      alert(MainApplication.getResourceString(R.string.alert_library_billing_unavailable));
      throw new PurchasingException("Response: " + response.response);
    }

    // Error
    else {
      // Every other response fails with the response value in the message and shows no alert.
      throw new PurchasingException("Response: " + response.response);
    }
  }

  /**
   * Writes only the id and entitlement type into a fresh descriptor, applies it to the folio, then
   * saves the folio; a database error is only logged and the in-memory entitlement stays.
   */
  private void setEntitled(String entitlementType) {
    FolioDescriptor descriptor = new FolioDescriptor();
    descriptor.id = _folio.getId();
    descriptor.entitlementType = entitlementType;
    _folio.updateWith(_key, descriptor);

    try {
      // Persist the  _folio to the database.
      _folio.persist();
    } catch (SQLException e) {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
    }
  }

  private void alert(final String message) {
    Activity currentActivity = MainApplication.getCurrentActivity();
    // The alert is dropped when the message is null, when the current activity is not a
    // LibraryActivity, or when that activity disables native alerts.
    if (message != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity)
        .shouldDisableNativeAlert()) {
      // The dialog is built and shown on the purchasing activity's UI thread, because alert is
      // called from doWork, which is not guaranteed to run on that thread.
      _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(_activity)
              .setMessage(message)
              .setPositiveButton(R.string.ok, null).show();
        }
      });
    }
  }
}
