package com.solvilia.dpstips.native_.distribution;

import com.solvilia.dpstips.native_.model.vo.FolioDescriptor;
import com.google.common.base.MoreObjects;

/**
 * The fulfillment server's answer to an entitlement check for one folio. It exists only for an
 * entitled folio; DistributionService.verifyEntitlement returns null otherwise. The descriptor
 * carries the folio id and download size; the nonce is sent back when the download completes.
 */
public class EntitlementVerificationResponse
{
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("folioId", folioDescriptor != null ? folioDescriptor.id : null)
                .add("downloadCompleteNonce", downloadCompleteNonce)
                .toString();
    }
}
