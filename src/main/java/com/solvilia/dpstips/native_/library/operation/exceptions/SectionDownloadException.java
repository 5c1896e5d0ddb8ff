/*
 * Combines the failures collected while downloading a section into one ViewerException. The
 * constructor derives its error code from the whole list through getDominantCauseError, which
 * classifies each throwable with getErrorCodeFromThrowable and then takes a vote; a single
 * throwable also becomes the cause. The list is kept so that both printStackTrace overloads can
 * print every collected failure after the main trace when there are several.
 * getUserFacingErrorMessage turns the chosen code into a string resource.
 */
package com.solvilia.dpstips.native_.library.operation.exceptions;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
  public SectionDownloadException(String message, List<Throwable> throwables)
  {
    // A cause is chained only for a one-element list; with several, none is chained and the list
    // is printed instead. The list must not be null here, because size() is called on it.
    super(getDominantCauseError(throwables), message, 
        (throwables.size() == 1) ? throwables.iterator().next() : null);
    
    _throwables = throwables;
  }

  private static final long serialVersionUID = 1L;

  @Override
  public void printStackTrace(PrintStream s)
  {
    super.printStackTrace(s);
    // A single throwable has already been printed as the cause, so extra entries are written only
    // when there are two or more.
    if (_throwables.size() > 1) {
      for (Throwable t : _throwables)
      {
        s.append("\tSuppressed: ");
        t.printStackTrace(s);
      }
    }
  }

  @Override
  public void printStackTrace(PrintWriter err)
  {
    super.printStackTrace(err);
    // Follows the same rule as the PrintStream overload, so both kinds of output show the same
    // content.
    if (_throwables.size() > 1) {
      for (Throwable t : _throwables)
      {
        err.append("\tSuppressed: ");
        t.printStackTrace(err);
      }
    }
  }
  
  @Override
  public String getUserFacingErrorMessage()
  {
    String result;
    
    switch(this.getErrorCode())
    {
      case ENTITLEMENT_ERROR:
        result = MainApplication.getResourceString(R.string.error_entitlement_verification_failed); 
        break;
        
      case NETWORK_UNAVAILABLE:
        result = MainApplication.getResourceString(R.string.error_network_unavailable); 
        break;
        
      case NO_FREE_DISK_SPACE:
        result = MainApplication.getResourceString(R.string.error_not_enough_space); 
        break;
        
      // SD_FILESYSTEM_ERROR shows the external-storage text.
      case SD_FILESYSTEM_ERROR:
        result = MainApplication.getResourceString(R.string.error_external_storage); 
        break;
        
      case FULFILLMENT_ERROR:
        result = MainApplication.getResourceString(R.string.error_download_verification_failed);
        break;
        
      case INVALID_MD5:
        result = MainApplication.getResourceString(R.string.error_invalid_md5);
        break;
        
      // Any other code, including UNKNOWN_ERROR, gets the same text as FULFILLMENT_ERROR.
      default:
        result = MainApplication.getResourceString(R.string.error_download_verification_failed);
        break;
    }
    return result;
  }
  
  /**
   * Maps one throwable to the coarse code used in the vote. Any DistributionException counts as a
   * fulfillment error. A PartDownloadException keeps a network or MD5 code and folds the
   * extraction and filesystem codes into SD_FILESYSTEM_ERROR. Everything else becomes
   * UNKNOWN_ERROR.
   */
  private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t)
  {
    ViewerExceptionCode result;
    
    if (t instanceof DistributionException)
    {
      result = ViewerExceptionCode.FULFILLMENT_ERROR;
    }
    else if (t instanceof PartDownloadException)
    {
      PartDownloadException partDownloadException = (PartDownloadException) t;
      
      switch(partDownloadException.getErrorCode())
      {
        case NETWORK_UNAVAILABLE:
          result = ViewerExceptionCode.NETWORK_UNAVAILABLE;
          break;
        
        case INVALID_MD5:
          result = ViewerExceptionCode.INVALID_MD5;
          break;
          
        case EXTRACTION_EXCEPTION:
        case INTERNAL_FILESYSTEM_EXCEPTION:
        case SD_FILESYSTEM_ERROR:
          result = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
          break;
          
        default:
          result = ViewerExceptionCode.UNKNOWN_ERROR;
          break;
      }
    }
    else
    {
      result = ViewerExceptionCode.UNKNOWN_ERROR;
    }
    return result;    
  }
  
  
  /**
   * A null or empty list gives UNKNOWN_ERROR, and a single throwable gives its mapped code
   * directly, so INVALID_MD5 can only come out of the one-element case.
   */
  public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
  {
    //Returns the error code of the "dominant" Exception from a list of Throwable objects. 
    ViewerExceptionCode result;
    if (throwables   == null || 
        throwables.size()  == 0)
    {
      result = ViewerExceptionCode.UNKNOWN_ERROR;
    }
    else
    {
      int size = throwables.size();
      
      if (size == 1)
      {
        Throwable t  = throwables.get(0);
        result = getErrorCodeFromThrowable(t);
      }
      else
      {
        //Gather a bucket of counts by error type
        int networkUnavailable        = 0;
        int fulfillmentErrors         = 0;
        int other                     = 0;
        
        List<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();   
        for (Throwable t : throwables) {
          ViewerExceptionCode code = getErrorCodeFromThrowable(t);
          // The check happens while mapping, so a filesystem error anywhere in the list wins
          // before any counting begins.
          if (code == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
            // An SD filesystem error takes precedence over all other errors
            return code;
          }
          errorCodes.add(getErrorCodeFromThrowable(t));          
        }
        
        //Filter for dominance
        for (ViewerExceptionCode code : errorCodes)
        {
          // INVALID_MD5 and every other unlisted code fall into the other count.
          switch(code)
          {
            case NETWORK_UNAVAILABLE:
              networkUnavailable++;
              break;
              
            case FULFILLMENT_ERROR:
              fulfillmentErrors++;
              break;
              
            case UNKNOWN_ERROR:
              other++;
              break;
              
            default:
              other++;
              break;
          }
        }
        
        //Consider most-dominant to least-dominant
        int majority = (int) Math.floor(size/2.0);
        int quorum   = (int) Math.ceil(size/3.0);
        
        // Network is tested before other and fulfillment. For example, five throwables split as 2
        // network, 2 fulfillment and 1 other: no count exceeds 2, but network and fulfillment both
        // reach the quorum of 2, so the result is NETWORK_UNAVAILABLE.
        if (networkUnavailable > majority)
        {
          result = ViewerExceptionCode.NETWORK_UNAVAILABLE; 
        }
        else if (other > majority)
        {
          result = ViewerExceptionCode.UNKNOWN_ERROR; 
        }
        else if (fulfillmentErrors > majority)
        {
          result = ViewerExceptionCode.FULFILLMENT_ERROR; 
        }
        else if (networkUnavailable >= quorum &&
                 fulfillmentErrors  >= quorum)
        {
          result = ViewerExceptionCode.NETWORK_UNAVAILABLE; 
        }
        else
        {
          // Reached when no count wins and network and fulfillment do not both reach the quorum;
          // for example, four throwables split as 2 network and 2 other.
          result = ViewerExceptionCode.UNKNOWN_ERROR;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Kept as given and read only by the two printStackTrace overloads.
   */
  private final List<Throwable> _throwables;
}
