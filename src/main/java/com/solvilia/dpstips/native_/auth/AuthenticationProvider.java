/*
 * Contract for signing in with account, user name and password, signing out, querying the current
 * state, and observing changes through a Boolean signal.
 */
package com.solvilia.dpstips.native_.auth;

import com.solvilia.dpstips.native_.signal.Signal;

public interface AuthenticationProvider
{
    void logout();

    boolean authenticate( String accountId, String userName, String password ) throws Exception;

    boolean isAuthenticated();

    Signal<Boolean> getAuthenticationChangedSignal();
}
