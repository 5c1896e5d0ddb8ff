/*
 * Hands out a new AuthProgressDialog on every call, and the single injected factory instance keeps
 * no state of its own.
 */
package com.solvilia.dpstips.native_.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {

	@Inject
	public AuthProgressDialogFactory() { }
	
	/**
	 * Creates an AuthProgressDialog.
	 */
	public AuthProgressDialog createAuthProgressDialog() {
		return new AuthProgressDialog();
	}
}
