package com.solvilia.dpstips.native_.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solvilia.dpstips.native_.R;

/**
 * Dialog for showing progress during authentication.
 */
public class AuthProgressDialog extends DialogFragment {

	/**
	 * Not kept in saved state; after recreation the owning fragment sets it again in onResume.
	 */
	private AuthenticationFragment _fragment = null;

	@Override
	public Dialog onCreateDialog(Bundle dialogState) {
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		
        final String text = getResources().getString(R.string.check_authentication);
        
        dialog.setMessage(text);
        dialog.setIndeterminate(true);
        // Cancelable so the back key reaches onCancel, which stops the fragment listening for the
        // sign-in result.
        dialog.setCancelable(true);
        
		return dialog;
	}
	
	/**
	 * Notify the current fragment in case we're in the middle of authenticating.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// setAuthFragment must have been called before the user can cancel, since _fragment starts
		// as null.
		_fragment.cleanupAfterDialog();
	}

	/**
	 * Sets the fragment to notify when the dialog is cancelled.
	 *
	 * @param fragment - current {@link AuthenticationFragment}
	 */
	public void setAuthFragment(AuthenticationFragment fragment) {
		this._fragment = fragment;
	}

}
