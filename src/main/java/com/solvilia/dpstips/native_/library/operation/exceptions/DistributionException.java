/*
 * Reports a library distribution failure, keeping the URL and response code both in fields and in
 * the message text. The user sees the invalid-ticket string for INVALID_TICKET and the
 * library-update-failed string for every other code.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public DistributionException(ViewerExceptionCode exceptionCode, 
                               String message,
                               Throwable cause, 
                               URL url, 
                               int responseCode)
  {
    // The URL text, or Unknown when url is null, and the code are appended; for example, a null
    // url with code 404 ends the message with URL: Unknown, ResponseCode: 404.
    super(exceptionCode,
          message + "URL: " + ((url != null) ? url.toString() : "Unknown") + 
          ", ResponseCode: " + responseCode,
          cause);
    
    _url = url;
    _responseCode = responseCode;
  }
  
  public int getResponseCode()
  {
    return _responseCode;
  }
  
  @Override
  public String getUserFacingErrorMessage()
  {
    String result;
    
    switch(this.getErrorCode())
    {
      case INVALID_TICKET:
        result = MainApplication.getResourceString(R.string.error_invalid_ticket); 
        break;
        
      default:
        result = MainApplication.getResourceString(R.string.error_library_update_failed);
        break;
    }
    return result;
  }
    
  private final URL _url;
  private final int _responseCode;
}
