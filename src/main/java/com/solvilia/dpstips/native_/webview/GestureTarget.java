/*
 * Lists three gesture targets: WEBVIEW, CENTRAL and UNKNOWN.
 */
package com.solvilia.dpstips.native_.webview;

public enum GestureTarget {
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
