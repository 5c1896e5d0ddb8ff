/*
 * Holds a reply's ticket and login flag; the defaults remain when those elements are missing.
 */
package com.solvilia.dpstips.native_.entitlement;

public class TicketResponse {
	public String ticket = null;
	public boolean isLoggedIn = false;
}
