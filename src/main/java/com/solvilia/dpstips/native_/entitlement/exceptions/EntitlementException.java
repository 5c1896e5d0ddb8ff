/*
 * Entitlement failure type that passes its code, message, optional cause and critical flag
 * straight to ViewerException. It overrides the user-facing message so that only the
 * invalid-credentials code maps to a localized string.
 */
package com.solvilia.dpstips.native_.entitlement.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
	
	public EntitlementException(ViewerExceptionCode code, String message, Throwable cause, boolean isCritical)
	{
		super(code, message, cause, isCritical);
	}
	
	public EntitlementException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}
	
	public EntitlementException(ViewerExceptionCode code, String message, boolean isCritical)
	{
		super(code, message, isCritical);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		
		// Only INVALID_CREDENTIALS yields text. Every other code returns null, and subclasses fall
		// back to that.
		if(this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS)
			return MainApplication.getResourceString(R.string.error_invalidCredentials);
		else
			return null;
	}
}
