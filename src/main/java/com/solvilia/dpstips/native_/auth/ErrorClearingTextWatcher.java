/*
 * Text watcher bound to one view of an AuthenticationFragment that, after an edit, asks the
 * fragment to clear the transient error it was created for. It passes itself along with the view
 * id and error text, so the fragment can tell which watcher called; the before and on change
 * callbacks do nothing.
 */
package com.solvilia.dpstips.native_.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher
{

    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher( AuthenticationFragment authFragment, int viewId, String errorText )
    {
        _authFragment = authFragment;
        _myViewId = viewId;
        _errorText = errorText;

        DpsLog.d( DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText );
    }

    @Override
    public void afterTextChanged( Editable s )
    {
        // Fires after each edit for as long as the watcher stays attached to the view.
        _authFragment.clearTransientError( _myViewId, this, _errorText );

        DpsLog.d( DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText );
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {
        // NOP
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
        // NOP
    }

    public String getErrorText()
    {
        return _errorText;
    }

}
