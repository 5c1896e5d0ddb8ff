/*
 * Result of parseEntitlementsResponse; both lists stay null when their XML elements are absent.
 */
package com.solvilia.dpstips.native_.entitlement;

import java.util.List;

public class EntitlementsResponse {
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
