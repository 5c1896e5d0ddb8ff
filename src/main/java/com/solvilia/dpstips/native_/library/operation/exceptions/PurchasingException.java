/*
 * A purchasing failure that always uses the PURCHASING_EXCEPTION code. A null message is replaced
 * by fixed text, and an optional alert string resource id can be attached; the one-argument
 * constructor stores 0 as that id.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public PurchasingException(String message)
  {
    this(message, 0);
  }

  public PurchasingException(String message, int alertMessageId)
  {
    super(ViewerExceptionCode.PURCHASING_EXCEPTION, (message == null) ? "Unknown purchasing exception" : message);
    _alertMessageId = alertMessageId;
  }
  
  public int getAlertMessageId()
  {
    return _alertMessageId;
  }
  
  private final int _alertMessageId;
}
