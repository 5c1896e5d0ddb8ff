/*
 * Entitlement exception subtype for retrieval failures that adds no behaviour. It offers three of
 * the parent's constructors, leaving out the cause-plus-critical one, and inherits the user-facing
 * message that covers only invalid credentials.
 */
package com.solvilia.dpstips.native_.entitlement.exceptions;

import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException
{
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(ViewerExceptionCode code, String message, Throwable cause)
	{
		super(code, message, cause);
	}
	
	public EntitlementsRetrievalException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}
	
	public EntitlementsRetrievalException(ViewerExceptionCode code, String message, boolean isCritical)
	{
		super(code, message, isCritical);
	}
}
