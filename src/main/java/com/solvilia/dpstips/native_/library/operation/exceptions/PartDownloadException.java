/*
 * A ViewerException subtype for a failed part download, with or without a cause.
 * SectionDownloadException reads its code to classify network, checksum and filesystem failures.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public PartDownloadException(ViewerExceptionCode exceptionCode, String message)
  {
    super(exceptionCode, message);
  }

  public PartDownloadException(ViewerExceptionCode exceptionCode, String message,
      Throwable cause)
  {
    super(exceptionCode, message, cause);
  }
}
