/*
 * A checked exception that wraps the IO, XML or number-format failure raised while parsing a
 * sign-in reply.
 */
package com.solvilia.dpstips.native_.entitlement;

public class DirectEntitlementParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(final Throwable throwable)
    {
        super(throwable);
    }

}
