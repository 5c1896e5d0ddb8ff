/*
 * Checked exception that wraps the cause of a configuration parsing failure.
 */
package com.solvilia.dpstips.native_.configuration.exceptions;

public class ConfigParserException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable e)
    {
        super(e);
    }
}
