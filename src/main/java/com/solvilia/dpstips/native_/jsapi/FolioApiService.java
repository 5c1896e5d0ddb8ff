/*
 * Turns native Folio objects into the JSON shape used by the JavaScript bridge and pushes changes
 * to subclasses through sendFolioUpdate. init creates two signal handlers. addFolioSignals
 * registers those same handler instances on a folio's change signal and on the add and remove
 * signals of its current-operations collection, and removeFolioSignals unregisters them. Changes
 * then flow through onFolioChanged or onFolioCurrentOperationsChanged, which use
 * FOLIO_PROP_NAME_MAP and getFolioJsonValue to build a partial update. init must run before
 * addFolioSignals, since until then both handler fields are null.
 */
package com.solvilia.dpstips.native_.jsapi;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.BaseFolioDownload;
import com.solvilia.dpstips.native_.library.operation.FolioArchive;
import com.solvilia.dpstips.native_.library.operation.FolioPurchase;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationOwner;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * Native property names whose change makes onFolioChanged recompute the numeric "state" field.
     * The first two have no entry in FOLIO_PROP_NAME_MAP, so their changes reach JavaScript only
     * through that state value.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");

    /**
     * Keys are native property names as understood by getFolioJsonValue, and values are the field
     * names sent to JavaScript. Some are renamed: for example "isFree" goes out as "broker",
     * "storeDescription" as "description", and "description" as "folioDescription". A key without
     * a matching branch in getFolioJsonValue would always yield null.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {{
        put("id",               "id");
        put("downloadSize",     "downloadSize");
        put("magazineTitle",    "title");
        put("canDownload",      "isDownloadable");
        put("isViewable",       "isViewable");
        put("canArchive",       "isArchivable");
        put("canUpdate",        "isUpdatable");
        put("productId",        "productId");
        put("folioNumber",      "folioNumber");
        put("date",             "publicationDate");
        put("description",      "folioDescription");
        put("price",            "price");
        put("filter",           "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase",      "isPurchasable");
        put("entitlementType",  "entitlementType");
        put("hasSections",      "hasSections");
        put("isFree",           "broker");
        put("isCompatible",     "isCompatible");
        put("state",            "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    /**
     * Created by init and shared by every folio passed to addFolioSignals, so removeFolioSignals
     * can detach each folio by the same instance.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> libChanges) {
                onFolioChanged(libChanges);
            }
        };
        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    /**
     * Builds one partial update from a batch of property changes. The folio is taken from the
     * first change only, so every change in the list is treated as belonging to it. Each new value
     * is passed as initialValue, so plain properties are sent as they arrive, while derived ones
     * are recomputed from the folio.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> libChanges) {
        try {
            JSONObject folioJson = new JSONObject();
            Folio folio=null;
            boolean stateHasChanged=false;
            for(PropertyChange<Folio> libChange : libChanges ) {
               if(folio == null) {
                  folio=libChange.getChangedObject();
               }
               String propName = FOLIO_PROP_NAME_MAP.get(libChange.getPropertyName());
               Object value = getFolioJsonValue(folio, libChange.getPropertyName(), libChange.getNewValue());
               // Changes to properties missing from the map, such as "isInstalled", are skipped
               // here, and so are null values.
               if(propName != null && value != null) {
                  folioJson.put(propName, value);
               }
               if(FOLIO_STATE_PROPERTIES.contains(libChange.getPropertyName()))
               {
                  stateHasChanged=true;
               }

               // isThirdPartyEntitled is derived from the entitlement type, so it is resent
               // whenever that type changes.
               if("entitlementType".equals(libChange.getPropertyName())) {
                  folioJson.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
               }

               // Price and entitlement type both depend on isFree: free folios show the price_free
               // string, and they count as entitlement 1 when no type is stored. Both are
               // therefore refreshed along with it.
               if("isFree".equals(libChange.getPropertyName())) {
                    folioJson.put("price",              getFolioJsonValue(folio, "price", null));
                    folioJson.put("entitlementType",    getFolioJsonValue(folio, "entitlementType", null));
               }
           }
           if(stateHasChanged)
           {
              // getFolioState returns null while archiving, and org.json's put with a null value
              // removes the key, so no state is sent then.
              folioJson.put("state", getFolioState(folio));
           }

           // An empty change list leaves folio null and sends nothing; a batch that produced no
           // fields also sends nothing.
           if(folio != null && folioJson.length() > 0) {
                sendFolioUpdate(folioJson, folio);
            }
        }
        catch(JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * The operation list is used only to find the folio, through the first operation's owner. The
     * update always lists every key currently in that folio's operation collection, so adds and
     * removes share this path. An empty list, or an owner that is not a Folio, sends nothing.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {
        if (operations.size() > 0) {
            OperationOwner operationOwner = operations.get(0).getOwner();
            if (operationOwner instanceof Folio) {
                Folio folio = (Folio) operationOwner;
                JSONArray currentOpKeys = new JSONArray();
                for (String operationKey : folio.getCurrentOperations().keySet()) {
                    currentOpKeys.put(operationKey);
                }

                JSONObject updateJson = new JSONObject();
                try {
                    updateJson.put("currentTransactions", currentOpKeys);
                    sendFolioUpdate(updateJson, folio);
                }
                catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    protected void addFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            // The same handler listens to both add and remove, so starting an operation and
            // finishing one each resend currentTransactions.
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if(folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Builds a full snapshot. Every map entry is resolved with no initial value, so each value is
     * read from the folio and stored under its JavaScript name. A null result leaves the key out,
     * because put with null removes it.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        //create full json response
        JSONObject folioJson = new JSONObject();
        folioJson.put("type", "Folio");

        for( Map.Entry<String,String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
            folioJson.put(entry.getValue(), getFolioJsonValue(folio, entry.getKey(), null));
        }

        return folioJson;
    }

    protected String getFolioBroker(Folio folio) {
        // The returned string is what JavaScript sees in the "broker" field.
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * Precedence works as follows. An active download (201) or purchase (101) overrides the stored
     * flags, and an archive returns null so no state is reported. Any other operation type falls
     * through to the static checks, where installed beats downloadable and downloadable beats
     * purchasable. Example: with no operation, not installed and canDownload true, the result is
     * 200.
     */
    protected Integer getFolioState(Folio folio) {
        Operation currentOp = folio.getCurrentStateChangingOperation();
        Integer downloadState=0;

        if(currentOp != null)  //if we are doing an operation we are downloading or purchasing right now
        {                   //0 is not downloading
            if(currentOp instanceof BaseFolioDownload)
            {
                downloadState = 201;
            }
            else if(currentOp instanceof FolioPurchase)
            {
                downloadState = 101;
            }
            else if(currentOp instanceof FolioArchive)
            {
                return null;       //if we are archiving we don't report a status back
            }
        }

        if(downloadState == 0)                      //if we haven't determined that we are downloading or purchasing yet:
        {
            if(folio.isInstalled()) //if we are installed we are DOWNLOADED!
            {
                downloadState = 1000;
            }
            else if(folio.canDownload())
            {
                downloadState = 200;         //200 is can download
            }
            else if(folio.canPurchase()) //in this case this item is not installed here and is not valid for download therefore it is available for purchase
            {
                downloadState = 100; //100 is can purchase
            }
            else                                 //otherwise you can't download it or purchase it so we send a weird state 50
            {
                downloadState = 50;
            }
        }

        return downloadState;
    }

    /**
     * A null or empty entitlement string yields 1 for free folios and 0 otherwise. An unrecognised
     * non-empty string such as "gift" yields 0 even when the folio is free, because the isFree
     * branch is reached only when the string is empty.
     */
    protected int getFolioEntitlementType(Folio folio) {
        String entitlementType = folio.getEntitlementType();

        if(!Strings.isNullOrEmpty(entitlementType))
        {
            if(entitlementType.equals("free")) {
               return 1;
            } else if(entitlementType.equals("receipt")) {
               return 2;
            } else if(entitlementType.equals("subscription")) {
               return 3;
            } else if(entitlementType.equals("integrator")) {
               return 4;
            } else if(entitlementType.equals("promotion")) {
               return 5;
            }
        }
        else if(folio.isFree()) {
           return 1; //the folio is free so we will consider this a free entitlement because we don't have any data showing an entitlement type
        }

        return 0; //this means we have not been entitled ever
    }

    /**
     * Free folios report a localized resource string instead of the stored price, so the result is
     * a display string in both cases.
     */
    protected String getFolioPrice(Folio folio) {

       String price;
       if (folio.isFree()) {
           // resource string shown as the price of free folios
           price = MainApplication.getAppContext().getResources().getString(R.string.price_free);
       } else {
           price = folio.getPrice();
       }
       return price;
    }

    /**
     * For plain properties, a non-null initialValue (the new value from a change) wins; otherwise
     * the folio is read. Derived properties ignore initialValue and are computed from the folio,
     * so folio must not be null for them. Unknown names return null.
     */
    protected Object getFolioJsonValue(Folio folio, String propName, Object initialValue) {
        Object value = null;
        if (propName.equals("id")) {
            value = initialValue == null ? folio.getId() : initialValue;
        } else if (propName.equals("downloadSize")) {
            value = initialValue == null ? folio.getDownloadSize() : initialValue;
        } else if (propName.equals("magazineTitle")) {
            value = initialValue == null ? folio.getMagazineTitle() : initialValue;
        } else if (propName.equals("canDownload")) {
            value = initialValue == null ? folio.canDownload() : initialValue;
        } else if (propName.equals("isViewable")) {
            value = initialValue == null ? folio.isViewable() : initialValue;
        } else if (propName.equals("canArchive")) {
            value = initialValue == null ? folio.canArchive() : initialValue;
        } else if (propName.equals("canUpdate")) {
            value = initialValue == null ? folio.canUpdate() : initialValue;
        } else if (propName.equals("canPurchase")) {
            value = initialValue == null ? folio.canPurchase() : initialValue;
        } else if (propName.equals("productId")) {
            value = initialValue == null ? folio.getProductId() : initialValue;
        } else if (propName.equals("folioNumber")) {
            value = initialValue == null ? folio.getFolioNumber() : initialValue;
        } else if (propName.equals("date")) {
            // Dates travel as epoch milliseconds. An initialValue of any other type is ignored and
            // the folio's own date is used instead, or null if the folio has none.
            if (initialValue != null && initialValue instanceof Date) {
                value = ((Date) initialValue).getTime();
            }
            else {
                value = folio.getDate() == null ? null : folio.getDate().getTime();
            }
        } else if (propName.equals("description")) {
            value = initialValue == null ? folio.getDescription() : initialValue;
        } else if (propName.equals("filter")) {
            value = initialValue == null ? folio.getFilter() : initialValue;
        } else if (propName.equals("targetDimensions")) {
            // Sent in its toString form, while a non-null initialValue passes through unconverted.
            value =  initialValue == null ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()) : initialValue;
        } else if (propName.equals("isCompatible")) {
            value = initialValue == null ? folio.isCompatible() : initialValue;
        } else if (propName.equals("hasSections")) {
            value =  false;
        }  else if (propName.equals("isFree")) {
            value = getFolioBroker(folio);
        }  else if (propName.equals("price")) {
            value = getFolioPrice(folio);
        } else if (propName.equals("entitlementType")) {
            value = getFolioEntitlementType(folio);
        } else if (propName.equals("state")) {
            value = getFolioState(folio);
        } else if (propName.equals("currentTransactions")) {
            JSONArray currentOpKeys = new JSONArray();
            for (String operationKey : folio.getCurrentOperations().keySet()) {
                currentOpKeys.put(operationKey);
            }
            value = currentOpKeys;
        } else if (propName.equals("isThirdPartyEntitled")) {
           // True only for the exact "integrator" entitlement string; a null type gives false.
           value = "integrator".equals(folio.getEntitlementType());
        }  else if (propName.equals("storeDescription")) {
           value = initialValue == null ? folio.getStoreDescription() : initialValue;
        }

        return value;
    }

    /**
     * Subclasses decide how the partial or full folio JSON reaches JavaScript. Both change
     * handlers call this only when the update holds at least one field.
     */
    protected abstract void sendFolioUpdate(JSONObject folioJson, Folio folio) throws JSONException;

}
