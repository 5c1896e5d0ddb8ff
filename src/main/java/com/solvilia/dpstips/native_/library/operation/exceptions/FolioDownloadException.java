/*
 * Reports a folio download failure and maps its error code to a localized user message. Seven
 * codes each have their own string resource.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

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
    // Starts as null and stays null for any code outside the switch, because the switch has no
    // default branch; callers then receive null.
    String result = null;
    
    switch(this.getErrorCode())
    {
      case ENTITLEMENT_VERIFICATION_FAILED:
        result = MainApplication.getResourceString(R.string.error_entitlement_verification_failed);
        break;
        
      case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
        result = MainApplication.getResourceString(R.string.error_not_enough_space);
        break;

      case APP_VERSION_NOT_SUPPORTED:
        result = MainApplication.getResourceString(R.string.error_app_version_not_supported);
        break;

      case DOWNLOAD_VERIFICATION_FAILED:     
        result = MainApplication.getResourceString(R.string.error_download_verification_failed);
        break;

      // A folio format the app cannot read gets its own text, separate from the app-version case
      // above.
      case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
        result = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
        break;

      case SD_FILESYSTEM_ERROR:
        result = MainApplication.getResourceString(R.string.error_sd_filesystem);
        break;
        
      // The SD filesystem and external storage codes map to different strings.
      case EXTERNAL_STORAGE_ERROR:
        result = MainApplication.getResourceString(R.string.error_external_storage);
        break;
    }
    
    return result;
  }  
}
