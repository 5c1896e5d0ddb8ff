/*
 * Activity that hosts one InAppBrowserFragment under the tag browser_fragment. On a fresh start it
 * adds the fragment. After recreation it gets the fragment back from the saved bundle, and adds a
 * new one only if none was stored. onSaveInstanceState writes the reference that onCreate later
 * reads, so both must use the same key.
 */
package com.solvilia.dpstips.native_;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solvilia.dpstips.native_.utils.DpsFragmentActivity;
import com.solvilia.dpstips.native_.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {

	private Fragment _fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_browser);

		if (savedInstanceState == null)
			addFragment();
		else {
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState,
					"browser_fragment");
            if (_fragment == null) {
                addFragment();
            }
		}
	}

	private void addFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		_fragment = new InAppBrowserFragment();
		// Retained, so the browser fragment survives configuration changes instead of being
		// rebuilt.
		_fragment.setRetainInstance(true);
		fragmentTransaction.add(R.id.browser_fragment_container, _fragment, "browser_fragment");
		fragmentTransaction.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (_fragment != null) {
			getSupportFragmentManager().putFragment(
				outState,
				"browser_fragment",
				_fragment);
		}
	}
}
