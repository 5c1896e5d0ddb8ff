/*
 * A metadata retrieval failure that carries only an error code and an empty message. Whatever the
 * code, it always shows the user the download-verification-failed string, and the no-argument
 * constructor uses UNKNOWN_ERROR.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public MetadataRetrievalFailedException(ViewerExceptionCode exceptionCode)
  {
    super(exceptionCode, "");
  }

  public MetadataRetrievalFailedException()
  {
    this(ViewerExceptionCode.UNKNOWN_ERROR);
  }
  
  @Override
  public String getUserFacingErrorMessage()
  {
    return MainApplication.getResourceString(R.string.error_download_verification_failed);
  }
}
