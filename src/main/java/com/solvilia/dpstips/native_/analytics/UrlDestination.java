/*
 * Names where a clicked URL opens; toString gives the camel-case label, such as "InAppViewer".
 */
package com.solvilia.dpstips.native_.analytics;

public enum UrlDestination
{
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");

	private String _destination;

	private UrlDestination(String destination)
	{
		_destination = destination;
	}

	@Override
	public String toString()
	{
		return _destination;
	}
}
