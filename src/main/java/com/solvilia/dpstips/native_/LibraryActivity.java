/*
 * Main library screen. It refuses to run as an extra instance, locks orientation, then shows an
 * HTML or a native library fragment under the tag libraryFragmentTag, depending on whether the
 * HTML library assets are available. Sign-in requests go to that fragment when it handles sign-in,
 * and otherwise to the library model. If neither can start one because another state-changing
 * operation is running, the request is retried when that operation's removed signal fires.
 */
package com.solvilia.dpstips.native_;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.solvilia.dpstips.native_.auth.AuthProgressDialogFactory;
import com.solvilia.dpstips.native_.auth.AuthenticationFragment;
import com.solvilia.dpstips.native_.auth.AuthenticationHandlerFactory;
import com.solvilia.dpstips.native_.auth.ISignInHandler;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.operation.Operation;
import com.solvilia.dpstips.native_.library.operation.SignIn;
import com.solvilia.dpstips.native_.purchasing.PurchasingActivity;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.AssetUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

	@Inject AssetUtils _assetUtils;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject LibraryModel _libraryModel;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;

	/**
	 * Holds the pending retry handler strongly while it waits on a signal. It is cleared when the
	 * handler runs.
	 */
	private Signal.Handler _signInRetryHandler;

	public LibraryActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * LIBRARY ACTIVITY SHOULD NEVER BE MULTIPLE-INSTANCED, AS ONLY A SINGLE
		 * LIBRARY ACTIVITY SHOULD EXIST AT A TIME.
		 */
		if (!isTaskRoot()
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
			// Reached when the activity was launched with FLAG_ACTIVITY_NEW_TASK into a task that
			// already has a different root.
			DpsLog.w(DpsLogCategory.ACTIVITY,
					"FolioActivity should only launch as the root activity. Finishing.");
			finish();
			// Stops the layout and fragment setup below for an activity that is already finishing.
			return;
		}
		
		_deviceUtils.setOrientationFromManifestLock(this);

		super.setContentView(R.layout.activity_library);
		FragmentTransaction ftransaction = getFragmentManager().beginTransaction();

		// After recreation the manager has restored the earlier fragment. Reusing it keeps the
		// HTML or native choice made on first start.
		Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		if (fragment == null) {
			if (this.isHTMLLibraryEnabled()) {
				fragment = new HtmlLibraryFragment();
			} else {
				fragment = new NativeLibraryFragment();
			}
		}
		
		ftransaction.replace(R.id.library_fragment_container, fragment, "libraryFragmentTag");
		ftransaction.commit();
	}

	public void showAuthentication() {
		FragmentManager mgr = getFragmentManager();
		String fragmentName = "authDialog";
		Fragment fragment = mgr.findFragmentByTag(fragmentName);

		if (fragment == null) {
			// executePendingTransactions makes the dialog findable by tag at once, so an immediate
			// second call does not show another.
			new AuthenticationFragment().show(mgr, fragmentName);
			mgr.executePendingTransactions();
		}
	}

	public boolean shouldDisableNativeAlert() {
		return this.isHTMLLibraryEnabled();
	}

	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}

	@Override
	public SignIn signIn(final String username, final String password) {
		final Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		SignIn signIn = null;
		// A library fragment that implements ISignInHandler handles sign-in itself. The model is
		// used only for one that does not.
		if (fragment instanceof ISignInHandler) {
			signIn = ((ISignInHandler)fragment).signIn(username, password);
		} else {
			signIn = _libraryModel.signIn(username, password);
		}
		
		// null means no sign-in could start right now.
		if (signIn == null) {
			final Operation<?> current = _libraryModel.getCurrentStateChangingOperation();
			// If the blocking operation ended between the two calls, this retries at once. The
			// recursion continues only while that race keeps happening.
			if (current == null) {
				// The operation ended in between: sign in now.
				return signIn(username, password);
			}
			// Retry once the current state-changing operation is removed. Signals hold their
			// handlers weakly, so this one is kept here until then.
			_signInRetryHandler = new Signal.Handler() {
				@Override
				public void onDispatch(Object output) {
					_signInRetryHandler = null;
					LibraryActivity.this.signIn(username, password);
				}
			};
			// addOnce fires the handler a single time. It then calls signIn again, which may wait
			// once more if another operation has started.
			current.getRemovedSignal().addOnce(_signInRetryHandler);
		}
		
		// Returns null while a retry is pending, so the caller gets no SignIn for the retried
		// attempt.
		return signIn;
	}
}
