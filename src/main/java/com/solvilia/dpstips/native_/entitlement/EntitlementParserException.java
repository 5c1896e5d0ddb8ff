/*
 * A checked exception that carries the underlying cause of an entitlement parsing failure.
 */
package com.solvilia.dpstips.native_.entitlement;

public class EntitlementParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EntitlementParserException(final Throwable throwable)
    {
        super(throwable);
    }

}
