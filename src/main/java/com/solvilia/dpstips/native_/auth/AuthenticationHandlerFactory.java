/*
 * Singleton factory that hands its injected LibraryModel to each new AuthenticationHandler, so
 * callers only supply the fragment and the sign-in handler.
 */
package com.solvilia.dpstips.native_.auth;

import com.solvilia.dpstips.native_.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory
{
    @Inject LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory()
    {
    }

    public AuthenticationHandler createAuthenticationHandler( AuthenticationFragment authenticationFragment, ISignInHandler signInHandler )
    {
        return new AuthenticationHandler( authenticationFragment, _libraryModel, signInHandler );
    }
}
