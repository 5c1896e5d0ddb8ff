/*
 * A plain ViewerException subtype for operation failures; it takes a code and a message and adds
 * no behavior of its own.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class OperationException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public OperationException(ViewerExceptionCode exceptionCode, String message)
  {
    super(exceptionCode, message);
  }
}
