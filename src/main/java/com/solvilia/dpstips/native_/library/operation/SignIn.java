package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.auth.AuthenticationProvider;
import com.solvilia.dpstips.native_.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * Signs the user in through the {@link AuthenticationProvider}.
 */
public class SignIn
	extends Operation<Void> {

	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;

	/**
	 * The email entered by the user into the sign-in form.
	 */
	private String _username;

	/**
	 * The password entered by the user into the sign-in form.
	 */
	private String _password;

	/**
	 * The device token to be used for push notifications. Optional...may be null.
	 */
	private String _token;

	/**
	 * Creates the signin sequence.
	 * @param username - The email entered by the user into the sign-in form.
	 * @param password - The password entered by the user into the sign-in form.
	 * @param deviceTokenIdentifier - The device token to be used for push notifications.
	 */
	protected SignIn(String username, String password, String deviceTokenIdentifier) {
		super(true);
		_username = username;
		_password = password;
		_token = deviceTokenIdentifier;
		// Marks the sign-in as cancelable once it is constructed.
		this._isCancelable = true;
	}

	/**
	 * Handles tidying and post-creation procedures for the object.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// The owner is set after super.postConstruct(). _libraryModel must already be injected by
		// then, or the owner is null.
		this.setOwner(this._libraryModel);
	}

	/**
	 * Does the work!
	 */
	@Override
	protected void doWork() throws Throwable {
		// The credentials are passed as given. _token may be null.
		_authenticationProvider.authenticate(_username, _password, _token);
	}
}
