/*
 * Holds one integratorDetails element's id and token; either stays null when absent.
 */
package com.solvilia.dpstips.native_.entitlement;

public class IntegratorDetails {
   public String id = null;
   public String authToken = null;
}
