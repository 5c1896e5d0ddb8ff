/*
 * Fixed to the NETWORK_UNAVAILABLE code with an empty message. Its user-facing text is always the
 * network-unavailable string, so no lookup by code is needed.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public NetworkUnavailableException()
  {
    super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    return MainApplication.getResourceString(R.string.error_network_unavailable);
  }
}
