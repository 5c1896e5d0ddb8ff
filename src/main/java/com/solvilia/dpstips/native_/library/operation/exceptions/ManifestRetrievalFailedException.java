/*
 * A manifest-specific form of the metadata retrieval failure that inherits its user message; the
 * no-argument constructor uses UNKNOWN_ERROR.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
  private static final long serialVersionUID = 1L;

  public ManifestRetrievalFailedException(ViewerExceptionCode exceptionCode)
  {
    super(exceptionCode);
  }

  public ManifestRetrievalFailedException()
  {
    this(ViewerExceptionCode.UNKNOWN_ERROR);
  }
}
