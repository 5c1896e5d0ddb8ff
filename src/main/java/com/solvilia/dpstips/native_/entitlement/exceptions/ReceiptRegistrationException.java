/*
 * Entitlement exception subtype for receipt registration failures, built from a code and message
 * with an optional critical flag and no cause.
 */
package com.solvilia.dpstips.native_.entitlement.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}
	
	public ReceiptRegistrationException(ViewerExceptionCode code, String message, boolean isCritical)
	{
		super(code, message, isCritical);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String errorString = null;
		// Two codes map to their own localized strings and the rest go to the parent, so
		// INVALID_CREDENTIALS still gets its message and any other code gives null.
		switch (this.getErrorCode())
		{
			case PUBLICATION_CONFIGURATION:
				errorString = MainApplication.getResourceString(R.string.error_publicationConfiguration);
				break;
			case INVALID_PURCHASE:
				errorString = MainApplication.getResourceString(R.string.error_invalidPurchase);
				break;
			default:
				errorString = super.getUserFacingErrorMessage();
				break;
		}
		return errorString;
	}
}
