/*
 * Maps each purchase type between two string forms: an analytics label, which toString returns,
 * and a viewer notation, which is matched against folio entitlement strings.
 * calculateDownloadEntitlementType returns FREE for a free folio and otherwise looks up the
 * folio's entitlement by notation. fromString instead matches the label, trimmed and ignoring
 * case.
 */
package com.solvilia.dpstips.native_.analytics;

import com.solvilia.dpstips.native_.model.Folio;

public enum PurchaseType
{
	SINGLE("single", "receipt"),
	SUBSCRIPTION("subscription", "subscription"),
	FREE("free", "free"),
	EXTERNAL("external", "integrator"),
	PROMOTION("promotion", "promotion"),
	OTHER("other", "other"),
	UNKNOWN(null, null);

	String _purchaseType;
	String _viewerPurchaseTypeNotation;

	PurchaseType(String purchaseType, String viewerPurchaseTypeNotation)
	{
		_purchaseType = purchaseType;
		_viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
	}

	@Override
	public String toString()
	{
		return _purchaseType;
	}

	public String getViewerPurchaseTypeNotation()
	{
		return _viewerPurchaseTypeNotation;
	}

	public static PurchaseType calculateDownloadEntitlementType(Folio folio)
	{
		return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
	}

	public static PurchaseType getPurchaseType(String entitlementType)
	{
		for (PurchaseType purchaseType : values())
		{
			// UNKNOWN is skipped because its notation is null, so a null or unmatched
			// entitlementType falls through to UNKNOWN; for example "integrator" gives EXTERNAL.
			if (purchaseType != UNKNOWN && purchaseType._viewerPurchaseTypeNotation.equals(entitlementType))
			{
				return purchaseType;
			}
		}
		return UNKNOWN;
	}

	public static PurchaseType fromString(String purchaseType)
	{
		if (purchaseType != null)
		{
			purchaseType = purchaseType.trim();
			for (PurchaseType supportedPurchaseType : PurchaseType.values())
			{
				if (purchaseType.equalsIgnoreCase(supportedPurchaseType.toString()))
				{
					return supportedPurchaseType;
				}
			}
		}
		// Unlike getPurchaseType, a null or unmatched input gives null here, not UNKNOWN; " Free "
		// trims and matches FREE.
		return null;
	}
}
