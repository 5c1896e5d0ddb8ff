/*
 * Shows the sign-in dialog: a user id field, a password field, an error line, and forgot-password
 * and create-account links that appear only when settings hold usable URLs. The Done button and
 * the keyboard's done or enter action go to an AuthenticationHandler, which calls back into the
 * validation, error and progress-dialog methods here. Errors shown as transient attach an
 * ErrorClearingTextWatcher to an input so that editing can clear them, and _viewsWithTextWatchers
 * tracks one watcher per view id. Across recreation, error texts and the progress-dialog flag are
 * saved in the Bundle, and onResume then reattaches to a running sign-in or handles one that has
 * ended.
 */
package com.solvilia.dpstips.native_.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.OperationState;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * A dialog fragment allowing users to sign in.
 */
public class AuthenticationFragment extends DialogFragment {
    
    /**
     * The application graph fills these in onAttach, so none of them can be used before the
     * fragment is attached.
     */
    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    
    /**
     * Holds the inflated auth_dialog layout. Every lookup of an input or the error line goes
     * through it, so those methods work only after onCreateDialog has run.
     */
    private View _view = null;
    /**
     * Maps an EditText id to the watcher currently registered on it. It is sized for the two
     * inputs, userId and password.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
    /**
     * Set by showProgressDialog and cleared by cleanupAfterDialog. It is saved under
     * "progressDialogShowing" so the state survives recreation.
     */
    private boolean progressDialogShowing = false;
    /**
     * A new handler is created in each onCreateDialog call; onResume and onPause both use it, so
     * they rely on the dialog having been built first.
     */
    private AuthenticationHandler _handler = null;

    @Override
    public void onAttach(Activity a) {
        // Injection happens here because onCreateDialog, which runs later in the fragment
        // lifecycle, already needs _authenticationHandlerFactory.
        super.onAttach(a);
        ((MainApplication) a.getApplicationContext()).getApplicationGraph().inject(this);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.sign_in));
        builder.setIcon(R.drawable.ic_menu_done);

       
        // The sign-in handler is the current activity when that activity implements
        // ISignInHandler; otherwise null is passed to the factory.
        ISignInHandler signInHandler = MainApplication.getCurrentActivity() instanceof ISignInHandler ? (ISignInHandler) MainApplication.getCurrentActivity() : null;

        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);
        

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent, because the AlertDialog hosts the layout through setView below.
        _view = inflater.inflate(R.layout.auth_dialog, null);

        // add the button click handler
        final Button doneButton = (Button) _view.findViewById(R.id.done_button);

        doneButton.setOnClickListener(_signInButtonClickListener);
        EditText password = (EditText) _view.findViewById(R.id.password);
        // Lets the keyboard's done action on the password field start sign-in, just as the Done
        // button does.
        password.setOnEditorActionListener(_doneButtonHandler);

        // The second argument is a settings key, not a URL. connectWebLink hides the link when the
        // value under that key is not a URI with a scheme.
        connectWebLink(R.id.forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.create_account,  "SignInUi/CreateAccountUrl", _createAccountListener);

        // Restoration runs after _view exists, because restoreTextWatcher looks up views inside
        // it.
        if (savedInstanceState != null) {
            // restore the error text watchers saved with the instance state
            restoreTextWatchers(savedInstanceState);
            // Only the flag is restored here. Reattaching to the running sign-in waits until
            // onResume, when the progress dialog can be looked up by its tag.
            if(savedInstanceState.getBoolean("progressDialogShowing"))
            {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        // resize the dialog when the keyboard is shown
        final AlertDialog ad = builder.create();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the fields and the Done
        // button stay reachable.
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ad.setCanceledOnTouchOutside(true);

        return ad;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so the network error appears or clears according to
        // connectivity at that moment.
        validateNetwork();

        ((EditText) _view.findViewById(R.id.userId)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        ((EditText) _view.findViewById(R.id.password)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // When the flag came from restored state, the progress dialog found under the same tag
        // must be pointed at this new fragment instance, so that cancelling it reaches the live
        // fragment.
        if (progressDialogShowing) {
            AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().
                    findFragmentByTag("AuthProgressDialog");

            dialog.setAuthFragment(this);

            final Operation op = _libraryModel.getCurrentStateChangingOperation();
            // Example: the user rotates the screen while signing in. If the current operation is
            // still a SignIn that has not failed, the handler reattaches and waits for the result.
            // If there is no such operation or it FAILED, the result is handled at once with a
            // null throwable, which closes the dialog if the library is signed in and otherwise
            // shows the general failure message.
            if (!(op instanceof SignIn) ||
                op.getState() == OperationState.FAILED) {

                String message = "Auth Complete.";
                DpsLog.d(DpsLogCategory.AUTH_VIEW, message);

                // we must have finished the auth *just* before the rotation,
                // so remove the progress dialog and respond to the result.
                dismissDialog();
                _handler.respondToAuthentication(null);
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

        // Each tracked view's error text is stored under its view id written as a decimal string,
        // the same key that restoreTextWatcher reads.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int id = _viewsWithTextWatchers.keyAt(i);
            String errorMessage = _viewsWithTextWatchers.get(id).getErrorText();
            outState.putString(Integer.toString(id), errorMessage);
        }
        
        // Only true is ever written; a missing key reads back as false in onCreateDialog.
        if (progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening while paused; onResume reattaches only if the progress dialog is still
        // flagged as showing.
        _handler.detach();
    }

    /**
     * Get the current authId.
     *
     * @return the username/auth id
     */
    public String getAuthId(){
        final EditText userNameCtl = (EditText) _view.findViewById(R.id.userId);
        final String username = userNameCtl.getText().toString();
        return username;
    }

    /**
     * Get the current password.
     *
     * @return the password
     */
    public String getPassword(){
        final EditText passwordCtl = (EditText) _view.findViewById(R.id.password);
        final String password = passwordCtl.getText().toString();
        return password;
    }

    /**
     * Shows an error message.
     *
     * @param errorMessage - the error to show the user
     * @return true if there was no error previously
     */
    public boolean showError(String errorMessage) {
        final TextView errorCtl = (TextView) _view.findViewById(R.id.status);

        // Only an empty error line is written to, so the first error stays and later ones are
        // dropped. The return value tells callers whether to attach clearing watchers.
        if (errorCtl.getText() == null || errorCtl.getText().length() < 1) {
            errorCtl.setText(errorMessage);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the current error message.
     *
     * @param errorMessage - the error to clear if it is set
     * @return true if there was an error
     */
    public boolean clearError(String errorMessage) {
        final TextView errorCtl = (TextView) _view.findViewById(R.id.status);

        // Clears the line only when the shown text equals the given message. For example, clearing
        // the network error leaves a username error in place.
        if (errorCtl.getText() != null && errorCtl.getText().equals(errorMessage)) {
            errorCtl.setText("");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the current page error message, regardless of contents.
     *
     * @return true if there was previous a message
     */
    public boolean clearError() {
        final TextView errorCtl = (TextView) _view.findViewById(R.id.status);

        boolean wasMessage = false;

        if (errorCtl.getText() != null && errorCtl.getText().length() > 0) {
            errorCtl.setText("");
            wasMessage = true;

            // Every tracked watcher is detached from its view, since the message it was meant to
            // clear is already gone.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int id = _viewsWithTextWatchers.keyAt(i);
                removeTextWatcher(id, _viewsWithTextWatchers.get(id));
            }
        }

        return wasMessage;
    }

    /**
     * Shows an error message and registers it with the user id and password
     * views, to remove it when the user edits them.
     *
     * @param errorMessage - the error to show the user
     */
    public void showTransientError(String errorMessage) {
        // Watchers go on both fields only when this message actually became visible; otherwise the
        // error already showing keeps its own watchers.
        final boolean isNew = showError(errorMessage);

        if (isNew) {
            addClearingTextWatcher(R.id.userId, errorMessage);
            addClearingTextWatcher(R.id.password, errorMessage);
        }
    }

    /**
     * Shows an error message and registers it with the passed-in view, to
     * remove it when the user edits the view.
     *
     * @param errorMessage - the error to show the user
     * @param viewToClearOnTap - the view to add the listener to
     */
    public void showTransientError(String errorMessage, int viewToClearOnTap) {
        final boolean isNew = showError(errorMessage);

        if (isNew) {
            addClearingTextWatcher(viewToClearOnTap, errorMessage);
        }
    }

    /**
     * Clears the passed-in error message, then removes the input
     * view's listener.
     *
     * @param inputId - the id of the view the listener was attached to
     * @param textWatcher - the TextWatcher to remove
     * @param errorMessage - the message that was shown
     */
    public void clearTransientError(int inputId, ErrorClearingTextWatcher textWatcher, String errorMessage) {
        // The watcher is detached only when its own message was the one showing; if a different
        // error is displayed, nothing changes.
        final boolean wasSet = clearError(errorMessage);

        if (wasSet) {
            // The map entry is deleted at once, while the listener removal itself is posted to run
            // later.
            _viewsWithTextWatchers.delete(inputId);
            removeTextWatcher(inputId, textWatcher);
        }
    }

	public boolean validateAuthIdInput() {
        // Only an empty field fails, so text made only of spaces, such as " ", counts as valid.
        final boolean valid = !Strings.isNullOrEmpty(((EditText) _view.findViewById(R.id.userId)).getText().toString());

        if (!valid) {
        	final String errorMessage = getResources().getString(R.string.check_username);
            showTransientError(errorMessage, R.id.userId);
        }

        return valid;
	}

	public boolean validatePasswordInput() {
        final String password = getPassword();

        // Same rule as the user id: any non-empty password passes, even a single space.
        final boolean valid = password != null && password.length() > 0;

        if (!valid) {
        	final String errorMessage = getResources().getString(R.string.check_password);
            showTransientError(errorMessage, R.id.password);
        }

        return valid;
	}

    /**
     * Returns the connectivity result. The network error is not transient, so only this method
     * clears it, not editing.
     */
    public boolean validateNetwork() {
        final String networkError = getResources().getString(R.string.check_network);
        final boolean online = _networkUtils.isOnline();

        // Because showError keeps an existing message, going offline while another error is
        // showing leaves the network error unseen.
        if (!online) {
            showError(networkError);
        } else {
            clearError(networkError);
        }

        return online;
    }

    public void showProgressDialog()
    {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        // The tag "AuthProgressDialog" is how dismissDialog and onResume find this dialog again,
        // including after recreation.
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    public void dismissDialog()
    {
        AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().
                findFragmentByTag("AuthProgressDialog");
	    // A missing dialog is only logged; cleanup still runs, so the handler detaches and the
	    // flag is reset either way.
	    if (dialog != null) {
	    	dialog.dismiss();
	    } else {
	    	String message = "dismissDialog was requested, but no dialog was found to dismiss.";
	    	DpsLog.i(DpsLogCategory.AUTH_VIEW, message);
	    }

	    cleanupAfterDialog();
    }

    /**
     * Also called from AuthProgressDialog.onCancel, so cancelling the progress dialog stops this
     * fragment from listening for the sign-in result.
     */
    public void cleanupAfterDialog() {
        // stop listening for sign-in results
        _handler.detach();
        progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.userId);
        restoreTextWatcher(savedInstanceState, R.id.password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int id) {
        // Reads the key written by onSaveInstanceState; null means that view had no watcher when
        // state was saved.
        String errorMessage = savedInstanceState.getString(Integer.toString(id));

        if (errorMessage != null) {
            addClearingTextWatcher(id, errorMessage);
        }
    }

    private void addClearingTextWatcher(int id, String errorMessage) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, errorMessage);
    }

    private void addClearingTextWatcherToView(EditText view, String errorMessage) {
        // The watcher is given this fragment, the view id and the message, the same three values
        // that clearTransientError takes.
        final ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, view.getId(), errorMessage);

        view.addTextChangedListener(textWatcher);

        // The new watcher is added first and any older one for the same view is removed after, so
        // the map holds at most one watcher per view.
        ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(view.getId());
        if (oldTextWatcher != null) {
            removeTextWatcher(view.getId(), oldTextWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), errorMessage);
        }

        _viewsWithTextWatchers.put(view.getId(), textWatcher);

    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);
        // Removal is posted to the view's message queue, so it runs after the current event
        // handling has finished instead of during it.
        foundView.post(new Runnable() {

            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
            }
        });
    }

    private void connectWebLink(int linkViewId, String url, View.OnClickListener listener) {
        final TextView link = (TextView) _view.findViewById(linkViewId);
        String urlText = _settingsService.getString(url);

        // Example: a value without a scheme, such as a bare host name, is hidden, while one that
        // begins with a scheme such as https gets the click listener.
        if (urlText != null) {
                URI uri = null;
                try {
                     uri = UriUtils.stringToJavaUri(urlText);
                } catch (URISyntaxException ex) {
                        DpsLog.w(DpsLogCategory.AUTHENTICATION,
                                ex, "unable to parse a valid URL from the text in the configuration file: %s", urlText);
                }

                // only show the link if the configured text is a URI with a scheme
                if ((uri != null) && (uri.getScheme() != null)) {
                        link.setOnClickListener(listener);
                } else {
                        link.setVisibility(View.GONE);
                }
        } else {
                link.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the same key that connectWebLink checked when the dialog was built; that
            // method attaches this listener only when the value parsed with a scheme.
            final String forgotPasswordUrlText = _settingsService.getString("SignInUi/ForgotPasswordUrl");
            Uri forgotPasswordUri = Uri.parse(forgotPasswordUrlText);
            _externalIntentHandler.handleUriWithAnalytics(forgotPasswordUri, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String createAccountUrl = _settingsService.getString("SignInUi/CreateAccountUrl");
            Uri createAccountUri = Uri.parse(createAccountUrl);
            _externalIntentHandler.handleUriWithAnalytics(createAccountUri, null, OverlayType.APPLICATION);

        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int keyAction, KeyEvent event) {
            // Fires on the IME done action or on an Enter key event. Returning false lets the
            // default editor-action handling run as well.
            if ((keyAction == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                _handler.handleAuthentication();
            }

            return false;
        }
    };
}
