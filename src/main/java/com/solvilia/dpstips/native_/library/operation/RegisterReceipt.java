/*
 * Records a purchase receipt with the entitlement service, then marks the folio's entitlement type
 * and persists the folio. Subscription receipts are registered without the folio id; any other
 * type is registered against the folio. SQL errors while persisting are logged and swallowed,
 * while errors from the entitlement service propagate out of doWork.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.entitlement.EntitlementService;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.solvilia.dpstips.native_.purchasing.Product;
import com.solvilia.dpstips.native_.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void>
{
    //
    // Public Methods
    //
    
    @SuppressWarnings("unused")
    protected RegisterReceipt(Folio folio, Receipt receipt)
    {
        super(true);
        _folio = folio;
        _receipt = receipt;
    }
    
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Makes the folio the owner only after the base post-construction has run.
        setOwner(_folio);
    }

    //
    // Operation Methods
    //

    @Override
    protected void doWork() throws Throwable
    {   
        // Only SUBSCRIPTION takes the subscription path. Every other product type is registered as
        // a per-folio receipt.
        if (_receipt.type == Product.Type.SUBSCRIPTION)
            _entitlementService.registerSubscriptionReceipt(_receipt);
        else
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        
        FolioDescriptor updates = new FolioDescriptor();
        updates.id = _folio.getId();
        // Matches the branch above: "subscription" for subscriptions, "receipt" for anything else.
        updates.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION?"subscription":"receipt";
        _folio.updateWith(_key, updates);
        
        try
        {
            _folio.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
    
    //
    // Private Data Members
    //
    
    private Folio _folio;
    private Receipt _receipt;
    
    /**
     * Set by RegisterReceipt$$InjectAdapter when the factory injects the operation, before
     * postConstruct runs.
     */
    @Inject EntitlementService _entitlementService;
    
}
