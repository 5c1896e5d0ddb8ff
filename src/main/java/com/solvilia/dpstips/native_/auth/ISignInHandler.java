/*
 * Callback that starts a sign-in for a user name and password and returns the resulting SignIn
 * operation.
 */
package com.solvilia.dpstips.native_.auth;

import com.solvilia.dpstips.native_.library.operation.SignIn;

public interface ISignInHandler
{
    SignIn signIn( String userName, String password );
}
