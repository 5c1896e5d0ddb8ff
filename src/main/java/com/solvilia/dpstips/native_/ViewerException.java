/*
 * Base for the viewer's checked exceptions. Each one carries a ViewerExceptionCode appended to its
 * message, and a temporary flag. The flag defaults to false and is set only by the two
 * constructors that take isTemporary.
 */
package com.solvilia.dpstips.native_;

public abstract class ViewerException extends java.lang.Exception {
    private static final long serialVersionUID = 1L;
    private final ViewerExceptionCode _errorCode;
    /**
     * Public and mutable, so code holding the exception can change it after construction.
     */
    public boolean temporary = false;

    public ViewerException(ViewerExceptionCode errorCode, final String message) {
        // The message "Load failed" with a code printing as X becomes "Load failed (Code X)". A
        // null message gives "null (Code X)".
        super(message + " (Code " + errorCode  + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, final String message, final Throwable innerException) {
        super(message + " (Code " + errorCode + ")", innerException);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, final String message, final Throwable innerException, boolean isTemporary) {
        super(message + " (Code " + errorCode + ")", innerException);
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, final String message, boolean isTemporary) {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = isTemporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * The error message specifically for displaying to the user in the user interface.
     * @return null if the error has not been categorized for the end user.
     */
    public String getUserFacingErrorMessage() {
        // The base class gives no user-facing text.
        return null;
    }
}
