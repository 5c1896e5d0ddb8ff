/*
 * Drives a sign-in attempt for an AuthenticationFragment. handleAuthentication validates the
 * input, shows the progress dialog, attaches, and asks the ISignInHandler to sign in. While
 * attached, a library-model change to currentStateChangingOperation hooks the SignIn's work-done
 * signal once. Its result reaches respondToAuthentication on the UI thread, which removes the
 * progress dialog, closes the sign-in dialog on success or shows an error, and then detaches.
 */
package com.solvilia.dpstips.native_.auth;

import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.ViewerException;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.model.PropertyChange;
import com.solvilia.dpstips.native_.signal.Signal;

import java.util.List;

public class AuthenticationHandler {
	
	private final LibraryModel _libraryModel;
	private final AuthenticationFragment _authFragment;
	private final ISignInHandler _signInHandler;

    protected AuthenticationHandler(
            AuthenticationFragment authFragment, 
            LibraryModel  libraryModel,
            ISignInHandler signInHandler) 
    {
    	DpsLog.d(DpsLogCategory.AUTH_VIEW,"Now creating new handler.");
        // Only the fragment is checked; libraryModel and signInHandler are stored as given.
        if (authFragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }
        
        _authFragment = authFragment;
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

    public void handleAuthentication() {
        // Clearing first means each attempt starts with no stale error, so the checks below can
        // show a new one.
        _authFragment.clearError();

        // The checks short-circuit from left to right, so being offline shows only the network
        // error, and an empty user id stops before the password is checked.
        if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput()) {
            _authFragment.showProgressDialog();
            // Attached before signIn is called, so the model's change to the new SignIn operation
            // is not missed.
            attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        } 
    }
    
    public void attach() {
    	_libraryModel.getChangedSignal().add(_changeHandler);
    	DpsLog.d(DpsLogCategory.AUTH_VIEW,"just attached handler");
    }

    public void detach() {
    	DpsLog.d(DpsLogCategory.AUTH_VIEW,"now detaching handler");
    	_libraryModel.getChangedSignal().remove(_changeHandler);
    	
        // The done handler is registered on a SignIn's signal, so it is removed from the current
        // operation only when that operation is a SignIn.
        Operation<?> op = _libraryModel.getCurrentStateChangingOperation();
        if (op instanceof SignIn) {	
        	((SignIn) op).getWorkDoneSignal().remove(_signInDoneHandler); 
        }
    }

    public void respondToAuthentication(Throwable t) {
    	// remove the progress dialog silently
    	_authFragment.dismissDialog();
    	
    	if (_libraryModel.isSignedIn()) {
	        // and remove the dialog
	        _authFragment.dismiss();
	    } else {
	    	// A ViewerException flagged temporary gets the web-service message; any other
	    	// throwable, including the null that onResume passes, gets the general failure
	    	// message.
	    	if (t instanceof ViewerException && ((ViewerException) t).temporary) {
	    		String errorMessage = _authFragment.getResources().getString(R.string.off_network_sign_in_web_service_failed);
	    		_authFragment.showTransientError(errorMessage);
	    	} else {
	    		String errorMessage = _authFragment.getResources().getString(R.string.off_network_sign_in_failed);
	    		_authFragment.showTransientError(errorMessage);
	    	}
	    }
    	
    	// dismissDialog above already detached through cleanupAfterDialog; this call repeats the
    	// detach after the outcome has been shown.
    	detach();
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> data) {
            for(PropertyChange<LibraryModel> change: data) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation<?> op = _libraryModel.getCurrentStateChangingOperation();
                    if (op instanceof SignIn) {
                        ((SignIn) op).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }

            }
        }
    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> data) {
            final Throwable t = data.getThrowable();
            // The response touches views, so it is run through runOnUiThread whatever thread
            // dispatched the signal.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(t);
                }
            });
        }
    };
}
