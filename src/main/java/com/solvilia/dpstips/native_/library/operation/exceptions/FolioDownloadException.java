package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

/**
 * Folio download failure whose user-facing message is chosen by error code.
 */
public class FolioDownloadException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public FolioDownloadException(ViewerExceptionCode exceptionCode, String message)
  {
    super(exceptionCode, message);
  }
  
  @Override
  public String getUserFacingErrorMessage()
  {
    // There is no default case, so any code not listed returns null, and callers must allow for a
    // null message.
    String result = null;
    
    switch(this.getErrorCode())
    {
      case ENTITLEMENT_VERIFICATION_FAILED:
        result = MainApplication.getResourceString(2131296314);
        break;
        
      case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
        result = MainApplication.getResourceString(2131296312);
        break;

      case APP_VERSION_NOT_SUPPORTED:
        result = MainApplication.getResourceString(2131296316);
        break;

      case DOWNLOAD_VERIFICATION_FAILED:     
        result = MainApplication.getResourceString(2131296317);
        break;

      case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
        result = MainApplication.getResourceString(2131296318);
        break;

      case SD_FILESYSTEM_ERROR:
        result = MainApplication.getResourceString(2131296320);
        break;
        
      case EXTERNAL_STORAGE_ERROR:
        result = MainApplication.getResourceString(2131296313);
        break;
    }
    
    return result;
  }  
}
