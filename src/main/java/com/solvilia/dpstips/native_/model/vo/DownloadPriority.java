/*
 * Three-level download priority whose constants carry lowercase string forms; toString returns
 * that form and fromString maps a string back to a constant.
 */
package com.solvilia.dpstips.native_.model.vo;

public enum DownloadPriority
{
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    private DownloadPriority(String priority)
    {
        _priority = priority;
    }

    /**
     * Case-insensitive lookup, so "HIGH" or "High" both give HIGH; a null or unknown string gives
     * null instead of the exception that valueOf would throw.
     */
    public static DownloadPriority fromString(String str)
    {
        // Match enum constant by String value (case-insensitive)
        if (str != null)
        {
            for (DownloadPriority downloadPriority : DownloadPriority.values())
            {
                if (str.equalsIgnoreCase(downloadPriority.toString())) return downloadPriority;
            }
        }

        // Return null if no match
        return null;
    }

    @Override
    public String toString()
    {
        return _priority;
    }
}
